package org.draberen.common.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * エンティティクラスに付与するアノテーションです。
 * テーブルの情報をクラスに関連付けます。
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Table {

    /**
     * 論理名
     */
    String logicalName() default "<論理名未設定>";


    /**
     * 説明
     */
    String description() default "";

}
