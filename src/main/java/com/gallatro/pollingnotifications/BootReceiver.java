package com.gallatro.pollingnotifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * This class receives the boot intent, and setup the timer.
 */
public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		NotificationCache cache = NotificationCache.get(context);
		Preferences pref = cache.preferences;
		
		PollingImpl impl = new PollingImpl(context);
		// Shown entries become eligible again, then the alarm is re-armed so the first poll comes
		// 20 s after boot.
		impl.reset();
		impl.setupTimer(20, pref.getPeriod());
	}
}
