/*
 * Shows a modal dialog for MUrl settings, one UrlRow per record, with a help label that opens its
 * text in a browser and a test area run by UrlTest. show creates the dialog and sets a private
 * instance as controller, so FXML loading runs initialize. initialize queries the rows, builds the
 * header, and registers ESC closing and a close handler that asks before discarding existing rows
 * with an empty URL. Rows save themselves through this table as their fields change.
 */
package org.draberen.noxplorer.master;

import java.net.URI;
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
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.draberen.common.Utils;
import org.draberen.common.fx.FxUtils;
import org.draberen.common.fx.Message;
import org.draberen.common.fx.VBoxTable;
import org.draberen.noxplorer.Main;
import org.draberen.noxplorer.db.table.MUrl;

/**
 * URLからのデータ取得設定の一覧テーブルを表示します。
 */
public class UrlTable extends VBoxTable<MUrl, UrlRow> implements Initializable {
    
    @FXML
    private AnchorPane base;

    @FXML
    private VBox header;

    @FXML
    private VBox rowBox;

    @FXML
    private VBox testHeader;

    @FXML
    private VBox testRow;

    @FXML
    private ScrollPane scroll;

    @FXML
    private Label selectorHowTo;

    /** エラー検出時などにポップアップ表示します。 */
    final Message message = Main.message;

    /**
     * The dialog built in show; ESC and the close handler act on it.
     */
    private final Stage stage;

    @Override
    protected Class<MUrl> getTableClass() {
        return MUrl.class;
    }

    private UrlTable(final Stage stage) {
        this.stage = stage;
    }

    /**
     * URLからのデータ取得設定の一覧を表示します。
     *
     * @param stage 呼び出し元画面
     */
    public static void show(final Stage stage) {
        try {
            final Stage dialog = new Stage();
            // Uses its own UrlTable.fxml, because this layout has to supply testHeader, testRow
            // and selectorHowTo in addition to the table parts.
            final FXMLLoader loader = new FXMLLoader(UrlTable.class.getResource("UrlTable.fxml"));
            // Set before load, because loading calls initialize, which needs the stage already
            // stored.
            loader.setController(new UrlTable(dialog));

            dialog.setTitle(Utils.appPrp.getString("appName") + " - URLからのデータ取得設定");
            dialog.setScene(new Scene(loader.load()));
            // Minimum size is 600 by 250, larger than the ignore list, to fit the wider
            // multi-column rows and the test area.
            dialog.setMinWidth(600D);
            dialog.setMinHeight(250D);
            FxUtils.loadWindowSize(Main.localDb, dialog, UrlTable.class.getName(), 20);
            if (!dialog.isMaximized()) {
                FxUtils.setCenter(stage, dialog);
            }
            // Modality must be set before showing; showAndWait then blocks the caller until the
            // dialog is closed.
            dialog.initModality(Modality.APPLICATION_MODAL);
            dialog.showAndWait();
        } catch (final Exception e) {
            Main.message.error(e);
        }
    }

    @Override
    public void initialize(final URL location, final ResourceBundle resources) {
        try {
            setTableProperties(rowBox, scroll, () -> new UrlRow(this));
            // An empty MUrl is set as the condition before selectAll, whose connection is closed
            // as soon as it returns.
            setWhere(new MUrl());

            try (Connection db = Main.serverDb.cn()) {
                selectAll(db);
            }
            addNew();

            FxUtils.setScrollUnit(scroll);
            {
                // This throwaway row only builds the header; it is never added to the table.
                final UrlRow ur = new UrlRow(this);
                ur.setHeader(header, "URLの頭部分",
                        "素材名セレクター",
                        "作者セレクター",
                        "タグセレクター",
                        "説明セレクター1",
                        "説明セレクター2");
            }

            // ESCキーで画面を閉じる対応
            base.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
                if (e.getCode() == KeyCode.ESCAPE) {
                    FxUtils.close(stage);
                }
            });

            // 画面を閉じるタイミングの追加処理
            FxUtils.addCloseRequestEvents(stage, 0, false, () -> {
                try {
                    // Because UrlRow.isSaveTarget requires a non-new row with non-empty URL text,
                    // this finds the first existing row whose URL is blank.
                    final Optional<UrlRow> invalid = rows.stream()
                            .filter(r -> !r.isSaveTarget() && !r.isNew())
                            .findFirst();

                    if (invalid.isEmpty()) {
                        return true;
                    }
                    // Closing the confirm without a button counts as No. On No, focus moves to
                    // that row's URL field and the handler returns false.
                    if (message.confirm("保存できない変更があります。\n破棄して終了してもよろしいですか？",
                            ButtonType.YES, ButtonType.NO)
                            .orElse(ButtonType.NO).getButtonData() == ButtonBar.ButtonData.NO) {
                        invalid.get().url.requestFocus();
                        return false;
                    }
                    return true;
                } catch (final Exception e) {
                    message.error(e);
                    return false;
                }
            });

            // クリックでラベルのURLをブラウザで開く
            selectorHowTo.addEventHandler(MouseEvent.MOUSE_CLICKED, e -> {
                try {
                    // The label's text is parsed as a URI. Malformed text makes URI.create throw,
                    // and that error, like any failure inside FxUtils.desktop, goes to
                    // message.error.
                    FxUtils.desktop(d -> d.browse(URI.create(selectorHowTo.getText())));
                } catch (final Exception er) {
                    message.error(er);
                }
            });

            {
                // URLを入力して設定を試すテスト欄
                FxUtils.setHeader(this.getClass().getResource("UrlTest.fxml"), testHeader,
                        "URLを入力してテスト", "素材名", "作者", "タグ", "説明");

                // UrlTest loads its own FXML with itself as controller, and the resulting node
                // becomes the test row's content.
                testRow.getChildren().add(new UrlTest(this).load());
            }

        } catch (final Exception e) {
            message.error(e);
        }
    }
}
