package com.melrania;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrania.goog.bungeepigs.BungeePigs;
import com.melrania.server.PlatformServer;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts BungeePigs on Robolectric with the platform's server stand-in on 127.0.0.1:
 * mvn -q test -Dtest=Start [-DlaunchOptions=...]
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    @Test
    public void start() throws Exception
    {
        ShadowLog.stream = System.out;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        PlatformServer server = new PlatformServer(packageName, "bungeepigs");
        // a phone that ran the app before holds its server
        RuntimeEnvironment.getApplication().getSharedPreferences("fp_state", 0).edit()
                .putString("app.server", server.url()).commit();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BungeePigs.class);
        String launchOptions = System.getProperty("launchOptions");
        if (launchOptions != null)
            intent.putExtra("launchOptions", launchOptions);
        ActivityController<BungeePigs> controller = Robolectric.buildActivity(BungeePigs.class, intent).setup();
        System.out.println("---- pages ----");
        for (FPWebView webView : FPAPI.gWebView)
            System.out.println("web view " + FPAPI.names[webView.getIndex()] + ": " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("splash while the web views start: " + splashShown(controller.get()));

        // what the hub page's script does: each web view reports itself ready
        for (FPWebView webView : FPAPI.gWebView)
            webView.setResult("{\"bNewType\":true,\"target\":\"FPAPI\",\"method\":\"webViewReady\",\"arguments\":[]}");
        // the bootstrap's answer and onResume's poll
        Field launched = FPAPI.class.getDeclaredField("launched");
        launched.setAccessible(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        for (int i = 0; i < 100 && (Storage.getState("app", "appId") == null || !launched.getBoolean(FPAPI.get())); i++)
        {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        System.out.println("---- screen ----");
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        if (alert != null && alert.isShowing())
            System.out.println("alert: " + ((TextView) alert.findViewById(android.R.id.message)).getText());
        else
            System.out.println("alert: none");
        System.out.println("app id from the server: " + Storage.getState("app", "appId"));
        System.out.println("SDK launched: " + launched.get(FPAPI.get()));
        System.out.println("splash once they are ready: " + splashShown(controller.get()));
        for (FPWebView webView : FPAPI.gWebView)
            System.out.println("web view " + FPAPI.names[webView.getIndex()] + " last loaded: " + shadowOf(webView).getLastLoadedUrl());

        controller.pause().stop().destroy();
        server.stop();
    }

    private static boolean splashShown(Activity activity)
    {
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView().getRootView();
        for (int i = 0; i < root.getChildCount(); i++)
            if (root.getChildAt(i) instanceof ImageView)
                return root.getChildAt(i).getVisibility() == View.VISIBLE;
        return false;
    }
}
