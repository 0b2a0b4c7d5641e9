/*
 * Handles a tap on a posted notification. It finds the entry in the shared cache by the string id
 * in the intent, marks it opened, saves the cache and hands the entry to the page. It then cancels
 * the posted notification by its separate int id, starts the app's launch activity and finishes
 * without showing anything.
 */
package com.gallatro.pollingnotifications;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * The transparent activity a tapped notification starts. It has no screen of its own: it marks
 * the entry opened, hands it to the page and brings the app up.
 */
public class NotificationActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle extras = getIntent().getExtras();
		String id = extras.getString("notificationId");
		NotificationCache cache = NotificationCache.get(getApplicationContext());
		Notification n = cache.getNotificationById(id);
		// The notification may no longer be in the cache.
		if (n != null) {
			// OPENED keeps shouldShow false, and reset() only clears SHOWN.
			n.status = Notification.OPENED;
			cache.save();
			// Sent now when the app is in the foreground, otherwise queued for ready()/onResume.
			PollingNotifications.triggerNotifcation(n);
		}
		Log.v("PollingNotifications", "Open: " + id);
		
		NotificationManager notifyMgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// NotificationManager identifies notifications by int, so the intent carries that int
		// alongside the entry's string id.
		notifyMgr.cancel(extras.getInt("intId"));
		
		Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
		// getLaunchIntentForPackage returns null when the package has no launcher activity; the
		// tap is then handled without bringing the app up.
		if (launch != null) {
			startActivity(launch);
		}
		// Calling finish() inside onCreate ends the activity before it ever draws.
		finish();
	}
}
