/*
 * A JavaFX table row that edits one material item: its name, a path relative to the tab's folder,
 * a URL, a description, and creator and tag checks. It keeps the files on disk in step with those
 * fields. initialize wires every control: focus loss and check changes call save, which writes the
 * table to the server database. The path check handler validates a new path, merges duplicates
 * through getUniquePath and renames the file in the tab folder and, if confirmed, in product
 * folders. The "used" checkbox copies the file into, or trashes it from, the selected product
 * folder. play, drag-and-drop and a file chooser all feed addFiles, and the row shares its focus,
 * selection and play state with ItemTable and RootDir.
 */
package org.draberen.noxplorer.item;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.media.MediaPlayer.Status;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.util.Duration;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.Range;
import org.draberen.common.Utils;
import org.draberen.common.db.NoChangeThen;
import org.draberen.common.db.type.ListString;
import org.draberen.common.fx.CheckBoxSup;
import org.draberen.common.fx.CheckComboMenu;
import org.draberen.common.fx.FocusEvent;
import org.draberen.common.fx.FocusEvent.CheckAfter;
import org.draberen.common.fx.Formatter;
import org.draberen.common.fx.FxUtils;
import org.draberen.common.fx.Message;
import org.draberen.common.fx.VBoxTableRow;
import org.draberen.common.throwable.ThrowableConsumer;
import org.draberen.common.throwable.ThrowableFunction;
import org.draberen.noxplorer.Main;
import org.draberen.noxplorer.db.table.SConfig;
import org.draberen.noxplorer.db.table.TItem;
import org.draberen.noxplorer.db.table.TLocalItem;

/**
 * One editable row bound to a TItem held in initData; getId returns null while initData is null,
 * and noLongerNew creates it with dir set to this table's name.
 */
public class ItemRow extends VBoxTableRow<TItem> implements Initializable {

    // fxml
    @FXML
    public AnchorPane base;
    @FXML
    public CheckBox select;
    @FXML
    public CheckBox used;
    @FXML
    private Button openDir;
    @FXML
    private Button play;
    @FXML
    public TextField name;
    @FXML
    public TextField path;
    @FXML
    public TextField url;
    @FXML
    public TextField description;
    @FXML
    private Label number;
    @FXML
    public MenuButton creator;
    @FXML
    public MenuButton tag;

    // components
    public FocusEvent nameFcs;
    /**
     * Its old value is the path text from before the current edit; getOldPath, getFullPath(true)
     * and the product-folder rename all read it.
     */
    public FocusEvent pathFcs;
    public FocusEvent urlFcs;
    public CheckComboMenu creatorChk;
    public CheckComboMenu tagChk;
    public CheckBoxSup usedSup;

    /**
     * Every handler in this row reports failures through this shared Message instead of letting
     * them escape into the JavaFX event thread.
     */
    private final Message message = Main.message;

    // 属性
    public final ItemTable table;
    /**
     * RootDir holds the players, product table, filters and detail pane that many handlers below
     * drive.
     */
    public final RootDir root;

    @Override
    public URL fxmlResource() {
        // getResource with a relative name resolves against this class's package, so the FXML file
        // must sit beside the class under the name Utils.getClassName returns plus ".fxml".
        return this.getClass().getResource(Utils.getClassName() + ".fxml");
    }

    public String getPath() {
        // The text field keeps forward slashes for display; this converts to the platform
        // separator, so "bgm/a.mp3" reads back as "bgm\a.mp3" on Windows.
        return Utils.nvl(path.getText()).replace("/", File.separator);
    }

    public String getOldPath() {
        // Same conversion as getPath, but applied to the text captured before the current edit.
        return Utils.nvl(pathFcs.old).replace("/", File.separator);
    }

    public void setPath(String path) {
        // Inverse of getPath: stored backslashes become slashes, so "bgm\a.mp3" is shown as
        // "bgm/a.mp3".
        this.path.setText(Utils.nvl(path).replace("\\", "/"));
    }

    public int getNumber() {
        // Integer.parseInt throws if the label holds anything but digits; setNumber is the only
        // writer here and always writes a number.
        return Integer.parseInt(number.getText());
    }

    public void setNumber(int number) {
        this.number.setText(String.valueOf(number));
    }

    public String getId() {
        return initData == null ? null : initData.id;
    }

    // 背景色を変えるノードのリストを返す
    public List<TextField> getChangeColorTargets() {
        // These four fields are the ones repaint colours; the combo menus and checkboxes keep
        // their own look.
        return List.of(name, path, url, description);
    }

    public ItemRow(ItemTable table) {
        this.table = table;
        root = table.root;
    }

