// Stand-in for xUtils 2 (com.lidroid.xutils), which no registry serves: real SQLite through android.database.
// One table per entity class (its simple name), one column per non-static, non-transient field (its name);
// the field "id" is the INTEGER PRIMARY KEY AUTOINCREMENT. A missing table makes findAll return null and
// every other operation throw DbException.
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DbUtils {

	private static final Map<String, DbUtils> DAOS = new HashMap<>();
	private final SQLiteDatabase db;

	private DbUtils(SQLiteDatabase db) {
		this.db = db;
	}

	public static DbUtils create(Context context, String dbName) {
		DaoConfig config = new DaoConfig(context);
		config.setDbName(dbName);
		return create(config);
	}

	/** One instance per database file. */
	public static synchronized DbUtils create(DaoConfig config) {
		String path = config.context.getDatabasePath(config.dbName).getPath();
		DbUtils dao = DAOS.get(path);
		if (dao == null || !dao.db.isOpen()) {
			SQLiteDatabase db = config.context.openOrCreateDatabase(config.dbName, Context.MODE_PRIVATE, null);
			db.setVersion(config.dbVersion);
			dao = new DbUtils(db);
			DAOS.put(path, dao);
		}
		return dao;
	}

	public void createTableIfNotExist(Class<?> entityType) throws DbException {
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"" + table(entityType) + "\" (");
		for (Field f : columns(entityType)) {
			Class<?> t = f.getType();
			sql.append('"').append(f.getName()).append("\" ").append(isId(f) ? "INTEGER PRIMARY KEY AUTOINCREMENT"
					: t == String.class ? "TEXT" : t == double.class || t == float.class ? "REAL" : "INTEGER").append(',');
		}
		sql.setCharAt(sql.length() - 1, ')');
		try {
			db.execSQL(sql.toString());
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}

	/**
	 * Unlike xUtils 2, whose save first creates the table, a missing table here makes
	 * insertOrThrow fail. After the insert, the new row id is written into the entity's id field,
	 * which the library's save leaves untouched.
	 */
	public void save(Object entity) throws DbException {
		try {
			long rowId = db.insertOrThrow(table(entity.getClass()), null, values(entity));
			idField(entity).setInt(entity, (int) rowId);
		} catch (SQLException | ReflectiveOperationException e) {
			throw new DbException(e);
		}
	}

	/** Writes every column, or only the named ones. */
	public void update(Object entity, String... updateColumnNames) throws DbException {
		ContentValues values = values(entity);
		if (updateColumnNames.length > 0)
			values.keySet().retainAll(Arrays.asList(updateColumnNames));
		// xUtils 2 returns quietly from update and delete when the entity's table does not exist.
		// Here SQLite's error comes back as a DbException instead.
		try {
			db.update(table(entity.getClass()), values, "\"id\" = ?", new String[] { idOf(entity) });
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}

	public void delete(Object entity) throws DbException {
		delete(entity.getClass(), WhereBuilder.b("id", "=", idOf(entity)));
	}

	public void delete(Class<?> entityType, WhereBuilder whereBuilder) throws DbException {
		try {
			db.delete(table(entityType), whereBuilder == null ? null : whereBuilder.getSql(),
					whereBuilder == null ? null : whereBuilder.getArgs());
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}

	public void deleteAll(Class<?> entityType) throws DbException {
		delete(entityType, null);
	}

	@SuppressWarnings("unchecked")
	public <T> List<T> findAll(Selector selector) throws DbException {
		Class<?> type = selector.getEntityType();
		WhereBuilder where = selector.getWhereBuilder();
		try {
			if (DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?",
					new String[] { table(type) }) == 0)
				return null;
			List<T> list = new ArrayList<>();
			try (Cursor c = db.rawQuery("SELECT * FROM \"" + table(type) + "\""
					+ (where == null ? "" : " WHERE " + where.getSql()), where == null ? null : where.getArgs())) {
				while (c.moveToNext()) {
					Object entity = type.getDeclaredConstructor().newInstance();
					for (Field f : columns(type)) {
						int i = c.getColumnIndex(f.getName());
						if (i < 0 || c.isNull(i))
							continue;
						Class<?> t = f.getType();
						f.set(entity, t == String.class ? c.getString(i)
								: t == int.class || t == Integer.class ? (Object) c.getInt(i)
								: t == long.class || t == Long.class ? (Object) c.getLong(i)
								: t == boolean.class || t == Boolean.class ? (Object) (c.getInt(i) == 1)
								: t == float.class ? (Object) c.getFloat(i) : (Object) c.getDouble(i));
					}
					list.add((T) entity);
				}
			}
			return list;
		} catch (SQLException | ReflectiveOperationException e) {
			throw new DbException(e);
		}
	}

	private static String table(Class<?> entityType) {
		return entityType.getSimpleName();
	}

	private static boolean isId(Field f) {
		return "id".equals(f.getName());
	}

	private static List<Field> columns(Class<?> entityType) {
		List<Field> list = new ArrayList<>();
		for (Field f : entityType.getDeclaredFields()) {
			int m = f.getModifiers();
			if (!Modifier.isStatic(m) && !Modifier.isTransient(m) && !f.isSynthetic()) {
				f.setAccessible(true);
				list.add(f);
			}
		}
		return list;
	}

	/** Every column but the id; booleans as 1/0. */
	private static ContentValues values(Object entity) throws DbException {
		ContentValues values = new ContentValues();
		try {
			for (Field f : columns(entity.getClass())) {
				Object v = f.get(entity);
				if (!isId(f))
					values.putObject(f.getName(), v instanceof Boolean ? (Object) ((Boolean) v ? 1 : 0) : v);
			}
		} catch (IllegalAccessException e) {
			throw new DbException(e);
		}
		return values;
	}

	private static Field idField(Object entity) throws NoSuchFieldException {
		Field f = entity.getClass().getDeclaredField("id");
		f.setAccessible(true);
		return f;
	}

	private static String idOf(Object entity) throws DbException {
		try {
			return String.valueOf(idField(entity).get(entity));
		} catch (ReflectiveOperationException e) {
			throw new DbException(e);
		}
	}

	public static class DaoConfig {
		private final Context context;
		private String dbName = "xUtils.db";
		private int dbVersion = 1;

		public DaoConfig(Context context) {
			this.context = context;
		}

		public void setDbName(String dbName) {
			this.dbName = dbName;
		}

		public void setDbVersion(int dbVersion) {
			this.dbVersion = dbVersion;
		}
	}
}
