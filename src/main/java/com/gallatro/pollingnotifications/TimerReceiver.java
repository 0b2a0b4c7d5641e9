/*
 * Handles each broadcast this receiver gets by building a new PollingImpl from its context and
 * running it.
 */
package com.gallatro.pollingnotifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TimerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		PollingImpl polling = new PollingImpl(context);
		polling.run();
	}

}
