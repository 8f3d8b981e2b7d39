/*
 * Reads hub files through the app's content provider and checks where each file comes from: the
 * minor cache level first, then major, then the seed asset. When forced, the seed is copied out of
 * the assets. It also checks that url decorations are stripped, and that parent paths, missing
 * files and unmounted storage end in FileNotFoundException. A last test checks that a cached level
 * older than the seed is deleted at start-up.
 */
package com.melrania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.net.Uri;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.InputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

public class ContentProviderTest extends AppTest
{
    static void cache(String path, String text) throws Exception
    {
        // Writes into the cache folder using the layout that AssetCache and Updater read: the
        // level first, then the hub path.
        File file = new File(FileUtils.getFpNonAssetsPath(), path);
        file.getParentFile().mkdirs();
        FileWriter writer = new FileWriter(file);
        writer.write(text);
        writer.close();
    }

    static String read(Activity activity, String path) throws Exception
    {
        InputStream in = activity.getContentResolver().openInputStream(Uri.parse("content://" + PACKAGE + path));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1; b = in.read())
            out.write(b);
        in.close();
        return out.toString("UTF-8");
    }

    @Test
    public void cacheLevelsAreLookedUpInOrderThenTheSeedAsset() throws Exception
    {
        Activity activity = launch();
        cache("major/hub/app.js", "major");
        assertEquals("major", read(activity, "/hub/app.js"));
        cache("minor/hub/app.js", "minor");
        // Once both levels hold the file, minor is served.
        assertEquals("minor", read(activity, "/hub/app.js"));
        // Neither level holds index.html, so the seed asset answers.
        assertTrue(read(activity, "/hub/index.html").contains("webViewReady"));

        // force_seed: the seed is copied from the assets over any cached level
        cache("minor/hub/index_android.html", "minor");
        Config.FORCE_USE_SEED_ASSETS = true;
        // The decorations "__NAME__login" and "_fp_UNIQUE_123" are dropped, and the seed's
        // index_android.html is served even though minor holds its own copy.
        assertTrue(read(activity, "/hub/index__NAME__login.html_fp_UNIQUE_123").contains("webViewReady"));
        assertTrue(new File(FileUtils.getFpNonAssetsPath(), "seed/hub/index_android.html").isFile());
    }

    @Test
    public void pathsAreMappedAndParentsRefused() throws Exception
    {
        Activity activity = launch();
        cache("minor/hub/lib/_x/util.js", "util");
        // Here _lib loses its leading underscore and the _fp_UNIQUE_9 suffix is dropped, but _x is
        // kept, giving lib/_x/util.js.
        assertEquals("util", read(activity, "/hub/_lib/_x/util.js_fp_UNIQUE_9"));
        cache("minor/secret.txt", "secret");
        // secret.txt really exists in minor, so the first path fails only because of the "..".
        for (String path : new String[] {"/hub/../secret.txt", "/hub/missing.js"})
        {
            try
            {
                read(activity, path);
                fail(path);
            }
            catch (FileNotFoundException expected)
            {
            }
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        try
        {
            read(activity, "/hub/lib/util.js");
            fail("unmounted storage");
        }
        catch (FileNotFoundException expected)
        {
        }
    }

    @Test
    public void cachedHubOlderThanTheSeedIsDeletedAtStart() throws Exception
    {
        launch();
        cache("major/version", "80");
        cache("minor/version", "100");
        // Runs the start-up restart again with these version files in place.
        FPAPI.get().restartWebViews(true, false);
        assertFalse(new File(FileUtils.getFpNonAssetsPath(), "major").exists());
        // Major's 80 is below the seed's 86, so major is deleted. Minor's 100 is kept, and the
        // stored versions list only minor and the seed.
        assertEquals("{\"minor\":\"100\",\"seed\":\"86\"}", Storage.getState("app", "versions"));
    }
}
