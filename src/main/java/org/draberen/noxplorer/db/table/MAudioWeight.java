/*
 * Holds one integer per audio feature, kept in the local database. Each constructor orders queries
 * by insertDt DESC, so the newest insert comes first; select also sets deleteFlag to false on its
 * probe and falls back to getDefault when the query yields null.
 */
package org.draberen.noxplorer.db.table;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import org.draberen.common.db.Column;
import org.draberen.common.db.SqlRunner;
import org.draberen.common.throwable.ThrowableConsumer;
import org.draberen.noxplorer.Main;
import org.draberen.noxplorer.db.DbTableCommon;

public class MAudioWeight extends DbTableCommon {

	@Column(number = 60, logicalName = "音声の長さ")
	public Integer endTime;

	@Column(number = 61, logicalName = "エネルギー感")
	public Integer loudness;

	@Column(number = 62, logicalName = "音量変化の度合い")
	public Integer spectralFlux;

	@Column(number = 63, logicalName = "音色の明るさ")
	public Integer spectralCentroid;

	@Column(number = 64, logicalName = "ゼロ交差率")
	public Integer zeroCrossingRate;

	@Column(number = 65, logicalName = "MFCC")
	public Integer mfcc;

	@Column(number = 66, logicalName = "ピッチ推定値")
	public Integer pitch;

	@Column(number = 68, logicalName = "BPM")
	public Integer bpm;

	@Column(number = 69, logicalName = "オンセット速度")
	public Integer onsetRate;

	@Column(number = 70, logicalName = "エンベロープ重心")
	public Integer temporalCentroid;

	@Column(number = 71, logicalName = "HPCP")
	public Integer hpcp;

	@Column(number = 73, logicalName = "キー")
	public Integer intKey;

	public static MAudioWeight select(Connection cn) throws SQLException, IllegalAccessException {
		// The defaults are built only when the query result is null, so callers never receive
		// null.
		return Objects.requireNonNullElseGet(
				new MAudioWeight(p -> p.deleteFlag = false).select(cn, MAudioWeight.class),
				MAudioWeight::getDefault);
	}

	/**
	 * The defaults are returned unsaved, with every field set and endTime at 0.
	 */
	public static MAudioWeight getDefault() {
		MAudioWeight w = new MAudioWeight();
		w.endTime = 0;
		w.loudness = 150;
		w.spectralFlux = 700;
		w.spectralCentroid = 600;
		w.zeroCrossingRate = 450;
		w.mfcc = 1800;
		w.pitch = 100;
		w.bpm = 1100;
		w.onsetRate = 950;
		w.temporalCentroid = 330;
		w.hpcp = 1400;
		w.intKey = 2800;
		return w;
	}

	public MAudioWeight() {
		setOrderBy("insertDt DESC");
	}

	/**
	 * init runs before setOrderBy, so an order set inside init is overwritten.
	 */
	public MAudioWeight(ThrowableConsumer<MAudioWeight> init) {
		init.accept(this);
		setOrderBy("insertDt DESC");
	}

	@Override
	public SqlRunner sqlRunner() {
		// Reads and writes go to the local database, unlike the server-side tables.
		return Main.localDb;
	}
}
