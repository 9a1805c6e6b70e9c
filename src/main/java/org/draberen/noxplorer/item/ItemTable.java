/*
 * Builds and runs the table of material records for one folder tab. During FXML loading,
 * initialize walks the folder on disk with FilesGetter and registers files the server database
 * does not yet hold, or only warns when the root is not editable. It then turns the root's filter
 * text, split by getSplitFilter, into SQL conditions on a TItem where object and in-memory
 * predicates, adds back rows that were selected before the search, picks a SQL order or
 * comparator, and loads the rows. The other methods act on those loaded rows: focus and play
 * tracking, selection, delete and ignore, moving files, and renumbering.
 */
package org.draberen.noxplorer.item;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.FileSystemException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;

import org.apache.commons.dbutils.handlers.ColumnListHandler;
import org.apache.commons.lang3.math.NumberUtils;
import org.draberen.common.Utils;
import org.draberen.common.db.NoChangeThen;
import org.draberen.common.fx.CheckComboMenu;
import org.draberen.common.fx.FxUtils;
import org.draberen.common.fx.Message;
import org.draberen.common.fx.VBoxTable;
import org.draberen.noxplorer.Main;
import org.draberen.noxplorer.db.table.MIgnore;
import org.draberen.noxplorer.db.table.TItem;
import org.draberen.noxplorer.db.table.TLocalItem;

/**
 * 素材テーブル。
 */
public class ItemTable extends VBoxTable<TItem, ItemRow> implements Initializable {
    /**
     * 行を並べるペイン。
     */
    @FXML
    private VBox rowBox;
    /**
     * fxml内のヘッダペイン。
     */
    @FXML
    private VBox header;
    /**
     * スクロール範囲。
     */
    @FXML
    public ScrollPane scroll;
    /**
     * 全選択チェックボックス。
     */
    @FXML
    private CheckBox selectAll;

    // コントローラ全体で共有する情報たち。

    /**
     * メッセージ表示クラス。
     */
    private final Message message = Main.message;
    /**
     * このテーブルの全作者。
     */
    public Set<String> allCreators;
    /**
     * このテーブルの全タグ。
     */
    public Set<String> allTags;
    /**
     * 再生中の行。
     */
    private ItemRow playRow;
    /**
     * 検索前に選択されていた行ID。これらのIDは検索条件に一致しなくても表示する。
     */
    public List<String> initSelectedId;
    /**
     * 検索件数。
     */
    public String count;
    /**
     * 検索のoffset。1開始。
     */
    public int offsetOneStart = 1;
    /**
     * 行が追加された回数。
     */
    public static int addRowCount = 0;
    /**
     * このテーブルが属するタブが所属するメインのルートコントローラ。
     */
    public final RootDir root;
    /**
     * このテーブルを表示している場所。
     */
    public final Tab tab;
    /**
     * フォーカスが当たっている行。
     */
    private ItemRow focusRow;
    /**
     * フォーカス行を選択した日時。
     */
    public LocalDateTime focusTime;
    /**
     * 前回のフォーカス行。
     */
    public ItemRow previousFocusRow;

    /**
     * Tells the base table which record class each row maps to.
     */
    @Override
    protected Class<TItem> getTableClass() {
        return TItem.class;
    }

    /**
     * @return このテーブルのフォルダパス
     */
    public String path() {
        // The tab's text doubles as the folder name, so a root of "C:\m" and a tab "bgm" give
        // "C:\m\bgm"; name() and path() both read the tab, so they stay in step.
        return root.path() + File.separator + tab.getText();
    }

    /**
     * @return タブの名前
     */
    public String name() {
        return tab.getText();
    }

    /**
     * fxmlを読み込んでテーブルを生成する。
     * @param root このテーブルが属するタブが所属するメインのルートコントローラ
     * @param tab  このテーブルを表示している場所
     * @return コントローラとペイン
     * @throws IOException fxml読み込みに失敗
     */
    public static FxUtils.LoadReturn<ItemTable> load(RootDir root, Tab tab) throws IOException {
        // The controller is created and attached before load() because FXMLLoader calls initialize
        // on it during loading, and initialize needs root and tab already set.
        FxUtils.LoadReturn<ItemTable> ret = new FxUtils.LoadReturn<>();
        FXMLLoader loader = new FXMLLoader(ItemTable.class.getResource("ItemTable.fxml"));
        ret.controller = new ItemTable(root, tab);
        loader.setController(ret.controller);
        ret.pane = loader.load();
        return ret;
    }

