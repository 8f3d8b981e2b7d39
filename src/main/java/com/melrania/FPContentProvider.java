/*
 * Serves read-only files for content URIs by mapping the URI path onto the asset cache. openFile
 * normalizes the path, then rejects ".." segments and unmounted external storage. Unless
 * Config.FORCE_USE_SEED_ASSETS is set, it tries the minor, major and seed cache copies in that
 * order. Otherwise it has AssetCache copy the packaged asset into the seed cache and opens that
 * copy. Every other provider operation throws UnsupportedOperationException.
 */
package com.melrania;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FPContentProvider extends ContentProvider
{
    private static final String TAG = "FPContentProvider";
    /**
     * This array sets the cache lookup order, and index 2, "seed", is also the folder that
     * packaged assets are copied into.
     */
    private final static String[] updateVersions = {"minor", "major", "seed"};

    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        File cacheFile = null;
        ParcelFileDescriptor result = null;

        // extract uri path
        String fpPath = uri.getPath();
        // The regex drops the leading underscore of a segment followed by a slash, e.g.
        // "/hub/_lib/a.js" becomes "/hub/lib/a.js"; the final file name keeps its underscore.
        fpPath = fpPath.replaceAll("/_(.*?/)", "/$1");      // enable files starting with _ to be accessed

        // map name of main index file
        if (fpPath.startsWith("/hub/index__NAME__"))
        {
            // Any path starting with this prefix, whatever follows it, maps to the one Android
            // index page.
            fpPath = "/hub/index_android.html";
        }

        // strip arguments from path
        int argsIndex = fpPath.indexOf("_fp_UNIQUE_");
        // Everything from the marker onward is cut, e.g. "/hub/app.js_fp_UNIQUE_42" becomes
        // "/hub/app.js".
        if (argsIndex != -1)
        {
            fpPath = fpPath.substring(0, argsIndex);
        }

        // only paths below the asset root can be served
        if (hasParentSegment(fpPath))
        {
            throw new FileNotFoundException("Invalid path: " + fpPath);
        }

        // ensure the external storage is ready
        String state = Environment.getExternalStorageState();
        // Both "mounted" and "mounted_ro" pass this prefix test, so read-only storage is accepted.
        if (!state.startsWith("mounted"))
        {
            throw new FileNotFoundException("Unable to access the external storage");
        }

        // check for cache file to serve up
        if (!Config.FORCE_USE_SEED_ASSETS)
        {
            // The first hit wins, so a minor copy shadows a major copy, which shadows the seed
            // copy.
            for (int i = 0; i < updateVersions.length; i++)
            {
                cacheFile = AssetCache.loadCacheFile(updateVersions[i] + fpPath);
                if (cacheFile != null)
                {
                    result = ParcelFileDescriptor.open(cacheFile, ParcelFileDescriptor.MODE_READ_ONLY);
                    break;
                }
            }
        }

        // cache the seed file and open it
        if (result == null)
        {
            // This branch is also reached whenever FORCE_USE_SEED_ASSETS is set, because the cache
            // loop above is skipped.
            String cachePath = updateVersions[2] + fpPath;
            try
            {
                AssetCache.cacheAssetFile(fpPath, cachePath);
                cacheFile = AssetCache.loadCacheFile(cachePath);
                result = ParcelFileDescriptor.open(cacheFile, ParcelFileDescriptor.MODE_READ_ONLY);
            }
            catch (IOException e)
            {
                // openFile may throw only FileNotFoundException, so the IOException is rewrapped
                // and keeps just its message.
                throw new FileNotFoundException(e.getMessage());
            }
        }

        // debug
        if (cacheFile != null)
        {
            FPAPI.fpLog('d', TAG, "loaded cache file <" + cacheFile.getPath() + ">");
        }

        return result;
    }

    /**
     * Only whole segments are matched, so "a..b" passes while "/hub/../x" is rejected; the check
     * runs on the rewritten path, so "/_../x" is caught once it becomes "/../x".
     */
    private static boolean hasParentSegment(String path)
    {
        for (String segment : path.split("/"))
        {
            if (segment.equals(".."))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder)
    {
        // openFile is the only operation this provider supports.
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public String getType(Uri uri)
    {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs)
    {
        throw new UnsupportedOperationException("Not supported by this provider");
    }
}
