package com.melrania;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

// this device's stable id
public class DeviceId
{
	public static String get(Context context)
	{
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// An empty ANDROID_ID counts the same as a missing one.
		if (id == null || id.length() == 0)
		{
			// the device gives none: make one once and keep it
			id = Storage.getState("app", "generated_device_id");
			if (id == null)
			{
				// Kept as app.generated_device_id, so later calls return this same id.
				id = UUID.randomUUID().toString();
				Storage.setState("app", "generated_device_id", id);
			}
		}
		return id;
	}
}