    /**
     * Private so that tables are only made through load, which wires the FXML fields before
     * initialize runs.
     */
    private ItemTable(RootDir root, Tab tab) {
        this.root = root;
        this.tab = tab;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Any exception in these steps is reported through message, and the table is left set up
        // only as far as it got.
        try {
            // 表用の基本設定。
            setTableProperties(
                    rowBox, scroll, () -> new ItemRow(this));
            selectAll.setOnAction(x -> selectAll(selectAll.isSelected()));
            // フォルダ内の全ファイルから未登録のものを取得する。
            boolean hasNew = false;
            // First pass: compare the files on disk with the paths already recorded for this
            // folder.
            try (Connection cn = Main.serverDb.cn()) {
                List<String> list
                        = new TItem(r -> {
                            r.dir = name();
                            r.deleteFlag = false;
                        }).selectAll(cn, new ColumnListHandler<>(), "path");
                List<String> allPath = new ArrayList<>();
                for (Path file : FilesGetter.get(cn, root, Path.of(path()))) {
                    // Turns the absolute path into one relative to this folder by dropping the
                    // folder path and its separator, e.g. "C:\m\bgm\a\x.wav" becomes "a\x.wav".
                    allPath.add(file.toString().substring(path().length() + 1));
                }
                // What remains are files with no live record, including files whose record was
                // flagged deleted but which are still on disk.
                allPath.removeIf(list::contains);
                if (!allPath.isEmpty()) {
                    if (root.editable()) {
                        // 未登録のものをDBに登録する。
                        for (String path : allPath) {
                            new TItem(r -> {
                                r.dir = name();
                                r.path = path;
                                r.fileInsertDt = LocalDateTime.now();
                                Audio.setIfCanAnalyze(root, r);
                            }).insert(cn);
                        }
                        // The inserts share one commit; an insert that throws skips the commit and
                        // falls through to the outer catch.
                        cn.commit();
                        hasNew = true;
                    } else {
                        String str = String.join("\n", allPath);
                        message.warn(
                                "新しく追加されたファイルがありますが、\n" +
                                        "編集モードではないためデータが追加できません。\n\n" + str, str);
                    }
                }
            }
            // Analysis runs only after the connection is closed, and only when something was
            // inserted.
            if (hasNew) {
                root.audioAnalyze.run();
            }
            // 条件選択肢を設定
            try (Connection cn = Main.serverDb.cn()) {
                // These sets back the creator and tag menus built by setCreatorList and
                // setTagList, and they grow when the user adds new entries there.
                allCreators = TItem.getCreators(cn, name());
                allTags = TItem.getTags(cn, name());
            }
            // 以降はDB更新情報が反映されたレコードを対象とする。
            TItem where = new TItem(r -> {
                r.dir = name();
                r.deleteFlag = false;
            });
            // 検索条件が入力されていればそれも反映する。予約コマンドの場合もある。
            for (String cond : getSplitFilter(root.filter.getValue())) {
                switch (cond) {
                case "":
                    break;
                case RootDir.EXIST_FILTER:
                    // The lambda reads the initSelectedId field when it runs, not when it is
                    // added; the field is filled further down, before any data is loaded.
                    addFilter(t -> t.existsFile(root.path()) || initSelectedId.contains(t.id));
                    break;
                case RootDir.NOT_EXIST_FILTER:
                    addFilter(t -> !t.existsFile(root.path()) || initSelectedId.contains(t.id));
                    break;
                case RootDir.PATH_ONLY_FILTER:
                    addFilter(t -> t.isPathOnly() || initSelectedId.contains(t.id));
                    break;
                case RootDir.USED_FILTER:
                    addFilter(t -> root.getSelectProduct().map(pr -> pr.existsItem(t)).orElse(false) || initSelectedId.contains(t.id));
                    break;
                case RootDir.SELECTED_ONLY_FILTER:
                    where.addAndFormula("1=0"); // 選択行だけを後のOR条件で表示するため、通常の検索では何も一致させない。
                    break;
                case RootDir.AUDIO_ERROR_FILTER:
                    addFilter(t -> Audio.getStatus(t) == Audio.AnalyzeStatus.error.val || initSelectedId.contains(t.id));
                    break;
                default:
                    if (cond.startsWith(RootDir.CREATOR_FILTER_START)) {
                        // Drops the prefix and the last character, which getSplitFilter keeps as
                        // the closing ">"; contains makes it a partial match, so any creator
                        // containing the text passes.
                        String creator = cond.substring(RootDir.CREATOR_FILTER_START.length(), cond.length() - 1);
                        addFilter(t -> t.creator != null && t.creator.contains(creator) || initSelectedId.contains(t.id));
                    } else if (cond.startsWith(RootDir.TAG_FILTER_START)) {
                        String tag = cond.substring(RootDir.TAG_FILTER_START.length(), cond.length() - 1);
                        addFilter(t -> t.tag != null && t.tag.contains(tag) || initSelectedId.contains(t.id));
                    } else if (cond.startsWith(RootDir.OFFSET_FILTER_START)) {
                        String offset = cond.substring(RootDir.OFFSET_FILTER_START.length(), cond.length() - 1);
                        // isDigits rejects empty text and signs, and "0" is rejected because the
                        // offset counts from 1.
                        if (!NumberUtils.isDigits(offset) || offset.equals("0")) {
                            message.warn("検索条件のoffsetに、数字ではない文字が指定されています");
                        } else {
                            offsetOneStart = Integer.parseInt(offset);
                        }
                    } else {
                        // A plain word must appear in at least one of six columns; the word is
                        // bound once for each of the six placeholders, and each word adds its own
                        // condition.
                        String sql = Stream.of("name", "path", "creator", "tag", "url", "description")
                                .map(s -> s + " LIKE '%'||?||'%'").collect(Collectors.joining(" OR "));
                        where.addAndFormula(sql, cond, cond, cond, cond, cond, cond);
                    }
                }
            }
            // ローカルDBから選択中の行IDを取得。
            try (Connection cn = Main.localDb.cn()) {
                // Must be assigned before the data loads, since the OR condition below and every
                // predicate added above read it.
                initSelectedId = TLocalItem.getSelectedId(cn);
            }
            // 検索に一致しない選択行も対象とする。一致しない選択行も初期表示したい。
            if (!initSelectedId.isEmpty()) {
                where.addOrFormula(
                        " deleteFlag = 0" +
                                " AND  dir = ?" +
                                " AND  id IN ('" + String.join("','", initSelectedId) + "')", name());
            }
            setWhere(where);
            setLimit(20);
            // 表示範囲はoffsetから最大表示件数まで。
            int loadDataMax = root.getLoadDataMax();
            // The range is inclusive and 1-based: with a maximum of 500 and offset 501, rows 501
            // to 1000 are shown.
            setRange(offsetOneStart, loadDataMax + offsetOneStart - 1);
            endOverEvent = () -> {
                try {
                    message.info(String.format(
                            "対象データの数が %s 件を超えているため、以降のデータは表示できません。\n" +
                                    "表示するには検索条件を右クリックして「次の %s 件を表示」を選択してください。",
                            loadDataMax, loadDataMax));
                } catch (Exception ex) {
                    message.error(ex);
                }
            };
            // The counter is static, so it counts rows added across every table, not just this
            // one.
            addRowEvent = () -> addRowCount++;
            // 並び順の設定。
            String sort = Utils.nvl(root.sort.getValue());
            switch (sort) {
            case RootDir.NAME_SORT:
                setOrderBy("IFNULL(name,''), IFNULL(path,'')");
                break;
            case RootDir.PATH_SORT:
                setOrderBy("IFNULL(path,''), IFNULL(name,'')");
                break;
            case RootDir.CREATOR_SORT:
                setOrderBy("IFNULL(creator,''), IFNULL(path,''), IFNULL(name,'')");
                break;
            case RootDir.PLAY_SORT:
                // Sorted in memory: reversed() is applied before thenComparing, so only the play
                // time is descending, and never-played items (LocalDateTime.MIN) come last; ties
                // go by path, then name.
                setComparator(Comparator
                        .comparing((TItem t) -> Utils.nvl(root.playDts.get(t.id), LocalDateTime.MIN)).reversed()
                        .thenComparing(t -> Utils.nvl(t.path))
                        .thenComparing(t -> Utils.nvl(t.name)));
                break;
            case RootDir.ADD_SORT:
                setOrderBy("IFNULL(fileInsertDt,'') DESC, IFNULL(path,''), IFNULL(name,'')");
                break;
            case RootDir.USE_SORT:
                setComparator(Comparator
                        .comparing((TItem t) -> root.productTable.getUsedCount(t)).reversed()
                        .thenComparing(t -> Utils.nvl(t.path))
                        .thenComparing(t -> Utils.nvl(t.name)));
                break;
            case RootDir.SHORT_AUDIO_SORT:
                // Items without an end time are treated as 99999 and so sort after every item that
                // has one.
                setOrderBy("IFNULL(endTime,99999), IFNULL(name,''), IFNULL(path,'')");
                break;
            case RootDir.SIMILAR_AUDIO_SORT:
                // Highest similarity score first, with ties by path and then name, as in the other
                // in-memory sorts.
                setComparator(Comparator
                        .comparing(Audio::getScore).reversed()
                        .thenComparing(t -> Utils.nvl(t.path))
                        .thenComparing(t -> Utils.nvl(t.name)));
                break;
            default:
                message.error("並び順が読み込めません。");
                return;
            }
            // 親メソッド呼び出し。
            addNew();
            // DB情報をもとに初期画面表示。
            try (Connection cn = Main.serverDb.cn()) {
                selectAll(cn, true);
                // Shows the number of loaded records over all live records of the folder, e.g. "20
                // / 350".
                count = initData.size() + " / " + new TItem(r -> {
                    r.dir = name();
                    r.deleteFlag = false;
                }).getCount(cn);
                root.count.setText(count);
            }
            // 最後にヘッダを設定し、UI情報設定をする。
            new ItemRow(this).setHeader(
                    header, "", "", "", "素材名", "ファイルパス", "使用", "URL", "説明", "作者", "タグ");
            FxUtils.setScrollUnit(scroll);
        } catch (Exception e) {
            message.error(e);
        }
    }

