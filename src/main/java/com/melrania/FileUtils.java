package com.melrania;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import java.io.File;

// locations of the Fingerprint files outside the APK
public class FileUtils
{
	/**
	 * Set by init. The other methods read it, so init must run first.
	 */
	private static Context gContext;

	public static void init(Activity activity)
	{
		// The application context, so no Activity is held after it is destroyed.
		gContext = activity.getApplicationContext();
	}

	// the folder on external storage where a developer may drop fp_config, null when there is no
	// external storage
	public static File getFpStorageDir()
	{
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			return null;
		return gContext.getExternalFilesDir(null);
	}

	// the folder that holds the hub files copied or cached outside the APK's assets
	public static String getFpNonAssetsPath()
	{
		// Always ends with "/", as in "<filesDir>/fingerprint/".
		return new File(gContext.getFilesDir(), "fingerprint").getPath() + "/";
	}
}
