package org.draberen.common.db;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.ColumnListHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.apache.commons.lang3.StringUtils;

/**
 * SQLiteを対象とした生成・発行・記録を担うクラスです。
 */
public class SqliteRunner extends SqlRunner {

    /**
     * Sqliteコネクションでの接続先番地を与えます。
     */
    public String path;

    /**
     * コンストラクタです。<br>
     * インプットストリームを番地にコピーし、ファイル接続を有効にします。<br>
     * 上書きフラグと既存のファイルの有無で、<br>
     * 既存ファイルをデータベースとして使うか、削除するかを制御します。
     *
     * @param conv データベース変換クラス
     * @param ins コピー元のデータベースファイルのストリーム
     * @param path データベースファイルの番地
     * @param overwrite 既存ファイルを削除して置き換える場合に真
     * @throws IOException ファイル操作に失敗した場合
     */
    public SqliteRunner(DbConverter conv, InputStream ins, Path path, Boolean overwrite) throws IOException {
        super(conv);
        // Kept as text so cn() can append it to the JDBC URL.
        this.path = path.toString();

        // With overwrite set, an existing file is deleted so the copy below replaces it; without
        // it the existing file is used as the database.
        if (new File(this.path).exists() && overwrite) {
            Files.delete(path);
        }
        if(!new File(this.path).exists()){
            // Files.copy reads the stream but does not close it, so the caller keeps ownership of
            // ins.
            Files.copy(ins, path);
        }

        connectable = true;
    }
    public SqliteRunner(DbConverter conv, InputStream ins, Path path) throws IOException { this(conv, ins, path, false); }
    public SqliteRunner(DbConverter conv, InputStream ins, String path, Boolean overwrite) throws IOException { this(conv, ins, Path.of(path), overwrite); }
    public SqliteRunner(DbConverter conv, InputStream ins, String path) throws IOException { this(conv, ins, path, false); }


    /**
     * コンストラクタです。<br>
     * 接続先を持たないため、接続不可とします。
     *
     * @param conv データの型変換のためのメソッドを加えたデータベース変換クラス
     */
    public SqliteRunner(DbConverter conv) {
        super(conv);
        this.connectable = false;
    }


    /**
     * コンストラクタです。<br>
     * 指定の番地のデータベースへ接続可能とします。
     *
     * @param conv データの型変換のためのメソッドを加えたデータベース変換クラス
     * @param path データベースファイルの番地
     */
    public SqliteRunner(DbConverter conv, String path) {
        super(conv);
        this.path = path;
        this.connectable = true;
    }


    @Override
    public Connection cn() throws SQLException {

        // A runner without a path fails here, before the driver is called.
        this.checkConnectable();
        Connection res = DriverManager.getConnection("jdbc:sqlite:" + this.path);

        // Auto-commit is off, so changes made through this connection stay uncommitted until the
        // caller calls commit.
        res.setAutoCommit(false);

        return res;
    }


    @Override
    public boolean existsTable(Connection cn, String tableName) throws SQLException {
        // ResultSet::next as the handler yields true when at least one sqlite_master row matches
        // the bound name.
        return new QueryRunner().query(cn,
                "SELECT 1 FROM sqlite_master" + "\n" +
                        "WHERE type='table' AND name=?" + "\n" +
                        ";" ,
                ResultSet::next,
                tableName);
    }


    @Override
    public boolean existsView(Connection cn, String viewName) throws SQLException {
        return new QueryRunner().query(cn,
                "SELECT 1 FROM sqlite_master" + "\n" +
                        "WHERE type='view' AND name=?" + "\n" +
                        ";" ,
                ResultSet::next,
                viewName);
    }


    @Override
    public void dropTable(Connection cn, String tableName) throws SQLException {
        try(Statement stmt = cn.createStatement()) {
            // Names are placed inside SQLite's square-bracket quotes rather than bound, so names
            // with spaces or reserved words work.
            stmt.executeUpdate(String.format("DROP TABLE [%s];", tableName));
        }
    }

    @Override
    public void dropView(Connection cn, String viewName) throws SQLException {
        try(Statement stmt = cn.createStatement()) {
            stmt.executeUpdate(String.format("DROP VIEW [%s];", viewName));
        }
    }


    @Override
    public void createAsSelect(Connection cn, String newTable, String source) throws SQLException {
        try(Statement stmt = cn.createStatement()) {
            // Copies the source's columns and rows into a new table; recreateTable uses this to
            // back up a table before dropping it.
            stmt.executeUpdate(String.format(
                    "CREATE TABLE [%s]" + "\n" +
                            "AS SELECT * FROM [%s]" + "\n" +
                    ";",
                    newTable, source));
        }
    }


