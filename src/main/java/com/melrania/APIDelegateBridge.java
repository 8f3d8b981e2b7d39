package com.melrania;

import org.json.JSONObject;

/**
 * Passes the SDK's callbacks to the game's delegate on the thread that bDelegateWorkerThread picks.
 * The hub's script also calls these methods by name through FPAPI.callAPIDelegate.
 */
public class APIDelegateBridge implements UploadData.UploadDataDelegate
{
	private final FingerprintAPIDelegate mDelegate;

	public APIDelegateBridge(FingerprintAPIDelegate apiDelegate)
	{
		mDelegate = apiDelegate;
	}

	public void onUIOpen()
	{
		// Posted rather than called, so the game's delegate runs on the delegate handler's thread
		// and this returns before it has run. Posts from one handler run in the order they were
		// made.
		FPAPI.get().getDelegateHandler().post(new Runnable()
		{
			public void run()
			{
				mDelegate.onUIOpen();
			}
		});
	}

	public void onUIComplete(final String mode)
	{
		FPAPI.get().getDelegateHandler().post(new Runnable()
		{
			public void run()
			{
				mDelegate.onUIComplete(mode);
			}
		});
	}

	// asked at once: the caller needs the answer
	public JSONObject onResolve(String dataID, JSONObject serverValue, JSONObject clientValue)
	{
		return mDelegate.onResolve(dataID, serverValue, clientValue);
	}

	/**
	 * The arguments are captured as finals and reach the delegate unchanged, after any callback
	 * posted earlier.
	 */
	public void onUploadProgress(final int progress, final int uploadId)
	{
		FPAPI.get().getDelegateHandler().post(new Runnable()
		{
			public void run()
			{
				mDelegate.onUploadProgress(progress, uploadId);
			}
		});
	}

	public void onUploadComplete(final boolean success, final int uploadId, final String url)
	{
		FPAPI.get().getDelegateHandler().post(new Runnable()
		{
			public void run()
			{
				mDelegate.onUploadComplete(success, uploadId, url);
			}
		});
	}
}
