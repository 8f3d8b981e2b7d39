/*
 * Fingerprint is a single shared facade that app code calls, and every call ends in the FPAPI
 * singleton. Lifecycle, login, metric screen, delete data and hub button calls go through super
 * into FingerprintBase, which forwards them to FPAPI.get(). The other calls go straight to
 * FPAPI.get(), and return values come back unchanged. The class also holds a dispatcher object
 * that callers set and read back; no code in this file calls its dispatch method.
 */
package com.melrania;

import android.app.Activity;

import org.json.JSONObject;

public class Fingerprint extends FingerprintBase
{
    public interface FingerprintDelegateDispatcher
    {
        void dispatch(String selector);
    }

    protected static Fingerprint instance;
    /**
     * Creates the instance on the first call and returns that same object on every later call, so
     * every caller shares one dispatcher field.
     */
    public static Fingerprint GetAPI()
    {
        if(instance == null)
            instance = new Fingerprint();
        return instance;
    }

    /**
     * Stays null until setDelegateDispatcher is called or the public field is assigned directly;
     * getDelegateDispatcher returns it as is.
     */
    public FingerprintDelegateDispatcher mDispatcher = null;

    public void setDelegateDispatcher(FingerprintDelegateDispatcher dispatcher)
    {
        mDispatcher = dispatcher;
    }

    @Override
    public void onCreate(Activity activity,JSONObject fpOptions)
    {
        super.onCreate(activity,fpOptions);
    }

    @Override
    public void onResume(Activity activity)
    {
        super.onResume(activity);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onBackPressed()
    {
        return super.onBackPressed();
    }

    /**
     * The delegate is handed to FPAPI and not stored here, so it is separate from the dispatcher
     * held by this class.
     */
    public void setDelegate(FingerprintAPIDelegate apiDelegate)
    {
        FPAPI.get().setDelegate(apiDelegate);
    }

    @Override
    public void login()
    {
        super.login();
    }

    public void openHub(String mode, JSONObject jsonObject)
    {
        FPAPI.get().openHub(mode,jsonObject);
    }

    public void sendMessage(String templateID, JSONObject jsonObject, boolean bInteractive)
    {
        FPAPI.get().sendMessage(templateID,jsonObject,bInteractive);
    }

    public void metric(String metricID, JSONObject jsonObject)
    {
        FPAPI.get().metric(metricID,jsonObject);
    }

    @Override
    public void metricScreen(String screenID)
    {
        super.metricScreen(screenID);
    }

    @Override
    public void awardFingerprintPoints(int points)
    {

    }

    @Override
    public void showHubButton(boolean bShow)
    {
        super.showHubButton(bShow);
    }

    public void storePushNotificationToken(String gcmRegId)
    {
        FPAPI.get().storePushNotificationToken(gcmRegId);
    }

    public void reportProgress(String progressID, JSONObject jsonObject)
    {
        FPAPI.get().reportProgress(progressID,jsonObject);
    }

    public JSONObject avatarDescription()
    {
        return FPAPI.get().avatarDescription();
    }

    /**
     * Passes the suffix and bytes through and returns FPAPI's int result without checking it.
     */
    public int upload(String fileSuffix, byte[] byteArray)
    {
        return FPAPI.get().upload(fileSuffix,byteArray);
    }

    public void parentGate(JSONObject jsonObject)
    {
        FPAPI.get().parentGate(jsonObject);
    }

    public void sendMove(JSONObject move)
    {
        FPAPI.get().sendMove(move);
    }

    /**
     * Returns FPAPI's object for this id unchanged, so any null or empty case is FPAPI's.
     */
    public JSONObject loadData(String dataID)
    {
        return FPAPI.get().loadData(dataID);
    }

    public void saveData(String dataID, JSONObject jsonObject)
    {
        FPAPI.get().saveData(dataID,jsonObject);
    }

    @Override
    public void deleteData(String dataID)
    {
        super.deleteData(dataID);
    }

    public FingerprintDelegateDispatcher getDelegateDispatcher()
    {
        return mDispatcher;
    }
}
