/*
 * Read-only holder of an update offer's update value, download address and file name; the class
 * itself has no setters.
 */
package com.telmevia.joke.model;

public class UpdateInfo {

	private String update;
	private String url;
	private String filename;

	public String getUpdate() {
		return update;
	}

	public String getUrl() {
		return url;
	}

	public String getFilename() {
		return filename;
	}
}
