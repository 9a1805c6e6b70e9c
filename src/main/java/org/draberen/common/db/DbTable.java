/*
 * Maps each subclass instance to one row of the table named by tableName, using its public
 * non-static Column-annotated fields as columns, builds SQL through the SqlRunner returned by
 * sqlRunner(), and runs it with commons-dbutils QueryRunner. An instance plays two roles: as a
 * query template, its non-null fields plus any added AND/OR formulas form the WHERE clause for
 * selectAll, updateAll, deleteAll and getCount; as a stored row, oldValues holds the values last
 * read or written, which drive change detection and the primary-key condition for update and
 * delete. whereSqlAll refuses objects whose oldValues is filled, while update and delete require
 * it, so the two roles cannot be mixed on one instance. The field list, default ORDER BY, primary
 * keys and sequence field are looked up lazily and cached per instance. CSV export and import
 * reuse the same field list, with a UTF-8 BOM written on export and stripped on import.
 */
package org.draberen.common.db;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.ArrayHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.apache.commons.io.input.BOMInputStream;
import org.draberen.common.Log;
import org.draberen.common.Utils;
import org.draberen.common.db.handler.FieldsHandler;
import org.draberen.common.db.handler.FieldsListHandler;
import org.draberen.common.exception.IllegalValueException;
import org.draberen.common.exception.UndefinedException;

/**
 * Subclasses supply sqlRunner, numberOfSuperClassWithColumn and the beforeInsert, beforeUpdate and
 * afterSelect hooks; all other behaviour here is shared.
 */
@SuppressWarnings({"unchecked", "unused"})
public abstract class DbTable
{

    //  テーブル名
    public final String tableName;

    //  NULL / NOT NULL 条件指定用の定数
    public static final String NULL_STR = "<$null>";
    // These sentinels only fit in fields whose type accepts a String; in WHERE building, NULL_STR
    // becomes an IS NULL condition and NOT_NULL_STR an IS NOT NULL one, and in an update NULL_STR
    // is routed to the column list that updateSql receives as nullFields.
    public static final String NOT_NULL_STR = "<$not-null>";

    //  beforeInsert・beforeUpdateをスキップ
    public boolean skipBeforeInsertUpdate = false;

    //  SQL文 自動ログ出力方式
    //    off         出力しない
    //    write_only  更新処理系SQLだけ出力
    //    read_write  選択系も含め全SQL出力
    public enum LogType {
        off,
        write_only,
        read_write,
    }
    // Each Sql gets autoLog true for writes under write_only and read_write, and for selects and
    // the upsert count query only under read_write.
    public LogType autoLog;

    //  データベースから取得した値・insert/update時に設定した値
    //    変更有無の判定・update/delete時の主キー条件に利用
    public final Map<String, Object> oldValues = new LinkedHashMap<>();

    //  フィールド・ソート順 自動算出
    private List<Field> fields;
    // Stays null when no Column has an order other than -1; setOrderBy replaces it, and selectAll
    // and select without an explicit orderBy pass it through.
    private String orderBy;

    //  WHERE条件
    private List<String> whereAndFormula = new ArrayList<>();
    // Params are appended in call order; whereSqlAll binds field values first, then every AND
    // param, then every OR param, so placeholders in formulas must follow that same order.
    private List<Object> whereAndParams = new ArrayList<>();
    private List<String> whereOrFormula = new ArrayList<>();
    private List<Object> whereOrParams = new ArrayList<>();

    //  主キー定義 初回利用時に取得
    private List<String> primaryKeys;

    //  シーケンスフィールド名
    private String sequenceField = null;


    //  sqlRunner部
    /**
     * {@link SqlRunner} の取得
     *
     * @return sqlRunner部
     */
    abstract public SqlRunner sqlRunner();

    //  コンストラクタ
    public DbTable(String tableName)
    {
        // An explicit name is used as given and is not checked against any annotation.
        this.tableName = tableName;
        // Both constructors read the log preference, so creating any instance fails when it is
        // invalid.
        newCommon();
    }

    public DbTable()
    {
        // Without an argument, the table name is derived from the runtime class name through
        // Utils.getLast, so a subclass's name must match its table.
        this.tableName = Utils.getLast(getClass().getName());
        newCommon();
    }

    /**
     * 共通コンストラクタ
     */
    private void newCommon()
    {
        //  プロパティ "log.sql_auto_log" を DbTable#autoLog に変換
        String value = Utils.getPref("log.sql_auto_log");
        try {
            // Enum constants are lowercase and valueOf is case-sensitive, so the preference is
            // lowered first, e.g. "READ_WRITE" resolves to read_write.
            this.autoLog = LogType.valueOf(value.toLowerCase());
        } catch (IllegalArgumentException exc) {
            // An unknown value such as "all" makes valueOf throw, and it is rethrown as
            // IllegalValueException so construction stops.
            throw new IllegalValueException("レジストリ log.sql_auto_log の値 '" + value + "' が不正です。");
        }
    }

    /**
     * データベースから取得したオブジェクトかを返す
     *
     * @return 判定結果(すなわちoldValuesに値があるか)の真偽値
     */
    public boolean fromDb()
    {
        // insertReplaceCommon and update fill oldValues, so once it holds any entry the object
        // counts as a stored row.
        return !oldValues.isEmpty();
    }

    /**
     * フィールド情報を返します<br>
     * 汎用メソッドや拡張 {@link DbTable} で利用
     *
     * @return フィールド情報
     */
    public List<Field> getFields()
    {
        // Triggers the one-time reflective scan on first use; later calls return the cached list.
        loadFields();
        return fields;
    }

    /**
     * ソート順を返します
     *
     * @return ソート順
     */
    public String getOrderBy()
    {
        // Loading first ensures a null result means no field declares an order, not that the scan
        // has not yet run.
        loadFields();
        return orderBy;
    }

    /**
     * 自前でソート順を設定します<br>
     * selectAll処理でソート順を自由に変えたいときに用います
     *
     * @param orderBy 設定するソート順
     */
    public void setOrderBy(String orderBy)
    {
        // Loading before assigning keeps a later lazy load from overwriting the custom order,
        // since loadFields returns early once fields is set.
        loadFields();
        this.orderBy = orderBy;
    }

