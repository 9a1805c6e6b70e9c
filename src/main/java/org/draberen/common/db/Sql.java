/*
 * Holds one SQL statement text and its bound parameters for a SqlRunner, converting each parameter
 * through the runner's converter as it is stored. Callers build the text with setSql or addSql and
 * the values with setParams or addParams, then hand getSql and getParams to the driver; getSql
 * also logs both when autoLog is on.
 */
package org.draberen.common.db;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.draberen.common.Log;

/**
 * SQL文を表すクラスです。<br>
 * 制御文やパラメータを伴う文字列 Sql と SQL に与えるパラメータを保有し、<br>
 * 必要に応じてそれらに加工を加えることができます。
 */
public class Sql {

    /**
     * パラメータの変換に使う SqlRunner です。
     */
    private final SqlRunner sqlRunner;

    /**
     * SQL文取得時にログを残すか否かを決定するフラグです。<br>
     * 不要な時は false に設定します。
     */
    public boolean autoLog;

    /**
     * SQL文を保有します。
     */
    private String sql;

    /**
     * 制御文に当てはめるパラメータを保有します。
     */
    private List<Object> params;

    /**
     * SQL文、パラメータによる全構成子です。<br>
     * パラメータの内容が SQL文の制御文に適したものである必要があります。<br>
     * 適当なパラメータを得る場合、{@link SqlRunner} のメソッドを使って<br>
     * 生成することを推奨します。
     *
     * @param sqlRunner パラメータ変換に使う SqlRunner
     * @param autoLog SQL文取得時にログを出力するかの設定
     * @param sql SQL文
     * @param params SQL文に当てはめるパラメータ
     */
    public Sql(SqlRunner sqlRunner, boolean autoLog, String sql, List<Object> params) {
        this.sqlRunner = sqlRunner;
        this.autoLog = autoLog;
        this.sql = sql;
        // An empty list leaves params null; non-empty lists go through setParams so each value is
        // converted, and with SqliteConvertor a null element throws IllegalValueException here.
        if (!params.isEmpty()) {
            this.setParams(params);
        }
    }
    /**
     * Collection and varargs forms copy the values into a fixed-size list before delegating.
     */
    public Sql(SqlRunner sqlRunner, boolean autoLog, String sql, Collection<Object> collection) { this(sqlRunner, autoLog, sql, Arrays.asList(collection.toArray())); }
    public Sql(SqlRunner sqlRunner, boolean autoLog, String sql, Object ... params) { this(sqlRunner, autoLog, sql, Arrays.asList(params)); }
    public Sql(SqlRunner sqlRunner, boolean autoLog) { this(sqlRunner, autoLog, "", new Object[]{}); }

    /**
     * These overloads turn autoLog on; the forms without text start from an empty string with no
     * parameters.
     */
    public Sql(SqlRunner sqlRunner, String sql, List<Object> params) { this(sqlRunner, true, sql, params); }
    public Sql(SqlRunner sqlRunner, String sql, Collection<Object> collection) { this(sqlRunner, true, sql, Arrays.asList(collection.toArray())); }
    public Sql(SqlRunner sqlRunner, String sql, Object ... params) { this(sqlRunner, true, sql, Arrays.asList(params)); }
    public Sql(SqlRunner sqlRunner) { this(sqlRunner, true, "", new Object[]{}); }



    /**
     * SQL文を変更します。
     *
     * @param sql SQL文
     */
    public void setSql(String sql) {
        this.sql = sql;
    }


    /**
     * SQL文に文字列を追加します。<br>
     * どちらも空文字列でない場合に限り、指定の区切り文字を間に追加します。
     *
     * @param delimiter 区切り文字
     * @param add 追加する文字列
     */
    public void addSql(String delimiter, String add) {
        // Blank text on either side drops the delimiter: sql "SELECT * FROM t", delimiter " WHERE
        // ", add "a=?" gives "SELECT * FROM t WHERE a=?", while an empty sql just becomes "a=?".
        if (!sql.trim().isEmpty() && !add.trim().isEmpty()) {
            sql += delimiter + add;

        } else {
            sql += add;
        }
    }


    /**
     * 設定されたSQL文を取得します。<br>
     * フィールド autoLog が有効な場合、当メソッドの呼び出しにより、ロギングされます。
     *
     * @return SQL文
     */
    public String getSql() {
        // Logging happens on each call, so reading the text twice logs it twice.
        if (autoLog) {
            this.log();
        }
        return sql;
    }


    /**
     * SQL文に設定する可変引数を設定します。
     *
     * @param params SQL文に設定する可変引数
     */
    public void setParams(List<Object> params) {
        // Replaces any earlier parameters; each value is mapped through toSqlOf, so for example
        // SqliteConvertor turns Boolean true into "1".
        this.params = params.stream()
                .map(sqlRunner.converter::toSqlOf)
                .collect(Collectors.toList());
    }
    public void setParams(Collection<Object> collection) { this.setParams(Arrays.asList(collection.toArray())); }
    public void setParams(Object ... params) { this.setParams(Arrays.asList(params)); }


    /**
     * 現在設定されている可変引数に別の可変引数を追加します。
     *
     * @param params 現在設定されている可変引数に追加する可変引数
     */
    public void addParams(List<Object> params) {
        // With nothing set yet it delegates to setParams; otherwise converted values are appended
        // after the existing ones, keeping the order in which placeholders are matched.
        if (this.params == null) {
            this.setParams(params);
            return;
        }
        this.params.addAll( params.stream()
                .map(sqlRunner.converter::toSqlOf)
                .toList());
    }
    public void addParams(Collection<Object> collection) { this.addParams(Arrays.asList(collection.toArray())); }
    public void addParams(Object ... params) { this.addParams(Arrays.asList(params)); }


    /**
     * JDBCドライバへ引き渡す配列形式で、現在設定されている可変引数を取得します。<br>
     * 未設定の場合は長さゼロの配列を返却します。
     *
     * @return オブジェクト用の可変引数
     */
    public Object[] getParams() {
        // A null list means no parameters were ever supplied, so the driver receives an empty
        // array.
        if (this.params == null) {
            return new Object[]{};
        } else {
            return this.params.toArray();
        }
    }


    /**
     * INFOレベルのログを出力します。<br>
     * その際、SQL文に設定する可変引数も出力します。
     */
    public void log() {
        // Prints the already converted values, so a Boolean shows as 1 or 0.
        String logParams = (params == null)
                ? ""
                : params.stream()
                .map(Object::toString)
                .collect(Collectors.joining(", "));
        Log.write(Level.INFO, "SQL: " + sql + " パラメータ: " + logParams);
    }
}
