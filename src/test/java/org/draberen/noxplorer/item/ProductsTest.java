/*
 * Checks the product rows of the product pane, all driven by typing into the rows and by firing
 * their controls. A name typed into the blank row saves a product and makes that row stop being
 * new. The up button changes the stored numbers, and the isSelect box selects a single product,
 * which is kept in SConfig. The context-menu delete removes a product, and the selection stays on
 * the other one. stored reads each TProduct that is not flagged deleted from the server database
 * as "number:name:memo", in the order the select returns.
 */
package org.draberen.noxplorer.item;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.sql.Connection;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.TextField;

import org.draberen.noxplorer.Fx;
import org.draberen.noxplorer.Main;
import org.draberen.noxplorer.TestRoot;
import org.draberen.noxplorer.db.table.SConfig;
import org.draberen.noxplorer.db.table.TProduct;
import org.junit.jupiter.api.Test;

/** Job 7: the product rows (the "使用" copy and the alias dialog are in DialogsTest). */
class ProductsTest {

	/**
	 * Focuses the field, sets the text, then moves the focus to the filter box, so the edit is
	 * left through a change of focus as a user would leave it.
	 */
	void type(ProductRow row, String field, String text) throws Exception {
		Fx.run(() -> {
			TextField f = Fx.node(row.base, field);
			f.requestFocus();
			f.setText(text);
			row.base.getScene().lookup("#filter").requestFocus();
		});
	}

	List<String> stored() throws Exception {
		try (Connection cn = Main.serverDb.cn()) {
			return new TProduct(p -> p.deleteFlag = false).selectAll(cn, TProduct.class).stream()
				.map(p -> p.number + ":" + p.name + ":" + p.memo).toList();
		}
	}

	@Test
	void productRowsAreAddedOrderedSelectedAndDeleted() throws Exception {
		var root = TestRoot.create();
		Files.createDirectories(root.resolve("se"));
		var folder = Files.createDirectories(root.getParent().resolve("game"));
		var rootDir = Fx.openRoot();
		// At the start the table holds one row, the blank one used for adding.
		Fx.waitUntil(() -> rootDir.productTable != null && rootDir.productTable.rows.size() == 1);
		Fx.run(() -> rootDir.accordion.setExpandedPane(rootDir.productPane));
		Thread.sleep(800);
		for (var name : List.of("ゲームA", "ゲームB")) {
			// Each pass picks whichever row is new at that moment, since the row typed into last
			// stops being new once its name is saved.
			var empty = Fx.call(() -> rootDir.productTable.rows.stream().filter(ProductRow::isNew).findFirst().orElseThrow());
			type(empty, "name", name);
			Fx.waitUntil(() -> !empty.isNew());
			type(empty, "memo", name + "のメモ");
		}
		var a = Fx.call(() -> rootDir.productTable.rows.stream().filter(r -> !r.isNew() && r.getNameOrPath().equals("ゲームA")).findFirst().orElseThrow());
		type(a, "path", folder.toString());
		// The wait lets both saves reach the database before the exact list is compared, with the
		// later-added ゲームB numbered 1.
		Fx.waitUntil(() -> stored().size() == 2 && stored().contains("1:ゲームB:ゲームBのメモ"));
		assertEquals(List.of("1:ゲームB:ゲームBのメモ", "2:ゲームA:ゲームAのメモ"), stored());
		try (Connection cn = Main.serverDb.cn()) {
			assertEquals(folder.toString(), new TProduct(p -> p.name = "ゲームA").select(cn, TProduct.class).path);
		}

		Fx.run(() -> ((Button) Fx.node(a.base, "up")).fire());
		// After up on ゲームA, it must hold number 1 in the database.
		Fx.waitUntil(() -> stored().get(0).startsWith("1:ゲームA"));
		// a saved row is selected; a click on another selects that one alone
		var b = Fx.call(() -> rootDir.productTable.rows.stream().filter(r -> r.getNameOrPath().equals("ゲームB")).findFirst().orElseThrow());
		Fx.run(() -> ((javafx.scene.control.CheckBox) Fx.node(b.base, "isSelect")).fire());
		try (Connection cn = Main.localDb.cn()) {
			// The selection goes to the local database, not to the server one that holds the
			// products.
			assertEquals(b.getId(), new SConfig.Data(cn).selectProductId());
		}
		assertEquals(b, Fx.call(() -> rootDir.getSelectProduct().orElseThrow()));
		assertFalse(Fx.call(a::isSelected));

		// The answer is queued before the menu item fires, so the confirmation that the deletion
		// asks for receives "YES".
		Fx.answers.add("YES");
		Fx.run(() -> ((TextField) Fx.node(a.base, "name")).getContextMenu().getItems().stream()
			.filter(m -> "この行を削除".equals(m.getText())).findFirst().orElseThrow().fire());
		Fx.waitUntil(() -> stored().size() == 1);
		// the deletion leaves the selection on the other product
		assertTrue(Fx.call(b::isSelected));
		try (Connection cn = Main.localDb.cn()) {
			assertEquals(b.getId(), new SConfig.Data(cn).selectProductId());
		}
		assertTrue(Fx.errors.isEmpty(), Fx.errors.toString());
	}
}
