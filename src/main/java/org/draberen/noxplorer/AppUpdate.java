/*
 * Brings the server and local SQLite schemas up to the current application version, one step per
 * version number. ofServer and ofLocal each open their own connection and read the stored version.
 * If no version is stored, they write the app version from Utils.appPrp and stop, so a fresh
 * database counts as already current. Otherwise an upgrade helper runs, in the listed order, each
 * step whose version exceeds the stored one, and it writes and commits that step's version after
 * it. An interrupted run therefore starts again at the first uncommitted step. The server 1.02
 * step also reads the local database, so Main.localDb must already be open.
 */
package org.draberen.noxplorer;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;

import org.draberen.common.Log;
import org.draberen.common.Utils;
import org.draberen.common.throwable.ThrowableBiConsumer;
import org.draberen.common.throwable.ThrowableRunnable;
import org.draberen.noxplorer.db.table.SConfig;
import org.draberen.noxplorer.db.table.SLocalProperty;
import org.draberen.noxplorer.db.table.SServerProperty;
import org.draberen.noxplorer.db.table.TProduct;

public class AppUpdate
{

	public static void ofServer() throws SQLException, IllegalAccessException, NoSuchFieldException
	{
		try(Connection cn = Main.serverDb.cn())
		{
			// Stored server version as a Double, or null when none has been recorded yet.
			var saved = new SServerProperty.Data(cn).version();
			
			if(saved==null)
			{
				// Fresh database: recording the current app version means no upgrade step runs
				// against it.
				SServerProperty.update(cn, SServerProperty.Names.version, Utils.appPrp.getString("version"));
				cn.commit();
				return;
			}
			
			// Runs process only when the stored version is below version, then writes and commits
			// that version. If process throws, the exception propagates before the commit, so the
			// stored version stays at the last completed step. saved is read once, so steps must
			// be listed in ascending order. Example: a stored 1.00 skips the 1.00 step and runs
			// 1.02 then 1.03.
			ThrowableBiConsumer<Double, ThrowableRunnable> upgrade = (version, process)->{
				if(saved < version)
				{
					Log.write(Level.INFO, "サーバーバージョンアップ >> "+version);
					process.run();
					SServerProperty.update(cn, SServerProperty.Names.version, String.valueOf(version));
					cn.commit();
				}
			};
	
			// 1.00: rebuilds MDirAlias with a composite primary key on productId and dir.
			upgrade.accept(1.00, ()->{
				Main.serverDb.recreateTable(cn,
					"MDirAlias",
					"""
					CREATE TABLE "MDirAlias" (
					    "productId"  TEXT NOT NULL,
					    "dir"        TEXT NOT NULL,
					    "alias"      TEXT,
					    "updateDt"   TEXT,
					    "updateUser" TEXT,
					    "insertDt"   TEXT,
					    "insertUser" TEXT,
					    PRIMARY KEY("productId", "dir")
					);"""
				);
			});
			// 1.02: rebuilds TProduct with copySubDirUnder and ignoreExtensionDiff columns that
			// default to 0, carries those two settings over from the local database, then rebuilds
			// TItem and the VItemAudio view.
			upgrade.accept(1.02, ()->{
				Main.serverDb.recreateTable(cn,
					"TProduct",
					"""
					CREATE TABLE "TProduct" (
					    "id"                   TEXT,
					    "name"                 TEXT,
					    "path"                 TEXT,
					    "memo"                 TEXT,
					    "number"               INTEGER,
					    "copySubDirUnder"      INTEGER NOT NULL DEFAULT 0,
					    "ignoreExtensionDiff"  INTEGER NOT NULL DEFAULT 0,
					    "deleteFlag"           INTEGER NOT NULL DEFAULT 0,
					    "updateDt"             TEXT,
					    "updateUser"           TEXT,
					    "insertDt"             TEXT,
					    "insertUser"           TEXT,
					    PRIMARY KEY("id")
					);"""
				);
				
				// The local connection is opened separately and closed before TItem is rebuilt; a
				// setting with no SConfig row reads as "0".
				try(Connection localCn=Main.localDb.cn())
				{
					// Looks up SConfig rows named copySubDirUnder; when the first value found is
					// the string "1", updateAll sets copySubDirUnder to true on TProduct.
					if(new SConfig(t->{
						t.name="copySubDirUnder";
						t.value=SConfig.NOT_NULL_STR;
					})
					.selectAll(localCn, SConfig.class)
					.stream().map(t->t.value).findFirst().orElse("0").equals("1"))
					{
						new TProduct().updateAll(cn, new TProduct(t->{
							t.copySubDirUnder = true;
						}));
					}
					
					// Same check and update for ignoreExtensionDiff.
					if(new SConfig(t->{
						t.name="ignoreExtensionDiff";
						t.value=SConfig.NOT_NULL_STR;
					})
					.selectAll(localCn, SConfig.class)
					.stream().map(t->t.value).findFirst().orElse("0").equals("1"))
					{
						new TProduct().updateAll(cn, new TProduct(t->{
							t.ignoreExtensionDiff = true;
						}));
					}
				}
	
				// Rebuilds TItem with the audio analysis columns that VItemAudio aggregates; the
				// view is created after it because it selects from TItem.
				Main.serverDb.recreateTable(cn,
					"TItem",
					"""
					CREATE TABLE "TItem" (
						"id"	TEXT NOT NULL,
						"dir"	TEXT NOT NULL,
						"name"	TEXT,
						"path"	TEXT,
						"creator"	TEXT,
						"tag"	TEXT,
						"url"	TEXT,
						"description"	TEXT,
						"fileInsertDt"	TEXT,
						"audioAnalyzeStatus" INTEGER NOT NULL DEFAULT 0,
						"audioAnalyzeDt" TEXT,
						"audioAnalyzeVersion" TEXT,
						"endTime" INTEGER,
						"startTime"	TEXT,
						"volume"	TEXT,
						"loudness" TEXT,
						"spectralFlux"	TEXT,
						"spectralCentroid"	TEXT,
						"zeroCrossingRate"	TEXT,
						"mfcc"	TEXT,
						"pitch"	TEXT,
						"pitchInstantaneousConfidence"	TEXT,
						"bpm"	TEXT,
						"onsetRate"	TEXT,
						"temporalCentroid" TEXT,
						"hpcp"	TEXT,
						"strKey" TEXT,
						"intKey" TEXT,
					 	"deleteFlag"	INTEGER NOT NULL DEFAULT 0,
						"updateDt"	TEXT,
						"updateUser"	TEXT,
						"insertDt"	TEXT,
						"insertUser"	TEXT,
						PRIMARY KEY("id")
					);
					"""
				);
	
				// Per dir, counts the analysed items and sums each feature and its square, which
				// is enough to derive a mean and a variance. Only rows with deleteFlag 0 and
				// audioAnalyzeStatus 2 count. Example: loudness 2 and 4 in one dir give count 2,
				// sum 6 and sumSq 20, so the mean is 3 and the variance is 20/2 - 9 = 1.
				Main.serverDb.recreateView(cn,
					"VItemAudio",
					"""
					CREATE VIEW VItemAudio AS
					SELECT dir
					,COUNT(1) count
					,SUM(endTime                     ) AS sum_endTime
					,SUM(loudness                    ) AS sum_loudness
					,SUM(spectralFlux                ) AS sum_spectralFlux
					,SUM(spectralCentroid            ) AS sum_spectralCentroid
					,SUM(zeroCrossingRate            ) AS sum_zeroCrossingRate
					,SUM(mfcc                        ) AS sum_mfcc
					,SUM(pitch                       ) AS sum_pitch
					,SUM(pitchInstantaneousConfidence) AS sum_pitchInstantaneousConfidence
					,SUM(bpm                         ) AS sum_bpm
					,SUM(onsetRate                   ) AS sum_onsetRate
					,SUM(temporalCentroid            ) AS sum_temporalCentroid
					,SUM(hpcp                        ) AS sum_hpcp
					,SUM(intKey                      ) AS sum_intKey
					,SUM(endTime                      * endTime                     ) AS sumSq_endTime
					,SUM(loudness                     * loudness                    ) AS sumSq_loudness
					,SUM(spectralFlux                 * spectralFlux                ) AS sumSq_spectralFlux
					,SUM(spectralCentroid             * spectralCentroid            ) AS sumSq_spectralCentroid
					,SUM(zeroCrossingRate             * zeroCrossingRate            ) AS sumSq_zeroCrossingRate
					,SUM(mfcc                         * mfcc                        ) AS sumSq_mfcc
					,SUM(pitch                        * pitch                       ) AS sumSq_pitch
					,SUM(pitchInstantaneousConfidence * pitchInstantaneousConfidence) AS sumSq_pitchInstantaneousConfidence
					,SUM(bpm                          * bpm                         ) AS sumSq_bpm
					,SUM(onsetRate                    * onsetRate                   ) AS sumSq_onsetRate
					,SUM(temporalCentroid             * temporalCentroid            ) AS sumSq_temporalCentroid
					,SUM(hpcp                         * hpcp                        ) AS sumSq_hpcp
					,SUM(intKey                       * intKey                      ) AS sumSq_intKey
					FROM TItem
					WHERE deleteFlag=0
					AND audioAnalyzeStatus=2
					GROUP BY dir;
					"""
				);
			});
			
			// 1.03: rebuilds MUrl, which holds name, creator, tag and description values each
			// paired with an Attr column.
			upgrade.accept(1.03, ()->{
				Main.serverDb.recreateTable(cn,
					"MUrl",
					"""
					CREATE TABLE "MUrl" (
					    "id"               TEXT,
					    "url"              TEXT,
					    "name"             TEXT,
					    "creator"          TEXT,
					    "tag"              TEXT,
					    "description1"     TEXT,
					    "description2"     TEXT,
					    "nameAttr"         TEXT,
					    "creatorAttr"      TEXT,
					    "tagAttr"          TEXT,
					    "description1Attr" TEXT,
					    "description2Attr" TEXT,
					    "deleteFlag"       INTEGER NOT NULL DEFAULT 0,
					    "updateDt"         TEXT,
					    "updateUser"       TEXT,
					    "insertDt"         TEXT,
					    "insertUser"       TEXT,
					    PRIMARY KEY("id")
					);
					"""
				);
			});
		}
	}

