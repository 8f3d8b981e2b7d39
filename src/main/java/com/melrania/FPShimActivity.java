package com.melrania;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Transparent hop that starts a request for result and forwards its answer to FPAPI; the static
 * fields must be set before it is launched.
 */
public class FPShimActivity extends Activity 
{
	// Help identify the request type
	public static int REQUEST_TYPE = 0;

	// Hold Intent to launch Contact's UI
	public static Intent pickContactIntent = null;
	// Hold Intent for communicating with the Native Facebook application	
	public static Intent facebookIntent = null;
	// Hold the facebook request code to be passed to the result
	public static int facebookRequestCode = 0;

	private static final String TAG = "FPShimActivity";

	@Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

		// A recreated shim (e.g. after a rotation) still waits for the request it started before
		if ( savedInstanceState != null )
			return;

		// Checks if request type is Facebook
		if ( REQUEST_TYPE == Constants.INTENT_REQUEST_FACEBOOK )
		{
			// Uses the caller's request code, unlike contacts, which always use
			// INTENT_REQUEST_CONTACTS.
			startActivityForResult(FPShimActivity.facebookIntent, FPShimActivity.facebookRequestCode);
		}
		// Checks if request type is Contact
		else if ( REQUEST_TYPE == Constants.INTENT_REQUEST_CONTACTS ) 
		{
			startActivityForResult(FPShimActivity.pickContactIntent, Constants.INTENT_REQUEST_CONTACTS);
		}
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Forwarding the result to onActivityResult in FPAPI
		FPAPI.get().onActivityResult(requestCode, resultCode, data);

		// Finishes after any result, so each launch handles exactly one request.
		finish();
	}
}
