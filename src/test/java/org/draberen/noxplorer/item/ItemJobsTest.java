/*
 * Drives the main window through subfolder tabs, row editing, moving, ignoring, trashing, paging,
 * filtering and sorting. setUp writes two generated tones, se/click.wav and se/sub/a.wav, and an
 * empty img folder. The helpers open a chosen tab and wait for a steady row count, read the row
 * paths without the empty entry row, and read or update TItem rows in the server database. Window
 * calls go through Fx.run and Fx.call on the FX thread, while database checks open their own
 * connections. Most checks therefore wait with Fx.waitUntil for background work to land, and
 * noErrors fails any test that leaves a reported error.
 */
package org.draberen.noxplorer.item;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.time.LocalDateTime;
import java.util.List;

import javafx.scene.control.MenuItem;
import javafx.scene.input.Clipboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.draberen.noxplorer.Fx;
import org.draberen.noxplorer.Main;
import org.draberen.noxplorer.TestRoot;
import org.draberen.noxplorer.db.table.MIgnore;
import org.draberen.noxplorer.db.table.SConfig;
import org.draberen.noxplorer.db.table.SFilterLog;
import org.draberen.noxplorer.db.table.TItem;
import org.draberen.noxplorer.db.table.TLocalItem;
import org.draberen.noxplorer.db.table.TProduct;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 2 to 5: subfolder tabs, item rows, search and sort, through the main window. */
class ItemJobsTest {

	Path root;
	RootDir rootDir;

	@BeforeEach
	void setUp() throws Exception {
		root = TestRoot.create();
		TestRoot.tone(root.resolve("se/click.wav"), 880, 0.3, 0);
		TestRoot.tone(root.resolve("se/sub/a.wav"), 220, 1.5, 0);
		Files.createDirectories(root.resolve("img"));
		Fx.errors.clear();
	}

	@AfterEach
	void noErrors() {
		assertTrue(Fx.errors.isEmpty(), Fx.errors.toString());
	}

	void open(String tab, int rows) throws Exception {
		openTab(tab);
		waitRows(rows);
	}

	void openTab(String tab) throws Exception {
		rootDir = Fx.openRoot();
		// The tab is picked by its text; if no tab has that text, nothing is selected and the
		// first shown tab stays.
		Fx.run(() -> rootDir.tabPane.getTabs().stream().filter(t -> t.getText().equals(tab)).findFirst()
			.ifPresent(t -> rootDir.tabPane.getSelectionModel().select(t)));
	}

	void waitRows(int rows) throws Exception {
		// The wait, pause and second wait keep a count that is only passed while rows are still
		// loading from being taken as final.
		Fx.waitUntil(() -> rootDir.selectItem != null && rootDir.selectItem.rows.size() == rows);
		Thread.sleep(200);
		Fx.waitUntil(() -> rootDir.selectItem.rows.size() == rows);
	}

	List<String> paths() throws Exception {
		// The empty entry row is skipped, so paths() lists one fewer than rows.size().
		return Fx.call(() -> rootDir.selectItem.rows.stream().filter(r -> !r.isNew()).map(r -> r.path.getText()).toList());
	}

	ItemRow row(String path) throws Exception {
		// Throws when no row shows the path.
		return Fx.call(() -> rootDir.selectItem.rows.stream().filter(r -> path.equals(r.path.getText())).findFirst().orElseThrow());
	}

	TItem item(String path) throws Exception {
		try (Connection cn = Main.serverDb.cn()) {
			// Matches on path alone, deleted items included, so deleteFlag can be checked after a
			// delete or ignore.
			return new TItem(i -> i.path = path).select(cn, TItem.class);
		}
	}

	void focus(String path) throws Exception {
		var row = row(path);
		Fx.run(() -> rootDir.selectItem.setFocusRow(row));
	}

	/**
	 * Loads the item by path, applies the change, writes it back and commits so that a reload of
	 * the window sees it.
	 */
	void updateItem(String path, java.util.function.Consumer<TItem> change) throws Exception {
		try (Connection cn = Main.serverDb.cn()) {
			var t = new TItem(i -> i.path = path).select(cn, TItem.class);
			change.accept(t);
			t.update(cn);
			cn.commit();
		}
	}

