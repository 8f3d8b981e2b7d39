// Stand-in for the Localytics analytics session: it sends nothing, it logs what it would send,
// with its key.
package com.localytics.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class LocalyticsSession
{
    private static final String TAG = "LocalyticsSession";
    private final String mKey;

    public LocalyticsSession(Context context, String key)
    {
        mKey = key;
    }

    public void open()
    {
        Log.i(TAG, mKey + " open");
    }

    public void close()
    {
        Log.i(TAG, mKey + " close");
    }

    public void upload()
    {
        Log.i(TAG, mKey + " upload");
    }

    public void tagEvent(String event, Map<String, String> attributes)
    {
        Log.i(TAG, mKey + " event " + event + " " + attributes);
    }

    public void tagScreen(String screen)
    {
        Log.i(TAG, mKey + " screen " + screen);
    }
}
