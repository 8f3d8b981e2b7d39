package com.melrania;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

// versions of the hub held at each cache level
public class Updater
{
	private static final String TAG = "Updater";
	/**
	 * Earlier levels win: a file cached under minor hides the same file under major.
	 */
	private final static String[] cachedLevels = {"minor", "major"};

	// the hub version at each level, in the provider's lookup order; the seed ships with the SDK
	public static JSONObject getVersions()
	{
		JSONObject versions = new JSONObject();
		try
		{
			for (String level : cachedLevels)
			{
				String version = readVersion(level);
				if (version != null)
					versions.put(level, version);
			}
			// The seed is always listed, even with no level cached. With major deleted and minor
			// at 100, this gives {"minor":"100","seed":"86"}.
			versions.put("seed", FPVersion.FINGERPRINT_SDK2_VERSION);
		}
		catch (JSONException e)
		{
			FPAPI.fpLog('e', TAG, "unable to list hub versions", e);
		}
		return versions;
	}

	// deletes a cached level whose hub is older than the seed
	public static void deleteIfOlder()
	{
		// The seed version must be a whole number, or this throws before any level is checked.
		long seedVersion = Long.parseLong(FPVersion.FINGERPRINT_SDK2_VERSION);
		for (String level : cachedLevels)
		{
			String version = readVersion(level);
			try
			{
				// Compared as numbers, not text: "100" is newer than seed "86" though it sorts
				// lower as text.
				if (version != null && Long.parseLong(version) < seedVersion)
				{
					FPAPI.fpLog('i', TAG, "deleting " + level + " hub " + version + ", older than the seed");
					delete(new File(FileUtils.getFpNonAssetsPath(), level));
				}
			}
			catch (NumberFormatException e)
			{
				// A level whose version cannot be read is kept and logged.
				FPAPI.fpLog('e', TAG, "unreadable " + level + " hub version <" + version + ">");
			}
		}
	}

	// the version named in the file "version" at the level's root, null without one
	private static String readVersion(String level)
	{
		File file = new File(FileUtils.getFpNonAssetsPath(), level + "/version");
		if (!file.isFile())
			return null;
		try
		{
			FileInputStream in = new FileInputStream(file);
			byte[] buffer = new byte[(int) file.length()];
			int length = in.read(buffer);
			in.close();
			// trim drops surrounding whitespace, so "100\n" reads as "100".
			return new String(buffer, 0, Math.max(length, 0), "UTF-8").trim();
		}
		catch (IOException e)
		{
			FPAPI.fpLog('e', TAG, "unable to read " + file, e);
			return null;
		}
	}

	private static void delete(File file)
	{
		// listFiles is null for a plain file, so a file is deleted directly. Children go first,
		// because a folder must be empty to be deleted.
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		file.delete();
	}
}
