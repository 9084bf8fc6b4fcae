package com.evnono.ui;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
