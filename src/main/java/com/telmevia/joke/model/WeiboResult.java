/*
 * One page of results: the total count, the jokes on the page, and the ad bar's picture and link
 * addresses; read-only, with no setters.
 */
package com.telmevia.joke.model;

import java.util.LinkedList;

public class WeiboResult {

	private int total_count;
	private LinkedList<Weibo> data;
	private String ad_pic_url;
	private String ad_url;

	public int getTotal_count() {
		return total_count;
	}

	public LinkedList<Weibo> getData() {
		return data;
	}

	public String getAd_pic_url() {
		return ad_pic_url;
	}

	public String getAd_url() {
		return ad_url;
	}
}
