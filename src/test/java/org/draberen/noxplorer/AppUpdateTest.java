/*
 * Checks how AppUpdate.ofLocal and ofServer move the stored database versions up to 1.03, and
 * which schema steps run on the way. Column and config markers set up beforehand show whether a
 * step ran.
 */
package org.draberen.noxplorer;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.Statement;

import org.draberen.noxplorer.db.table.SConfig;
import org.draberen.noxplorer.db.table.SLocalProperty;
import org.draberen.noxplorer.db.table.SServerProperty;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AppUpdateTest {

	@BeforeEach
	void setUp() throws Exception {
		// Fresh template databases opened as Main opens them.
		TestRoot.create();
		// markers: the extra columns vanish when their table is recreated, introTime when the
		// local 1.02 step runs
		try (Connection cn = Main.serverDb.cn(); Statement s = cn.createStatement()) {
			s.executeUpdate("ALTER TABLE MUrl ADD COLUMN extra TEXT");
			s.executeUpdate("ALTER TABLE TProduct ADD COLUMN extra TEXT");
			cn.commit();
		}
		try (Connection cn = Main.localDb.cn()) {
			// The local 1.02 step clears this value, so 5 remaining proves that step did not run.
			SConfig.update(cn, SConfig.Names.introTime, "5");
			cn.commit();
		}
	}

	@Test
	void firstRunRecordsVersionAndRunsNoStep() throws Exception {
		AppUpdate.ofLocal();
		AppUpdate.ofServer();
		try (Connection cn = Main.localDb.cn()) {
			// The fresh local database ends at 1.03 with the marker kept.
			assertEquals(1.03, new SLocalProperty.Data(cn).version());
			assertEquals(5, new SConfig.Data(cn).introTime());
		}
		try (Connection cn = Main.serverDb.cn()) {
			assertEquals(1.03, new SServerProperty.Data(cn).version());
			assertTrue(Main.serverDb.columnNames(cn, "MUrl").contains("extra"));
		}
	}

	@Test
	void olderVersionRunsOnlyTheStepsAboveIt() throws Exception {
		try (Connection cn = Main.localDb.cn()) {
			// 1.01 locally and 1.02 on the server, so each side runs only the steps above its
			// version.
			SLocalProperty.update(cn, SLocalProperty.Names.version, "1.01");
			cn.commit();
		}
		try (Connection cn = Main.serverDb.cn()) {
			SServerProperty.update(cn, SServerProperty.Names.version, "1.02");
			cn.commit();
		}
		AppUpdate.ofLocal();
		AppUpdate.ofServer();
		try (Connection cn = Main.localDb.cn()) {
			// The local side ends at 1.02 and its 1.02 step ran, clearing introTime.
			assertEquals(1.02, new SLocalProperty.Data(cn).version());
			assertNull(new SConfig.Data(cn).introTime());
		}
		try (Connection cn = Main.serverDb.cn()) {
			assertEquals(1.03, new SServerProperty.Data(cn).version());
			// MUrl was recreated and lost its extra column, while TProduct kept its own.
			assertFalse(Main.serverDb.columnNames(cn, "MUrl").contains("extra"));
			assertTrue(Main.serverDb.columnNames(cn, "TProduct").contains("extra"));
		}
	}
}
