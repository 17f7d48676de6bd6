// Replacement for the ActiveAndroid ORM: opens the app's SQLite database through SQLiteOpenHelper and
// creates each model's table (CREATE TABLE IF NOT EXISTS) the first time that model is used.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashSet;
import java.util.Set;

public final class ActiveAndroid {
	private static SQLiteOpenHelper helper;
	private static final Set<Class<?>> createdTables = new HashSet<Class<?>>();

	private ActiveAndroid() {
	}

	public static synchronized void initialize(Configuration configuration) {
		helper = new DatabaseHelper(configuration.context, configuration.databaseName, configuration.databaseVersion);
		createdTables.clear();
	}

	public static synchronized void dispose() {
		if (helper != null) {
			helper.close();
			helper = null;
		}
		createdTables.clear();
	}

	/**
	 * The database holding the table of the given model class, created on first use.
	 */
	public static synchronized SQLiteDatabase getDatabase(Class<? extends Model> type) {
		if (helper == null) {
			throw new IllegalStateException("ActiveAndroid is not initialized");
		}
		SQLiteDatabase db = helper.getWritableDatabase();
		if (createdTables.add(type)) {
			db.execSQL(TableInfo.of(type).createSql());
		}
		return db;
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context, String name, int version) {
			super(context, name, null, version);
		}

		// Tables are created lazily by getDatabase, and new columns are not migrated: like the
		// library without migration scripts, an upgrade keeps the existing tables.
		@Override
		public void onCreate(SQLiteDatabase db) {
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
