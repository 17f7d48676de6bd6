// Replacement for the ActiveAndroid ORM: new Delete().from(C.class).where(sql, args...).execute()
// deletes the matching rows of C's table, the args bound as parameters.
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

public final class Delete {
	private Class<? extends Model> type;
	private String where;
	private String[] args;

	public Delete from(Class<? extends Model> type) {
		this.type = type;
		return this;
	}

	public Delete where(String clause, Object... args) {
		this.where = clause;
		this.args = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			this.args[i] = String.valueOf(args[i]);
		}
		return this;
	}

	public int execute() {
		return ActiveAndroid.getDatabase(type).delete(TableInfo.of(type).tableName, where, args);
	}
}
