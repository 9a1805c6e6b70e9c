/*
 * Drives the root window through the Fx helpers to check sound playback and the picture and video
 * views of the detail pane. Playback covers the play/stop toggle, the volume, the play dates, the
 * start-time skip, the intro limit, auto play, shuffle and next. setUp writes three tones, a PNG
 * and a short video into "se", then waits for six rows, which are the five files and one more row.
 * The tests read the player state from RootDir fields such as musicPlayer, playDts and selectItem
 * through Fx.call. noErrors then fails any test that left entries in Fx.errors.
 */
package org.draberen.noxplorer.item;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.time.LocalDateTime;

import javafx.scene.control.Button;
import javafx.scene.control.Spinner;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.media.MediaPlayer.Status;
import javafx.util.Duration;

import javax.imageio.ImageIO;

import org.controlsfx.control.ToggleSwitch;
import org.draberen.noxplorer.Fx;
import org.draberen.noxplorer.Main;
import org.draberen.noxplorer.TestRoot;
import org.draberen.noxplorer.db.table.TItem;
import org.draberen.noxplorer.db.table.TLocalItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 6: sound playback and the image view of the detail pane. */
class PlayTest {

	Path root;
	RootDir rootDir;

	@BeforeEach
	void setUp() throws Exception {
		root = TestRoot.create();
		TestRoot.tone(root.resolve("se/a.wav"), 440, 0.4, 0);
		TestRoot.tone(root.resolve("se/b.wav"), 660, 0.4, 0.5);
		// c.wav sorts last among the sounds, so the auto play run below is expected to end on it.
		TestRoot.tone(root.resolve("se/c.wav"), 880, 2, 0);
		var image = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
		ImageIO.write(image, "png", root.resolve("se/d.png").toFile());
		// a second of a test pattern with a tone, H.264 and AAC (made with ffmpeg)
		Files.copy(getClass().getResourceAsStream("/video.mp4"), root.resolve("se/e.mp4"));
		rootDir = Fx.openRoot();
		Fx.waitUntil(() -> rootDir.selectItem != null && rootDir.selectItem.rows.size() == 6);
	}

	@AfterEach
	void noErrors() {
		assertTrue(Fx.errors.isEmpty(), Fx.errors.toString());
	}

	ItemRow row(String path) throws Exception {
		// Matches a row by the text of its path label, and orElseThrow fails the test when no row
		// shows that path.
		return Fx.call(() -> rootDir.selectItem.rows.stream().filter(r -> path.equals(r.path.getText())).findFirst().orElseThrow());
	}

