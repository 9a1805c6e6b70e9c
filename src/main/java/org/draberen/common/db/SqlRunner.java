package org.draberen.common.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.stream.Stream;

import org.draberen.common.Log;
import org.draberen.common.exception.UndefinedException;

/**
 * SQL発行を担う抽象クラスです。<br>
 * SQL制御文のみに関わる事前・事後処理とJava側の実装を持ちます。<br>
 * 当クラスを拡張することで、異なるデータベースにも対応できます。
 */
public abstract class SqlRunner {

    /**
     * Java型からデータベースの理解する型への相互変換インタフェースです。
     */
    public final DbConverter converter;

    /**
     * SQL発行先のデータベースへ接続可能であるかを保持します。
     */
    protected boolean connectable = false;

    /**
     * 当SqlRunnerを用いて変更(CREATE,INSERT,UPDATE,DELETE)が可能であるか否かを制御します。
     */
    public boolean editable = true;

    /**
     * データ変換処理を指定するコンストラクタです。
     *
     * @param converter Java型とデータベース型の変換処理
     */
    public SqlRunner(DbConverter converter) {
        this.converter = converter;
    }


    /**
     * SQL発行先のデータベースのコネクションを取得します。
     *
     * @return データベースへのコネクション
     * @throws SQLException SQL実行時にエラーが発生した場合
     */
    public abstract Connection cn() throws SQLException;


    /**
     * 接続先が設定されていない場合に例外を投げます。
     */
    protected void checkConnectable() {
        // Any runner built without a database location fails here on first use, before a
        // connection is attempted.
        if (!connectable) {
            throw new UndefinedException("DBの接続先が設定されていません。");
        }
    }


    /**
     * 指定テーブルが対象のデータベースに存在しているかを確認します。
     *
     * @param cn データベース接続
     * @param tableName テーブル名
     * @return テーブルが存在する場合に真
     * @throws SQLException SQL実行時にエラーが発生した場合
     */
    public abstract boolean existsTable(Connection cn, String tableName) throws SQLException;


    /**
     * 指定ビューが対象のデータベースに存在しているかを確認します。
     *
     * @param cn データベース接続
     * @param viewName ビュー名
     * @return ビューが存在する場合に真
     * @throws SQLException SQL実行時にエラーが発生した場合
     */
    public abstract boolean existsView(Connection cn, String viewName) throws SQLException;


    /**
     * 指定テーブルをデータベースから削除します。
     *
     * @param cn データベース接続
     * @param tableName テーブル名
     * @throws SQLException SQL実行時にエラーが発生した場合
     */
    public abstract void dropTable(Connection cn, String tableName) throws SQLException;


    /**
     * 指定ビューをデータベースから削除します。
     *
     * @param cn データベース接続
     * @param viewName ビュー名
     * @throws SQLException SQL実行時にエラーが発生した場合
     */
    public abstract void dropView(Connection cn, String viewName) throws SQLException;


    /**
     * 指定テーブルがデータベースに存在する場合に削除します。
     *
     * @param cn データベース接続
     * @param tableName テーブル名
     * @throws SQLException SQL実行時にエラーが発生した場合
     */
    public void dropTableIfExists(Connection cn, String tableName) throws SQLException {
        if (this.existsTable(cn, tableName)) this.dropTable(cn, tableName);
    }


    /**
     * 指定ビューがデータベースに存在する場合に削除します。
     *
     * @param cn データベース接続
     * @param viewName ビュー名
     * @throws SQLException SQL実行時にエラーが発生した場合
     */
    public void dropViewIfExists(Connection cn, String viewName) throws SQLException {
        if (this.existsView(cn, viewName)) this.dropView(cn, viewName);
    }


    /**
     * データソースからデータを持つ新規のテーブルを作成します。
     *
     * @param cn データベース接続
     * @param tableName 新規のテーブル名
     * @param dataSource データソース
     * @throws SQLException SQL実行時にエラーが発生した場合
     */
    public abstract void createAsSelect(Connection cn, String tableName, String dataSource) throws SQLException;