    /**
     * WHERE句のand条件を追加する<br>
     * where句指定なし(全件)をselectメソッドに渡す際も利用できます
     *
     * @param formula 条件の式(例: "id = ?")
     * @param params 式定義中のリテラル部分(例: "5")
     */
    public void addAndFormula(String formula, Object... params)
    {
        // Wrapping keeps an internal OR from leaking into the AND chain, e.g. "a = ? OR b = ?"
        // becomes "(a = ? OR b = ?)" before it is joined with other conditions.
        whereAndFormula.add("(" + formula + ")");
        whereAndParams.addAll(Arrays.asList(params));
    }

    /**
     * WHERE句のor条件を追加する<br>
     * where句指定なし(全件)をselectメソッドに渡す際も利用できます
     *
     * @param formula 条件の式(例: "(id = ?)"・"または"が含まれる場合は(( ))などで囲む)
     * @param params 式定義中のリテラル部分(例: "5")
     */
    public void addOrFormula(String formula, Object... params)
    {
        // whereSqlAll wraps each OR formula once more, so "b = ?" finally appears as " OR ((b =
        // ?))".
        whereOrFormula.add("(" + formula + ")");
        whereOrParams.addAll(Arrays.asList(params));
    }

    /**
     * WHERE句条件を別のテーブルクラスから取得する
     *
     * @param from 指定元テーブルオブジェクト
     */
    public void setFormulaFrom(DbTable from)
    {
        // The lists are copied, so formulas added later to either object do not appear in the
        // other; the parameter objects themselves are shared.
        whereAndFormula = new ArrayList<>(from.whereAndFormula);
        whereAndParams = new ArrayList<>(from.whereAndParams);
        whereOrFormula = new ArrayList<>(from.whereOrFormula);
        whereOrParams = new ArrayList<>(from.whereOrParams);
    }

    /**
     * エンティティクラスの継承関係について、カラム情報を持つスーパークラスの個数を返す
     *
     * @return カラム情報をもつスーパークラスの個数
     */
    public abstract int numberOfSuperClassWithColumn();

    /**
     * {@link Column} アノテーション付きのフィールド情報とソート順を取得する<br>
     * 取得済みの場合は何もしない
     */
    private void loadFields()
    {
        //  取得済み
        if (fields != null) {
            // fields doubles as the loaded flag, and orderBy is computed in the same pass.
            return;
        }

        //  継承しているエンティティクラスを取得
        List<Class<?>> evaluatedClass = new ArrayList<>();

        //  エンティティ本体
        evaluatedClass.add(getClass());

        //  継承している親(スーパー)クラス
        for (int i = 0; i < numberOfSuperClassWithColumn(); i++)
            evaluatedClass.add(evaluatedClass.get(evaluatedClass.size() - 1).getSuperclass());

        //  クラス上に記載されるフィールド一覧を自動算出
        List<Field> readFields = new ArrayList<>();
        // With numberOfSuperClassWithColumn() returning 1, the runtime class and its direct parent
        // are scanned; the filter keeps only non-static Column fields that canAccess reports as
        // reachable from this, which excludes private fields.
        for (Class<?> clazz : evaluatedClass) {
            // Fields are gathered class by class and then sorted by Column.number, so a parent
            // column can be placed among the subclass's columns.
            readFields.addAll(
                Arrays.stream(clazz.getDeclaredFields())
                    .filter(p -> !Modifier.isStatic(p.getModifiers()) && p.canAccess(this) && p.getAnnotation(Column.class) != null)
                    .toList()
            );
        }


        //  カラム番号順にソート
        fields = readFields.stream()
            .sorted(Comparator.comparing(p -> p.getAnnotation(Column.class).number()))
            .toList();

        //  DB Select ORDER BY 句
        //    order指定ありのフィールドを指定順に
        orderBy = readFields.stream()
            .filter(p -> p.getAnnotation(Column.class).order() != -1)
            .sorted(Comparator.comparing(p -> p.getAnnotation(Column.class).order()))
            .map(p -> sqlRunner().nvl(p.getName())) //  nvl()ラッピング
            .collect(Collectors.joining(","));

        //  設定されなかった場合はnullに
        if (orderBy.trim().isEmpty()) {
            // When no field has an order, the joined string is empty, e.g. "" becomes null, and
            // callers pass null as orderBy to selectSql.
            orderBy = null;
        }
    }

    /**
     * フィールド名 -> 値のMapを返します<br>
     * filterがtrueを返したフィールドのみ含めます
     *
     * @param filter フィールド名と値を受け取り、Mapに含めるかを返す関数
     * @return Map
     * @throws IllegalAccessException フィールドアクセス例外
     */
    public Map<String, Object> toMap(BiFunction<String, Object, Boolean> filter)
            throws IllegalAccessException
    {
        loadFields();

        // A LinkedHashMap keeps column-number order, so the column lists and parameter lists built
        // from it line up.
        Map<String, Object> ret = new LinkedHashMap<>();
        for (Field field : getFields()) {
            String name = field.getName();
            // Reads the live field value, not oldValues; the filter sees both name and value.
            Object value = field.get(this);

            //  Mapに含めるか
            if (filter.apply(name, value))
                ret.put(name, value);
        }
        // Returned map is new and independent of oldValues, but the values are the same objects
        // the fields hold.
        return ret;
    }

    // The no-argument form keeps every field, including nulls.
    public Map<String, Object> toMap()
            throws IllegalAccessException {return toMap((key, value) -> true);}

    /**
     * DB へinsert
     *
     * @param con DB コネクション
     * @throws SQLException          DB update処理例外
     * @throws NoSuchFieldException  フィールドがマッチせず
     * @throws IllegalAccessException フィールドにアクセスできない
     */
    public void insert(Connection con)
            throws SQLException, NoSuchFieldException, IllegalAccessException
    {
        // Same path as replace, differing only in the SQL factory passed to insertReplaceCommon.
        insertReplaceCommon(con, (table, map) -> sqlRunner().insertSql(table, map));
    }

