/*
 * Runs the URL test area inside UrlTable. Changing the url field, or pressing reload, passes this
 * whole controller to UrlData.test. The copy button passes it to UrlData.copyHtml. The name,
 * creator, tag and description outputs are read-only, so their content can only be set by code,
 * through the public fields UrlData receives with this controller.
 */
package org.draberen.noxplorer.master;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.AnchorPane;

import org.draberen.common.Utils;
import org.draberen.common.fx.FocusEvent;
import org.draberen.common.fx.FxUtils;
import org.draberen.common.fx.Message;
import org.draberen.noxplorer.Main;
import org.draberen.noxplorer.item.RootDir;
import org.draberen.noxplorer.item.UrlData;

/**
 * {@link UrlTable} 内のURL確認用機能です。
 * 一覧の行とは別にtestRowへレイアウトします。
 */
public class UrlTest implements Initializable {

    @FXML
    private AnchorPane base;

    @FXML
    public TextField url;

    @FXML
    public TextField name;

    @FXML
    public TextField creator;

    @FXML
    public TextField tag;

    @FXML
    public TextArea description;

    @FXML
    public Button reload;

    @FXML
    public Button copyHtml;

    /** エラー検出時などにポップアップ表示します。 */
    private final Message message = Main.message;

    /** このテスト欄を含む一覧テーブルです。 */
    public final UrlTable table;

    /**
     * このテスト欄を含む一覧テーブルを指定します。
     *
     * @param table テーブルクラス
     */
    public UrlTest(final UrlTable table) {
        super();
        this.table = table;
    }

    /**
     * このクラスが定義するfxmlを読み取りインスタンスを返します。
     *
     * @return fxmlインスタンス
     * @throws IOException 読み込み失敗時
     */
    public Node load() throws IOException {
        // The controller is set before load, so loading calls initialize on this instance and
        // fills its fields.
        final FXMLLoader loader = new FXMLLoader(this.getClass()
                .getResource(Utils.getClassName() + ".fxml"));
        loader.setController(this);
        return loader.load();
    }

    @Override
    public void initialize(final URL location, final ResourceBundle resources) {
        try {
            // Only the url field accepts typing; the four result fields are output.
            for (final TextInputControl ti : List.of(name, creator, tag, description)) {
                ti.setEditable(false);
            }

            // One runnable serves both the url change and the reload button, so both run the same
            // test on the current url text.
            final Runnable view = () -> UrlData.test(this);
            new FocusEvent(url).setAfterChangedText(s -> view.run());
            reload.setOnAction(e -> view.run());
            copyHtml.setOnAction(e -> UrlData.copyHtml(this));

            FxUtils.setToolTipIntoText(name, url, creator, tag);
            RootDir.toolTipSetter(base);
        } catch (final Exception e) {
            message.error(e);
        }
    }
}
