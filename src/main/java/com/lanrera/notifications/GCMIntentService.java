package com.lanrera.notifications;

import android.content.Context;

import com.google.android.gcm.GCMBaseIntentService;

/**
 * Receives the registration id from GCM and subscribes this device at the sync server.
 */
public class GCMIntentService extends GCMBaseIntentService
{
	@Override
	protected void onRegistered(Context context, String registrationId)
	{
		new GRegisterToSyncServer(context, registrationId, 1).start();
	}
}
