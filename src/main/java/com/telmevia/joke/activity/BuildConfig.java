package com.telmevia.joke.activity;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