    /**
     * フォーカス行を設定する。
     * @param row 設定する行
     */
    public void setFocusRow(ItemRow row) {
        // Keeping the previous row and the time lets other code compare successive focus changes;
        // the detail pane is updated later on the FX thread.
        previousFocusRow = focusRow;
        focusRow = row;
        focusTime = LocalDateTime.now();
        Platform.runLater(() -> root.setDetail(row));
    }

    /**
     * フォーカス行を取得する。
     * @return フォーカス行。行が選択されていない場合はnull。
     */
    public ItemRow getFocusRow() {
        // Reports an error but still returns null, so every caller has to expect null.
        if (focusRow == null) {
            message.error("行が選択されていません。");
        }
        return focusRow;
    }

    /**
     * 再生行を設定する。
     * @param row 設定する行
     */
    public void setPlayRow(ItemRow row) {
        // Unlike setFocusRow, this updates the detail pane at once, and a null row only clears the
        // play row.
        playRow = row;
        if (row != null) {
            root.setDetail(row);
        }
    }

    /**
     * 再生行を返す。
     * @return 行。nullの場合がある。
     */
    public ItemRow getPlayRow() {
        return playRow;
    }

    /**
     * 矢印ショートカットで移動しながら行を選択する。
     * @param nextFocus 遷移先行
     * @param isDownArrow 下矢印か否か
     */
    public void moveAndSelectRow(ItemRow nextFocus, boolean isDownArrow) {
        try {
            // 現在の行が選択済みの場合のみ遷移する。
            if (getFocusRow().isSelected()) {
                focusRow(nextFocus, isDownArrow);
            }
            // フォーカス行を選択状態にする。
            getFocusRow().setSelected(true);
        } catch (Exception e) {
            message.error(e);
        }
    }

