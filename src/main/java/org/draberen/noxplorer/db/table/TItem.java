/*
 * Maps one item row: its folder, name, path under that folder, creator and tag lists, URL,
 * description, insert time and a set of audio-analysis values. The static helpers build probe
 * TItem objects through the initializer constructor (deleteFlag false, plus dir where needed) and
 * pass them to the inherited selectAll. That yields the distinct folders, the sets of creators or
 * tags split from pipe-joined text, or a folder's rows for a duplicate-path check. The duplicate
 * check runs both the stored paths and the candidate path through getDuplicationCheckPath, so they
 * are compared in the same form. The instance helpers resolve the row's file under a root folder,
 * and every query goes through Main.serverDb.
 */
package org.draberen.noxplorer.db.table;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.dbutils.handlers.ColumnListHandler;
import org.apache.commons.io.FilenameUtils;
import org.draberen.common.Utils;
import org.draberen.common.db.Column;
import org.draberen.common.db.SqlRunner;
import org.draberen.common.db.type.ListString;
import org.draberen.common.throwable.ThrowableConsumer;
import org.draberen.noxplorer.Main;
import org.draberen.noxplorer.db.DbTableCommon;
import org.draberen.noxplorer.item.RootDir;

public class TItem extends DbTableCommon {

  /**
   * Folder segment placed between the root folder and path in getFullPath and existsFile; getDirs
   * returns its distinct values and the other static helpers narrow their probes with it.
   */
  @Column(number = 1, logicalName = "分類フォルダ")
  public String dir;

  @Column(number = 2, logicalName = "素材名")
  public String name;

  /**
   * Path below root and dir. When it is empty after Utils.nvl, getFullPath returns null,
   * existsFile returns false and isPathOnly ignores it.
   */
  @Column(number = 3, logicalName = "ファイルパス")
  public String path;

  /**
   * getList reads this column back as text and splits it on "|", and the same applies to tag.
   */
  @Column(number = 4, logicalName = "作者")
  public ListString creator;

  @Column(number = 5, logicalName = "タグ")
  public ListString tag;

  @Column(number = 6, logicalName = "URL")
  public String url;

  @Column(number = 7, logicalName = "説明")
  public String description;

  @Column(number = 8, logicalName = "ファイル登録日時")
  public LocalDateTime fileInsertDt;

  @Column(number = 51, logicalName = "音声解析ステータス", description = "0:音声以外,1:未解析,2:成功,3:エラー")
  public Integer audioAnalyzeStatus;

  @Column(number = 52, logicalName = "音声解析日時")
  public LocalDateTime audioAnalyzeDt;

  @Column(number = 53, logicalName = "音声解析バージョン")
  public Double audioAnalyzeVersion;

  @Column(number = 54, logicalName = "音声の長さ")
  public Integer endTime;

  @Column(number = 55, logicalName = "音の始まり")
  public Double startTime;

  @Column(number = 56, logicalName = "音量")
  public Double volume;

  @Column(number = 61, logicalName = "エネルギー感")
  public Double loudness;

  @Column(number = 62, logicalName = "音量変化の度合い")
  public Double spectralFlux;

  @Column(number = 63, logicalName = "音色の明るさ")
  public Double spectralCentroid;

  @Column(number = 64, logicalName = "ゼロ交差率")
  public Double zeroCrossingRate;

  @Column(number = 65, logicalName = "MFCC")
  public Double mfcc;

  @Column(number = 66, logicalName = "ピッチ推定値")
  public Double pitch;

  @Column(number = 67, logicalName = "ピッチ信頼度")
  public Double pitchInstantaneousConfidence;

  @Column(number = 68, logicalName = "BPM")
  public Double bpm;

  @Column(number = 69, logicalName = "オンセット速度")
  public Double onsetRate;

  @Column(number = 70, logicalName = "エンベロープ重心")
  public Double temporalCentroid;

  @Column(number = 71, logicalName = "HPCP")
  public Double hpcp;

