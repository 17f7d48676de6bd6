// Replacement for the ActiveAndroid ORM: a model class's table, id column and @Column fields, read
// by reflection, and the conversions between fields and SQLite rows.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TableInfo {
	private static final Map<Class<?>, TableInfo> cache = new HashMap<Class<?>, TableInfo>();

	public final String tableName;
	public final String idName;
	private final List<Field> fields = new ArrayList<Field>();

	private TableInfo(Class<?> type) {
		Table table = type.getAnnotation(Table.class);
		// A model class without @Table fails here with a NullPointerException, whereas the library
		// falls back to the class's simple name.
		tableName = table.name();
		idName = table.id();
		for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (f.isAnnotationPresent(Column.class)) {
					f.setAccessible(true);
					fields.add(f);
				}
			}
		}
	}

	public static synchronized TableInfo of(Class<?> type) {
		TableInfo info = cache.get(type);
		if (info == null) {
			info = new TableInfo(type);
			cache.put(type, info);
		}
		return info;
	}

	String createSql() {
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName)
				.append(" (").append(idName).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
		for (Field f : fields) {
			Column column = f.getAnnotation(Column.class);
			sql.append(", ").append(column.name()).append(' ').append(sqlType(f.getType()));
			if (column.notNull()) {
				sql.append(" NOT NULL");
			}
		}
		return sql.append(')').toString();
	}

	private static String sqlType(Class<?> t) {
		if (t == String.class) return "TEXT";
		if (t == int.class || t == Integer.class || t == long.class || t == Long.class
				|| t == boolean.class || t == Boolean.class) return "INTEGER";
		if (t == double.class || t == Double.class || t == float.class || t == Float.class) return "REAL";
		if (t == byte[].class) return "BLOB";
		// Only these field types are mapped in this stub; the library also stores enums, dates and
		// references to other Models.
		throw new IllegalArgumentException("Unsupported column type " + t);
	}

	ContentValues toValues(Model model) {
		ContentValues values = new ContentValues();
		try {
			for (Field f : fields) {
				String name = f.getAnnotation(Column.class).name();
				Object o = f.get(model);
				if (o == null) values.putNull(name);
				else if (o instanceof String) values.put(name, (String) o);
				else if (o instanceof Boolean) values.put(name, (Boolean) o);
				else if (o instanceof Double || o instanceof Float) values.put(name, ((Number) o).doubleValue());
				else if (o instanceof Number) values.put(name, ((Number) o).longValue());
				else values.put(name, (byte[]) o);
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		return values;
	}

	/**
	 * A new instance of type filled from the cursor's current row.
	 */
	public <T extends Model> T load(Class<T> type, Cursor cursor) {
		try {
			T model = type.newInstance();
			model.id = cursor.getLong(cursor.getColumnIndexOrThrow(idName));
			for (Field f : fields) {
				int i = cursor.getColumnIndexOrThrow(f.getAnnotation(Column.class).name());
				Class<?> t = f.getType();
				if (cursor.isNull(i)) {
					if (!t.isPrimitive()) f.set(model, null);
				} else if (t == String.class) f.set(model, cursor.getString(i));
				else if (t == int.class || t == Integer.class) f.set(model, cursor.getInt(i));
				else if (t == long.class || t == Long.class) f.set(model, cursor.getLong(i));
				else if (t == boolean.class || t == Boolean.class) f.set(model, cursor.getInt(i) != 0);
				else if (t == double.class || t == Double.class) f.set(model, cursor.getDouble(i));
				else if (t == float.class || t == Float.class) f.set(model, cursor.getFloat(i));
				else f.set(model, cursor.getBlob(i));
			}
			return model;
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
}