    /**
     * DB へinsertまたはreplace<br>
     * {@link #insert} {@link #replace} で利用
     *
     * @param con DB コネクション
     * @throws IllegalAccessException フィールドアクセス例外
     * @throws SQLException           DB update処理例外
     */
    public void insertReplaceCommon(Connection con, BiFunction<String, Map<String, Object>, Sql> factory)
            throws IllegalAccessException, NoSuchFieldException, IllegalValueException, SQLException {

        // Taken once so that messages name the public operation being attempted.
        String methodName = Utils.getMethodName();

        //  更新不可
        if (!sqlRunner().editable) {
            // Checked before any hook runs, so beforeInsert is not called on a read-only runner.
            throw new IllegalValueException("editableがfalseのため、データベースを変更できません。");
        }

        //  値のないレコードはその旨記載して即座に例外
        if (!isChanged()) {
            // isChanged compares each field to oldValues through converter.exact; when none
            // differs, nothing would be written and the call is rejected.
            throw new IllegalValueException(tableName + " の値が設定されていない状態で " + methodName + " メソッドが呼び出されました。");
        }

        //  イベント処理
        if (!skipBeforeInsertUpdate) {
            // Runs before the map is built, so values the hook assigns are included in the insert.
            beforeInsert(con);
        }

        //  Map に変換
        Map<String, Object> map = toMap((k, v) -> v != null);
        // Only non-null fields go into the statement and the snapshot, so later update diffs and
        // primary-key lookups work from exactly what was inserted.
        oldValues.putAll(map);

        //  Sql 生成
        var sql = factory.apply(tableName, map);

        //  SQLログ出力
        sql.autoLog = (autoLog == LogType.write_only || autoLog == LogType.read_write);

        //  QueryRunner で insert 発行(シーケンス生成の自動採番値の取得)
        Object[] newKeys = new QueryRunner().insert(con, sql.getSql(), new ArrayHandler(), sql.getParams());
        // sequenceField is cached after the first lookup, and the generated value is written into
        // that field so the object reflects the new row.
        if (sequenceField(con) != null) {
            set(sequenceField(con), newKeys[0]);
        }
        
    }

    /**
     * DB を更新する
     *
     * @param con DB コネクション
     * @throws IllegalAccessException フィールドアクセス例外
     * @throws UndefinedException     データベースから取得したオブジェクトではない
     * @throws SQLException           DB update処理例外
     */
    public void update(Connection con, NoChangeThen noChangeThen)
            throws IllegalAccessException, UndefinedException, SQLException, IllegalValueException {

        // Used only to name this method in the exception and log messages below.
        String methodName = Utils.getMethodName();

        //  DB Select データ由来で無いレコードはその旨記載して即座に例外
        if (!fromDb()) {
            // Without oldValues there is no stored primary key to target, so non-loaded objects
            // are rejected.
            throw new UndefinedException("この " + tableName + " オブジェクトはデータベースから取得したものではないため、 "
                    + methodName + " は実行できません。");
        }

        //  変更なし
        if (!(noChangeThen == NoChangeThen.update)) {
            // Mode update skips this check; otherwise an unchanged object logs at INFO and
            // returns, returns silently, or throws, depending on noChangeThen.
            if (!isChanged()) {
                String message = tableName + " の値が変更されていない状態で " + methodName + " メソッドが呼び出されました。";
                switch (noChangeThen) {
                    case writeLog :  Log.write(Level.INFO, message); return;
                    case nothing :   return;
                    case throwException : throw new IllegalValueException(message);
                }
            }
        }

        //  前処理イベント
        if (!skipBeforeInsertUpdate) {
            // The hook runs before the diff below, so its assignments are compared and written;
            // the primary key is then read from oldValues before they are refreshed.
            beforeUpdate(con);
        }

        //  更新データ (変更があった項目のみ更新)
        Map<String, Object> updateFields =
            toMap((key, value) -> !sqlRunner().converter.exact(value, oldValues.get(key)));

        //  取得時の主キーを取得
        Map<String, Object> pk = pkValues(con, oldValues);

        //  新しい状態に更新
        oldValues.putAll(updateFields);

        //  SQLによる更新
        int count = updateCommon(con, updateFields, whereSqlOf(pk));

        //  失敗
        if (count != 1) {
            // Because the key comes from the pre-update snapshot, changing a key field still
            // targets the old row, e.g. id 5 changed to 7 gives SET id 7 with WHERE id 5; any
            // count other than 1 throws.
            throw new SQLException("1件更新するはずの処理で、 " + count + " 件のデータが更新されました。");
        }
    }
    // Default behaviour treats an unchanged object as an error.
    public void update(Connection con)
        throws IllegalAccessException, UndefinedException, SQLException, IllegalValueException
        { update(con, NoChangeThen.throwException); }

    /**
     * DB にupdate(エンティティ指定)<br>
     * 一括更新・まとめ更新向き
     *
     * @param con DB コネクション
     * @param setDataTable 反映する更新データを格納したエンティティオブジェクト
     * @throws IllegalAccessException フィールドアクセス例外
     * @throws SQLException           DB update処理例外
     */
    public <T extends DbTable> int updateAll(Connection con, T setDataTable)
            throws IllegalAccessException, SQLException
    {
        //  一応チェック
        if (!setDataTable.getClass().equals(getClass())) {
            // Classes must match exactly; a subclass or superclass instance is rejected.
            throw new IllegalValueException("引数 setDataTable には、 " + Utils.getLast(getClass().getName())
                    + " のオブジェクトを渡してください。");
        }

        //  前処理イベント
        if (!skipBeforeInsertUpdate) {
            // The hook runs on setDataTable, whose non-null fields form the SET list, while this
            // object's non-null fields and formulas form the WHERE clause, so this must not be a
            // loaded row.
            setDataTable.beforeUpdate(con);
        }

        //  thisオブジェクトの値からwhere部を生成
        return updateCommon(con, setDataTable.toMap((k, v) -> v != null), whereSqlAll());
    }

    /**
     * update処理の共通処理
     *
     * @param con DB コネクション
     * @param updFields 更新するフィールドのMap
     * @param whereSql where句
     * @return 更新件数
     * @throws SQLException DB アクセス処理例外
     */
    @SuppressWarnings("SameParameterValue")
    private int updateCommon(Connection con, Map<String, Object> updFields, Sql whereSql) throws SQLException
    {
        //  NULLを設定するフィールドをMapから取り出す
        List<String> nullFields = cutNullColumns(updFields);

        //  SQL文実行
        if (!sqlRunner().editable) {
            // Checked before building the statement, so a read-only runner never sends an UPDATE.
            throw new IllegalValueException("editableがfalseのため、データベースを変更できません。");
        }

        // Remaining map values are bound as SET parameters and nullFields listed separately; the
        // WHERE params are passed through in their original order.
        var sql = sqlRunner().updateSql(
                tableName, updFields, nullFields,
                whereSql.getSql(), whereSql.getParams()
        );

        //  SQLログ出力
        sql.autoLog = (autoLog == LogType.write_only || autoLog == LogType.read_write);

        // Returns the affected row count; update and upsert require exactly 1, while updateAll
        // returns it unchecked.
        return new QueryRunner().update(con, sql.getSql(), sql.getParams());
    }

