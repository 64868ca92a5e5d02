/*
 * SQLiteOpenHelper for the file settings.db: on the first open that finds no database it runs
 * onCreate once, which builds the single table named by InternalDataSource.SETTINGS.
 */
package com.oblaria.plus.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's database: one table, settings, holding favorites, alerts and settings rows by
 * fieldname. A new row is active (status 1) until disableAlert sets it to 0.
 */
public class DataBaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "settings.db";
	private static final int DATABASE_VERSION = 1;

	public DataBaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// _id counts up on its own. fieldname is required and tells the kinds of row apart. value1
		// to value7 are free text whose meaning depends on fieldname. status falls back to 1 when
		// an insert leaves it out.
		db.execSQL("CREATE TABLE " + InternalDataSource.SETTINGS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "fieldname TEXT NOT NULL, value1 TEXT, value2 TEXT, value3 TEXT, value4 TEXT, value5 TEXT, "
				+ "value6 TEXT, value7 TEXT, status INTEGER NOT NULL DEFAULT 1)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
