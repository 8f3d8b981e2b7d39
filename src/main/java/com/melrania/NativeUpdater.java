package com.melrania;

// Runs at start-up, resume and pause. Hub downloads are off (bUseUpdater is false), so the
// start-up call only starts the hub web views from the hub on hand.
public class NativeUpdater
{
	public static void run(boolean bStartup, boolean bPausing)
	{
		// Only the start-up call acts. Resume and pause calls do nothing.
		if (bStartup)
			FPAPI.get().restartWebViews(true, false);
	}
}
