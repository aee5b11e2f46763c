/*
 * STAND-IN for Google's GCM client library and push service, which are not served on Maven
 * Central. register makes a random registration id, kept until unregister, and hands it to the
 * app's GCMBaseIntentService, as the push service would.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import java.util.UUID;

public final class GCMRegistrar
{
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	
	static String registrationId;
	
	public static synchronized void register(Context context, String senderId)
	{
		if (registrationId == null)
		{
			registrationId = UUID.randomUUID().toString();
		}
		try
		{
			ServiceInfo[] services = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services;
			for (ServiceInfo s : services)
			{
				if (GCMBaseIntentService.class.isAssignableFrom(Class.forName(s.name)))
				{
					context.startService(new Intent().setClassName(context, s.name).putExtra(EXTRA_REGISTRATION_ID, registrationId));
				}
			}
		}catch(Exception e)
		{
			throw new IllegalStateException("cannot start the app's GCMBaseIntentService", e);
		}
	}
	
	public static synchronized void unregister(Context context)
	{
		registrationId = null;
	}
}
