package org.draberen.common.fx;

import java.io.IOException;
import java.net.URL;
import java.util.function.Consumer;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;

import org.draberen.common.db.DbTable;

/**
 * One table row. set must be called before load, and load builds a new node each time with this
 * object as the FXML controller.
 */
public abstract class VBoxTableRow<D extends DbTable> {

    /**
     * 元データとして渡されたインスタンスです。
     * 実際にこのインスタンスは利用せずに、よく使う項目は抽象メソッド側で別途定義してください。
     */
    public D initData;

    /**
     * row に対応する Node インスタンスです。
     */
    public Node node;

    /**
     * 新規追加行か否かです。
     */
    private boolean isNew;

    /**
     * 値をセットします。
     * これを実行しないと正しく load が動作しません。
     * @param initData 表示する初期値です。
     * @param isNew 新規追加行か否かです。
     */
    public void set(D initData, boolean isNew) {
        this.initData = initData;
        this.isNew = isNew;
    }

    /**
     * 指定された Values の値を表示用 FXML にロードします。
     * @return ロードされた FXML 画面の Node インスタンス
     */
    public Node load() throws IOException {

        FXMLLoader loader = new FXMLLoader(fxmlResource());
        // The controller is set in code, so the FXML must not declare fx:controller itself. Doing
        // so makes the FXMLLoader load fail.
        loader.setController(this);
        // Each load replaces node. VBoxTable removes and focuses rows through this field, so it
        // must be the node that is currently shown.
        node = loader.load();
        return node;
    }

    /**
     * 新規追加行か否かを返します。
     * @return 新規追加行か否か
     */
    public boolean isNew() { return isNew; }

    /**
     * 新規追加行か否かを変更します。
     * isNew フィールドを true から false に変更した場合は、noLongerNew メソッドが実行されます。
     * @param isNew 新規に変更するか否か。
     */
    public void setNew(boolean isNew) {
        boolean old = this.isNew;
        this.isNew = isNew;

        // noLongerNew runs only on a change from true to false, never when the value is set to
        // false again.
        if (old && !isNew) {
            noLongerNew();
        }
    }

    /**
     * 抽象メソッド
     *
     * この表の FXML を設定します。
     * this.getClass() で該当クラスのリソースを取得できます。
     * @return 該当クラスの FXML
     */
    public abstract URL fxmlResource();

    /**
     * 抽象メソッド
     *
     * この row が新規追加行から通常の行に変更された時に呼び出されます。
     */
    public abstract void noLongerNew();

    /**
     * 抽象メソッド
     *
     * この row がデータベースに保存される予定のデータであるか否か評価します。
     * @return 保存対象か否か
     */
    public abstract boolean isSaveTarget();

    /**
     * 抽象メソッド
     *
     * 保存対象のデータを返します。
     * @return 保存対象のデータ
     */
    public abstract D getSaveData();

    /**
     * 指定されたインスタンス配列からラベルの文字列のみを set し、hover 時に path に応じたツールチップを表示します。
     * @param header ヘッダーインスタンスをセットする Node。
     * @param onHeaderLoaded ヘッダーのロード完了時に実行するコード。
     * @param path ヘッダーの文言プロパティの各段階のパスです。
     * @throws IOException Pane に load 失敗時の例外
     */
    public void setHeader(Pane header, Consumer<Label> onHeaderLoaded, String... path) throws IOException {
        FxUtils.setHeader(fxmlResource(), header, onHeaderLoaded, path);
    }

    /**
     * 指定されたインスタンス配列からラベルの文字列のみを set し、hover 時に path に応じたツールチップを表示します。
     * @param header ヘッダーインスタンスをセットする Node。
     * @param path ヘッダーの文言プロパティの各段階のパスです。
     * @throws IOException Pane に load 失敗時の例外
     */
    public void setHeader(Pane header, String... path) throws IOException {
        FxUtils.setHeader(fxmlResource(), header, path);
    }
}
