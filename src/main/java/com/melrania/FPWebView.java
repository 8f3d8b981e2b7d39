package com.melrania;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.SslError;
import android.os.Build;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The base webview class used for melrania
 * Implemented as a transparent way to inject APIs
 */
public class FPWebView extends WebView
{
	/**
	 * The tag used for all logging from this file
	 */
	private static final String TAG = "FPWebview";
	/**
	 * True from the start of an animation until its end listener finds the queue empty. Requests
	 * that arrive meanwhile wait in frameAnimationQueue.
	 */
	protected boolean animatingFrame =  false;
	protected LinkedBlockingQueue<FrameAnimation> frameAnimationQueue = new LinkedBlockingQueue<FrameAnimation>();

	/**
	 * Holds finished FPNativeCallback(...) script strings. The page takes them one at a time
	 * through pollCallback.
	 */
	private LinkedBlockingQueue<String> callbackQueue = new LinkedBlockingQueue<String>();
	private String evalReturnValue;
	/**
	 * Replaced on every eval call, so only the most recent eval can be released by setReturnValue.
	 */
	private FPCountDownLatch evalLatch = null;
	/**
	 * States of loading the webview
	 */
	private boolean initialized = false;
	/**
	 * Index into FPAPI.names and FPAPI.gSetFrame. Index 2 gets the hub check in onLayout.
	 */
	private int webViewsIndex;
	private String webViewName = "";
	
	private Rect measureRect = new Rect();
	/**
	 * The touch Y that the current pan was computed from. It is reset to 0 when the pan is
	 * removed.
	 */
	private int lastTouchPosition = 0;
	private int latestTouchPosition = 0;
	/**
	 * The only vertical scroll position onScrollChanged accepts. It is 0 whenever no pan is
	 * active.
	 */
	private int targetYScrollPos = 0;
	
	// tracks whether the webview has been given focus since it was last shifted
	// (below API 12 focus is requested again on the first touch after a shift)
	private boolean focusedSinceShift = false;
	// a flag which specifies whether the keyboard is currently visible
	// this is used so that we don't manually terminate on every touch event
	private boolean keyboardVisible = false;

	/**
	 * References for native calls that need the webview to reply
	 */
	protected static FPWebView gCurrentNativeCallWebView = null;
	/**
	 * Set only while nativeDispatch invokes a method, then reset to null and -1. An FPNativeResult
	 * must therefore be constructed inside that call to capture them.
	 */
	protected static int gCurrentNativeCallbackId = -1;

	/**
	 * The classes whose static methods the hub's script may call by name
	 */
	private static final List<String> DISPATCH_TARGETS = Arrays.asList("FPAPI", "Storage", "Helper");

	/**
	 * Target frame of an animated move
	 */
	protected static class FrameAnimation
	{
		FrameAnimation(int newX, int newY, int newW, int newH)
		{
			endX = newX;
			endY = newY;
			endW = newW;
			endH = newH;
		}
		public int endX, endY, endW, endH;
	}

	/**
	 * Lets a dispatched method reply later. It remembers the webview and callback id that were
	 * current when it was constructed.
	 */
	protected static class FPNativeResult
	{
		private FPWebView mWebView = null;
		private int mNativeCallbackId = -1;

		public FPNativeResult()
		{
			mWebView = gCurrentNativeCallWebView;
			mNativeCallbackId =  gCurrentNativeCallbackId;
		}
		public void callback(Object result, boolean keepCallback)
		{
			// An instance built outside a dispatched call has no webview, and its callbacks are
			// dropped.
			if (mWebView != null)
				mWebView.doCallback(result, mNativeCallbackId, keepCallback);
		}
	}

