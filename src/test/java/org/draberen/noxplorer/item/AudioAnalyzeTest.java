/*
 * Checks background audio analysis through the main window. Two generated tones and a file that is
 * not a sound are placed in the root. The test waits until the analysis task has stopped and no
 * item is left waiting. It reads stored results through item() and focuses rows found with row().
 * It then runs the similarity search and its two feedback menu items, reanalyzes one file and
 * filters for analysis errors. Each step reads state that earlier steps left in the server
 * database and the open window, so the order matters.
 */
package org.draberen.noxplorer.item;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;

import javafx.scene.control.TextField;

import org.draberen.noxplorer.Fx;
import org.draberen.noxplorer.Main;
import org.draberen.noxplorer.TestRoot;
import org.draberen.noxplorer.db.table.TItem;
import org.junit.jupiter.api.Test;

/** Runs with the analyzer stand-in (stubs/audio-analyzer) named by audioAnalyzer, see pom.xml. */
class AudioAnalyzeTest {

	/**
	 * Matching on path with deleteFlag false keeps a deleted item with the same path from being
	 * picked.
	 */
	TItem item(String path) throws Exception {
		try (Connection cn = Main.serverDb.cn()) {
			return new TItem(i -> {
				i.path = path;
				i.deleteFlag = false;
			}).select(cn, TItem.class);
		}
	}

	ItemRow row(RootDir rootDir, String path) throws Exception {
		// Runs on the FX thread through Fx.call and gives null, not an exception, when no row
		// shows the path.
		return Fx.call(() -> rootDir.selectItem.rows.stream().filter(r -> path.equals(r.path.getText())).findFirst().orElse(null));
	}

	void waitAnalyzed(RootDir rootDir) throws Exception {
		Fx.waitUntil(() -> {
			try (Connection cn = Main.serverDb.cn()) {
				// Done means the analysis task is not running and no item still has status 1, the
				// status setIfCanAnalyze gives to a sound path that waits for analysis.
				return !rootDir.audioAnalyze.isRunning() && !new TItem(i -> i.audioAnalyzeStatus = 1).exists(cn);
			}
		});
	}

	@Test
	void newSoundsAreAnalyzedInTheBackgroundAndSearchedBySimilarity() throws Exception {
		var root = TestRoot.create();
		Files.createDirectories(root.resolve("se"));
		TestRoot.tone(root.resolve("se/low.wav"), 220, 1.0, 0);
		TestRoot.tone(root.resolve("se/high.wav"), 1760, 0.5, 0);
		Files.writeString(root.resolve("se/broken.wav"), "not a sound");
		var rootDir = Fx.openRoot();
		// Four rows: the three files plus the empty entry row.
		Fx.waitUntil(() -> rootDir.selectItem != null && rootDir.selectItem.rows.size() == 4);
		waitAnalyzed(rootDir);
		// broken.wav ends at status 3, while both tones reach 2.
		assertEquals(3, item("broken.wav").audioAnalyzeStatus);
		var low = item("low.wav");
		assertEquals(2, low.audioAnalyzeStatus);
		// The one-second 220 Hz tone gives a pitch within 5 of 220 and an endTime of 1.
		assertEquals(220, low.pitch, 5);
		assertEquals(1, low.endTime);
		assertEquals(2, item("high.wav").audioAnalyzeStatus);
		// The raw result stays on disk as a YAML file named by the item id under
		// .noxplorer/audio_analyze.
		assertTrue(Files.exists(root.resolve(".noxplorer/audio_analyze/" + low.id + ".yaml")));

		// after a reload the detail pane shows the values of the focused row
		Fx.run(rootDir::reloadAll);
		Fx.waitUntil(() -> rootDir.selectItem.rows.size() == 4);
		var lowRow = row(rootDir, "low.wav");
		Fx.run(() -> rootDir.selectItem.setFocusRow(lowRow));
		// The pitch field's text starting with "22" shows that low.wav's values reached the detail
		// pane.
		Fx.waitUntil(() -> ((TextField) rootDir.scene.lookup("#pitch")).getText().startsWith("22"));

		Fx.menu(rootDir, "似ている音声を検索");
		// The search switches the sort to SIMILAR_AUDIO_SORT; the rows then come out with the
		// empty row first, the base low.wav next, then high.wav, and the unanalyzed broken.wav
		// last.
		Fx.waitUntil(() -> RootDir.SIMILAR_AUDIO_SORT.equals(rootDir.sort.getValue()) && rootDir.selectItem.rows.size() == 4);
		assertEquals(List.of("", "low.wav", "high.wav", "broken.wav"),
			Fx.call(() -> rootDir.selectItem.rows.stream().map(r -> r.path.getText()).toList()));
		// A higher score means closer to the base, so high.wav ranks below low.wav.
		assertTrue(Audio.getScore(item("high.wav")) < Audio.getScore(low));
		// "似ている" halves the distance of the row, "似ていない" doubles it
		double highScore = Audio.getScore(item("high.wav"));
		var highRow = row(rootDir, "high.wav");
		Fx.run(() -> rootDir.selectItem.setFocusRow(highRow));
		Fx.menu(rootDir, "この音声は似ている");
		// Halving a double is exact, so == can compare the stored score with highScore / 2.
		Fx.waitUntil(() -> Audio.getScore(item("high.wav")) == highScore / 2);
		// The code waits for the list to be back at four rows and fetches the row again instead of
		// reusing highRow.
		Fx.waitUntil(() -> rootDir.selectItem.rows.size() == 4);
		var highAgain = row(rootDir, "high.wav");
		Fx.run(() -> rootDir.selectItem.setFocusRow(highAgain));
		Fx.menu(rootDir, "この音声は似ていない");
		Fx.waitUntil(() -> Audio.getScore(item("high.wav")) == highScore);

		var analyzedAt = low.audioAnalyzeDt;
		// The one-second pause ensures the new audioAnalyzeDt is strictly later than the stored
		// one, even if times are kept to whole seconds.
		Thread.sleep(1000);
		var lowAgain = row(rootDir, "low.wav");
		Fx.run(() -> rootDir.selectItem.setFocusRow(lowAgain));
		Fx.menu(rootDir, "音声解析");
		Fx.waitUntil(() -> item("low.wav").audioAnalyzeDt.isAfter(analyzedAt));
		Fx.menu(rootDir, "音声解析結果ファイルを開く");
		Fx.waitOpened(root.resolve(".noxplorer/audio_analyze/" + low.id + ".yaml"));

		// "音声解析" selected the row, and selected rows show under any filter
		Fx.run(() -> {
			rootDir.selectItem.selectAll(false);
			rootDir.addFilter(RootDir.AUDIO_ERROR_FILTER);
			rootDir.changedFilter();
		});
		// selectAll(false) clears the selection the reanalysis made, so only the empty row and
		// broken.wav match the error filter.
		Fx.waitUntil(() -> rootDir.selectItem.rows.size() == 2 && "broken.wav".equals(rootDir.selectItem.rows.get(1).path.getText()));
		// The count is checked again after a pause, so a count of two that was only passed on the
		// way to another is not taken as the result.
		Thread.sleep(500);
		assertEquals(2, Fx.call(() -> rootDir.selectItem.rows.size()));
		assertTrue(Fx.errors.isEmpty(), Fx.errors.toString());
	}
}