  /**
   * strKey (72) and intKey (73) share the logical name キー. Only the numeric intKey has sum columns
   * in VItemAudio.
   */
  @Column(number = 72, logicalName = "キー")
  public String strKey;

  @Column(number = 73, logicalName = "キー")
  public Double intKey;

  /**
   * 登録済みフォルダ一覧を取得.
   *
   * @param conn コネクション
   * @return フォルダ一覧
   * @throws SQLException クエリ実行に失敗
   * @throws IllegalAccessException 内部エラー
   */
  public static List<String> getDirs(final Connection conn)
      throws SQLException, IllegalAccessException {
    // The probe sets only deleteFlag, so no folder narrows it. The selected expression is DISTINCT
    // dir, and ColumnListHandler returns that first column as a list with one entry per distinct
    // folder.
    return new TItem(t -> t.deleteFlag = false).selectAll(conn, new ColumnListHandler<>(),
        "DISTINCT dir");
  }

  /**
   * 登録済み作者一覧を取得.
   *
   * @param conn コネクション
   * @param dir 絞り込むフォルダ
   * @return 作者一覧
   * @throws SQLException クエリ実行に失敗
   * @throws IllegalAccessException 内部エラー
   */
  public static Set<String> getCreators(final Connection conn, final String dir)
      throws SQLException, IllegalAccessException {

    return getList(conn, dir, "creator");
  }

  /**
   * 登録済みタグ一覧を取得.
   *
   * @param conn コネクション
   * @param dir 絞り込むフォルダ
   * @return タグ一覧
   * @throws SQLException クエリ実行に失敗
   * @throws IllegalAccessException 内部エラー
   */
  public static Set<String> getTags(final Connection conn, final String dir)
      throws SQLException, IllegalAccessException {

    return getList(conn, dir, "tag");
  }

  /**
   * Shared by getCreators and getTags: col names the column to read, and the probe carries
   * deleteFlag false and the given dir. Example: distinct values "a|b", "b|c" and null give the
   * set {a, b, c}, because null rows are skipped and the set removes repeats.
   */
  private static Set<String> getList(final Connection conn, final String dir, final String col)
      throws SQLException, IllegalAccessException {
    Set<String> ret = new HashSet<>();

    List<String> ary = new TItem(t -> {
      t.deleteFlag = false;
      t.dir = dir;
    }).selectAll(conn, new ColumnListHandler<>(), "DISTINCT " + col);

    for (String strLst : ary) {
      if (strLst!= null) {
        // "|" is a regex metacharacter, so it is escaped. split drops trailing empty pieces but
        // keeps leading and inner ones, so "|a||b" gives "", "a", "", "b", and "" alone gives one
        // "".
        ret.addAll(List.of(strLst.split("\\|")));
      }
    }
    ret.remove(""); // 空要素は除く

    return ret;
  }

  /**
   * ファイルのフルパスを取得.
   *
   * @param dir ルートフォルダ
   * @return フルパス
   */
  public String getFullPath(final RootDir dir) {
    // The parameter named dir is the RootDir, while this.dir below is the row's own folder.
    if (Utils.nvl(path).isEmpty()) {
      return null;
    }
    // Example: a root path of C:\data, dir se and path a\b.wav give C:/data/se/a/b.wav. Every
    // backslash becomes a slash, including those in the root.
    return (dir.path() + "/" + this.dir + "/" + path).replace("\\", "/");
  }

  /**
   * ファイルの存在確認.
   *
   * @param rootPath ルートフォルダのパス
   * @return 存在すればtrue
   */
  public boolean existsFile(final String rootPath) {
    if (Utils.nvl(path).isEmpty()) {
      return false;
    }
    // Joined with the platform's separator, unlike getFullPath.
    return new File(rootPath + File.separator + dir + File.separator + path).exists();
  }

  /** パスのみで既に登録されているデータ. */
  public boolean isPathOnly() {
    // True only when name, url and description are all empty and creator and tag are each null or
    // empty. path, the insert time and the audio fields are not checked.
    return Utils.nvl(name).isEmpty()
        && Utils.nvl(url).isEmpty()
        && Utils.nvl(description).isEmpty()
        && (creator == null || creator.isEmpty())
        && (tag == null || tag.isEmpty());
  }

