package com.telrifen;

public final class BuildConfig {
	public static final boolean DEBUG = false;
}
