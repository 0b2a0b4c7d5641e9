package com.gallatro.pollingnotifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class describes a notification entry.<br>
 * The status of the notification can be:
 * <ul>
 * <li>OPENED: the notification was opened (either by clicking the transparent activity or directly from the notification bar).
 * <li>SHOWN: the notification was shown in the notification bar.
 * <li>DISMISSED: the notification was dismissed.
 * <li>NULL: the notification was not acted upon yet.
 * </ul>
 * These flags are used to prevent the same notification from being shown twice or more.
 */
public class Notification {
	
	/**
	 * Exception when loading a notification.
	 */
	public class InvalidNotificationException extends Exception {}
	
	/**
	 * Stored as they are in status and in the cache file. Any other non-null status counts as not
	 * acted upon.
	 */
	public static final String OPENED    = "OPENED";
	public static final String SHOWN     = "SHOWN";
	public static final String DISMISSED = "DISMISSED";
	/**
	 * Counter shared by all notifications; each show() takes two values. It starts from the clock,
	 * so a restarted process does not reuse the ids of notifications that are still posted.
	 */
	private static int notificationId    = (int)System.currentTimeMillis();
	
	public String id;
	public long   startDate;
	public long   endDate;
	public String title;
	public String shortText;
	public String longText = null;
	public String image = null;
	public String status = null;
	public boolean obsolete = false;
	public String provinceRegexp = null;
	
	private JSONObject orig = null;
	private NotificationCache.NotificationCacheSave _saver = null;
	
	/**
	 * Load a notification entry object from a JSON, state is saved in cache.
	 * @param obj
	 * @param saver
	 * @throws InvalidNotificationException 
	 */
	public Notification(JSONObject obj, NotificationCache.NotificationCacheSave saver) throws InvalidNotificationException {
		// About the locale: we need to return the localized string based on the
		// phone's settings. Either the user has French or not (right now, only
		// English and French are supported for this).
		String locale = "en";
		// The language is chosen once, at load. Only the chosen string is kept, so cached entries
		// keep that language after the phone's locale changes.
		if (Locale.getDefault().getLanguage().startsWith("fr")) {
			locale = "fr";
		}
		orig = obj;
		_saver = saver;
		try {
			// Load each field (longText and image are optional).
			this.id        = obj.getString("id");

			Log.v("PollingNotifications", "Load: "+this.id);
			
			this.startDate = PollingNotifications.parseTimestamp(obj.getString("startDate"));
			this.endDate   = PollingNotifications.parseTimestamp(obj.getString("endDate"));
			this.title     = getLocaleString(obj.get("title"), locale);
			this.shortText = getLocaleString(obj.get("shortText"), locale);
			if (obj.has("longText")) {
				this.longText = getLocaleString(obj.get("longText"), locale);
			}
			if (obj.has("image")) {
				this.image = getLocaleString(obj.get("image"), locale);
			}
			// The cache assumes by default that it's not opened, for obvious reasons.
			this.status          = obj.optString("status", null);
			// Province this notification relates to.
			this.provinceRegexp  = obj.optString("provinces", null);
			// Do not show when reloading the data if it could change what is shown.
			this.obsolete        = obj.optBoolean("obsolete", false);
		} catch (JSONException e) {
			// A missing id, startDate, endDate, title or shortText makes the whole entry invalid;
			// callers log it and drop it.
			throw new InvalidNotificationException();
		}
	}
	
	/**
	 * Get the localized string.
	 * @param obj
	 * @param locale
	 * @return String
	 */
	private String getLocaleString(Object obj, String locale) {
		// A plain string applies to every locale. An object is keyed by "en" or "fr", and a
		// missing key gives "". Any other type also gives "".
		String s = "";
		try {
			if (obj instanceof String) {
				s = (String)obj;
			} else if(obj instanceof JSONObject) {
				s = ((JSONObject)obj).optString(locale, ""); 
			}
		} catch (Exception e) {
			// nothing
		}
		return s;
	}
	
	/**
	 * Returns true if the notification is valid for the specified province. 
	 * @param province
	 * @returns boolean
	 */
	public boolean matchesProvince(String province) {
		// If no regular expression, assume true (otherwise verify).
		if (provinceRegexp != null) {
			// A null province is tested as the empty string. matches() needs the whole string to
			// match, so "QC|ON" rejects it while ".*" accepts it.
			if (province == null) return "".matches(provinceRegexp);
			return province.matches(provinceRegexp);
		} else {
			return true;
		}
	}
	
