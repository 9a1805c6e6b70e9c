/*
 * Checks that ItemTable.FilesGetter lists the files under a tab folder as paths relative to that
 * folder and drops any path that an MIgnore row matches. It also checks that TItem and Utils join
 * folder and file names into paths that exist on disk. setUp builds a fresh root whose "se" tab
 * holds one file at its top and one in a subfolder. walk opens its own server-database connection
 * for each listing, so ignore rows must be committed before the next walk sees them.
 */
package org.draberen.noxplorer.item;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;

import org.draberen.common.Utils;
import org.draberen.common.db.NoChangeThen;
import org.draberen.noxplorer.Main;
import org.draberen.noxplorer.TestRoot;
import org.draberen.noxplorer.db.table.MIgnore;
import org.draberen.noxplorer.db.table.TItem;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PathsTest {

	Path root;
	RootDir rootDir;

	@BeforeEach
	void setUp() throws Exception {
		root = TestRoot.create();
		// The tests here only read rootDir.path(), so the four constructor arguments are left
		// null.
		rootDir = new RootDir(null, null, null, null);
		Files.createDirectories(root.resolve("se/sub"));
		Files.writeString(root.resolve("se/click.wav"), "x");
		Files.writeString(root.resolve("se/sub/a.wav"), "x");
	}

	List<String> walk() throws Exception {
		try (Connection cn = Main.serverDb.cn()) {
			// tab is the absolute tab folder, and the substring removes it plus one separator:
			// "<root>/se/click.wav" becomes "click.wav". The results are sorted so the comparison
			// does not depend on the order of the walk.
			String tab = rootDir.path() + File.separator + "se";
			return ItemTable.FilesGetter.get(cn, rootDir, Path.of(tab)).stream()
				.map(p -> p.toString().substring(tab.length() + 1)).sorted().toList();
		}
	}

	@Test
	void filesGetterGivesRelativePathsAndLeavesOutIgnoredOnes() throws Exception {
		assertEquals(List.of("click.wav", "sub" + File.separator + "a.wav"), walk());
		try (Connection cn = Main.serverDb.cn()) {
			new MIgnore(i -> i.path = "se/sub").upsert(cn, NoChangeThen.throwException);
			cn.commit();
		}
		assertEquals(List.of("click.wav"), walk());
		try (Connection cn = Main.serverDb.cn()) {
			new MIgnore(i -> i.path = "se/*.wav").upsert(cn, NoChangeThen.throwException);
			cn.commit();
		}
		assertEquals(List.of(), walk());
	}

	@Test
	void joinedPathsNameTheFilesOnDisk() {
		var t = new TItem(i -> {
			i.dir = "se";
			i.path = "sub" + File.separator + "a.wav";
		});
		assertTrue(t.existsFile(rootDir.path()));
		assertTrue(new File(t.getFullPath(rootDir)).exists());
		// The suffix goes in before the extension, and the expected value shows the "/" coming
		// back as the platform separator: "se/a.wav" plus " (2)" gives "se<sep>a (2).wav".
		assertEquals("se" + File.separator + "a (2).wav", Utils.getFileNameAdd("se/a.wav", " (2)"));
	}
}