    /**
     * 複数行の選択情報を取得する。
     * @return 選択行のリスト。フォーカス行が未選択の場合は空リストを返す。
     */
    public List<ItemRow> getMultiSelect() {
        // 新規行は選択されていても除外する。
        rows.stream()
                .filter(ItemRow::isSelected).filter(ItemRow::isNew).findFirst()
                .ifPresent(r -> r.setSelected(false));
        // 未選択時。
        if (!getFocusRow().isSelected()) {
            // 他の選択を解除し、フォーカス行だけを選択する。
            selectAll(false);
            getFocusRow().setSelected(true);
            return new ArrayList<>();
        }
        // 選択行を返す。
        return rows.stream().filter(ItemRow::isSelected).collect(Collectors.toList());
    }

    /**
     * 行を全選択/解除する。
     * @param val 選択/解除フラグ
     */
    public void selectAll(boolean val) {
        try {
            // 全選択の場合のみ表示行数制限を解除する。
            if (val) {
                // Only selecting everything needs the limit lifted, so that every row exists
                // before it is ticked; clearing only touches the rows already present.
                if (!releaseLimitWithConfirm("行の全選択")) {
                    return;
                }
            }
            // Also sets the header checkbox, so it matches when this is called from code rather
            // than from a click.
            selectAll.setSelected(val);
            rows.forEach(r -> r.setSelected(val));
        } catch (Exception e) {
            message.error(e);
        }
    }

