package com.talbetro.v2.utils;

public class Constants {
	public final static String TITLE = "TITLE";
	public final static String URL = "URL";

	/**
	 * 应用的Scheme
	 */
	public static final String KNOWN_SCHEME = "tongren://";
	/**
	 * Web URL prefixes, each including the trailing double slash.
	 */
	public static final String HTTP_SCHEME = "http://";
	public static final String HTTPS_SCHEME = "https://";
}
