// Replacement for the ActiveAndroid ORM: the rows of one model's table, loaded into new instances.
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.List;

public final class From<T extends Model> {
	private final Class<T> type;

	From(Class<T> type) {
		this.type = type;
	}

	public List<T> execute() {
		TableInfo info = TableInfo.of(type);
		Cursor cursor = ActiveAndroid.getDatabase(type).query(info.tableName, null, null, null, null, null, null);
		List<T> list = new ArrayList<T>();
		try {
			while (cursor.moveToNext()) {
				list.add(info.load(type, cursor));
			}
		} finally {
			cursor.close();
		}
		return list;
	}
}