    /**
     * ユーザ確認の上で、表示行数制限を解除する。
     * @param type 処理内容。文章表示に使用する。
     * @return 解除したかのフラグ
     * @throws SQLException DB障害
     * @throws IllegalAccessException 呼び出し制限
     * @throws IOException IO障害
     */
    public boolean releaseLimitWithConfirm(String type)
            throws IOException, SQLException, IllegalAccessException {
        // Refuses when the data is larger than the display maximum or an offset is in use, since
        // then not every row can be shown at once.
        int loadDataMax = root.getLoadDataMax();
        if (initData.size() > loadDataMax) {
            message.warn("対象となるデータが " + loadDataMax + " 件を超えているため、" + type + "はできません。");
            return false;
        }
        if (offsetOneStart != 1) {
            message.warn("検索条件にoffsetが設定されているため、" + type + "はできません。");
            return false;
        }
        // Asks first when the count from getRemaining is over a twentieth of the maximum, e.g.
        // over 50 for a maximum of 1000; closing the dialog counts as No.
        if (getRemaining() > loadDataMax / 20) {
            ButtonType confirm = message.confirm(String.format("データが多いため、%sには時間がかかります。\n続行しますか？", type), ButtonType.NO, ButtonType.YES).orElse(ButtonType.NO);
            if (confirm.getButtonData() == ButtonBar.ButtonData.NO) {
                return false;
            }
        }
        releaseLimit();
        return true;
    }

    /**
     * 作者リスト設定時、全作者＋新作者メニュー
     * @param menu 設定するメニュー
     */
    public void setCreatorList(CheckComboMenu menu) {
        menu.clearItems();
        // The menu and every row share the same set, so a creator added here is also offered to
        // other rows.
        menu.addAll(allCreators);
        menu.sortNaturalOrder();
        if (root.editable()) {
            menu.addInputMenu("<新しい作者を追加>", "追加する作者を入力してください。", root.stage,
                    s -> allCreators.add(s));
        }
        // Re-adds the shared set each time the menu opens, so entries added through another row's
        // menu show up too.
        menu.control.setOnShowing(e -> menu.addAll(allCreators));
    }

    /**
     * タグリスト設定時、全タグ＋新タグメニュー
     * @param menu 設定するメニュー
     */
    public void setTagList(CheckComboMenu menu) {
        menu.clearItems();
        // Works like setCreatorList, but on the shared tag set.
        menu.addAll(allTags);
        menu.sortNaturalOrder();
        if (root.editable()) {
            menu.addInputMenu("<新しいタグを追加>", "追加するタグを入力してください。", root.stage,
                    s -> allTags.add(s));
        }
        menu.control.setOnShowing(e -> menu.addAll(allTags));
    }

    /**
     * 行情報削除処理。
     * 行のデータを削除し、ファイルはゴミ箱へ移動する。
     */
    public void deleteRow() {
        // true means the files go to the trash; ignoreRow passes false and leaves files on disk.
        deleteIgnoreCommon(true);
    }

    /**
     * 選択行のファイルパスを無視設定に登録する。
     * 元となる素材レコードは削除する。
     */
    public void ignoreRow() {
        // Files of a "new folder" tab cannot be ignored, since ignore entries are keyed by the
        // folder name.
        if (name().startsWith(RootDir.NEW_DIR_NAME)) {
            message.warn("'新しいフォルダ' のファイルは無視できません。");
            return;
        }
        // Only rows whose records were actually deleted come back, so rows skipped because their
        // file was locked get no ignore entry.
        List<ItemRow> list = deleteIgnoreCommon(false);
        try (Connection cn = Main.serverDb.cn()) {
            for (ItemRow s : list) {
                if (s.getPath().isEmpty()) continue;
                // Ignore entries are stored as folder name, then "/", then the relative path;
                // FilesGetter matches them against the root path joined with the platform's separator.
                new MIgnore(r -> r.path = name() + "/" + s.getPath()).upsert(cn, NoChangeThen.throwException);
            }
            // The upserts share one commit, made after the loop.
            cn.commit();
        } catch (Exception e) {
            message.error(e);
        }
    }

