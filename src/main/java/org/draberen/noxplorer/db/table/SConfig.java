/*
 * Stores user settings as name/value text rows in the local database. update upserts the row for
 * one Names key; setOnListener hooks a JavaFX property so each change is converted by parser and
 * saved with its own connection and commit; Data loads all rows once into a PropertyMap behind
 * typed getters.
 */
package org.draberen.noxplorer.db.table;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.value.ObservableValue;

import org.draberen.common.PropertyMap;
import org.draberen.common.db.Column;
import org.draberen.common.db.NoChangeThen;
import org.draberen.common.db.SqlRunner;
import org.draberen.common.db.Table;
import org.draberen.common.fx.Message;
import org.draberen.common.throwable.ThrowableConsumer;
import org.draberen.common.throwable.ThrowableFunction;
import org.draberen.noxplorer.Main;
import org.draberen.noxplorer.db.DbTableIdLess;

@Table(logicalName = "ユーザー設定")
public class SConfig extends DbTableIdLess {

	@Column(number = 1, logicalName = "名称")
	public String name;

	@Column(number = 2, logicalName = "値")
	public String value;

	public static void update(Connection cn, Names key, String value)
			throws SQLException, IllegalAccessException, NoSuchFieldException {
		// The enum constant's name becomes the row name, which is the text Data matches when
		// loading.
		new SConfig(p -> {
			p.name = key.toString();
			p.value = value;
		}).upsert(cn, NoChangeThen.throwException);
	}

	public static <V> void setOnListener(
			ObservableValue<V> property, Names key, ThrowableFunction<V, String> parser, List<V> skip) {
		property.addListener((o, oldVal, newVal) -> {
			// Values in skip are neither parsed nor saved; contains uses equals, and with an empty
			// list every change is written.
			if (skip.contains(newVal)) {
				return;
			}
			// Each change opens its own local connection and commits it; any exception from
			// parsing, saving or committing is shown through Message instead of escaping the
			// listener.
			try (Connection cn = Main.localDb.cn();) {
				update(cn, key, parser.apply(newVal));
				cn.commit();
			} catch (Exception e) {
				Message.def().error(e);
			}
		});
	}

	/**
	 * Passes an empty skip list, so every new value is saved.
	 */
	public static <V> void setOnListener(ObservableValue<V> property, Names key, ThrowableFunction<V, String> parser) {
		setOnListener(property, key, parser, new ArrayList<>());
	}

	public SConfig() {
		// nonprocess
	}

	public SConfig(ThrowableConsumer<SConfig> init) {
		init.accept(this);
	}

	@Override
	public SqlRunner sqlRunner() {
		return Main.localDb;
	}

	public enum Names {
		editModeStart,
		doubleClickPlay,
		tripleClickSimplePlay,
		deleteEmptyDir,
		muteTimeSkip,
		shortSoundDelay,
		loadDataMax,
		shuffle,
		auto,
		introTime,
		introOnly,
		volume,
		sort,
		selectTab,
		accordion,
		selectProductId,
		initialDir,
		audioUnsupportedMsgDisable,
	}

	public static class Data {

		PropertyMap<Names> map;

		/**
		 * Built once per class load, so rows with unknown names are dropped before Names.valueOf,
		 * which would throw IllegalArgumentException on them.
		 */
		private static final List<String> enumString = Arrays.stream(Names.values()).map(Names::toString).toList();

		public Boolean editModeStart() {
			return map.getBoolean(Names.editModeStart);
		}

		public Boolean doubleClickPlay() {
			return map.getBoolean(Names.doubleClickPlay);
		}

		public Boolean tripleClickSimplePlay() {
			return map.getBoolean(Names.tripleClickSimplePlay);
		}

		public Boolean deleteEmptyDir() {
			return map.getBoolean(Names.deleteEmptyDir);
		}

		public Boolean muteTimeSkip() {
			return map.getBoolean(Names.muteTimeSkip);
		}

		public Boolean shortSoundDelay() {
			return map.getBoolean(Names.shortSoundDelay);
		}

		public Integer loadDataMax() {
			return map.getInteger(Names.loadDataMax);
		}

		public Boolean shuffle() {
			return map.getBoolean(Names.shuffle);
		}

		public Boolean auto() {
			return map.getBoolean(Names.auto);
		}

		public Integer introTime() {
			return map.getInteger(Names.introTime);
		}

		public Boolean introOnly() {
			return map.getBoolean(Names.introOnly);
		}

		public Double volume() {
			return map.getDouble(Names.volume);
		}

		public String sort() {
			return map.getString(Names.sort);
		}

		public String selectTab() {
			return map.getString(Names.selectTab);
		}

		public String accordion() {
			return map.getString(Names.accordion);
		}

		public String selectProductId() {
			return map.getString(Names.selectProductId);
		}

		public String initialDir() {
			return map.getString(Names.initialDir);
		}

		public Boolean audioUnsupportedMsgDisable() {
			return map.getBoolean(Names.audioUnsupportedMsgDisable);
		}

		public Data(Connection cn) throws SQLException, IllegalAccessException {
			// Null values are filtered first because Collectors.toMap rejects them; two rows with
			// the same name make toMap throw IllegalStateException, and a key with no row has no
			// map entry.
			map = new PropertyMap<Names>(
					new SConfig().selectAll(cn, SConfig.class).stream()
							.filter(p -> p.value != null && enumString.contains(p.name))
							.collect(Collectors.toMap(p -> Names.valueOf(p.name), p -> p.value)));
		}
	}
}
