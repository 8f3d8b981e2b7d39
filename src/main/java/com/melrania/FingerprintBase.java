/*
 * Forwards each call with the same arguments to the matching method on FPAPI.get(), and keeps no
 * state of its own. The points award method has an empty body, so it forwards nothing.
 */
package com.melrania;

import android.app.Activity;

import org.json.JSONObject;

public class FingerprintBase
{
    public void onCreate(Activity activity, JSONObject fpOptions)
    {
        FPAPI.get().onCreate(activity,fpOptions);
    }
    public void onResume(Activity activity)
    {
        FPAPI.get().onResume(activity);
    }
    public void onPause()
    {
        FPAPI.get().onPause();
    }
    public void onDestroy()
    {
        FPAPI.get().onDestroy();
    }
    public boolean onBackPressed()  { return FPAPI.get().onBackPressed(); }
    public void login()
    {
        FPAPI.get().login();
    }
    public void metricScreen(String topic)
    {
        FPAPI.get().metricScreen(topic);
    }
    public void awardFingerprintPoints(int fingerprintPointsAwarded)
    {
    }
    public void deleteData(String name)
    {
        FPAPI.get().deleteData(name);
    }
    public void showHubButton(boolean showHubButton)
    {
        FPAPI.get().showHubButton(showHubButton);
    }
	/**
	 * Fingerprint does not override this method, so callers of the facade reach FPAPI directly
	 * through this one.
	 */
	public void setResolveResult(String name)
	{
		FPAPI.get().setResolveResult(name);
	}


}
