/*
 * Keeps properties of the local database as name/value text rows inside that same database, with
 * version as the only key. update upserts the row for a key, and Data reads every row once into a
 * PropertyMap, from which version() returns the value as a Double.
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

@Table(logicalName = "ローカルデータベースプロパティ")
public class SLocalProperty extends DbTableIdLess {

	@Column(number = 1, logicalName = "名称")
	public String name;

	@Column(number = 2, logicalName = "値")
	public String value;

	public static void update(Connection cn, Names key, String value)
			throws SQLException, IllegalAccessException, NoSuchFieldException {
		// key.toString() is the constant name, the same text the Data filter matches on.
		new SLocalProperty(p -> {
			p.name = key.toString();
			p.value = value;
		}).upsert(cn, NoChangeThen.throwException);
	}

	public SLocalProperty() {
		// nonprocess
	}

	public SLocalProperty(ThrowableConsumer<SLocalProperty> init) {
		init.accept(this);
	}

	@Override
	public SqlRunner sqlRunner() {
		return Main.localDb;
	}

	public enum Names {
		version,
	}

	public static class Data {

		PropertyMap<Names> map;

		/**
		 * Checked before Names.valueOf, which throws IllegalArgumentException on names outside the
		 * enum.
		 */
		private static final List<String> enumString = Arrays.stream(Names.values()).map(Names::toString).toList();

		public Double version() {
			return map.getDouble(Names.version);
		}

		public Data(Connection cn) throws SQLException, IllegalAccessException {
			// Rows with a null value are skipped because toMap rejects null values; two rows named
			// version would make toMap throw IllegalStateException.
			map = new PropertyMap<Names>(
					new SLocalProperty().selectAll(cn, SLocalProperty.class).stream()
							.filter(p -> p.value != null && enumString.contains(p.name))
							.collect(Collectors.toMap(p -> Names.valueOf(p.name), p -> p.value)));
		}
	}
}
