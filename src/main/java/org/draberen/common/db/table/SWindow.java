/*
 * Database row type that holds one screen's window position, size and maximized state, read and
 * written through a SQLite runner and converter.
 */
package org.draberen.common.db.table;

import java.sql.Connection;
import java.util.function.Consumer;

import org.draberen.common.db.Column;
import org.draberen.common.db.DbTable;
import org.draberen.common.db.SqlRunner;
import org.draberen.common.db.SqliteConvertor;
import org.draberen.common.db.SqliteRunner;
import org.draberen.common.db.Table;

/**
 * <p>
 * 画面の位置・サイズ情報
 * </p>
 */
@Table(logicalName = "ウィンドウの位置とサイズ")
public class SWindow extends DbTable {

    public SWindow() {}

    /**
     * Lets callers fill fields inline, for example new SWindow(w -> { w.name = "main"; w.windowX =
     * 10.0; }).
     */
    public SWindow(Consumer<SWindow> values) {
        values.accept(this);
    }

    @Override
    public SqlRunner sqlRunner() {
        // A new runner and converter are built on each call; FieldsProcessor calls this once per
        // column while it loads a row.
        return new SqliteRunner(new SqliteConvertor());
    }

    @Override
    public int numberOfSuperClassWithColumn() {
        return 0;
    }

    @Column(number = 1, logicalName = "画面名")
    public String name;

    /**
     * Position, size and maximized flag use boxed Double and Boolean, so a NULL column stays null
     * when loaded instead of becoming 0 or false.
     */
    @Column(number = 2, logicalName = "ウィンドウ左位置")
    public Double windowX;

    @Column(number = 3, logicalName = "ウィンドウ上位置")
    public Double windowY;

    @Column(number = 4, logicalName = "ウィンドウ幅")
    public Double windowWidth;

    @Column(number = 5, logicalName = "ウィンドウ高さ")
    public Double windowHeight;

    @Column(number = 6, logicalName = "ウィンドウ最大表示")
    public Boolean windowMaximized;

    @Override
    protected void beforeInsert(Connection connection) {
    }

    @Override
    protected void beforeUpdate(Connection connection) {
    }

    @Override
    protected void afterSelect(Connection connection) {
    }

}
