/*
 * Tracks edits to a text field or string combo box by value rather than by keystroke. The text is
 * saved in old when focus arrives; when focus leaves, or a combo's popup closes, a changed value
 * goes to checkError and is then accepted or rolled back. Accepting schedules afterChangedText
 * with the previous value and moves old forward, while rolling back restores old and refocuses.
 * skipEvent turns the check off, and setTextWithEvents runs it for programmatic changes.
 */
package org.draberen.common.fx;

import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.TextInputControl;

import org.draberen.common.Utils;
import org.draberen.common.exception.IllegalValueException;

public class FocusEvent {
    public String old = null;
    /* 内容の変更があった際呼び出す */
    private Consumer<String> afterChangedText = null;
    private Supplier<CheckAfter> checkError = null;
    public boolean skipEvent = false;
    public final Control control;
    private final Consumer<String> textSetter;
    private final Supplier<String> textGetter;
    /**
     * Guards the focus listener against re-entry, since the refocus branch moves focus back while
     * the listener is still running.
     */
    private boolean focusChanging = false;

    public enum CheckAfter {
        success,  // 処理成功
        refocus,  // 処理成功Focusのみ
        undo,     // oldに戻して再びフォーカス
    }

    public void setAfterChangedText(Consumer<String> afterChangedText) {
        // Each hook can be set only once; a second call throws IllegalValueException naming the
        // control's id.
        if (this.afterChangedText != null) {
            throw new IllegalValueException(control.getId() + "のafterChangedTextは既にセットされています。");
        }
        this.afterChangedText = afterChangedText;
    }

    public void setCheckError(Supplier<CheckAfter> checkError) {
        if (this.checkError != null) {
            throw new IllegalValueException(control.getId() + "のcheckErrorは既にセットされています。");
        }
        this.checkError = checkError;
    }

    public void setText(String text) {
        textSetter.accept(text);
    }

    public String getText() {
        return textGetter.get();
    }

    public FocusEvent(TextInputControl textField) {
        control = textField;
        textSetter = textField::setText;
        textGetter = textField::getText;
        focusEventCommon();
    }

    public FocusEvent(ComboBox<String> comboBox) {
        control = comboBox;
        textSetter = comboBox::setValue;
        textGetter = comboBox::getValue;
        focusEventCommon();
        // Closing the popup also runs the check, so a pick is handled while focus stays in the
        // combo; a later focus loss with the same value does nothing because old was already
        // updated.
        comboBox.addEventHandler(ComboBox.ON_HIDDEN, (evt) -> runCheckAndAfter());
    }

    public void focusEventCommon() {
        // フォーカスイベント登録(コントロールの内容が変わったときだけ実施する)
        control.focusedProperty().addListener((obs, wasFocused, isFocused) -> {
            if (focusChanging) {return;}
            focusChanging = true;
            try {
                if (!wasFocused && isFocused) {
                    // フォーカス移って最初に今の値を保存
                    old = Utils.nvl(getText());
                } else if (wasFocused && !isFocused) {
                    // フォーカス移るときにチェックと内容が変わったか確認
                    runCheckAndAfter();
                }
            } catch (Exception e) {
                // エラーを表示する
                Message.def().error(e);
            } finally {
                focusChanging = false;
            }
        });
    }

    private void runCheckAndAfter() {
        String newVal = getText();
        // A null value is compared as the empty string.
        if (newVal == null) {newVal = "";}

        // 変更前と内容が変わっている場合のみ実行
        if (!skipEvent && !newVal.equals(old)) {
            // Called with old, the value before the edit; if that differs from the text now shown,
            // afterChangedText receives the previous value later via Platform.runLater.
            Consumer<String> changeEvent = newValue -> {
                // チェック後に変更があるときまた再びイベント発生
                if (afterChangedText != null && !newValue.equals(getText())) {
                    Platform.runLater(() -> afterChangedText.accept(newValue));
                }
            };
            // oldはuiの変化から外れた場所(クラス変数とか)で変わりうるので常時フィールドから引っ張ってこなければならない
            switch (checkError == null ? CheckAfter.success : checkError.get()) {
                case success -> {
                    changeEvent.accept(old);
                    old = Utils.nvl(getText());
                }
                case refocus -> {
                    focus();
                    changeEvent.accept(old);
                    old = Utils.nvl(getText());
                }
                case undo -> setTextRunLater(old);
            }
        }
    }

    /**
     * runLaterによる戻し+戻した結果に対してフォーカスを再度設定する
     *
     * @param returnValue 設定値
     */
    public void setTextRunLater(String returnValue) {
        // The text is set now and again after pending FX events, then focus is requested.
        setText(returnValue);
        Platform.runLater(() -> {
            setText(returnValue);
            focus();
        });
    }

    private void focus() {
        control.requestFocus();
        if (control instanceof TextInputControl t) {t.selectAll();}
    }

    public void setTextWithEvents(String text) {
        // old is taken from the current text first, so the new text is compared against it and the
        // check and hook run as if the user had typed it.
        old = Utils.nvl(getText());
        setText(text);
        runCheckAndAfter();
    }
}
