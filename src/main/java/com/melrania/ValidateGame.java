package com.melrania;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

// Checks for validation errors with the game project:
public class ValidateGame {

	private static final String END_WARNING_TEXT = "Please correct, rebuild and relaunch the application. See the Android integration document at developer.example for details.";

	private static final String TAG = "ValidateGame";
	
	/**
	 * getIdentifier returns 0 when the drawable is not packaged, which triggers the alert.
	 */
	public static void validateFingerprintResFiles() {
		// Check to see if the necessary .png files are included in this project's res/drawable folder
        String packageName = FPAPI.get().getActivity().getApplication().getPackageName();
        int hubBGId = FPAPI.get().getActivity().getResources().getIdentifier("splash_fingerprint_sdk", "drawable", packageName);
        if (hubBGId == 0) {
            String error = "Error:\n\n" +
            				"A Fingerprint resource is missing. " +
            				"Please copy the contents of the Fingerprint SDK's android/sdk/android/res folder to your project's res folder.\n\n" +
            				END_WARNING_TEXT;
            FPAPI.get().showAlert(error);
            
            FPAPI.get().fpLog('i', TAG, "validateFingerprintResFiles error dialog shown with message: " + error);
        }
    }
	
	/**
	 * Collects every problem into one alert instead of stopping at the first. If all checks pass,
	 * nothing is shown.
	 */
	public static void validateFingerprintAssetsAndManifestEntries() {
    
        String errors = "";
        Activity activity = FPAPI.get().getActivity();
        String packageName = activity.getApplication().getPackageName();
        PackageManager packageManager = activity.getPackageManager();
	        
        /*** Make sure that we can access the assets folder ***/
        Boolean assetsFound = false;
        try {
            activity.getAssets().open("fingerprint/hub/index.html").close();
            assetsFound = true;
        }
        catch (Exception e) {
            errors += "\n\nThe Fingerprint assets are missing and should be stored in your Android project's assets folder.";
        }
            
        /*** Make sure that the Fingerprint content provider is in the manifest ***/
        // This assumes that if the assets weren't found, the provider must be missing. This might
        // not be true, so try to access it directly as well. If it's not there, there will
        // be an exception.
        try {
            // Wrap a try block around the entire fragment where we test for the provider below
            Uri uri = Uri.parse(Config.GetAssetsRoot() + "/hub/index.html");
            // Opening through the content resolver goes through the provider, not the assets
            // folder. The stream is closed at once because only reachability matters.
            InputStream inputStream = FPAPI.get().getActivity().getContentResolver().openInputStream(uri);
            inputStream.close();
            
        }
        catch (Exception e) {
            // Only blame the provider if the assets themselves were found
            if (assetsFound) {
                errors += "\n\nThe provider is missing from the manifest.";
            }
        }

        /*** Make sure that FPShimActivity is in the manifest ***/
        try {
            packageManager.getActivityInfo(new ComponentName(activity, FPShimActivity.class), PackageManager.GET_META_DATA);
        }
        catch (Exception e) {
            errors += "\n\nThe FPShimActivity is missing from the manifest.";
        }

        /*** Make sure that FPVideo is in the manifest and sideways ***/
        ActivityInfo videoActivityInfo = null;
        try {
            // Left null on failure, so the orientation check below runs only when the activity is
            // declared.
            videoActivityInfo = packageManager.getActivityInfo(new ComponentName(activity, FPVideo.class), PackageManager.GET_META_DATA);
        }
        catch (Exception e) {
            errors += "\n\nThe FPVideo Activity is missing from the manifest.";
        }
	        
	     // If it is there, make sure it's in sideways orientation
        if ((videoActivityInfo != null) && (videoActivityInfo.screenOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) && (videoActivityInfo.screenOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)) {
            errors += "\n\nThe FPVideo Activity must be set to the \"landscape\" screen orientation in the manifest, not portrait.";
        }
	    	        
        /*** Make sure that the permissions are present ***/
        if (packageManager.checkPermission("android.permission.INTERNET", packageName) != PackageManager.PERMISSION_GRANTED
                || packageManager.checkPermission("android.permission.ACCESS_WIFI_STATE", packageName) != PackageManager.PERMISSION_GRANTED
                || packageManager.checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", packageName) != PackageManager.PERMISSION_GRANTED
                || packageManager.checkPermission("android.permission.ACCESS_NETWORK_STATE", packageName) != PackageManager.PERMISSION_GRANTED
                || packageManager.checkPermission("android.permission.READ_PHONE_STATE", packageName) != PackageManager.PERMISSION_GRANTED) {
            errors += "\n\nPlease add all required permissions to the manifest.";
        }
	        
	 // Make sure the targetSdkVersion is valid
        try {
            // A lookup failure skips this check silently. For example, a target of 19 is flagged
            // and 18 passes.
            ApplicationInfo appInfo =  packageManager.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            
            int targetSdkVersion = appInfo.targetSdkVersion;
            
            int maxVersion = 18;  // Highest supported version; KitKat (19) is not supported.
            
            if (targetSdkVersion > maxVersion) {
                errors += "\n\nThe targetSdkVersion in the manifest is too high. Please set this value to be lower than " + String.valueOf(maxVersion + 1) + " (KitKat). 14 is recommended.";
            }
        }
        catch (Exception e) {
        }
        
        // The limit of 3 caps the split. "com.a.b.c" still gives 3 parts, while "com.app" gives 2
        // and is flagged.
        String [] packageNameComponents = packageName.split("\\.", 3);
        if (packageNameComponents.length < 3) {
            errors += "\n\nPackage name in the manifest should have 3 components (e.g., com.yourcompany.yourappname).";
        }

        // Make sure that we have a Fiksu intent receiver in place
        if( !checkForFiksuReceiver() ) {
                errors += "\n\nThe Fiksu receiver should be set up in the manifest to receive intent com.android.vending.INSTALL_REFERRER.";
        }

        
        // Show an alert with the results if any problems were found.
        if (errors != "") {
            String error = "This game is not production ready." + errors + "\n\n" + END_WARNING_TEXT;
            
            FPAPI.get().fpLog('i', TAG, "validateGame error dialog shown with message: " + error);
            
            FPAPI.get().showAlert(error);
        }
	}
	
