/*
 * Shows one product as an editable row: its number, name, folder path and memo, kept in a TProduct
 * record. Edits are saved through the owning ProductTable to the server database, and only one
 * product stays selected, with its id stored in the local config. initialize wires the focus
 * handlers, buttons, context menu and double-click to save, selectAfter, chooseDir and openDir. A
 * new row is written only once save finds text in it and calls table.addNew. The existsItem and
 * getItemPath methods map an item's directory and relative path to a file under this product's
 * folder, using the directory aliases loaded in initialize.
 */
package org.draberen.noxplorer.item;

import java.io.File;
import java.net.URL;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Comparator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.stage.DirectoryChooser;

import org.draberen.common.Utils;
import org.draberen.common.fx.FocusEvent;
import org.draberen.common.fx.Formatter;
import org.draberen.common.fx.FxUtils;
import org.draberen.common.fx.Message;
import org.draberen.common.fx.ShortcutSetter;
import org.draberen.common.fx.VBoxTableRow;
import org.draberen.common.throwable.Thrower;
import org.draberen.noxplorer.Main;
import org.draberen.noxplorer.db.table.MDirAlias;
import org.draberen.noxplorer.db.table.SConfig;
import org.draberen.noxplorer.db.table.TItem;
import org.draberen.noxplorer.db.table.TProduct;
import org.draberen.noxplorer.master.DirAliasTable;

/**
 * Built by ProductTable's row factory, which passes the table in; the FXML fields are filled from
 * the fxmlResource file before initialize runs.
 */
public class ProductRow extends VBoxTableRow<TProduct> implements Initializable {

    @FXML
    public AnchorPane base;
    @FXML
    public CheckBox isSelect;
    @FXML
    private Button openDir;
    @FXML
    private Button up;
    @FXML
    private Button down;
    @FXML
    private Button dirAlias;
    @FXML
    private TextField name;
    @FXML
    private TextField path;
    @FXML
    private TextField memo;
    @FXML
    private Label number;

    /**
     * Each wrapper's after-change callback saves the row when edited text is committed; pathFcs
     * also checks that the folder exists.
     */
    public FocusEvent nameFcs;
    public FocusEvent pathFcs;
    public FocusEvent memoFcs;

    private final Message message = Main.message;

    /**
     * Directory aliases for this product, loaded once in initialize by product id; getDirAlias
     * reads only this list.
     */
    public List<MDirAlias> mDirAliases;

    /**
     * The owning table holds every row, so moves, deletes and single selection are done through
     * table.rows.
     */
    private final ProductTable table;
    private final RootDir root;

    @Override
    public URL fxmlResource() {
        return getClass().getResource(Utils.getClassName() + ".fxml");
    }

    public String getPath() {
        // The text field shows forward slashes while callers and the database get the platform's separator;
        // setPath does the reverse, so both must change together.
        return Utils.nvl(path.getText()).replace("/", File.separator);
    }

    public void setPath(String path) {
        this.path.setText(Utils.nvl(path).replace("\\", "/"));
    }

    public void pathRequestFocus() {
        path.requestFocus();
    }

    /**
     * Parses the label text, so setNumber must run before any read; initialize sets it first.
     */
    public int getNumber() {
        return Integer.parseInt(number.getText());
    }

    public void setNumber(int number) {
        this.number.setText(String.valueOf(number));
    }

    public boolean isSelected() {
        return isSelect.isSelected();
    }

    public void setSelected(boolean value) {
        try {
            isSelect.setSelected(value);
        } catch (Exception e) {
            message.error(e);
        }
    }

    /**
     * Returns null when the row has no initData.
     */
    public String getId() {
        return initData == null ? null : initData.id;
    }

