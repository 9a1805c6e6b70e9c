/*
 * Runs the uninstall menu entry with the answer "ローカルデータ削除" queued. It then checks that the
 * app-data folder is opened, that the preferences node of Utils.pref is gone and that the
 * completion message was shown.
 */
package org.draberen.noxplorer.item;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.prefs.Preferences;

import org.draberen.common.Utils;
import org.draberen.noxplorer.Fx;
import org.draberen.noxplorer.TestRoot;
import org.junit.jupiter.api.Test;

/** Job 15: uninstall off Windows removes the local settings and shows the local data folder. */
class UninstallTest {

	@Test
	void uninstallRemovesTheLocalSettingsAndEnds() throws Exception {
		var root = TestRoot.create();
		Files.createDirectories(root.resolve("se"));
		var rootDir = Fx.openRoot();
		// The node path is read before uninstall, because the node no longer exists afterwards.
		var node = Utils.pref.absolutePath();
		Fx.answers.add("ローカルデータ削除");
		Fx.menu(rootDir, "アンインストール");
		Fx.waitOpened(Path.of(Utils.getAppData()));
		assertFalse(Preferences.userRoot().nodeExists(node));
		assertTrue(Fx.messages.stream().anyMatch(m -> m.contains("レジストリの削除が完了しました。")));
	}
}
