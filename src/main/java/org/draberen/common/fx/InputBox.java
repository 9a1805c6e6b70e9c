/*
 * Asks the user for one line of text in a modal window and returns it. A fresh InputBox serves as
 * controller for InputBox.fxml, and the label and field are filled from the arguments. The answer
 * travels back through the controller's ret field, which only the Enter handler sets, so Escape or
 * closing the window yields an empty Optional. When a showing stage is given, a listener on the
 * window's showing property places the window over that stage.
 */
package org.draberen.common.fx;

import java.io.IOException;
import java.util.Optional;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.input.KeyCode;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.draberen.common.Utils;

/** 文字入力ウィンドウ */
public class InputBox {
  @FXML private Label text;
  @FXML private TextField input;
  /**
   * 文字入力ウィンドウを表示し、入力された文字列を取得する
   *
   * @param msg           メッセージ
   * @param defValue      デフォルトの文字列
   * @param centerStage   画面中央 (Null可)
   * @param textFormatter 入力の書式 (Null可)
   * @return 画面で入力された文字列
   * @throws IOException IOException
   */
  public static Optional<String> show(
      String msg,
      String defValue,
      Stage centerStage,
      TextFormatter<String> textFormatter)
      throws IOException {
    FXMLLoader fxmlLoader = new FXMLLoader(InputBox.class.getResource("InputBox.fxml"));
    InputBox ctrl = new InputBox();
    fxmlLoader.setController(ctrl);
    Stage win = new Stage();
    win.setTitle(Utils.appPrp.getString("appName"));
    win.setResizable(false);
    win.setScene(new Scene(fxmlLoader.load()));
    ctrl.text.setText(msg);
    ctrl.input.setText(defValue);
    // With null the field keeps its default formatting and accepts any text.
    if (textFormatter != null) ctrl.input.setTextFormatter(textFormatter);
    // Enterで確定して閉じる
    ctrl.input.setOnAction(_ -> {
      // This is the only place ret is set; it is read after showAndWait returns.
      ctrl.ret = ctrl.input.getText();
      win.hide();
    });
    // Escで入力せずに閉じる
    ctrl.input.setOnKeyPressed(e -> {
      if (e.getCode().equals(KeyCode.ESCAPE)) win.hide();
    });
    // The listener runs on each change of showing, so it first fires when the window appears and
    // its width is known.
    if (centerStage != null && centerStage.isShowing())
      win.showingProperty()
        .addListener(
          new ChangeListener<Boolean>() {
            @Override
            public void changed(
                ObservableValue<? extends Boolean> observable,
                Boolean old,
                Boolean newv) {
              // Horizontally centered on centerStage, with the top placed one third down; e.g.
              // centerStage at x=100, width 800, win width 300 gives x=100+400-150=350.
              win.setX((centerStage.getX() + (centerStage.getWidth() / 2)) - (win.getWidth() / 2));
              win.setY(centerStage.getY() + (centerStage.getHeight() / 3));
            }
          });
    // JavaFX requires the modality to be set before the stage is first shown.
    win.initModality(Modality.APPLICATION_MODAL);
    // This blocks until the Enter or Escape handler calls hide or the user closes the window.
    win.showAndWait();
    // A null ret, from Escape or closing the window, becomes Optional.empty().
    return Optional.ofNullable(ctrl.ret);
  }
  public static Optional<String> show(
      String msg,
      String defValue,
      Stage centerStage)
      throws IOException {
    return show(msg, defValue, centerStage, null);
  }
  public static Optional<String> show(
      String msg,
      String defValue)
      throws IOException {
    return show(msg, defValue, null, null);
  }
  /**
   * This stays null unless Enter was pressed.
   */
  public String ret;
}