    /**
     * 行削除と無視設定で共通する処理。
     * 確認を出して、選択行のデータを削除する。
     * @param deleteFlag 行削除かどうか。
     * @return 処理した選択行のリスト。
     */
    private List<ItemRow> deleteIgnoreCommon(boolean deleteFlag) {
        try {
            // 編集モードでないと実行できない処理。
            if (!root.editable()) {
                message.warn("編集モードではないため、この処理は実行できません。");
                return new ArrayList<>();
            }
            // An empty list means the focus row was not selected; a non-empty list always contains
            // the focus row.
            List<ItemRow> list = getMultiSelect();

            // 確認。
            String msg = deleteFlag ? "削除しますか？" : "無視するファイルに設定します。\nファイルは削除されませんが、この行のデータは削除されます。\nよろしいですか？";
            // The single-row branch also covers a one-item list, because that item must be the
            // selected focus row.
            if (!list.isEmpty() && list.size() != 1) {
                if (message.confirm(list.size() + " 行を" + msg, ButtonType.NO, ButtonType.YES)
                        .orElse(ButtonType.NO) == ButtonType.NO) {
                    return new ArrayList<>();
                }
                // フォーカス行も消えるので、選択されていない行へフォーカスを移しておく。
                if (!focusRow(getFocusRow(), true, r -> !r.isSelected())) {
                    focusRow(getFocusRow(), false, r -> !r.isSelected());
                }
            } else {
                ItemRow row = getFocusRow();
                row.setSelected(true);
                // A new row has no stored record, so deleting it only clears its inputs.
                if (deleteFlag && row.isNew()) {
                    // 新規行は内容を消すだけ。
                    row.clear();
                    return new ArrayList<>();
                } else if (!deleteFlag && Utils.nvl(row.getPath()).isEmpty()) {
                    // パス入ってないと無視出来ない
                    message.warn("ファイルパスが設定されていません。");
                    return new ArrayList<>();
                }
                // The name is shown with forward slashes, whichever separator the path uses.
                String targetName = row.getNameOrPath().replace("\\", "/");
                if (!targetName.isEmpty()) {
                    targetName = "'" + targetName + "' を";
                }
                msg = targetName + msg;
                if (message.confirm(msg, ButtonType.NO, ButtonType.YES)
                        .orElse(ButtonType.NO) == ButtonType.NO) {
                    return new ArrayList<>();
                }
                // フォーカス行も消えるので、DB処理の直前にフォーカス行を変えておく。
                if (!focusRow(row, true)) {
                    focusRow(row, false);
                }
                list = List.of(row);
            }

                // 選択解除設定。
            selectAll(false);
            // Players are disposed first, since a file still open for playback can be locked and
            // fail to move.
            root.disposeMusic();
            root.disposeVideo();
            for (ItemRow row : list) {
                // 削除時はファイルをゴミ箱へ移動する。
                if (deleteFlag && row.existsFile()) {
                    try {
                        root.moveTrash(row.getFullPath());
                    } catch (FileSystemException e) {
                        message.warn(String.format(
                                "'%s' はロックされているため、ゴミ箱へ移動できませんでした。\n" +
                                        "直前までこのファイルを再生していた場合、少し時間を置いてから再試行すると成功することがあります。",
                                row.getNameOrPath()));
                        // A locked file keeps its record and is left out of the returned list.
                        continue;
                    }
                    root.deleteEmptyDir(row.getFullPath());
                }
                // DBへ保存。
                try (Connection cn = Main.serverDb.cn()) {
                    // Each row is committed on its own, so an error on a later row leaves the
                    // earlier deletions in place.
                    row.delete();
                    save(cn);
                    cn.commit();
                }
            }
            // 削除で空いた番号を詰める。
            fillMissingNumber();
            return list;
        } catch (Exception e) {
            message.error(e);
            return new ArrayList<>();
        }
    }

