package com.gallatro.pollingnotifications;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used as "promise" to get a configuration file from the server.
 * Error could be due to the client not being connected to the internet or whatever.
 */
public class ConfigFetch {
	
	/**
	 * Callback class.
	 */
	public interface ConfigFetchCB {
		public void done(JSONObject config);
		public void error();
	}
	
	/**
	 * The request starts at once. With no network the error callback runs before this method
	 * returns.
	 */
	public static ConfigFetch fetch(Context context, String url, ConfigFetchCB cb) {
		return new ConfigFetch(context, url, cb);
	}
	
	private String url   = null;
	private ConfigFetchCB cb = null;
	private boolean _success;
	private JSONObject _obj;
	
	/**
	 * Returns true if promise was a success.
	 * @return
	 */
	public boolean success() {
		return _success;
	}
	
	/**
	 * Return the downloaded JSON object (can be null if error).
	 * @return
	 */
	public JSONObject getJSON() {
		// Stays null until a successful fetch; success() and this are only meaningful after a
		// callback has run.
		return _obj;
	}
	
	private ConfigFetch(Context context, String url, ConfigFetchCB cb) {
		this.url   = url;
		this.cb    = cb;
		// Check internet connection
		ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, so it is checked before
		// isConnected().
		if (networkInfo != null && networkInfo.isConnected()) {
			// Start download JSON data in background.
			Log.v("PollingNotifications", "Attempting to download config: " + url);
			new DownloadConfig().execute(url);
		} else {
			// No connections
			Log.v("PollingNotifications", "No connection.");
			if (cb != null) cb.error();
		}
	}

	private void fetchSuccess(JSONObject obj) {
		_success = true;
		_obj = obj;
		if (cb != null) cb.done(_obj);
	}

	private void fetchError() {
		_success = false;
		if (cb != null) cb.error();
	}
	
	/**
	 * The download runs off the main thread; onPostExecute hands the result back on the main
	 * thread, so the callbacks run there.
	 */
	private class DownloadConfig extends AsyncTask<String, Void, JSONObject> {
		@Override
        protected JSONObject doInBackground(String... urls) {
			InputStream is = null;
			try {
				// Download JSON object.
				URL url = new URL(urls[0]);
				HttpURLConnection conn = (HttpURLConnection)url.openConnection();
				// Read timeout 10 s, connect timeout 15 s, both in milliseconds.
				conn.setReadTimeout(10000);
				conn.setConnectTimeout(15000);
				conn.setRequestMethod("GET");
				conn.setDoInput(true);
                conn.connect();
                is = conn.getInputStream();
                
                // Read string in the charset that Content-Type names (Content-Encoding names a
                // compression, not a charset).
                String type = conn.getContentType() == null ? "" : conn.getContentType();
                int at = type.toLowerCase(Locale.US).indexOf("charset=");
                String enc = at < 0 ? null : type.substring(at + 8).split(";")[0].replace("\"", "").trim();
                if (enc == null) {
                	enc = "UTF-8";
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, enc));
                StringBuilder builder = new StringBuilder();
                String inputString;
                // readLine drops line breaks; joining the lines without them does not change the
                // meaning of the JSON.
                while ((inputString = reader.readLine()) != null) {
                    builder.append(inputString);
                }

                return new JSONObject(builder.toString());
			} catch (MalformedURLException e) {
			} catch (IOException e) {
			} catch (JSONException e) {
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {}
				}
			}
			// A bad URL, any I/O failure (an HTTP error status included) or text that is not a
			// JSON object ends here as null, which reports an error.
			return null;
		}

        @Override
        protected void onPostExecute(JSONObject result) {
        	if (result != null) {
        		Log.v("PollingNotifications", "Config downloaded.");
        		fetchSuccess(result);
        	} else {
        		Log.v("PollingNotifications", "Failed to download config.");
        		fetchError();
        	}
    	}
	}
}
