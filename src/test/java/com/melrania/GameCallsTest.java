/*
 * Checks that each game call on FingerprintUnity becomes the expected script on the right page,
 * read back as that page's last loaded url. Launch options from the intent reach the login page on
 * login. openHub chooses its page from an optional "page:" prefix. showHubButton sends only a
 * changed value. A call made before the pages are ready sends nothing.
 */
package com.melrania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.melrania.goog.bungeepigs.BungeePigs;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class GameCallsTest extends AppTest
{
    static JSONObject json(String text) throws Exception
    {
        return new JSONObject(text);
    }

    @Test
    public void loginHandsOnTheLaunchOptions() throws Exception
    {
        // The intent extra reaches FPHandleUrl as a JSON string, with each slash written as \/.
        launch(new Intent(RuntimeEnvironment.getApplication(), BungeePigs.class).putExtra("launchOptions", "fp://hub?x=1"));
        until(() -> Storage.getState("app", "appId") != null);
        ready();
        // Same steps as launchReady, but with an intent that carries launch options.
        poll();
        FingerprintUnity.GetAPI().login();
        assertTrue(lastJs("login").contains("return (FPHandleUrl(\"fp:\\/\\/hub?x=1\"));"));
        assertTrue(FPAPI.get().canBeVisible());
    }

    @Test
    public void openHubPicksTheLayer() throws Exception
    {
        launchReady();
        // "alert:shop" sends openHub("shop", ...) to the alert page; a name without a prefix goes
        // to the hub.
        FingerprintUnity.GetAPI().openHub("alert:shop", json("{\"a\":1}"));
        assertTrue(lastJs("alert").contains("return (openHub(\"shop\", {\"a\":1}));"));
        FingerprintUnity.GetAPI().openHub("friends", json("{}"));
        assertTrue(lastJs("hub").contains("return (openHub(\"friends\", {}));"));
    }

    @Test
    public void showHubButtonIsSentOnlyWhenItChanges() throws Exception
    {
        launchReady();
        // The start-up steps in launchReady have already sent the initial false.
        assertTrue(lastJs("hub").contains("return (showHubButton(false));"));
        FingerprintUnity.GetAPI().showHubButton(true);
        assertTrue(lastJs("hub").contains("return (showHubButton(true));"));
        assertEquals("true", Storage.getState("app", "bShowHubButton"));
        FingerprintUnity.GetAPI().openHub("shop", json("{}"));
        // This matches the stored "true", so nothing is sent and the hub's last script stays the
        // openHub call.
        FingerprintUnity.GetAPI().showHubButton(true);
        assertTrue(lastJs("hub").contains("return (openHub(\"shop\", {}));"));
    }

    @Test
    public void sendMessageReachesTheLoginPage() throws Exception
    {
        launchReady();
        FingerprintUnity.GetAPI().sendMessage("invite", json("{\"to\":\"x\"}"), true);
        // The expected JSON here has no space after the commas, unlike the openHub and
        // reportProgress strings.
        assertTrue(lastJs("login").contains("return (sendMessage(\"invite\",{\"to\":\"x\"},true));"));
    }

    @Test
    public void reportProgressReachesTheLoginPage() throws Exception
    {
        launchReady();
        FingerprintUnity.GetAPI().reportProgress("level", json("{\"n\":4}"));
        assertTrue(lastJs("login").contains("return (reportProgress(\"level\", {\"n\":4}));"));
    }

    @Test
    public void parentGateReachesTheHub() throws Exception
    {
        launchReady();
        FingerprintUnity.GetAPI().parentGate(json("{\"q\":1}"));
        assertTrue(lastJs("hub").contains("return (DoNativeParentGate({\"q\":1}));"));
    }

    @Test
    public void sendMoveReachesTheMultiplayerPage() throws Exception
    {
        launchReady();
        FingerprintUnity.GetAPI().sendMove(json("{\"x\":2}"));
        assertTrue(lastJs("multiplayer").contains("return (sendMove({\"x\":2}));"));
    }

    @Test
    public void callsBeforeThePagesAreReadyAreDropped() throws Exception
    {
        launch();
        FingerprintUnity.GetAPI().sendMove(json("{\"x\":2}"));
        assertTrue(lastJs("multiplayer").startsWith("content://"));
    }
}
