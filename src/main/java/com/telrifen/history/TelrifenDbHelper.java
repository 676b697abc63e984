/*
 * Opens the "telrifen" SQLite database at schema version 1 and creates the history and myfavourite
 * tables that Dao reads and writes.
 */
package com.telrifen.history;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TelrifenDbHelper extends SQLiteOpenHelper{

	
	public TelrifenDbHelper(Context context) {
		super(context, "telrifen", null, 1);
	}

	public TelrifenDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	/**
	 * Runs only when the database file does not yet exist. The UNIQUE url makes a second favourite
	 * insert for the same URL fail, and favourited starts at 0 when not supplied.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		String historysql = "CREATE TABLE 'history' ('id' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
				"'keywords' TEXT NOT NULL," +
				"'imgpath' TEXT NOT NULL," +
				"'createtime' TEXT NOT NULL," +
				"'url' TEXT NOT NULL)";
		
		
		String myfavourite = "CREATE TABLE 'myfavourite' ('id' INTEGER PRIMARY KEY AUTOINCREMENT," +
				"'url' TEXT UNIQUE," +
				"'createtime' INTEGER NOT NULL," +
				"'keyword' TEXT," +
				"'favourited' INTEGER DEFAULT 0)";
		
		
		db.execSQL(historysql);
		db.execSQL(myfavourite);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
