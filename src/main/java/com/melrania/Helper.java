package com.melrania;

import org.json.JSONException;
import org.json.JSONObject;

// native helpers that the hub's script calls through the bridge
public class Helper
{
	private static final String TAG = "Helper";
	/**
	 * Holds only the latest request. A second pickFriend replaces the first.
	 */
	private static FPWebView.FPNativeResult gPickFriendResult = null;

	// opens the contact picker; the picked friend comes back to the asking page
	public static void pickFriend()
	{
		gPickFriendResult = new FPWebView.FPNativeResult();
		FPAPI.get().pickContact();
	}

	public static void handlePickedFriend(String displayName, String emailAddress)
	{
		// A pick with no request pending is ignored.
		if (gPickFriendResult == null)
			return;
		try
		{
			JSONObject friend = new JSONObject();
			friend.put("name", displayName);
			friend.put("email", emailAddress);
			gPickFriendResult.callback(friend, false);
		}
		catch (JSONException e)
		{
			FPAPI.fpLog('e', TAG, "unable to return the picked friend", e);
		}
		// Cleared even when building the reply failed, so each request is answered at most once.
		gPickFriendResult = null;
	}
}
