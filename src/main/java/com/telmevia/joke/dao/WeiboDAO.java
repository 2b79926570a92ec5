/*
 * Stores and reads cached Weibo posts in the "weibos" table, opening the database through
 * DAOHelper's getters. The save method flattens a post and its user into one row. findAllWeibos
 * rebuilds posts and users from the rows by column position. The delete methods remove either
 * every row or the rows whose ids are given.
 */
package com.telmevia.joke.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telmevia.joke.model.Weibo;
import com.telmevia.joke.model.WeiboUser;

import java.util.LinkedList;
import java.util.List;

public class WeiboDAO extends DAOHelper {

	public WeiboDAO(Context context) {
		super(context, DatabaseConstants.DATABASE_NAME, null,
				DatabaseConstants.DATABASE_VERSION);
	}

	public boolean save(Weibo weibo) {
		// The database is opened even when weibo is null.
		SQLiteDatabase db = this.getWritableDatabase();
		if (weibo != null) {
			ContentValues values = new ContentValues();
			values.put("id", String.valueOf(weibo.getId()));
			// The post must carry a user, or this line throws.
			values.put("screen_name", weibo.getUser().getScreen_name());
			values.put("profile_image", weibo.getUser().getProfile_image_url());
			values.put("text", weibo.getText());
			values.put("thumbnail_pic", weibo.getThumbnail_pic());
			values.put("orginal_pic", weibo.getOriginal_pic());
			values.put("bmiddle_pic", weibo.getBmiddle_pic());
			// A failed insert can surface as an SQLException from insertOrThrow, which reaches the
			// caller; a returned row id of -1 yields false.
			if (db.insertOrThrow("weibos", null, values) == -1) {
				return false;
			}
		}

		// A null weibo writes nothing and still returns true.
		return true;
	}

	public LinkedList<Weibo> findAllWeibos() {
		LinkedList<Weibo> weibos = new LinkedList<Weibo>();
		Cursor cursor = null;
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			cursor = db.query("weibos",// 表名
					null, // 列表名
					null, // where
					null, // where后面的参数
					null, // group by
					null, // having
					null); // order by
			// Reads by column position, so it relies on the table's column order.
			while(cursor.moveToNext()) {
				Weibo weibo = new Weibo();
				WeiboUser user = new WeiboUser();
				
				// Index 0 is the id, 1 the screen name, 2 the profile image, 3 the text, and 4 to
				// 6 the thumbnail, original and middle picture URLs.
				user.setScreen_name(cursor.getString(1));
				user.setProfile_image_url(cursor.getString(2));
				
				weibo.setUser(user);
				weibo.setId(cursor.getString(0));
				weibo.setText(cursor.getString(3));
				weibo.setThumbnail_pic(cursor.getString(4));
				weibo.setOriginal_pic(cursor.getString(5));
				weibo.setBmiddle_pic(cursor.getString(6));
				
				weibos.add(weibo);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeCursor(cursor);
		}

		return weibos;
	}

	public void deleteAllWeibos() {
		SQLiteDatabase db = this.getWritableDatabase();
		// With no where clause, every row is deleted.
		db.delete("weibos", null, null);
	}

	public void deleteWeiboByIds(List<String> ids) {
		SQLiteDatabase db = this.getWritableDatabase();
		String sql = "delete from weibos where id in (";
		// 每个id用占位符绑定
		for (int i = 0; i < ids.size(); i++) {
			if (i == ids.size() - 1) {
				sql += "?";
			} else {
				sql += "?,";
			}
		}
		sql += ")";
		System.out.println("delete sql --> " + sql);
		db.execSQL(sql, ids.toArray());
		// Unlike the other methods, this one closes the database after the delete.
		db.close();
	}
}
