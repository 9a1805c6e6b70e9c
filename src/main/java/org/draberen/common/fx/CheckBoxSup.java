/*
 * Wraps a CheckBox so it can be locked without disabling the control itself. While locked, user
 * toggles are undone; otherwise each change runs the registered action, unless the change came
 * from setSelected.
 */
package org.draberen.common.fx;

import javafx.scene.control.CheckBox;

/**
 * すべてのプロパティが使用可能な状態にする
 */
public class CheckBoxSup {
    public final CheckBox checkBox;
    private boolean disable = false;
    private boolean skipEvent = false;
    private Runnable event;

    public CheckBoxSup(CheckBox checkBox) {
        this.checkBox = checkBox;
        this.checkBox.selectedProperty().addListener((obs, o, n) -> {
            if (skipEvent) {return;}
            if (disable) {
                // Restoring the old value re-enters this listener, but setSelected raises
                // skipEvent, so the revert neither loops nor runs the action.
                setSelected(o);
            } else {
                event.run();
            }
        });
    }

    public void setDisable(boolean b) {
        disable = b;
    }

    public void setSelected(boolean b) {
        skipEvent = true;
        checkBox.setSelected(b);
        skipEvent = false;
    }

    public boolean isSelected() {
        return checkBox.isSelected();
    }

    public void setOnAction(Runnable action) {
        event = action;
    }
}
