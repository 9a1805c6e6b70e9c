/*
 * Maps a product entry: name, folder path, memo, a sort number, and two options for copying
 * directly under subfolders and for ignoring extension differences. The number column carries
 * order = 1 in its @Column annotation. Besides fields, the class defines only its constructors and
 * sqlRunner, which returns Main.serverDb.
 */
package org.draberen.noxplorer.db.table;

import org.draberen.common.db.Column;
import org.draberen.common.db.SqlRunner;
import org.draberen.common.db.Table;
import org.draberen.common.throwable.ThrowableConsumer;
import org.draberen.noxplorer.Main;
import org.draberen.noxplorer.db.DbTableCommon;

@Table(logicalName = "使用作品")
public class TProduct extends DbTableCommon {

  @Column(number = 1, logicalName = "作品名")
  public String name;

  @Column(number = 2, logicalName = "フォルダパス")
  public String path;

  @Column(number = 3, logicalName = "メモ")
  public String memo;

  @Column(number = 4, logicalName = "並び順", order = 1)
  public Integer number;

  @Column(number = 5, logicalName = "サブフォルダ直下コピー")
  public Boolean copySubDirUnder;

  @Column(number = 6, logicalName = "拡張子差異を無視")
  public Boolean ignoreExtensionDiff;

  /**
   * デフォルトコンストラクタ.
   */
  public TProduct() {}

  /**
   * コンストラクタ.
   *
   * @param initializer 値を代入するラムダ式
   */
  public TProduct(final ThrowableConsumer<TProduct> initializer) {
    initializer.accept(this);
  }

  @Override
  public SqlRunner sqlRunner() {
    return Main.serverDb;
  }
}
