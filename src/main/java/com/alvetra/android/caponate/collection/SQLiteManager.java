package com.alvetra.android.caponate.collection;

import android.content.Context;
import android.database.Cursor;

/**
 * The SQLite database of a collection.
 */
public class SQLiteManager {
	public SQLiteManager(Context context) {
	}

	public void open(String name, boolean online) {
	}

	public Cursor rawQuery(String sql) {
		return null;
	}

	public void execSQL(String sql) {
	}
}
