package com.gallatro.pollingnotifications;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class caches notifications. It <b>must</b> be synchonized with the data on the server, which will be
 * the master copy. Notifications can be flagged. The flags are discussed in {@link Notification};<br>
 * The cache allows serializing objects to a file on the internal storage. Because of this, this class needs
 * a {@link Context}.
 */
public class NotificationCache {
	
	/**
	 * Callback interface to allow saving cache when notification status change.
	 */
	public interface NotificationCacheSave {
		public void save();
	}
	
	private static final String filename = "PollingNotificationsCache.json";
	private static NotificationCache inst = null;
	
	private JSONObject cache = null;
	public ArrayList<Notification> notifications;
	public Preferences preferences;
	private Context context;
	private NotificationCacheSave _saver;
	
	/**
	 * Get the instance of the singleton. Raise exception if it was not previously initialized properly.
	 * @return NotificationCache
	 * @throws Exception
	 */
	public static NotificationCache get() throws Exception {
		// Use this only where another path is sure to have created the instance with a context.
		if (inst == null) throw new Exception("Cannot init cache without a context.");
		return inst;
	}
	
	/**
	 * Initialize or load the singleton.
	 * @param context
	 * @return NotificationCache
	 */
	public static NotificationCache get(Context context) {
		// The first context passed is kept for all later file access.
		if (inst == null) {
			inst = new NotificationCache(context);
		}
		return inst;
	}

	private NotificationCache(Context context) {
		this.context = context;
		loadCache();
	}
	
	private void loadCache() {
		// The cache relies on a serialized JSON object written to internal storage.
	    FileInputStream is = null;
	    try {
	        is = context.openFileInput(filename);
	        InputStreamReader isr = new InputStreamReader(is);
            BufferedReader reader = new BufferedReader(isr);
            StringBuilder builder = new StringBuilder();
            String inputString;
            while ((inputString = reader.readLine()) != null) {
                builder.append(inputString);
            }
            // Top-level keys other than notifications and preferences are kept and written back by
            // writeCache.
            cache = new JSONObject(builder.toString());
	    } catch (FileNotFoundException e) {
	    	cache = null;
	    } catch (IOException e) {
	    	cache = null;
	    } catch (JSONException e) {
	        // JSON is corrupt.
	    	cache = null;
	    } finally {
	        try {
	            if (is != null) {
	                is.close();
	            }
	        } catch (IOException e) {
	        }
	    }

	    // Created before any notification is loaded, because each Notification keeps this saver to
	    // persist its status changes.
	    _saver = new NotificationCacheSave() {
			@Override
			public void save() {
				writeCache();
			}
		};
	    
	    // A missing, unreadable or corrupt file starts an empty cache: no notifications, and
	    // preferences built from null.
	    if (cache == null) {
	        // Init value.
	    	cache = new JSONObject();
	    }
	    this.notifications = new ArrayList<Notification>();
	    // Try to load notifications and preferences.
	    JSONArray arr = cache.optJSONArray("notifications");
	    if (arr != null) {
	    	// There are notifications in the cache.
	    	for (int i = 0; i < arr.length(); i++){
	    		try {
					// Loading through addNotification collapses duplicate ids into one entry that
					// keeps the first status.
					addNotification(arr.getJSONObject(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
	    	}
	    }
	    this.preferences = new Preferences(cache.optJSONObject("preferences"), this._saver);
	}
	
	/**
	 * Get the index of a notification by specifying its ID. Return -1 if no such notification found.
	 * @param id
	 * @return int
	 */
	private int getNotificationIndexById(String id) {
		for (int i = 0; i < this.notifications.size(); i++) {
			// Linear scan; the first matching id wins.
			if (this.notifications.get(i).id.equals(id)) return i;
		}
		return -1;
	}
	
	/**
	 * Get a notification by specifying its ID. Return null if no such notification found.
	 * @param id
	 * @return Notification
	 */
	public Notification getNotificationById(String id) {
		int i = this.getNotificationIndexById(id);
		if (i < 0) return null;
		return this.notifications.get(i);
	}
	
	/**
	 * This method prepares the notification for reloading the configuration (flage all as obsolete).
	 */
	public void prepareForNewConfig() {
		for (int i = 0; i < this.notifications.size(); i++) {
			// Entries are never removed. addNotification replaces every id still in the new config
			// with a fresh object, not obsolete unless the config says so, so only the ids the
			// config dropped stay obsolete.
			this.notifications.get(i).obsolete = true;
		}
	}
	
	/**
	 * This method allows updating a notification which status was changed. Its position is not changed.
	 * @param i
	 * @param newNot
	 */
	private void overrideNotification(int i, Notification newNot) {
		Notification oldNot = this.notifications.get(i);
		// Some fields cannot get overriden:
		newNot.status = oldNot.status;
		// Add notification in same position.
		this.notifications.set(i, newNot);
	}
	
	/**
	 * Add a new notification. Handles override and errors during parsing.
	 * @param data
	 */
	public void addNotification(JSONObject data) {
		try {
			Notification n = new Notification(data, this._saver);
			int ind = this.getNotificationIndexById(n.id);
			if (ind < 0) {
				this.notifications.add(n);
			} else {
				this.overrideNotification(ind, n);
			}
		} catch (Notification.InvalidNotificationException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Flush this classes' state to write it to internal storage. Call after calling {@link NotificationCache#addNotification(JSONObject)}
	 */
	public void save() {
		writeCache();
	}
	
	/**
	 * Rollback transaction.
	 */
	public void rollback() {
		// Rereads the file and replaces the list. The preferences object stays, since the plug-in
		// holds it and every setter has already saved it.
		Preferences kept = this.preferences;
		loadCache();
		this.preferences = kept;
	}

	private void writeCache() {
		// Serialize notification list and preferences.
		JSONArray arr = new JSONArray();
		try {
			for(int i = 0; i < this.notifications.size(); i++) {
				arr.put(i, this.notifications.get(i).getJSON());
			}
			this.cache.put("notifications", arr);
			this.cache.put("preferences", this.preferences.getJSON());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		FileOutputStream os = null;
		try {
			os = context.openFileOutput(filename, Context.MODE_PRIVATE);
			// getBytes here and the reader in loadCache both use the platform default charset, so
			// they agree.
			os.write(cache.toString().getBytes());
			os.close();
			Log.v("PollingNotifications", "WRITE CACHE");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (os != null) {
					os.close();
				}
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * Reset all notifications.
	 */
	public void reset() {
		for (int i = 0; i < this.notifications.size(); i++) {
			this.notifications.get(i).reset();
		}
	}
}
