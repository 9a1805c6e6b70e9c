/*
 * Edits one ignore pattern in an IgnoreTable. The text field shows the pattern with forward
 * slashes, while the record stores it with the platform separator. Committing a pattern validates
 * it and appends a blank row when this was the new row. It then offers to flag every non-deleted
 * item matching the pattern as deleted before the table is saved. The delete button and
 * Shift+Delete remove the row after confirmation. isSaveTarget repeats the commit checks and also
 * decides the field's background colour.
 */
package org.draberen.noxplorer.master;

import java.io.File;
import java.net.URL;
import java.sql.Connection;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;

import org.draberen.common.Utils;
import org.draberen.common.fx.FocusEvent;
import org.draberen.common.fx.FocusEvent.CheckAfter;
import org.draberen.common.fx.Formatter;
import org.draberen.common.fx.FxUtils;
import org.draberen.common.fx.Message;
import org.draberen.common.fx.VBoxTableRow;
import org.draberen.noxplorer.Main;
import org.draberen.noxplorer.db.table.MIgnore;
import org.draberen.noxplorer.db.table.TItem;
import org.draberen.noxplorer.item.RootDir;

public class IgnoreRow extends VBoxTableRow<MIgnore> implements Initializable {

	@FXML
	private AnchorPane base;
	@FXML
	private Button delete;
	@FXML
	public TextField path;

	@Override
	public URL fxmlResource() {
		return getClass().getResource(Utils.getClassName() + ".fxml");
	}

	private final Message message = Main.message;
	private final IgnoreTable table;

	/**
	 * The stored form uses the platform's separator while the field shows forward slashes; getPath and setPath
	 * convert in opposite directions.
	 */
	public String getPath() {
		return Utils.nvl(path.getText()).replace("/", File.separator);
	}

	public void setPath(String path) {
		this.path.setText(Utils.nvl(path).replace("\\", "/"));
	}

	public IgnoreRow(IgnoreTable table) {
		this.table = table;
	}

	@Override
	public void initialize(URL url, ResourceBundle resourceBundle) {
		try {
			if (!isNew()) {
				setPath(initData.path);
			}
			path.setTextFormatter(Formatter.trim("[:?\"<>|]+"));
			FocusEvent event = new FocusEvent(path);

			// Order matters. A blank pattern is accepted without further checks. The three
			// rejections return refocus so the text stays for correction. addNew runs before
			// isSaveTarget, which is false while the row is still new.
			event.setCheckError(() -> {
				try {
					if (getPath().isEmpty()) {
						return CheckAfter.success;
					}
					if (getPath().equals("*")) {
						message.warn("すべてのファイルが無視されてしまうため、この設定はできません。");
						return CheckAfter.refocus;
					}
					if (getPath().startsWith(RootDir.NEW_DIR_NAME) || getPath().startsWith("*" + RootDir.NEW_DIR_NAME)) {
						message.warn("'新しいフォルダ' から始まる名前のフォルダは無視できません。");
						return CheckAfter.refocus;
					}
					if (isDuplicate()) {
						message.warn("重複しています。");
						return CheckAfter.refocus;
					}
					if (isNew()) {
						table.addNew();
					}
					if (!isSaveTarget()) {
						return CheckAfter.success;
					}

					// Every non-deleted item with a path is tested against the pattern as
					// "dir" + separator + "path", using the separator as getPath does.
					Pattern p1 = Utils.simplePatternOf(getPath());
					try (Connection cn = Main.serverDb.cn()) {
						List<TItem> applied = new TItem(i -> {
							i.deleteFlag = false;
							i.path = TItem.NOT_NULL_STR;
						}).selectAll(cn, TItem.class).stream().filter(i -> p1.matcher(i.dir + File.separator + i.path).matches()).toList();

						if (applied.isEmpty()) {
							return CheckAfter.success;
						}

						// The count is the number of matching items; only their records get the
						// delete flag, and nothing on disk is touched.
						Optional<ButtonType> type = message.confirm(String.format("この設定に該当する素材データが %s 件あります。\n削除しますか？\n\nフォルダやファイルは削除されませんが、このアプリケーションのデータが削除されます。", applied.size()),
								ButtonType.NO, ButtonType.YES);
						// Closing the confirmation without a choice counts as No, and the check
						// returns undo, as it also does on any exception.
						if (type.orElse(ButtonType.NO).getButtonData() == ButtonBar.ButtonData.NO) {
							return CheckAfter.undo;
						}

						for (TItem item : applied) {
							item.deleteFlag = true;
							item.update(cn);
						}
						cn.commit();
						return CheckAfter.success;
					}
				} catch (Exception e) {
					message.error(e);
					return CheckAfter.undo;
				}
			});

			// Saved after every accepted change, including a change to blank.
			event.setAfterChangedText(a -> save());
			FxUtils.setOnKeyMove(KeyCode.ENTER, base, path);

			// A new row is only cleared, never removed, so an entry row remains. Existing rows are
			// removed from the table after confirmation, and the table is saved straight away.
			Runnable confirmDelete = () -> {
				try {
					if (isNew()) {
						path.clear();
						return;
					}

					Optional<ButtonType> type = message.confirm((Utils.nvl(getPath()).isEmpty() ? "この行" : "'" + path.getText() + "' ") + "の無視設定を削除しますか？",
							ButtonType.NO, ButtonType.YES);
					if (type.orElse(ButtonType.NO).getButtonData() == ButtonBar.ButtonData.NO) {
						return;
					}
					table.delete(this);
					save();
				} catch (Exception e) {
					message.error(e);
				}
			};
			delete.setOnAction(a -> confirmDelete.run());
			path.setOnKeyPressed(k -> {
				if (k.isShiftDown()) {
					if (k.getCode() == KeyCode.DELETE) {
						confirmDelete.run();
					}
				}
			});
			RootDir.toolTipSetter(base);
		} catch (Exception e) {
			message.error(e);
		}
	}

	/**
	 * Called after an edit or removal. It promotes the new row first, then tints the field white
	 * when the pattern passes isSaveTarget and misty rose otherwise. Finally it saves the whole
	 * table in one committed transaction.
	 */
	public void save() {
		try {
			if (isNew()) {
				table.addNew();
			}
			FxUtils.setBackgroundColor(isSaveTarget() ? Color.WHITE : Color.MISTYROSE, path);
			try (Connection cn = Main.serverDb.cn()) {
				table.save(cn);
				cn.commit();
			}
		} catch (Exception e) {
			message.error(e);
		}
	}

	@Override
	public void noLongerNew() {
		// Gives the row an empty MIgnore record once it stops being the new row, which getSaveData
		// later fills with the pattern.
		initData = new MIgnore();
	}

	@Override
	public boolean isSaveTarget() {
		return !isNew() && !Utils.nvl(getPath()).isEmpty() && !getPath().equals("*") && !getPath().startsWith(RootDir.NEW_DIR_NAME) && !getPath().startsWith("*" + RootDir.NEW_DIR_NAME) && !isDuplicate();
	}

	public boolean isDuplicate() {
		// Both sides go through getPath, so the comparison uses the stored form with the platform
		// separator rather than the text shown.
		return table.rows.stream().anyMatch(i -> !i.equals(this) && Utils.nvl(i.getPath()).equals(getPath()));
	}

	@Override
	public MIgnore getSaveData() {
		initData.path = getPath();
		return initData;
	}

}
