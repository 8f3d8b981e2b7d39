package com.melrania;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// hub files copied from the APK's assets or cached outside them
public class AssetCache
{
	// the cached file at relPath, or null if there is none
	public static File loadCacheFile(String relPath)
	{
		File file = new File(FileUtils.getFpNonAssetsPath(), relPath);
		return file.isFile() ? file : null;
	}

	// copies the asset "fingerprint" + assetPath to cachePath under the cache folder
	public static void cacheAssetFile(String assetPath, String cachePath) throws IOException
	{
		File file = new File(FileUtils.getFpNonAssetsPath(), cachePath);
		// Makes any missing parent folders. An existing file at cachePath is overwritten.
		file.getParentFile().mkdirs();
		// Asset paths are relative to the assets folder, so assetPath must start with "/". For
		// example, "/hub/app.js" opens "fingerprint/hub/app.js".
		InputStream in = FPAPI.get().getActivity().getAssets().open("fingerprint" + assetPath);
		try
		{
			OutputStream out = new FileOutputStream(file);
			try
			{
				byte[] buffer = new byte[8192];
				for (int n = in.read(buffer); n != -1; n = in.read(buffer))
					out.write(buffer, 0, n);
			}
			finally
			{
				out.close();
			}
		}
		finally
		{
			in.close();
		}
	}
}
