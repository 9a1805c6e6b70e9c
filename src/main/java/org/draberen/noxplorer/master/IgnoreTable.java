/*
 * Shows a modal dialog that lists MIgnore records, one IgnoreRow each, backed by Main.serverDb.
 * show builds the dialog and hands a private instance to the FXML loader as controller, so loading
 * runs initialize, which sets up the row factory, the query, the header, ESC handling and two
 * close handlers. The first close handler asks before discarding rows that are neither new nor
 * save targets. The second reloads the RootDir given to show.
 */
package org.draberen.noxplorer.master;

import java.net.URL;
import java.sql.Connection;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.draberen.common.Utils;
import org.draberen.common.fx.FxUtils;
import org.draberen.common.fx.Message;
import org.draberen.common.fx.VBoxTable;
import org.draberen.noxplorer.Main;
import org.draberen.noxplorer.db.table.MIgnore;
import org.draberen.noxplorer.item.RootDir;

/**
 * 無視するファイル一覧テーブルを表示します。
 */
public class IgnoreTable extends VBoxTable<MIgnore, IgnoreRow> implements Initializable {

    @FXML
    private AnchorPane base;

    @FXML
    private VBox header;

    @FXML
    private VBox rowBox;

    @FXML
    private ScrollPane scroll;

    /** エラー検出時などにポップアップ表示します。 */
    final Message message = Main.message;

    /**
     * The dialog built in show, not the caller's window; ESC and both close handlers act on this
     * stage.
     */
    private final Stage stage;
    /**
     * Only used by the close handler registered second in initialize, which calls reloadAll on it.
     */
    private final RootDir root;

    @Override
    protected Class<MIgnore> getTableClass() {
        return MIgnore.class;
    }

    private IgnoreTable(final Stage stage, final RootDir root) {
        this.stage = stage;
        this.root = root;
    }

    /**
     * 無視するファイルの一覧テーブルを表示します。
     *
     * @param stage 呼び出し元画面
     * @param root 閉じたときに再読み込みするRootDir
     */
    public static void show(final Stage stage, final RootDir root) {
        try {
            final Stage dialog = new Stage();
            final FXMLLoader loader = VBoxTable.getSimpleLoader();
            // The controller must be set before loader.load(), because loading calls initialize on
            // it, and initialize needs stage and root already stored.
            loader.setController(new IgnoreTable(dialog, root));

            dialog.setTitle(Utils.appPrp.getString("appName") + " - 無視するファイル");
            dialog.setScene(new Scene(loader.load()));
            dialog.setMinWidth(150D);
            dialog.setMinHeight(150D);
            // Window size is restored from Main.localDb under this class name before centring, so
            // a restored maximized state skips centring on the caller.
            FxUtils.loadWindowSize(Main.localDb, dialog, IgnoreTable.class.getName(), 20);
            if (!dialog.isMaximized()) {
                FxUtils.setCenter(stage, dialog);
            }
            // initModality has to be called before the stage is shown, and showAndWait then blocks
            // the caller until the dialog closes.
            dialog.initModality(Modality.APPLICATION_MODAL);
            dialog.showAndWait();
        } catch (final Exception e) {
            Main.message.error(e);
        }
    }

    @Override
    public void initialize(final URL location, final ResourceBundle resources) {
        try {
            setTableProperties(rowBox, scroll, () -> new IgnoreRow(this));
            // An empty MIgnore is set as the condition before selectAll, whose connection
            // try-with-resources closes as soon as it returns.
            setWhere(new MIgnore());

            try (Connection db = Main.serverDb.cn()) {
                selectAll(db);
            }
            addNew();

            FxUtils.setScrollUnit(scroll);
            // A spare IgnoreRow exists only to build the header, with the single column label for
            // the file path.
            new IgnoreRow(this).setHeader(header, "ファイルパス");

            // ESCキーで画面を閉じる対応
            base.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
                if (e.getCode() == KeyCode.ESCAPE) {
                    FxUtils.close(stage);
                }
            });

            // 画面を閉じるタイミングの追加処理
            FxUtils.addCloseRequestEvents(stage, 0, false, () -> {
                try {
                    // Only new rows are checked, and a null path counts as empty through
                    // Utils.nvl.
                    if (rows.stream().anyMatch(r -> r.isNew() && !Utils.nvl(r.getPath()).isEmpty())) {
                        addNew(); // 新規行にパスが入力されている場合、新しい入力欄を追加します。
                    }

                    // Finds the first row that is not new and fails isSaveTarget; rows still
                    // marked new are never reported, so a blank entry row never blocks closing.
                    final Optional<IgnoreRow> invalid = rows.stream()
                            .filter(r -> !r.isSaveTarget() && !r.isNew())
                            .findFirst();

                    if (invalid.isEmpty()) {
                        return true;
                    }
                    // Closing the confirm without a button counts as No through orElse. On No,
                    // focus moves to the first invalid row's path field and the handler returns
                    // false.
                    if (message.confirm("保存できない変更があります。\n破棄して終了してもよろしいですか？",
                            ButtonType.YES, ButtonType.NO)
                            .orElse(ButtonType.NO).getButtonData() == ButtonBar.ButtonData.NO) {
                        invalid.get().path.requestFocus();
                        return false;
                    }
                    return true;
                } catch (final Exception e) {
                    // Any exception here is shown and the handler returns false, the same result
                    // as answering No.
                    message.error(e);
                    return false;
                }
            });

            // 画面を閉じるときはRootDirを再読み込みします。
            FxUtils.addCloseRequestEvents(stage, 1, true, () -> {
                // Runs whether or not anything was changed, and always returns true.
                root.reloadAll();
                return true;
            });

        } catch (final Exception e) {
            message.error(e);
        }
    }
}