    /**
     * Map から 値が null または NULL_STR のカラムを除外する
     *
     * @param from 対象のMap
     * @return 除外したカラム名の一覧
     */
    private List<String> cutNullColumns(Map<String, Object> from)
    {
        // Mutates the map passed in, e.g. {a=1, b=null, c=NULL_STR} leaves {a=1} and returns [b,
        // c]; in update, a field cleared to null passes the diff filter and lands here.
        List<String> cut = new ArrayList<>();

        //  ループ中にMapから削除しないよう、キーを一時保持
        for (var entry : from.entrySet()) {
            Object value = entry.getValue();
            if ( (value == null) || (value.equals(DbTable.NULL_STR)) ) {
                cut.add(entry.getKey());
            }
        }
        // Removing after the loop avoids a ConcurrentModificationException from the entry
        // iterator.
        cut.forEach(from::remove);
        return cut;
    }

    /**
     * Map から 値が null または NOT_NULL_STR のカラムを除外する<br>
     *
     * {@link #whereSqlOf} において動的SQL作成時に利用
     *
     * @param from 対象のMap
     * @return 除外したカラム名の一覧
     */
    private List<String> cutNotNullColumns(Map<String, Object> from)
    {
        // Also drops plain nulls, but whereSqlOf and whereSqlAll run cutNullColumns first, so by
        // then only NOT_NULL_STR entries are removed here.
        List<String> cut = new ArrayList<>();

        //  ループ中にMapから削除しないよう、キーを一時保持
        for (var entry : from.entrySet()) {
            Object value = entry.getValue();
            if ( (value == null) || (value.equals(DbTable.NOT_NULL_STR)) ) {
                cut.add(entry.getKey());
            }
        }
        // The map keeps only entries that become equality conditions.
        cut.forEach(from::remove);

        // Returned names feed addIsNotNull in the callers.
        return cut;
    }

    /**
     * DB を自動でupdateまたはreplaceする
     *
     * @param con DB コネクション
     * @throws IllegalAccessException フィールドアクセス例外
     * @throws UndefinedException     データベースから取得したオブジェクトではない
     * @throws SQLException           DB 処理例外
     */
     public void replace(Connection con, NoChangeThen noChangeThen)
            throws SQLException, NoSuchFieldException, IllegalAccessException
    {
        //  DB由来か否か
        if (fromDb()) { //  あり
            // A loaded object goes through normal update with its noChangeThen handling; otherwise
            // the row is written with replaceSql, running beforeInsert unless it is skipped.
            update(con, noChangeThen);
        } else {        //  なし
            insertReplaceCommon(con, (table, map) -> sqlRunner().replaceSql(table, map));
        }
    }

    /**
     * DB を自動でupdateまたはinsertする<br>
     * 自然キーでのチェックを行う<br>
     *
     * @param con Connection[java.sql.Connection]  DB コネクション
     * @param naturalColumns Seq[String]  検査対象となる自然キー列
     * @throws IllegalAccessException フィールドアクセス例外
     * @throws SQLException           DB 処理例外
     */
    public void upsert(Connection con, List<String> naturalColumns, NoChangeThen noChangeThen)
        throws SQLException, NoSuchFieldException, IllegalAccessException
    {
        // Holds the key columns and their current field values for the existence check.
        Map<String, Object> qNaturalKeys = new HashMap<>();

        //  自然キーの指定が無ければ、主キーで検査
        var columns = naturalColumns.isEmpty() ? primaryKeys(con) : naturalColumns;

        //  自然キーで検索するMapを準備
        for (var column : columns) {
            // get uses getField, so each column name must match a public field name; a null value
            // becomes an IS NULL condition in whereSqlOf.
            qNaturalKeys.put(column, get(column).get(this));
        }

        //  キーが取れない場合
        //  ここで例外, 処理継続不能
        if (qNaturalKeys.isEmpty()) {
            // Empty only when naturalColumns is empty and the table reports no primary keys.
            throw new IllegalValueException(tableName + " の主キーが設定されていないため、 " +
                "この処理は実行できません。");
        }

        // whereSqlOf empties qNaturalKeys of null and sentinel entries; the resulting Sql is
        // reused as the WHERE of the update below.
        Sql cntWhereSql = whereSqlOf(qNaturalKeys);
        // Counts matching rows with no ORDER BY and an empty limit.
        Sql cntSql = sqlRunner().selectSql(
            tableName, "count(1)", cntWhereSql.getSql(), null, "", cntWhereSql.getParams()
        );

        //  SQLログ出力
        cntSql.autoLog = (autoLog == LogType.read_write);

        //  同じキーの値が有るかを調べる
        int count = new QueryRunner().query(con, cntSql.getSql(), new ScalarHandler<Number>(), cntSql.getParams()).intValue();

        //  元データがあれば、更新
        if (count > 0) {
            //  update.
            if (!skipBeforeInsertUpdate) {
                beforeUpdate(con);
            }
            // All non-null fields are written, not only changed ones, and the WHERE is the same
            // key condition the count used.
            int updated = updateCommon(
                con, toMap((key, value) -> value != null), cntWhereSql);

            //  失敗
            if (updated != 1) {
                throw new SQLException("1件更新するはずの処理で、 " + updated + " 件のデータが更新されました。");
            }
        } else { // 無ければ挿入
            // Goes through the full insert path, including the isChanged check and beforeInsert.
            insert(con);
        }
    }
    // Passing an empty list makes upsert check by primary keys.
    public void upsert(Connection con, NoChangeThen noChangeThen)
        throws SQLException, NoSuchFieldException, IllegalAccessException
    { upsert(con, new ArrayList<>(), noChangeThen); }

