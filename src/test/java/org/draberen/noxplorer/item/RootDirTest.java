/*
 * Opens a root that has the folders img and se. It checks that the tabs come in name order with a
 * trailing "+" tab. It also checks that selecting se lists its files, including a subfolder file
 * shown with "/", and that each listed file's full path exists on disk.
 */
package org.draberen.noxplorer.item;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.List;

import org.draberen.noxplorer.Fx;
import org.draberen.noxplorer.TestRoot;
import org.junit.jupiter.api.Test;

class RootDirTest {

	@Test
	void startsOnARootAndListsTheFilesOfEachTab() throws Exception {
		var root = TestRoot.create();
		Files.createDirectories(root.resolve("se/sub"));
		Files.createDirectories(root.resolve("img"));
		Files.writeString(root.resolve("se/click.wav"), "x");
		Files.writeString(root.resolve("se/sub/a.wav"), "x");
		var rootDir = Fx.openRoot();
		assertEquals(List.of("img", "se", "+"), Fx.call(() -> rootDir.tabPane.getTabs().stream().map(t -> t.getText()).toList()));
		Fx.run(() -> rootDir.tabPane.getSelectionModel().select(1));
		// Three rows are the two files plus the blank new row, which the next line filters out.
		Fx.waitUntil(() -> rootDir.selectItem.name().equals("se") && rootDir.selectItem.rows.size() == 3);
		var rows = Fx.call(() -> rootDir.selectItem.rows.stream().filter(r -> !r.isNew()).toList());
		// Shown paths use "/" whatever the platform, while the FilesGetter listing in PathsTest
		// uses File.separator.
		assertEquals(List.of("click.wav", "sub/a.wav"), Fx.call(() -> rows.stream().map(r -> r.path.getText()).toList()));
		for (var r : rows) assertTrue(Files.exists(java.nio.file.Path.of(r.getFullPath())));
		assertTrue(Fx.errors.isEmpty(), Fx.errors.toString());
	}
}
