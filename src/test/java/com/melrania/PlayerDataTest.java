/*
 * Tests the avatar description and the saved-data sync of FingerprintUnity's API, with the login
 * page as the source. answerEval primes the page's answer, and Storage shows what the API kept.
 * The save and load helpers prime that answer with key_ plus the data ID, so the stored record is
 * found under the same key. serverSends plays a server value back through FPAPI.saveServerData,
 * stamped with a version in the future.
 */
package com.melrania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;

public class PlayerDataTest extends AppTest
{
    /**
     * A Unix time in seconds, 1000 s after the class loads, so a server value stamped with it is
     * newer than any save made during the run.
     */
    static final long LATER = System.currentTimeMillis() / 1000 + 1000;

    @Test
    public void avatarComesFromTheLoginPageThenTheCacheThenGuestDefaults() throws Exception
    {
        launchReady();
        // First source: a JSON answer from the login page is taken as the avatar as it stands.
        answerEval("login", "{\"name\":\"Pinky\"}");
        assertEquals("Pinky", FingerprintUnity.GetAPI().avatarDescription().getString("name"));
        answerEval("login", "");
        // the cache, with what it lacks filled in
        JSONObject cached = FingerprintUnity.GetAPI().avatarDescription();
        assertEquals("Pinky", cached.getString("name"));
        assertEquals("red", cached.getString("hair"));

        // With the cache cleared and a page answer that is not JSON, only the guest defaults
        // remain.
        Storage.setValue("avatarDescriptionCache", null);
        // asked from the game's thread: the call runs on the UI thread
        final AtomicReference<JSONObject> guest = new AtomicReference<JSONObject>();
        answerEval("login", "not json");
        new Thread(() -> guest.set(FingerprintUnity.GetAPI().avatarDescription())).start();
        until(() -> guest.get() != null);
        assertEquals("Guest", guest.get().getString("name"));
        assertTrue(guest.get().getBoolean("bGuest"));
        assertEquals("fingerprint", guest.get().getString("partner"));
    }

    /**
     * Returns the whole stored record (bModified, client_value), not just the value. For example,
     * save("coins", "{\"n\":5}") reads key_coins. A null value is passed to saveData as null,
     * which the tests use to delete.
     */
    JSONObject save(String dataID, String value) throws Exception
    {
        answerEval("login", "key_" + dataID);
        FingerprintUnity.GetAPI().saveData(dataID, value == null ? null : new JSONObject(value));
        return new JSONObject(Storage.getValue("key_" + dataID));
    }

    /**
     * Primes the same key answer as save, then reads the value back through the API.
     */
    JSONObject load(String dataID) throws Exception
    {
        answerEval("login", "key_" + dataID);
        return FingerprintUnity.GetAPI().loadData(dataID);
    }

    /**
     * Sends a payload keyed by the storage key, plus a version of LATER. For example,
     * serverSends("coins", "{\"n\":9}") passes key_coins and {key_coins: {n:9}, version: LATER}.
     */
    void serverSends(String dataID, String value) throws Exception
    {
        call("login", "FPAPI", "saveServerData", "key_" + dataID,
                new JSONObject().put("key_" + dataID, new JSONObject(value)).put("version", LATER));
    }

    @Test
    public void savedDataIsKeptAndSentThenDeleted() throws Exception
    {
        launchReady();
        JSONObject kept = save("coins", "{\"n\":5}");
        // A fresh save is marked bModified, and the FPGameDataSend script carries the value under
        // client_value.
        assertTrue(kept.getBoolean("bModified"));
        assertTrue(lastJs("login").contains("return (FPGameDataSend(\"coins\", {\"client_value\":{\"n\":5}"));
        assertEquals("{\"n\":5}", load("coins").toString());
        // Saving null must drop client_value from the stored record.
        assertFalse(save("coins", null).has("client_value"));
    }

    @Test
    public void newerServerValueWins() throws Exception
    {
        launchReady();
        serverSends("coins", "{\"n\":9}");
        assertEquals("{\"n\":9}", load("coins").toString());
        // Taking the newer server value leaves the record unmodified.
        assertFalse(new JSONObject(Storage.getValue("key_coins")).getBoolean("bModified"));
    }

    @Test
    public void conflictIsResolvedByTheDelegate() throws Exception
    {
        launchReady();
        // An unsent local save followed by a newer server value is a conflict. The default
        // resolution keeps the server's value, and onResolve is dispatched on the UI thread.
        save("coins", "{\"n\":5}");
        serverSends("coins", "{\"n\":9}");
        assertEquals("{\"n\":9}", load("coins").toString());
        assertTrue(dispatched.contains("onResolve@ui"));

        // A delegate that always resolves to an empty object replaces the default choice for the
        // next conflict.
        FPAPI.get().setDelegate(new FingerprintUnity()
        {
            public JSONObject onResolve(String dataID, JSONObject serverValue, JSONObject clientValue)
            {
                return new JSONObject();
            }
        });
        save("coins", "{\"n\":5}");
        serverSends("coins", "{\"n\":9}");
        assertEquals("{}", load("coins").toString());
        // the resolved value differs from the server's, so it is sent back
        assertTrue(lastJs("login").contains("return (FPGameDataSend(\"coins\", {\"client_value\":{}"));
    }
}