	public static void validateAppId( String appId) {
    	final String DOUBLE_CHECK_SPELLING = "game_id is incorrect in manifest.\n\n" +
    										END_WARNING_TEXT;

		// Compare against the configured game id
		String gameIDValue = Config.GAME_ID;
		
		// A null configured id counts as a mismatch. contentEquals is exact and case-sensitive.
		if( gameIDValue == null || !gameIDValue.contentEquals( appId) ) {
			FPAPI.get().showAlert( DOUBLE_CHECK_SPELLING);
		}
	}

	public static void bootstrapError(  ) {
    	final String SHOW_ERROR = "The game_id and/or the package id is incorrect in manifest.\n\n" +
    										END_WARNING_TEXT;

    	FPAPI.get().showAlert( SHOW_ERROR);
	}
	
	// Impl notes: The definition of "set up" above means that there needs to be a 
	// single receiver (in the whole application) that is listening for com.android.vending.INSTALL_REFERRER.
	// If there's more than one, Fiksu's SDK will not function properly.
	// Impl: find out what the packagemanager thinks we are listening to. This is more accurate than just grabbing
	// the manifest and looking for an intent-filter.
	private static boolean checkForFiksuReceiver() {
		Application app = FPAPI.get().getActivity().getApplication();
		List<ResolveInfo> everythingListening = null;
		List<String> names = new ArrayList<String>();
		Intent intent = new Intent( "com.android.vending.INSTALL_REFERRER");
		// Restricting to this package means only this app's own receivers are counted.
		intent.setPackage( app.getPackageName());
		final int ignoreFlags = 0;
		everythingListening = app.getPackageManager().queryBroadcastReceivers( intent, ignoreFlags);
		
		boolean setUp = false;
		if( everythingListening != null && everythingListening.size() != 0 ) {
			for( ResolveInfo info : everythingListening ) {
				if( info != null && info.activityInfo != null && info.activityInfo.name != null ) {
					names.add( info.activityInfo.name);
				}
			}
			
			// This is the same as exactly one name. It passes only when the sole receiver class is
			// the named one; zero or several receivers fail.
			if( names.size() != 0 && names.size() <= 1) {
				// there may be zero listeners, or there may be multiple, or there could just be one
				// But only if it IS one, is it correct.
				if( names.get(0).equals("com.fiksu.asotracking.InstallTracking")) {
					setUp = true;
				}
			}
		}
		
		return setUp;
	}
}
