/*
 * Creates the local SQLite database that holds saved accounts. It has one user table with an
 * autoincrement key, the stored name and sid, a login time and a status flag. Version 1 goes to
 * the base class, which calls onCreate only when the database file is first created.
 */
package com.zenvono.pay.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenvono.pay.util.Logger;

final class DbHelper extends SQLiteOpenHelper {
	public DbHelper(Context context) {
		super(context, "zenvono", null, 1);
		
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Logger.error("DBHelper", "---oncreate---");
		String sql = "create table   user(" +
				"_id integer PRIMARY KEY AUTOINCREMENT, " +
				"name TEXT NOT\u3000NULL," +
				"logintime  TEXT NOT NULL,  " +
				"status TEXT NOT NULL," +
				"sid TEXT NOT\u3000NULL," +
				"uid TEXT NOT\u3000NULL" +
				")";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Logger.error("DBHelper", "---onUpgrade---");
		
	}
	

}
