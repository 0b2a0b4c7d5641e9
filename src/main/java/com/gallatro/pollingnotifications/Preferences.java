/*
 * Keeps the plugin's settings in one JSONObject and, after every setter, writes it back through
 * the optional NotificationCacheSave. A null object at construction is replaced by defaults: alarm
 * off, no url, a period of one day in seconds and a timestamp of -1; province has no default. No
 * getter throws: each catches JSONException, prints it and returns false, null or -1.
 */
package com.gallatro.pollingnotifications;

import org.json.JSONException;
import org.json.JSONObject;

public class Preferences {
	private JSONObject _data;
	private NotificationCache.NotificationCacheSave _saver;
	
	public Preferences (JSONObject data, NotificationCache.NotificationCacheSave saver) {
		_data = data;
		_saver = saver;
		
		if (_data == null) {
			_data = new JSONObject();
			
			try {
				_data.put("alarmSet", false);
				// With org.json, putting null removes the key, so getUrl returns null through its
				// catch until setUrl runs.
				_data.put("url", null);
				_data.put("period", 24 * 60 * 60); // default to one day
				_data.put("timestamp", -1);
			} catch (JSONException je) { je.printStackTrace(); }
		}
	}
	
	/**
	 * Returns the live object rather than a copy, so a caller's changes alter these settings.
	 */
	public JSONObject getJSON() {
		return _data;
	}
	
	public void setAlarmSet(boolean value) {
		try {
			_data.put("alarmSet", value);
			if (_saver != null) {
				// The value is put before save, so the saver writes it; with no saver the change
				// stays in memory only.
				_saver.save();
			}
		} catch (JSONException je) { je.printStackTrace(); }
	}
	
	public boolean getAlarmSet() {
		boolean result = true;
		
		try {
			result = _data.getBoolean("alarmSet");
		} catch (JSONException je) { result = false; je.printStackTrace();}
		
		return result;
	}
	
	public void setUrl(String value) {
		try {
			_data.put("url", value);
			if (_saver != null) {
				_saver.save();
			}
		} catch (JSONException je) { je.printStackTrace(); }
	}
	
	public String getUrl() {
		String value = null;
		
		try {
			value = _data.getString("url");
		} catch (JSONException je) { value = null; je.printStackTrace();}
		
		return value;
	}
	
	public void setProvince(String value) {
		try {
			_data.put("province", value);
			if (_saver != null) {
				_saver.save();
			}
		} catch (JSONException je) { je.printStackTrace(); }
	}
	
	public String getProvince() {
		String value = null;
		
		try {
			// Returns null until setProvince has run once, because the defaults add no "province"
			// key.
			value = _data.getString("province");
		} catch (JSONException je) { value = null; je.printStackTrace();}
		
		return value;
	}
	
	public void setPeriod(int value) {
		try {
			_data.put("period", value);
			if (_saver != null) {
				_saver.save();
			}
		} catch (JSONException je) { je.printStackTrace(); }
	}
	
	public int getPeriod() {
		int value = -1;
		
		try {
			value = _data.getInt("period");
		} catch (JSONException je) { value = -1; je.printStackTrace();}
		
		return value;
	}
	
	public void setTimestamp(long value) {
		try {
			_data.put("timestamp", value);
			if (_saver != null) {
				_saver.save();
			}
		} catch (JSONException je) { je.printStackTrace(); }
	}
	
	public long getTimestamp() {
		long value = -1L;
		
		try {
			value = _data.getLong("timestamp");
		} catch (JSONException je) { value = -1; je.printStackTrace();}
		
		return value;
	}
}