    /**
     * データソース副問い合わせを用いたインサート文を発行します。<br>
     * 同一名の列はマッピングが指定されていなくても自動で対象列とします。
     *
     * @param cn データベース接続
     * @param targetTable インサートの対象テーブル名
     * @param dataSource インサートするデータを得るためのソース
     * @param colMap インサート対象の列名と対応するデータソースの列名のマッピング
     * @throws SQLException SQL実行時にエラーが発生した場合
     */
    public void insertSelect(Connection cn, String targetTable, String dataSource, Map<String, String> colMap) throws SQLException {
        // Columns present in both the target and the source under the same name are mapped
        // automatically; colMap entries take precedence and are added last.
        List<String> inserts = columnNames(cn,targetTable);
        List<String> selects = columnNames(cn,dataSource);
        // Same-named columns that colMap already covers are skipped here, so putAll below cannot
        // be overridden by the automatic mapping.
        Stream<String> sameNamed = inserts.stream()
                .filter(x -> selects.contains(x) && !colMap.containsKey(x));

        Map<String, String> allColMap = new HashMap<>();
        sameNamed.forEach(s -> allColMap.put(s,s));
        allColMap.putAll(colMap);

        insertSelectSql(cn, targetTable, dataSource, allColMap);
    }


    /**
     * データソース副問い合わせを用いたインサート文を発行します。<br>
     * 同一名の列のみを対象列とします。
     *
     * @param cn データベース接続
     * @param targetTable インサートの対象テーブル名
     * @param dataSource インサートするデータを得るためのソース
     * @throws SQLException SQL実行時にエラーが発生した場合
     */
    public void insertSelect(Connection cn, String targetTable, String dataSource) throws SQLException {
        this.insertSelect(cn, targetTable, dataSource, new HashMap<>());
    }


    /**
     * データソース副問い合わせを用いたインサート文を発行します。<br>
     * マッピングに含まれる列のみを対象とします。
     *
     * @param cn データベース接続
     * @param targetTable インサートの対象テーブル名
     * @param dataSource インサートするデータを得るためのソース
     * @param colMap インサート対象の列名と対応するデータソースの列名のマッピング
     * @throws SQLException SQL実行時にエラーが発生した場合
     */
    public abstract void insertSelectSql(Connection cn, String targetTable, String dataSource, Map<String, String> colMap) throws SQLException;


    /**
     * 指定テーブル(orビュー)の列名のリストをメタデータから取得します。
     *
     * @param cn データベース接続
     * @param targetTable テーブル(orビュー) 名
     * @return 列名のリスト
     * @throws SQLException SQL実行時にエラーが発生した場合
     */
    public abstract List<String> columnNames(Connection cn, String targetTable) throws SQLException;


    /**
     * 指定テーブルの主キー項目名をメタデータより取得します。<br>
     * 主キー項目が複数の場合を考慮し、リストで返却します。
     *
     * @param cn データベース接続
     * @param targetTable 対象テーブル
     * @return 主キー項目名のリスト
     * @throws SQLException SQL実行時にエラーが発生した場合
     */
    public abstract List<String> primaryKeys(Connection cn, String targetTable) throws SQLException;


    /**
     * 当該テーブルのシーケンスカラムを取得します。
     *
     * @param cn データベース接続
     * @param targetTable 対象テーブル名
     * @return シーケンス(自動採番)カラム名。存在しない場合は null
     * @throws SQLException SQL実行時にエラーが発生した場合
     */
    public abstract String sequenceField(Connection cn, String targetTable) throws SQLException;


    /**
     * 指定項目全てに "=?" を付与します。
     *
     * @param fields 項目名
     * @return "列名=?" のリスト
     */
    public List<String> addEqualsQuestion(Map<String, Object> fields) {
        // Placeholders follow the map's key iteration order, so the bound values must be taken
        // from the same map in the same order.
        return fields.keySet().stream()
                .map( x -> x + "=?")
                .toList();
    }


    /**
     * 指定項目全てに "=NULL" を付与します。
     *
     * @param fields 項目名
     * @return "列名=NULL" のリスト
     */
    public List<String> addEqualsNull(List<String> fields) {
        return fields.stream()
                .map( x -> x + "=NULL")
                .toList();
    }




    /**
     * 指定項目全てに、nvl で囲んだ値が空文字列であるという条件を与えます。
     *
     * @param fields 項目名
     * @return "nvl(列名,'')=''" のリスト
     */
    public List<String> addIsNull(List<String> fields) {
        // Wrapping with nvl makes NULL and empty string both compare equal to '', so this
        // condition matches either.
        return fields.stream()
                .map(x -> nvl(x)+"=''")
                .toList();
    }


    /**
     * 指定項目全てに、nvl で囲んだ値が空文字列でないという条件を与えます。
     *
     * @param fields 項目名
     * @return "nvl(列名,'')<>''" のリスト
     */
    public List<String> addIsNotNull(List<String> fields) {
        return fields.stream()
                .map(x -> nvl(x)+"<>''")
                .toList();
    }