    /**
     * 行の番号に「穴」があったとき、それを穴が無いように調整する。
     * 例：無視、削除した場合など
     */
    public void fillMissingNumber() {
        // Renumbers from zero in the current order, e.g. 0, 1, 3, 4 becomes 0, 1, 2, 3.
        List<ItemRow> rows = this.rows.stream().sorted(Comparator.comparing(ItemRow::getNumber)).toList();
        int index = 0;
        for (ItemRow r : rows) {
            r.setNumber(index++);
        }
    }

    /**
     * 行を移動する。
     * ファイルの移動、ファイルパスの変更を実施する。
     */
    public void moveRow() {
        try {
            List<ItemRow> targets = getMultiSelect();
            if (targets.isEmpty()) {
                // An empty list from getMultiSelect means the focus row alone is moved.
                getFocusRow().setSelected(true);
                targets.add(getFocusRow());
            }
            targets.removeIf(r -> Utils.nvl(r.getPath()).isEmpty());
            if (targets.isEmpty()) {
                message.warn("ファイルパスが入力されていません。");
                return;
            }
            // 全対象行に共通する親フォルダを取得する。
            Path rootTarget = null;
            for (ItemRow r : targets) {
                Path parent = Path.of(r.getFullPath()).getParent();
                if (rootTarget == null) {
                    rootTarget = parent;
                    continue;
                }
                // 長さあわせ
                while (!rootTarget.equals(parent)) {
                    if (rootTarget.toString().length() > parent.toString().length()) {
                        rootTarget = rootTarget.getParent();
                    } else {
                        parent = parent.getParent();
                    }
                }
            }
            DirectoryChooser chooser = new DirectoryChooser();
            chooser.setTitle((targets.size() == 1 ? "'" + targets.get(0).getPath() + "' " : (targets.size() + " 件の素材")) + "を移動します。移動先を選択してください。");
            chooser.setInitialDirectory(rootTarget.toFile());
            File newParent = chooser.showDialog(root.stage);
            if (newParent == null) {
                return;
            }
            String newRootFullPath = newParent.toString().replace("\\", "/");

            // 新パスがルートフォルダ内かどうかを確認。
            if (!(newRootFullPath + "/").startsWith(root.path() + "/")) {
                message.warn("ルートフォルダ外のフォルダには移動できません。");
                return;
            } else if (newRootFullPath.equals(root.path())) {
                message.warn("ルートフォルダ直下には移動できません。");
                return;
            }

            // ファイル移動開始。まず廃棄
            root.disposeMusic();
            root.disposeVideo();
            // 移動先のルート直下のフォルダ名
            String newRelativeFolderPath = newRootFullPath.substring(root.path().length() + 1).replace("/", File.separator).split(Pattern.quote(File.separator))[0];
            // 移動先のルート直下のフォルダのフルパス。
            String newFullPath = root.path() + File.separator + newRelativeFolderPath;
            List<String> errors = new ArrayList<>();
            List<String> duplicates = new ArrayList<>();
            for (ItemRow r : targets) {
                String oldFullPath = r.getFullPath().replace("/", File.separator);
                // Replacing the common parent with the destination keeps each file's subfolders,
                // e.g. "a\x.wav" below the common parent stays "a\x.wav" below the destination.
                String replacedPath = oldFullPath.replace(rootTarget.toString(), newRootFullPath);
                Path newFilePath = Path.of(replacedPath);
                String newRelativePath = newFilePath.toString().substring(newFullPath.length() + 1);
                // A non-null result is a different free path, which replaces the planned one; the
                // row is also listed in the duplicates warning.
                String duplicatedPath = r.getUniquePath(r.getPath(), newRelativePath, newRelativeFolderPath);
                if (duplicatedPath != null) {
                    duplicates.add(r.getPath());
                    newFilePath = Path.of(newFullPath + File.separator + duplicatedPath);
                    newRelativePath = duplicatedPath;
                }
                // Rows whose file is missing only get their stored path rewritten.
                if (r.existsFile()) {
                    try {
                        Files.createDirectories(newFilePath.getParent());
                        try {
                            Files.move(Path.of(oldFullPath), newFilePath);
                        } catch (FileSystemException e) {
                            if (r.isVideo() || r.isAudio()) {
                                message.warn(String.format(
                                        "'%s' がロックされているため、移動できませんでした。\n" +
                                                "直前までこのファイルを再生していた場合、少し時間を置いてから再試行すると成功することがあります。",
                                        r.getPath()));
                            } else {
                                errors.add(e.getMessage());
                            }
                            // Removed again because this row was not moved, so the warning lists
                            // only rows moved under a changed name.
                            duplicates.remove(r.getPath());
                            continue;
                        }
                    } catch (Exception e) {
                        errors.add(e.getMessage());
                        duplicates.remove(r.getPath());
                        continue;
                    }
                }
                root.deleteEmptyDir(oldFullPath);
                r.setPath(newRelativePath);
                // The folder field changes only when the destination lies in another top folder;
                // the reload below then shows the row in its new tab.
                if (!newRelativeFolderPath.equals(name())) {
                    r.initData.dir = newRelativeFolderPath;
                }
                r.save();
            }
            if (!errors.isEmpty()) {
                message.warn("いくつかのファイルが移動できませんでした。\n\n" + String.join(System.lineSeparator(), errors));
            }
            if (!duplicates.isEmpty()) {
                message.warn("ファイルパスが重複しています。\n\n" + String.join(System.lineSeparator(), duplicates));
            }
            // 別のフォルダへ移動した場合、全体を再読み込みする。
            if (!newRelativeFolderPath.equals(name())) {
                root.reloadAll();
            }
        } catch (Exception e) {
            message.error(e);
        }
    }

