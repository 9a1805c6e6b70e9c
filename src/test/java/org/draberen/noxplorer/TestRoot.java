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
		// Clears what an earlier test left queued, recorded or opened.
		Fx.answers.clear();
		Fx.errors.clear();
		Files.deleteIfExists(Fx.OPENED);
		// A separate preferences node, so the real user's preferences are not touched.
		Utils.pref = Preferences.userRoot().node("org/draberen/noxplorer/test");
		Utils.pref.clear();
		Main.pref = Utils.pref;
		// Each call makes a new temporary folder under target/roots, so tests do not share
		// databases.
		Path dir = Files.createTempDirectory(Files.createDirectories(Path.of("target/roots")).toAbsolutePath(), "root");
		Path root = Files.createDirectories(dir.resolve("root"));
		Main.localDb = new SqliteRunner(
			new SqliteConvertor(), Main.class.getResourceAsStream("Local.sqlite"), dir.resolve("Local.sqlite"));
		Path hub = Files.createDirectories(root.resolve(RootDir.HUBS_DIR_NAME));
		// The server database goes in the hubs folder of the root, beside the audio results.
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

	/** Writes a 16-bit mono 44.1 kHz WAVE file of a sine tone, after the given silence. */
	public static void tone(Path file, double hz, double seconds, double silence) throws Exception {
		// Samples at 44100 Hz: a 1 s tone after 0.5 s of silence gives n = 44100 and start =
		// 22050, which is 132300 data bytes and a 132344-byte file.
		int n = (int) (44100 * seconds), start = (int) (44100 * silence);
		var data = java.nio.ByteBuffer.allocate(44 + (start + n) * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		// The RIFF size is the file size minus 8, which is 36 + data bytes. The byte rate is 44100
		// * 2 and the block align is 2, for 16-bit mono.
		data.put("RIFF".getBytes()).putInt(36 + (start + n) * 2).put("WAVEfmt ".getBytes()).putInt(16)
			.putShort((short) 1).putShort((short) 1).putInt(44100).putInt(44100 * 2).putShort((short) 2)
			.putShort((short) 16).put("data".getBytes()).putInt((start + n) * 2);
		for (int i = 0; i < start + n; i++) {
			// Amplitude 12000 stays within the 16-bit range.
			data.putShort((short) (i < start ? 0 : 12000 * Math.sin(2 * Math.PI * hz * i / 44100)));
		}
		Files.createDirectories(file.getParent());
		Files.write(file, data.array());
	}
}
