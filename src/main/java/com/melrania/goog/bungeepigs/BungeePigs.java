/*
 * Runs the Unity player activity and forwards each lifecycle step to the Fingerprint SDK object
 * returned by FingerprintUnity.GetAPI(). onCreate reads the screen orientation, packs it into an
 * options JSON and passes both to the SDK once the parent activity exists. The SDK is resumed
 * after the parent resumes, paused before the parent pauses and destroyed after the parent is
 * destroyed.
 */
package com.melrania.goog.bungeepigs;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.melrania.FingerprintUnity;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class BungeePigs extends UnityPlayerActivity
{
	public static final String TAG = "BungeePigs";
	
    @Override protected void onCreate(Bundle savedInstanceState)
    {   	
        //Call parent
        super.onCreate(savedInstanceState);
        
        // Debug output
        Log.d(TAG, "Fingerprint Unity wrapper onCreate");
        
        // Determine whether we're in landscape or portrait orientation
        boolean bLandscape = false;
        // Only landscape sets the flag, so portrait and any other value, such as an undefined
        // orientation, are sent to the SDK as portrait.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            bLandscape = true;
        } else if (orientation != Configuration.ORIENTATION_PORTRAIT)
        {
            // Surprising case- not portrait or landscape.
            Log.e(TAG, "Unsupported orientation!"); 
        }
        
        // Build fingerprint options
        JSONObject fpOptions = new JSONObject();
        try
        {
            fpOptions.put("bMultiplayer",false);
            fpOptions.put("bLandscape",bLandscape);
            fpOptions.put("bSuppressPauseScreen", true);
        } catch (JSONException e)
        {
            // Throwing stops onCreate here, so the SDK is never initialized with missing options.
            throw new RuntimeException("Error initializing JSON object for fingerprint options", e);
        }     
        
        // Delegate to Fingerprint for core SDK initialization
        FingerprintUnity.GetAPI().onCreate(this, fpOptions); 
    }
    
    @Override protected void onResume()
    {
        Log.d(TAG, "Fingerprint Unity wrapper onResume");
        super.onResume();
        FingerprintUnity.GetAPI().onResume(this);
    }

    @Override protected void onPause()
    {
        Log.d(TAG, "Fingerprint Unity wrapper onPause");
        // The SDK pauses while the parent activity is still active, the reverse of the order in
        // onResume.
        FingerprintUnity.GetAPI().onPause();    
        super.onPause();    
    }
    
    @Override protected void onDestroy()
    {
        Log.d(TAG, "Fingerprint Unity wrapper onDestroy");
        super.onDestroy();
        FingerprintUnity.GetAPI().onDestroy();
    }
}
