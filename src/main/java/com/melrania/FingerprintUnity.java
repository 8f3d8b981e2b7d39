package com.melrania;

import android.app.Activity;

import org.json.JSONObject;

/**
 * The Unity side's entry to the SDK: it is its own delegate and hands each callback's name to
 * the dispatcher that the Unity side set.
 */
public class FingerprintUnity extends Fingerprint implements FingerprintAPIDelegate
{
	/**
	 * Creates the shared instance on the first call. An instance already there that is not a
	 * FingerprintUnity makes the cast throw.
	 */
	public static FingerprintUnity GetAPI()
	{
		if (instance == null)
			instance = new FingerprintUnity();
		return (FingerprintUnity) instance;
	}

	@Override
	public void onCreate(Activity activity, JSONObject fpOptions)
	{
		super.onCreate(activity, fpOptions);
		setDelegate(this);
	}

	/**
	 * Only the name is passed on, never the arguments. Until a dispatcher is set, callbacks are
	 * dropped.
	 */
	private void dispatch(String selector)
	{
		FingerprintDelegateDispatcher dispatcher = getDelegateDispatcher();
		if (dispatcher != null)
			dispatcher.dispatch(selector);
	}

	public void onUIOpen()
	{
		dispatch("onUIOpen");
	}

	public void onUIComplete(String mode)
	{
		dispatch("onUIComplete");
	}

	public JSONObject onResolve(String dataID, JSONObject serverValue, JSONObject clientValue)
	{
		dispatch("onResolve");
		// Always keeps the server's value, since the Unity side hears only the name.
		return serverValue;
	}

	public void onUploadProgress(int progress, int uploadId)
	{
		dispatch("onUploadProgress");
	}

	public void onUploadComplete(boolean success, int uploadId, String url)
	{
		dispatch("onUploadComplete");
	}
}
