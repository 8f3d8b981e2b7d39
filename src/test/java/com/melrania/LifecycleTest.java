/*
 * Checks that the activity's lifecycle reaches the web pages. Pausing must leave an FPSuspend call
 * as the login page's last script. A stop and restart must put the page back under the window and
 * end with FPResume. While FPAPI.bypassPauseResume is set during a friend pick, both are skipped.
 * Destroying must detach the page and empty FPAPI.gWebView. Each test starts from launchReady and
 * drives the activity through the shared controller.
 */
package com.melrania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;

public class LifecycleTest extends AppTest
{
    /**
     * SUSPEND and RESUME are matched as substrings of the last script, so only the tail of the
     * wrapped call has to match, not the whole script.
     */
    static final String SUSPEND = "return (FPSuspend()); })();}";
    static final String RESUME = "return (FPResume()); })();}";

    @Test
    public void stopAndResumeSuspendsThenReattachesAndResumes() throws Exception
    {
        launchReady();
        controller.pause();
        assertTrue(lastJs("login").contains(SUSPEND));
        controller.stop().restart().start().resume();
        // Idling the main looper for 200 ms lets any task posted with a delay up to that long run
        // before until polls for the FPResume script.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        until(() -> lastJs("login").contains(RESUME));
        // The login page must again be a direct child of the activity's decor view once the
        // restart is done.
        assertEquals(controller.get().getWindow().getDecorView(), page("login").getParent());
    }

    @Test
    public void pauseWithoutStopSkipsResume() throws Exception
    {
        launchReady();
        // while the contact picker is up, neither the pause nor the resume reaches the hub
        call("login", "Helper", "pickFriend");
        controller.pause();
        assertFalse(lastJs("login").contains(SUSPEND));
        controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Waiting for the flag to clear makes the absence of FPResume below a real result rather
        // than a race with the resume.
        until(() -> !FPAPI.bypassPauseResume);
        assertFalse(lastJs("login").contains(RESUME));

        // A second cycle without a pick: this pause sends FPSuspend again, so the bypass covered
        // only the earlier pause.
        controller.pause();
        assertTrue(lastJs("login").contains(SUSPEND));
        controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        until(() -> !FPAPI.bypassPauseResume);
        // The sleep and the extra idle give any late task on the main looper a chance to run
        // before the last check.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(lastJs("login").contains(RESUME));
    }

    @Test
    public void destroyRemovesTheWebViewsAndCallbacks() throws Exception
    {
        launchReady();
        FPWebView login = page("login");
        controller.pause().stop().destroy();
        assertNull(login.getParent());
        // Every slot of FPAPI.gWebView must be null, not only the login page's.
        for (FPWebView webView : FPAPI.gWebView)
            assertNull(webView);
        // The log count must not grow when a new FPVideo activity starts, so no lifecycle callback
        // from the destroyed activity is still logging.
        int before = logs("FingerprintConsoleMsg:FPActivityLifecycleCallbacks").size();
        org.robolectric.Robolectric.buildActivity(FPVideo.class).setup();
        assertEquals(before, logs("FingerprintConsoleMsg:FPActivityLifecycleCallbacks").size());
    }
}
