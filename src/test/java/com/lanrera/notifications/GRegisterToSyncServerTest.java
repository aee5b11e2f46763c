package com.lanrera.notifications;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lanrera.activity.GViewTest;
import com.lanrera.activity.GoDBVMActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import syncserver.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class GRegisterToSyncServerTest
{
	// A password with the form's own separators in it
	static final String PASSWORD = "se&cr=et";
	SyncServer sync;
	GoDBVMActivity activity;
	
	@Before
	public void setUp() throws Exception
	{
		sync = new SyncServer(0, "user", PASSWORD);
		activity = GViewTest.startApp(0, 0);
		config(PASSWORD);
	}
	
	@After
	public void tearDown()
	{
		sync.server.stop(0);
	}
	
	void config(String password) throws Exception
	{
		// Line n of this list is config var n: user 1, password 2, host 4, port 5, path 6.
		Files.write(new File(activity.getFilesDir(), "config.txt").toPath(),
				List.of("", "user", password, "", "127.0.0.1", "" + sync.server.getAddress().getPort(), "/"));
	}
	
	/** Waits for the engine's next 230 notification and gives "code subCode name value". */
	static String notification() throws InterruptedException
	{
		// Registration runs on its own thread, so this polls up to 200 times every 100 ms, about
		// 20 seconds, before giving null.
		for (int i = 0; i < 200; i++)
		{
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoDB"))
			{
				if (item.msg.startsWith("0 230 "))
				{
					ShadowLog.clear();
					// The leading "0 " is the tbc field; dropping it leaves "code subCode name
					// value".
					return item.msg.substring(2);
				}
			}
			Thread.sleep(100);
		}
		return null;
	}
	
	@Test
	public void registersThroughGcmThenUnsubscribes() throws Exception
	{
		// onCreate's GCMRegistrar.register started the GCM service with the id; the test runs that
		// service itself.
		Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
		String id = intent.getStringExtra("registration_id");
		Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
		assertEquals("230 2 notification_registered " + id, notification());
		// The server stores the sender id and device type "A" for the id.
		assertEquals("GCM_PROJECT_ID A", sync.devices.get(id));
		
		// 0 unsubscribes, where GCMIntentService passes 1 to subscribe.
		GRegisterToSyncServer unsubscribe = new GRegisterToSyncServer(activity, id, 0);
		unsubscribe.start();
		unsubscribe.join(20000);
		assertTrue(sync.devices.isEmpty());
	}
	
	@Test
	public void refusedLoginOrSubscribeIsAnError() throws Exception
	{
		config("wrong");
		new GRegisterToSyncServer(activity, "device-1", 1).start();
		assertTrue(notification().startsWith("230 4 notification_registration_error java.lang.Exception: Failed with error wrong user"));
		
		config(PASSWORD);
		// An empty device id is refused with "no device" and nothing is stored.
		new GRegisterToSyncServer(activity, "", 1).start();
		assertTrue(notification().startsWith("230 4 notification_registration_error java.lang.Exception: Failed with error no device"));
		assertTrue(sync.devices.isEmpty());
	}
}
