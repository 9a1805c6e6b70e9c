/*
 * Controls one editable row of UrlTable, with eleven text fields mapped to MUrl columns. Existing
 * rows are filled from initData. A change to any field calls save, which recolours the row, asks
 * the table for another entry row when this row is the new one, and saves the whole table in a
 * committed transaction. getSaveData writes field text back into initData for that save. An
 * existing row is removed through the delete button or Shift+Delete after a confirm, while a new
 * row is only cleared.
 */
package org.draberen.noxplorer.master;

import java.net.URL;
import java.sql.Connection;
import java.util.List;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Control;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;

import org.draberen.common.Utils;
import org.draberen.common.fx.FocusEvent;
import org.draberen.common.fx.FxUtils;
import org.draberen.common.fx.Message;
import org.draberen.common.fx.VBoxTableRow;
import org.draberen.noxplorer.Main;
import org.draberen.noxplorer.db.table.MUrl;
import org.draberen.noxplorer.item.RootDir;

/**
 * {@link UrlTable} 内の各行コントローラーです。
 */
public class UrlRow extends VBoxTableRow<MUrl> implements Initializable {

    @Override
    public URL fxmlResource() {
        // The FXML is looked up beside this class, under the name Utils.getClassName() returns
        // plus ".fxml".
        return this.getClass().getResource(Utils.getClassName() + ".fxml");
    }

    @FXML
    private AnchorPane base;

    @FXML
    private Button delete;

    /**
     * Public so UrlTable's close handler can move focus here when this row has an empty URL.
     */
    @FXML
    public TextField url;

    @FXML
    public TextField name;

    @FXML
    public TextField creator;

    @FXML
    public TextField tag;

    @FXML
    public TextField description1;

    @FXML
    public TextField description2;

    @FXML
    public TextField nameAttr;

    @FXML
    public TextField creatorAttr;

    @FXML
    public TextField tagAttr;

    @FXML
    public TextField description1Attr;

    @FXML
    public TextField description2Attr;

    /** エラー検出時などにポップアップ表示します。 */
    private final Message message = Main.message;

    /** この行を含む一覧テーブルです。 */
    private final UrlTable table;

    /**
     * この行を含む一覧テーブルを指定します。
     *
     * @param table テーブルクラス
     */
    public UrlRow(final UrlTable table) {
        super();
        this.table = table;
    }