    public ProductRow(ProductTable table) {
        this.table = table;
        this.root = table.root;
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        try {

            nameFcs = new FocusEvent(name);
            pathFcs = new FocusEvent(path);
            memoFcs = new FocusEvent(memo);

            // A new row starts at 0, then fillMissingNumber gives every row 0, 1, 2 … in number
            // order so the numbers stay contiguous.
            if (isNew()) {
                setNumber(0);
                table.fillMissingNumber();
            } else {
                setNumber(initData.number);
                name.setText(initData.name);
                setPath(initData.path);
                memo.setText(initData.memo);
            }

            for (var fcs : List.of(nameFcs, pathFcs, memoFcs)) {
                // Every committed edit in any of the three fields saves the whole table through
                // save.
                fcs.setAfterChangedText(value -> save());
            }

            // The tint follows every change of the checkbox, including calls to setSelected;
            // selectAfter is hooked to setOnAction, so it runs only on a user click and
            // programmatic selection does not call it again.
            isSelect.selectedProperty().addListener((ob, o, value) -> {
                try {
                    FxUtils.setBackgroundColor(isSelected() ? Color.LIGHTCYAN : Color.WHITE, List.of(name, path, memo));
                } catch (Exception e) {
                    message.error(e);
                }
            });
            isSelect.setOnAction(event -> selectAfter());

            // With no path, the button offers a folder chooser in edit mode and only warns
            // otherwise; with a path, it opens the folder.
            openDir.setOnAction(event -> {
                try {
                    if (getPath().isEmpty()) {
                        if (root.editable()) {
                            chooseDir();
                        } else {
                            message.warn("フォルダパスが設定されていません。");
                        }
                    } else {
                        openDir();
                    }
                } catch (Exception e) {
                    message.error(e);
                }
            });

            // Swaps the number with the neighbouring saved row and re-sorts the displayed rows
            Consumer<Integer> moveUpDown = (delta) -> {
                try {
                    // Example: pressing up on row 3 looks for the saved row numbered 2; the two
                    // swap to 2 and 3. At the top, 0 - 1 = -1 matches no row and nothing happens.
                    int num = getNumber() + delta;
                    table.rows.stream().filter(row -> row.getNumber() == num && !row.isNew()).findFirst().ifPresent(
                            Thrower.able(other -> {
                                other.setNumber(getNumber());
                                setNumber(num);
                                root.productRow.getChildren().clear();
                                root.productRow.getChildren().addAll(table.rows.stream().sorted(Comparator.comparing(ProductRow::getNumber)).map(r -> r.base).toList());
                                save();
                            }));
                } catch (Exception e) {
                    message.error(e);
                }
            };
            up.setOnAction(event -> moveUpDown.accept(-1));
            down.setOnAction(event -> moveUpDown.accept(1));
            // Aliases are keyed by product id, so a row that has not been saved cannot open the
            // alias settings.
            Runnable showDirAlias = () -> {
                if (!isNew()) DirAliasTable.show(root.stage, root, this);
            };
            dirAlias.setOnAction(event -> showDirAlias.run());

            try (Connection cn = Main.serverDb.cn()) {
                mDirAliases = MDirAlias.selectAll(cn, getId());
            }

            path.setTextFormatter(Formatter.filePath());
            // An empty path is accepted and a missing folder warns and keeps focus on the field;
            // if the check throws, the edit is undone.
            pathFcs.setCheckError(() -> {
                try {
                    if (getPath().isEmpty()) {
                        return FocusEvent.CheckAfter.success;
                    } else if (!existsDir()) {
                        message.warn("フォルダがありません。");
                        return FocusEvent.CheckAfter.refocus;
                    } else {
                        return FocusEvent.CheckAfter.success;
                    }
                } catch (Exception e) {
                    message.error(e);
                    return FocusEvent.CheckAfter.undo;
                }
            });

            // The same context menu and shortcuts are attached to all three fields; shortcutSetter
            // collects each item's key and set binds them to those fields.
            ShortcutSetter shortcutSetter = new ShortcutSetter();
            FxUtils.setRightClickMenu(List.of(
                    FxUtils.newMenuItem("この行を選択/選択解除", "Ctrl+Space", shortcutSetter, () -> {
                        setSelected(!isSelected());
                        selectAfter();
                    }),
                    FxUtils.newMenuItem("フォルダを開く", "Ctrl+O", shortcutSetter, this::openDir),
                    root.addEditableOnly(FxUtils.newMenuItem("フォルダ選択", this::chooseDir)),
                    root.addEditableOnly(FxUtils.newMenuItem("この行を削除", "Shift+Delete", shortcutSetter, () -> {
                        try {
                            // An unsaved row is just cleared without asking. A saved row asks for
                            // confirmation, naming it by name or path, and closing the dialog
                            // counts as NO through orElse.
                            if (isNew()) {
                                delete();
                            } else {
                                String nameOrPath = getNameOrPath();
                                ButtonType res = message.confirm((nameOrPath.isEmpty() ? "この行" : "'" + nameOrPath + "' ") + "を削除しますか？", ButtonType.NO, ButtonType.YES).orElse(ButtonType.NO);
                                if (res.getButtonData() != ButtonBar.ButtonData.NO) {
                                    delete();
                                    save();
                                }
                            }
                        } catch (Exception e) {
                            message.error(e);
                        }
                    })),
                    FxUtils.newMenuItem("上の行へ移動", "Up", shortcutSetter, () -> table.focusRow(this, false)),
                    FxUtils.newMenuItem("下の行へ移動", "Down", shortcutSetter, () -> table.focusRow(this, true)),
                    FxUtils.newMenuItem("素材ファイルコピー先設定", showDirAlias)
            ), name, path, memo);
            shortcutSetter.set(name, path, memo);

            for (var tf : List.of(name, path, memo)) {
                // Runs only when double-click is enabled on root. A first double-click on an
                // unselected saved row selects it, and a second one opens the folder, or asks for
                // one if the path is empty and the view is editable.
                FxUtils.setOnDoubleClick(tf, event -> {
                    try {
                        if (!root.doubleClickPlay.isSelected()) return;
                        if (isNew()) {
                            if (root.editable()) chooseDir();
                        } else if (isSelected()) {
                            if (getPath().isEmpty()) {
                                if (root.editable()) chooseDir();
                            } else {
                                openDir();
                            }
                        } else {
                            setSelected(!isSelected());
                            selectAfter();
                        }
                    } catch (Exception e) {
                        message.error(e);
                    }
                });
            }

            FxUtils.setOnKeyMove(KeyCode.ENTER, base, name, path, memo);

            // These controls are registered with root so they are enabled only in edit mode.
            root.addEditableOnly(name, path, memo);
            root.addEditableOnly(up, down, dirAlias);
            FxUtils.setToolTipIntoText(name, path, memo);
            RootDir.toolTipSetter(base);

        } catch (Exception e) {
            message.error(e);
        }
    }

