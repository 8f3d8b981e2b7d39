/*
 * Posts one JSON action to the stored platform server on a new thread and reports the outcome to a
 * delegate. The body is {"action": action, "data": data}, sent as UTF-8 to the server's /api/v2
 * path. Only an HTTP 200 reply counts as success, and its whole body becomes the result.
 */
package com.melrania;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

// requests to the platform's server
public class FPRequest
{
	private static final String TAG = "FPRequest";

	public interface FPRequestDelegateInterface
	{
		void onFPRequestComplete(boolean bSuccess, String result);
	}

	// posts {"action": action, "data": data} to the stored server off the UI thread
	public static void requestAsynchronous(final String action, final JSONObject data, final FPRequestDelegateInterface delegate)
	{
		// The server is read on the calling thread before the worker starts, so changing the
		// stored value later does not affect a request already begun.
		final String server = Storage.getState("app", "server");
		new Thread(new Runnable()
		{
			public void run()
			{
				boolean bSuccess = false;
				String result = "";
				HttpURLConnection connection = null;
				try
				{
					JSONObject request = new JSONObject();
					request.put("action", action);
					request.put("data", data);
					byte[] body = request.toString().getBytes("UTF-8");

					connection = (HttpURLConnection) new URL(server + "/api/v2").openConnection();
					connection.setDoOutput(true);
					// The length is the byte count of the UTF-8 body, not its character count.
					connection.setFixedLengthStreamingMode(body.length);
					connection.setConnectTimeout(20000);
					OutputStream out = connection.getOutputStream();
					out.write(body);
					out.close();

					if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
					{
						InputStream in = connection.getInputStream();
						ByteArrayOutputStream reply = new ByteArrayOutputStream();
						byte[] buffer = new byte[8192];
						for (int n = in.read(buffer); n != -1; n = in.read(buffer))
							reply.write(buffer, 0, n);
						in.close();
						result = reply.toString("UTF-8");
						bSuccess = true;
					}
					else
						FPAPI.fpLog('d', TAG, action + " failed with response code " + connection.getResponseCode());
				}
				catch (Exception e)
				{
					FPAPI.fpLog('e', TAG, action + " request failed", e);
				}
				finally
				{
					if (connection != null)
						connection.disconnect();
				}
				// Runs on the request thread, not the caller's thread. After a non-200 reply or
				// any exception it gets false and an empty result.
				delegate.onFPRequestComplete(bSuccess, result);
			}
		}, "FPRequest " + action).start();
	}
}
