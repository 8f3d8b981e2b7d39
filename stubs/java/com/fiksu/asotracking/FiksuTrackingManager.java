// Stand-in for Fiksu install tracking: checks that the app declares a receiver for the install
// referrer, as the real library does before it starts tracking.
package com.fiksu.asotracking;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

public class FiksuTrackingManager
{
    private static final String TAG = "FiksuTrackingManager";

    public static void initialize(Application application) throws FiksuIntegrationError
    {
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
        intent.setPackage(application.getPackageName());
        if (application.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty())
        {
            throw new FiksuIntegrationError("no receiver for com.android.vending.INSTALL_REFERRER");
        }
        Log.i(TAG, "install tracking initialized for " + application.getPackageName());
    }
}
