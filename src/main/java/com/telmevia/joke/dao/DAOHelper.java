/*
 * Creates and upgrades the SQLite database that holds the cached weibos table of seven text
 * columns, and closes cursors for DAO code, tolerating null.
 */
package com.telmevia.joke.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

public class DAOHelper extends SQLiteOpenHelper {

	public DAOHelper(Context context, String name, CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	/**
	 * The column order is the one WeiboDAO.findAllWeibos reads by position.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table weibos (id text, screen_name text, profile_image text, text text,"
				+ " thumbnail_pic text, orginal_pic text, bmiddle_pic text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops every cached row and rebuilds an empty table, so raising the
		// version discards the whole cache.
		db.execSQL("drop table if exists weibos");
		onCreate(db);
	}

	public void closeCursor(Cursor cursor) {
		if (cursor != null) {
			cursor.close();
		}
	}
}
