/*
 * The callbacks a game implements. onResolve is the only one that returns a value, and callers
 * wait for that value.
 */
package com.melrania;

import org.json.JSONObject;

// the game's callbacks
public interface FingerprintAPIDelegate
{
	void onUIOpen();
	void onUIComplete(String mode);
	JSONObject onResolve(String dataID, JSONObject serverValue, JSONObject clientValue);
	void onUploadProgress(int progress, int uploadId);
	void onUploadComplete(boolean success, int uploadId, String url);
}
