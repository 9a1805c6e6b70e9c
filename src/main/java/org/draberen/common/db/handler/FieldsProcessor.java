/*
 * Copies JDBC result rows into the public fields of DbTable objects. Columns are first matched to
 * fields by name, ignoring case, and stored in an index array; each row is then read through that
 * array. SQL nulls in primitive fields become zero-like defaults, and each value is converted by
 * the object's own converter, set by reflection and recorded in the object's oldValues. Each
 * public entry point builds the mapping once per call, and a column with no matching field makes
 * the call fail with an SQLException.
 */
package org.draberen.common.db.handler;

import java.lang.reflect.Field;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.draberen.common.Utils;
import org.draberen.common.db.DbTable;

/**
 * ResultSetの内容をDbTableのpublicフィールドにセットする
 *
 */
public class FieldsProcessor {

    /**
     * カラムに対応するフィールドが無いことを示す値
     */
    protected static final int FIELD_NOT_FOUND = -1;

    /**
     * プリミティブ型のフィールドにnullを入れないようにする
     */
    private static final Map<Class<?>, Object> primitiveDefaults = Map.of(
            int.class, 0,
            short.class, (short) 0,
            byte.class, (byte) 0,
            float.class, 0.0f,
            double.class, 0.0,
            long.class, 0L,
            boolean.class, false,
            char.class, '\0'
    );

    /**
     * ResultSetから読み取ったデータを構築したDbTableを作る
     *
     * @param rs  ResultSet(rs.next()しない)
     * @param type DbTableのClass
     * @return DbTable
     * @throws SQLException
     */
    public <T extends DbTable> T toFields(ResultSet rs, Class<? extends T> type) throws SQLException {
        // The cursor must already sit on a row. The mapping is rebuilt on every call, unlike
        // toFieldsList, which maps once for all rows.
        Field[] fields = type.getFields();
        return populateFields(rs, type, fields, mapColumnsToProperties(rs.getMetaData(), fields));
    }


    /**
     * ResultSetのすべての行からDbTableのListを作る
     *
     * @param rs  ResultSet
     * @param type DbTableのClass
     * @return 生成されたDbTableのList(ResultSet#nextがfalseになればすべて終わったとして返す)
     * @throws SQLException
     */
    public <T extends DbTable> List<T> toFieldsList(ResultSet rs, Class<? extends T> type) throws SQLException {
        List<T> results = new ArrayList<>();
        // An empty result gives an empty list, never null, and its metadata is not read.
        if (!rs.next()) {return results;}
        Field[] fields = type.getFields();
        // The mapping depends only on the metadata, so it is computed once and reused for every
        // row.
        int[] columns = mapColumnsToProperties(rs.getMetaData(), fields);

        do {
            results.add(populateFields(rs, type, fields, columns));
        } while (rs.next());
        return results;
    }

    /**
     * カラムとフィールドの対応を作る
     *
     * @param rsmd
     * @param props
     * @return その時のresultSetのカラム順にField[]のインデックス(props#indexって意味)を返す
     * @throws SQLException
     */
    protected int[] mapColumnsToProperties(ResultSetMetaData rsmd, Field[] props) throws SQLException {
        // Slot 0 is left unused so that array positions equal JDBC's 1-based column numbers; with
        // three columns the array has length 4 and slot 0 stays FIELD_NOT_FOUND.
        int arrayNo = rsmd.getColumnCount() + 1;
        int[] columnToProperty = new int[arrayNo];
        Arrays.fill(columnToProperty, FIELD_NOT_FOUND);
        for (int col = 1; col <= arrayNo - 1; col++) {
            String name = rsmd.getColumnLabel(col);
            // The column label (an SQL alias) is tried first, then the column name when the label
            // is null or empty, then the column number as text when both are missing.
            if (null == name || name.isEmpty()) {name = rsmd.getColumnName(col);}
            if (name == null) {name = Integer.toString(col);}
            // The first field whose name matches ignoring case wins; for example, column "WINDOWX"
            // with fields [name, windowX] stores 1 in that column's slot.
            for (int i = 0; i < props.length; i++) {
                if (name.equalsIgnoreCase(props[i].getName())) {
                    columnToProperty[col] = i;
                    break;
                }
            }
            // Any column without a field aborts the whole mapping, so a query may select only
            // columns that have a public field of that name.
            if (columnToProperty[col] == FIELD_NOT_FOUND) {
                throw new SQLException(name + "のセット先となるフィールドが見つかりませんでした。");
            }
        }
        return columnToProperty;
    }

    /**
     * ResultSet(rs.next()しない)からDbTable(type)を構築して返す
     *
     * @param rs
     * @param type
     * @param props
     * @param columnToProperty
     * @return 直接引数のインスタンスにSQLの結果をセットし、それを返す
     * @throws SQLException
     */
    private <T extends DbTable> T populateFields(ResultSet rs, Class<? extends T> type,
                                                 Field[] props, int[] columnToProperty) throws SQLException {
        DbTable bean = Utils.instance(type);
        for (int i = 1; i < columnToProperty.length; i++) {
            if (columnToProperty[i] == FIELD_NOT_FOUND) {continue;}
            Field prop = props[columnToProperty[i]];

            Object value = rs.getObject(i);
            Class<?> fieldType = prop.getType();
            // A SQL NULL cannot be stored in a primitive field, so it is replaced by the type's
            // default (0, false or '\0') before conversion; boxed fields keep null.
            if (value == null && fieldType.isPrimitive()) {
                value = primitiveDefaults.get(fieldType);
            }
            // The converter comes from the object's own sqlRunner, so each DbTable subclass
            // decides how raw JDBC values become its field types.
            Object converted = bean.sqlRunner().converter.toObjectOf(fieldType, value);
            try {
                prop.set(bean, converted);
            } catch (IllegalArgumentException | IllegalAccessException e) {
                throw new SQLException(prop.getName() + " をセットできませんでした。 : " + e.getMessage());
            }
            // Records the converted value under the field name, giving the state as loaded from
            // the database.
            bean.oldValues.put(prop.getName(), converted);
        }
        return (T) bean;
    }

}
