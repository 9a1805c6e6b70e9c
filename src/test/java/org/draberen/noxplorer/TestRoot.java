package org.draberen.noxplorer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.prefs.Preferences;

import org.draberen.common.Utils;
import org.draberen.common.db.SqliteConvertor;
import org.draberen.common.db.SqliteRunner;
import org.draberen.noxplorer.db.table.SConfig;
import org.draberen.noxplorer.item.RootDir;

/**
 * Test helper: a temporary root folder with fresh copies of the template databases, opened the way
 * Main and RootDir.load open them.
 */
public class TestRoot {

	public static Path create() throws Exception {
		Utils.pref = Preferences.userRoot().node("org/draberen/noxplorer/test");
		Utils.pref.clear();
		Main.pref = Utils.pref;
		Path dir = Files.createTempDirectory("noxplorer");
		Path root = Files.createDirectories(dir.resolve("root"));
		Main.localDb = new SqliteRunner(
			new SqliteConvertor(), Main.class.getResourceAsStream("Local.sqlite"), dir.resolve("Local.sqlite"));
		Path hub = Files.createDirectories(root.resolve(RootDir.HUBS_DIR_NAME));
		Main.serverDb = new SqliteRunner(
			new SqliteConvertor(), Main.class.getResourceAsStream("Server.sqlite"), hub.resolve("Server.sqlite"));
		RootDir.addRootDir(root.toString());
		// the user's earlier answer to the "no analyzer here" notice, so no dialog waits for it
		try (var cn = Main.localDb.cn()) {
			SConfig.update(cn, SConfig.Names.audioUnsupportedMsgDisable, "true");
			cn.commit();
		}
		return root;
	}
}
