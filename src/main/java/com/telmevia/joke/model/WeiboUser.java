/*
 * The author of a Weibo, with screen name and avatar address; it is serializable because the
 * serializable Weibo holds it as a field.
 */
package com.telmevia.joke.model;

import java.io.Serializable;

public class WeiboUser implements Serializable {

	private static final long serialVersionUID = 1L;

	private String screen_name;
	private String profile_image_url;

	public String getScreen_name() {
		return screen_name;
	}

	public void setScreen_name(String screen_name) {
		this.screen_name = screen_name;
	}

	public String getProfile_image_url() {
		return profile_image_url;
	}

	public void setProfile_image_url(String profile_image_url) {
		this.profile_image_url = profile_image_url;
	}
}
