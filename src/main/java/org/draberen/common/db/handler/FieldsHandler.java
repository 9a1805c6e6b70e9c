/*
 * Builds a single DbTable object of the given class from a JDBC result set. It reads the first row
 * only and returns null when there is no row; FieldsProcessor does the column-to-field mapping.
 */
package org.draberen.common.db.handler;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.dbutils.ResultSetHandler;
import org.draberen.common.db.DbTable;

/**
 * fieldsを返す
 *
 * @param <T>
 */
public class FieldsHandler<T extends DbTable> implements ResultSetHandler<T> {
    private final Class<? extends T> type;

    public FieldsHandler(Class<? extends T> type) {
        this.type = type;
    }

    @Override
    public T handle(ResultSet rs) throws SQLException {
        FieldsProcessor rp = new FieldsProcessor();
        // The cursor is moved here because toFields reads the current row without advancing it;
        // later rows stay unread.
        return rs.next() ? rp.toFields(rs, type) : null;
    }

}
