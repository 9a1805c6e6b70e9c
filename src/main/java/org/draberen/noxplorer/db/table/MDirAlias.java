/*
 * Holds per-product subfolder aliases in the server database, with no id column since it extends
 * DbTableIdLess. selectAll builds a probe instance carrying only productId and reads back whole
 * MDirAlias rows.
 */
package org.draberen.noxplorer.db.table;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.draberen.common.db.Column;
import org.draberen.common.db.SqlRunner;
import org.draberen.common.db.Table;
import org.draberen.common.throwable.ThrowableConsumer;
import org.draberen.noxplorer.Main;
import org.draberen.noxplorer.db.DbTableIdLess;

@Table(logicalName = "素材ファイルコピー先設定")
public class MDirAlias extends DbTableIdLess {

	@Column(number = 1, logicalName = "作品ID", order = 1)
	public String productId;

	@Column(number = 2, logicalName = "サブフォルダ", order = 2)
	public String dir;

	@Column(number = 3, logicalName = "別名")
	public String alias;

	public static List<MDirAlias> selectAll(Connection cn, String productId)
			throws SQLException, IllegalAccessException {
		// productId is the only field the probe sets.
		return new MDirAlias(p -> p.productId = productId).selectAll(cn, MDirAlias.class);
	}

	public MDirAlias() {
		// nonprocess
	}

	public MDirAlias(ThrowableConsumer<MDirAlias> init) {
		init.accept(this);
	}

	@Override
	public SqlRunner sqlRunner() {
		return Main.serverDb;
	}
}