    @Override
    public void initialize(final URL location, final ResourceBundle resources) {
        try {
            // New rows keep their fields empty; only existing rows copy their stored MUrl values.
            if (!isNew()) {
                url.setText(initData.url);
                name.setText(initData.name);
                creator.setText(initData.creator);
                tag.setText(initData.tag);
                description1.setText(initData.description1);
                description2.setText(initData.description2);
                nameAttr.setText(initData.nameAttr);
                creatorAttr.setText(initData.creatorAttr);
                tagAttr.setText(initData.tagAttr);
                description1Attr.setText(initData.description1Attr);
                description2Attr.setText(initData.description2Attr);
            }

            for (final TextField field : List.of(url, name, creator, tag, description1, description2,
                    nameAttr, creatorAttr, tagAttr, description1Attr, description2Attr)) {
                // Each field saves on a text change, so there is no separate save action, and a
                // single edit triggers a save of the whole table.
                new FocusEvent(field).setAfterChangedText(s -> save());
            }

            // Enter-key movement is registered over the eleven fields in this order, which sets
            // the sequence focus follows.
            FxUtils.setOnKeyMove(KeyCode.ENTER, base,
                    url, name, creator, tag, description1, description2,
                    nameAttr, creatorAttr, tagAttr, description1Attr, description2Attr);

            // 削除ボタンまたはShift+DELキーで、確認後に削除処理を行う
            final Runnable deleteRow = () -> {
                try {
                    // Clearing a new row's fields does not call save, so nothing is written to the
                    // database.
                    if (isNew()) {
                        // 新規行の場合はクリアするのみ
                        for (final TextField tf : List.of(url, name, creator, tag, description1, description2,
                                nameAttr, creatorAttr, tagAttr, description1Attr, description2Attr)) {
                            tf.clear();
                        }
                        return;
                    }

                    // Example: url text "abc" gives "'abc' を削除しますか？", and an empty url gives
                    // "この行を削除しますか？". Closing the dialog without a button counts as No.
                    if (message.confirm((Utils.nvl(url.getText()).isEmpty() ? "この行" : "'" + url.getText() + "' ")
                            + "を削除しますか？",
                            ButtonType.NO, ButtonType.YES).orElse(ButtonType.NO).getButtonData()
                            == ButtonBar.ButtonData.NO) {
                        return;
                    }
                    // The row is removed from the table first, so the save that follows writes the
                    // table without it and commits.
                    table.delete(this);
                    save();
                } catch (final Exception e) {
                    message.error(e);
                }
            };

            delete.setOnAction(event -> deleteRow.run());

            // setOnKeyPressed replaces any key-pressed handler set earlier on each field, so
            // Shift+Delete here is the only one left.
            for (Control control : List.of(url, name, creator, tag, description1, description2,
                nameAttr, creatorAttr, tagAttr, description1Attr, description2Attr)) {
                control.setOnKeyPressed(event -> {
                    if (event.isShiftDown() && event.getCode() == KeyCode.DELETE) {
                        deleteRow.run();
                    }
                });
            }

            FxUtils.setToolTipIntoText(name, url, creator, tag, description1, description2,
                    nameAttr, creatorAttr, tagAttr, description1Attr, description2Attr);
            RootDir.toolTipSetter(base);

        } catch (final Exception e) {
            message.error(e);
        }
    }

    /**
     * 背景色を更新し、一覧の変更データを保存します。
     * 新規行が保存された場合は新しい新規行を追加します。
     */
    public void save() {
        try {
            // 保存対象の行（URLが入力されている）は背景色を白に、それ以外は警告色にします。
            FxUtils.setBackgroundColor(isSaveTarget() ? Color.WHITE : Color.MISTYROSE,
                    url, name, creator, tag, description1, description2,
                    nameAttr, creatorAttr, tagAttr, description1Attr, description2Attr);

            // An edit in the new row asks the table for another blank row before saving, so an
            // entry row is still available.
            if (isNew()) {
                // 新規行の場合、新しく新規行を追加します。
                table.addNew();
            }

            // commit runs only after table.save returns; if save throws, commit is skipped, the
            // connection is still closed by try-with-resources, and the error is shown.
            try (Connection db = Main.serverDb.cn()) {
                table.save(db);
                db.commit();
            }
        } catch (final Exception e) {
            message.error(e);
        }
    }

    @Override
    public void noLongerNew() {
        // Gives the row a fresh MUrl, which getSaveData then fills from the fields.
        initData = new MUrl();
    }

    @Override
    public boolean isSaveTarget() {
        // A new row is never a save target, and an existing row needs non-empty url text. Rows
        // that fail get the misty rose background in save and are reported when UrlTable closes.
        return !isNew() && !Utils.nvl(url.getText()).isEmpty();
    }

    @Override
    public MUrl getSaveData() {
        // Fills initData itself and returns that same object, so after each call the row's
        // initData matches its fields.
        initData.url = url.getText();
        initData.name = name.getText();
        initData.creator = creator.getText();
        initData.tag = tag.getText();
        initData.description1 = description1.getText();
        initData.description2 = description2.getText();
        initData.nameAttr = nameAttr.getText();
        initData.creatorAttr = creatorAttr.getText();
        initData.tagAttr = tagAttr.getText();
        initData.description1Attr = description1Attr.getText();
        initData.description2Attr = description2Attr.getText();
        return initData;
    }

}
