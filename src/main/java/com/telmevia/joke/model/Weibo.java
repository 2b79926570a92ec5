/*
 * One joke post with its picture addresses and author, serializable so it can be passed as an
 * Intent extra. Its static helpers open a WeiboDAO for the call.
 */
package com.telmevia.joke.model;

import android.content.Context;

import com.telmevia.joke.dao.WeiboDAO;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class Weibo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String text;
	private String thumbnail_pic;
	private String bmiddle_pic;
	private String original_pic;
	private WeiboUser user;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getThumbnail_pic() {
		return thumbnail_pic;
	}

	public void setThumbnail_pic(String thumbnail_pic) {
		this.thumbnail_pic = thumbnail_pic;
	}

	public String getBmiddle_pic() {
		return bmiddle_pic;
	}

	public void setBmiddle_pic(String bmiddle_pic) {
		this.bmiddle_pic = bmiddle_pic;
	}

	public String getOriginal_pic() {
		return original_pic;
	}

	public void setOriginal_pic(String original_pic) {
		this.original_pic = original_pic;
	}

	public WeiboUser getUser() {
		return user;
	}

	public void setUser(WeiboUser user) {
		this.user = user;
	}

	/**
	 * 本地缓存的全部微博
	 */
	public static LinkedList<Weibo> findAllWeibos(Context context) {
		WeiboDAO dao = new WeiboDAO(context);
		// The finally closes the DAO whether the query returns or throws, so no database handle
		// outlives the call.
		try {
			return dao.findAllWeibos();
		} finally {
			dao.close();
		}
	}

	public static boolean insertWeibo(Weibo weibo, Context context) {
		WeiboDAO dao = new WeiboDAO(context);
		try {
			// Returns what WeiboDAO.save reports for the row; the DAO is closed afterwards, as in
			// findAllWeibos.
			return dao.save(weibo);
		} finally {
			dao.close();
		}
	}

	public static void deleteWeibosByIds(Context context, List<String> ids) {
		new WeiboDAO(context).deleteWeiboByIds(ids);
	}
}