	/**
	 * Necessary for the layout to work correct
	 */
	public FPWebView(Context context)
	{
		super(context);
	}
	public FPWebView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Detects the soft keyboard from the visible frame and pans the content accordingly
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed,left,top,right,bottom);

		boolean bSkip=false;
		if (getIndex()==2)
		{
			Rect r=FPAPI.gSetFrame[2];
			// The hub counts as closed when its frame is shifted mostly off screen. For example,
			// width 400 with left -250 is past -200, so the keyboard handling is skipped.
			if (r.left<-r.width()/2)
				bSkip=true;
			if (r.top>r.height()/2)
				bSkip=true;
		}
		if (bSkip)
		{
			FPAPI.fpLog('i',TAG,webViewName+" - hub is not open so skipping the layout keyboard handling logic");
		} else {
			// determine how much visible space remains
			getWindowVisibleDisplayFrame(measureRect);
			float visibleHeight = measureRect.height();
			float fullHeight = getHeight();
	
			
			FPAPI.fpLog('i', TAG, webViewName + " - layout triggered for webview with "+" visible height <" + visibleHeight + ">, " +
					"full height <" + fullHeight + ">");
	
			// if there is less than 70% of the full height free then assume that keyboard is open
			if (visibleHeight < 0.7 * fullHeight)
			{
				keyboardVisible = true;
				enableKeyboardPan((int)visibleHeight);
			}
			else
			{
				keyboardVisible = false;
				disableKeyboardPan();
			}
		}
	}

	/**
	 * Provides javascript access to getHeight on the webview - allows it to determine
	 * full height regardless of keyboard state
	 */
	@JavascriptInterface
	public int getWebViewWidth()
	{
		return getWidth();
	}

	@JavascriptInterface
	public int getWebViewHeight()
	{
		return getHeight();
	}

	// causes the entire contents of the webview to shift up to ensure that the 
	// part that the user has touched is comfortably visible (roughly centered) even 
	// with the keyboard open
	private void enableKeyboardPan(int visibleHeight)
	{
		int currentYScrollPos = getScrollY();
		FPAPI.fpLog('i', TAG, webViewName + " - attempting to enable keyboard pan with visible height <" + visibleHeight + 
				">, target Y scroll <" + targetYScrollPos + "> current Y scroll <" + currentYScrollPos +
				">, last touch <" + lastTouchPosition + ">, latest touch <" + latestTouchPosition + ">");

		// if the caller tries to reenable the keyboard pan with no new info then abort
		if (latestTouchPosition == lastTouchPosition)
		{
			FPAPI.fpLog('i', TAG, webViewName + " - keyboard pan already enabled and touch position has not changed, aborting new content pan");
			return;
		}
		lastTouchPosition = latestTouchPosition;
		// work out where to pan to so that the midpoint of the visible webview is where the user's finger
		// is currently residing
		int yScrollPos = latestTouchPosition + currentYScrollPos - (visibleHeight / 2);

		// get the full size of the webview's content
		int contentHeight = getContentHeight();

		// set to content height - visible height to prevent the user being able to scroll past the end
		if (yScrollPos + visibleHeight > contentHeight)
			yScrollPos = contentHeight - visibleHeight;

		// set a minimum sane scroll pos of 0
		if (yScrollPos < 0)
			yScrollPos = 0;

		// Must be set before scrollTo, because onScrollChanged snaps any other position back to
		// this target.
		targetYScrollPos = yScrollPos;

		scrollTo(getScrollX(), yScrollPos);
	}

	// restores the webview to full height and removes any content panning
	// for the keyboard
	private void disableKeyboardPan()
	{
		FPAPI.fpLog('i', TAG, webViewName + " - disabling keyboard pan");
		lastTouchPosition = 0;
		targetYScrollPos = 0;
		scrollTo(getScrollX(), 0);

	}


	// we don't want the user to be able to scroll away from the correct frame while
	// the keyboard is panning - temporarily turn off scrolling
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		// Any vertical scroll other than the target is undone here. With no pan the target is 0,
		// so the content stays at the top.
		if (t != targetYScrollPos)
			scrollTo(l, targetYScrollPos);
		else
			super.onScrollChanged(l, t, oldl, oldt);
	}

	// store the current user touch position so that we can pan to this position on the webview later
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// In view coordinates. It is updated on every event, including moves, so the pan uses the
		// latest finger position.
		latestTouchPosition = (int)event.getY();

		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			int scrollX = getScrollX();
			int scrollY = getScrollY();
			// nudge the scroll position by one pixel on touch down
			scrollTo(scrollX, scrollY + 1);
		}

		return super.onTouchEvent(event);
	}

	public void hideSoftKeyboard()
	{
		// Relies on onLayout having detected the keyboard as open. Otherwise nothing is done.
		if (keyboardVisible)
		{
			FPAPI.fpLog('d', TAG, webViewName + " - manually closing soft keyboard");
			InputMethodManager imm = (InputMethodManager)FPAPI.get().getActivity().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getWindowToken(), 0);
		}
	}

	/**
	 * Initializer, configures the settings and clients and loads the launch page
	 */
	@SuppressLint("SetJavaScriptEnabled")
	protected void init(Context context, int wIndex, String initialPage)
	{
		webViewsIndex = wIndex;
		// wIndex must be a valid index into FPAPI.names.
		webViewName = FPAPI.names[wIndex];


		WebSettings settings = getSettings();
		settings.setLoadWithOverviewMode(true);
		settings.setBuiltInZoomControls(false);
		settings.setSupportZoom(false);
		
		// HTC devices on API 10 and below get the far zoom density to work around a scaling problem
		boolean isHtc = Build.MANUFACTURER.toLowerCase(Locale.ENGLISH).contains("htc");
		if (Build.VERSION.SDK_INT <= 10 && isHtc)
		{
			FPAPI.fpLog('i', TAG, webViewName + " - device is HTC so enabling fix for HTC webview scaling problem");
			settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
		}
		// needed to enable javascript and interface with js
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setDatabasePath(context.getFilesDir().getPath()+"/data/" + context.getPackageName() + "/databases/");

		setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);

		setBackgroundColor(Color.TRANSPARENT);


		// Page script reaches the @JavascriptInterface methods of this object as JSInterface.
		// Those calls arrive on a WebView bridge thread, not the UI thread.
		addJavascriptInterface(this,"JSInterface");


		setWebViewClient(new WebViewClient()
		{
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
			{
				// Any certificate error stops the load instead of proceeding.
				handler.cancel();
			}

			@Override
			public void onScaleChanged(WebView view, float oldScale, float newScale)
			{
				FPAPI.fpLog('i', TAG, webViewName + " - scale changed from <" + oldScale + "> to <" + newScale + ">");
				super.onScaleChanged(view, oldScale, newScale);
			}
		});

		final int fWebViewsIndex=wIndex;

		setWebChromeClient(new WebChromeClient()
		{
			public boolean onConsoleMessage(ConsoleMessage cm)
			{
				String s=cm.message()+" -- From line "+cm.lineNumber()+" of ["+FPAPI.names[fWebViewsIndex]+"] "+cm.sourceId();
				FPAPI.fpLog('i',TAG,s+"");
				// Returning true keeps the message out of the default console output. It is logged
				// only through fpLog.
				return true;
			}
		});
		
		// when the user touches a webview, give it focus if it doesn't already have it
		// (below API 12 focus is requested again on the first touch after a shift)
		setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				switch (event.getAction())
				{
				    case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						boolean needsFocus = false;
						if (Build.VERSION.SDK_INT < 12 && !focusedSinceShift)
						{
							focusedSinceShift = true;
							needsFocus = true;
						}

						if (!v.hasFocus() || needsFocus)
						{
							v.requestFocus();
						}

						break;
				}

				// Returning false lets onTouchEvent still run, so touch tracking and the scroll
				// nudge continue to happen.
				return false;
			}
		});
		
		// define the function where javascript can asynchronously return a result to the native side
		loadUrl("javascript:FPNative = { send: function(msg) { function next() { JSInterface.setResult(msg);} setTimeout(next, 1); }}");

		loadUrl(initialPage);
	}

	void onShifted()
	{
		// The next touch then requests focus again on API levels below 12.
		focusedSinceShift = false;
	}

	// method that javascript can call to find out whether the network is available
	@JavascriptInterface
	public boolean isNetworkAvailable()
	{
		ConnectivityManager connectivityManager
				= (ConnectivityManager) FPAPI.get().getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null;
	}

	/**
	 * Initialization states
	 */
	protected void setInitialized()
	{
		initialized = true;
	}
	protected boolean isInitialized()
	{
		return initialized;
	}
	protected int getIndex()
	{
		return webViewsIndex;
	}
	/**
	 * Moves the webview to the root view of the current activity
	 */
	protected void reattach()
	{
        ViewGroup oldparent = (ViewGroup) getParent();
        // A view without a parent is left detached.
        if (oldparent != null)
        {
            ViewGroup newparent = (ViewGroup)FPAPI.get().getActivity().getWindow().getDecorView().getRootView();
            if (oldparent != newparent)
            {
            	oldparent.removeView(this);
                newparent.addView(this);
            }
        }
	}
	protected void requestAnimateFrame(FrameAnimation animation)
	{
		if (animatingFrame)
			try
			{
				// The queue is unbounded, so put does not block here.
				frameAnimationQueue.put(animation);
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		else
		{
			// The first request starts at once, and later ones are queued until it ends.
			animateFrame(animation);
			animatingFrame=true;
		}
	}
	private void repaintWorkaround()
	{
		try
		{
			FPAPI.get().getUIHandler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						// Invalidates the content view 200 ms after the animation ends. Failures
						// are ignored, so they cannot affect the animation chain.
						FPAPI.get().getActivity().getWindow().getDecorView().findViewById(android.R.id.content).invalidate();
					} catch (Exception e)
					{
					}
				}
			}, 200);
		} catch (Exception e)
		{
		}
	}

	@SuppressLint("NewApi")
	private void animateFrame(FrameAnimation animation)
	{
		int endX = animation.endX;
		int endY = animation.endY;
		int endW = animation.endW;
		int endH = animation.endH;

		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
		// set size to new dimensions if they're bigger
		if (getWidth() < endW || getHeight() < endH)
		{
			// want to set the margins of the view so that
			// the full extents are shown
			lp.setMargins(0, 0, this.getWidth() - endW, this.getHeight() - endH);
			this.setLayoutParams(lp);
		}

		animate().setListener(new Animator.AnimatorListener()
		{
			@Override
			public void onAnimationCancel(Animator arg0)
			{
			}

			@Override
			public void onAnimationEnd(Animator arg0)
			{
				FPAPI.get().refreshVisibility();
				repaintWorkaround();
				if (frameAnimationQueue.size() > 0)
				{
					// get the last item added
					while (frameAnimationQueue.size() > 1)
						frameAnimationQueue.poll();
					animateFrame(frameAnimationQueue.poll());
				}
				else
				{
					animatingFrame = false;
				}
			}

			@Override
			public void onAnimationRepeat(Animator arg0)
			{
			}

			@Override
			public void onAnimationStart(Animator arg0)
			{
			}
		});
		Rect r=new Rect(endX, endY,endX + endW,endY + endH);

		// Recorded when the animation starts, so the hub check in onLayout sees the target frame
		// rather than the current position.
		FPAPI.gSetFrame[getIndex()]=r;

		// Only the position is animated; the size was set through the margins above.
		animate().x(endX).y(endY);
	}

	/**
	 * Show or hide the webview
	 */
	protected void show(boolean bShow)
	{
		if (bShow)
		{
			reattach();
			setVisibility(View.VISIBLE);
		} else
			setVisibility(View.INVISIBLE);
		getParent().requestTransparentRegion(this);
	}

	/**
	 * Class-forwarding method to forward Javascript API calls
	 */
	private void nativeDispatch(String msg)
	{
		int nativeCallId=0;
		try
		{
			JSONObject all=new JSONObject(msg);
			// The message carries nativeCallID, target, method and arguments. An id of 0 means the
			// page does not wait for a value.
			nativeCallId=all.optInt("nativeCallID");
			String target=all.optString("target");
			String method=all.optString("method");
		    if(target.contentEquals("Storage"))
		    {
		    }
			if (!DISPATCH_TARGETS.contains(target))
				throw new IllegalArgumentException("target not open to pages: " + target);
			int colon = method.indexOf(":");
			// Everything from the first colon on is dropped, so "load:withID:" calls "load".
			if (colon!=-1)
				method=method.substring(0,colon);
			JSONArray arguments=all.optJSONArray("arguments");
			// A message without an arguments array throws here and is handled by the catch.
			int count = arguments.length();
			// if the javascript calls webViewEval with a nativeCallId of 0
			// then the variant without a return value is called
			if(target.equals("FPAPI") && method.equals("webViewEval") && nativeCallId == 0)
			{
				method = "webViewEvalNoReturnValue";
			}
			
			Class<?> c=Class.forName("com.melrania."+target);
			Class[] types=new Class[count];
			Object[] args=new Object[count];
			for (int i=0;i<count;i++)
			{
				Object o=arguments.opt(i);
				// Parameter types come from the JSON runtime classes. For example, [1, "a"] looks
				// up method(Integer, String), which does not match a method declared with int.
				types[i]=o.getClass();
				args[i]=o;
			}
			Method m = c.getDeclaredMethod(method, types);
			gCurrentNativeCallWebView=this;
			gCurrentNativeCallbackId=nativeCallId;
			// Invoked statically, with the globals set, so the target can build an FPNativeResult.
			Object result = m.invoke(null, args);
		    // Any value-returning method queues a callback, even when nativeCallID is 0.
		    if ((m.getReturnType()!=Void.class) && (m.getReturnType()!=void.class))
		    {
		    	// queue the return value for the webview
		        doCallback(result,nativeCallId,false);
		    }
		}
		catch (Exception e)
		{
			FPAPI.fpLog('e',TAG,"nativeDispatch exception: " + e.toString());
			// a page that waits for the call's value gets an empty one
			if (nativeCallId != 0)
				doCallback(null,nativeCallId,false);
		}
		finally
		{
			// Reset even on failure, so an FPNativeResult created later cannot reply to a finished
			// call.
			gCurrentNativeCallWebView=null;
			gCurrentNativeCallbackId=-1;
		}

	}
	public void doCallback(Object result, int nativeCallId, boolean bKeep)
	{
		// The page receives {"result": value}, or {} when the result is null or cannot be stored.
		JSONObject resultDict=new JSONObject();
		if (result!=null)
			try
			{
				resultDict.put("result",result);
			} catch (Exception e)
			{
			}
		// queue the callback for the webview to pick up via pollCallback
		String call="FPNativeCallback("+nativeCallId+", "+resultDict.toString()+", "+(bKeep?"true":"false")+")";
		try{
			callbackQueue.put(call);
		}
		catch (Exception e)
		{ }

	}

	@JavascriptInterface
	public String pollCallback()
	{
		// Never blocks. It returns an empty string when nothing is queued and one callback per
		// call otherwise.
		String result = callbackQueue.poll();

		if (result == null)
			result = "";

		return result;
	}
	/**
	 * Same format as doCallback, but the JSON object is sent as given, without the "result"
	 * wrapper.
	 */
	public void nativeCallback(Integer nativeCallbackID, JSONObject jsonObject, boolean bKeep)
	{
		// Turn the Java values in to Javascript to run the callback
		String bKeepString;
		if (bKeep)
			bKeepString = "true";
		else
			bKeepString = "false";
		String nativeCallbackString = new String("FPNativeCallback("+ nativeCallbackID +", "+jsonObject+", "+bKeepString+")");

		// queue the callback for the webview to pick up via pollCallback
		try {
			callbackQueue.put(nativeCallbackString);
		} catch (Exception e) { }
	}
	@JavascriptInterface

	public void setResult(String jsonString)
	{
		// We will not always have a jsonString, so check if the string does exist
		boolean result = jsonString.contentEquals("undefined");
		try
		{

			if (!result)
			{
				final JSONObject d = new JSONObject(jsonString);
				final String msg = jsonString;
				Runnable resultRunnable = new Runnable()
				{
					public void run()
					{
						boolean bNewType = d.optBoolean("bNewType");
						// Only messages that set bNewType are dispatched; any others are dropped.
						if (bNewType)
							nativeDispatch(msg);
					}
				};

				// Bridge calls arrive off the UI thread, so the dispatch is posted to the UI
				// handler unless it is already on that thread.
				if(Looper.getMainLooper().getThread() == Thread.currentThread())
				{
					resultRunnable.run();
				}
				else
				{
					FPAPI.get().getUIHandler().post(resultRunnable);
				}

			}
		} catch (JSONException e) {}
	}

	// evaluates an expression where you don't need a return value
	// this catches errors and allows control to return the webview
	public void evalNoReturnValue(String jsExpression)
	{
		// build the javascript for the given expression using a try catch to prevent errors in javascript
		// crashing the applicaton
		// the trap just logs any javascript error to the console to aid in debugging app errors
		// it also blocks returning any javascript result
		String jsExpressionTrapped = "javascript: try{"+ jsExpression + ";}catch(js_eval_err){console.log(console.log(\"Error <\" + " +
				"js_eval_err.message + \"> occurred when evaluating JS - refer to logcat for originating call\"));}";

		// The expression runs asynchronously through loadUrl. Errors only reach the console, which
		// onConsoleMessage forwards to fpLog.
		FPAPI.fpLog('d', TAG,"evalNoReturnValue calling loadUrl with expression <" + jsExpression + ">");

		loadUrl(jsExpressionTrapped);
	}

	/**
	 * Blocks the calling thread until setReturnValue releases evalLatch. Appending "" turns the
	 * value into a string, so 42 becomes "42", and an error yields ''.
	 */
	public String eval(String jsExpression)
	{
		evalReturnValue = null;
		evalLatch = new FPCountDownLatch("FPWebView.eval", 1);

		// build the javascript for the given expression using a try catch to prevent errors in javascript
		// crashing the applicaton
		// the trap just logs any javascript error to the console to aid in debugging app errors
		// the call to setReturnValue ensures a value (empty on error) is always returned
		String jsExpressionTrapped = "javascript:JSInterface.setReturnValue((function(){try{return " + jsExpression + 
										"+\"\";}catch(js_eval_err){console.log(\"Error <\" + js_eval_err.message + \"> occured when " + 
										"evaluating JS - refer to logcat\"); return '';}})());";

		FPAPI.fpLog('d', TAG,"eval calling loadUrl with expression <" + jsExpression + ">");

		loadUrl(jsExpressionTrapped);

		evalLatch.awaitWithWarnings();

		return evalReturnValue;
	}

	// used by the eval method to set the return
	@JavascriptInterface
	public void setReturnValue(String returnValue)
	{
		evalReturnValue = returnValue;

		try
		{

			// evalLatch is null if no eval has run yet, and the exception is ignored.
			evalLatch.countDown();
		}
		catch (Exception e)
		{
		}
	}

}