    @Override
    public void insertSelectSql(
            Connection cn,
            String targetTable,
            String dataSource,
            Map<String, String> colMap)
            throws SQLException {

        // Keys and values of one map iterate in matching order, so column i takes expression i:
        // {a→x, b→b} gives INSERT INTO [t] (a,b) SELECT x,b FROM [src]. Column names here are not
        // bracketed.
        String sql = String.format(
                "INSERT INTO [%s] (%s)" + "\n" +
                        "SELECT %s FROM [%s]" + "\n" +
                        ";",
                targetTable,
                String.join(",", colMap.keySet()),
                String.join(",", colMap.values()),
                dataSource );


        try (Statement stmt = cn.createStatement()) {
            stmt.executeUpdate(sql);
        }
    }


    @Override
    public List<String> columnNames(Connection cn, String targetTable) throws SQLException {
        return new QueryRunner().query(cn,
                " SELECT name FROM pragma_table_info(?); ",
                new ColumnListHandler<String>(1),
                targetTable );
    }


    @Override
    public List<String> primaryKeys(Connection cn, String targetTable) throws SQLException {
        // A nonzero pk marks primary-key columns; ordering by cid returns them in the order they
        // are declared in the table.
        return new QueryRunner().query(cn,
                "SELECT name" + "\n" +
                        "FROM   pragma_table_info(?)" + "\n" +
                        "WHERE  pk <> 0" + "\n" +
                        "ORDER BY cid" + "\n" +
                        ";",
                new ColumnListHandler<String>(1),
                targetTable );
    }


    @Override
    public String sequenceField(Connection cn, String targetTable) throws SQLException {
        String query = "SELECT sql FROM sqlite_master" + "\n" +
                "WHERE type='table'" + "\n" +
                "  AND name=?" + "\n" +
                ";";
        QueryRunner queryRunner = new QueryRunner();

        // ScalarHandler yields null when no such table exists, and containsIgnoreCase on null is
        // false, so a missing table returns null below.
        String defineSql = queryRunner.query(cn, query, new ScalarHandler<String>(1), targetTable);

        // A plain text search of the CREATE statement, ignoring case.
        boolean autoinc = StringUtils.containsIgnoreCase(defineSql, "autoincrement");

        if(!autoinc) return null;

        List<String> primaryKeys = primaryKeys(cn, targetTable);

        // An autoincrement table must have exactly one primary-key column; zero or several raise
        // SQLException.
        if(primaryKeys.size() != 1){
            throw new SQLException(
                    "テーブル " +targetTable+ " のシーケンスフィールドが特定できません。");
        } else {
            return primaryKeys.get(0);
        }
    }


    @Override
    protected Sql selectSql(
            String table,
            String columns,
            String where,
            String orderBy,
            String limit,
            Object... para) {
        // Parts are concatenated as given, so where must start with its own space: where " WHERE
        // id=?", orderBy "a DESC", limit "LIMIT 1" gives ...FROM t WHERE id=? ORDER BY a DESC
        // LIMIT 1 ; A null orderBy omits ORDER BY.
        return new Sql(this,
                "SELECT " + columns + " FROM "+table + where + (orderBy != null? " ORDER BY "+orderBy : "" )
                        +" "+limit+" ;",
                para);
    }


    @Override
    public Sql insertSql(String table, Map<String, Object> col) {
        // One placeholder per entry, names and values from the same map: {id=1, name=x} gives
        // INSERT INTO t ( id,name ) VALUES ( ?,? ); with parameters 1 and x.
        String[] values = new String[col.size()];
        Arrays.fill(values, "?");
        return new Sql(this,
                "INSERT INTO "+table+ " ( " + String.join(",", col.keySet()) + " )" +
                        " VALUES ( " + String.join(",", values) + " );",
                col.values());
    }


    @Override
    public Sql replaceSql(String table, Map<String, Object> col) {
        String[] values = new String[col.size()];
        Arrays.fill(values, "?");
        // INSERT OR REPLACE lets SQLite delete a row conflicting on a unique key before inserting.
        return new Sql(this,
                "INSERT OR REPLACE INTO "+table+ " ( " + String.join(",", col.keySet()) + " )" +
                " VALUES ( " + String.join(",", values) + " );",
                col.values());
    }


    @Override
    public Sql updateSql(
            String table,
            Map<String, Object> values,
            List<String> nulls,
            String where,
            Object ... para) {

        List<String> setClauses = new ArrayList<>();
        setClauses.addAll(addEqualsQuestion(values));
        setClauses.addAll(addEqualsNull(nulls));

        Sql res = new Sql(this,
                "UPDATE "+table+" SET "
                        + String.join(",", setClauses)
                        +where+" ;");
        // Bound SET columns come before the literal NULL ones, and their values before the WHERE
        // values: values {a=1}, nulls [b], where " WHERE id=?", para 7 gives UPDATE t SET
        // a=?,b=NULL WHERE id=? ; with parameters 1, 7.
        res.setParams(values.values());
        res.addParams(para);

        return res;
    }


    @Override
    public Sql deleteSql(String table, String where, Object... para) {
        return new Sql(this, "DELETE FROM " + table + where + " ;", para);
    }


    @Override
    public String nvl(String col) {
        // IFNULL maps a NULL column to an empty string, so addIsNull treats NULL and '' alike.
        return "IFNULL("+col+",'')";
    }
}
