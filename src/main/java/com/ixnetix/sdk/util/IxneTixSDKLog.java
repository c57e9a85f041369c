/*
 * Static wrappers over android.util.Log that share one tag; the two-argument forms write "key :
 * value".
 */
package com.ixnetix.sdk.util;

import android.util.Log;

/**
 * SDK内部のログ出力。android.util.Log に設定されたタグで書き出す
 */
public class IxneTixSDKLog {

	/**
	 * Changing it through setTag affects every later call in the process.
	 */
	private static String sTag = "IxneTixSDK";

	public static void setTag(String tag) {
		sTag = tag;
	}

	public static void d(String message) {
		Log.d(sTag, message);
	}

	public static void d(String key, String value) {
		Log.d(sTag, key + " : " + value);
	}

	public static void e(String key, String value) {
		Log.e(sTag, key + " : " + value);
	}
}