    // コンストラクタ実行後に呼び出される
    public void initialize(URL location, ResourceBundle resources) {
        // The whole setup runs inside one try, so a failure in any step is shown by message and
        // the rest of the wiring after it is skipped.
        try {
            // 番号をセット
            if (isNew()) {
                // The blank new row gets a placeholder 0, and the table then renumbers to fill any
                // gaps.
                setNumber(0); // ダミー
                table.fillMissingNumber();
            } else {
                // An existing row is numbered from the current size of table.rows, so with 5 rows
                // already listed it gets 4.
                setNumber(table.rows.size() - 1);
            }

            // ボタン
            play.setOnAction(e -> play());
            openDir.setOnAction(e -> openDir());

            // チェックボックス関連
            nameFcs = new FocusEvent(name);
            pathFcs = new FocusEvent(path);
            urlFcs = new FocusEvent(url);
            creatorChk = new CheckComboMenu(creator);
            // The table supplies the selectable creator values to this menu; tags are filled the
            // same way just below.
            table.setCreatorList(creatorChk);
            tagChk = new CheckComboMenu(tag);
            table.setTagList(tagChk);
            usedSup = new CheckBoxSup(used);

            // データを反映
            if (!isNew()) {
                // Only a row loaded from the database has initData to copy; the blank row keeps
                // empty fields.
                name.setText(initData.name);
                setPath(initData.path);
                description.setText(initData.description);
                url.setText(initData.url);
                creatorChk.checkAll(true, initData.creator);
                tagChk.checkAll(true, initData.tag);
            }

            // 再生機能
            for (Control control : List.of(name, this.path)) {
                // A triple click first delivers a click with count 2, so playback has already
                // started by the time count 3 arrives. Count 3 only lifts the player's stop time
                // with Duration.INDEFINITE and shows the cover until the track ends.
                control.addEventHandler(MouseEvent.MOUSE_CLICKED, e -> {
                    if (e.getButton().equals(MouseButton.PRIMARY)) {
                        if (e.getClickCount() == 2) {
                            if (root.doubleClickPlay.isSelected()) {
                                play();
                            }
                        } else if (e.getClickCount() == 3) {
                            if (root.tripleClickSimplePlay.isSelected()) {
                                if (root.musicPlayer != null) {
                                    root.musicPlayer.setStopTime(Duration.INDEFINITE);
                                    root.tripleClickCover.setVisible(true);
                                    // 再生終了時にカバーを消して次の曲へ進む
                                    root.musicPlayer.setOnEndOfMedia(() -> {
                                        root.tripleClickCover.setVisible(false);
                                        root.nextMusic(true);
                                    });
                                }
                            }
                        }
                    }
                });
            }

            // 保存する（フォーカスが外れたタイミング）
            for (FocusEvent fcs : List.of(nameFcs, pathFcs)) {
                // Name and path save once the edited text changes and focus leaves; URL has its
                // own hook further down.
                fcs.setAfterChangedText(s -> {
                    save();
                });
            }
            // 保存する（コンボボックスの値が変化したタイミング）
            for (CheckComboMenu chk : List.of(creatorChk, tagChk)) {
                // Any check or uncheck in either menu saves at once, without waiting for focus to
                // leave.
                chk.addSelectionChanged((prev, curr) -> {
                    save();
                });
            }

            // Enterキーでフォーカス移動
            FxUtils.setOnKeyMove(KeyCode.ENTER, base, name, path, url);

            // 「初期選択ID」に存在していれば選択状態にする
            setSelected(table.initSelectedId.contains(getId()));

            // 選択チェックボックス(DBには保存しないが、セッションを超えて保持する)
            select.setOnAction(e -> {
                // The blank row can never be selected, so the user's click is undone before
                // repaint recolours it.
                if (isNew()) {
                    select.setSelected(false);
                }
                repaint();
            });
            select.selectedProperty().addListener((obs, oldValue, newValue) -> {
                // Each selection change is upserted into the local database by item id and
                // committed at once; the blank row has no id and is skipped.
                try (Connection cn = Main.localDb.cn()) {
                    if (isNew()) {
                        return;
                    }
                    new TLocalItem(l -> {
                        l.id = getId();
                        l.isSelected = newValue;
                    }).upsert(cn, NoChangeThen.throwException);
                    cn.commit();
                } catch (Exception e) {
                    message.error(e);
                }
            });

            // パス入力チェック
            path.setTextFormatter(Formatter.filePath());
            // Runs when the path edit ends and returns success, undo (restore the old text) or
            // refocus (keep editing). Any unexpected exception falls through to the final undo.
            pathFcs.setCheckError(() -> {
                try {
                    // 変わっていないなら抜ける
                    var ret = CheckAfter.success;
                    // Comparison uses separator-normalized values, so "a/b" and "a\b" count as
                    // unchanged; the text is still rewritten to the slash form for display.
                    if (getPath().equals(getOldPath())) {
                        // Only separators differ, so the text is rewritten in slash form and
                        // nothing on disk changes.
                        setPath(getPath());// バックスラッシュをスラッシュに変換して反映
                        return ret;
                    }

                    // 変更後が未入力の場合
                    if (getPath().isEmpty()) {
                        // Clearing the path is refused while the old path still names a real file,
                        // because that file would be left with no row pointing at it.
                        if (existsFile(true)) {
                            // すでに存在してたら無効
                            message.warn("ファイルパスを入力してください。");
                            return CheckAfter.undo;
                        } else {
                            // すでに存在しないなら有効
                            return CheckAfter.success;
                        }
                    }

                    // 変更後ディレクトリ存在チェック（実は親ディレクトリが同名ファイルでもいいのでそれは通す）
                    {
                        // A new path that names an existing folder is refused; a file whose name
                        // matches a parent folder in the new path is let through.
                        var file = new File(getFullPath());
                        if (file.exists() && file.isDirectory()) {

                            message.warn("同じ名前のフォルダが既に存在します。");
                            return CheckAfter.undo;
                        }
                    }

                    // 拡張子チェック
                    var fullPath = getFullPath(true);
                    if (fullPath != null && new File(fullPath).exists()) {
                        if (!FilenameUtils.getExtension(fullPath)
                                .equals(FilenameUtils.getExtension(getPath()))) {
                            var response = message
                                    .confirm("拡張子を変更すると、ファイルが使えなくなる可能性があります。\n"
                                            + "変更しますか？", ButtonType.NO, ButtonType.YES)
                                    .orElse(ButtonType.NO);
                            if (response.getButtonData() == ButtonData.NO) {
                                return CheckAfter.undo;
                            }
                        }
                    }

                    // 同じ [ディレクトリ / パス] が微妙に違った場合、テーブルの値を統合する
                    {
                        // Despite its name, oldPath holds the newly typed path, captured before
                        // getUniquePath can delete or change rows.
                        var oldPath = getPath();
                        var uniquePath = getUniquePath(getOldPath(), getPath());
                        if (uniquePath != null) {
                            message.warn("ファイルパスが重複しています。");
                            // The suggested non-colliding path is set later through
                            // setTextRunLater, and refocus keeps the cursor in the field so the
                            // user can review it.
                            pathFcs.setTextRunLater(uniquePath);
                            ret = CheckAfter.refocus;
                        }
                        // 同じ [ディレクトリ / パス] が両方空の場合、行を統合する
                        else if (!table.rows.contains(this) || isEmpty()) {
                            table.rows.stream()
                                    .filter(e -> e.getPath().equals(oldPath))
                                    .findFirst()
                                    .ifPresent(e -> {
                                        Platform.runLater(() -> {
                                            try {
                                                e.path.requestFocus();
                                                e.repaint();
                                                message.warn("ファイルパスが重複していたため、データを統合しました。");
                                            } catch (Exception ex) {
                                                message.error(ex);
                                            }
                                        });
                                    });
                        }
                    }

                    // 再生中の音楽と動画を閉じる
                    root.disposeMusic();
                    root.disposeVideo();

                    // 素材フォルダ内の既存ファイルをリネーム
                    if (fullPath != null && new File(fullPath).exists()) {
                        try {
                            // 新しいパスが元のファイル名をフォルダとして含む場合は確認する
                            if (getFullPath().startsWith(fullPath + "/") || getFullPath().startsWith(fullPath + "\\")) {
                                var response = message
                                        .confirm("元のファイル名がそのまま親フォルダ名として使用されています。\n"
                                                + "このまま確定しても問題ありませんか？", ButtonType.NO, ButtonType.YES)
                                        .orElse(ButtonType.NO);
                                if (response.getButtonData() == ButtonData.NO) {
                                    return CheckAfter.undo;
                                }
                                // 一度ファイルごとリネームしてから階層完成する
                                var beforePath = Path.of(fullPath);
                                var tmpPath = Path.of(Utils.getUniqueFileName(fullPath));
                                Files.move(beforePath, tmpPath);
                                var afterPath = Path.of(getFullPath());
                                Files.createDirectories(afterPath.getParent());
                                Files.move(tmpPath, afterPath);
                            } else {
                                // 実際にファイルシステムにリネーム操作する
                                var beforePath = Path.of(fullPath);
                                var afterPath = Path.of(getFullPath());
                                Files.createDirectories(afterPath.getParent());
                                Files.move(beforePath, afterPath);
                            }
                        } catch (FileSystemException ex) {
                            message.warn("ファイルがロックされているため、変更できませんでした。\n"
                                    + "直前までこのファイルを再生していた場合、少し時間を置いてから再試行すると成功することがあります。");
                            return CheckAfter.undo;
                        }
                        // 移動したら、空ディレクトリを削除する
                        root.deleteEmptyDir(fullPath);

                        // 作品フォルダにあるものも動かす
                        // リネーム対象の確実な存在を検出
                        var matches = root.productTable.rows.stream()
                                .filter(r -> r.existsItem(table.name(), pathFcs.old))
                                .toList();
                        if (!matches.isEmpty()) {
                            // 確認してから作品フォルダ内のファイルもリネームする
                            var response = message
                                    .confirm("作品フォルダにある素材ファイルも変更しますか？\n"
                                            + "\n[いいえ] を選択すると、 [使用] のチェックボックスはオフになります。", ButtonType.YES,
                                            ButtonType.NO)
                                    .orElse(ButtonType.NO);
                            if (response.getButtonData() == ButtonData.YES) {
                                for (var row : matches) {
                                    try {
                                        Files.createDirectories(Path.of(row.getItemPath(this)).getParent());
                                        // With extension differences ignored, every file sharing
                                        // the old base name moves and keeps its own extension. For
                                        // example, hit.wav and hit.ogg both become punch.* when
                                        // the path changes to "punch.wav".
                                        if (row.isIgnoreExtensionDiff()) {
                                            for (var f : Utils.getSameBaseName(row.getItemPath(table.name(), pathFcs.old))) {
                                                Files.move(Path.of(f),
                                                        Path.of(Utils.changeExtension(row.getItemPath(this),
                                                                FilenameUtils.getExtension(f))));
                                                root.deleteEmptyDir(f);
                                            }
                                        } else {
                                            var itemFile = row.getItemPath(table.name(), pathFcs.old);
                                            Files.move(Path.of(itemFile), Path.of(row.getItemPath(this)));
                                            root.deleteEmptyDir(itemFile);
                                        }

                                    } catch (FileSystemException ex) {
                                        message.warn("'" + row.getNameOrPath() + "' のファイルはロックされているため、変更できませんでした。");
                                        ret = CheckAfter.refocus;
                                    }
                                }
                            }
                        }
                    }

                    // 作品フォルダへコピーする際のファイル名重複チェック
                    {
                        // いずれかの作品でサブフォルダ配下コピーまたは拡張子無視が有効な場合のみチェックする
                        boolean needsCheckProduct = root.productTable.rows.stream()
                                .anyMatch(r -> r.isCopySubDirUnder());
                        // The database lookup only runs if at least one product copies subfolders
                        // or ignores extensions. A duplicate only produces a warning and does not
                        // change ret.
                        boolean needsCheckPath = root.productTable.rows.stream()
                                .anyMatch(r -> r.isIgnoreExtensionDiff());
                        if (needsCheckProduct || needsCheckPath) {
                            // ファイル名が重複している素材がある場合警告する
                            try (var cn = Main.serverDb.cn()) {
                                if (TItem.haveDuplicateFileName(cn, getId(), table.name(), getPath(),
                                        needsCheckProduct, needsCheckPath)) {
                                    message.warn("ファイル名が重複している素材があります。\n"
                                            + "この素材を作品フォルダへコピーする際、不具合が起こる可能性があります。");
                                }
                            }
                        }

                    }

                    return ret;
                } catch (Exception e) {
                    message.error(e);
                }
                return CheckAfter.undo;
            });

            // 作者・タグの選択を変えたら、選択中の他の行にも同じ変更を適用する
            {
                // リスナーを作る処理
                ThrowableConsumer<Function<ItemRow, CheckComboMenu>> bindCheckCombo = f -> {
                    f.apply(this).addSelectionChanged((removed, added) -> {
                        try {
                            // 現在フォーカスしている行が無効な場合スルー
                            if (!table.getFocusRow().equals(this) || !isSelected()) {
                                return;
                            }

                            // 自分以外の選択行を参照する
                            var selected = table.getMultiSelect();
                            // getMultiSelect returns a list this code is free to modify, and the
                            // focused row is removed from it so the count in the dialog covers
                            // only the other rows.
                            selected.removeIf(e -> e.equals(this));
                            if (selected.isEmpty()) {
                                return;
                            }

                            // 確認
                            var confirm = message.confirm("選択している他の " + selected.size() + " 行も変更しますか？",
                                    ButtonType.YES, ButtonType.NO);
                            if (confirm.orElse(ButtonType.NO).getButtonData() == ButtonData.NO) {
                                return;
                            }

                            // 他の行に同じ操作をする
                            for (var row : selected) {
                                // 選択解除
                                for (String item : removed) {
                                    f.apply(row).clear(item);
                                }
                                // 選択
                                for (String item : added) {
                                    f.apply(row).check(true, item);
                                }
                            }
                            // 保存
                            save();
                        } catch (Exception e) {
                            message.error(e);
                        }
                    });
                };
                // 作成した処理をバインドする
                bindCheckCombo.accept(r -> r.creatorChk);
                bindCheckCombo.accept(r -> r.tagChk);
            }

            // チェックボックス
            usedSup.setOnAction(() -> {
                // The checks run in order: a product is chosen and has a path, its folder exists,
                // and this row's file exists. Each failure unchecks the box, so it never stays
                // checked without a copy.
                try {
                    var selectProductOpt = root.getSelectProduct();
                    if (selectProductOpt.isEmpty() || selectProductOpt.get().getPath().isEmpty()) {
                        // 作品フォルダが未設定
                        usedSup.setSelected(false);
                        root.productPane.setExpanded(true);
                        message.warn("作品フォルダが設定されていません。");
                    }
                    // 作品設定 → 作品フォルダ
                    else if (!selectProductOpt.get().existsDir()) {
                        // 作品フォルダが存在しない
                        usedSup.setSelected(false);
                        root.productPane.setExpanded(true);
                        message.warn("作品フォルダが存在しません。");
                        selectProductOpt.get().pathRequestFocus();
                    } else if (!existsFile()) {
                        // ファイルが存在しない
                        usedSup.setSelected(false);
                        message.warn("素材ファイルがありません。");
                    } else {
                        // コピーorDelete
                        var selectPath = Path.of(selectProductOpt.get().getItemPath(this));
                        // The new checkbox state decides the action: checked copies the file into
                        // the product folder, unchecked moves the product's copy to the trash.
                        if (usedSup.isSelected()) {
                            if (selectProductOpt.get().existsItem(this)) {
                                message.warn("ファイルは既に存在します。");
                            } else {
                                // Parent folders are created first, so a nested item path such as
                                // "se/hit.wav" lands in its subfolder.
                                Files.createDirectories(selectPath.getParent());
                                Files.copy(Path.of(getFullPath()), selectPath);
                            }
                        } else {
                            // ロックされている可能性あり
                            if (!selectProductOpt.get().existsItem(this)) {
                                message.warn("ファイルがありません。");
                            } else {
                                try {
                                    // 拡張子無視機能がONなら、同じベース名のファイルを全て消す
                                    if (selectProductOpt.get().isIgnoreExtensionDiff()) {
                                        for (var f : Utils.getSameBaseName(selectPath.toString())) {
                                            root.moveTrash(f);
                                        }
                                    } else {
                                        root.moveTrash(selectPath.toString());
                                    }
                                } catch (FileSystemException ex) {
                                    // ロックされているっぽい
                                    usedSup.setSelected(true);
                                    message.warn("作品フォルダのファイルはロックされているため、ゴミ箱へ移動できません。");
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    message.error(e);
                }
            });

            // URLをダブルクリックでURLを開く
            FxUtils.setOnDoubleClick(url, e -> openUrl());
            // 保存する（フォーカスが外れたタイミング）
            urlFcs.setAfterChangedText(s -> {
                // UrlData.get runs with this row before save is called.
                UrlData.get(this);
                save();
            });

            // 説明をクリックしたら右サイドに大きく開く
            description.addEventHandler(MouseEvent.MOUSE_CLICKED, e -> {
                try {
                    root.accordion.setExpandedPane(root.detailPane);
                    Platform.runLater(() -> {
                        try {
                            root.description.requestFocus();
                            // フォーカスが移らなかった場合は少し待って再試行する
                            if (root.scene.focusOwnerProperty().get() != root.description) {
                                var wait = new PauseTransition(Duration.millis(500));
                                wait.setOnFinished(x -> root.description.requestFocus());
                                wait.play();
                            }
                        } catch (Exception ex) {
                            message.error(ex);
                        }
                    });
                } catch (Exception ex) {
                    message.error(ex);
                }
            });

            // ファイルのドラッグアンドドロップ対応
            FxUtils.setDragOverMouse(base, TransferMode.COPY);
            base.setOnDragDropped(t -> {
                try {
                    // Dropped files are refused outside edit mode, the same restriction play
                    // applies before its file chooser.
                    if (!root.editable()) {
                        message.warn("編集モードではないため、ファイルを追加できません。");
                        return;
                    }
                    var db = t.getDragboard();
                    // A drop already completed elsewhere, or one without files, is marked as not
                    // completed and nothing is copied.
                    if (!t.isDropCompleted() && db.hasFiles()) {
                        addFiles(db.getFiles());
                        t.setDropCompleted(true);
                    } else {
                        t.setDropCompleted(false);
                    }
                } catch (Exception e) {
                    Message.def().error(e);
                }
            });

            // フォーカスした行をテーブルに伝える
            // Shift・Ctrlクリックで行を選択状態にする
            for (var node : FxUtils.getAllChildren(base)) {
                // フォーカスが変化したら状態を更新する
                node.focusedProperty().addListener((obj, oldValue, newValue) -> {
                    try {
                        if (!oldValue && newValue) {
                            table.setFocusRow(this);
                        }
                    } catch (Exception e) {
                        message.error(e);
                    }
                });
                // 選択の変化を取得する
                node.addEventHandler(MouseEvent.MOUSE_CLICKED, e -> {
                    try {
                        if (e.isShiftDown()) {
                            // 連続押下ならフォーカス範囲の選択を行う
                            if (table.focusTime.isAfter(LocalDateTime.now().minus(200, ChronoUnit.MILLIS))) {
                                var range = Range.of(getNumber(), table.previousFocusRow.getNumber());
                                table.rows.stream().filter(r -> range.contains(r.getNumber()))
                                        .forEach(r -> r.setSelected(true));
                            } else {
                                setSelected(true);
                            }
                        } else if (e.isControlDown()) {
                            // 都度選択に変える
                            setSelected(true);
                        }
                    } catch (Exception ex) {
                        message.error(ex);
                    }
                });
            }

            // アクセラレータキーをセットする
            root.shortcutSetter.set(FxUtils.getAllChildren(base));

            // 行の右クリックメニューは表に合わせる
            FxUtils.setRightClickMenu(root.rowMenus.get(), name, path, url, description)
                    .setOnShowing(e -> root.disposeMusic());
            // コンボボックスには「選択中の値を検索」を入れる
            bindRightMenuForCombo(creatorChk, "作者", RootDir.CREATOR_FILTER_START);
            bindRightMenuForCombo(tagChk, "タグ", RootDir.TAG_FILTER_START);

            // 初回描画
            repaint();

            // 編集モード管理に入れる
            root.addEditableOnly(name, path, url, description);
            root.addEditableOnly(creatorChk, tagChk);
            root.addEditableOnly(usedSup);

            // ツールチップを設定する
            FxUtils.setToolTipIntoText(name, path, url, description);
            FxUtils.setToolTipIntoText(creator, tag);
            RootDir.toolTipSetter(base);

        } catch (Exception e) {
            message.error(e);
        }
    }

    /**
     * 右クリックメニューを作成して、セレクトボックスにセットする。行の右クリックメニューは末尾に追加する。
     * 
     * @param cmb        対象のセレクトボックス
     * @param word       メニュー項目名に使う語
     * @param filterName フィルターの接頭辞
     */
    private void bindRightMenuForCombo(CheckComboMenu cmb, String word, String filterName) {
        // コンボボックスの右クリックメニュー
        var comboRightMenu = FxUtils.newContextMenu(
                List.of(root.getComboCopyMenu(cmb),
                        FxUtils.newMenuItem("この" + word + "で検索", () -> {
                            // The search uses only the first selected value: filters with this
                            // prefix are removed, then one filter of prefix, value and ">" is
                            // added. For example, the value "rain" becomes filterName + "rain>".
                            if (cmb.getSelectedValues().isEmpty()) return;
                            // タグおよび作者を1つだけ残す挙動とする
                            root.deleteFilterStartWith(filterName);
                            root.addFilter(filterName + cmb.getSelectedValues().get(0) + ">");
                            root.changedFilterFromMenu();
                        }),
                        new SeparatorMenuItem()));
        // ノードを結合する
        comboRightMenu.getItems().addAll(root.rowMenus.get());
        // コンボボックスにセット
        cmb.control.setContextMenu(comboRightMenu);
    }

    /**
     * Repaints, refreshes the detail pane and saves through the table in one committed
     * transaction. Audio analysis only starts after a successful commit of a path with an audio
     * extension.
     */
    public void save() {
        try {
            // 空行のsaveのみ実行しない
            if (isNew()) {
                // An untouched blank row is never written; a blank row with any content first goes
                // through table.addNew.
                if (isEmpty()) {
                    return;
                }
                table.addNew(0);// ダミーのインデックス指定
            }
            repaint();
            // 詳細エリアを再セットする
            root.setDetail(this);
            // The connection is committed only after table.save returns; an exception skips the
            // commit and is reported below.
            try (Connection con = Main.serverDb.cn()) {
                table.save(con);
                con.commit();
            }
            if (Main.audioExtensions.contains(FilenameUtils.getExtension(getPath()))) {
                root.audioAnalyze.run();
            }
        } catch (Exception e) {
            message.error(e);
        }
    }

    public void delete() {
        // The blank row has nothing stored, so deleting it just empties its fields; a saved row is
        // flagged deleted through the table instead.
        if (isNew()) {
            clear();
        } else {
            table.delete(this, e -> e.deleteFlag = true);
        }
    }

    @Override
    public void noLongerNew() {
        // A fresh TItem with only dir set gives getSaveData a record to fill and getId a value to
        // read once one is assigned.
        initData = new TItem();
        initData.dir = table.name();
    }

    @Override
    public boolean isSaveTarget() {
        return !isNew();
    }

    @Override
    public TItem getSaveData() {
        // Copies every field from the controls into initData on each call. The path is stored in
        // platform-separator form, and Audio.setIfCanAnalyze may add audio data before the record
        // is returned.
        initData.name = name.getText();
        initData.path = getPath();
        initData.url = url.getText();
        initData.description = description.getText();
        initData.creator = new ListString(creatorChk.getSelectedValues());
        initData.tag = new ListString(tagChk.getSelectedValues());
        Audio.setIfCanAnalyze(root, initData);
        return initData;
    }

    public String getFullPath(boolean beforeInput) {
        // For example, with table.path() "C:\m\bgm" and path "a/b.mp3" on Windows, this gives
        // "C:\m\bgm\a\b.mp3".
        var localPath = beforeInput ? getOldPath() : getPath();
        if (Utils.nvl(localPath).isEmpty()) {
            return null;
        }
        // Joins with the platform's separator, as getPath also does, so the result uses it
        // throughout; an empty path yields null, not the bare tab folder.
        return table.path() + File.separator + localPath;
    }

    public String getFullPath() {
        return getFullPath(false);
    }

    /**
     * 参照しているファイルが存在するかどうか
     * 
     * @param beforeInput trueの場合内容入力前の値で判断する（編集中のファイルパスでの存在チェック用）
     * @return ファイルが存在したらtrue
     */
    public boolean existsFile(boolean beforeInput) {
        var fullPath = getFullPath(beforeInput);
        // An empty path gives null from getFullPath, which counts as no file rather than testing
        // the tab folder.
        return fullPath == null ? false : new File(fullPath).exists();
    }

    /**
     * ファイルが存在するかどうか
     * 
     * @return ファイルが存在したらtrue
     */
    public boolean existsFile() {
        return existsFile(false);
    }

    /**
     * 表示用文字列を返す。名称、設定されていない場合はパスを返す。
     * 
     * @return 表示用文字列
     */
    public String getNameOrPath() {
        // Falls back to the path when the name is blank, so a path-only row still has a label in
        // messages.
        var ret = Utils.nvl(name.getText());
        if (ret.isEmpty()) {
            ret = Utils.nvl(getPath());
        }
        return ret;
    }

    public void openDir() {
        try {
            // 自身が指しているディレクトリを開く
            String start = Utils.nvl(getFullPath(), table.path());
            var file = new File(start);
            // 存在しないかファイルの場合は、親ディレクトリへさかのぼる
            while (!file.exists() || file.isFile()) {
                file = file.getParentFile();
            }
            final var dir = file;
            FxUtils.desktop(d -> d.open(dir));
        } catch (Exception e) {
            message.error(e);
        }
    }

    /**
     * 行全体の色を変更する
     * 
     * @param skipPlayRow trueの場合再生中はrepaintをスキップする
     */
    public void repaint(boolean skipPlayRow) {
        try {
            // The playing row keeps its own highlight, so ordinary repaints leave it alone and
            // only repaint(false) recolours it.
            if (skipPlayRow && this.equals(table.getPlayRow())) {
                return;
            }
            // "Missing" means neither the old nor the current path names a file. Selected and
            // missing gives PALETURQUOISE, selected alone LIGHTCYAN, missing alone GAINSBORO, and
            // anything else WHITE.
            var color = isSelected() && !existsFile(true) && !existsFile() ? Color.PALETURQUOISE
                    : isSelected() ? Color.LIGHTCYAN
                            : !existsFile(true) && !existsFile() ? Color.GAINSBORO : Color.WHITE;
            FxUtils.setBackgroundColor(color, getChangeColorTargets());
            // 使用チェックを更新する
            usedSup.setSelected(
                    root.getSelectProduct().map(r -> r.existsItem(this)).orElse(false));
        } catch (Exception e) {
            message.error(e);
        }
    }

    /**
     * 行全体の色を変更する
     */
    public void repaint() {
        repaint(true);
    }

    public void setSelected(boolean isSelected) {
        try {
            // The blank row is forced unselected; the selection listener set up in initialize then
            // persists the change.
            if (isNew()) {
                isSelected = false;
            }
            select.setSelected(isSelected);
            repaint();
        } catch (Exception e) {
            message.error(e);
        }
    }

    public boolean isSelected() {
        return select.isSelected();
    }

    public void play() {
        try {
            if (existsFile()) {
                // A playing audio row toggles: playing it again stops the music instead of
                // restarting it.
                if (isAudio()) {
                    // 再生中の音楽を閉じる
                    if (root.musicPlayer != null && root.musicPlayer.getStatus().equals(Status.PLAYING)
                            && this.equals(table.getPlayRow())) {
                        root.disposeMusic();
                        return;
                    }

                    // 再生開始時間をセット
                    root.playStart = LocalDateTime.now();
                    // Playback still starts when the volume is zero; the warning only tells the
                    // user why nothing is heard.
                    if (root.playVolume.getValue() == 0) {
                        message.warn("音量がミュートです。");
                    }
                    root.playMusic(this);
                } else {
                    // A non-audio file opens in the desktop's default application; an IOException
                    // there falls back to opening its folder, and other errors are reported.
                    FxUtils.desktop(d -> d.open(new File(getFullPath())), e -> {
                        if (!(e instanceof IOException)) {
                            message.error(e);
                            return;
                        }
                        message.warn("開くためのアプリケーションが見つからないか、起動できませんでした。");
                        openDir();
                    });
                }
            } else if (!root.editable()) {
                message.warn("ファイルがありません。");
            } else {
                // A missing file in edit mode opens a chooser that starts in the remembered
                // folder, if it still exists. The parent of the first chosen file is saved and
                // committed as the next starting folder.
                try (var cn = Main.localDb.cn()) {
                    // ファイルが無い場合は選択したファイルをコピーして追加する
                    FileChooser chooser = new FileChooser();
                    chooser.setTitle("コピーして追加する素材ファイルを選択してください。");
                    chooser.getExtensionFilters().add(FxUtils.allFilesFilter());
                    // set init path
                    var initPath = new SConfig.Data(cn).initialDir();
                    if (initPath != null && new File(initPath).exists()) {
                        chooser.setInitialDirectory(new File(initPath));
                    }
                    // show and get choose file
                    var list = chooser.showOpenMultipleDialog(root.stage);
                    // A cancelled chooser returns null, so nothing is copied and the folder
                    // setting is left unchanged.
                    if (list == null) {
                        return;
                    }
                    // update init path
                    SConfig.update(cn, SConfig.Names.initialDir, list.get(0).getParent());
                    cn.commit();

                    addFiles(list);
                }
            }
        } catch (Exception e) {
            message.error(e);
        }
    }

    public void copyPath() {
        try {
            // An empty path makes getFullPath return null, which is why the tab folder is used
            // instead.
            var dir = getFullPath();
            // パスが未入力ならタブのフォルダを使う
            if (dir == null) {
                dir = table.path();
            }
            Utils.copyToClipboard(dir.replace("/", File.separator));
        } catch (Exception e) {
            message.error(e);
        }
    }

    /**
     * ファイルの拡張子で判断。存在しなければfalse
     * 
     * @return ファイルが存在し、音声の拡張子ならtrue
     */
    public boolean isAudio() {
        if (existsFile()) {
            // FilenameUtils.getExtension returns the part after the last dot without the dot, so
            // "a.mp3" is looked up as "mp3".
            return Main.audioExtensions.contains(FilenameUtils.getExtension(getFullPath()));
        } else {
            return false;
        }
    }

    /**
     * ファイルの拡張子で判断。存在しなければfalse
     * 
     * @return ファイルが存在し、画像の拡張子ならtrue
     */
    public boolean isImage() {
        if (existsFile()) {
            return Main.imageExtensions.contains(FilenameUtils.getExtension(getFullPath()));
        } else {
            return false;
        }
    }

    /**
     * ファイルの拡張子で判断。存在しなければfalse
     * 
     * @return ファイルが存在し、動画の拡張子ならtrue
     */
    public boolean isVideo() {
        if (existsFile()) {
            return Main.videoExtensions.contains(FilenameUtils.getExtension(getFullPath()));
        } else {
            return false;
        }
    }

    /**
     * ファイル追加
     * 
     * 自身のファイルが無く、1ファイルだけ追加する場合は自身の行に割り当てる。
     * パスが空なら追加ファイル名を使い、入力済みなら入力済みパスと同じフォルダに配置する。
     * それ以外はタブのフォルダへまとめてコピーする。
     */
    private void addFiles(List<File> list)
            throws IOException, SQLException, IllegalAccessException {
        // すでに存在するファイルパス or 対象ファイルがディレクトリの場合
        // 新しく行を作成してそれぞれをフォルダごとコピーして配置する
        if (existsFile()
                || list.size() != 1
                || !list.get(0).isFile()) {

            Files.createDirectories(Path.of(table.path()));
            for (var fileOrDir : list) {
                // ファイル・ディレクトリを問わずコピーする
                var dest = Path.of(getUniqueFileName(table.path() + File.separator + fileOrDir.getName()));
                if (fileOrDir.isFile()) {
                    Files.copy(fileOrDir.toPath(), dest);
                } else {
                    FileUtils.copyDirectory(fileOrDir, dest.toFile());
                }
            }
            // ディレクトリを再読み込みする
            root.loadTab(table.tab, true);
        } else {
            Path destFile;
            if (getPath().isEmpty()) {
                // パスが未入力の場合はアップロードファイルの名称をそのまま使う
                destFile = Path.of(getUniqueFileName(table.path() + File.separator + list.get(0).getName()));
            } else {
                var fileName = list.get(0).getName();
                var pathName = new File(getPath()).getName();
                String useName;
                // The dialog maps YES to the typed name and NO to the dropped file's name; closing
                // it counts as YES.
                if (pathName.equals(fileName)) {
                    useName = fileName;
                } else if (message.confirm("どちらのファイル名を使用しますか？",
                        new ButtonType(pathName, ButtonData.YES),
                        new ButtonType(fileName, ButtonData.NO))
                        .orElse(ButtonType.YES).getButtonData() == ButtonData.YES) {
                    // どちらもある場合は選択させる
                    useName = pathName;
                } else {
                    useName = fileName;
                }
                // 入力済みパスと同じフォルダに配置する
                destFile = Path.of(getUniqueFileName(Path.of(getFullPath()).getParent() + File.separator + useName));
            }

            // 必要に応じてまずそのフォルダの中に配置する
            Files.createDirectories(destFile.getParent());
            Files.copy(list.get(0).toPath(), destFile);
            // Cutting the tab folder and one separator off the destination leaves the relative
            // path; for example, "/m/bgm" and "/m/bgm/a/b.mp3" give "a/b.mp3".
            setPath(destFile.toString().substring(table.path().length() + 1));
            if (isNew()) {
                table.addNew(0);// ダミーのインデックス指定
            }
            // ファイル追加のタイミングでのみファイル追加日時を更新する
            initData.fileInsertDt = LocalDateTime.now();
            save();
            // フォーカスを移す
            path.requestFocus();
            path.selectAll();
        }
    }

    private String getUniqueFileName(String file) throws SQLException, IllegalAccessException {
        try (Connection cn = Main.serverDb.cn()) {
            // Besides the candidate name, Utils.getUniqueFileName receives the full path of every
            // non-deleted item with a path, other than this row.
            return Utils.getUniqueFileName(file, new TItem(e -> e.deleteFlag = false)
                    .selectAll(cn, TItem.class).stream()
                    .filter(e -> !Utils.nvl(e.path).isEmpty())
                    .filter(e -> !e.id.equals(getId()))
                    .map(e -> root.path() + File.separator + e.dir + File.separator + e.path)
                    .toList());

        }
    }

    /**
     * Pathの重複があったらdirとpathのユニークを補完して返す
     * 
     * @return 重複がなければnull その場合は現在値で決定する
     */
    public String getUniquePath(String oldPath, String newPath, String dirName)
            throws SQLException, IllegalAccessException {
        // パスとディレクトリが一致するか
        ThrowableFunction<TItem, Boolean> equalPath = e -> Utils.nvl(e.path).equals(newPath) &&
                e.dir.equals(dirName);

        // チェック結果を保存する
        Optional<TItem> item;
        try (Connection cn = Main.serverDb.cn()) {
            item = new TItem(e -> e.deleteFlag = false)
                    .selectAll(cn, TItem.class).stream()
                    .filter(equalPath::apply)
                    .findFirst();
        }

        // 新旧の基準パス
        String oldBasePath = table.path();
        // The old base is this tab's folder and the new base is the folder named by dirName, so
        // the same method can check a path in another tab.
        String newBasePath = root.path() + File.separator + dirName;

        // 新旧ファイルパスが存在するなら、新パスのunique化でDB保存の整合性だけ取りに来てる場合
        if ((!oldPath.isEmpty() && new File(oldBasePath + File.separator + oldPath).exists()) &&
                (!newPath.isEmpty() && new File(newBasePath + File.separator + newPath).exists()) ||
                !isPathOnly() && item.isPresent() && !item.get().isPathOnly()) {
            return getUniqueFileName(newBasePath + File.separator + newPath)
                    // rootを除いて一行のパスにする
                    .substring(newBasePath.length() + 1)
                    // 区切り文字を正規化する
                    .replace("\\", "/");
        }
        // 自身がパスのみで、DBの同じファイルの行が値を持っているなら、自身を画面上から削除する
        else if (isPathOnly() && item.isPresent() && !item.get().isPathOnly()) {
            delete();
            // 保存状態に遷移している場合はDBから削除
            if (!isNew()) {
                save();
            }
        }
        // DBの同じファイルの行がパスのみの場合、その行は削除する
        else if (item.isPresent() && item.get().isPathOnly()) {
            if (dirName.equals(table.name())) {
                // 同じタブの場合はテーブルから削除して保存する
                table.delete(
                        e -> !e.equals(this) && Utils.nvl(e.getFullPath()).equals(newBasePath + File.separator + newPath),
                        equalPath,
                        e -> e.deleteFlag = true);
                save();
            } else {
                // タブの違う行に存在する場合、その行は行ごと完全に削除する
                try (var cn = Main.serverDb.cn()) {
                    item.get().delete(cn);
                    cn.commit();
                }
            }
        }
        // Null tells the path check to keep the typed path as it is.
        return null;
    }

    /**
     * Pathの重複があったらdirとpathのユニークを補完して返す
     * 
     * @return 重複がなければnull その場合は現在値で決定する
     */
    public String getUniquePath(String oldPath, String newPath)
            throws SQLException, IllegalAccessException {
        return getUniquePath(oldPath, newPath, table.name());
    }

    /**
     * ファイルパスのみかどうか
     * 
     * @return 基本情報が空ならtrue
     */
    private boolean isPathOnly() {
        // Compares the visible fields and checks, not initData, so unsaved edits count.
        return Utils.nvl(name.getText()).isEmpty() &&
                Utils.nvl(url.getText()).isEmpty() &&
                Utils.nvl(description.getText()).isEmpty() &&
                creatorChk.getSelectedValues().isEmpty() &&
                tagChk.getSelectedValues().isEmpty();
    }

    /**
     * 空行かどうか
     * 
     * @return パスを含めて空ならtrue
     */
    private boolean isEmpty() {
        // Empty means path-only and also without a path; save and the path check treat such a row
        // as the blank row.
        return isPathOnly() && getPath().isEmpty();
    }

    public void clear() {
        // Only the visible fields and checks are cleared; initData and the selection box keep
        // their values.
        name.clear();
        path.clear();
        url.clear();
        description.clear();
        creatorChk.clear();
        tagChk.clear();
    }

    public void openUrl() {
        try {
            if (Utils.nvl(url.getText()).isEmpty()) {
                message.warn("URLが入力されていません。");
            } else {
                // URI.create throws on malformed text, and that error reaches message.error below.
                FxUtils.desktop(d -> d.browse(URI.create(url.getText())));
            }
        } catch (Exception e) {
            message.error(e);
        }
    }

}