    /**
     * DB から delete
     *
     * @param con DB コネクション
     * @throws UndefinedException     データベースから取得したオブジェクトではない
     * @throws SQLException           DB update処理例外
     */
    public void delete(Connection con) throws SQLException
    {
        // Used only in the not-loaded message below.
        String methodName = Utils.getMethodName();

        //  更新不可
        if (!sqlRunner().editable) {
            // Checked before any key lookup, so a read-only runner fails fast.
            throw new IllegalValueException("editableがfalseのため、データベースを変更できません。");
        }

        //  DB Select データ由来で無いレコードはその旨記載して即座に例外
        if (!fromDb()) {
            // Deleting requires the stored key in oldValues.
            throw new UndefinedException("この " + tableName + " オブジェクトはデータベースから取得したものではないため、 "
                    + methodName + " は実行できません。");
        }

        //  主キーを取得
        Map<String, Object> pk = pkValues(con, oldValues);

        //  SQL文生成
        Sql whereSql = whereSqlOf(pk);

        //  SQL文実行
        Sql deleteSql = sqlRunner().deleteSql(tableName, whereSql.getSql(), whereSql.getParams());

        //  SQLログ出力
        deleteSql.autoLog = (autoLog == LogType.write_only || autoLog == LogType.read_write);

        // Targets the row by its snapshot key, so unsaved field edits do not affect which row is
        // deleted.
        int count = new QueryRunner().update(con, deleteSql.getSql(), deleteSql.getParams());
        // Zero rows or more than one row both throw, after the statement has already run.
        if (count != 1) {
            throw new SQLException("1件削除するはずの処理で、 " + count + " 件のデータが削除されました。");
        }
    }

