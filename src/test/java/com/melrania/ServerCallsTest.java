/*
 * Tests the calls that leave the device: analytics metrics, uploads and push token registration.
 * The Localytics session logs each call with its key, so the analytics tests read order and
 * content from the LocalyticsSession log. Uploads and tokens go to the local PlatformServer.
 * recordUploads installs a delegate that records each upload result as "success id url", which the
 * upload tests split apart.
 */
package com.melrania;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;

public class ServerCallsTest extends AppTest
{
    /**
     * A CopyOnWriteArrayList lets the delegate add and the test poll from different threads
     * without locking.
     */
    final List<String> uploads = new CopyOnWriteArrayList<String>();

    void recordUploads()
    {
        FPAPI.get().setDelegate(new FingerprintUnity()
        {
            public void onUploadComplete(boolean success, int uploadId, String url)
            {
                uploads.add(success + " " + uploadId + " " + url);
            }
        });
    }

    @Test
    public void metricsBeforeAnalyticsStartAreSentToBothSessions() throws Exception
    {
        // Both metrics are made before launch, while no session is open. The asserts below require
        // them to reach the game's session and the network-key session once the launch is done.
        FingerprintUnity.GetAPI().metric("level_up", new JSONObject().put("stars", 3));
        FingerprintUnity.GetAPI().metricScreen("menu");
        launch();
        until(() -> logs("LocalyticsSession").contains("LOCALYTICS_NETWORK_KEY_PLACEHOLDER screen menu"));
        List<String> sent = logs("LocalyticsSession");
        // Queued calls keep their order: the event comes before the screen in the game's session.
        assertTrue(sent.indexOf("localytics-bungeepigs event level_up {stars=3}") < sent.indexOf("localytics-bungeepigs screen menu"));
        // The network-key copy gains appId. The two forms cover either order of the attributes
        // map's entries, whose printed order is not fixed.
        assertTrue(sent.contains("LOCALYTICS_NETWORK_KEY_PLACEHOLDER event level_up {appId=bungeepigs, stars=3}")
                || sent.contains("LOCALYTICS_NETWORK_KEY_PLACEHOLDER event level_up {stars=3, appId=bungeepigs}"));
        // After launch a screen is logged at once, with no wait.
        FingerprintUnity.GetAPI().metricScreen("shop");
        assertTrue(logs("LocalyticsSession").contains("localytics-bungeepigs screen shop"));
    }

    @Test
    public void uploadReachesTheServerAndReportsItsUrl() throws Exception
    {
        launchReady();
        recordUploads();
        // The bytes include 0 and 255 so a binary round trip is checked, not just text.
        byte[] bytes = {1, 2, 3, 0, (byte) 255};
        final int id = FingerprintUnity.GetAPI().upload(".png", bytes);
        until(() -> uploads.size() == 1);
        String[] done = uploads.get(0).split(" ");
        // Success must be reported for the same id that upload returned, and the reported URL must
        // serve the exact bytes back.
        assertTrue(done[0].equals("true") && done[1].equals(String.valueOf(id)));
        InputStream in = new URL(done[2]).openStream();
        ByteArrayOutputStream back = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1; b = in.read())
            back.write(b);
        assertArrayEquals(bytes, back.toByteArray());
    }

    @Test
    public void uploadTheServerRefusesFails() throws Exception
    {
        launchReady();
        recordUploads();
        // The stored server is moved to a base URL the test server has no handler for, so the
        // upload fails and reports an empty URL.
        Storage.setState("app", "server", server.url() + "/missing");
        int id = FingerprintUnity.GetAPI().upload(".png", new byte[] {1});
        until(() -> uploads.size() == 1);
        assertTrue(uploads.get(0).equals("false " + id + " "));
    }

    @Test
    public void pushTokenIsRegisteredWithTheServer() throws Exception
    {
        launchReady();
        FingerprintUnity.GetAPI().storePushNotificationToken("reg42");
        // Tokens are kept by device ID, and the stored token carries a GCM_ prefix.
        until(() -> "GCM_reg42".equals(server.tokens.get(Storage.getState("app", "device_id"))));
    }
}
