/*
 * Coordinates a host Activity with four layered web views (multiplayer, login, hub, alert) and
 * exposes a game-facing API that mostly forwards calls into JavaScript running in those layers.
 * Most public methods wrap their work in doMethod, so it runs on the main thread while a caller on
 * another thread blocks for the result. onCreate records device and option state and starts
 * analytics. onResume starts a worker thread that polls until every layer reports ready, then
 * performs a deferred login or a resume. The static arrays gWebView, gbWebViewVisible and
 * gSetFrame are shared by layer index in the order of names. Saved game data keeps client and
 * server copies with versions in Storage, and the delegate resolves conflicts between them.
 */
package com.melrania;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Contacts;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.fiksu.asotracking.FiksuIntegrationError;
import com.fiksu.asotracking.FiksuTrackingManager;

import java.util.Date;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FPAPI implements FPRequest.FPRequestDelegateInterface {
	private boolean mActivityWasStopped;
	private boolean mActivityWasPaused;
	private Activity mActivity;
	private APIDelegateBridge apiDelegateBridge;
	private Handler uiHandler;
	/**
	 * Null until the first getDelegateHandler call, which reads the bDelegateWorkerThread option
	 * once and caches the choice for the life of the singleton.
	 */
	private Boolean useUIThreadDelegate = null;
	/**
	 * Set only by startSDKs once a LocalyticsWrapper exists; until then metrics are queued instead
	 * of tagged, and resume and suspend skip the wrapper.
	 */
	private boolean gbHaveLocalyticsId = false;
	private boolean mbDidStartSDKs = false;
	private LocalyticsWrapper mLocalyticsWrapper;
	private String mSDCardBaseLocation;
	private JSONObject mFPOptions;
	private FPActivityLifecycleCallbacks fpActivityLifecycleCallbacks;
	protected FacebookWrapper facebookWrapper;

	public static final String LOGIN = "login";
	public static final String MULTIPLAYER = "multiplayer";
	public static final String HUB = "hub";
	public static final String ALERT = "alert";
	/**
	 * These three arrays are indexed 0..3 in the order of names: 0 multiplayer, 1 login, 2 hub, 3
	 * alert. stopWebViews and countAsOpen rely on that order.
	 */
	protected static FPWebView[] gWebView = new FPWebView[4];
	protected static boolean[] gbWebViewVisible = new boolean[4];
	protected static Rect[] gSetFrame = new Rect[4];
	/**
	 * Consumed and cleared by refreshVisibility when the last open layer closes; it is passed to
	 * onUIComplete, with "" used when it is null.
	 */
	protected static String gNextUICompleteMode = null;
	/**
	 * Index of the layer that receives onShowNotification calls from webViewShow; -1 means none is
	 * registered.
	 */
	protected static int gShowNotificationTarget = -1;
	protected static String[] names = new String[] {
		MULTIPLAYER,
		LOGIN,
		HUB,
		ALERT
	};
	/**
	 * Seconds stamp used to make hub URLs unique; -1 until the first restartWebViews, which then
	 * keeps it unless a new stamp is requested.
	 */
	protected static long now = -1;
	/**
	 * False until loginInternal runs after launch; while false, refreshVisibility hides every
	 * layer regardless of gbWebViewVisible.
	 */
	private boolean mbCanBeVisible;
	protected static final int LAYER_COUNT = 4;
	protected static String launchOptions = null;
	/**
	 * launched becomes true in the onResume poll once all layers are ready. A login() before that
	 * only sets pendingLogin, and the poll replays it.
	 */
	private boolean launched = false;
	private boolean pendingLogin = false;
	// Workers
	private HandlerThread workerThread;
	/**
	 * Recreated on every onResume and its looper is quit in onPause, so it is only usable between
	 * those two calls.
	 */
	Handler workerHandler;
	private static final String TAG = "FPAPI";
	private static final String PLATFORM_TAG = "FingerprintConsoleMsg";
	private static final String playStorePackage = "com.android.vending";
	private static FPAPI gInstance;
	private static boolean gFiksuInitialized = false;
	private static boolean gbSuppressMetrics = false;
	/**
	 * Number of layers that counted as open at the previous refreshVisibility, used to detect open
	 * and close transitions.
	 */
	private int gVisibleCount = 0;

	/**
	 * Creates the single instance lazily on first call; static helpers reach instance state
	 * through it.
	 */
	public static FPAPI get()
	{
		if (gInstance == null)
			gInstance = new FPAPI();
		return gInstance;
	}

	private FPAPI()
	{
		// use of singleton class lifecycle
		// nothing to do here
	}
	/**
	 * The calling thread's looper backs uiHandler, so this must run on the main thread for
	 * doMethod posts to land there. Steps that read mActivity or Config come after both are set
	 * up.
	 */
	public void onCreate(Activity activity, JSONObject fpOptions) {
		// print SDK version
		FPAPI.fpLog('i', TAG, "Fingerprint SDK native version: " + FPVersion.FINGERPRINT_SDK2_VERSION);
		FPAPI.fpLog('i', TAG, "Fingerprint SDK build time: " + Config.BUILD_TIME);

		// keep the soft keyboard hidden when the activity gets focus
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// disable HTTP keep-alive
		System.setProperty("http.keepAlive", "false");  
		
		// Must be assigned before the FiksuTrackingManager call below, which reaches the
		// Application through get().getActivity().
		mActivity = activity;

		// cache directories, etc...
		FileUtils.init(mActivity);
		// set the Config.Root based on how we're built
		Config.init();

		// Created once for the singleton and only on API 14 or later; onDestroy tears it down and
		// clears the field.
		if (fpActivityLifecycleCallbacks == null) {
			if (Build.VERSION.SDK_INT >= 14)
				fpActivityLifecycleCallbacks = new FPActivityLifecycleCallbacks();
		}

		// List of checks on resources directory
		ValidateGame.validateFingerprintResFiles();
		ValidateGame.validateFingerprintAssetsAndManifestEntries();

		// For Fiksu install attribution tracking
		if (gFiksuInitialized == false) {
			// gFiksuInitialized is static and set only on success, so after an integration error a
			// later onCreate tries again.
			try {
				FiksuTrackingManager.initialize(FPAPI.get().getActivity().getApplication());
			    gFiksuInitialized = true;
			} catch (FiksuIntegrationError e) {
				FPAPI.fpLog('e', TAG, "Fingerprint SDK integration error: must add receiver for Fiksu to AndroidManifest.xml!");
			}
		}

		// get launchOptions from the intent extras, if they exist
		Bundle extras = activity.getIntent().getExtras();
		// launchOptions is static, so a value from an earlier intent survives when a new intent
		// lacks the extra; login() forwards it to the login layer.
		if(extras != null)
		{
			String receivedLaunchOptions = extras.getString("launchOptions");
			if(receivedLaunchOptions != null)
			{
				launchOptions = receivedLaunchOptions;
			}
		}

		// Reset so this activity instance again waits for every web view to be ready before a
		// login proceeds.
		launched = false;

		SendingScreen.create();
		// A Handler built with no looper argument binds to the current thread's looper, here the
		// thread running onCreate.
		uiHandler = new Handler();

		Storage.setState("app", "model", Build.MODEL);
		Storage.setState("app", "device_id", DeviceId.get(activity));
		Storage.setState("app", "game_id", Config.GAME_ID);
		Storage.setState("app", "sdk_version", FPVersion.FINGERPRINT_SDK2_VERSION);
		Storage.setState("app", "bPartnerMode", Boolean.toString(Config.GetIsPartnerModeEnabled()));

		// Each flag is stored as "true" or "false" in app state; getDelegateHandler later reads
		// bDelegateWorkerThread from there.
		mFPOptions = fpOptions;
		setBooleanOption(fpOptions, "bMultiplayer");
		setBooleanOption(fpOptions, "bLandscape");
		setBooleanOption(fpOptions, "bPracticeRound");
		setBooleanOption(fpOptions, "bSuppressPauseScreen");
		setBooleanOption(fpOptions, "bDeferredRegistration");
		setBooleanOption(fpOptions, "bDelegateWorkerThread");

		// The partner key is fixed here, stored, and read back below for the server check.
		String partnerKey = "fingerprint";

		Storage.setState("app", "partner", partnerKey);
		FPAPI.fpLog('i', TAG, "Fingerprint SDK partner: " + partnerKey);

		String partner = Storage.getState("app", "partner");
		// Outside production the default server always overwrites any cached one. In production a
		// cached value is kept only if it passes the checks below.
		if (Config.PRODUCTION) {

			String server = Storage.getState("app", "server");

			if (server != "" && server != null) {
				// if a server is cached make sure it'll really be where we want to talk to
				int index = server.indexOf("http");
				if (index != 0)
					server = "";

				// Each known pair of production and QA servers belongs to one partner key; a
				// cached server from a pair that does not match the stored partner is discarded.
				Boolean partnerAndProdServerMatches = true;
				if (server.equals("https://sdk2-prod.gameplatform.example") || server.equals("https://sdk2-qa.gameplatform.example")) {
					if (!partner.equals("fingerprint"))
						partnerAndProdServerMatches = false;
				}

				if (server.equals("https://partner-a-prod.gameplatform.example") || server.equals("https://partner-a-qa.gameplatform.example")) {
					if (!partner.equals("astro"))
						partnerAndProdServerMatches = false;
				}

				if (server.equals("https://partner-b-prod.gameplatform.example") || server.equals("https://partner-b-qa.gameplatform.example")) {
					if (!partner.equals("sylvan"))
						partnerAndProdServerMatches = false;
				}

				// On a mismatch the server is nulled so the default is written below, and the user
				// is told through a non-cancelable dialog.
				if (!partnerAndProdServerMatches) {
					server = null;
					get().showAlert("The locally-cached server value doesn't match the partner. Resetting the server value.");
				}					
			}

			if (server == "" || server == null) {
				// if the server is blank pull all data from the sdk
				Storage.setState("app", "server", Config.GetDefaultServer());
			}
		} else {
			Storage.setState("app", "server", Config.GetDefaultServer());
		}

		// Updater use is switched off in stored state on every create.
		Storage.setState("app", "bUseUpdater", Boolean.toString(false));

		// this shows a native version of the loading screen on Android to give visual
		// feedback.  Note that this is irrespective of whether or not we have updates.
		SendingScreen.showNativeSplash();

		// storage location
		Storage.getStorageFilePath("game/");

		// embedded store
		Storage.setState("app", "bHasEmbeddedStore", "false");

		// toString(2) can throw JSONException; it is only printed, so a bad versions object does
		// not stop startup.
		try {
			FPAPI.fpLog('i', TAG, "Fingerprint SDK hub versions:" + Updater.getVersions().toString(2));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Decorate early output with what kind of phone we're running on
		String envInfo = "\nAPI level: " + android.os.Build.VERSION.SDK_INT;
		envInfo += "\nManufacturer: " + android.os.Build.MANUFACTURER;
		envInfo += "\nModel: " + android.os.Build.MODEL;
		envInfo += "\nHardware: " + android.os.Build.HARDWARE;
		envInfo += "\nProduct: " + android.os.Build.PRODUCT;
		envInfo += "\nStorage state: " + Environment.getExternalStorageState();
		envInfo += "\nFingerprint cache dir: " + FileUtils.getFpNonAssetsPath();
		FPAPI.fpLog('i', TAG, "Environmental info:" + envInfo);

		// start the analytics SDKs, or fetch the ids they need first
		startSDKs();

		// check for updates
		NativeUpdater.run(true, false);
	}

	/**
	 * Static flag that makes the next pause and resume skip suspend, resume and update work.
	 * pickContact sets it so that opening the picker does not count as leaving the app. The
	 * onResume poll clears it after skipping once.
	 */
	static protected boolean bypassPauseResume = false;

	/**
	 * Called when app was stopped by OS
	 *
	 */
	public void activityWasStopped()
	{
		FPAPI.fpLog('i', TAG, "activityWasStopped");
		mActivityWasStopped = true;
	}

	/**
	 * Called when app was paused by OS
	 *
	 */
	public void activityWasPaused()
	{
		FPAPI.fpLog('i', TAG, "activityWasPaused");
		mActivityWasPaused = true;
	}

	/**
	 * On API 14 or later the recorded lifecycle decides whether to skip. A stop forces full resume
	 * work, while a pause with no stop sets bypassPauseResume so only the worker setup runs.
	 */
	@TargetApi(14)
	public void onResume(Activity activity) {
		// This block is on the "UI thread"
		if (Build.VERSION.SDK_INT >= 14) {
			// a pause without a stop skips the resume work below
			if (!bypassPauseResume) {
				// Trace: stopped=true gives false; stopped=false and paused=true gives true; both
				// false leaves it false. An already-true flag is left alone, so a pickContact
				// bypass is not overridden.
				if (mActivityWasStopped)
					bypassPauseResume = false;
				else if (mActivityWasPaused)
					bypassPauseResume = true;
			}
			// Cleared so the next cycle starts from a clean record of pause and stop.
			mActivityWasStopped = false;
			mActivityWasPaused = false;
		}

		// create worker thread
		workerThread = new HandlerThread("fpworker");
		// A fresh HandlerThread is needed each resume because onPause quits the previous one.
		workerThread.start();
		workerHandler = new Handler(workerThread.getLooper());

		// With bypass set, update checks and the analytics resume are skipped.
		if (!bypassPauseResume) {
			// check for updates
			NativeUpdater.run(false, false);

			// localytics analytics
			if (gbHaveLocalyticsId == true)
				mLocalyticsWrapper.resume();
		}

		Storage.setState("app", "versions", Updater.getVersions().toString());

		// If webViews aren't yet initialized, poll waiting for webViewsInitialized() and then
		// trigger FPResume().
		workerHandler.postDelayed(new Runnable() {
			public void run() {
				if (webViewsInitialized()) {
					// On the first pass after create this only marks launch and replays a deferred
					// login. Later passes either refresh metadata, record versions, reattach the
					// views and call FPResume, or, when bypassing, just consume the bypass flag.
					if (!launched) {
						launched = true;
						if (pendingLogin) {
							// Ok to login, so do it.
							login();
						}
					} else if (!bypassPauseResume) {
						// Only refresh and call FPResume if we previously called FPSuspend,
						// when FPAPI.onPause() was called.

						// refresh app metadata
						updateMetaData();

						Storage.setState("app", "versions", Updater.getVersions().toString());

						// re-attach web views
						for (int i = 0; i < FPAPI.names.length; i++) {
							FPWebView wv = FPAPI.gWebView[i];
							if (wv != null)
								wv.reattach();
						}

						// trigger FPResume on the UI thread
						uiHandler.post(new Runnable() {
							public void run() {
								// FPResume is posted to uiHandler because web view evaluation
								// belongs on the main thread, not this worker.
								FPAPI.webViewEvalNoReturnValue("login", "FPResume()");
							}
						});
					} else {
						// Consumes the one-shot bypass so the next real pause and resume run
						// normally.
						bypassPauseResume = false;
					}
				}
				else
					workerHandler.postDelayed(this, 100);
			}
		}, 100);
	}

	/**
	 * The bypass is checked before anything changes, so a picker round trip skips FPSuspend and
	 * the analytics suspend.
	 */
	public void onPause() {
		// check this before updating anything
		if (!bypassPauseResume) {
			// check for updates
			NativeUpdater.run(false, true);

			// client  layer dying
			webViewEvalNoReturnValue("login", "FPSuspend()");

			if (gbHaveLocalyticsId == true) {
				mLocalyticsWrapper.suspend();
			}
		}

		// Quitting discards any pending poll Runnable; onResume creates a new thread and handler.
		workerThread.quit();
	}

	/**
	 * Destroys every layer slot; destroyWebView only logs for slots that are already null.
	 */
	public void onDestroy() {
		if (fpActivityLifecycleCallbacks != null) {
			fpActivityLifecycleCallbacks.destroy();
			fpActivityLifecycleCallbacks = null;
		}
		for(int i = 0; i < gWebView.length; i++)
		{
			destroyWebView(i);
		}
	}

	/**
	 * Runs on the main thread through doMethod; false tells the host that the SDK did not consume
	 * the press.
	 */
	public boolean onBackPressed()
	{
		return doMethod(new FingerprintMethod<Boolean>() {
			@Override
			public Boolean run() {
				return onBackPressedInternal();
			}
		});
	}

	/**
	 * Only the topmost open layer, searching from index 3 down, gets onBackButton(). If it answers
	 * "false", or no layer is open, an open hub gets hubButtonPressed. Example: only multiplayer
	 * is open and answers "false"; the hub is closed, so false is returned. A layer that is not
	 * ready yields "", which is not "false", so the press counts as handled.
	 */
	public boolean onBackPressedInternal() {
		boolean handled = true;

		String returnVal = "false";
		for(int i = FPAPI.LAYER_COUNT - 1; i >= 0; i--) {
			if (FPAPI.get().countAsOpen(i)) {
				returnVal = webViewEval(FPAPI.names[i], "onBackButton()");
				break;
			}
		}
		if (returnVal.compareTo("false") == 0) {
			if (FPAPI.get().countAsOpen(2))
				FPAPI.webViewEvalNoReturnValue(FPAPI.HUB, "hubButtonPressed()");
			else
				handled = false;
		}

		return handled;
	}

	/**
	 * Only the contact-picker request code is handled; a null result Intent means the pick was
	 * cancelled or failed.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case Constants.INTENT_REQUEST_CONTACTS: // contact pick
				if (data != null)
					handlePickedContact(data);
				else
					FPAPI.fpLog('e', TAG, "Failed to pick contact");

				break;
			default:
				FPAPI.fpLog('w', TAG, "Unrecognized request code");
		}
	}

	/**
	 * refreshVisibility and loadData call the bridge without a null check, so the delegate has to
	 * be set before the UI opens or data is loaded.
	 */
	public void setDelegate(final FingerprintAPIDelegate apiDelegate)
	{
		doMethod(new FingerprintMethod<Void>() {
			@Override
			public Void run() {
				setDelegateInternal(apiDelegate);
				return null;
			}
		});
	}

	private void setDelegateInternal(FingerprintAPIDelegate apiDelegate)
	{
		apiDelegateBridge = new APIDelegateBridge(apiDelegate);
	}

	public void login(){
		doMethod(new FingerprintMethod<Void>() {
			@Override
			public Void run() {
				// JSONObject.quote makes launchOptions a JS string literal; it is sent on every
				// login, before visibility is refreshed.
				if(launchOptions != null)
					webViewEvalNoReturnValue(LOGIN, "FPHandleUrl(" + JSONObject.quote(launchOptions) + ")");
				loginInternal();
				return null;
			}
		});
	}

	/**
	 * Either shows the layers now, or sets pendingLogin for the onResume poll to replay once
	 * launched is true.
	 */
	private void loginInternal() {
		if (launched) {
			// Ok to login (FPAPI has launched all during init()).
			mbCanBeVisible = true;
			refreshVisibility();
		} else {
			// Wait to login for now (FPAPI hasn't launched all during init()).
			// Will get called again from code in onResume() once launch is done.
			pendingLogin = true;
		}
	}

	public void openHub(final String mode, final JSONObject jsonObject) {
		doMethod(new FingerprintMethod<Void>() {
			@Override
			public Void run() {
				openHubInternal(mode, jsonObject);
				return null;
			}
		});
	}

	public void storePushNotificationToken(final String GCMRegId) {
		doMethod(new FingerprintMethod<Void>() {
			@Override
			public Void run() {
				storePushNotificationTokenInternal(GCMRegId);
				return null;
			}
		});
	}

	/**
	 * Replies arrive in onFPRequestComplete, the same callback used for the catalog bootstrap
	 * request. Any failure while building the request is only logged.
	 */
	private void storePushNotificationTokenInternal(String GCMRegId) {
		JSONObject d = new JSONObject();

		try {
			d.put("command", "register");
			d.put("game_id", Storage.getState("app", "game_id"));
			d.put("device_id", Storage.getState("app", "device_id"));
			d.put("token", "GCM_" + GCMRegId);

			FPRequest.requestAsynchronous("RegisterPushNotification", d, this);
		} catch (Exception e) {
			FPAPI.get().fpLog('d', TAG, "Fingerprint: stroePushNotification exception " + e);
		};
	}

	// The mode may be prefixed with the name of the target web view, separated by a colon.
	private void openHubInternal(String mode, JSONObject jsonObject) {
		// open hub
		String hub = "hub";
		// Text before the first colon names the target layer; with no colon the hub layer is used.
		int r = mode.indexOf(":");
		String newMode = mode;
		if (r != -1) {
			// 	e.g., "hub:shopping/products" => open hub for hub, shopping/products for mode
			hub = mode.substring(0, r);
			newMode = mode.substring(r + 1);
		}
		// jsonObject is turned into text directly, so it must not be null. newMode is placed
		// between double quotes as given.
		String js = "openHub(\"" + newMode + "\", " + jsonObject.toString() + ")";
		webViewEvalNoReturnValue(hub, js);
	}

	public void showHubButton(final boolean bShow) {
		doMethod(new FingerprintMethod<Void>() {
			@Override
			public Void run() {
				showHubButtonInternal(bShow);
				return null;
			}
		});
	}

	/**
	 * Boolean.parseBoolean returns false for a missing state, so hiding a button that was never
	 * shown is treated as no change and only logged.
	 */
	private void showHubButtonInternal(boolean bShow) {
		String hubButtonState = Storage.getState("app", "bShowHubButton");
		boolean hubButtonShowing = Boolean.parseBoolean(hubButtonState);
		// only sync state and call into JS if the new state is different to the current state
		if (hubButtonShowing != bShow) {
			Storage.setState("app", "bShowHubButton", bShow ? "true" : "false");
			webViewEvalNoReturnValue(HUB, "showHubButton(" + bShow + ")");
		} else {
			FPAPI.fpLog('w', TAG, "Hub button is already in the requested state so not calling into JS");
		}
	}

	public void sendMessage(final String templateID, final JSONObject jsonObject, final boolean bInteractive) {
		doMethod(new FingerprintMethod<Void>() {
			@Override
			public Void run() {
				sendMessageInternal(templateID, jsonObject, bInteractive);
				return null;
			}
		});
	}

	/**
	 * Builds a call such as sendMessage("tpl",{...},true) for the login layer; templateID is
	 * inserted between quotes as given.
	 */
	private void sendMessageInternal(String templateID, JSONObject jsonObject, boolean bInteractive) {
		String js = new String("sendMessage(\"" + templateID + "\"," + jsonObject + "," + (bInteractive ? "true" : "false") + ")");
		FPAPI.webViewEvalNoReturnValue(LOGIN, js);
	}

	public void metric(final String metricID, final JSONObject jsonObject) {
		doMethod(new FingerprintMethod<Void>() {
			@Override
			public Void run() {
				metricInternal(metricID, jsonObject);
				return null;
			}
		});
	}

	/**
	 * Metrics are dropped while gbSuppressMetrics is set, which lasts from a non-blocking
	 * restartWebViews until all layers are ready. Before a Localytics id exists they are queued
	 * rather than lost.
	 */
	private void metricInternal(String metricID, JSONObject jsonObject) {
		if (!gbSuppressMetrics) {
			// metrics
			if (gbHaveLocalyticsId == true)
				mLocalyticsWrapper.tagEvent(metricID, jsonObject);
			else // log locally until localytics cookied
				LocalyticsWrapper.queueEvent(LocalyticsWrapper.TYPE_EVENT, metricID, jsonObject);
		}
	}

	public void metricScreen(final String screenID) {
		doMethod(new FingerprintMethod<Void>() {
			@Override
			public Void run() {
				metricScreenInternal(screenID);
				return null;
			}
		});
	}

	private void metricScreenInternal(String screenID) {
		if (!gbSuppressMetrics) {
			// metrics
			if (gbHaveLocalyticsId == true)
				mLocalyticsWrapper.tagScreen(screenID);
			else // log locally until localytics cookied
				LocalyticsWrapper.queueEvent(LocalyticsWrapper.TYPE_SCREEN, screenID, null);
		}
	}

	public void reportProgress(final String progressID, final JSONObject jsonObject) {
		doMethod(new FingerprintMethod<Void>() {
			@Override
			public Void run() {
				reportProgressInternal(progressID, jsonObject);
				return null;
			}
		});
	}

	private void reportProgressInternal(String progressID, JSONObject jsonObject) {
		String js = "reportProgress(\"" + progressID + "\", " + jsonObject + ")";
		webViewEvalNoReturnValue(LOGIN, js);
	}

	public static void setAvatarDescriptionCache(final String avatarDescription) {
		Storage.setValue("avatarDescriptionCache", avatarDescription);
	}

	/**
	 * Errors from put are swallowed, so a rejected value simply leaves the key absent.
	 */
	public static void addIfMissing(JSONObject o, String key, Object value) {
		try {
			if (!o.has(key))
				o.put(key, value);
		} catch (Exception e) {}
	}

	/**
	 * A successful JS reply is cached as text. On failure, the cache is used and guest defaults
	 * fill only the missing keys. Example: a cache of {"hair":"blue"} keeps blue hair and gains
	 * bGuest=true, name "Guest", an empty friends array and the rest. A missing or unparsable
	 * cache starts from an empty object.
	 */
	public JSONObject avatarDescription() {
		JSONObject o = doMethod(new FingerprintMethod<JSONObject>() {
			@Override
			public JSONObject run() {
				return avatarDescriptionInternal();
			}
		});

		if (o == null) {
			String s = Storage.getValue("avatarDescriptionCache");

			try {
				o = new JSONObject(s);
			} catch (Exception e) {}

			if (o == null)
				o = new JSONObject();

			// guest defaults
			addIfMissing(o, "bGuest", true);
			addIfMissing(o, "name", "Guest");
			addIfMissing(o, "hair", "red");
			addIfMissing(o, "eyes", "black");
			addIfMissing(o, "id", "boy1");

			// friends default to an empty array
			addIfMissing(o, "friends", new JSONArray());
			addIfMissing(o, "language", "en");

			String partner = Storage.getState("app", "partner");
			if (partner == null)
				partner = "unknown";
			addIfMissing(o, "partner", partner);

			addIfMissing(o, "bHasKidsOrFamily", false);
		} else {
			Storage.setValue("avatarDescriptionCache", o.toString());
		}
		return o;
	}

	/**
	 * A layer that is not ready returns "", which fails to parse, so the caller falls back to the
	 * cache.
	 */
	private JSONObject avatarDescriptionInternal() {
		final String returnString = FPAPI.webViewEval(FPAPI.LOGIN, "avatarDescription()");

		JSONObject object = null;
		try {
			object = new JSONObject(returnString);
		} catch (Exception e) {
			FPAPI.fpLog('e', TAG, "unable to parse avatar description string <" + returnString + ">:", e);
		}
		return object;
	}

	public void saveData(final String dataID, final JSONObject jsonObject) {
		doMethod(new FingerprintMethod<Void>() {
			@Override
			public Void run() {
				saveDataInternal(dataID, jsonObject);
				return null;
			}
		});
	}

	/**
	 * The record under the JS-provided key holds client_value, client_version, server_value,
	 * server_version and bModified. A null data, as used by deleteData, removes only client_value
	 * and keeps the versions.
	 */
	private void saveDataInternal(String dataID, Object data) {
		try {
			// get the key for the data
			String js = "FPGameDataGetKey(\"" + dataID + "\")";
			String key = webViewEval(FPAPI.LOGIN, js);

			String state = Storage.getValue(key);
			JSONObject o;
			if (state != null)
				o = new JSONObject(state);
			else
				o = new JSONObject();

			// client_version is seconds since the epoch, so a later local save outranks an older
			// server_version.
			if (data != null) {
				o.put("client_value", data);
				long now = (new Date()).getTime() / 1000;
				o.put("client_version", now);
			} else {
				o.remove("client_value");
			}
			// Every local save is flagged as modified and sent, so loadData will route a later
			// newer server copy through onResolve.
			boolean bModified = true;
			o.put("bModified", bModified);

			saveDataCore(key, dataID, o, bModified);
		} catch (Exception e) {
			FPAPI.fpLog('e', TAG, "unable to save data <" + dataID + ">:", e);
		}
	}

	public JSONObject loadData(final String dataID) {
		return doMethod(new FingerprintMethod<JSONObject>() {
			@Override
			public JSONObject run() {
				return (JSONObject) loadDataInternal(dataID);
			}
		});
	}

	/**
	 * Returns the client value unless the server copy is newer. Any exception, such as a
	 * non-object value reaching the JSONObject casts, yields null.
	 */
	private Object loadDataInternal(String dataID) {
		Object result = null;
		try {
			// get the key for the data
			String js = "FPGameDataGetKey(\"" + dataID + "\")";
			String key = webViewEval(FPAPI.LOGIN, js);

			// check for unresolved data
			String state = Storage.getValue(key);

			JSONObject stateJson;
			if (state != null)
				stateJson = new JSONObject(state);
			else
				stateJson = new JSONObject();

			// Missing fields read as 0, null or false, so a record with no server data keeps the
			// client value.
			long client_version = stateJson.optInt("client_version");
			Object client_value = stateJson.opt("client_value");
			long server_version = stateJson.optInt("server_version");
			Object server_value = stateJson.opt("server_value");
			boolean bModified = stateJson.optBoolean("bModified");

			result = client_value;

			// Example: client_version 100, server_version 120, bModified false gives the server
			// value, stored without sending. With bModified true, onResolve picks; if its answer
			// differs from the server text, bModified stays true and the result is sent back.
			if (server_version > client_version) {
				result = server_value;
				if (bModified) {
					result = apiDelegateBridge.onResolve(dataID, (JSONObject)server_value, (JSONObject)client_value);
				}

				String server_value_str = server_value.toString();
				String resolved_value_str = result.toString();

				if (server_value_str.compareTo(resolved_value_str) != 0)
					bModified = true;
				else
					bModified = false;

				// Raising client_version to server_version stops the same server copy from being
				// resolved again on the next load.
				stateJson.put("client_version", server_version);
				stateJson.put("client_value", result);
				stateJson.put("bModified", bModified);

				saveDataCore(key, dataID, stateJson, bModified);
			}
		} catch (Exception e) {
			result = null;
		}

		return result;
	}

	public void deleteData(final String dataID) {
		doMethod(new FingerprintMethod<Void>() {
			@Override
			public Void run() {
				deleteDataInternal(dataID);
				return null;
			}
		});
	}

	private void deleteDataInternal(String dataID) {
		saveData(dataID, null);
	}

	/**
	 * Runs on the main thread through doMethod and returns UploadData's integer result to the
	 * caller.
	 */
	public int upload(final String fileSuffix, final byte[] byteArray) {
		return doMethod(new FingerprintMethod<Integer>() {
			@Override
			public Integer run() {
				return uploadInternal(fileSuffix, byteArray);
			}
		});
	}

	private int uploadInternal(String fileSuffix, byte[] byteArray) {
		String deviceID = DeviceId.get(mActivity);
		return UploadData.upload(byteArray, deviceID, fileSuffix, apiDelegateBridge);
	}

	public void sendMove(final JSONObject jsonObject) {
		doMethod(new FingerprintMethod<Void>() {
			@Override
			public Void run() {
				sendMoveInternal(jsonObject);
				return null;
			}
		});
	}
	
	/**
	 * Moves go only to the multiplayer layer.
	 */
	private void sendMoveInternal(JSONObject move) {
		String s = "sendMove(" + move.toString() + ")";
		webViewEvalNoReturnValue(FPAPI.MULTIPLAYER, s);
	}

	public void parentGate(final JSONObject jsonObject) {
		doMethod(new FingerprintMethod<Void>() {
			@Override
			public Void run() {
				parentGateInternal(jsonObject);
				return null;
			}
		});
	}

	/**
	 * The parent gate is shown by the hub layer.
	 */
	private void parentGateInternal(JSONObject details) {
		String s = "DoNativeParentGate(" + details.toString() + ")";
		webViewEvalNoReturnValue(FPAPI.HUB, s);
	}


	public void setResolveResult(String result)
	{
		doMethod(new FingerprintMethod<Void>() {
			@Override
			public Void run() {
				return null;
			}
		});
	}
	
	/**
	 * A unit of work with a typed result; doMethod either runs it inline or hands it to the main
	 * thread.
	 */
	static protected interface FingerprintMethod<T> {
		public T run();
	}

	static protected class FingerprintMethodRunnable<T> implements Runnable {
		T mResult;
		CountDownLatch mLatch;
		FingerprintMethod<T> mMethod;

		FingerprintMethodRunnable(CountDownLatch latch, FingerprintMethod<T> method) {
			mLatch = latch;
			mMethod = method;
		}

		/**
		 * The result is written before countDown; the latch's happens-before guarantee lets the
		 * waiting thread read mResult safely.
		 */
		public void run() {
			mResult = mMethod.run();
			mLatch.countDown();
		}
	}

	/**
	 * On the main thread the method runs inline, which also makes nested doMethod calls work. On
	 * any other thread it is posted to uiHandler and the caller blocks until it completes. A main
	 * thread waiting on that caller would never run the posted work.
	 */
	protected static <T> T doMethod(FingerprintMethod<T> method) {
		T result;
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			result = method.run();
		} else {
			FPCountDownLatch latch = new FPCountDownLatch("FPAPI.doMethod", 1);
			Handler uiHandler = FPAPI.get().getUIHandler();
			FingerprintMethodRunnable<T> runnable = new FingerprintMethodRunnable<T>(latch, method);
			uiHandler.post(runnable);
			latch.awaitWithWarnings();

			result = runnable.mResult;
		}

		return result;
	}

	public static void fpLog(char charPriority, String callerTag, String logString)
	{
		fpLog(charPriority, callerTag, logString, null);
	}

	/**
	 * Tags every line as "FingerprintConsoleMsg:<caller>". Priority letters are case-insensitive;
	 * v and d print only when DEBUG_LOGGING is set, and unknown letters are dropped.
	 */
	public static void fpLog(char charPriority, String callerTag, String logString, Throwable exception)
	{
		String logTag = PLATFORM_TAG + ":" + callerTag;

		switch (Character.toLowerCase(charPriority)) {
			case 'v':
				if (Config.DEBUG_LOGGING) {
					if (exception == null)
						Log.v(logTag, logString);
					else
						Log.v(logTag, logString, exception);
				}
				break;
			case 'd':
				if (Config.DEBUG_LOGGING) {
					if (exception == null)
						Log.d(logTag, logString);
					else
						Log.d(logTag, logString, exception);
				}
				break;
			case 'i':
				if (exception == null)
					Log.i(logTag, logString);
				else
					Log.i(logTag, logString, exception);
				break;
			case 'w':
				if (exception == null)
					Log.w(logTag, logString);
				else
					Log.w(logTag, logString, exception);
				break;
			case 'e':
				if (exception == null)
					Log.e(logTag, logString);
				else
					Log.e(logTag, logString, exception);
				break;
			default:
				break;
		}
	}
	
	
	private boolean setBooleanOption(JSONObject fpOptions,String name)
	{
		boolean bOption;
		String raw = fpOptions.optString(name,"");
		String value = raw.toLowerCase();
		// Only "1" or "true", in any case, count as true. For example "TRUE" is true, while "yes"
		// or a missing key, read as "", is false.
		bOption = (value.equals("1") || value.equals("true"));
		FPAPI.fpLog('i', TAG, "setBooleanOption " + name + ": " + bOption + " (raw: " + value + ")");
		Storage.setState("app", name, bOption ? "true" : "false");
		return bOption;
	}

	/**
	 * The worker handler is read on each call because onResume replaces it. bDelegateWorkerThread
	 * must already be stored, which onCreate does.
	 */
	protected Handler getDelegateHandler() {
		if (useUIThreadDelegate == null) {
			if (Storage.getState("app", "bDelegateWorkerThread").equals("true")) {
				useUIThreadDelegate = false;
				FPAPI.fpLog('d', TAG, "using worker thread for delegate calls");
			} else {
				useUIThreadDelegate = true;
			}
		}
		return useUIThreadDelegate ? uiHandler : workerHandler;
	}

	/**
	 * -1 when no web view is in the middle of a native call.
	 */
	private static int getCurrentWebViewIndex()
	{
		int result = -1;
		FPWebView wv = FPWebView.gCurrentNativeCallWebView;
		if(wv != null)
			result = wv.getIndex();
		return result;
	}

	/**
	 * "" when no native call is in progress; webViewEvalCore passes this on as gCaller.
	 */
	private static String getCurrentWebViewName()
	{
		String result = "";
		FPWebView wv = FPWebView.gCurrentNativeCallWebView;
		if(wv != null)
			result = names[wv.getIndex()];
		return result;
	}
	
	/**
	 * "self" resolves to the web view making the current native call; an unknown name gives null.
	 */
	private static FPWebView getWebViewByName(String name)
	{
		if( !name.equals("self") )
		{
			for(int i = 0; i < FPAPI.LAYER_COUNT; i++)
			{
				if(name.equals(FPAPI.names[i]))
				{
					return FPAPI.gWebView[i];
				}
			}
			return null;
		}
		else
			return FPWebView.gCurrentNativeCallWebView;
	}

	/**
	 * Checks whether all webviews are initialized. Note this only returns true (permanently) once
	 * all webviews have called webViewReady. It will return false if any webviews are being restarted.
	 * @return true if all webviews are initialized, false otherwise
	 */
	private static boolean webViewsInitialized() {
		// A null slot, as after stopWebViews, makes the result false at once.
		boolean result = true;
		for (int i = 0; i < LAYER_COUNT; i++) {
			FPWebView fpWebView = FPAPI.gWebView[i];
			if (fpWebView == null) {
				result = false;
				break;
			}
			result &= fpWebView.isInitialized();
		}
		return result;
	}
	
	/**
	 * Must be called during a native call from a web view, since it marks
	 * gCurrentNativeCallWebView. Only when the last of the four becomes ready does it hide the
	 * loading screen, re-enable metrics and push the stored hub button state.
	 */
	public static void webViewReady() {
		FPWebView.gCurrentNativeCallWebView.setInitialized();
		if (webViewsInitialized()) {
			SendingScreen.setStartingWebViews(false);
			gbSuppressMetrics = false;
			// re-apply the stored hub button state now that all web views are ready
			String hubButtonState = Storage.getState("app", "bShowHubButton");
			if (hubButtonState == null) {
				hubButtonState = "false"; // default is hidden
			}
			// Sent straight to JS because showHubButtonInternal would skip a value that already
			// matches the stored state.
			webViewEvalNoReturnValue(HUB, "showHubButton(" + hubButtonState + ")");
		}
	}
	
	public static Boolean webViewIsReady(String name) {
		FPWebView webView = getWebViewByName(name);
		return (webView != null) ? webView.isInitialized() : false;
	}
	
	/**
	 * -1 for any name not in names, including "self".
	 */
	public static int webIndexFromName(String name)
	{
		int n = -1;
		final int count = FPAPI.LAYER_COUNT;
		for(int k = 0; k < count; k++)
		{
			if( FPAPI.names[k].equals(name) )
			{
				n = k;
				break;
			}
		}
		
		return n;
	}

	/**
	 * An unknown name changes no flag, but visibility is still refreshed and the registered target
	 * is still notified, with "self" already resolved to a layer name.
	 */
	public static void webViewShow(String name, Boolean bShow)
	{
		if( name.equals("self") )
		{
			name = getCurrentWebViewName();
		}

		final int which = FPAPI.webIndexFromName(name);
		if(which != -1)
			FPAPI.gbWebViewVisible[which] = bShow;

		get().refreshVisibility();

		if(gShowNotificationTarget != -1)
		{
			FPWebView targetWebView = gWebView[gShowNotificationTarget];
		 	String js = "onShowNotification(\"" + name + "\", " + bShow + ")";
		  targetWebView.evalNoReturnValue(js);
		}
	}
	
	public boolean canBeVisible() {
		return mbCanBeVisible;
	}

	/**
	 * A layer counts as open when it is VISIBLE. The hub must also pass two quarter-size tests
	 * against the frame stored in gSetFrame. Example: frame (-700,0,100,1200) gives w=800 and
	 * wI=100, and 100>200 fails, so a hub slid mostly off the left edge is not open.
	 */
	private boolean countAsOpen(final int i) {
		boolean result = false;
    if(gWebView[i] != null) {
      result = (gWebView[i].getVisibility() == View.VISIBLE) ? true : false;
      // extra opening logic for hub (so it counts as open, it must be a certain percent on screen)
      if (result && (FPAPI.names[i].compareTo("hub") == 0))
      {
      	Rect r = FPAPI.gSetFrame[i];

      	boolean xOnScreen = false;
      	boolean yOnScreen = false;

      	// real size
      	final int w = (r.right - r.left);
      	// intersection size
      	final int wI = (r.right + 0);
      	// With a full-screen frame (0,0,800,1200), wI=800>200 and hI=bottom-0=1200>300, so the hub
      	// counts as open.
      	if (wI > (w / 4)) {
      		xOnScreen = true;
      	}

      	// real size
      	final int h = (r.bottom - r.top);
      	// intersection size
      	final int hI = (gWebView[i].getBottom() - r.top);
      	if (hI > (h / 4)) {
      		yOnScreen = true;
      	}

      	result = (xOnScreen && yOnScreen) ? true : false;
      }
    }

    return result;
	}

	/**
	 * Layers are shown in index order and each bringToFront moves its view to the top, so higher
	 * indexes end above lower ones. Open layers are then counted to find transitions.
	 */
	public void refreshVisibility() {
    // traverse all layers, calling refresh
    int openPost = 0;

    for(int i = 0; i < FPAPI.LAYER_COUNT; i++)
    {
      if(gWebView[i] != null)
      {
				if(mbCanBeVisible && gbWebViewVisible[i])
				{
					gWebView[i].show(true);
					gWebView[i].bringToFront();
		    }
				else
				{
					gWebView[i].show(false);
				}
        // see definition for what open string is
        if (countAsOpen(i))
          openPost++;
      }
    }
    // did we just open the API
    if (gVisibleCount == 0 && openPost > 0)
    {
      // A transition from zero to some open layers fires onUIOpen once; the delegate must already
      // be set.
      FPAPI.get().apiDelegateBridge.onUIOpen();
    }
    // did we just close the API
    else if (openPost == 0 && gVisibleCount > 0)
    {
      // A transition from some to zero fires onUIComplete with the pending mode and clears it, so
      // each mode is reported once.
      String mode = gNextUICompleteMode;
      if (mode == null)
        mode = "";
      apiDelegateBridge.onUIComplete(mode);
      gNextUICompleteMode = null;
    }
    // Stored so the next refresh compares against this pass.
    gVisibleCount = openPost;

    // sending screen always on top
		SendingScreen.refreshVisibility();
	}

	static void setNextUICompleteMode(String mode)
	{
		gNextUICompleteMode = mode;
	}

	/**
	 * Only one target is kept; a later registration replaces it, and a call outside a native call
	 * stores -1 and turns notifications off.
	 */
	static void webViewRegisterForShowNotifications()
	{
		int which = FPAPI.getCurrentWebViewIndex();
		gShowNotificationTarget = which;
	}

	/**
	 * Reports the requested flag, not the actual view state; the layer may still be hidden while
	 * mbCanBeVisible is false.
	 */
	public static Boolean webViewIsVisible(String name)
	{
		int which = FPAPI.webIndexFromName(name.equals("self") ? FPAPI.getCurrentWebViewName() : name);
		return (which != -1) ? gbWebViewVisible[which] : false;
	}

	public static String webViewEval(String name, String js)
	{
		return FPAPI.webViewEvalCore(name, js, true);
	}

	public static void webViewEvalNoReturnValue(String name, String js)
	{
		FPAPI.webViewEvalCore(name, js, false);
	}

	/**
	 * Sync calls return the JS result; async calls return null. A null or unready target yields ""
	 * and a debug log.
	 */
	public static String webViewEvalCore(String name, String js, boolean isSync)
	{
		final String caller = FPAPI.getCurrentWebViewName();
		final FPWebView webView = FPAPI.getWebViewByName(name);
		// Not all JS calls as return values. But for stylistic uniformity, it's simpler for this
		// method to always return something.
		String result = null;
		if (webView == null) {
			FPAPI.fpLog('d', TAG, "FAILURE: calling eval on a web view that is null, target = " + name + ", js = " + js);
			result = "";
		} else if(!webView.isInitialized()) {
			FPAPI.fpLog('d', TAG, "FAILURE: calling eval on a web view that isn't ready, target = " + name + ", js = " + js);
			result = "";
		} else {
			// Example: the hub calling openHub(x) becomes (function(){ gCaller = "hub"; return
			// (openHub(x)); })(), so the JS side can see which layer made the call.
			String jsWrapper = "(function(){ gCaller = \"" + caller + "\"; return (" + js + "); })()";
			if (isSync) {
				result = webView.eval(jsWrapper);
			} else {
				webView.evalNoReturnValue(jsWrapper);
			}
		}
		return result;
	}

	/**
	 * Resolves name as in getWebViewByName, so "self" targets the calling layer.
	 */
	public static void webViewSetFrame(String name, Integer x, Integer y, Integer w, Integer h, Boolean bAnimate)
	{
		FPAPI.fpLog('i', TAG, "webViewSetFrame called: " + name + ", " + x + ", " + y + ", " + w + ", " + h + ", " + bAnimate);
		final FPWebView webView = FPAPI.getWebViewByName(name);

		// animation using ViewPropertyAnimator requires API 12+
		Boolean shouldAnimate = (android.os.Build.VERSION.SDK_INT >= 12);

		// On API 12 or later the frame is handed to FrameAnimation, and gSetFrame is not updated
		// here.
		if (shouldAnimate) {
			FPWebView.FrameAnimation a = new FPWebView.FrameAnimation(x, y, w, h);
			webView.requestAnimateFrame(a);
		} else {
			// The rect stores the full frame; h is kept only here and the layout gets left, top
			// and right margins.
			Rect r = new Rect(x, y, x + w, y + h);
			gSetFrame[webView.getIndex()] = r;

			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)webView.getLayoutParams();

			int displayWidth = FPAPI.get().getActivity().getResources().getDisplayMetrics().widthPixels;
			// Example: a 1080-pixel-wide display with x=100 and w=800 gives a right margin of 180.
			int rightMargin = displayWidth - (x + w);
			lp.gravity = (Gravity.TOP);
			lp.setMargins(x, y, rightMargin, 0);
			webView.setLayoutParams(lp);
			webView.onShifted();
			FPAPI.get().refreshVisibility();
		}
	}
	
	/**
	 * Invokes a method of the same name on APIDelegateBridge by reflection, with all failures
	 * logged rather than thrown.
	 */
	public static void callAPIDelegate(String method, JSONArray arguments)
	{
		try {
			 // see if we have a corresponding method
			 // trim off version parameter
			 int r = method.indexOf(":");
			 // A version suffix is stripped; for example "onMove:2" becomes "onMove".
			 if(r != -1)
				 method = method.substring(0, r);

			 int i = 0;
			 int size = arguments.length();
			 Class[] types = new Class[size];
			 Object[] args = new Object[size];

			 for (i = 0; i < size; i++)
			 {
           Object o = arguments.opt(i);
           // Parameter types are the runtime classes of the JSON values, such as Integer, String
           // or JSONObject. The bridge method must declare exactly those boxed types, because
           // getDeclaredMethod matches them exactly.
           types[i] = o.getClass();
           args[i] = o;
      }

		 	// getDeclaredMethod finds only methods declared on the bridge's own class, not
		 	// inherited ones.
		 	java.lang.reflect.Method delegateMethod = FPAPI.get().apiDelegateBridge.getClass().getDeclaredMethod(method, types);
			delegateMethod.invoke(FPAPI.get().apiDelegateBridge, args);
		} catch(Exception e) {
			FPAPI.fpLog('e', TAG, "nativeDispatch exception: " + e.toString());
		}
	}
	/**
	 * Detaches the view from its parent before destroying it and clears the slot, so
	 * webViewsInitialized turns false until it is recreated.
	 */
	protected void destroyWebView(int index) {
		boolean webViewIsValid = true;
		if (gWebView[index] == null) {
			FPAPI.fpLog('w', TAG, "In destroyWebView(), specified web view instance is null");
			webViewIsValid = false;
		}
		if (webViewIsValid) {
			// Since this FPWebView intance is no longer valid, make sure its
			// completely removed from the Android view tree.
			ViewGroup parent = (ViewGroup) gWebView[index].getParent();
			if (parent != null) {
				parent.removeView(gWebView[index]);
			} else {
				FPAPI.fpLog('w', TAG, "unable to remove specified web view from view tree as it has no parent");
			}
			gWebView[index].destroy();
			gWebView[index] = null;
		}
	}

	public void stopWebViews(boolean bKeepLoginLayer) {
		// Keeping the login layer also keeps the stored updates state.
		if (!bKeepLoginLayer) {
			Storage.clearState("app", "updates");
		}

		for(int i = 0; i < FPAPI.LAYER_COUNT; i++) {
			// Index 1 is the login layer in names order.
			if (!bKeepLoginLayer || i != 1) { // i==1 is the ID of the "login" webView
				destroyWebView(i);
				gbWebViewVisible[i] = false;
			}
		}

		SendingScreen.reset();

		// Closing open layers here can fire onUIComplete.
		refreshVisibility();
	}
	
	/**
	 * Always rebuilds all four layers, since stopWebViews(false) keeps none. bBlock chooses
	 * between showing the loading screen and suppressing metrics until every layer reports ready.
	 */
	public void restartWebViews(boolean bBlock, boolean bNewUnique)
	{
	  FPAPI.fpLog('d', 
								TAG, 
								"restarting web views");

		stopWebViews(false);

		// see if the cached hub is old enough to delete
		Updater.deleteIfOlder();

		// show the loading screen when blocking, otherwise suppress metrics until the web views are ready
		if (bBlock)
			SendingScreen.setStartingWebViews(true);
		else {
			gbSuppressMetrics = true;
		}

		ViewGroup parent = (ViewGroup) mActivity.getWindow().getDecorView().getRootView();

		boolean bClearCache = false;
		// A new stamp is taken on first use or on request, and only then is the web cache flushed.
		if (now == -1 || bNewUnique)
		{
			now = System.currentTimeMillis() / 1000;
			bClearCache = true;
		}

		for (int i = 0; i < FPAPI.names.length; i++) {
		 	// Example: for the login layer the path is the assets root plus
		 	// "/hub/index__NAME__login.html". A development root instead loads index_android.html
		 	// with index and unique query values.
		 	String hubIndex = Config.GetAssetsRoot() + "/hub/index__NAME__" + FPAPI.names[i] + ".html";
		 	if (Config.GetAssetsRoot().contains(Config.DEV_IP))
		 		hubIndex = Config.GetAssetsRoot() + "/hub/index_android.html?index=" + FPAPI.names[i] + "&unique=" + now;

		 	if (hubIndex.startsWith(Constants.MAGIC_URL))
		 		hubIndex += "_fp_UNIQUE_" + now;

			// WebView.clearCache affects the app-wide cache, so clearing it through layer 0 is
			// enough.
			FPWebView newWebView = new FPWebView(mActivity);
			// set layout on view
			newWebView.setLayoutParams(new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			// flush the web cache when a new unique stamp was taken
			if (i == 0 && bClearCache)
				newWebView.clearCache(true);

			gWebView[i] = newWebView;
			// initialize the entire screen for hub animations before first openHub
			DisplayMetrics screen = mActivity.getResources().getDisplayMetrics();
			// A full-screen starting frame lets countAsOpen measure the hub before any
			// webViewSetFrame call.
			gSetFrame[i] = new Rect(0, 0, screen.widthPixels, screen.heightPixels);
			// The index passed here is what getIndex later returns, tying the view to names and
			// the shared arrays.
			newWebView.init(mActivity, i, hubIndex);

			// Views join the decor root hidden; refreshVisibility decides later what is shown.
			parent.addView(newWebView);

			// start hidden
			newWebView.show(false);
		}	
		// record versions
		Storage.setState("app", "versions", Updater.getVersions().toString());
	}

	/**
	 * Empty or missing values never overwrite stored state.
	 */
	private void saveMetaData(JSONObject data, String name) {
		String value = data.optString(name);
		if (value.length() > 0)
			Storage.setState("app", name, value);
	}

	/**
	 * Failed requests are ignored, so retries come only from later updateMetaData calls.
	 */
	@Override
  public void onFPRequestComplete(boolean bSuccess, String result) {
		if (bSuccess) {
			try
			{
				JSONObject data = new JSONObject(result);
				// An empty reply triggers the bootstrap error on the UI thread but processing
				// continues, so startSDKs may ask for metadata again.
				if (data.length() == 0) {
					// This app is probably not registered with Fingerprint.
					mActivity.runOnUiThread(new Runnable() {
						public void run() {
							ValidateGame.bootstrapError();
						}
					});
				}
				saveMetaData(data, "appId");
				saveMetaData(data, "localytics");
				startSDKs();
			} catch (Exception e) {
				FPAPI.fpLog('e', TAG, "unable to read the bootstrap reply <" + result + ">:", e);
			}
		}
  }

	private long mLastMetaDataCheck = 0;

	/**
	 * Throttled to one catalog request per 60 seconds. The field starts at 0, so the first call
	 * always sends; with a last check at 1000, a call at 1030 is skipped and one at 1060 sends.
	 */
	private void updateMetaData() {
		long now = System.currentTimeMillis() / 1000;
		boolean bShouldUpdate = true;

		// check every 60 seconds
		if (now - mLastMetaDataCheck < 60)
			bShouldUpdate = false;

		if (bShouldUpdate) {
			mLastMetaDataCheck = now;
			String androidPackage = mActivity.getApplication().getPackageName();
			JSONObject data = new JSONObject();
			try {
				data.put("command", "bootstrap");
				data.put("androidPackage", androidPackage);
			} catch (Exception e) {}
			FPRequest.requestAsynchronous("Catalog", data, this);
		}
	}

	/**
	 * Runs its body at most once per singleton. Missing ids trigger a metadata fetch whose reply
	 * calls back here, which repeats until the ids arrive.
	 */
	private void startSDKs() {
		if (mbDidStartSDKs == false) {
			// An empty appId blocks start, but an empty Localytics id passes here and only skips
			// creating the wrapper below.
			String appId = Storage.getState("app", "appId");
			String localyticsIdApp = Storage.getState("app", "localytics");
			String localyticsIdNetwork = "LOCALYTICS_NETWORK_KEY_PLACEHOLDER";

			// if we don't have all the information we need right now, try again in a little while
			if (appId == null || appId.length() == 0 || localyticsIdApp == null || localyticsIdNetwork == null) {	
				// can't start sdk's yet
				updateMetaData();
			} else {
				// Set before the wrapper is built so later replies do not start the SDKs twice.
				mbDidStartSDKs = true;

				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						ValidateGame.validateAppId(appId);
					}
				});

				if (localyticsIdApp.length() > 0 && localyticsIdNetwork.length() > 0) {
					gbHaveLocalyticsId = true;

					mLocalyticsWrapper = new LocalyticsWrapper(localyticsIdApp, localyticsIdNetwork, appId);
					mLocalyticsWrapper.onCreate();
				}
			}
		}
	}

	/**
	 * Sets the bypass before launching so the app's pause and resume around the shim activity skip
	 * suspend and resume work.
	 */
	protected void pickContact() {

		// keeps opening the picker from counting as the app being paused and resumed
		bypassPauseResume = true;
		
		Intent pickContactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Email.CONTENT_URI);

	  try {
	  	// The intent and request code are handed over through static fields that FPShimActivity
	  	// reads when it starts.
	  	FPShimActivity.pickContactIntent = pickContactIntent;
	  	FPShimActivity.REQUEST_TYPE = Constants.INTENT_REQUEST_CONTACTS;
      Intent shimActivity = new Intent(this.getActivity(), FPShimActivity.class);
      this.getActivity().startActivity(shimActivity);
	  } catch (android.content.ActivityNotFoundException ex) {
			FPAPI.fpLog('e', TAG, "Unable to open contacts picker: " + ex.getMessage());
			// If no activity can be launched, no pause will follow, so the bypass is cleared here.
			bypassPauseResume = false;
	  }
	}
	
	/**
	 * Uses only the first row of the query, reading the display name and email columns, and hands
	 * both to Helper.
	 */
	private void handlePickedContact(Intent contact) {
	  // The user picked a contact
		Uri contactUri = contact.getData();
		
		// We only need the NAME and EMAIL columns
		String[] projection = {
			Contacts.DISPLAY_NAME,
			Email.DATA
			};
		// Perform the query on the contact to get the NAME and EMAIL columns
		
		Cursor cursor = mActivity.getContentResolver().query(contactUri, projection, null, null, null);
		// An empty cursor is closed and logged without notifying Helper.
		if (!cursor.moveToFirst()) {
			cursor.close();
			FPAPI.fpLog('e', TAG, "Failed to pick contact");
			return;
		}
		
		String displayName = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
		String emailAddress = cursor.getString(cursor.getColumnIndex(Email.DATA));
		cursor.close();

		Helper.handlePickedFriend(displayName, emailAddress);
	}

	// access for other classes in package
	public Handler getUIHandler() {
		return uiHandler;
	}

	public Activity getActivity() {
		return mActivity;
	}

	public APIDelegateBridge getAPIDelegate() {
		return apiDelegateBridge;
	}
	
	public JSONObject getFPOptions() {
		return mFPOptions;
	}

	/**
	 * Stores the record pretty-printed with an indent of 4. Any error is swallowed, so a failed
	 * save is silent.
	 */
	public void saveDataCore(String key, String dataID, JSONObject o, boolean bSend) {
		try {
			String newState = o.toString(4);
			Storage.setValue(key, newState);

			// Only modified records go to the login layer's FPGameDataSend, as compact JSON.
			if (bSend) {
				String oStr = o.toString();
				String js = "FPGameDataSend(\"" + dataID + "\", " + oStr + ")";
				webViewEvalNoReturnValue(FPAPI.LOGIN, js);
			}
		} catch (Exception e) {}
	}

	/**
	 * Updates only the server fields of a record and leaves the client fields alone. Example: p =
	 * {"<key>":{...},"version":130} with a stored client_version of 120 makes the next loadData
	 * take the server path.
	 */
	public static void saveServerData(String key, JSONObject p) {
		try {
			Object data = p.opt(key);
			// A payload without a version stores 0, which never outranks a client version.
			long version = p.optInt("version", 0);

			String state = Storage.getValue(key);
			JSONObject o;
			if (state != null)
				o = new JSONObject(state);
			else
				o = new JSONObject();

			if (data != null) {
				o.put("server_value", data);
			} else {
				o.remove("server_value");
			}
			o.put("server_version", version);

			String newState = o.toString(4);
			Storage.setValue(key, newState);
		} catch (Exception e) {}
	}
	
	/**
	 * Must be called on the UI thread with a live activity; the dialog can only be closed with OK.
	 */
	public void showAlert(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder
		.setMessage(message)
		.setCancelable(false)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
}