	@Test
	void subfolderTabsAreMadeRenamedTrashedIgnoredOpenedAndRecreated() throws Exception {
		try (Connection cn = Main.serverDb.cn()) {
			// An item in "gone", a folder that does not exist on disk, which gives that name a tab
			// of its own.
			new TItem(i -> {
				i.dir = "gone";
				i.path = "lost.wav";
			}).insert(cn);
			cn.commit();
		}
		try (Connection cn = Main.localDb.cn()) {
			// The stored selectTab value makes the window open on the img tab.
			SConfig.update(cn, SConfig.Names.selectTab, "img");
			cn.commit();
		}
		// img holds no files, so only the empty row is shown.
		open("img", 1);
		// The tabs come in name order with "+" last; "gone" is listed though its folder is missing
		// because an item names it.
		assertEquals(List.of("gone", "img", "se", "+"), Fx.call(() -> rootDir.tabPane.getTabs().stream().map(t -> t.getText()).toList()));
		Fx.menu(rootDir, "このサブフォルダを開く");
		Fx.waitOpened(root.resolve("img"));

		Fx.menu(rootDir, "新しいサブフォルダを作成");
		Fx.waitUntil(() -> RootDir.NEW_DIR_NAME.equals(rootDir.selectItem.name()));
		assertTrue(Files.isDirectory(root.resolve(RootDir.NEW_DIR_NAME)));
		// The "input:" prefix answers the name prompt with the text after it, here bgm.
		Fx.answers.add("input:bgm");
		Fx.menu(rootDir, "このサブフォルダの名前を変更");
		Fx.waitUntil(() -> "bgm".equals(rootDir.selectItem.name()));
		assertTrue(Files.isDirectory(root.resolve("bgm")));

		Fx.answers.add("YES");
		Fx.menu(rootDir, "このサブフォルダを無視するフォルダに設定");
		Fx.waitUntil(() -> rootDir.tabPane.getTabs().stream().noneMatch(t -> t.getText().equals("bgm")));
		try (Connection cn = Main.serverDb.cn()) {
			assertEquals(List.of("bgm"), MIgnore.getPaths(cn));
		}
		Fx.run(rootDir::reloadAll);
		// After the reload, bgm is still kept out of the tabs by its ignore rule.
		assertEquals(List.of("gone", "img", "se", "+"), Fx.call(() -> rootDir.tabPane.getTabs().stream().map(t -> t.getText()).toList()));

		// the tab of rows whose folder is gone asks to make it again
		assertFalse(Files.exists(root.resolve("gone")));
		// The answer for the prompt raised on selecting a tab whose folder is missing, choosing to
		// create the folder.
		Fx.answers.add("フォルダ作成");
		Fx.run(() -> rootDir.tabPane.getSelectionModel().select(0));
		Fx.waitUntil(() -> Files.isDirectory(root.resolve("gone")));

		Fx.run(() -> rootDir.tabPane.getSelectionModel().select(1));
		Fx.waitUntil(() -> "img".equals(rootDir.selectItem.name()));
		Fx.answers.add("YES");
		Fx.menu(rootDir, "このサブフォルダを削除");
		Fx.waitUntil(() -> !Files.exists(root.resolve("img")));
		// The deleted folder is moved into .noxplorer/trash under a name ending in "_img".
		try (var trash = Files.list(root.resolve(".noxplorer/trash"))) {
			assertTrue(trash.anyMatch(p -> p.getFileName().toString().endsWith("_img")));
		}
	}

