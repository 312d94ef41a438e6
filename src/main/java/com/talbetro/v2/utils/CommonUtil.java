/*
 * Stores, reads and removes string values in private SharedPreferences files, where each file is
 * named by the caller.
 */
package com.talbetro.v2.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * Small notes kept in private preferences files.
 */
public class CommonUtil {

	/**
	 * Each map entry is written as a string under its key, and keys that are not in the map are
	 * left as they are.
	 */
	public static void saveSettingNote(Context context, String file, Map<String, String> map) {
		SharedPreferences.Editor editor = context.getSharedPreferences(file, Context.MODE_PRIVATE).edit();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			editor.putString(entry.getKey(), entry.getValue());
		}
		// commit writes to disk synchronously; the success flag it returns is not used.
		editor.commit();
	}

	/**
	 * Returns "" when the key has no value.
	 */
	public static String getSettingNote(Context context, String file, String key) {
		return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, "");
	}

	public static void removeKeyNote(Context context, String file, String key) {
		context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().remove(key).commit();
	}
}
