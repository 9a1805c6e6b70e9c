/*
 * Maps a per-folder aggregate of audio values: a count, then a sum and a sum of squares for each
 * numeric analysis value that TItem holds. It declares no id field. The static select builds a
 * probe with only dir set and reads one row through Main.serverDb.
 */
package org.draberen.noxplorer.db.table;

import java.sql.Connection;
import java.sql.SQLException;

import org.draberen.common.db.Column;
import org.draberen.common.db.SqlRunner;
import org.draberen.common.throwable.ThrowableConsumer;
import org.draberen.noxplorer.Main;
import org.draberen.noxplorer.db.DbTableIdLess;

public class VItemAudio extends DbTableIdLess {
  @Column(number = 1, logicalName = "分類フォルダ")
  public String dir;

  /**
   * Count of rows aggregated for the folder, read next to the sums so they can be related to it.
   */
  @Column(number = 2, logicalName = "カウント")
  public Integer count;

  /**
   * sum_ columns keep TItem's numbers for the same values, from loudness 61 to hpcp 71 and intKey
   * 73. The exception is endTime, which is 54 in TItem but 60 here and is typed Double instead of
   * Integer. No 72 appears because strKey is text.
   */
  @Column(number = 60, logicalName = "音声の長さ")
  public Double sum_endTime;

  @Column(number = 61, logicalName = "エネルギー感")
  public Double sum_loudness;

  @Column(number = 62, logicalName = "音量変化の度合い")
  public Double sum_spectralFlux;

  @Column(number = 63, logicalName = "音色の明るさ")
  public Double sum_spectralCentroid;

  @Column(number = 64, logicalName = "ゼロ交差率")
  public Double sum_zeroCrossingRate;

  @Column(number = 65, logicalName = "MFCC")
  public Double sum_mfcc;

  @Column(number = 66, logicalName = "ピッチ推定値")
  public Double sum_pitch;

  @Column(number = 67, logicalName = "ピッチ信頼度")
  public Double sum_pitchInstantaneousConfidence;

  @Column(number = 68, logicalName = "BPM")
  public Double sum_bpm;

  @Column(number = 69, logicalName = "オンセット速度")
  public Double sum_onsetRate;

  @Column(number = 70, logicalName = "エンベロープ重心")
  public Double sum_temporalCentroid;

  @Column(number = 71, logicalName = "HPCP")
  public Double sum_hpcp;

  @Column(number = 73, logicalName = "キー")
  public Double sum_intKey;

  /**
   * Each sumSq_ column number is the matching sum_ number plus 20: 60 becomes 80, 61 becomes 81,
   * and so on up to 73 becoming 93. Likewise no 92 appears.
   */
  @Column(number = 80, logicalName = "音声の長さ")
  public Double sumSq_endTime;

  @Column(number = 81, logicalName = "エネルギー感")
  public Double sumSq_loudness;

  @Column(number = 82, logicalName = "音量変化の度合い")
  public Double sumSq_spectralFlux;

  @Column(number = 83, logicalName = "音色の明るさ")
  public Double sumSq_spectralCentroid;

  @Column(number = 84, logicalName = "ゼロ交差率")
  public Double sumSq_zeroCrossingRate;

  @Column(number = 85, logicalName = "MFCC")
  public Double sumSq_mfcc;

  @Column(number = 86, logicalName = "ピッチ推定値")
  public Double sumSq_pitch;

  @Column(number = 87, logicalName = "ピッチ信頼度")
  public Double sumSq_pitchInstantaneousConfidence;

  @Column(number = 88, logicalName = "BPM")
  public Double sumSq_bpm;

  @Column(number = 89, logicalName = "オンセット速度")
  public Double sumSq_onsetRate;

  @Column(number = 90, logicalName = "エンベロープ重心")
  public Double sumSq_temporalCentroid;

  @Column(number = 91, logicalName = "HPCP")
  public Double sumSq_hpcp;

  @Column(number = 93, logicalName = "キー")
  public Double sumSq_intKey;

  /**
   * VItemAudioを取得.
   *
   * @param conn コネクション
   * @param dir 対象のフォルダ
   * @return VItemAudio
   * @throws SQLException ステートメントに失敗
   * @throws IllegalAccessException 内部エラー
   */
  public static VItemAudio select(final Connection conn, final String dir)
      throws SQLException, IllegalAccessException {
    // Unlike the list helpers on TItem, this uses the single-row select, so the result is one
    // VItemAudio holding the aggregates for that folder.
    return new VItemAudio(t -> t.dir = dir).select(conn, VItemAudio.class);
  }

  /**
   * デフォルトコンストラクタ.
   */
  public VItemAudio() {}

  /**
   * コンストラクタ.
   *
   * @param initializer 値を代入するラムダ式
   */
  public VItemAudio(final ThrowableConsumer<VItemAudio> initializer) {
    initializer.accept(this);
  }

  @Override
  public SqlRunner sqlRunner() {
    return Main.serverDb;
  }
}