	/**
	 * Get a JSON representation that can be serialized to a file or whatever. 
	 * @returns JSONObject 
	 */
	public JSONObject getJSON() {
		// put() with a null value removes the key, so absent optional fields come back as null
		// through the constructor. Localized strings are written as plain strings and reused as-is
		// on reload.
		JSONObject ret = new JSONObject();
		try {
			// Add all values.
			ret.put("id"        , this.id        );
			// Must stay readable by parseTimestamp, which the constructor applies when the cache
			// is reloaded.
			ret.put("startDate" , PollingNotifications.encodeTimestamp(this.startDate));
			ret.put("endDate"   , PollingNotifications.encodeTimestamp(this.endDate  ));
			ret.put("title"     , this.title     );
			ret.put("shortText" , this.shortText );
			ret.put("longText"  , this.longText  );
			ret.put("image"     , this.image     );
			ret.put("status"    , this.status    );
			ret.put("provinces" , this.provinceRegexp);
			ret.put("obsolete"  , this.obsolete      );
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Returns true if the notification is within the current date/time window. 
	 * @returns boolean
	 */
	public boolean isCurrent() {
		// Compares with current date/time.
		return System.currentTimeMillis() >= startDate && System.currentTimeMillis() <= endDate;
	}
	
	/**
	 * Returns true if the notification is both current and hasn't been showed yet, and is valid for the specified province. 
	 * @param province
	 * @returns boolean
	 */
	public boolean shouldShow(String province) {
		// Not obsolete, date is OK, province is OK, and not dismissed, not shown, not opened.
		return (!this.obsolete &&
			    this.isCurrent() && 
			    this.matchesProvince(province) &&
			    (this.status == null || !(this.status.equals(Notification.SHOWN) ||
					                      this.status.equals(Notification.DISMISSED) ||
					                      this.status.equals(Notification.OPENED))));
	}
	
	/**
	 * Reset a notification so that it may be shown again.
	 */
	public void reset() {
		// Non-obsolete, but shown, put it back to null so it can appear again.
		if (!this.obsolete && this.status != null && this.status.equals(SHOWN)) {
			// Only a non-obsolete SHOWN entry is cleared; OPENED and DISMISSED stay. Each cleared
			// entry writes the whole cache once.
			Log.v("PollingNotifications", "reset: " + this.id);
			this.status = null;
			_saver.save();
		}
	}
	
	/**
	 * Show the notification in the notification bar and mark it as shown.
	 */
	public void show(Context context, boolean override) {
		// intId serves the content intent and the posted notification, dismId the delete intent.
		// Distinct request codes keep the two PendingIntents apart, since extras are ignored when
		// the system matches intents.
		notificationId++;
		int intId = notificationId;
		notificationId++;
		int dismId = notificationId;
		
		Intent resultIntent = new Intent(context, NotificationActivity.class);
		resultIntent.putExtra("intId", intId);
		resultIntent.putExtra("notificationId", this.id);
		resultIntent.putExtra("longText", this.longText);
		// The activity receives the full original JSON, not only the localized fields.
		resultIntent.putExtra("jsonData", this.orig.toString());
	
	    TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
	    stackBuilder.addNextIntent(resultIntent);
	    PendingIntent resultPendingIntent =
	            stackBuilder.getPendingIntent(
	                intId,
	                PendingIntent.FLAG_ONE_SHOT
	            );
	    
	    Intent dismissIntent = new Intent(context, DismissReceiver.class);
	    dismissIntent.putExtra("intId", dismId);
	    dismissIntent.putExtra("notificationId", this.id);
	    PendingIntent deleteIntent = PendingIntent.getBroadcast(context, dismId, dismissIntent, 0);
	    
	    // The small icon is looked up by name at run time; getIdentifier returns 0 when no
	    // "notify" drawable exists.
	    android.app.Notification.Builder builder = new android.app.Notification
	    		.Builder(context)
	    		.setContentTitle(this.title)
	            .setContentText(this.shortText)
	            .setTicker(this.title)
	            .setSmallIcon(context.getResources().getIdentifier("notify", "drawable", context.getPackageName()))
	            .setContentIntent(resultPendingIntent)
	            .setDeleteIntent(deleteIntent);
	    // setColor exists only from API 21.
	    if (Build.VERSION.SDK_INT >= 21) {
	    	builder.setColor(0xFF0057A4);
	    }
	    android.app.Notification n = builder.build();
	    // The status is marked and saved before notify(), so later polls skip this entry even if
	    // posting it fails.
	    this.status = SHOWN;
	    if (_saver != null) _saver.save();
	    NotificationManager notifyMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	    notifyMgr.notify(intId, n);
	}
	
	public void show(Context context) {
		this.show(context, false);
	}
}
