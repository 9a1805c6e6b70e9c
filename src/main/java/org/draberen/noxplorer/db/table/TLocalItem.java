/*
 * Maps per-item local state: a play time and a selected flag, with the item ID declared here as
 * its own first column. getPlayDts reads all rows into an ID-to-play-time map, and getSelectedId
 * lists the IDs whose flag is set. Both read through Main.localDb, not the Main.serverDb runner
 * that TItem uses.
 */
package org.draberen.noxplorer.db.table;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.dbutils.handlers.ColumnListHandler;
import org.draberen.common.db.Column;
import org.draberen.common.db.SqlRunner;
import org.draberen.common.throwable.ThrowableConsumer;
import org.draberen.noxplorer.Main;
import org.draberen.noxplorer.db.DbTableIdLess;

public class TLocalItem extends DbTableIdLess {

  @Column(number = 1, logicalName = "ID")
  public String id;

  @Column(number = 2, logicalName = "再生日時")
  public LocalDateTime playDt;

  @Column(number = 3, logicalName = "選択")
  public Boolean isSelected;

  /**
   * 再生日時を全取得.
   *
   * @param conn コネクション
   * @return ID⇒再生日時
   * @throws SQLException  実行エラー
   * @throws IllegalAccessException 内部エラー
   */
  public static Map<String, LocalDateTime> getPlayDts(final Connection conn)
      throws SQLException, IllegalAccessException {

    // Rows with a null playDt are dropped first because Collectors.toMap rejects null values. Two
    // rows with the same id would make toMap throw IllegalStateException.
    return new TLocalItem().selectAll(conn, TLocalItem.class).stream()
        .filter(t -> t.playDt != null)
        .collect(Collectors.toMap(t -> t.id, t -> t.playDt));
  }

  /**
   * 選択済みIDを取得.
   *
   * @param conn コネクション
   * @return 選択済みID一覧
   * @throws SQLException  実行エラー
   * @throws IllegalAccessException 内部エラー
   */
  public static List<String> getSelectedId(final Connection conn)
      throws SQLException, IllegalAccessException {

    // The probe sets only isSelected to true. Only the id column is selected, and
    // ColumnListHandler returns it as a list.
    return new TLocalItem(t -> t.isSelected = true).selectAll(conn, new ColumnListHandler<>(), "id");
  }

  /**
   * デフォルトコンストラクタ.
   */
  public TLocalItem() {}

  /**
   * コンストラクタ.
   *
   * @param initializer 値を代入するラムダ式
   */
  public TLocalItem(final ThrowableConsumer<TLocalItem> initializer) {
    initializer.accept(this);
  }

  @Override
  public SqlRunner sqlRunner() {
    return Main.localDb;
  }
}