    /**
     * フィルタワードを必要に応じて結合し、リスト化する。
     * 作者とタグの条件は値にスペースを含む場合があるため、「>」で閉じるまで結合する。
     * @param filter 検索条件ワード
     * @return 整形済み検索条件リスト
     */
    public static List<String> getSplitFilter(String filter) {
        // Full-width spaces split like normal ones, and "/" becomes the platform's separator so paths match the stored
        // form.
        String[] array = Utils.nvl(filter).replace("　", " ").replace("/", File.separator).split(" ");
        List<String> word = new ArrayList<>();
        // 0 means each word stands alone; 1 means words are being joined to an open creator or tag
        // condition.
        int statusMode = 0;
        for (String cond : array) {
            switch (statusMode) {
            case 0:
                word.add(cond);
                // 作者・タグ条件が閉じていなければ、以降の語を結合する。
                if ((cond.startsWith(RootDir.CREATOR_FILTER_START) || cond.startsWith(RootDir.TAG_FILTER_START)) && !cond.endsWith(">")) {
                    statusMode = 1;
                }
                break;
            case 1:
                // 直前の条件に結合する。
                int index = word.size() - 1;
                word.set(index, word.get(index) + " " + cond);
                if (cond.endsWith(">")) {
                    statusMode = 0;
                    continue;
                }
            }
        }
        return word;
    }

    /**
     * ファイル取得クラス。正規表現で無視ファイルの判別をつける。
     */
    public static class FilesGetter extends SimpleFileVisitor<Path> {
        /**
         * Collected file paths, in visit order.
         */
        final List<Path> ret = new ArrayList<>();
        /**
         * Replaced in get, which builds one pattern per ignore entry from the database with the
         * root path in front.
         */
        List<Pattern> ignore = new ArrayList<>();

        /**
         * 全ファイル取得
         * @param cn DBコネクション
         * @param root ルート
         * @param path 対象パス
         * @return 収集結果
         * @throws IOException IO関連の失敗
         * @throws SQLException DB関連の失敗
         * @throws IllegalAccessException 不正呼び出し
         */
        public static List<Path> get(Connection cn, RootDir root, Path path)
                throws IOException, SQLException, IllegalAccessException {
            FilesGetter getter = new FilesGetter();
            getter.ignore = MIgnore.getPaths(cn).stream()
                    .map(s -> Utils.simplePatternOf(root.path() + File.separator + s)).toList();
            // SimpleFileVisitor rethrows a failure on any file, so one unreadable file stops the
            // walk and the error reaches initialize's catch.
            Files.walkFileTree(path, getter);
            return getter.ret;
        }

        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
            // 無視パターンに一致しないファイルのみ収集する。
            if (ignore.stream().noneMatch(p -> p.matcher(file.toString()).matches())) {
                ret.add(file);
            }
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
            // A matching folder is skipped with all its contents; this also applies to the start
            // folder, so an ignored tab folder yields no files.
            if (ignore.stream().noneMatch(p -> p.matcher(dir.toString()).matches())) {
                return FileVisitResult.CONTINUE;
            } else {
                return FileVisitResult.SKIP_SUBTREE;
            }
        }
    }
}
