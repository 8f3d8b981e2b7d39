/*
 * Plays a page calling native static methods by name. Calls on FPAPI and Storage run and return
 * their values to the calling page, and an id of 0 returns nothing. callAPIDelegate reaches the
 * game's dispatcher on the UI thread, and a class outside the bridge gives no result.
 */
package com.melrania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import org.json.JSONArray;
import org.junit.Test;

public class BridgeTest extends AppTest
{
    /**
     * The callback a page collects for a call with id 7, with the result quoted as a string.
     */
    static final String CALLBACK = "FPNativeCallback(7, {\"result\":\"%s\"}, false)";

    @Test
    public void pagesCallNativeMethodsByNameAndGetTheirResults() throws Exception
    {
        launchReady();
        call("hub", "FPAPI", "webViewSetFrame", "hub", 10, 20, 300, 400, true);
        // The arguments are x, y, width and height, so 10, 20, 300, 400 becomes Rect(10, 20, 310,
        // 420); the hub's frame is expected at index 2.
        assertEquals(new Rect(10, 20, 310, 420), FPAPI.gSetFrame[2]);

        // a value from another layer comes back through pollCallback
        answerEval("login", "Pinky");
        // answerEval was started just before this call, so its thread can answer the eval that the
        // call starts on the login page.
        call("hub", "FPAPI", "webViewEval:2", "login", "playerName()");
        assertTrue(lastJs("login").contains("gCaller = \"hub\"; return (playerName());"));
        assertEquals(String.format(CALLBACK, "Pinky"), page("hub").pollCallback());
        // A second poll is empty, because each callback is handed out once.
        assertEquals("", page("hub").pollCallback());

        // nativeCallID 0 asks for no value
        page("hub").setResult("{\"bNewType\":true,\"target\":\"FPAPI\",\"method\":\"webViewEval\",\"arguments\":[\"alert\",\"ping()\"]}");
        assertTrue(lastJs("alert").contains("return (ping());"));
        assertEquals("", page("hub").pollCallback());

        call("login", "Storage", "setState", "game", "level", "3");
        call("login", "Storage", "getState", "game", "level");
        assertEquals(String.format(CALLBACK, "3"), page("login").pollCallback());

        call("hub", "FPAPI", "callAPIDelegate", "onUIComplete", new JSONArray().put("shop"));
        until(() -> dispatched.contains("onUIComplete@ui"));

        // only the bridge's own classes answer a page
        call("hub", "Config", "GetDefaultServer");
        assertFalse(page("hub").pollCallback().contains("result"));
    }
}
