/*
 * Base for tables whose rows carry a random UUID string id and a delete flag, on top of the update
 * and insert stamps of DbTableIdLess.
 */
package org.draberen.noxplorer.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.UUID;

import org.draberen.common.Utils;
import org.draberen.common.db.Column;

public abstract class DbTableCommon extends DbTableIdLess {

	@Column(number = 0, logicalName = "ID")
	public String id;

	@Column(number = 101, logicalName = "削除フラグ")
	public Boolean deleteFlag;

	public <D extends DbTableCommon> void setUniqueId(Connection cn, Class<D> cls)
			throws SQLException, IllegalAccessException {
		// A null id gets a fresh UUID; a given id is kept unless a probe of cls carrying only that
		// id already exists, then it is replaced once.
		if (id == null) {
			id = UUID.randomUUID().toString();
		} else {
			DbTableCommon check = Utils.instance(cls);
			check.id = id;
			if (check.exists(cn)) {
				id = UUID.randomUUID().toString();
			}
		}
	}

	@Override
	public int numberOfSuperClassWithColumn() {
		return 2;
	}

	@Override
	protected void beforeInsert(Connection cn) {
		super.beforeInsert(cn);
		id = UUID.randomUUID().toString();
		deleteFlag = false;
	}
}
