/*
 * Holds the database file name and schema version passed to the helper.
 */
package com.telmevia.joke.dao;

/**
 * 定义了一些常量
 */
public interface DatabaseConstants {
	String DATABASE_NAME = "jimuJoke.db";
	int DATABASE_VERSION = 1;
}
