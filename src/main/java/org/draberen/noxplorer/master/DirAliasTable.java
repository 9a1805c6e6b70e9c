/*
 * Shows a modal dialog listing each subfolder's copy destination for one product, plus two
 * product-wide copy options. The static show method first makes the stored MDirAlias records match
 * the current subfolder tabs. It then loads the FXML with a new instance as controller. initialize
 * fills the rows, wires the checkboxes and registers a close handler. DirAliasRow instances reach
 * back into this table for its rows, stage, root and product. The close handler saves everything
 * and refreshes the product's cached aliases before control returns to the caller of show.
 */
package org.draberen.noxplorer.master;

import java.net.URL;
import java.sql.Connection;
import java.util.Comparator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.draberen.common.Utils;
import org.draberen.common.fx.FxUtils;
import org.draberen.common.fx.Message;
import org.draberen.common.fx.VBoxTable;
import org.draberen.noxplorer.Main;
import org.draberen.noxplorer.db.table.MDirAlias;
import org.draberen.noxplorer.db.table.TItem;
import org.draberen.noxplorer.item.ProductRow;
import org.draberen.noxplorer.item.RootDir;

public class DirAliasTable extends VBoxTable<MDirAlias, DirAliasRow> implements Initializable {

	@FXML
	private AnchorPane base;
	@FXML
	private CheckBox copySubDirUnder;
	@FXML
	private CheckBox ignoreExtensionDiff;
	@FXML
	private VBox header;
	@FXML
	private VBox rowBox;
	@FXML
	private ScrollPane scroll;

	@Override
	protected Class<MDirAlias> getTableClass() {
		return MDirAlias.class;
	}

	final Message message = Main.message;

	public final Stage stage;
	public final RootDir root;
	public final ProductRow product;

	/**
	 * Private so that instances are made only by show, which passes the dialog's own stage.
	 */
	private DirAliasTable(Stage stage, RootDir root, ProductRow product) {
		this.stage = stage;
		this.root = root;
		this.product = product;
	}

	public static void show(Stage stage, RootDir root, ProductRow product) {
		try {
			try (Connection cn = Main.serverDb.cn()) {
				// Subfolder names come from the tab titles; the tab titled "+" is left out.
				List<String> dirs = root.tabPane.getTabs().stream().map(Tab::getText).filter(t -> !t.equals("+")).toList();
				// Each subfolder gets a record if it has none, and records whose subfolder no
				// longer has a tab are removed, so the rows loaded later match the tabs one to
				// one. Both steps commit together.
				for (String dir : dirs) {
					MDirAlias dirAlias = new MDirAlias(dt -> {
						dt.productId = product.getId();
						dt.dir = dir;
					});
					if (!dirAlias.exists(cn)) {
						dirAlias.insert(cn);
					}
				}
				for (MDirAlias dirAlias : MDirAlias.selectAll(cn, product.getId())) {
					if (!dirs.contains(dirAlias.dir)) {
						dirAlias.delete(cn);
					}
				}
				cn.commit();
			}

			Stage dialog = new Stage();

			FXMLLoader loader = new FXMLLoader(DirAliasTable.class.getResource("DirAliasTable.fxml"));
			loader.setController(new DirAliasTable(dialog, root, product));
			dialog.setTitle(Utils.appPrp.getString("appName") + " - 素材ファイルコピー先設定");
			dialog.setScene(new Scene(loader.load()));
			dialog.setMinWidth(150.0);
			dialog.setMinHeight(150.0);
			FxUtils.loadWindowSize(Main.localDb, dialog, DirAliasTable.class.getName(), 20);

			// Centring on the owner is applied only when the restored window state is not
			// maximized.
			if (!dialog.isMaximized()) {
				FxUtils.setCenter(stage, dialog);
			}

			dialog.initModality(Modality.APPLICATION_MODAL);
			// Blocks until the dialog closes, by which point the close handler has run its save.
			dialog.showAndWait();
		} catch (Exception e) {
			Main.message.error(e);
		}
	}

	@Override
	public void initialize(URL url, ResourceBundle resourceBundle) {
		try {
			// Each row is built with a reference to this table, and only this product's records
			// are selected.
			setTableProperties(rowBox, scroll, () -> new DirAliasRow(this));
			setWhere(new MDirAlias(i -> i.productId = product.getId()));

			try (Connection cn = Main.serverDb.cn()) {
				selectAll(cn);
			}
			FxUtils.setScrollUnit(scroll);

			// A row instance used only to lay out the header captions.
			new DirAliasRow(this).setHeader(header, "サブフォルダ名", "素材ファイルコピー先");

			copySubDirUnder.setSelected(product.isCopySubDirUnder());
			ignoreExtensionDiff.setSelected(product.isIgnoreExtensionDiff());
			// Shared by both checkboxes. The two flags are written to the product record and
			// committed first. The duplicate check runs only when at least one flag is on.
			Runnable subDirCheckBoxChanged = () -> {
				try {
					product.initData.copySubDirUnder = copySubDirUnder.isSelected();
					product.initData.ignoreExtensionDiff = ignoreExtensionDiff.isSelected();
					try (Connection cn = Main.serverDb.cn()) {
						product.initData.update(cn);
						cn.commit();
					}
					if (copySubDirUnder.isSelected() || ignoreExtensionDiff.isSelected()) {
						Set<String> duplicates;
						try (Connection cn = Main.serverDb.cn()) {
							// Keys join dir and path with " : " when subfolders are copied
							// underneath and with "/" otherwise. For example, dir bg with path
							// a.png becomes bg : a.png or bg/a.png. The duplicates found are
							// sorted into the warning text.
							duplicates = Utils.getDuplicate(TItem.getDuplicationCheckList(cn, null, copySubDirUnder.isSelected(), ignoreExtensionDiff.isSelected()).stream().map(i -> i.dir + (copySubDirUnder.isSelected() ? " : " : "/") + i.path).toList());
						}
						if (!duplicates.isEmpty()) {
							String ignored = String.join("\n", duplicates.stream().sorted(Comparator.naturalOrder()).toList());
							message.warn("ファイル名が重複している素材があります。\nこれらの素材を作品フォルダへコピーする際、不具合が起こる可能性があります。\n\n" + ignored, ignored);
						}
					}
				} catch (Exception e) {
					message.error(e);
				}
			};
			copySubDirUnder.selectedProperty().addListener((a, b, c) -> {
				subDirCheckBoxChanged.run();
			});
			ignoreExtensionDiff.selectedProperty().addListener((a, b, c) -> {
				subDirCheckBoxChanged.run();
			});

			base.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
				if (e.getCode() == KeyCode.ESCAPE) {
					FxUtils.close(stage);
				}
			});

			// The handler returns true even after an error, so closing is never blocked. On
			// success the product's aliases are reloaded from the database, and the product is
			// selected again through setSelected and selectAfter.
			FxUtils.addCloseRequestEvents(stage, 1, true, () -> {
				try {
					try (Connection cn = Main.serverDb.cn()) {
						save(cn);
						cn.commit();
						product.mDirAliases = MDirAlias.selectAll(cn, product.getId());
						product.setSelected(true);
						product.selectAfter();
						return true;
					}
				} catch (Exception e) {
					message.error(e);
					return true;
				}
			});
		} catch (Exception e) {
			message.error(e);
		}
	}

}
