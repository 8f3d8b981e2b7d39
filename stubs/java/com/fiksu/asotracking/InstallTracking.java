// Stand-in for Fiksu install tracking: the receiver of the store's install referrer.
package com.fiksu.asotracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class InstallTracking extends BroadcastReceiver
{
    private static final String TAG = "InstallTracking";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.i(TAG, "install referrer: " + intent.getStringExtra("referrer"));
    }
}
