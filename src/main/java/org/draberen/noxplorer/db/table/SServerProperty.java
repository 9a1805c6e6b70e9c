/*
 * Uses the same name/value layout as SLocalProperty, but every read and write goes through
 * Main.serverDb. update upserts the row for a Names key; Data loads all rows once, filters them,
 * and serves version() as a Double from a PropertyMap.
 */
package org.draberen.noxplorer.db.table;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.draberen.common.PropertyMap;
import org.draberen.common.db.Column;
import org.draberen.common.db.NoChangeThen;
import org.draberen.common.db.SqlRunner;
import org.draberen.common.db.Table;
import org.draberen.common.throwable.ThrowableConsumer;
import org.draberen.noxplorer.Main;
import org.draberen.noxplorer.db.DbTableIdLess;

/**
 * The version of the server database, kept in that database.
 */
@Table(logicalName = "サーバーデータベースプロパティ")
public class SServerProperty extends DbTableIdLess {

	@Column(number = 1, logicalName = "名称")
	public String name;

	@Column(number = 2, logicalName = "値")
	public String value;

	public static void update(Connection cn, Names key, String value)
			throws SQLException, IllegalAccessException, NoSuchFieldException {
		// key.toString() gives the constant name, so the Data filter finds the row again.
		new SServerProperty(p -> {
			p.name = key.toString();
			p.value = value;
		}).upsert(cn, NoChangeThen.throwException);
	}

	public SServerProperty() {
		// nonprocess
	}

	public SServerProperty(ThrowableConsumer<SServerProperty> init) {
		init.accept(this);
	}

	@Override
	public SqlRunner sqlRunner() {
		return Main.serverDb;
	}

	public enum Names {
		version,
	}

	public static class Data {

		PropertyMap<Names> map;

		/**
		 * Built once per class load and checked before Names.valueOf, which throws
		 * IllegalArgumentException on unknown names.
		 */
		private static final List<String> enumString = Arrays.stream(Names.values()).map(Names::toString).toList();

		public Double version() {
			return map.getDouble(Names.version);
		}

		public Data(Connection cn) throws SQLException, IllegalAccessException {
			// Null values are dropped first since Collectors.toMap rejects them; duplicate names
			// would make it throw IllegalStateException.
			map = new PropertyMap<Names>(
					new SServerProperty().selectAll(cn, SServerProperty.class).stream()
							.filter(p -> p.value != null && enumString.contains(p.name))
							.collect(Collectors.toMap(p -> Names.valueOf(p.name), p -> p.value)));
		}
	}
}