    /**
     * where句・パラメータ部分を生成する
     *
     * @param conditionMap 条件のMap
     * @return update/deleteの際に利用するWhere句Sql
     */
    private Sql whereSqlOf(Map<String, Object> conditionMap)
    {
        //  NULL / NOT NULL 指定のカラムを分離
        List<String> nullColumns = cutNullColumns(conditionMap);
        // The map passed in is mutated; after both cuts only equality entries remain.
        List<String> notnullColumns = cutNotNullColumns(conditionMap);
        List<String> conditions = new ArrayList<>();

        // Equality conditions and params both come from the same map, so their order matches, e.g.
        // {id=5, code=null} gives an equality on id, code IS NULL, and params [5].
        conditions.addAll(sqlRunner().addEqualsQuestion(conditionMap));
        conditions.addAll(sqlRunner().addIsNull(nullColumns));
        conditions.addAll(sqlRunner().addIsNotNull(notnullColumns));

        // Built without params; they are set from the remaining map values below.
        Sql ret = new Sql(sqlRunner(), false);

        //  Whereは任意
        if (!conditions.isEmpty()) {
            // With no conditions the WHERE is left empty; pkValues never passes an empty map, so
            // update and delete always carry one.
            ret.setSql(" WHERE " + String.join(" AND ", conditions));
        }
        ret.setParams(conditionMap.values());
        return ret;
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //  event
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * insert直前に実行するevent<br>
     * 子クラスでオーバーライドする<br>
     * {@link #insert}で利用
     *
     * @param con DB コネクション
     */
    protected abstract void beforeInsert(Connection con);

    /**
     * update直前に実行するevent<br>
     * 子クラスでオーバーライドする<br>
     * {@link #update}で利用
     *
     * @param con DB コネクション
     */
    protected abstract void beforeUpdate(Connection con);

    // afterSelect runs on every returned item, in result order.
    public <T extends DbTable> List<T> selectAll(
        Connection con, Class<T> clazz,  String orderBy, String limit, Object... params)
            throws IllegalAccessException, SQLException, IllegalValueException
    {
        // selectCommon checks clazz, builds the WHERE from this object, and FieldsListHandler maps
        // the rows.
        var ret = selectCommon(con, clazz, orderBy, limit, new FieldsListHandler<>(clazz), params);
        for (var item : ret) {
            item.afterSelect(con);
        }
        return ret;
    }

    // No limit is applied.
    public <T extends DbTable> List<T> selectAll(
        Connection con, Class<T> clazz, String orderBy, Object... params)
            throws IllegalAccessException, SQLException, IllegalValueException
    { return selectAll(con, clazz, orderBy, null, params); }

    // Uses the annotation order, or a custom order set through setOrderBy.
    public <T extends DbTable> List<T> selectAll(Connection con, Class<T> clazz)
            throws IllegalAccessException, SQLException, IllegalValueException
    { return selectAll(con, clazz, getOrderBy()); }
    
    /**
     * 指定列の取得
     *
     * @param con DB コネクション
     * @return 指定したハンドラに応じたselect結果
     * @throws IllegalAccessException フィールドアクセス例外
     * @throws SQLException           DB 処理例外
     */
    public <R> R selectAll(Connection con, ResultSetHandler<R> rsh, String columns, String orderBy, Object... params)
        throws IllegalAccessException, SQLException
    {  return selectCommon(con, columns, orderBy, rsh, params); }

    // Queries the given columns with this object's conditions and the default order.
    public <R> R selectAll(Connection con, ResultSetHandler<R> rsh, String columns)
        throws IllegalAccessException, SQLException
    { return selectCommon(con, columns, getOrderBy(), rsh); }
    
    // The hook only runs when a row was found; with no match the result is null.
    public <T extends DbTable> T select(Connection con, Class<T> clazz, String orderBy, Object... params)
            throws IllegalAccessException, SQLException, IllegalValueException
    {
        // FieldsHandler maps the result to a single object of clazz.
        var ret = selectCommon(con, clazz, orderBy, new FieldsHandler<>(clazz), params);
        if (ret != null) { ret.afterSelect(con); }
        return ret;
    }

    // Default order matters when several rows match and FieldsHandler maps only one of them.
    public <T extends DbTable> T select(Connection con, Class<T> clazz)
            throws IllegalAccessException, SQLException, IllegalValueException
    { return select(con, clazz, getOrderBy()); }

    /**
     * selectAll・select共通
     */
    private <T extends DbTable, R> R selectCommon(
            Connection con, Class<T> clazz, String orderBy, ResultSetHandler<R> handler, Object... params)
            throws IllegalAccessException, SQLException, IllegalValueException
    { return selectCommon(con, clazz, orderBy, null, handler, params); }

    private <T extends DbTable, R> R selectCommon(
            Connection con, Class<T> clazz, String orderBy, String limit, ResultSetHandler<R> handler, Object... params)
            throws IllegalAccessException, SQLException, IllegalValueException
    {
        //  一応チェック2
        if (!clazz.equals(getClass())) {
            // clazz must equal this object's class, because this object supplies the WHERE
            // conditions the handler's results must match.
            throw new IllegalValueException("引数 clazz には、 " + Utils.getLast(getClass().getName()) + ".class を渡してください。");
        }

        // Entity selects always read every column.
        return selectCommon(con, "*", orderBy, limit, handler, params);
    }
    /**
     * 特定列のみを取得する
     *
     * @param con DB コネクション
     * @param columns 取得列
     * @param rsh {@link ResultSetHandler}
     * @return 指定したハンドラに応じたselect結果
     * @throws IllegalAccessException フィールドアクセス
     * @throws SQLException DB 処理
     */
    private <R> R selectCommon(
            Connection con, String columns, String orderBy, ResultSetHandler<R> rsh, Object... params)
            throws IllegalAccessException, SQLException, IllegalValueException
    { return selectCommon(con, columns, orderBy, null, rsh, params); }

    // Every select path ends here, so all reads share whereSqlAll and its ban on loaded objects.
    private <R> R selectCommon(
            Connection con, String columns, String orderBy, String limit, ResultSetHandler<R> rsh, Object... params)
            throws IllegalAccessException, SQLException, IllegalValueException
    {
        //  where句(フィールド値と追加条件)
        Sql whereSql = whereSqlAll();
        // Extra params are added after the where-clause params, so placeholders in orderBy must
        // come after those of the field filters and formulas.
        whereSql.addParams(params);

        // The limit is passed through Utils.nvl before reaching selectSql.
        var sql = sqlRunner().selectSql(
                tableName, columns, whereSql.getSql(), orderBy, Utils.nvl(limit), whereSql.getParams()
        );

        //  SQLログ出力
        sql.autoLog = (autoLog == LogType.read_write);

        // The handler decides the result shape, such as a list, one object or a scalar.
        return new QueryRunner().query(con, sql.getSql(), rsh, sql.getParams());
    }

    /**
     * select直後に実行するevent<br>
     * 子クラスでオーバーライドする<br>
     * {@link #select}{@link #selectAll}で利用
     */
    protected abstract void afterSelect(Connection con);

    // True when at least one row matches this object's non-null fields and formulas.
    public boolean exists(Connection con) throws SQLException, IllegalAccessException
    { return getCount(con) > 0; }

    /**
     * select結果から{@link LinkedHashMap}を返す<br>
     * キーが重複した場合は後の値を採用する
     */
    protected <T extends DbTable, K, V>
    LinkedHashMap<K, V> getMap(
        Connection con, Class<T> t, Function<T, K> key, Function<T, V> value, String orderBy, Object... params)
            throws SQLException, IllegalAccessException
    {
        // Holds the selected entities before they are turned into a map.
        List<T> items;
        // Without an explicit order the default order is used and params are not passed.
        if (orderBy == null) {
            items = selectAll(con, t);
        } else {
            // The custom order may contain placeholders bound by params after the WHERE params.
            items = selectAll(con, t, orderBy, params);
        }

        //  listに対してmapを
        return items.stream().collect(
            Collectors.toMap(key, value, (oldValue, newValue) -> newValue, LinkedHashMap::new)
        );
    }
    // Keys keep the order of the select under the default ORDER BY.
    protected <T extends DbTable, K, V>
    LinkedHashMap<K, V> getMap(Connection con, Class<T> t, Function<T, K> key, Function<T, V> value)
            throws SQLException, IllegalAccessException
    { return getMap(con, t, key, value, getOrderBy()); }


    //  条件に合うデータを一括削除
    public int deleteAll(Connection con) throws IllegalAccessException, SQLException
    {
        //  更新不可
        if (!sqlRunner().editable) {
            // A read-only runner fails before the WHERE is built.
            throw new IllegalValueException("editableがfalseのため、データベースを変更できません。");
        }

        // With no non-null fields and no formulas, the WHERE is empty and every row of the table
        // is deleted.
        Sql whereSql = whereSqlAll();

        // Same WHERE and params as selectAll, so a selectAll on this object previews what will be
        // removed.
        var sql = sqlRunner().deleteSql(tableName, whereSql.getSql(), whereSql.getParams());

        //  SQLログ出力
        sql.autoLog = (autoLog == LogType.write_only || autoLog == LogType.read_write);

        // Returns the number of deleted rows without checking it.
        return new QueryRunner().update(con, sql.getSql(), sql.getParams());
    }

    /**
     * フィールドに値があるものを where句条件 に含む<br>
     * selectAll・updateAll・deleteAllで利用
     *
     * @return where句・パラメータ
     * @throws IllegalAccessException フィールド
     */
    public Sql whereSqlAll() throws IllegalAccessException
    {
        //  データベースより取得されたオブジェクトは条件指定に使えない
        if (fromDb()) {
            // A loaded row's fields would turn into unintended equality filters, so such objects
            // are rejected.
            throw new UndefinedException("データベースから取得したデータを元にこのメソッドを実行することはできません。");
        }

        //  where句パラメータ(全部バインドなので、nvlせずともOK)
        Map<String, Object> params = toMap((key, value) -> value != null);

        //  NULL / NOT NULL 指定のカラムを分離
        List<String> nullColumns = cutNullColumns(params);
        // Sentinels and nulls leave the map here, so it keeps only values for equality conditions.
        List<String> notnullColumns = cutNotNullColumns(params);
        // Collects the field conditions first, with AND formulas appended after them.
        List<String> conditions = new ArrayList<>();

        conditions.addAll(sqlRunner().addEqualsQuestion(params));
        conditions.addAll(sqlRunner().addIsNull(nullColumns));
        conditions.addAll(sqlRunner().addIsNotNull(notnullColumns));
        // AND formulas come after the field conditions, matching the param order set below.
        conditions.addAll(whereAndFormula);

        // Built without params; they are added below in condition order.
        Sql where = new Sql(sqlRunner(), false);
        // E.g. name="x", AND formula "a > ?" with [1] and OR formula "b = ?" with [2] give " WHERE
        // (<name equality> AND (a > ?)) OR ((b = ?))" and params [x, 1, 2]; with only OR formulas
        // they are joined by OR.
        if (!conditions.isEmpty()) {
            where.setSql(" WHERE (" + String.join(" AND ", conditions) + ")"
                + whereOrFormula.stream().map(item -> " OR (" + item + ")").collect(Collectors.joining()));
        } else if (!whereOrFormula.isEmpty()) {
            where.setSql(" WHERE (" + String.join(" OR ", whereOrFormula) + ")");
        }
        where.setParams(params.values());
        where.addParams(whereAndParams);
        where.addParams(whereOrParams);

        // Returned Sql carries both the clause text and params in placeholder order.
        return where;
    }

    /**
     * 主キーにあたるフィールドのMapを返す
     *
     * @return 主キー Map ( Map-> key: フィールド名, value: 値 )
     */
    protected Map<String, Object> pkValues(Connection con, Map<String, Object> from) throws SQLException
    {
        // Key values come from the given map, usually oldValues, not from the current fields; a
        // missing key yields null and so an IS NULL condition.
        Map<String, Object> pk = new HashMap<>();

        // Key names come from the per-instance cache, fetched on first use.
        for (String key : primaryKeys(con)) {
            pk.put(key, from.get(key));
        }

        // Empty only when the table reports no primary key columns.
        if (pk.isEmpty()) {
            throw new IllegalValueException(tableName + " の主キーが設定されていないため、 " +
                    "この処理は実行できません。");
        }
        // Returned map is new; whereSqlOf may remove entries from it.
        return pk;
    }

    /**
     * 主キーを取得する
     *
     * @return 主キー列名の一覧
     */
    public List<String> primaryKeys(Connection con) throws SQLException
    {
        // null marks the key list as not yet loaded, so it is queried at most once when the runner
        // returns a list.
        if (primaryKeys == null) {
            // An empty list is cached too, which later makes pkValues throw.
            primaryKeys = sqlRunner().primaryKeys(con, tableName);
        }
        return primaryKeys;
    }

    /**
     * シーケンスを持つ場合、シーケンスフィールドを取得する
     *
     * @return シーケンスフィールド名
     */
    public String sequenceField(Connection con) throws SQLException
    {
        // A null result is not cached, so a table without a sequence field is asked again on every
        // call, twice per insert.
        if (sequenceField == null) {
            // Cached after the first non-null answer.
            sequenceField = sqlRunner().sequenceField(con, tableName);
        }
        return sequenceField;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    //  -------------------------------------------------------------------------------------
    //  自動取得メソッド
    //  -------------------------------------------------------------------------------------

    /**
     * フィールドに変更があるかを調べる
     *
     * @param fieldName フィールド名
     * @return boolean 結果
     */
    public boolean isChanged(String fieldName) throws NoSuchFieldException, IllegalAccessException
    {
        // get uses getField, so only public fields are found; any other name throws
        // NoSuchFieldException.
        Field field = get(fieldName);

        Object value = field.get(this);
        // Compares the snapshot value with the live value through converter.exact; a field absent
        // from oldValues is compared against null.
        return !sqlRunner().converter.exact(oldValues.get(fieldName), value);
    }

    /**
     * オブジェクトに変更があるかを調べる
     *
     * @return boolean 結果
     */
    public boolean isChanged() throws IllegalAccessException
    {
        // Returns on the first differing field; only Column fields from getFields are checked.
        for (var field : getFields()) {
            if (!sqlRunner().converter.exact(oldValues.get(field.getName()), field.get(this))) {
                return true;
            }
        }
        return false;
    }

    /**
     * フィールドをリフレクションを利用して取得する
     *
     * @param fieldName フィールド名
     * @return フィールド
     */
    public Field get(String fieldName) throws NoSuchFieldException
    { return getClass().getField(fieldName); }

    /**
     * リフレクションを利用してフィールドに値を設定する
     *
     * @param fieldName フィールド名
     * @param value 挿入する値
     * @param isSkipNull 変更済みのフィールドを飛ばすかどうか
     * @param isSkipError フィールド名がない場合エラーを飛ばすかどうか
     */
    public void set(String fieldName, Object value, boolean isSkipNull, boolean isSkipError)
        throws NoSuchFieldException, IllegalAccessException
    {
        // Only NoSuchFieldException is swallowed when isSkipError is set; IllegalAccessException
        // and conversion errors still propagate.
        try {
            // With isSkipNull, a field whose value already differs from oldValues keeps that
            // value, e.g. an edited name is not overwritten by a bulk set.
            if (isSkipNull && isChanged(fieldName)) return ;
            get(fieldName).set(this, value);
        } catch (NoSuchFieldException nsfe) { if (!isSkipError) { throw nsfe; } }
    }
    // Both flags off: every field is written and an unknown name throws.
    public void set(String fieldName, Object value)
        throws NoSuchFieldException, IllegalAccessException
    { set(fieldName, value, false, false); }

    /**
     * リフレクションを利用してフィールドを複数設定する
     *
     * @param values フィールド名、値の Map
     * @param isSkipNull 変更済みのフィールドを飛ばすかどうか
     * @param isSkipError フィールド名がない場合エラーを飛ばすかどうか
     */
    public void set(Map<String, Object> values, boolean isSkipNull, boolean isSkipError)
            throws NoSuchFieldException, IllegalAccessException
    {
        // Entries are applied in the map's iteration order, so a later failure leaves earlier
        // fields already set.
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            set(entry.getKey(), entry.getValue(), isSkipNull, isSkipError);
        }
    }
    // Both flags off, as in the single-field form.
    public void set(Map<String, Object> values)
            throws NoSuchFieldException, IllegalAccessException
    { set(values, false, false); }


    /**
     * リフレクションを利用してフィールド値をコピーしたDbTableを取得する
     *
     * @return エンティティ型
     */
    public <T extends DbTable> T getFieldsClone(Class<T> clazz)
    {
        // The copy starts with empty oldValues, so it is a template, not a loaded row.
        T obj = Utils.instance(clazz);

        // Iterates this object's fields and writes each by name into the target, so the target
        // class must expose public fields with the same names.
        for (var field : getFields()) {
            try {
                // Values are assigned directly, so mutable values end up shared by both objects.
                obj.set(field.getName(), field.get(this));
            } catch (NoSuchFieldException | IllegalAccessException nfe) {
                // A missing or inaccessible field stops the copy with an unchecked exception.
                throw new UndefinedException("フィールド " + field.getName()
                    + " が見つからなかったか、アクセスできませんでした。");
            }
        }

        return obj;
    }

    //  -------------------------------------------------------------------------------------
    //  データエクスポート・インポートメソッド
    //  -------------------------------------------------------------------------------------
    /**
     * DB データを CSV Export
     *
     * @param con DB コネクション
     * @param clazz エンティティクラス
     * @param path export 先パス
     * @throws IOException           ファイル操作実行時例外
     * @throws IllegalAccessException フィールドアクセス例外
     */
    public <T extends DbTable> void exportCsv(
        Connection con, Class<T> clazz, String path) throws IOException, IllegalAccessException, SQLException
    {
        // Exports the rows matching this object's conditions, in the default order.
        exportCsv(selectAll(con, clazz), path);
    }
    public <T extends DbTable> void exportCsv(
        List<T> selected, String path) throws IOException, IllegalAccessException
    {
        //  CSV Write
            //  apache common csv
        try (
            FileWriter writer = new FileWriter(path, StandardCharsets.UTF_8);
            CSVPrinter printer = new CSVPrinter(writer, CSVFormat.EXCEL)
        ) {
            //  ヘッダ(Excelで文字化けよけにBOM付きに)
            boolean first = true;
            // Prefixing only the first column name puts the BOM at the very start of the file.
            List<String> headerRecord = new ArrayList<>();

            // Column headers follow this object's field list, in column-number order.
            for (Field field : getFields()) {
                if (first) {
                    first = false;
                    headerRecord.add(Utils.UTF8_BOM + field.getName());
                } else {
                    headerRecord.add(field.getName());
                }
            }
            // The header is printed even when selected is empty.
            printer.printRecord(headerRecord);

            //  データレコード
            for (var row : selected) {
                List<Object> record = new ArrayList<>();
                // Cells follow the first row's field order, which lines up with the header when
                // all rows share this class.
                for (Field each : selected.get(0).getFields()) {
                    // Null values go to the printer as null; others are converted with
                    // converter.toSqlOf.
                    if (each.get(row) == null) {
                        record.add(null);
                    } else {
                        record.add(sqlRunner().converter.toSqlOf(each.get(row)));
                    }
                }
                // Each record is printed as it is built, one row at a time.
                printer.printRecord(record);
            }
        }
    }

    /**
     * CSV データを DB へ Import
     *
     * @param con DB コネクション
     * @param importPath import元パス
     * @param skipInsertUpdate insert/updateイベントスキップ
     * @param func insert前に各オブジェクトへ適用する処理
     * @return 取込件数
     * @throws IOException            ファイル操作処理例外
     * @throws NoSuchFieldException  フィールドがマッチせず
     * @throws IllegalAccessException フィールドアクセス
     * @throws SQLException           DB 処理例外
     */
    public <T extends DbTable> int importCsv(
        Connection con, Class<T> clazz, String importPath,
            boolean skipInsertUpdate, Consumer<T> func
    ) throws IOException, NoSuchFieldException, IllegalAccessException, SQLException
    {
        // Counts rows whose insert returned without an exception.
        int count = 0;  //  取込件数

        //  ファイル読込
        //  apache common io (BOMHandling)
        //  ヘッダ行をキーとして各値を取得
        try (
            InputStreamReader reader = new InputStreamReader(
                BOMInputStream.builder().setPath(importPath).get(), StandardCharsets.UTF_8
            );
            var parser =
                CSVFormat.EXCEL.builder().setHeader().setSkipHeaderRecord(true).build().parse(reader)
        ) {
            //  エンティティ展開
            for (CSVRecord record : parser) {
                // Each CSV record becomes a new instance with empty oldValues, so insert treats it
                // as new.
                var obj = Utils.instance(clazz);

                for (var field : getFields()) {
                    // Columns are looked up by header name, and CSVRecord.get throws
                    // IllegalArgumentException when a field has no matching header; text is
                    // converted to the field type through converter.toObjectOf.
                    obj.set(field.getName(), sqlRunner().converter.toObjectOf(field.getType(), record.get(field.getName())));
                }

                //  開発者カスタマイズ
                obj.skipBeforeInsertUpdate = skipInsertUpdate;
                // Runs after the skip flag is set, so the consumer can still change values or the
                // flag before the insert.
                func.accept(obj);

                // Rows are inserted one by one on the given connection, so a failure leaves the
                // earlier inserts already issued.
                obj.insert(con);
                count ++;
            }
        }
        
        // Number of rows inserted.
        return count;
    }
    // Uses a no-op consumer.
    public <T extends DbTable> int importCsv(
        Connection con, Class<T> clazz, String importPath, boolean skipInsertUpdate
    ) throws IOException, NoSuchFieldException, IllegalAccessException, SQLException
    { return importCsv(con, clazz, importPath, skipInsertUpdate, obj -> {}); }

    //  -------------------------------------------------------------------------------------
    //  ユーティリティ
    //  -------------------------------------------------------------------------------------
    /**
     * エンティティ情報を<br>
     * タブ区切りで一覧表示
     *
     * @return エンティティ情報
     */
    public String getEntity()
    {
        // Output is tab-separated, one line per class and one per field.
        StringBuilder ret = new StringBuilder();

        // The class must carry a Table annotation, or table is null and the append below throws.
        Table table = this.getClass().getAnnotation(Table.class);
        // The doubled tab leaves the third column empty, where field lines hold the type name.
        ret.append(Utils.getLast(getClass().getName())).append("\t").append(table.logicalName()).append("\t")
                .append("\t")
                .append(table.description()).append(System.lineSeparator());
        // Each field line lists name, logical name, type name from converter.toJpnOf, and
        // description.
        for (var field : getFields()) {
            Column each = field.getAnnotation(Column.class);
            ret.append(field.getName()).append("\t").append(each.logicalName()).append("\t")
                    .append(sqlRunner().converter.toJpnOf(field.getType())).append("\t").append(each.description())
                    .append(System.lineSeparator());
        }
        // Ends with a line separator after the last field.
        return ret.toString();
    }

    /**
     * テーブルのデータ件数を調べる
     */
    public Integer getCount(Connection con) throws SQLException, IllegalAccessException
    {
        // Counts rows matching this object's non-null fields and formulas, so the object must not
        // be a loaded row.
        return selectAll(con, new ScalarHandler<Number>(), "COUNT(1)").intValue();
    }
}
