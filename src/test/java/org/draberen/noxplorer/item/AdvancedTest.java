/*
 * Drives the main window end to end against a fresh root folder holding se/click.wav and
 * se/pop.wav. It opens the local data folder and backs up both databases. It then exports all
 * data, and separately only the rows the filter leaves, as CSV. Finally it imports those exports,
 * first adding to the stored data and then replacing it. paths() reads the undeleted item paths
 * from the server database after each import. waitRestartRefused consumes the error the refused
 * restart leaves in Fx.errors. The steps must run in this order, since each import reads a folder
 * an earlier export wrote.
 */
package org.draberen.noxplorer.item;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;

import org.draberen.common.Utils;
import org.draberen.noxplorer.Fx;
import org.draberen.noxplorer.Main;
import org.draberen.noxplorer.TestRoot;
import org.draberen.noxplorer.db.table.TItem;
import org.junit.jupiter.api.Test;

/** Job 13: local data folder, database backup, CSV export and import. */
class AdvancedTest {

	/**
	 * Only rows with deleteFlag false are read, so items the replacing import marks as deleted are
	 * not listed; sorting makes the comparison independent of insert order.
	 */
	List<String> paths() throws Exception {
		try (Connection cn = Main.serverDb.cn()) {
			return new TItem(i -> i.deleteFlag = false).selectAll(cn, TItem.class).stream().map(t -> t.path).sorted().toList();
		}
	}

	/** After an import the program restarts itself, which it cannot do here: it says so and closes. */
	void waitRestartRefused() throws Exception {
		// removeIf both tests for the message and deletes it, so the wait ends once the error has
		// appeared and the closing Fx.errors.isEmpty check is not tripped by it.
		Fx.waitUntil(() -> Fx.errors.removeIf(e -> e.contains("アプリケーションを再起動しようとしましたが、実行ファイルが見つかりませんでした。")));
	}

	@Test
	void dataIsBackedUpExportedAndImported() throws Exception {
		var root = TestRoot.create();
		Files.createDirectories(root.resolve("se"));
		Files.writeString(root.resolve("se/click.wav"), "x");
		Files.writeString(root.resolve("se/pop.wav"), "x");
		var rootDir = Fx.openRoot();
		// Three rows: the two sound files plus the empty entry row at index 0.
		Fx.waitUntil(() -> rootDir.selectItem != null && rootDir.selectItem.rows.size() == 3);

		Fx.menu(rootDir, "ローカルデータフォルダを開く");
		Fx.waitOpened(Path.of(Utils.getAppData()));
		Fx.menu(rootDir, "データベースバックアップ");
		Fx.waitOpened(root.resolve(".noxplorer"));
		try (var files = Files.list(Path.of(Main.serverDb.path).getParent())) {
			// The server backup is named "Server_", then a date in the form dddd-dd-dd, more text
			// and ".sqlite"; the local one only has to start with "Local_".
			assertTrue(files.anyMatch(p -> p.getFileName().toString().matches("Server_\\d{4}-\\d\\d-\\d\\d-.*\\.sqlite")));
		}
		try (var files = Files.list(Path.of(Main.localDb.path).getParent())) {
			assertTrue(files.anyMatch(p -> p.getFileName().toString().startsWith("Local_")));
		}

		Path all = Files.createDirectories(root.getParent().resolve("all"));
		Fx.menu(rootDir, "すべてのデータをエクスポート");
		Fx.choose("データの出力先", all);
		Fx.waitUntil(() -> Files.exists(all.resolve("Noxplorer Data/TLocalItem.csv")));
		try (var files = Files.list(all.resolve("Noxplorer Data"))) {
			// The wait on TLocalItem.csv comes first so the files are not counted before the
			// export has written that far; the full export holds nine files.
			assertEquals(9, files.count());
		}

		Fx.run(() -> rootDir.filter.setValue("pop"));
		Path shown = Files.createDirectories(root.getParent().resolve("shown"));
		Fx.menu(rootDir, "表示している素材データのみエクスポート");
		Fx.choose("データの出力先", shown);
		Fx.waitUntil(() -> Files.exists(shown.resolve("Noxplorer Data/TItem.csv")));
		// With the filter "pop" only pop.wav is shown, and the shown-only export of TItem holds
		// two lines.
		assertEquals(2, Files.readAllLines(shown.resolve("Noxplorer Data/TItem.csv")).size());

		// added: the shown row comes in again beside the one there, under a path of its own
		Fx.answers.add("バックアップせずに続行");
		Fx.menu(rootDir, "データインポート 既存データへ追加");
		Fx.choose("取り込むCSVファイル", shown.resolve("Noxplorer Data"));
		waitRestartRefused();
		assertTrue(Fx.messages.contains("メッセージ: 1件のデータを取り込みました。"));
		assertEquals(List.of("click.wav", "pop (2).wav", "pop.wav"), paths());

		// replaced: what the full export held, and nothing else
		var again = Fx.openRoot();
		Fx.answers.add("バックアップせずに続行");
		Fx.menu(again, "データインポート 既存データ削除・入れ替え");
		Fx.choose("取り込むCSVファイル", all.resolve("Noxplorer Data"));
		waitRestartRefused();
		// Replacing brings back just the two exported paths, so "pop (2).wav" from the adding
		// import is gone.
		assertEquals(List.of("click.wav", "pop.wav"), paths());
		assertTrue(Fx.errors.isEmpty(), Fx.errors.toString());
	}
}
