/*
 * Base class for an FXML screen with a single save button and a message label. initialize hides
 * the label, disables the button, wires it to checkAndSave and registers confirmToSave as the
 * check to run when the stage is asked to close. Subclasses call setEdited(true) on each change,
 * which enables the button and refreshes the error text from getInputErrors. checkAndSave then
 * blocks saving on an error that is not savable, asks about a savable one, calls save and clears
 * the edited flag.
 */
package org.draberen.common.fx;

import java.net.URL;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.stage.Stage;

import org.draberen.common.InputErrors;
import org.draberen.common.InputErrors.Item;

/**
 * 「保存」ボタンを持つ機能のサポートクラス
 *
 * saveメソッドをオーバーライドして、保存の動作を実装する<br>
 * 再表示時でもボタンの状態や動作を正常にするため、ボタンは１つが前提<br>
 */
public abstract class Savable implements Initializable {
  @FXML protected Button save;
  @FXML protected Label labelMessage;
  /**
   * This flag mirrors whether the save button is enabled.
   */
  private boolean edited;
  private final Stage stage;
  public final Message message;

  public Savable(Stage stage, Message message) {
    this.stage = stage;
    this.message = message;
  }

  /** 編集データの異常などをチェックし結果を返すメソッド */
  protected abstract InputErrors getInputErrors();

  /** データ保存ボタン押下により呼び出される */
  protected abstract void save();

  /** 画面表示 */
  @Override
  public void initialize(URL location, ResourceBundle resources) {
    // メッセージ領域の初期化
    labelMessage.setVisible(false);
    labelMessage.setText("");
    // ボタンを正常にするため、初回も保存できない状態に
    setEdited(false);
    // 保存ボタン押下の動作
    save.setOnAction(_ -> checkAndSave());
    // 閉じようとした時の動作
    FxUtils.addCloseRequestEvents(stage, 10, true, this::confirmToSave);
  }

  /**
   * 編集されたかどうかの状態を保存ボタンとのリンク<br>
   * 使うとき、「はい」を選択した場合、setEdited(false)にしないとループになってしまうのを注意
   *
   * @param v true:保存可、false:保存不可
   */
  public void setEdited(boolean v) {
    try {
      // The flag is set first, so isEdited is right even if getInputErrors throws below.
      edited = v;
      if (save != null) save.setDisable(!v);
      // Errors are only recomputed when data is marked edited; clearing the flag leaves the label
      // text as it was.
      if (v && labelMessage != null)
        FxUtils.setErrorText(getInputErrors(), labelMessage);
    } catch (Exception e) {
      message.error(e);
    }
  }

  /**
   * 現在の編集状態を返す
   *
   * @return true:保存可、false:保存不可
   */
  public boolean isEdited() {
    return edited;
  }

  /**
   * データチェックと保存を行う
   *
   * @return 保存済み
   */
  protected boolean checkAndSave() {
    try {
      // This takes focus away from the field being edited before the data is checked.
      save.requestFocus();
      if (!isEdited()) {
        message.warn("変更がありません。");
        return false;
      }
      InputErrors err = getInputErrors();
      if (labelMessage != null)
        FxUtils.setErrorText(err, labelMessage);
      if (!err.isNothing()) {
        // Only the first error decides: if it is not savable, saving stops even when later items
        // would allow it.
        Item item = err.get(0);
        if (!item.savable) {
          message.warn(item.text, item.copyText);
          return false;
        }
        Optional<ButtonType> answer = message.confirm(item.text + System.lineSeparator() + System.lineSeparator() + "保存しますか？", ButtonType.NO, ButtonType.YES);
        // Closing the confirmation without a button counts as NO.
        if (answer.orElse(ButtonType.NO) == ButtonType.NO)
          return false;
      }
      save();
      // Clearing the flag afterwards keeps confirmToSave from asking again when the window then
      // closes.
      setEdited(false);
      return true;
    } catch (Exception e) {
      message.error(e);
      return false;
    }
  }

  /**
   * データ保存確認
   *
   * @return (保存した or 編集なし) かつ ユーザーが「保存しない」or「キャンセル」を押さない… true
   */
  protected boolean confirmToSave() {
    if (!isEdited()) return true;
    Optional<ButtonType> btn = message.confirm("変更を保存しますか？", ButtonType.YES, ButtonType.NO, ButtonType.CANCEL);
    // Closing the dialog without a button is treated as cancel.
    ButtonType answer = btn.orElse(ButtonType.CANCEL);
    if (answer.equals(ButtonType.YES))
      return checkAndSave();
    // The method returns the save result for YES, true for NO so the window may close unsaved, and
    // false for CANCEL.
    return answer.equals(ButtonType.NO);
  }
}
