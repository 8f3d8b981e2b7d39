/*
 * Runs the game once and prints what it shows instead of asserting: each page's last script, the
 * splash state before and after the start, any alert and the app ID the server gave. It borrows
 * StartTest's splash and alert helpers.
 */
package com.melrania;

import android.content.Intent;
import android.view.View;

import com.melrania.goog.bungeepigs.BungeePigs;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts BungeePigs on Robolectric with the platform's server stand-in on 127.0.0.1:
 * mvn -q test -Dtest=Start [-DlaunchOptions=...]
 */
public class Start extends AppTest
{
    @Test
    public void start() throws Exception
    {
        // Sends Robolectric's log to standard output so it appears next to the printed lines.
        ShadowLog.stream = System.out;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BungeePigs.class);
        String launchOptions = System.getProperty("launchOptions");
        if (launchOptions != null)
            intent.putExtra("launchOptions", launchOptions);
        BungeePigs activity = launch(intent);
        System.out.println("---- pages ----");
        for (String name : FPAPI.names)
            System.out.println("web view " + name + ": " + lastJs(name));
        System.out.println("splash while the web views start: " + (StartTest.splash(activity).getVisibility() == View.VISIBLE));

        // the bootstrap's answer, what the hub page's script does, and onResume's poll
        until(() -> Storage.getState("app", "appId") != null || StartTest.alertText() != null);
        ready();
        poll();

        System.out.println("---- screen ----");
        System.out.println("alert: " + (StartTest.alertText() == null ? "none" : StartTest.alertText()));
        System.out.println("app id from the server: " + Storage.getState("app", "appId"));
        System.out.println("SDK launched, splash shown: " + (StartTest.splash(activity).getVisibility() == View.VISIBLE));
        for (String name : FPAPI.names)
            System.out.println("web view " + name + " last loaded: " + lastJs(name));
        // Tears the activity down in lifecycle order so the next test starts clean.
        controller.pause().stop().destroy();
    }
}
