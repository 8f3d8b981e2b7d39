package com.melrania;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Runs one upload off the main thread. Instances are made only through upload(), which gives each
 * an id and keeps it in gActiveUploadsDict until it finishes or is cancelled.
 */
public class UploadData extends AsyncTask<String, Integer, Long> {
	
	private static final String TAG = "UploadData";
	
	// Interface that our caller must implement to get callbacks when upload events occur.
	public interface UploadDataDelegate {
		void onUploadProgress(int progress, int uploadId);
		void onUploadComplete(boolean success, int uploadId, String url);
	}
	
	// Dictionary that holds the currently active uploads. The key is the upload Id.
	static JSONObject gActiveUploadsDict = null;
	
	// The next available upload Id
	static int gUploadId = 1;
	
	// Fields that have to do with this entry in the active uploads dictionary:
	private final UploadDataDelegate mDelegate;
	private int mUploadId;
	
	// Fields required to perform the actual upload:
	private byte[] mPayloadByteArray;
	private final String mDeviceId;
	private final String mFileSuffix;
	
	/**
	 * Returns the id that every delegate callback for this upload carries. Progress 0 is reported
	 * on the calling thread before the background work starts.
	 */
	public static synchronized int upload(byte[] payloadData, String device_id, String fileSuffix, UploadDataDelegate delegate) {
		UploadData uploader = new UploadData(payloadData, device_id, fileSuffix, delegate);
		
		if (gActiveUploadsDict == null) {
			gActiveUploadsDict = new JSONObject();
		}
		
		try {
			// A failed put is swallowed. The upload still runs, but cancel() will not find it.
			gActiveUploadsDict.put(uploader.getUploadIdAsString(), uploader);
		}
		catch (Exception e) {
		}
		
		uploader.reportProgress(0);
		uploader.execute(new String[]{});
		
		return uploader.getUploadId();
	}
	
	/**
	 * An unknown id, or a call when no upload is active (dict is null), ends in the swallowed
	 * exception. Nothing is removed in that case.
	 */
	public static synchronized void cancel(int uploadId) {
		UploadData uploader = null;
		
		try {
			uploader = (UploadData) gActiveUploadsDict.get(String.valueOf(uploadId));
			uploader.cancel();
		}
		catch (Exception e) {
		}
		
		if (uploader != null) {
			uploader.removeFromActiveUploadsDict();
		}
	}
	
	/*** Private methods: ***/
	
	private UploadData(byte[] payloadByteArray, String device_id, String fileSuffix, UploadDataDelegate delegate) {
		mPayloadByteArray = payloadByteArray;
		mDeviceId         = device_id;
		mFileSuffix       = fileSuffix;
		mDelegate         = delegate;
		// Ids start at 1 and only grow. The static counter and dictionary are guarded by the class.
		mUploadId         = gUploadId;
		
		gUploadId++;
	}
	
	private void cancel() {
		//!!TODO: figure out how to implement
	}
	
	private int getUploadId() {
		return mUploadId;
	}
	
	private String getUploadIdAsString() {
		return Integer.toString(mUploadId);
	}
	
	private void reportProgress(int progress) {
		mDelegate.onUploadProgress(progress, mUploadId);
	}
	
	/**
	 * The urls argument is ignored; the target comes from the stored "server" state. The body is
	 * one text line ending in a newline, followed directly by the raw payload bytes.
	 */
	protected Long doInBackground(String... urls) {
		boolean success = false;
		String server = Storage.getState("app", "server");
		String urlStr = server + "/api/v2";  // Currently upload uses the V2 mechanism
		HttpURLConnection connection = null;
		String urlFromResponse = new String("");
		
		try {
            URL url = new URL(urlStr);
            connection = (HttpURLConnection) url.openConnection();
            
            String argsString = new String("{action: 'Upload', data: {command: 'upload', device_id: '" + mDeviceId + "', fileSuffix: '" + mFileSuffix + "'}}\n");
    		
    		byte[] argsByteArray = argsString.getBytes();
    		
    		// Concatenate the byte arrays
    		byte[] HTTPBodyByteArray = new byte[argsByteArray.length + mPayloadByteArray.length];
    		System.arraycopy(argsByteArray, 0, HTTPBodyByteArray, 0, argsByteArray.length);
    		System.arraycopy(mPayloadByteArray, 0, HTTPBodyByteArray, argsByteArray.length, mPayloadByteArray.length);
    		
    		connection.setDoOutput(true);
    		// The fixed length must equal the exact body size. The body is then streamed with that
    		// Content-Length instead of being buffered.
    		connection.setFixedLengthStreamingMode(HTTPBodyByteArray.length);
    		connection.setConnectTimeout(20000);
            
			connection.getOutputStream().write(HTTPBodyByteArray);
			
			int http_status = connection.getResponseCode();
			
			if (http_status != HttpURLConnection.HTTP_OK) {
				FPAPI.fpLog('d', TAG, "error in upload. response code is " + http_status);
			}
			else {
	            // read the response
	            InputStream in = new BufferedInputStream(connection.getInputStream());
	            
	            String responseString = readStream(in);
	            
	            // Success needs both status 200 and an "http" somewhere in the reply. The whole
	            // reply body becomes the url, and progress 100 is reported only on success.
	            if (responseString.indexOf("http") == -1) {
	            	// if there isn't an http in there then this looks wrong:
	            }
	            else {
		            success = true;
			        urlFromResponse = responseString;
			        reportProgress(100);
	            }
			}
	        
		}
        catch (Exception e) {
            FPAPI.fpLog('e', TAG, "Exception in UploadData::upload():", e);
        }
		finally {
	        if (connection != null) {
	            connection.disconnect();
	        }
		}
		
		// This runs on the background thread once per upload, even after an exception, and the
		// entry is removed afterwards.
		mDelegate.onUploadComplete(success, mUploadId, urlFromResponse);
		
		removeFromActiveUploadsDict();
		
		return new Long(0);
	}
	
	// Convert the contents of an InputStream to a String.
	private String readStream( InputStream is) {
	    String s = "";
	    try {
	      ByteArrayOutputStream bo = new ByteArrayOutputStream();
	      int i = is.read();
	      while(i != -1) {
	        bo.write(i);
	        i = is.read();
	      }
	      s = bo.toString();
	    } catch (IOException e) {
	    }
	    return s;
	}
	
	private void removeFromActiveUploadsDict() {
		synchronized (UploadData.class) {
			if (gActiveUploadsDict != null) {
				gActiveUploadsDict.remove(getUploadIdAsString());
				
				// The dictionary goes back to null when empty, so the next upload() recreates it.
				if (gActiveUploadsDict.length() == 0) {
					gActiveUploadsDict = null;
				}
			}
		}
	}
}
