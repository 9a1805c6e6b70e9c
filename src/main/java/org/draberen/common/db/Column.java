package org.draberen.common.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * エンティティクラスの属性に付与するアノテーションです。
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    /**
     * 通し番号
     */
    int number() default 1000;

    /**
     * 論理名
     */
    String logicalName() default "<論理名未設定>";

    /**
     * 列順(0～)
     */
    int order() default -1;

    /**
     * 説明
     */
    String description() default "";

}
