/*
 * Turns every row of a JDBC result set into a list of DbTable objects of the given class. The
 * whole cursor is handed to FieldsProcessor, which advances it itself and returns an empty list
 * when there are no rows.
 */
package org.draberen.common.db.handler;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.dbutils.ResultSetHandler;
import org.draberen.common.db.DbTable;

/**
 * FieldsのListを返す
 *
 * @param <T>
 */
public class FieldsListHandler<T extends DbTable> implements ResultSetHandler<List<T>> {
    private final Class<? extends T> type;

    public FieldsListHandler(Class<? extends T> type) {
        this.type = type;
    }

    @Override
    public List<T> handle(ResultSet rs) throws SQLException {
        FieldsProcessor rp = new FieldsProcessor();
        return rp.toFieldsList(rs, type);
    }

}
