package com.gallatro.pollingnotifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * This class changes the status of the notification when it's dismissed.
 */
public class DismissReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		String id = extras.getString("notificationId");
		NotificationCache cache = NotificationCache.get(context);
		Notification n = cache.getNotificationById(id);
		// The notification may no longer be in the cache.
		if (n != null) {
			// DISMISSED keeps shouldShow false, and reset() only clears SHOWN, so this entry is
			// never shown again.
			n.status = Notification.DISMISSED;
			cache.save();
		}
		Log.v("PollingNotifications", "Dismiss: " + id);
	}
}