	/** A click: the mouse event that the switch buttons follow, and the button's action. */
	void click(String id) throws Exception {
		Fx.run(() -> {
			var button = (Button) rootDir.scene.lookup("#" + id);
			button.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
				false, false, false, false, true, false, false, false, false, true, null));
			button.fire();
		});
	}

	@Test
	void soundsPlayStopAndFollowEachOther() throws Exception {
		var a = row("a.wav");
		Fx.run(() -> {
			rootDir.selectItem.setFocusRow(a);
			// The volume is set before play is pressed, so the check below shows that a newly made
			// player takes on the current slider value.
			rootDir.playVolume.setValue(0.2);
		});
		click("play");
		Fx.waitUntil(() -> rootDir.musicPlayer != null && rootDir.musicPlayer.getStatus() == Status.PLAYING);
		assertEquals(0.2, Fx.call(() -> rootDir.musicPlayer.getVolume()), 1e-9);
		try (Connection cn = Main.localDb.cn()) {
			// The local database keeps the play date per item id, and a first play of a.wav must
			// add its entry.
			assertNotNull(TLocalItem.getPlayDts(cn).get(a.getId()));
		}
		// A second press on the same button stops playback and clears musicPlayer instead of
		// starting it again.
		click("play");
		assertNull(Fx.call(() -> rootDir.musicPlayer));

		// the leading silence is skipped, and the intro plays on from the sound's start
		try (Connection cn = Main.serverDb.cn()) {
			var b = new TItem(i -> i.path = "b.wav").select(cn, TItem.class);
			// startTime is saved in the server database, and reloadAll is needed for the rows to
			// pick it up. The row for b.wav is looked up only after the reload and the wait for
			// six rows.
			b.startTime = 0.5;
			b.update(cn);
			cn.commit();
		}
		Fx.run(rootDir::reloadAll);
		Fx.waitUntil(() -> rootDir.selectItem.rows.size() == 6);
		var b = row("b.wav");
		Fx.run(() -> {
			rootDir.muteTimeSkip.setSelected(true);
			((Spinner<Integer>) rootDir.scene.lookup("#introTime")).getValueFactory().setValue(1);
			((ToggleSwitch) rootDir.scene.lookup("#introOnly")).setSelected(true);
			rootDir.selectItem.setFocusRow(b);
		});
		click("play");
		Fx.waitUntil(() -> rootDir.musicPlayer.getStatus() == Status.PLAYING);
		// With the skip on, playback starts at the stored 0.5 s. With intro only set to 1 s, it
		// stops at 0.5 + 1 = 1.5 s.
		assertEquals(Duration.seconds(0.5), Fx.call(() -> rootDir.musicPlayer.getStartTime()));
		assertEquals(Duration.seconds(1.5), Fx.call(() -> rootDir.musicPlayer.getStopTime()));
		click("play");
		assertNull(Fx.call(() -> rootDir.musicPlayer));

		// auto play goes on through the sounds, the picture aside, waiting after short sounds
		// (the null sound device plays faster than real time)
		var first = row("a.wav");
		Fx.run(() -> rootDir.selectItem.setFocusRow(first));
		click("auto");
		// The elapsed time is taken from before the play click, so the check of at least 700 ms
		// counts the whole auto run, including its waits.
		long start = System.currentTimeMillis();
		click("play");
		// A null play row marks the end of the run, but musicPlayer still holds the last media,
		// which the next line reads.
		Fx.waitUntil(() -> rootDir.selectItem.getPlayRow() == null);
		assertTrue(System.currentTimeMillis() - start >= 700);
		assertTrue(Fx.call(() -> rootDir.musicPlayer.getMedia().getSource()).endsWith("c.wav"));
		try (Connection cn = Main.localDb.cn()) {
			// Only the three .wav rows get play dates, so the picture and the video were not
			// played in the auto run.
			assertEquals(3, TLocalItem.getPlayDts(cn).size());
		}

		// shuffle plays each sound not played since the start once, then stops
		click("shuffle");
		// The finished auto run left musicPlayer set, so this press only clears it, and the next
		// press starts the shuffle run.
		click("play");
		assertNull(Fx.call(() -> rootDir.musicPlayer));
		// The time is taken before the shuffle starts, so every date written by that run must come
		// after it. Three entries then mean that each sound played exactly once.
		var shuffleStart = LocalDateTime.now();
		click("play");
		Fx.waitUntil(() -> rootDir.selectItem.getPlayRow() == null);
		assertTrue(Fx.call(() -> rootDir.playDts.values().stream().allMatch(d -> d.isAfter(shuffleStart))));
		assertEquals(3, Fx.call(() -> rootDir.playDts.size()));

		// next, with auto play off, ends the play
		click("auto");
		// As after shuffle, the first press clears the leftover player and the second one starts
		// playback with auto play off.
		click("play");
		assertNull(Fx.call(() -> rootDir.musicPlayer));
		click("play");
		Fx.waitUntil(() -> rootDir.musicPlayer.getStatus() == Status.PLAYING);
		click("nextPlay");
		// Fx.messages records the shown message, and the wait ends only once the last-song notice
		// has appeared.
		Fx.waitUntil(() -> Fx.messages.contains("メッセージ: 最後の曲を再生しました。"));
		assertNull(Fx.call(() -> rootDir.musicPlayer));
	}

	@Test
	void theDetailPaneShowsAPictureAndPlaysAVideo() throws Exception {
		var d = row("d.png");
		Fx.run(() -> rootDir.selectItem.setFocusRow(d));
		Fx.waitUntil(() -> ((ImageView) rootDir.scene.lookup("#imageView")).isVisible());
		// 64 is the width of the BufferedImage written in setUp.
		assertEquals(64, Fx.call(() -> ((ImageView) rootDir.scene.lookup("#imageView")).getImage().getWidth()));

		var e = row("e.mp4");
		Fx.run(() -> rootDir.selectItem.setFocusRow(e));
		Fx.waitUntil(() -> rootDir.scene.lookup("#videoView").isVisible() && rootDir.videoPlayer != null);
		assertTrue(Fx.call(() -> rootDir.videoPlayer.getMedia().getSource()).endsWith("e.mp4"));
		// a click on the picture plays it
		// (the null sound device may play it through before a look at its status)
		Fx.waitUntil(() -> rootDir.videoPlayer.getStatus() == Status.READY);
		var played = new java.util.concurrent.atomic.AtomicBoolean();
		Fx.run(() -> {
			rootDir.videoPlayer.statusProperty().addListener((o, before, now) -> played.compareAndSet(false, now == Status.PLAYING));
			rootDir.scene.lookup("#viewPane").fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0,
				MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, false, false, true, null));
		});
		Fx.waitUntil(played::get);
	}
}
