/*
 * Checks that window and play settings survive a restart, and that an empty entry for the display
 * limit keeps 1000. It checks that an edit lock file written under another user name keeps edit
 * mode off, and that switching edit mode writes and removes that file. It checks that a new root
 * folder can be opened and the recent one opened again from the menu. A second Fx.openRoot call
 * stands for the next start of the program, and each test begins with a fresh TestRoot.
 */
package org.draberen.noxplorer.item;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.MenuButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.TabPane;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;

import org.controlsfx.control.ToggleSwitch;
import org.draberen.common.db.table.SWindow;
import org.draberen.noxplorer.Fx;
import org.draberen.noxplorer.Main;
import org.draberen.noxplorer.TestRoot;
import org.draberen.noxplorer.db.table.SConfig;
import org.junit.jupiter.api.Test;

/** Jobs 11, 12 and 14: settings kept in SConfig and SWindow, other roots, the edit lock. */
class SettingsRootsTest {

	/**
	 * Fires only the mouse click, not the button's action, which is enough for the switches that
	 * follow the mouse event.
	 */
	static void mouseClick(RootDir rootDir, String id) throws Exception {
		Fx.run(() -> rootDir.scene.lookup("#" + id).fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0,
			MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, false, false, true, null)));
	}

	/**
	 * The cast fails the test if the item found by its text is not a check menu item.
	 */
	static CheckMenuItem menuCheck(RootDir rootDir, String text) throws Exception {
		return Fx.call(() -> (CheckMenuItem) ((MenuButton) rootDir.scene.lookup("#menu")).getItems().stream()
			.filter(m -> text.equals(m.getText())).findFirst().orElseThrow());
	}

	@Test
	void settingsAreKeptAndComeBackAtTheNextStart() throws Exception {
		var root = TestRoot.create();
		Files.createDirectories(root.resolve("img"));
		Files.createDirectories(root.resolve("se"));
		var first = Fx.openRoot();
		Fx.run(() -> {
			first.doubleClickPlay.setSelected(false);
			first.tripleClickSimplePlay.setSelected(true);
			first.deleteEmptyDir.setSelected(false);
			first.muteTimeSkip.setSelected(true);
			first.shortSoundDelay.setSelected(false);
			first.playVolume.setValue(0.3);
			first.sort.setValue(RootDir.PATH_SORT);
			((Spinner<Integer>) first.scene.lookup("#introTime")).getValueFactory().setValue(7);
			((ToggleSwitch) first.scene.lookup("#introOnly")).setSelected(true);
			// Index 1 is the "se" tab, since the tabs come in name order after img.
			first.tabPane.getSelectionModel().select(1);
			first.accordion.setExpandedPane(first.detailPane);
		});
		var editModeStart = menuCheck(first, "起動時、編集モードで開く");
		// Turning off edit mode at start is what makes the reopened window come up not editable.
		Fx.run(() -> editModeStart.setSelected(false));
		mouseClick(first, "shuffle");
		mouseClick(first, "auto");
		Fx.run(() -> first.stage.setWidth(900));
		Fx.close(first.stage);
		// The window width is kept in SWindow under the RootDir class name and must be written by
		// the time the stage has closed.
		try (Connection cn = Main.localDb.cn()) {
			assertEquals(900, new SWindow(w -> w.name = RootDir.class.getName()).select(cn, SWindow.class).windowWidth);
		}

		var again = Fx.openRoot();
		assertFalse(Fx.call(again::editable));
		assertFalse(Fx.call(again.doubleClickPlay::isSelected));
		assertTrue(Fx.call(again.tripleClickSimplePlay::isSelected));
		assertFalse(Fx.call(again.deleteEmptyDir::isSelected));
		assertTrue(Fx.call(again.muteTimeSkip::isSelected));
		assertFalse(Fx.call(again.shortSoundDelay::isSelected));
		assertEquals(0.3, Fx.call(again.playVolume::getValue), 1e-9);
		assertEquals(RootDir.PATH_SORT, Fx.call(again.sort::getValue));
		assertEquals(7, Fx.call(() -> ((Spinner<Integer>) again.scene.lookup("#introTime")).getValue()));
		assertTrue(Fx.call(() -> ((ToggleSwitch) again.scene.lookup("#introOnly")).isSelected()));
		assertEquals("se", Fx.call(() -> again.tabPane.getSelectionModel().getSelectedItem().getText()));
		assertEquals(again.detailPane, Fx.call(again.accordion::getExpandedPane));
		assertEquals(900, Fx.call(again.stage::getWidth));
		// shuffle and auto were switched by mouse clicks, and the check here reads them back from
		// SConfig rather than from the window.
		try (Connection cn = Main.localDb.cn()) {
			var config = new SConfig.Data(cn);
			assertTrue(config.shuffle());
			assertTrue(config.auto());
		}
		assertTrue(Fx.errors.isEmpty(), Fx.errors.toString());
	}

	@Test
	void anEmptyDisplayLimitKeeps1000AndTheNextStartShowsTheRows() throws Exception {
		var root = TestRoot.create();
		Files.createDirectories(root.resolve("se"));
		Files.writeString(root.resolve("se/click.wav"), "x");
		var first = Fx.openRoot("input:");
		Fx.menu(first, "一度に表示できるデータ量 : 1000 件");
		// The wait ends once the queued answers are used up and only the main window is left, so
		// the limit dialog has closed before the restart.
		Fx.waitUntil(() -> Fx.answers.isEmpty() && Window.getWindows().size() == 1);
		var again = Fx.openRoot();
		// Two rows are click.wav and one more, so the rows are shown again after the restart.
		Fx.waitUntil(() -> again.selectItem != null && again.selectItem.rows.size() == 2);
		assertTrue(Fx.call(() -> ((MenuButton) again.scene.lookup("#menu")).getItems().stream()
			.anyMatch(m -> "一度に表示できるデータ量 : 1000 件".equals(m.getText()))));
		assertTrue(Fx.errors.isEmpty(), Fx.errors.toString());
	}

	@Test
	void theEditLockOfAnotherUserKeepsEditModeOff() throws Exception {
		var root = TestRoot.create();
		Files.createDirectories(root.resolve("se"));
		var lock = root.resolve(".noxplorer/edit.lck");
		// The lock holds a name other than the current user's, which is the case the warning
		// message reports.
		Files.writeString(lock, "someone");
		var rootDir = Fx.openRoot();
		assertFalse(Fx.call(rootDir::editable));
		assertTrue(Fx.messages.stream().anyMatch(m -> m.contains("他のユーザーが編集しているため、編集できません。")));
		// Edit mode stays off in both the window and the server database.
		assertFalse(Main.serverDb.editable);
		Files.delete(lock);
		Fx.run(() -> ((CheckBox) rootDir.scene.lookup("#editMode")).fire());
		assertTrue(Fx.call(rootDir::editable));
		// Turning edit mode on again writes the lock file with the current user name, and turning
		// it off deletes the file.
		assertEquals(System.getProperty("user.name"), Files.readString(lock).trim());
		Fx.run(() -> ((CheckBox) rootDir.scene.lookup("#editMode")).fire());
		assertFalse(Files.exists(lock));
	}

	@Test
	void aNewRootFolderOpensAndTheRecentOneComesBack() throws Exception {
		var root = TestRoot.create();
		Files.createDirectories(root.resolve("se"));
		Path other = Files.createDirectories(root.getParent().resolve("other/bgm"));
		var rootDir = Fx.openRoot();
		var stage = rootDir.stage;
		Fx.menu(rootDir, "新規ルートフォルダ");
		// The chooser is answered with the parent of "other/bgm", so the new root has bgm as its
		// only folder and the first tab must be bgm.
		Fx.choose("素材フォルダか、新しい空のフォルダ", other.getParent());
		Fx.waitUntil(() -> stage.getTitle().equals("Noxplorer - " + other.getParent()));
		// Each root keeps its server database at .noxplorer/Server.sqlite inside it.
		assertEquals(other.getParent().resolve(".noxplorer/Server.sqlite").toString(), Main.serverDb.path);
		assertEquals("bgm", Fx.call(() -> ((TabPane) stage.getScene().lookup("#tabPane")).getTabs().get(0).getText()));
		// The recent root appears as a menu entry named by its path, and the same stage is reused,
		// as its title shows.
		Fx.menu(stage.getScene(), root.toString());
		Fx.waitUntil(() -> stage.getTitle().equals("Noxplorer - " + root));
		assertEquals(root.resolve(".noxplorer/Server.sqlite").toString(), Main.serverDb.path);
		// The root opened last comes first in the recent list.
		assertEquals(java.util.List.of(root.toString(), other.getParent().toString()), RootDir.getRootDirs());
		assertTrue(Fx.errors.isEmpty(), Fx.errors.toString());
	}
}
