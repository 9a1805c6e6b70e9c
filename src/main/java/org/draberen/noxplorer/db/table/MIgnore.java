/*
 * Lists ignored paths kept in the server database. getPaths reads only the path column as plain
 * strings through a ColumnListHandler on an empty probe, so no MIgnore objects are built.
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

@Table(logicalName = "無視設定")
public class MIgnore extends DbTableIdLess {

	@Column(number = 1, logicalName = "パス", order = 1)
	public String path;

	public static List<String> getPaths(Connection cn) throws SQLException, IllegalAccessException {
		return new MIgnore().selectAll(cn, new ColumnListHandler<String>(), "path");
	}

	public MIgnore() {
		// nonprocess
	}

	public MIgnore(ThrowableConsumer<MIgnore> init) {
		init.accept(this);
	}

	@Override
	public SqlRunner sqlRunner() {
		return Main.serverDb;
	}
}