    /**
     * Starts the chooser in the current folder if it exists. Cancelling returns null and leaves
     * the path unchanged; otherwise the chosen path is stored and saved at once.
     */
    private void chooseDir() {
        try {
            DirectoryChooser directoryChooser = new DirectoryChooser();
            directoryChooser.setTitle("ゲームや動画など、作品のフォルダを選択してください。");
            if (!getPath().isEmpty() && new File(getPath()).exists()) {
                directoryChooser.setInitialDirectory(new File(getPath()));
            }
            File dir = directoryChooser.showDialog(root.stage);
            if (dir == null) return;
            setPath(dir.getPath());
            save();
        } catch (Exception e) {
            message.error(e);
        }
    }

    /**
     * A path whose folder is missing warns and, in edit mode, lets the user pick a new folder.
     */
    private void openDir() {
        try {
            if (getPath().isEmpty()) {
                message.warn("フォルダパスが設定されていません。");
            } else {
                File file = new File(getPath());
                if (file.exists()) {
                    FxUtils.desktop(d -> d.open(file));
                } else {
                    message.warn("フォルダがありません。");
                    if (root.editable()) chooseDir();
                }
            }
        } catch (Exception e) {
            message.error(e);
        }
    }

    /**
     * An unsaved row is only cleared and stays as the input line. A saved row is removed from the
     * table with deleteFlag set, and the rest are renumbered; the database write happens in the
     * following table.save.
     */
    private void delete() {
        if (isNew()) {
            name.clear();
            path.clear();
            memo.clear();
        } else {
            table.delete(this, product -> product.deleteFlag = true);
            table.fillMissingNumber();
        }
    }

    /**
     * Null text counts as empty through nvl, so a row whose fields have never been typed in is
     * empty.
     */
    private boolean isEmpty() {
        return Utils.nvl(name.getText()).isEmpty() && getPath().isEmpty() && Utils.nvl(memo.getText()).isEmpty();
    }

    /**
     * Gives the row a fresh record with both folder options off, so getSaveData and the option
     * getters have an object to read.
     */
    @Override
    public void noLongerNew() {
        initData = new TProduct(tProduct -> {
            tProduct.copySubDirUnder = false;
            tProduct.ignoreExtensionDiff = false;
        });
    }

    /**
     * Only saved rows are written, so the blank input row never reaches the database.
     */
    @Override
    public boolean isSaveTarget() {
        return !isNew();
    }

    /**
     * Example: clearing the name, path and memo of a saved row and leaving the field deletes it
     * here, because the second isEmpty check calls delete before the table is written. A new row
     * passes that check, since it was found non-empty just before.
     */
    public void save() {
        try {
            try (Connection cn = Main.serverDb.cn()) {
                if (isNew()) {
                    if (isEmpty()) return;
                    table.addNew(0);
                }
                if (isEmpty()) {
                    delete();
                }
                table.save(cn);
                cn.commit();
                // A successful save selects this row, which deselects every other row and stores
                // the selection; a row just deleted is no longer in the table and selects nothing.
                if (table.rows.contains(this)) {
                    setSelected(true);
                    selectAfter();
                }
            }
        } catch (Exception e) {
            message.error(e);
        }
    }

