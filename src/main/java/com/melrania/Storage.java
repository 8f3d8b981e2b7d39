package com.melrania;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

/**
 * Values kept across app starts. The hub's script reaches these through the bridge, so every
 * member is static and takes Strings.
 */
public class Storage
{
	private static final String STATE_PREFS = "fp_state";
	/**
	 * Values live in a file apart from state, and their keys carry no domain.
	 */
	private static final String VALUE_PREFS = "fp_values";

	private static Context getContext()
	{
		return FPAPI.get().getActivity().getApplicationContext();
	}

	private static SharedPreferences getPrefs(String name)
	{
		// MODE_PRIVATE: only this app reads these files.
		return getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public static void setState(String domain, String key, String value)
	{
		// Keys are domain + "." + key, so ("app", "server") is stored as "app.server". commit
		// writes before returning.
		getPrefs(STATE_PREFS).edit().putString(domain + "." + key, value).commit();
	}

	// null when never set
	public static String getState(String domain, String key)
	{
		return getPrefs(STATE_PREFS).getString(domain + "." + key, null);
	}

	public static void clearState(String domain, String key)
	{
		getPrefs(STATE_PREFS).edit().remove(domain + "." + key).commit();
	}

	public static void setValue(String key, String value)
	{
		getPrefs(VALUE_PREFS).edit().putString(key, value).commit();
	}

	// null when never set
	public static String getValue(String key)
	{
		return getPrefs(VALUE_PREFS).getString(key, null);
	}

	// absolute path of a folder of that name in the app's own files, made if missing
	public static String getStorageFilePath(String relPath)
	{
		File dir = new File(getContext().getFilesDir(), relPath);
		// A nested name makes every missing parent folder.
		dir.mkdirs();
		return dir.getAbsolutePath();
	}
}
