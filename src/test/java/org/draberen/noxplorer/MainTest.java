package org.draberen.noxplorer;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.prefs.Preferences;

import javafx.stage.Stage;

import org.apache.commons.io.FileUtils;
import org.draberen.common.Utils;
import org.draberen.noxplorer.db.table.SLocalProperty;
import org.draberen.noxplorer.db.table.SServerProperty;
import org.draberen.noxplorer.item.RootDir;
import org.junit.jupiter.api.Test;

class MainTest {

	@Test
	void firstStartMakesTheDefaultRootOpensItsDatabasesAndShowsTheWindow() throws Exception {
		// user.home and the preferences lie under target/ (pom.xml): a first start
		FileUtils.deleteDirectory(Path.of(System.getProperty("user.home")).toFile());
		// Clears any remembered root, so Main takes the first-start path.
		Preferences.userNodeForPackage(Main.class).clear();
		// As a start with no command-line arguments.
		var args = Main.class.getDeclaredField("args");
		args.setAccessible(true);
		args.set(null, new String[0]);
		Fx.start();
		// Presses the button with this text in the first-start dialog.
		Fx.answers.add("規定の場所にフォルダを作成");
		Stage stage = Fx.call(() -> {
			var s = new Stage();
			new Main().start(s);
			return s;
		});
		Path root = Path.of(Utils.getAppData(), RootDir.DEF_ROOT_DIR);
		assertTrue(Fx.call(stage::isShowing));
		assertEquals("Noxplorer - " + root, Fx.call(stage::getTitle));
		assertEquals(Path.of(Utils.getAppData(), "Local.sqlite").toString(), Main.localDb.path);
		assertEquals(root.resolve(".noxplorer/Server.sqlite").toString(), Main.serverDb.path);
		// a new folder for the empty root, and the edit lock of this user
		assertTrue(Files.isDirectory(root.resolve(RootDir.NEW_DIR_NAME)));
		// The lock file holds the name of the user who has edit mode.
		assertEquals(System.getProperty("user.name"), Files.readString(root.resolve(".noxplorer/edit.lck")).trim());
		try (Connection cn = Main.localDb.cn()) {
			assertEquals(1.03, new SLocalProperty.Data(cn).version());
		}
		try (Connection cn = Main.serverDb.cn()) {
			assertEquals(1.03, new SServerProperty.Data(cn).version());
		}
		// no analyzer here (audioAnalyzer is unset): edit mode said so once
		assertTrue(Fx.messages.stream().anyMatch(m -> m.contains("この環境では音声解析ができません。")));
		// version info, and the log file of the day
		Fx.menu(stage.getScene(), "バージョン情報");
		Fx.waitUntil(() -> Fx.messages.contains("メッセージ: Noxplorer ver.1.03"));
		// The log file is named by today's date, so this assumes the day did not change during the
		// test.
		var log = Path.of(Utils.getAppData(), "log", Utils.getNow("yyyy-MM-dd") + ".log");
		assertTrue(Files.readString(log).contains("起動完了"));
		// Any SEVERE dialog text during the start fails the test and is printed.
		assertTrue(Fx.errors.isEmpty(), Fx.errors.toString());
	}
}
