/*
 * Exercises the settings dialogs reached from the main window's menus: audio weights,
 * copy-destination aliases, ignore rules, URL rules and the help page. setUp builds a root holding
 * se/click.wav and se/sub/a.wav and clears Fx.errors. open() shows the window and waits for its
 * rows, and noErrors fails any test that leaves an error behind. Each test fills dialog fields by
 * id through Fx.node on the FX thread, closes the dialog, and checks what the local or server
 * database stored and what the window does with it.
 */
package org.draberen.noxplorer.item;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;

import org.draberen.noxplorer.Fx;
import org.draberen.noxplorer.Main;
import org.draberen.noxplorer.TestRoot;
import org.draberen.noxplorer.db.table.MAudioWeight;
import org.draberen.noxplorer.db.table.MDirAlias;
import org.draberen.noxplorer.db.table.MIgnore;
import org.draberen.noxplorer.db.table.TItem;
import org.draberen.noxplorer.db.table.TProduct;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DialogsTest {

	Path root;
	RootDir rootDir;

	@BeforeEach
	void setUp() throws Exception {
		root = TestRoot.create();
		Files.createDirectories(root.resolve("se/sub"));
		Files.writeString(root.resolve("se/click.wav"), "x");
		Files.writeString(root.resolve("se/sub/a.wav"), "x");
		// Cleared so an error left by an earlier test cannot fail noErrors here.
		Fx.errors.clear();
	}

	@AfterEach
	void noErrors() {
		assertTrue(Fx.errors.isEmpty(), Fx.errors.toString());
	}

	void open() throws Exception {
		rootDir = Fx.openRoot();
		// Three rows: the two files plus the empty entry row.
		Fx.waitUntil(() -> rootDir.selectItem != null && rootDir.selectItem.rows.size() == 3);
	}

	@Test
	void audioWeightsAreSavedUndoneAndReset() throws Exception {
		open();
		Fx.menu(rootDir, "似ている音声判定の比重設定");
		var w = Fx.window("比重設定");
		TextField endTime = Fx.node(w, "endTime");
		Fx.run(() -> {
			endTime.setText("5");
			((Button) Fx.node(w, "save")).fire();
		});
		// Pressing save writes the weight to the local database at once, before the dialog closes.
		try (Connection cn = Main.localDb.cn()) {
			assertEquals(5, MAudioWeight.select(cn).endTime);
		}
		// Undo sets the field back to 0 even though 5 was saved; the check after closing shows the
		// stored 5 is untouched.
		Fx.run(() -> ((Button) Fx.node(w, "undo")).fire());
		assertEquals("0", Fx.call(endTime::getText));
		Fx.run(() -> {
			endTime.setText("9");
			((Button) Fx.node(w, "reset")).fire();
		});
		// Reset fills the fields with MAudioWeight.getDefault(), which is checked here through
		// mfcc.
		assertEquals(String.valueOf(MAudioWeight.getDefault().mfcc), Fx.call(() -> ((TextField) Fx.node(w, "mfcc")).getText()));
		// The queued answer closes without saving, so the typed 9 and the defaults are discarded
		// and the stored value stays at 5.
		Fx.answers.add("保存せずに終了");
		Fx.close(w);
		try (Connection cn = Main.localDb.cn()) {
			assertEquals(5, MAudioWeight.select(cn).endTime);
		}
	}

	@Test
	void dirAliasesAndFlagsAreSavedAndUsedByTheCopy() throws Exception {
		// The product folder sits beside the root folder, not inside it.
		Path product = Files.createDirectories(root.getParent().resolve("product"));
		try (Connection cn = Main.serverDb.cn()) {
			new TProduct(p -> {
				p.name = "作品";
				p.path = product.toString();
				p.number = 1;
			}).insert(cn);
			cn.commit();
		}
		open();
		// The first product row that is not the new-entry row is the product inserted above.
		var row = Fx.call(() -> rootDir.productTable.rows.stream().filter(r -> !r.isNew()).findFirst().orElseThrow());
		// Ticking isSelect makes this the selected product, whose alias and flag the copy at the
		// end uses.
		Fx.run(() -> ((CheckBox) Fx.node(row.base, "isSelect")).fire());
		Fx.open(() -> ((Button) Fx.node(row.base, "dirAlias")).fire());
		var w = Fx.window("コピー先設定");
		Fx.run(() -> {
			((TextField) Fx.node(Fx.node(w, "rowBox"), "alias")).setText("effects");
			((CheckBox) Fx.node(w, "copySubDirUnder")).setSelected(true);
		});
		// a folder beside the product folder, its name beginning with the product's, is refused
		Path beside = Files.createDirectories(root.getParent().resolve("product2"));
		Fx.open(() -> ((Button) Fx.node(Fx.node(w, "rowBox"), "selectDir")).fire());
		Fx.choose("素材ファイルのコピー先フォルダを選択してください。", beside);
		Fx.waitUntil(() -> Fx.messages.stream().anyMatch(m -> m.contains("作品フォルダの中のフォルダを選択してください。")));
		// The refused folder leaves the alias text as it was typed.
		assertEquals("effects", Fx.call(() -> ((TextField) Fx.node(Fx.node(w, "rowBox"), "alias")).getText()));
		Fx.close(w);
		// Closing the dialog has stored both the alias and copySubDirUnder in the server database.
		try (Connection cn = Main.serverDb.cn()) {
			assertEquals("effects", MDirAlias.selectAll(cn, row.getId()).get(0).alias);
			assertTrue(new TProduct(p -> p.id = row.getId()).select(cn, TProduct.class).copySubDirUnder);
		}
		var item = Fx.call(() -> rootDir.selectItem.rows.stream().filter(r -> "sub/a.wav".equals(r.path.getText())).findFirst().orElseThrow());
		// Marking sub/a.wav as used copies it into the product folder, where it lands at
		// effects/a.wav.
		Fx.run(() -> item.used.setSelected(true));
		assertTrue(Files.exists(product.resolve("effects/a.wav")));
	}

	@Test
	void anIgnoreRuleHidesItsFilesOnReload() throws Exception {
		open();
		Fx.menu(rootDir, "無視するファイルの設定");
		var w = Fx.window("無視するファイル");
		TextField path = Fx.node(Fx.node(w, "rowBox"), "path");
		Fx.run(() -> {
			path.requestFocus();
			path.setText("se/sub/*");
		});
		Fx.answers.add("YES");
		Fx.run(() -> ((Node) Fx.node(w, "base")).requestFocus());
		Fx.close(w);
		// sub/a.wav is hidden by the rule, leaving the empty row and click.wav.
		Fx.waitUntil(() -> rootDir.selectItem.rows.size() == 2);
		assertEquals("click.wav", Fx.call(() -> rootDir.selectItem.rows.get(1).path.getText()));
		try (Connection cn = Main.serverDb.cn()) {
			assertEquals(List.of("se" + File.separator + "sub" + File.separator + "*"), MIgnore.getPaths(cn));
		}
	}

	@Test
	void aUrlRuleFillsARowAndTheLiveTestShowsTheSameValues() throws Exception {
		// Port 0 lets the system pick a free port on the loopback address; every request path gets
		// the same page.
		var server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			// The h1 gives the name (with &amp; decoded), class c gives the creator, class t gives
			// the tags, and dt/dd give the description.
			byte[] page = """
				<html><body><h1>Click &amp; Pop</h1><span class="c">Ann</span><a class="t">se</a><a class="t">ui</a>
				<dl><dt>Size</dt><dd>10KB</dd></dl></body></html>""".getBytes(StandardCharsets.UTF_8);
			x.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
			x.sendResponseHeaders(200, page.length);
			x.getResponseBody().write(page);
			x.close();
		});
		server.start();
		try {
			String site = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			open();
			Fx.menu(rootDir, "URLからのデータ取得設定");
			var w = Fx.window("URL");
			var row = Fx.node(w, "rowBox");
			// Each field of the rule row gets its CSS selector or the site URL, focusing the field
			// first as a user would.
			for (var field : List.of("url", "name", "creator", "tag", "description1", "description2")) {
				String value = Map.of("url", site, "name", "h1", "creator", ".c", "tag", ".t", "description1", "dt", "description2", "dd").get(field);
				Fx.run(() -> {
					TextField f = Fx.node(row, field);
					f.requestFocus();
					f.setText(value);
				});
			}
			// The test row applies the rule to site + "item" straight away, without saving.
			Fx.run(() -> {
				((TextField) Fx.node(Fx.node(w, "testRow"), "url")).setText(site + "item");
				((Button) Fx.node(Fx.node(w, "testRow"), "reload")).fire();
			});
			assertEquals("Click & Pop", Fx.call(() -> ((TextField) Fx.node(Fx.node(w, "testRow"), "name")).getText()));
			// Several matches are shown joined by ", ", while the item stores them as a list.
			assertEquals("se, ui", Fx.call(() -> ((TextField) Fx.node(Fx.node(w, "testRow"), "tag")).getText()));
			Fx.close(w);
			var item = Fx.call(() -> rootDir.selectItem.rows.get(1));
			Fx.run(() -> {
				rootDir.selectItem.setFocusRow(item);
				item.url.setText(site + "item");
			});
			Fx.menu(rootDir, "URLからデータ取得");
			Fx.waitUntil(() -> "Click & Pop".equals(item.name.getText()));
			try (Connection cn = Main.serverDb.cn()) {
				var t = new TItem(i -> i.id = item.getId()).select(cn, TItem.class);
				assertEquals("Click & Pop", t.name);
				assertEquals(List.of("Ann"), t.creator);
				assertEquals(List.of("se", "ui"), t.tag);
				// The dt and dd texts are stored joined by "|".
				assertEquals("Size|10KB", t.description);
			}
		} finally {
			// Stopped in finally, so the server is shut down even when an assertion fails.
			server.stop(0);
		}
	}

	@Test
	void helpOpensTheShippedPage() throws Exception {
		open();
		Fx.menu(rootDir, "ヘルプ");
		// A relative path, so it resolves against the working directory.
		Fx.waitOpened(Path.of("app/NoxplorerHelp.html"));
	}
}
