package com.gallatro.pollingnotifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PollingImpl {
	
	private static final String UPDATE_NEWURL = "UPDATE_NEWURL";
	private static final String UPDATE_TRUE = "UPDATE_TRUE";
	private static final String UPDATE_FALSE = "UPDATE_FALSE";

	private NotificationCache cache;
	private Context context;
	
	public PollingImpl(Context context) {
		this.context = context;
		this.cache = NotificationCache.get(context);
	}
	
	/**
	 * This method sets up the notificaion timer.
	 * @param timeout
	 * @param period
	 */
	public void setupTimer(int timeout, int period) {
		// Setup a repeating timer that triggers TimerReceiver.
		AlarmManager alarmMgr;
		PendingIntent alarmIntent;

		alarmMgr = (AlarmManager)this.context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(this.context, TimerReceiver.class);
		// The request code and intent are the same on every call, so cancel() removes the alarm
		// set by an earlier call before re-arming.
		alarmIntent = PendingIntent.getBroadcast(this.context, 0, intent, 0);
		alarmMgr.cancel(alarmIntent);

		// Seconds become milliseconds in long arithmetic: a period of 3600 gives 3,600,000 ms, and
		// periods above 2,147,483 s do not overflow.
		alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (timeout * 1000L), (period * 1000L), alarmIntent);
		
		Log.v("PollingNotifications", "Created alarm with timeout " + timeout + "s and period " + period + "s");
	}

	private void showNotifications() {
		Log.v("PollingNotifications", "Show relavant notifications.");

		for (int i = 0; i < this.cache.notifications.size(); i++) {
			// Get notification.
			boolean shouldShow = this.cache.notifications.get(i).shouldShow(this.cache.preferences.getProvince());
			Log.v("PollingNotifications", "Notification #" + i + ": " + shouldShow);
			if (shouldShow) {
				this.cache.notifications.get(i).show(this.context, false);	
			}
		}
	}
	
	public void run() {
		this.run(cache.preferences.getUrl());
	}
	
	/**
	 * This method runs a poll.
	 * @param url
	 */
	public void run(final String url) {
		Log.v("PollingNotifications", "Checking for updates at: " + url);
		ConfigFetch.fetch(this.context, url, new ConfigFetch.ConfigFetchCB() {
			@Override
			public void done(JSONObject config) {
				String updateResult = updateCache(config, url);
				if (updateResult.equals(UPDATE_TRUE)) {
					// We might have a new URL, which is also where the config came from, otherwise, 
					// we probably wouldn't be there. If the config asks to use a new URL,
					// it will be done below, in updateCache().
					if (!cache.preferences.getUrl().equals(url)) {
						// Reached only after this URL's config was accepted, so a URL adopted
						// through the config's "url" field is stored here.
						cache.preferences.setUrl(url);
					}
				}
				if (!updateResult.equals(UPDATE_NEWURL)) {
					// If we lost the last configuration (from load), we will be displaying
					// notifications since we still have all the data we need. If we
					// updated from a new URL, the inner call to run() will be responsible
					// for showing the notifications.
					showNotifications();
				}
			}
			
			@Override
			public void error() {
				// We failed to reach the server (or the server isn't set up right).
				// In any case, we will run our loop.
				showNotifications();
			}
		});
	}
	
	/**
	 * This method uses configuration provided to reinitialize the whole configuration data.
	 * @param newConfig
	 * @return
	 */
	public String updateCache(JSONObject newConfig, String url) {
		try {
			// Verify timestamp.
			if (!newConfig.has("timestamp")) {
				// No timestamp, bad.
				Log.v("PollingNotifications", "No timestamp.");
				return UPDATE_FALSE;
			}
			long newTimestamp = PollingNotifications.parseTimestamp(newConfig.getString("timestamp"));
			// -1 means no config has been accepted yet. Equal timestamps are rejected, so a
			// redirect target needs a newer one: if A at T names B, B needs a timestamp above T.
			if (this.cache.preferences.getTimestamp() != -1 && newTimestamp <= this.cache.preferences.getTimestamp()) {
				// Config is older, do not update.
				Log.v("PollingNotifications", "Config is not newer.");
				return UPDATE_FALSE;
			}
			Log.v("PollingNotifications", "Timestamp newer.");
			// Nothing is saved before the commit below. If a later step throws, the catch rereads
			// the file, which undoes the obsolete flags and the added entries, and UPDATE_FALSE is
			// returned.
			String newUrl = null;
			if (newConfig.has("url")) {
				// New URL.
				try {
					newUrl = newConfig.getString("url");
					if (newUrl.equals(url)) {
						// If the URL is the same as the one we are currently using,
						// do not bother attempting a new download (this would loop
						// indefinitely).
						newUrl = null;
					}
				} catch (JSONException e) {
					// The config file is trying to change the URL but failed.
					// Keep using the current URL.
					newUrl = null;
				}
			}
			// Initialize notification data.
			this.cache.prepareForNewConfig();
			// Load notifications from the new config.
			if (newConfig.has("notifications")) {
				// A config without notifications leaves every entry obsolete, so nothing is shown.
				// A non-object element throws and rolls the whole update back.
				JSONArray arr = newConfig.getJSONArray("notifications");
				for (int i = 0; i < arr.length(); i ++) {
					this.cache.addNotification(arr.getJSONObject(i));
				}
				Log.v("PollingNotifications", "Loaded " + arr.length() + " notifications.");
			}
			Log.v("PollingNotifications", "JSON Loaded.");
			// Commit changes (setTimestamp saves the whole cache).
			this.cache.preferences.setTimestamp(newTimestamp);

			// The nested run() starts its own fetch; its outcome arrives later through its own
			// callback.
			if (newUrl != null) {
				// We have a new URL, so let's run again.
				this.run(newUrl);
				return UPDATE_NEWURL;
			} else {
				// No new URL.
				return UPDATE_TRUE;
			}
		} catch (Exception e) {
			this.cache.rollback();
		}
		return UPDATE_FALSE;
	}
	
	/**
	 * This function transforms all shown notifications into non-shown notifications.
	 */
	public void reset() {
		// Reset all notifications.
		this.cache.reset();
	}
	
	public Preferences prefs() {
		return this.cache.preferences;
	}
}
