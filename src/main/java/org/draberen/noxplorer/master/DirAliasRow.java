/*
 * Edits one subfolder's copy destination inside a DirAliasTable dialog. The label shows the
 * subfolder name, and the text field holds a destination path relative to the product folder. The
 * destination can change by committing the field or by picking a folder. Either way, files already
 * copied for that subfolder's items are moved from the old destination to the new one, and then
 * the whole table is saved. The row reads the product, root and dialog stage from its table, and
 * writes the edited alias back into its MDirAlias record through getSaveData.
 */
package org.draberen.noxplorer.master;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Supplier;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.AnchorPane;
import javafx.stage.DirectoryChooser;

import org.draberen.common.Utils;
import org.draberen.common.fx.FocusEvent;
import org.draberen.common.fx.FocusEvent.CheckAfter;
import org.draberen.common.fx.Formatter;
import org.draberen.common.fx.FxUtils;
import org.draberen.common.fx.Message;
import org.draberen.common.fx.VBoxTableRow;
import org.draberen.noxplorer.Main;
import org.draberen.noxplorer.db.table.MDirAlias;
import org.draberen.noxplorer.db.table.TItem;
import org.draberen.noxplorer.item.RootDir;

public class DirAliasRow extends VBoxTableRow<MDirAlias> implements Initializable {

	@FXML
	private AnchorPane base;
	@FXML
	private Label dir;
	@FXML
	private TextField alias;
	@FXML
	private Button selectDir;

	@Override
	public URL fxmlResource() {
		return getClass().getResource(Utils.getClassName() + ".fxml");
	}

	private final Message message = Main.message;
	private final DirAliasTable table;

	public DirAliasRow(DirAliasTable table) {
		this.table = table;
	}

	@Override
	public void initialize(URL url, ResourceBundle resourceBundle) {
		try {
			dir.setText(initData.dir);
			alias.setText(initData.alias);
			alias.setTextFormatter(Formatter.filePath());

			FocusEvent event = new FocusEvent(alias);

			// Runs as the field's commit check. It considers only non-deleted items of this row's
			// subfolder that have a path. Each file is moved from the location built from the
			// previous alias to the one built from the current alias, with the subfolder name used
			// through Utils.nvl when an alias is missing. A file absent at the old location is
			// skipped. A file whose target already exists stays in place and is reported. Any
			// exception returns undo.
			Supplier<CheckAfter> fixPath = () -> {
				try {
					// The test compares effective destinations (the alias, or else the subfolder
					// name), so a blank alias on one row clashes with another row whose alias
					// equals this subfolder name. It only warns and does not stop the move.
					if (table.rows.stream().anyMatch(r -> !r.equals(this) && r.getAliasOrDir().equals(getAliasOrDir()))) {
						message.warn("コピー先が重複しています。\n重複したままでもおおよその機能は問題なく使用できますが、\n[使用]のチェックボックスが誤動作を起こすことがあります。");
					}

					List<TItem> items;
					try (Connection cn = Main.serverDb.cn()) {
						items = new TItem(i -> {
							i.deleteFlag = false;
							i.dir = dir.getText();
						}).selectAll(cn, TItem.class);
					}
					List<String> already = new ArrayList<>();

					for (TItem item : items) {
						if (Utils.nvl(item.path).isEmpty()) {
							continue;
						}
						Path old = Path.of(table.product.getItemPathFromAlias(Utils.nvl(event.old, item.dir), item.path));
						Path cur = Path.of(table.product.getItemPathFromAlias(Utils.nvl(alias.getText(), item.dir), item.path));
						if (!old.toFile().exists()) {
							continue;
						}
						if (cur.toFile().exists()) {
							already.add(old.toString());
						} else {
							Files.createDirectories(cur.getParent());
							Files.move(old, cur);
							table.root.deleteEmptyDir(old.toString());
						}
					}
					if (!already.isEmpty()) {
						String filePath = String.join(System.lineSeparator(), already);
						message.warn("次のファイルは移動先に既にファイルが存在するため、移動できませんでした。" + System.lineSeparator() + System.lineSeparator() + filePath, filePath);
					}
					return CheckAfter.success;

				} catch (Exception e) {
					message.error(e);
					return CheckAfter.undo;
				}
			};

			event.setCheckError(fixPath);

			// Saves every row of the table, not just this one, in one committed transaction once
			// the text has changed.
			event.setAfterChangedText(c -> {
				try (Connection cn = Main.serverDb.cn()) {
					table.save(cn);
					cn.commit();
				} catch (Exception e) {
					message.error(e);
				}
			});
			FxUtils.setOnKeyMove(KeyCode.ENTER, base, alias);

			selectDir.setOnAction(a -> {
				// The picker needs an existing product folder, because it starts inside that
				// folder and the chosen path must lie below it.
				if (Utils.nvl(table.product.getPath()).isEmpty()) {
					message.warn("作品のフォルダパスが設定されていません。");
					return;
				}
				File root = new File(table.product.getPath());
				if (!root.exists()) {
					message.warn("作品のフォルダがありません。");
					return;
				}
				DirectoryChooser dialog = new DirectoryChooser();
				dialog.setTitle("素材ファイルのコピー先フォルダを選択してください。");
				String path = table.product.getPath();
				if (!Utils.nvl(alias.getText()).isEmpty()) {
					// The platform's separator builds the chooser's start folder; the alias itself is
					// stored with forward slashes.
					path += File.separator + alias.getText();
				}
				if (new File(path).exists()) {
					dialog.setInitialDirectory(new File(path));
				} else {
					dialog.setInitialDirectory(root);
				}
				File selected = dialog.showDialog(table.stage);
				if (selected == null) {
					return;
				}

				// The separator suffix rejects both the product folder itself and sibling folders
				// that share its prefix, such as C:\work2 when the product folder is C:\work.
				if (!selected.getPath().startsWith(table.product.getPath() + File.separator)) {
					message.warn("作品フォルダの中のフォルダを選択してください。");
					return;
				}
				// Example: product folder C:\work and selection C:\work\img\bg give the relative
				// alias img/bg.
				alias.setText(selected.getPath().substring(table.product.getPath().length() + 1).replace("\\", "/"));

				// Runs the move at once for the picked folder; the returned CheckAfter is
				// discarded here.
				fixPath.get();
			});
			RootDir.toolTipSetter(base);
		} catch (Exception e) {
			message.error(e);
		}
	}

	/**
	 * Effective destination used only for the duplicate warning.
	 */
	private String getAliasOrDir() {
		if (Utils.nvl(alias.getText()).isEmpty()) {
			return dir.getText();
		} else {
			return alias.getText();
		}
	}

	@Override
	public void noLongerNew() {
	}

	@Override
	public boolean isSaveTarget() {
		// Every row is written on save, including rows with a blank alias.
		return true;
	}

	@Override
	public MDirAlias getSaveData() {
		// Backslashes become forward slashes before the record is stored, matching the form the
		// folder picker produces.
		initData.alias = Utils.nvl(alias.getText()).replace("\\", "/");
		return initData;
	}

}