  /**
   * 同じフォルダ内のファイル一覧を取得.
   *
   * @param conn コネクション
   * @param dir 情報取得するディレクトリ
   * @param nameOnly ファイル名以外指定しない
   * @param withoutExtension 拡張子抜き
   * @return パスを重複判定用に変換した素材一覧
   * @throws SQLException ステートメントに失敗
   * @throws IllegalAccessException 内部エラー
   */
  public static List<TItem> getDuplicationCheckList(
      final Connection conn,
      final String dir,
      final boolean nameOnly,
      final boolean withoutExtension)
      throws SQLException, IllegalAccessException {

    // Loads the folder's rows using a probe with deleteFlag false, dir set and path set to the
    // inherited NOT_NULL_STR constant. The loop then overwrites each row's path in place, so the
    // returned items hold converted paths, not stored ones.
    var dirList =
        new TItem(
                t -> {
                  t.deleteFlag = false;
                  t.dir = dir;
                  t.path = NOT_NULL_STR;
                })
            .selectAll(conn, TItem.class);
    for (var item : dirList) {
      item.path = getDuplicationCheckPath(item.path, nameOnly, withoutExtension);
    }

    return dirList;
  }

  /**
   * 重複判定用のパスへ修正する.
   *
   * @param path 元々のパス
   * @param nameOnly ファイル名以外指定しない
   * @param withoutExtension 拡張子抜き
   * @return 重複判定用のパス
   */
  public static String getDuplicationCheckPath(
      final String path, final boolean nameOnly, final boolean withoutExtension) {

    // Order matters: the extension is stripped from the full path first, and then nameOnly keeps
    // the last segment. For sub/voice.wav, withoutExtension gives sub/voice, both flags give
    // voice, and nameOnly alone gives voice.wav.
    String ret = path;

    // 拡張子を指定しない場合
    if (withoutExtension) {
      // getParent supplies the directory part and FilenameUtils.getBaseName the name without
      // directory or last extension, so a/b/c.tar.gz becomes a/b/c.tar.
      ret = new File(path).getParent() + "/" + FilenameUtils.getBaseName(path);
    }

    // ディレクトリ部分を指定しない場合
    if (nameOnly) {
      ret = new File(ret).getName();
    }

    // Backslashes become slashes, so stored paths and candidate paths compare equal whatever
    // separator style each used.
    return ret.replace("\\", "/");
  }

  /**
   * ファイル名重複判定.
   *
   * @param id 対象ID
   * @param path パス
   * @param nameOnly ファイル名以外指定しない
   * @return 重複ならtrue
   *
   * @throws SQLException ステートメントに失敗
   * @throws IllegalAccessException 内部エラー
   */
  public static boolean haveDuplicateFileName(
      final Connection conn,
      final String id,
      final String dir,
      final String path,
      final boolean nameOnly,
      final boolean withoutExtension)
      throws SQLException, IllegalAccessException {

    // True when any row in dir whose id differs from Utils.nvl(id) has the same converted path as
    // the candidate. Skipping the matching id keeps an item from clashing with its own row. The
    // candidate path is converted with the same two flags as the list and is recomputed for each
    // row.
    return getDuplicationCheckList(conn, dir, nameOnly, withoutExtension).stream()
        .anyMatch(
            t ->
                !t.id.equals(Utils.nvl(id))
                    && t.path.equals(getDuplicationCheckPath(path, nameOnly, withoutExtension)));
  }

  /**
   * デフォルトコンストラクタ.
   */
  public TItem() {}

  /**
   * コンストラクタ.
   *
   * @param initializer 値を代入するラムダ式
   */
  public TItem(final ThrowableConsumer<TItem> initializer) {
    // Runs the caller's lambda on the new instance to fill its fields. The static helpers build
    // their query probes this way.
    initializer.accept(this);
  }

  @Override
  public SqlRunner sqlRunner() {
    return Main.serverDb;
  }
}
