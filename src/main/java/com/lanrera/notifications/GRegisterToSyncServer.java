/*
 * Subscribes or unsubscribes a device registration id with a sync server on its own thread, using
 * two blocking POST requests to the same ws.jsp URL. The first sends the login and returns a
 * token; the second sends the subscribe or unsubscribe request carrying that token. Credentials,
 * server, port and base path come from GoDBVMActivity.gWrap config variables, and the outcome goes
 * back through gWrap.postNotify. The thread returns without contacting the server when the shared
 * isRunning flag is set, context or gWrap is null, or the activity is inactive.
 */
package com.lanrera.notifications;

import android.content.Context;

import com.lanrera.activity.GConstants;
import com.lanrera.activity.GoDBVMActivity;
import com.lanrera.activity.NativeDownThread;
import com.google.android.gcm.GCMRegistrar;

import org.json.JSONObject;

import java.net.URLEncoder;

public class GRegisterToSyncServer extends Thread {

	static private Boolean isRunning = new Boolean(false);
	Context context;
	String registrationId;
	int action; // 1 = subscribing, otherwise unsubscribing

	private GRegisterToSyncServer() {
	}

	public GRegisterToSyncServer(Context context, String registrationId,
			int action) {
		this.context = context;
		this.registrationId = registrationId;
		this.action = action;
	}

	public void run() {
		synchronized (isRunning) {
			if (isRunning) {
				return;
			}
		}

		if (context == null) {
			return;
		}

		if (GoDBVMActivity.isActive == false) {
			return;
		}

		if (GoDBVMActivity.gWrap == null) {
			return;
		}

		try {
			String u = GoDBVMActivity.gWrap.getConfigVar(
					GoDBVMActivity.gWrap.tbc, 1);
			String p = GoDBVMActivity.gWrap.getConfigVar(
					GoDBVMActivity.gWrap.tbc, 2);
			// Form-encoded login body; URLEncoder keeps an '&' or '=' in the user or password from
			// splitting into extra fields.
			String login = "A=L" + "&U=" + URLEncoder.encode(u, "UTF-8") + "&P=" + URLEncoder.encode(p, "UTF-8");

			String server = GoDBVMActivity.gWrap.getConfigVar(
					GoDBVMActivity.gWrap.tbc, 4);
			String port = GoDBVMActivity.gWrap.getConfigVar(
					GoDBVMActivity.gWrap.tbc, 5);
			String basepath = GoDBVMActivity.gWrap.getConfigVar(
					GoDBVMActivity.gWrap.tbc, 6);

			// Normalizes the base path to start and end with '/', so "app" becomes "/app/" and the
			// concatenation below yields ".../app/admin/noti/ws.jsp".
			if (basepath.startsWith("/") == false)
				basepath = "/" + basepath;

			if (basepath.endsWith("/") == false)
				basepath = basepath + "/";

			String serviceUrl;
			if (server.startsWith("https") == true) { // SSL connection
				if (server.endsWith("/") == true) {
					server = server.substring(0, server.length() - 1);
				}
				serviceUrl = server + ":" + port + basepath
						+ "admin/noti/ws.jsp";
			} else {
				serviceUrl = "http://" + server + ":" + port + basepath
						+ "admin/noti/ws.jsp";
			}

			NativeDownThread nt = new NativeDownThread(null, serviceUrl, null,
					login, NativeDownThread.POST, null);
			nt.dontFormNotify();
			nt.start();

			try {
				// join makes the download synchronous, so getOutput below is read only after the
				// request has finished or the wait was interrupted.
				nt.join();
			} catch (InterruptedException e) {
			}

			String output = nt.getOutput();
			JSONObject parser = new JSONObject(output);
			// Only status 1 carries the token in "success"; any other status throws with the
			// "error" text, which the catch below reports.
			int status = parser.getInt("status");
			if (status == 1) {
				String token = parser.getString("success");
				String subscription;
				if (action == 1)
					subscription = "A=S";
				else
					subscription = "A=U";

				subscription += "&K=" + GConstants.GCM_PROJECT_ID_TMPL + "&D=" + registrationId
						+ "&DT=A" + "&T=" + token;

				nt = new NativeDownThread(null, serviceUrl, null, subscription,
						NativeDownThread.POST, null);
				nt.dontFormNotify();
				nt.start();

				try {
					nt.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				parser = new JSONObject(nt.getOutput());
				status = parser.getInt("status");
				// The second response accepts any positive status, not just 1.
				if (status > 0) {
					// success
					if (action == 1) {
						GoDBVMActivity.gWrap.postNotify(
								GoDBVMActivity.gWrap.tbc,
								230,
								2,
								"notification_registered", registrationId);
					} else {
						// The local registration is dropped only after the server confirms the
						// unsubscription.
						GCMRegistrar.unregister(context);
					}
				} else {
					String err = parser.getString("error");
					throw new Exception("Failed with error " + err);
				}
			} else {
				String err = parser.getString("error");
				throw new Exception("Failed with error " + err);
			}

		} catch (Exception e) {
			// Network, JSON and server errors all end here and are reported through postNotify
			// with the exception text.
			if (action == 1)
				GoDBVMActivity.gWrap.postNotify(GoDBVMActivity.gWrap.tbc,
						230,
						4,
						"notification_registration_error", e.toString());
			else
				GoDBVMActivity.gWrap.postNotify(GoDBVMActivity.gWrap.tbc,
						230,
						4,
						"notification_unregistration_error", e.toString());
		}
		synchronized (isRunning) {
			isRunning = false;
		}
	}
}