	/**
	 * Same version scheme as ofServer, applied to the local database and SLocalProperty.
	 */
	public static void ofLocal() throws SQLException, IllegalAccessException, NoSuchFieldException
	{
		try(Connection cn = Main.localDb.cn())
		{
			var saved = new SLocalProperty.Data(cn).version();
			
			if(saved==null)
			{
				SLocalProperty.update(cn, SLocalProperty.Names.version, Utils.appPrp.getString("version"));
				cn.commit();
				return;
			}

			ThrowableBiConsumer<Double, ThrowableRunnable> upgrade = (version, process)->{
				if(saved < version)
				{
					Log.write(Level.INFO, "ローカルバージョンアップ >> "+version);
					process.run();
					SLocalProperty.update(cn, SLocalProperty.Names.version, String.valueOf(version));
					cn.commit();
				}
			};
	
			// 1.02: rebuilds MAudioWeight with one integer column per audio feature that
			// VItemAudio sums, then removes the introTime setting.
			upgrade.accept(1.02, ()->{
				Main.localDb.recreateTable(cn,
					"MAudioWeight",
					"""
					CREATE TABLE "MAudioWeight" (
					"id"                   TEXT,
					"endTime"           INTEGER,
					"loudness"          INTEGER,
					"spectralFlux"	    INTEGER,
					"spectralCentroid"	INTEGER,
					"zeroCrossingRate"	INTEGER,
					"mfcc"	            INTEGER,
					"pitch"	            INTEGER,
					"bpm"	            INTEGER,
					"onsetRate"	        INTEGER,
					"temporalCentroid"  INTEGER,
					"hpcp"	            INTEGER,
					"intKey"            INTEGER,
					"deleteFlag"	    INTEGER NOT NULL DEFAULT 0,
					"updateDt"	        TEXT,
					"updateUser"	    TEXT,
					"insertDt"	        TEXT,
					"insertUser"	    TEXT,
					PRIMARY KEY("id")
					);
					"""
				);
				
				// Deletes the introTime row from SConfig before the version bump, so both land in
				// the same commit.
				try(Statement s = cn.createStatement())
				{
					s.executeUpdate(
						"""
						DELETE FROM SConfig
						WHERE name = "introTime";
						"""
					);
				}
			});
		}
	}
}
