/*
 * Keeps a single full-screen splash_fingerprint_sdk image on the window's root view. The image
 * shows while either of two flags is set: a native splash was requested, or the web views are
 * starting. create must run first, because every other method uses the view it makes.
 */
package com.melrania;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

// the native loading screen shown over the web views
public class SendingScreen
{
	private static ImageView gView;
	private static boolean gbNativeSplash = false;
	private static boolean gbStartingWebViews = false;

	public static void create()
	{
		Activity activity = FPAPI.get().getActivity();
		int splashId = activity.getResources().getIdentifier("splash_fingerprint_sdk", "drawable", activity.getPackageName());
		gView = new ImageView(activity);
		gView.setImageResource(splashId);
		gView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		gView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		ViewGroup parent = (ViewGroup) activity.getWindow().getDecorView().getRootView();
		parent.addView(gView);
		reset();
	}

	public static void showNativeSplash()
	{
		gbNativeSplash = true;
		refreshVisibility();
	}

	public static void setStartingWebViews(boolean bStarting)
	{
		gbStartingWebViews = bStarting;
		refreshVisibility();
	}

	public static void refreshVisibility()
	{
		if (gbNativeSplash || gbStartingWebViews)
		{
			gView.setVisibility(View.VISIBLE);
			// The image is raised each time it is shown, so views added after create do not cover
			// it.
			gView.bringToFront();
		}
		else
			gView.setVisibility(View.GONE);
	}

	/**
	 * create calls this so the screen starts hidden.
	 */
	public static void reset()
	{
		gbNativeSplash = false;
		gbStartingWebViews = false;
		refreshVisibility();
	}
}
