/*
 * Makes a Button whose graphic is a FontIcon act as an on/off switch. Each mouse click flips the
 * selected property, and the icon is recoloured with onForeColor or offForeColor. The property is
 * created lazily, on first use.
 */
package org.draberen.common.fx;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.BooleanPropertyBase;
import javafx.scene.control.Button;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;

import org.kordamp.ikonli.javafx.FontIcon;
import org.draberen.common.exception.IllegalValueException;

/**
 * 「選択」または「非選択」のトグルボタンを作成する<br>
 * （トグルボタンは選択されていない時の状態がわかりにくいため）
 */
public class SwitchButton {
  /**
   * 「選択」または「非選択」のトグルボタンを作成する<br>
   *
   * @param button 画面のボタン
   * @param value  初期状態の「選択」
   */
  public SwitchButton(Button button, boolean value) {
    // A button without a FontIcon graphic is refused with IllegalValueException.
    if (button.getGraphic() instanceof FontIcon) {
      // The handler is added only once the icon is known, so a refused button keeps no handler.
      button.addEventHandler(MouseEvent.MOUSE_CLICKED, _ -> setSelected(!isSelected()));
      icon = (FontIcon) button.getGraphic();
      // This creates the property and colours the icon for the starting state.
      setSelected(value);
    } else throw new IllegalValueException("ボタンアイコンがFontIconではありません。");
  }

  /**
   * 「選択」または「非選択」のトグルボタンを作成する<br>
   *
   * @param button 画面のボタン(初期値は「非選択」)
   */
  public SwitchButton(Button button) {
    this(button, false);
  }

  public FontIcon icon;
  // ------------------------------------------------ binding
  // プロパティー
  private BooleanProperty selected;

  // セッター
  public final void setSelected(boolean newValue) {
    selectedProperty().set(newValue);
    // The colour is only applied here, so setting selectedProperty directly, or changing the
    // colour fields, leaves the icon as it is until the next setSelected.
    icon.setIconColor(newValue ? onForeColor : offForeColor);
  }

  // ゲッター
  public final boolean isSelected() {
    // This reports false until the property has been created.
    return selected != null && selected.get();
  }

  public final BooleanProperty selectedProperty() {
    if (selected == null) {
      // getBean and getName identify this property to listeners as "selected" on this
      // SwitchButton.
      selected = new BooleanPropertyBase() {
        @Override
        public Object getBean() {
          return SwitchButton.this;
        }

        @Override
        public String getName() {
          return "selected";
        }
      };
    }
    return selected;
  }

  // ------------------------------------------------ プロパティ
  public Color onForeColor = Color.SKYBLUE;
  /**
   * Both colours are read on each setSelected.
   */
  public Color offForeColor = Color.DIMGRAY;
}
