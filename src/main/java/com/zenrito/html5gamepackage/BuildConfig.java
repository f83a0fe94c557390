package com.zenrito.html5gamepackage;

public final class BuildConfig {
	public static final boolean DEBUG = false;
	public static final String BUILD_TYPE = "release";
	public static final String FLAVOR = "armv7";
	public static final int VERSION_CODE = 10102;
	public static final String VERSION_NAME = "1.0.1";
	public static final String BASE_URL = "content.gameportal.example";
	public static final boolean TEST_MODE = false;
	public static final String APPLICATION_ID = "com.example.petolympics";
}
