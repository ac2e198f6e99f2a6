package com.alvetra.android.caponate.collection;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alvetra.android.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * The SQLite database of a collection: tables fields(name, type), items(capoID, <fields>,
 * <location>_lat, <location>_lng) and datesets(capoID, date).
 */
public class SQLiteManager {
	Context context;
	SQLiteDatabase db;

	public SQLiteManager(Context context) {
		this.context = context;
	}

	/**
	 * The file is getDatabasePath(name + ".db"). A local collection is copied there once from the
	 * asset name + ".db", so that later updates (execSQL) stay; an online one was downloaded there.
	 */
	public void open(String name, boolean online) throws Exception {
		File file = context.getDatabasePath(name + ".db");
		if (!online && !file.exists()) {
			file.getParentFile().mkdirs();
			InputStream in = Util.getResourceAsStream(name + ".db");
			FileOutputStream out = new FileOutputStream(file);
			byte[] data = new byte[1024];
			int count;
			while ((count = in.read(data)) != -1) {
				out.write(data, 0, count);
			}
			in.close();
			out.close();
		}
		db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
	}

	public Cursor rawQuery(String sql) {
		return db.rawQuery(sql, null);
	}

	public void execSQL(String sql) {
		db.execSQL(sql);
	}
}
