// Replacement for the ActiveAndroid ORM: new Select().from(C.class).execute() reads every row of C's table.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {
	public <T extends Model> From<T> from(Class<T> type) {
		return new From<T>(type);
	}
}
