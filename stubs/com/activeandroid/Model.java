// Replacement for the ActiveAndroid ORM: base of the @Table classes; save() inserts the row the first
// time and updates it afterwards.
package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;

public abstract class Model {
	Long id;

	public final void save() {
		SQLiteDatabase db = ActiveAndroid.getDatabase(getClass());
		TableInfo info = TableInfo.of(getClass());
		if (id == null) {
			id = db.insert(info.tableName, null, info.toValues(this));
		} else {
			db.update(info.tableName, info.toValues(this), info.idName + "=?", new String[] {String.valueOf(id)});
		}
	}
}