    /**
     * Select文を生成するメソッドです。
     *
     * @param table テーブル名
     * @param columns 列項目
     * @param where WHERE句のSQL文
     * @param orderBy ORDER BY の項目(降順の場合は"降順項目例 DESC, 昇順項目例")
     * @param limit SQLのオプション
     * @param para WHERE句のパラメータ
     * @return パラメータを格納したSQLクラス
     */
    protected abstract Sql selectSql(
                String table,
                String columns,
                String where,
                String orderBy,
                String limit,
                Object ... para);


    /**
     * Insert文を生成するメソッドです。
     *
     * @param table テーブル名
     * @param col カラム名とオブジェクトのマップ
     * @return パラメータを格納したSQLクラス
     */
    public abstract Sql insertSql(String table, Map<String, Object> col);


    /**
     * Upsert(SQliteではReplace)文を生成するメソッドです。
     *
     * @param table テーブル名
     * @param col カラム名とオブジェクトのマップ
     * @return パラメータを格納したSQLクラス
     */
    public abstract Sql replaceSql(String table, Map<String, Object> col);


    /**
     * Update文を生成するメソッドです。
     *
     * @param table テーブル名
     * @param values 変更後の値
     * @param nulls 変更時に直接 NULL を設定したいカラム
     * @param where WHERE句のSQL文
     * @param para WHERE句のパラメータ
     * @return パラメータを格納したSQLクラス
     */
    public abstract Sql updateSql(
            String table,
            Map<String, Object> values,
            List<String> nulls,
            String where,
            Object... para);


    /**
     * Delete文を生成するメソッドです。<br>
     * 削除するレコードの指定はWhere句で行います。
     *
     * @param table テーブル名
     * @param where WHERE句のSQL文
     * @param para WHERE句のパラメータ
     * @return パラメータを格納したSQLクラス
     */
    public abstract Sql deleteSql(
            String table,
            String where,
            Object ... para);


    /**
     * 列を null の場合に空文字列とする関数で囲みます。
     *
     * @param col nvlの引数となる列名
     * @return 関数で囲んだ式
     */
    public abstract String nvl(String col);



    /**
     * 指定テーブルを再作成します。<br>
     * テーブルが既に存在する場合、その中身を退避用テーブル("$$_"+テーブル名)へ退避し、<br>
     * 再作成後にマッピングに従って復帰させます。
     *
     * @param cn データベース接続
     * @param newTableName 再作成するテーブル名
     * @param newTableSql 再作成するためのDDL
     * @param colMap 再作成したテーブルの列名と退避用テーブルの列名のマッピング
     * @throws SQLException SQL実行時にエラーが発生した場合
     */
    public void recreateTable(
            Connection cn,
            String newTableName,
            String newTableSql,
            Map<String, String> colMap
            )
            throws SQLException {

        // Existence is checked once up front; both the backup and the restore steps depend on this
        // single result.
        boolean exists = existsTable(cn,newTableName);


        // The backup is named "$$_" plus the table name, for example "$$_users", and any leftover
        // table of that name is dropped first.
        String backupTable = "$$_"+newTableName;
        if (exists) {
            dropTableIfExists(cn, backupTable);
            createAsSelect(cn, backupTable, newTableName);
            dropTable(cn, newTableName);
        }

        // If the DDL fails, the original table has already been dropped and its rows remain only
        // in the backup table.
        try (Statement stmt = cn.createStatement()) {
            stmt.executeUpdate(newTableSql);
        }

        if (exists) {
            // Restoring uses insertSelect, so columns with the same name in the new and old tables
            // are copied even without colMap entries.
            insertSelect(cn, newTableName, backupTable, colMap);
            dropTable(cn, backupTable);
        }
        // Newlines are removed so that the DDL is written as a single log line.
        Log.write(Level.INFO, "SQL: " + newTableSql.replace("\n", ""));
    }


    public void recreateTable(
            Connection cn,
            String newTableName,
            String newTableSql)
            throws SQLException {

        this.recreateTable(cn, newTableName, newTableSql, new HashMap<>());
    }




    /**
     * 指定ビューを再作成します。<br>
     * ビューが存在する場合は削除してから、DDLを実行します。
     *
     * @param cn データベース接続
     * @param newTableName 再作成するビュー名
     * @param newTableSql 再作成するためのDDL
     * @throws SQLException SQL実行時にエラーが発生した場合
     */
    public void recreateView(
            Connection cn,
            String newTableName,
            String newTableSql)
            throws SQLException {

        // A view holds no data, so it is simply dropped and recreated, with no backup step.
        dropViewIfExists(cn,newTableName);

        try (Statement stmt = cn.createStatement()) {
            stmt.executeUpdate(newTableSql);
        }

        Log.write(Level.INFO, "SQL: " + newTableSql.replace("\n", ""));

    }
}
