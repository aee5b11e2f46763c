/*
 * STAND-IN for the GCM client library's base service: hands the registration id that
 * GCMRegistrar sent to onRegistered.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService
{
	protected GCMBaseIntentService()
	{
		super("GCMIntentService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String registrationId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
		if (registrationId != null)
		{
			onRegistered(this, registrationId);
		}
	}
	
	protected abstract void onRegistered(Context context, String registrationId);
}
