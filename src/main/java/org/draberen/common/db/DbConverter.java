package org.draberen.common.db;

import org.draberen.common.exception.IllegalValueException;

/**
 * データベース接続時に使用するデータ変換インタフェースです。
 */
public interface DbConverter {

    /**
     * データベースから取得したデータを、指定した型のJava型へ変換します。
     *
     * @param cls 返却させるデータの型
     * @param obj データベースから取得したデータ
     * @return 指定したJava型へ変換された値
     */
    Object toObjectOf(Class<?> cls, Object obj);

    /**
     * データベースから取得したデータを、指定した型のJava型へ変換します。
     *
     * @param cls 返却させるデータの型
     * @param str データベースから取得したデータ
     * @return 指定したJava型へ変換された値
     */
    Object toObjectOf(Class<?> cls, String str);

    /**
     * Java型からデータベースへ設定するデータへ変換します。
     *
     * @param obj Java型で表す値
     * @return データベースへ設定するデータへ変換された値
     * @throws IllegalValueException Java型を変換できない場合
     */
    Object toSqlOf(Object obj) throws IllegalValueException;

    /**
     * Javaの型(クラス)に対応する日本語名を取得します。
     *
     * @param cls Javaの型(クラス)
     * @return 型に対応する日本語名
     */
    String toJpnOf(Class<?> cls);

    /**
     * 二値が等しいかを判定します。<br>
     * 代替null値センチネル値は null として扱います。
     *
     * @param <O1> 二値の型
     * @param o1 二値
     * @param o2 二値
     * @return 同値である場合に true
     */
    <O1> boolean exact(O1 o1, O1 o2);

    /**
     * 当該値がデータベースの代替null値センチネル値であるかを確認します。
     *
     * @param obj 確認対象値
     * @return 当該値がセンチネル値である場合に真
     */
    default boolean isNullAlternate(Object obj) {
        // Only an exact match with the sentinel string counts; null itself returns false here, so
        // callers that need null handling must check it separately.
        return obj != null && obj.equals(DbTable.NULL_STR);
    }

}
