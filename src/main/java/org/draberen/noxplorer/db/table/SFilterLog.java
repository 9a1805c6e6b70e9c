/*
 * Keeps a history of filter text in the local database. getTexts reads only the text column as
 * strings through a ColumnListHandler, passing updateDt DESC, the same order form MAudioWeight
 * sets, so the latest updated text comes first.
 */
package org.draberen.noxplorer.db.table;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.dbutils.handlers.ColumnListHandler;
import org.draberen.common.db.Column;
import org.draberen.common.db.SqlRunner;
import org.draberen.common.db.Table;
import org.draberen.common.throwable.ThrowableConsumer;
import org.draberen.noxplorer.Main;
import org.draberen.noxplorer.db.DbTableIdLess;

@Table(logicalName = "検索条件履歴")
public class SFilterLog extends DbTableIdLess {

	@Column(number = 1, logicalName = "文字列")
	public String text;

	public static List<String> getTexts(Connection cn) throws SQLException, IllegalAccessException {
		return new SFilterLog().selectAll(
				cn, new ColumnListHandler<String>(), "text", "updateDt DESC");
	}

	public SFilterLog() {
		// nonprocess
	}

	public SFilterLog(ThrowableConsumer<SFilterLog> init) {
		init.accept(this);
	}

	@Override
	public SqlRunner sqlRunner() {
		return Main.localDb;
	}
}
