/*
 * Tests the launch: the page each web view loads, the splash, the state the start stores, how a
 * cached server is checked, and the modes set by the manifest and a config file. alertText and
 * splash are static so that Start and ValidateGameTest reuse them. The cached-server tests seed
 * stored state with storedState before launch, as an app that has run before would have.
 */
package com.melrania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends AppTest
{
    /**
     * Returns the message of the latest dialog, or null if none was shown. The cast requires any
     * latest dialog to be an AlertDialog.
     */
    static String alertText()
    {
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        return alert == null ? null : ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Takes the first ImageView among the decor view's direct children as the splash, or returns
     * null. An ImageView nested deeper is not found.
     */
    static View splash(android.app.Activity activity)
    {
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < root.getChildCount(); i++)
            if (root.getChildAt(i) instanceof ImageView)
                return root.getChildAt(i);
        return null;
    }

    @Test
    public void launchStartsTheHubAndTheSdk() throws Exception
    {
        FingerprintUnity.GetAPI().login();
        android.app.Activity activity = launch();
        for (String name : FPAPI.names)
            assertTrue(lastJs(name).matches("content://" + PACKAGE + "/hub/index__NAME__" + name + "\\.html_fp_UNIQUE_\\d+"));
        assertEquals(View.VISIBLE, splash(activity).getVisibility());
        assertEquals("bungeepigs", Storage.getState("app", "game_id"));
        assertEquals("fingerprint", Storage.getState("app", "partner"));
        assertEquals(server.url(), Storage.getState("app", "server"));

        ready();
        // The splash stays up until the pages are ready, then is gone.
        assertEquals(View.GONE, splash(activity).getVisibility());
        // The bootstrap answer opens the game's analytics session, keyed localytics- plus the app
        // ID.
        until(() -> logs("LocalyticsSession").contains("localytics-bungeepigs open"));
        assertEquals("bungeepigs", Storage.getState("app", "appId"));
        // the login asked for before the launch runs once the pages are ready
        poll();
        until(() -> FPAPI.get().canBeVisible());
        assertNull(alertText());
    }

    /**
     * Stores an app ID and analytics key as an earlier bootstrap would, so the server checks start
     * from cached state.
     */
    private static void knownApp()
    {
        storedState("appId", "bungeepigs");
        storedState("localytics", "localytics-bungeepigs");
    }

    @Test
    public void cachedServerOfAnotherPartnerIsReset()
    {
        knownApp();
        storedState("server", "https://partner-a-prod.gameplatform.example");
        launch();
        assertTrue(alertText().contains("doesn't match the partner"));
        assertEquals(Constants.FINGERPRINT_PROD_SERVER, Storage.getState("app", "server"));
    }

    @Test
    public void cachedServerThatIsNotHttpIsReplacedByTheDefault()
    {
        knownApp();
        // A non-http scheme is replaced with no alert, unlike another partner's server.
        storedState("server", "ftp://files.example");
        launch();
        assertNull(alertText());
        assertEquals(Constants.FINGERPRINT_PROD_SERVER, Storage.getState("app", "server"));
    }

    @Test
    public void configFileAndManifestSetTheModes() throws Exception
    {
        // Sets FPPartnerMode in the installed package's meta-data before launch. The fp_config
        // file in the external files directory then turns production off.
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(PACKAGE).applicationInfo.metaData.putBoolean("FPPartnerMode", true);
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        dir.mkdirs();
        FileWriter config = new FileWriter(new File(dir, "fp_config"));
        config.write("{\"production\": false, \"debug_logging\": \"yes\"}");
        config.close();
        // With production off, the stored server becomes DEV_SERVER, set here to a path on the
        // test server.
        Config.DEV_SERVER = server.url() + "/dev";
        launch();
        assertFalse(Config.PRODUCTION);
        // The file gives no value for seed assets, so this follows from production being off.
        assertTrue(Config.FORCE_USE_SEED_ASSETS);
        // a value that is not boolean keeps what production set
        assertTrue(Config.DEBUG_LOGGING);
        assertEquals(server.url() + "/dev", Storage.getState("app", "server"));
        assertEquals("true", Storage.getState("app", "bPartnerMode"));
    }
}