    /**
     * Copies the visible values into initData for table.save, with the path converted to the
     * platform's separator.
     */
    @Override
    public TProduct getSaveData() {
        initData.name = name.getText();
        initData.path = getPath();
        initData.memo = memo.getText();
        initData.number = getNumber();
        return initData;
    }

    /**
     * Keeps a single selection and writes the selected id, or "" when nothing is selected, to the
     * local config only when changed is true. It then refreshes the used markers on the selected
     * item's rows: with the used filter active it reloads everything, otherwise it marks each item
     * row found in this product's folder. When this row is deselected, the markers are cleared
     * only if no product is still selected. A new row is unchecked at once, so it can never hold
     * the selection.
     */
    public void selectAfter(boolean changed) {
        try {
            if (isNew()) {
                setSelected(false);
            } else {
                if (isSelected()) {
                    table.rows.stream().filter(row -> !row.equals(this)).forEach(row -> row.setSelected(false));
                }
                if (changed) {
                    try (Connection cn = Main.localDb.cn()) {
                        SConfig.update(cn, SConfig.Names.selectProductId, isSelected() ? getId() : "");
                        cn.commit();
                    }
                }
                if (isSelected()) {
                    if (Utils.nvl(root.filter.getValue()).contains(RootDir.USED_FILTER)) {
                        root.reloadAll();
                    } else if (root.selectItem != null) {
                        for (var r : root.selectItem.rows) {
                            r.usedSup.setSelected(existsItem(r));
                        }
                    }
                } else {
                    if (root.getSelectProduct().isEmpty() && root.selectItem != null) {
                        for (var r : root.selectItem.rows) {
                            r.usedSup.setSelected(false);
                        }
                    }
                }
            }
        } catch (Exception e) {
            message.error(e);
        }
    }

    /**
     * User actions always record the change; ProductTable.setSelect can pass false to restore a
     * selection without rewriting the config.
     */
    public void selectAfter() {
        selectAfter(true);
    }

    public boolean existsDir() {
        return !getPath().isEmpty() && new File(getPath()).exists();
    }

    public boolean existsItem(ItemRow item) {
        return existsItem(item.table.name(), item.getPath());
    }

    public boolean existsItem(TItem item) {
        return existsItem(item.dir, item.path);
    }

    /**
     * Returns false when either path is empty. With ignoreExtensionDiff, any non-empty result of
     * getSameBaseName counts as found; otherwise only the exact file does.
     */
    public boolean existsItem(String dir, String path) {
        if (getPath().isEmpty() || Utils.nvl(path).isEmpty()) return false;
        String alias = getDirAlias(dir);
        if (isIgnoreExtensionDiff()) {
            return !Utils.getSameBaseName(getItemPathFromAlias(alias, path)).isEmpty();
        } else {
            return new File(getItemPathFromAlias(alias, path)).exists();
        }
    }

    public String getItemPath(ItemRow item) {
        return getItemPath(item.table.name(), item.getPath());
    }

    public String getItemPath(String dir, String path) {
        return getItemPathFromAlias(getDirAlias(dir), path);

    }

    public String getItemPathFromAlias(String dirAlias, String path) {
        // With copySubDirUnder only the file name is kept, so "a/b/c.png" under alias "img"
        // becomes "<path>\img\c.png" instead of "<path>\img\a\b\c.png". All slashes are turned
        // into the platform's separator.
        return (getPath() + File.separator + dirAlias + File.separator + (isCopySubDirUnder() ? Path.of(path).getFileName() : path)).replace("/", File.separator);
    }

    /**
     * Uses the first alias whose dir matches. A missing entry or a blank alias falls back to the
     * directory name itself, so dir "img" with alias "" gives "img".
     */
    private String getDirAlias(String dir) {
        String dirAlias = mDirAliases.stream().filter(a -> a.dir.equals(dir)).map(a -> Utils.nvl(a.alias)).findFirst().orElse(dir);
        return dirAlias.isEmpty() ? dir : dirAlias;
    }

    /**
     * Names the row in the delete confirmation, falling back to the path when the name is blank.
     */
    public String getNameOrPath() {
        String text = Utils.nvl(name.getText());
        if (text.isEmpty()) text = Utils.nvl(getPath());
        return text;
    }

    /**
     * A new row has no stored settings, so both options read as false until it is saved.
     */
    public Boolean isCopySubDirUnder() {
        return !isNew() && initData.copySubDirUnder;
    }

    public Boolean isIgnoreExtensionDiff() {
        return !isNew() && initData.ignoreExtensionDiff;
    }

}
