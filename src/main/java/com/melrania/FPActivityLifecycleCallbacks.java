/*
 * Observes lifecycle events of every activity in the application and forwards pause and stop
 * events of the game activity to FPAPI. The constructor captures the current FPAPI activity's hash
 * code and local class name, then registers itself with the Application. When an activity with the
 * same class name is created, for example a recreated game activity, its hash code replaces the
 * stored one, so later pause and stop matching follows the new instance. destroy() unregisters the
 * callbacks.
 */
package com.melrania;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class FPActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks
{
    private static final String TAG = "FPActivityLifecycleCallbacks";
    
    private int mGameActivityHashCode;
    private String mGameActivityName;
    /**
     * This flag is set when any activity is destroyed and cleared when any activity is created,
     * whatever its class.
     */
    private boolean mGameActivityOnDestroyWasCalled;
    	
    public FPActivityLifecycleCallbacks()
    {
	mGameActivityHashCode = FPAPI.get().getActivity().hashCode();
	final Activity gameActivity = FPAPI.get().getActivity();
	mGameActivityName = gameActivity.getLocalClassName();
	
	// Registration comes last so both fields are set before any callback can arrive.
	FPAPI.get().getActivity().getApplication().registerActivityLifecycleCallbacks(this);
    }

    public void destroy()
    {
	// Without this call the Application keeps a reference to this object and keeps invoking it.
	FPAPI.get().getActivity().getApplication().unregisterActivityLifecycleCallbacks(this);
    }
    
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {
	FPAPI.fpLog('i', TAG, "FPActivityLifecycleCallbacks onActivityCreated() for Activity " + activity.getLocalClassName());
	
	final String newGameActivityName = activity.getLocalClassName();
	// The activity for the game is being created. Cache its hashcode to be able
	// to track the activity's state later.
	if (mGameActivityName.equals(newGameActivityName))
	{
	    mGameActivityHashCode = activity.hashCode();
	}
	
	// Clear the flag for destroyed game activity.
	mGameActivityOnDestroyWasCalled = false;
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
	FPAPI.fpLog('i', TAG, "FPActivityLifecycleCallbacks onActivityDestroyed() for Activity " + activity.getLocalClassName());
	
	// Set the flag for destroyed game activity.
	mGameActivityOnDestroyWasCalled = true;
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
	FPAPI.fpLog('i', TAG, "FPActivityLifecycleCallbacks onActivityPaused() for Activity " + activity.getLocalClassName());
	
	// Matching uses the stored hash code, so pauses of other activities are only logged and never
	// reach FPAPI.
	if (activity.hashCode() == mGameActivityHashCode)
	{
	    FPAPI.get().activityWasPaused();
	}
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
	FPAPI.fpLog('i', TAG, "FPActivityLifecycleCallbacks onActivityResumed for Activity " + activity.getLocalClassName());
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
	FPAPI.fpLog('i', TAG, "FPActivityLifecycleCallbacks onActivityStarted for Activity " + activity.getLocalClassName());
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
	FPAPI.fpLog('i', TAG, "FPActivityLifecycleCallbacks onActivityStopped for Activity " + activity.getLocalClassName());
	
	if (activity.hashCode() == mGameActivityHashCode)
	{
	    FPAPI.get().activityWasStopped();
	}
    }
}
