/*
 * Tests the launch checks that report a misconfigured game in an alert: manifest problems, an
 * unreachable content provider, and bootstrap answers that do not match the game. The manifest
 * test edits the installed package through Robolectric's package manager before launch. The server
 * tests replace the shared server with one registered for another package or app ID, then store
 * its URL as the cached server.
 */
package com.melrania;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;

import com.melrania.server.PlatformServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

public class ValidateGameTest extends AppTest
{
    @Test
    public void manifestProblemsAreListedInOneAlert()
    {
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = pm.getInternalMutablePackageInfo(PACKAGE);
        // Five problems are set up at once, so the single alert must list each of them: target SDK
        // 19, a portrait FPVideo, only the INTERNET permission, no FPShimActivity, and no Fiksu
        // receiver.
        info.applicationInfo.targetSdkVersion = 19;
        for (ActivityInfo activity : info.activities)
            if (activity.name.equals(FPVideo.class.getName()))
                activity.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        info.requestedPermissions = new String[] {"android.permission.INTERNET"};
        pm.removeActivity(new ComponentName(PACKAGE, FPShimActivity.class.getName()));
        pm.removeReceiver(new ComponentName(PACKAGE, "com.fiksu.asotracking.InstallTracking"));
        launch();
        String alert = StartTest.alertText();
        assertTrue(alert.contains("FPShimActivity is missing"));
        assertTrue(alert.contains("\"landscape\" screen orientation"));
        assertTrue(alert.contains("required permissions"));
        assertTrue(alert.contains("targetSdkVersion in the manifest is too high"));
        assertTrue(alert.contains("Fiksu receiver"));
    }

    @Test
    public void unreachableProviderIsReported()
    {
        // the provider refuses to serve while external storage is not mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        launch();
        // With storage unmounted, the alert reports the provider as missing from the manifest.
        assertTrue(StartTest.alertText().contains("The provider is missing from the manifest."));
    }

    @Test
    public void appIdFromTheServerMustBeTheGameId() throws Exception
    {
        // The shared server is stopped and replaced, and storedState points the cached server at
        // the new one, so the launch bootstraps against it.
        server.stop();
        // Registered for the game's package but answering appId another_game.
        server = new PlatformServer(PACKAGE, "another_game");
        storedState("server", server.url());
        launch();
        until(() -> StartTest.alertText() != null);
        assertTrue(StartTest.alertText().startsWith("game_id is incorrect in manifest."));
    }

    @Test
    public void unregisteredAppIsReported() throws Exception
    {
        server.stop();
        // Registered for another package, this server answers the bootstrap with an empty object
        // and no appId.
        server = new PlatformServer("com.example.other", "bungeepigs");
        storedState("server", server.url());
        launch();
        until(() -> StartTest.alertText() != null);
        assertTrue(StartTest.alertText().startsWith("The game_id and/or the package id is incorrect"));
    }
}
