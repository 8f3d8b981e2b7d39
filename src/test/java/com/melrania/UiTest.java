/*
 * Tests the UI paths: back passed down the open layers, a friend pick through FPShimActivity and
 * the contacts provider, the keyboard pan of a short page, and the thread on which the delegate's
 * UI callbacks run. Contacts plays the contacts app, answering the pick's query with one fixed
 * row. Delegates set here record what reaches the game, and until polls for it.
 */
package com.melrania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class UiTest extends AppTest
{
    /** The contacts app's side of a pick: one picked contact. */
    public static class Contacts extends ContentProvider
    {
        public boolean onCreate() { return true; }
        /**
         * Ignores the URI and selection and adds one row for whatever projection is asked.
         * MatrixCursor throws unless the projection names exactly two columns, read as name then
         * email.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
        {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {"Pinky", "pinky@example.com"});
            return cursor;
        }
        /**
         * The remaining operations do nothing, because a pick only queries.
         */
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void backAsksTheTopmostOpenLayerThenTheHub() throws Exception
    {
        launchReady();
        // With no layer open, back is not handled.
        assertFalse(FingerprintUnity.GetAPI().onBackPressed());
        FingerprintUnity.GetAPI().login();
        call("alert", "FPAPI", "webViewShow", "self", true);
        call("hub", "FPAPI", "webViewShow", "self", true);
        assertEquals(View.VISIBLE, page("alert").getVisibility());
        // The alert's answer to onBackButton decides: true means it handled back.
        answerEval("alert", "true");
        assertTrue(FingerprintUnity.GetAPI().onBackPressed());
        assertTrue(lastJs("alert").contains("return (onBackButton());"));

        // the hub counts as open only while its frame is on screen
        call("hub", "FPAPI", "webViewSetFrame", "hub", 0, 0, 320, 470, false);
        // Robolectric's WebView takes no frame: give it the bottom that a phone's screen does
        page("hub").setBottom(470);
        // The alert now declines, so back falls through to the hub's hubButtonPressed.
        answerEval("alert", "false");
        assertTrue(FingerprintUnity.GetAPI().onBackPressed());
        assertTrue(lastJs("hub").contains("return (hubButtonPressed());"));
        // A frame from x -900 to -500 lies wholly left of the screen. After a second of idling,
        // back is no longer handled.
        call("hub", "FPAPI", "webViewSetFrame", "hub", -900, 0, 400, 800, false);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        answerEval("alert", "false");
        assertFalse(FingerprintUnity.GetAPI().onBackPressed());
    }

    @Test
    public void pickedFriendReturnsToTheAskingPage() throws Exception
    {
        Activity game = launchReady();
        // Registers Contacts under the contacts authority so the picked URI resolves to its row.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        call("hub", "Helper", "pickFriend");
        // The pick starts FPShimActivity from the game, and the shim starts the ACTION_PICK for a
        // result.
        Intent shim = shadowOf(game).getNextStartedActivity();
        ActivityController<FPShimActivity> shimController = Robolectric.buildActivity(FPShimActivity.class, shim).setup();
        Intent pick = shadowOf(shimController.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // a rotation recreates the shim while the picker is open: no second picker
        shadowOf(game).clearNextStartedActivities();
        Activity picker = shimController.recreate().get();
        assertNull(shadowOf(picker).getNextStartedActivityForResult());
        // The result goes to the recreated shim, which sends the picked name and email to the hub
        // as a native callback.
        shadowOf(picker).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/data/1")));
        assertEquals("FPNativeCallback(7, {\"result\":{\"name\":\"Pinky\",\"email\":\"pinky@example.com\"}}, false)",
                page("hub").pollCallback());
        // The shim finishes once it has delivered the result.
        assertTrue(picker.isFinishing());
    }

    @Test
    public void keyboardPanStaysWithinShortContent() throws Exception
    {
        launchReady();
        FPWebView login = page("login");
        login.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 100, 0));
        // the keyboard leaves less than 70% of the web view's height visible
        login.setBottom(2000);
        // A 2000 px layout with the keyboard up must leave the short page unscrolled.
        login.onLayout(true, 0, 0, 320, 2000);
        assertEquals(0, login.getScrollY());
    }

    @Test
    public void layersOpeningAndClosingReachTheGameOnItsThread() throws Exception
    {
        launchReady();
        // The alert is opened before the delegate is set, so only its closing reaches this
        // delegate.
        call("alert", "FPAPI", "webViewShow", "self", true);
        FingerprintUnity.GetAPI().login();
        final List<String> modes = new CopyOnWriteArrayList<String>();
        FPAPI.get().setDelegate(new FingerprintUnity()
        {
            public void onUIComplete(String mode)
            {
                modes.add(mode);
            }
        });
        // The mode set here is what the next close passes to onUIComplete, so closing the alert
        // delivers shop.
        call("alert", "FPAPI", "setNextUICompleteMode", "shop");
        call("alert", "FPAPI", "webViewShow", "self", false);
        until(() -> modes.contains("shop"));
        // The @ui tag shows onUIOpen was dispatched on the UI thread.
        assertTrue(dispatched.contains("onUIOpen@ui"));
    }

    @Test
    public void delegateWorkerThreadOptionMovesTheCalls() throws Exception
    {
        launchReady();
        // what bDelegateWorkerThread in the game's options stores
        Storage.setState("app", "bDelegateWorkerThread", "true");
        FingerprintUnity.GetAPI().login();
        call("alert", "FPAPI", "webViewShow", "self", true);
        // With the option stored, the same onUIOpen is dispatched on a worker thread instead.
        until(() -> dispatched.contains("onUIOpen@worker"));
    }
}
