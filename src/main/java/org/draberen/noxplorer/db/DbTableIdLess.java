package org.draberen.noxplorer.db;

import java.sql.Connection;
import java.time.LocalDateTime;

import org.draberen.common.db.Column;
import org.draberen.common.db.DbTable;

/**
 * Base for tables without an id column, carrying the audit columns numbered 201 to 204.
 */
public abstract class DbTableIdLess extends DbTable {

	@Column(number = 201, logicalName = "更新日時")
	public LocalDateTime updateDt;

	@Column(number = 202, logicalName = "更新者")
	public String updateUser;

	@Column(number = 203, logicalName = "作成日時")
	public LocalDateTime insertDt;

	@Column(number = 204, logicalName = "作成者")
	public String insertUser;

	@Override
	public int numberOfSuperClassWithColumn() {
		return 1;
	}

	@Override
	protected void afterSelect(Connection cn) {
		// nonprocess
	}

	@Override
	protected void beforeInsert(Connection cn) {
		// Insert and update stamps take the clock and the OS user name of this process, not a
		// database value; the insert stamp is cut to the seconds that the database keeps, so a
		// saved row compares equal to the same row read back.
		updateDt = LocalDateTime.now();
		updateUser = System.getProperty("user.name");
		insertDt = LocalDateTime.now().withNano(0);
		insertUser = System.getProperty("user.name");
	}

	@Override
	protected void beforeUpdate(Connection cn) {
		// Only the update columns change here, so creation stamps stay as first written.
		updateDt = LocalDateTime.now();
		updateUser = System.getProperty("user.name");
	}
}
