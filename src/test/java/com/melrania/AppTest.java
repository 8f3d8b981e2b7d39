/*
 * Base for Robolectric tests that launch BungeePigs against a local PlatformServer and play the
 * hub pages' script. Before each test it resets the SDK's static state and stores the server url
 * as state, where FPRequest reads it. A typical test launches, waits for an app id to be stored,
 * marks every page ready, then drives the bridge with page messages and eval answers. dispatched
 * records each delegate callback with the thread it ran on.
 */
package com.melrania;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.melrania.goog.bungeepigs.BungeePigs;
import com.melrania.server.PlatformServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Launches BungeePigs against the server stand-in and plays the hub pages' side of the bridge. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
    static final String PACKAGE = "com.melrania.goog.bungeepigs";
    protected PlatformServer server;
    protected ActivityController<BungeePigs> controller;
    protected final List<String> dispatched = new ArrayList<String>();

    @Before
    public void startServer() throws Exception
    {
        // the SDK keeps its state in statics: each test starts from a fresh app
        Field instance = FPAPI.class.getDeclaredField("gInstance");
        instance.setAccessible(true);
        // Clears gInstance through reflection, dropping the FPAPI left behind by the previous
        // test.
        instance.set(null, null);
        Fingerprint.instance = null;
        FPAPI.launchOptions = null;
        FPAPI.bypassPauseResume = false;
        FPAPI.gShowNotificationTarget = -1;
        Config.FORCE_USE_SEED_ASSETS = false;
        // Starts each test with external storage mounted; ContentProviderTest unmounts it to check
        // the refusal case.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new PlatformServer(PACKAGE, "bungeepigs");
        storedState("server", server.url());
    }

    @After
    public void stopServer()
    {
        server.stop();
    }

    /** State that a phone which ran the app before holds. */
    static void storedState(String key, String value)
    {
        // Uses the same "fp_state" file and "app." key prefix as Storage.setState("app", key,
        // value), so the SDK reads the value as its own.
        RuntimeEnvironment.getApplication().getSharedPreferences("fp_state", 0).edit().putString("app." + key, value).commit();
    }

    BungeePigs launch()
    {
        return launch(new Intent(RuntimeEnvironment.getApplication(), BungeePigs.class));
    }

    BungeePigs launch(Intent intent)
    {
        controller = Robolectric.buildActivity(BungeePigs.class, intent).setup();
        // The dispatcher is set only after setup, so callbacks dispatched before this point are
        // missing from dispatched.
        FingerprintUnity.GetAPI().setDelegateDispatcher(new Fingerprint.FingerprintDelegateDispatcher()
        {
            public void dispatch(String selector)
            {
                dispatched.add(selector + (Looper.myLooper() == Looper.getMainLooper() ? "@ui" : "@worker"));
            }
        });
        return controller.get();
    }

    /** Launches, answers the bootstrap, reports every page ready and lets onResume's poll launch. */
    BungeePigs launchReady() throws Exception
    {
        BungeePigs activity = launch();
        until(new Callable<Boolean>()
        {
            public Boolean call()
            {
                // Waits until start-up has stored an app id in state.
                return Storage.getState("app", "appId") != null;
            }
        });
        ready();
        poll();
        return activity;
    }

    void ready()
    {
        // Each named page reports webViewReady, as its script would once loaded.
        for (String name : FPAPI.names)
            call(name, "FPAPI", "webViewReady");
    }

    /** Lets onResume's poll on the worker run until the SDK has launched. */
    void poll() throws Exception
    {
        // Moves the main looper's clock ahead 200 ms so delayed posts can run. It then waits on
        // FPAPI's launched flag, read through reflection.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        final Field launched = FPAPI.class.getDeclaredField("launched");
        launched.setAccessible(true);
        until(new Callable<Boolean>()
        {
            public Boolean call() throws Exception
            {
                return launched.getBoolean(FPAPI.get());
            }
        });
    }

    static void until(Callable<Boolean> condition) throws Exception
    {
        // Tries up to 500 times, sleeping 10 ms and draining the main looper between tries. That
        // is at least five seconds before the final check fails with "timed out".
        for (int i = 0; i < 500 && !condition.call(); i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.call());
    }

    static FPWebView page(String name)
    {
        return FPAPI.gWebView[FPAPI.webIndexFromName(name)];
    }

    static String lastJs(String name)
    {
        return shadowOf(page(name)).getLastLoadedUrl();
    }

    /** What a page's script does to call a native static method by name. */
    static void call(String name, String target, String method, Object... arguments)
    {
        try
        {
            // The varargs become the arguments array, so ("hub", 10) becomes ["hub",10]. Id 7 is
            // the one BridgeTest expects back in FPNativeCallback(7, ...).
            JSONObject message = new JSONObject().put("bNewType", true).put("nativeCallID", 7)
                    .put("target", target).put("method", method).put("arguments", new JSONArray(arguments));
            page(name).setResult(message.toString());
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    /** Answers the next eval on a page from another thread, as its script does. */
    static void answerEval(String name, final String value) throws Exception
    {
        final FPWebView webView = page(name);
        final Field latchField = FPWebView.class.getDeclaredField("evalLatch");
        latchField.setAccessible(true);
        // Remembers the latch in place now, so the thread waits for the new latch made by the next
        // eval and not a stale one.
        final Object before = latchField.get(webView);
        new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    // The increment step sleeps, so the loop polls every 5 ms for about five
                    // seconds. If no new latch appears, the thread ends quietly and leaves the
                    // eval unanswered.
                    for (int i = 0; i < 1000; i++, Thread.sleep(5))
                    {
                        Object latch = latchField.get(webView);
                        if (latch != null && latch != before)
                        {
                            webView.setReturnValue(value);
                            return;
                        }
                    }
                }
                catch (Exception e)
                {
                }
            }
        }).start();
    }

    static List<String> logs(String tag)
    {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            messages.add(item.msg);
        return messages;
    }
}