	@Test
	void rowsAreEditedInTheRowAndInTheDetailPane() throws Exception {
		open("se", 3);
		var click = row("click.wav");
		// setTextWithEvents fires the field's events, so the save runs as it would on typing.
		Fx.run(() -> click.nameFcs.setTextWithEvents("クリック"));
		Fx.waitUntil(() -> "クリック".equals(item("click.wav").name));
		focus("click.wav");
		Fx.waitUntil(() -> "クリック".equals(rootDir.nameFcs.getText()));
		Fx.run(() -> rootDir.descriptionFcs.setTextWithEvents("短い音\n高い"));
		Fx.answers.add("input:Ann");
		// The creator menu's add entry asks for a name, which the queued "input:Ann" supplies.
		Fx.run(() -> click.creator.getItems().stream().filter(m -> "<新しい作者を追加>".equals(m.getText())).findFirst().orElseThrow().fire());
		Fx.waitUntil(() -> List.of("Ann").equals(item("click.wav").creator));
		// The line break in the description is stored as "|": "短い音\n高い" becomes "短い音|高い".
		assertEquals("短い音|高い", item("click.wav").description);
		assertEquals("短い音|高い", Fx.call(() -> click.description.getText()));

		// selection, the path on the clipboard, and a key that moves the focus
		Fx.menu(rootDir, "この行を選択/選択解除");
		Fx.waitUntil(click::isSelected);
		try (Connection cn = Main.localDb.cn()) {
			// The selection is kept in the local database.
			assertEquals(List.of(click.getId()), TLocalItem.getSelectedId(cn));
		}
		Fx.menu(rootDir, "パスのコピー");
		Fx.waitUntil(() -> root.resolve("se/click.wav").toString().equals(Clipboard.getSystemClipboard().getString()));
		// DOWN on the focused row moves the focus to the next row, sub/a.wav.
		Fx.run(() -> click.name.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.DOWN, false, false, false, false)));
		assertEquals("sub/a.wav", Fx.call(() -> rootDir.selectItem.getFocusRow().path.getText()));
	}

	@Test
	void rowsGetAFileAndAreMovedIgnoredAndTrashed() throws Exception {
		Path outside = root.getParent().resolve("new.wav");
		// The source file lies outside the root folder.
		TestRoot.tone(outside, 440, 0.2, 0);
		open("se", 3);
		// the empty row gets a file copied in through the file chooser
		var empty = Fx.call(() -> rootDir.selectItem.rows.get(0));
		Fx.run(() -> rootDir.selectItem.setFocusRow(empty));
		// Row 0 is the empty row; play on it opens a chooser, and the chosen file is copied into
		// the tab's folder.
		Fx.open(empty::play);
		Fx.choose("コピーして追加する素材ファイル", outside);
		Fx.waitUntil(() -> Files.exists(root.resolve("se/new.wav")));
		Fx.waitUntil(() -> item("new.wav") != null);

		focus("sub/a.wav");
		Fx.menu(rootDir, "この行をフォルダ移動");
		Fx.choose("移動先を選択", root.resolve("img"));
		Fx.waitUntil(() -> Files.exists(root.resolve("img/a.wav")));
		assertEquals("img", item("a.wav").dir);
		// After the move, the item's dir is img, and the emptied se/sub folder is removed.
		assertFalse(Files.exists(root.resolve("se/sub")));

		Fx.run(() -> rootDir.tabPane.getSelectionModel().select(1));
		// Back on the se tab, click.wav and new.wav remain besides the empty row.
		waitRows(3);
		// a folder beside the root, its name beginning with the root's, is refused
		focus("click.wav");
		Fx.menu(rootDir, "この行をフォルダ移動");
		// The sibling named after the root plus "x" starts with the root's path text, yet the move
		// is refused and the file stays.
		Fx.choose("移動先を選択", Files.createDirectories(root.resolveSibling(root.getFileName() + "x")));
		Fx.waitUntil(() -> Fx.messages.stream().anyMatch(m -> m.contains("ルートフォルダ外のフォルダには移動できません。")));
		assertTrue(Files.exists(root.resolve("se/click.wav")));
		focus("new.wav");
		Fx.answers.add("YES");
		Fx.menu(rootDir, "この行を無視するファイルに設定");
		Fx.waitUntil(() -> {
			try (Connection cn = Main.serverDb.cn()) {
				return MIgnore.getPaths(cn).equals(List.of("se/new.wav"));
			}
		});
		// Ignoring the file both stores its path as a rule and marks the item deleted.
		assertTrue(item("new.wav").deleteFlag);

		focus("click.wav");
		Fx.answers.add("YES");
		Fx.menu(rootDir, "この行を削除");
		Fx.waitUntil(() -> !Files.exists(root.resolve("se/click.wav")));
		// Deleting moves the file to the trash under a name ending in "_click.wav" and marks the
		// item deleted.
		assertTrue(item("click.wav").deleteFlag);
		try (var trash = Files.list(root.resolve(".noxplorer/trash"))) {
			assertTrue(trash.anyMatch(p -> p.getFileName().toString().endsWith("_click.wav")));
		}
	}

	@Test
	void theDisplayLimitPagesThroughTheRows() throws Exception {
		open("se", 3);
		// The "input:1" answer sets the display limit to one row.
		Fx.answers.add("input:1");
		Fx.menu(rootDir, "一度に表示できるデータ量 : 1000 件");
		waitRows(2);
		// on reaching the limit the program restarts itself to free memory, which it cannot do here
		assertEquals(List.of("click.wav"), paths());
		Fx.menu(rootDir, "次の 1 件を表示");
		// Paging writes an offset command into the filter; with a limit of 1, the second page is
		// "<offset=2>".
		Fx.waitUntil(() -> rootDir.filter.getValue().equals("<offset=2>"));
		waitRows(2);
		assertEquals(List.of("sub/a.wav"), paths());
		// Removing the restart error lets noErrors pass.
		assertTrue(Fx.errors.removeIf(e -> e.contains("メモリ解放のために再起動しようとしましたが、実行ファイルが見つかりませんでした。")));
	}

	@Test
	void aPathTypedIntoTheEmptyRowTakesOverARowNotYetShownAndRepeatsNone() throws Exception {
		// 80 extra files f00 to f79, which with click.wav and sub/a.wav gives 82 items.
		for (int i = 0; i < 80; i++) Files.writeString(root.resolve(String.format("se/f%02d.wav", i)), "x");
		openTab("se");
		Fx.waitUntil(() -> rootDir.selectItem.name().equals("se") && rootDir.selectItem.rows.size() > 5);
		Thread.sleep(2000);
		// After two seconds fewer than 60 rows are shown, so the window has not yet shown every
		// row.
		assertTrue(paths().size() < 60, paths().toString());
		var empty = Fx.call(() -> rootDir.selectItem.rows.get(0));
		// Typing the path of an existing item not yet shown makes the empty row take over that
		// item.
		Fx.run(() -> empty.pathFcs.setTextWithEvents("f70.wav"));
		Fx.waitUntil(() -> !empty.isNew());
		Fx.answers.add("YES");
		// The queued YES confirms selecting all; 83 rows are the 82 items plus the empty row, and
		// 82 distinct paths show f70.wav is not listed twice.
		Fx.run(() -> rootDir.selectItem.selectAll(true));
		waitRows(83);
		assertEquals(82, paths().stream().distinct().count());
	}

	@Test
	void theSearchWordsAndCommandsFilterTheRows() throws Exception {
		// A copy of click.wav inside the product folder makes click.wav count as used by that
		// product.
		Path product = Files.createDirectories(root.getParent().resolve("product/se"));
		Files.copy(root.resolve("se/click.wav"), product.resolve("click.wav"));
		try (Connection cn = Main.serverDb.cn(); Connection local = Main.localDb.cn()) {
			var p = new TProduct(t -> {
				t.path = product.getParent().toString();
				t.number = 1;
			});
			p.insert(cn);
			cn.commit();
			// Storing the product id as selected makes <used> refer to this product.
			SConfig.update(local, SConfig.Names.selectProductId, p.id);
			local.commit();
		}
		open("se", 3);
		try (Connection cn = Main.serverDb.cn()) {
			// lost.wav has no file on disk and is inserted after the window opened; it shows once
			// a filter change reloads the rows.
			new TItem(i -> {
				i.dir = "se";
				i.path = "lost.wav";
				i.name = "なくした音";
				i.creator = new org.draberen.common.db.type.ListString(List.of("Bob"));
				i.tag = new org.draberen.common.db.type.ListString(List.of("big bang"));
			}).insert(cn);
			cn.commit();
		}
		// Status 3 is the status AudioAnalyzeTest sees for a file that could not be analysed, so
		// <audio-error> finds sub/a.wav.
		updateItem("sub/a.wav", t -> t.audioAnalyzeStatus = 3);
		var expected = new java.util.LinkedHashMap<String, List<String>>();
		expected.put("click", List.of("click.wav"));
		expected.put("なくした", List.of("lost.wav"));
		expected.put("sub/a", List.of("sub/a.wav"));
		expected.put("<exist>", List.of("click.wav", "sub/a.wav"));
		expected.put("<not-exist>", List.of("lost.wav"));
		expected.put("<path-only>", List.of("click.wav", "sub/a.wav"));
		expected.put("<used>", List.of("click.wav"));
		expected.put("<audio-error>", List.of("sub/a.wav"));
		expected.put("<creator=Bob>", List.of("lost.wav"));
		expected.put("<tag=big bang>", List.of("lost.wav"));
		// "<exist>" keeps click.wav and sub/a.wav, and "<offset=2>" starts at the second of them.
		expected.put("<exist> <offset=2>", List.of("sub/a.wav"));
		expected.put("", List.of("click.wav", "sub/a.wav", "lost.wav"));
		for (var entry : expected.entrySet()) {
			Fx.run(() -> {
				rootDir.filter.setValue(entry.getKey());
				rootDir.changedFilter();
			});
			try {
				// Expects one extra row for the empty row; a failed wait is reported with the
				// filter text and the paths then shown.
				waitRows(entry.getValue().size() + 1);
			} catch (AssertionError e) {
				fail(entry.getKey() + " " + paths());
			}
			assertEquals(entry.getValue(), paths(), entry.getKey());
		}
		try (Connection cn = Main.localDb.cn()) {
			// Each filter text used is logged, and the latest one heads the filter's drop-down
			// list.
			assertTrue(SFilterLog.getTexts(cn).containsAll(List.of("click", "<used>", "<exist> <offset=2>")));
		}
		assertEquals("<exist> <offset=2>", Fx.call(() -> rootDir.filter.getItems().get(0)));

		// selected rows stay under every filter; <selected-only> shows them alone
		var lost = row("lost.wav");
		Fx.run(() -> lost.setSelected(true));
		Fx.run(() -> {
			rootDir.filter.setValue("<selected-only>");
			rootDir.changedFilter();
		});
		waitRows(2);
		assertEquals(List.of("lost.wav"), paths());

		// a search used again comes first in the stored history
		Thread.sleep(1100);
		Fx.run(() -> {
			rootDir.filter.setValue("click");
			rootDir.changedFilter();
		});
		waitRows(3);
		try (Connection cn = Main.localDb.cn()) {
			assertEquals("click", SFilterLog.getTexts(cn).get(0));
		}

		// a rename into a new subfolder moves the product's copy along
		var click = row("click.wav");
		Fx.answers.add("YES");
		// The queued YES confirms a path change into a new subfolder, which moves the file to
		// se/new and moves the product's copy to new/click.wav.
		Fx.run(() -> click.pathFcs.setTextWithEvents("new/click.wav"));
		Fx.waitUntil(() -> Files.exists(product.resolve("new/click.wav")));
		assertTrue(Files.exists(root.resolve("se/new/click.wav")));
	}

	@Test
	void theEightOrdersSortTheRows() throws Exception {
		// b.wav is added, giving four rows with the empty row.
		Files.writeString(root.resolve("se/b.wav"), "x");
		open("se", 4);
		updateItem("click.wav", t -> {
			t.name = "c";
			t.creator = new org.draberen.common.db.type.ListString(List.of("z"));
			// Worked values: added newest first gives a (1 day), click (2), b (3); shortest first
			// gives a (1), b (5), click (9).
			t.fileInsertDt = LocalDateTime.now().minusDays(2);
			t.endTime = 9;
		});
		updateItem("sub/a.wav", t -> {
			t.name = "a";
			t.creator = new org.draberen.common.db.type.ListString(List.of("y"));
			t.fileInsertDt = LocalDateTime.now().minusDays(1);
			t.endTime = 1;
		});
		updateItem("b.wav", t -> {
			t.name = "b";
			t.creator = new org.draberen.common.db.type.ListString(List.of("x"));
			t.fileInsertDt = LocalDateTime.now().minusDays(3);
			t.endTime = 5;
		});
		Fx.run(rootDir::reloadAll);
		waitRows(4);
		// played: b then click; used by the selected product: a
		rootDir.playDts.put(item("b.wav").id, LocalDateTime.now().minusHours(1));
		rootDir.playDts.put(item("click.wav").id, LocalDateTime.now());
		var expected = new java.util.LinkedHashMap<String, List<String>>();
		expected.put(RootDir.PATH_SORT, List.of("b.wav", "click.wav", "sub/a.wav"));
		// Names a, b, c give a, b, click; creators x, y, z give b, a, click.
		expected.put(RootDir.NAME_SORT, List.of("sub/a.wav", "b.wav", "click.wav"));
		expected.put(RootDir.CREATOR_SORT, List.of("b.wav", "sub/a.wav", "click.wav"));
		expected.put(RootDir.PLAY_SORT, List.of("click.wav", "b.wav", "sub/a.wav"));
		expected.put(RootDir.ADD_SORT, List.of("sub/a.wav", "click.wav", "b.wav"));
		expected.put(RootDir.SHORT_AUDIO_SORT, List.of("sub/a.wav", "b.wav", "click.wav"));
		for (var entry : expected.entrySet()) {
			Fx.run(() -> rootDir.sort.setValue(entry.getKey()));
			// The code waits until the first row matches the expected first path before checking
			// that the whole order has settled.
			Fx.waitUntil(() -> rootDir.selectItem.rows.size() == 4 && rootDir.selectItem.rows.get(1).path.getText().equals(entry.getValue().get(0)));
			waitRows(4);
			assertEquals(entry.getValue(), paths(), entry.getKey());
		}
	}
}
