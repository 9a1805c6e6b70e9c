/*
 * Shows JavaFX alerts with a fixed title and centering stage, and logs each message and each
 * answer. Every public method funnels into the private show. It logs the text at a level that
 * matches the alert type and copies non-confirmation text into an optional label and text
 * controls. It can add a copy-to-clipboard button, and it positions the dialog once that dialog
 * has a size. A static default instance, replaced by setDef, supplies the stage and title to the
 * shorter constructors. The error methods build text with exception details and fall back to a
 * plain alert when showing fails.
 */
package org.draberen.common.fx;

import static java.util.logging.Level.INFO;
import static java.util.logging.Level.SEVERE;
import static java.util.logging.Level.WARNING;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Bounds;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextInputControl;
import javafx.stage.Stage;

import org.draberen.common.Log;
import org.draberen.common.Utils;

public class Message {
  public final Stage centerStage;
  public final String title;
  /**
   * When set, this label receives the text of every message except confirmations.
   */
  public Label fxLabel;
  public final List<TextInputControl> fxTextArea = new ArrayList<>();

  public Message(Stage centerStage, String title) {
    this.centerStage = centerStage;
    this.title = title;
  }

  public Message(Stage centerStage) {
    // defMessage is read when the constructor runs, so later calls to setDef do not affect
    // instances built earlier.
    this(centerStage, defMessage != null ? defMessage.title : "");
  }

  public Message() {
    this(defMessage != null ? defMessage.centerStage : null, defMessage != null ? defMessage.title : "");
  }

  /**
   * While this initializer runs, defMessage is still null, so the default starts with a null stage
   * and an empty title.
   */
  private static Message defMessage = new Message();

  public static void setDef(Stage centerStage, String title) {
    defMessage = new Message(centerStage, title);
  }

  public static Message def() {
    return defMessage != null ? defMessage : new Message();
  }

  /**
   * copyStr non-null adds the copy button, th is passed to the log, and the first of buttons gets
   * the focus.
   */
  private Optional<ButtonType> show(AlertType type, String message, String copyStr, Throwable th, ButtonType... buttons) {
    Alert alert = new Alert(type, message, buttons);
    // A null header leaves only the content text in the dialog body.
    alert.setHeaderText(null);
    if (title != null) alert.setTitle(title);
    Log.write(
        switch (alert.getAlertType()) {
          case NONE -> INFO;
          case INFORMATION -> INFO;
          case CONFIRMATION -> INFO;
          case WARNING -> WARNING;
          case ERROR -> SEVERE;
        },
        "メッセージ: " + alert.getContentText().replace("\n", " ").replace("\r", ""),
        th);
    if (fxLabel != null && alert.getAlertType() != AlertType.CONFIRMATION) fxLabel.setText(alert.getContentText());
    if (alert.getAlertType() != AlertType.CONFIRMATION) fxTextArea.forEach(o -> o.setText(alert.getContentText()));
    DialogPane dialog = alert.getDialogPane();
    if (copyStr != null) dialog.getButtonTypes().add(new ButtonType("クリップボードへコピー", ButtonData.OTHER));
    dialog.layoutBoundsProperty().addListener(new ChangeListener<Bounds>() {
      @Override
      public void changed(
          ObservableValue<? extends Bounds> observable,
          Bounds oldBounds,
          Bounds newBounds) {
        if (newBounds == null || newBounds.getWidth() == 0 || newBounds.getHeight() == 0)
          return;
        // For confirm(msg, NO, YES) the focus lands on NO, so pressing Enter answers no.
        if (buttons.length > 0)
          dialog.lookupButton(buttons[0]).requestFocus();
        if (centerStage != null && centerStage.isShowing()) {
          alert.setX((centerStage.getX() + (centerStage.getWidth() / 2)) - (dialog.getWidth() / 2));
          alert.setY(centerStage.getY() + (centerStage.getHeight() / 3));
        }
        // The dialog height is capped at 500 so long exception text does not make it taller than
        // that.
        if (dialog.getHeight() > 500)
          alert.setHeight(500);
        dialog.layoutBoundsProperty().removeListener(this);
      }});
    // The result is empty when the dialog is closed without a button, which the log records.
    Optional<ButtonType> btn = alert.showAndWait();
    if (btn.isPresent() && btn.get().getText().equals("クリップボードへコピー"))
      Utils.writeToClipboard(copyStr);
    if (btn.isPresent())
      Log.write(INFO, "    >> [" + btn.get().getText() + "]");
    else
      Log.write(INFO, "    >> ボタンはクリックされませんでした。");
    return btn;
  }

  private void show(AlertType type, String message) {
    show(type, message, null, null);
  }

  public void info(String message) {
    show(AlertType.INFORMATION, message);
  }

  public void warn(String message) {
    show(AlertType.WARNING, message);
  }

  public void warn(String message, String copyStr) {
    show(AlertType.WARNING, message, copyStr, null);
  }

  public Optional<ButtonType> confirm(String message, ButtonType... buttons) {
    return show(AlertType.CONFIRMATION, message, null, null, buttons);
  }

  /**
   * 例外表示
   *
   * @param text  メッセージ
   * @param error 例外データ
   */
  public void error(String text, Throwable error) {
    try {
      // Two separators leave a blank line between the text and the exception details, and the same
      // string becomes the copy text.
      String str = text + System.lineSeparator() + System.lineSeparator() + Utils.getExceptionData(error);
      show(AlertType.ERROR, str, str, error);
    } catch (IllegalStateException e) {
      Platform.runLater(() -> {
        String str = text + System.lineSeparator() + System.lineSeparator() + Utils.getExceptionData(error);
        new Alert(AlertType.ERROR, str).showAndWait();});
    } catch (Exception ex) {
      // Any other failure shows the details of that second exception instead of the original one.
      String str = "例外処理中に例外が発生しました。\n開発者までお問い合わせください。\n\n" + Utils.getExceptionData(ex);
      Log.write(SEVERE, str, ex);
      new Alert(AlertType.ERROR, str).showAndWait();
    }
  }

  /**
   * 例外表示
   *
   * @param error 例外データ
   */
  public void error(Throwable error) {
    error("予期しないエラーが発生しました。\n開発者までお問い合わせください。", error);
  }

  public void error(String message) {
    // The message is wrapped in an Exception so it appears under the generic heading together with
    // the exception details.
    error(new Exception(message));
  }
}
