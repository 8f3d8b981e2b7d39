/*
 * Sends every analytics event and screen to two Localytics sessions, one keyed for the game and
 * one for the network. Calls made before a wrapper exists are held in a static queue, and onCreate
 * replays them once the sessions are open.
 */
package com.melrania;

import android.content.Context;

import com.localytics.android.LocalyticsSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

// analytics to the game's session and the network's session
public class LocalyticsWrapper
{
	/**
	 * Type codes stored as the first element of each queued entry.
	 */
	static final int TYPE_EVENT = 0;
	static final int TYPE_SCREEN = 1;

	// events and screens sent before analytics started
	private static final List<Object[]> gQueue = new ArrayList<Object[]>();

	private final LocalyticsSession mAppSession;
	private final LocalyticsSession mNetworkSession;
	private final String mAppId;

	public LocalyticsWrapper(String appKey, String networkKey, String appId)
	{
		Context context = FPAPI.get().getActivity().getApplicationContext();
		mAppSession = new LocalyticsSession(context, appKey);
		mNetworkSession = new LocalyticsSession(context, networkKey);
		mAppId = appId;
	}

	public void onCreate()
	{
		resume();
		synchronized (gQueue)
		{
			for (Object[] queued : gQueue)
			{
				// Entries are {type, name, attributes}. queueEvent autoboxed the int, so it is
				// read back as an Integer. Screens ignore the attributes slot.
				if (((Integer) queued[0]).intValue() == TYPE_SCREEN)
					tagScreen((String) queued[1]);
				else
					tagEvent((String) queued[1], (JSONObject) queued[2]);
			}
			// Clearing inside the lock stops a second onCreate from replaying the same entries
			// again.
			gQueue.clear();
		}
	}

	public void resume()
	{
		mAppSession.open();
		mNetworkSession.open();
	}

	public void suspend()
	{
		mAppSession.close();
		mAppSession.upload();
		mNetworkSession.close();
		mNetworkSession.upload();
	}

	public void tagEvent(String name, JSONObject attributes)
	{
		Map<String, String> map = new HashMap<String, String>();
		if (attributes != null)
		{
			Iterator<String> keys = attributes.keys();
			while (keys.hasNext())
			{
				String key = keys.next();
				// optString turns each attribute value into a string, including numbers and nested
				// objects, because the sessions take a string map.
				map.put(key, attributes.optString(key));
			}
		}
		mAppSession.tagEvent(name, map);
		// appId is added only after the game's session is tagged, so only the network session gets
		// it. Any attribute that is itself named appId is overwritten for that session.
		map.put("appId", mAppId);
		mNetworkSession.tagEvent(name, map);
	}

	public void tagScreen(String name)
	{
		mAppSession.tagScreen(name);
		mNetworkSession.tagScreen(name);
	}

	public static void queueEvent(int type, String name, JSONObject attributes)
	{
		synchronized (gQueue)
		{
			gQueue.add(new Object[] {type, name, attributes});
		}
	}
}
