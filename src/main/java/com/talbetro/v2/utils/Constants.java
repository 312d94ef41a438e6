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
	/**
	 * Scheme and host of the pay back end: null keeps the URLs that the code gives; a run may set a
	 * server of its own, such as "http://127.0.0.1:8080".
	 */
	public static String PAY_SERVER = null;

	public static String payUrl(String url) {
		return PAY_SERVER == null ? url : url.replaceFirst("^https://[^/]+", PAY_SERVER);
	}
}
