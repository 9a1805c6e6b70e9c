/*
 * Tests the static Audio helpers directly against the server database, without a window. insert()
 * stores TItem rows with a chosen status and pitch, and reread() loads them by id after Audio has
 * written to them. One test feeds prepared YAML results to inputDataFromFile, one ranks items with
 * calcScore, and one checks how setIfCanAnalyze sets the status from the path.
 */
package org.draberen.noxplorer.item;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Comparator;
import java.util.List;

import org.draberen.noxplorer.Main;
import org.draberen.noxplorer.TestRoot;
import org.draberen.noxplorer.db.table.TItem;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AudioTest {

	/**
	 * An analysis result in the YAML layout that inputDataFromFile reads; the assertions below
	 * check the fields derived from it.
	 */
	static final String RESULT = """
		metadata: {audio_properties: {length: 2.6}}
		lowlevel:
		  sound_start_frame: 441
		  loudness_ebu128: {integrated: -20.5}
		  average_loudness: 0.8
		  spectral_flux: {mean: 0.1}
		  spectral_centroid: {mean: 900.0}
		  zerocrossingrate: {mean: 0.05}
		  pitch: {mean: 440.0}
		  pitch_instantaneous_confidence: {mean: 0.7}
		  mfcc: {mean: [1.0, 2.0, 3.0]}
		rhythm: {bpm: 120.0, onset_rate: 2.5}
		sfx: {temporal_centroid: 0.4}
		tonal:
		  hpcp: {mean: [0.2, 0.4]}
		  key_krumhansl: {key: Bb, scale: minor}
		""";

	Path root;
	RootDir rootDir;

	@BeforeEach
	void setUp() throws Exception {
		root = TestRoot.create();
		// A RootDir built with four null arguments is enough for the Audio methods these tests
		// call.
		rootDir = new RootDir(null, null, null, null);
	}

	/**
	 * Every inserted row has dir "se" and loudness 1.0; only path, status and pitch vary.
	 */
	TItem insert(String path, Integer status, Double pitch) throws Exception {
		var t = new TItem(i -> {
			i.dir = "se";
			i.path = path;
			i.audioAnalyzeStatus = status;
			i.pitch = pitch;
			i.loudness = 1.0;
		});
		try (Connection cn = Main.serverDb.cn()) {
			t.insert(cn);
			// The insert is committed, so the connections that Audio and reread open later can see
			// the row.
			cn.commit();
		}
		return t;
	}

	TItem reread(TItem t) throws Exception {
		try (Connection cn = Main.serverDb.cn()) {
			return new TItem(i -> i.id = t.id).select(cn, TItem.class);
		}
	}

	@Test
	void inputDataFromFileStoresResultsAndMarksBrokenFilesAsErrors() throws Exception {
		var good = insert("a.wav", 1, null);
		var broken = insert("b.wav", 1, null);
		var waiting = insert("c.wav", 1, null);
		Path dir = Files.createDirectories(root.resolve(RootDir.HUBS_DIR_NAME).resolve(RootDir.AUDIO_ANALYZE_DIR));
		Files.writeString(dir.resolve(good.id + ".yaml"), RESULT);
		// Renaming the rhythm key leaves the result without data it needs, so b.wav must end with
		// the error status.
		Files.writeString(dir.resolve(broken.id + ".yaml"), RESULT.replace("rhythm", "rhythmX"));
		try (Connection cn = Main.serverDb.cn()) {
			Audio.inputDataFromFile(rootDir, cn);
		}
		var g = reread(good);
		assertEquals(Audio.AnalyzeStatus.success.val, g.audioAnalyzeStatus);
		// The length 2.6 in RESULT is stored as an endTime of 3.
		assertEquals(3, g.endTime);
		assertEquals(10.24, g.startTime, 1e-9);
		// mfcc and hpcp keep the mean of their arrays: (1.0 + 2.0 + 3.0) / 3 = 2.0 and (0.2 + 0.4)
		// / 2 = 0.3.
		assertEquals(2.0, g.mfcc, 1e-9);
		assertEquals(0.3, g.hpcp, 1e-9);
		assertEquals("Bb minor", g.strKey);
		assertEquals(10.0, g.intKey);
		assertEquals(Audio.ANALYZE_VERSION, g.audioAnalyzeVersion);
		assertNotNull(g.audioAnalyzeDt);
		assertEquals(Audio.AnalyzeStatus.error.val, reread(broken).audioAnalyzeStatus);
		// c.wav has no result file, so it stays at status 1.
		assertEquals(1, reread(waiting).audioAnalyzeStatus);
	}

	@Test
	void calcScoreRanksByWeightedDistanceWithTheBaseFirst() throws Exception {
		var base = insert("base.wav", 2, 440.0);
		var near = insert("near.wav", 2, 450.0);
		var far = insert("far.wav", 2, 900.0);
		// other.png has status 0 and is not part of the ranked list.
		insert("other.png", 0, 440.0);
		Audio.calcScore(rootDir, base, false);
		var ranked = List.of(far, near, base).stream()
			.sorted(Comparator.comparing(Audio::getScore).reversed()).toList();
		// Sorted by descending score, the base comes first at 0.0, then near.wav with pitch 450,
		// then far.wav with pitch 900.
		assertEquals(List.of(base, near, far), ranked);
		assertEquals(0.0, Audio.getScore(base));
		assertTrue(Audio.getScore(near) > Audio.getScore(far));
		// An item with no score gets negative infinity, so it sorts below every scored item.
		assertEquals(Double.NEGATIVE_INFINITY, Audio.getScore(new TItem()));
	}

	@Test
	void setIfCanAnalyzeMarksAudioPathsAndKeepsTheirResults() {
		var t = new TItem(i -> i.path = "x.wav");
		// A .wav path with no status gets 1; an existing 2 is kept; a .png path is set to 0.
		Audio.setIfCanAnalyze(rootDir, t);
		assertEquals(1, t.audioAnalyzeStatus);
		t.audioAnalyzeStatus = 2;
		Audio.setIfCanAnalyze(rootDir, t);
		assertEquals(2, t.audioAnalyzeStatus);
		t.path = "x.png";
		Audio.setIfCanAnalyze(rootDir, t);
		assertEquals(0, t.audioAnalyzeStatus);
	}
}
