/*
 * Connects the JavaScript side of a Cordova app to the native polling code and delivers
 * notifications back into the page. execute dispatches on the action name, ignoring case: "set"
 * stores the url, period and province in Preferences and starts the timer once, "run" calls the
 * poller only while the alarm is set, "getAlarmSet" reports that flag, and "ready" delivers held
 * notifications. The static context, webView, inForeground flag and queue are shared with the
 * static triggerNotifcation. A notification that cannot be sent is queued and retried on the next
 * "ready" or onResume. initialize must run before execute, because it creates polling and prefs.
 */
package com.gallatro.pollingnotifications;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class PollingNotifications extends CordovaPlugin {
	public static final String TAG = "PollingNotifications";
	
	public static final String ACCESS_COARSE_LOCATION = Manifest.permission.ACCESS_COARSE_LOCATION;
	public static final int ACCESS_COARSE_LOCATION_CODE = 0;
	
    protected static Context   context    = null;
    protected static CordovaWebView webView = null;
    /**
     * Set true by ready and onResume and false by onPause and onDestroy; trigger sends only while
     * it is true.
     */
    public static boolean inForeground = false;
    
    /**
     * Holds undelivered notifications in arrival order; ready drains it and keeps only those that
     * fail again.
     */
    private static ArrayList<Notification> queue = new ArrayList<Notification>();
    
    private PollingImpl polling = null;
    private Preferences prefs = null;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        
        context = this.cordova.getActivity().getApplicationContext();
        polling = new PollingImpl(context);
        prefs = polling.prefs();
        PollingNotifications.webView = webView;
    }
    
    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        if (action.equalsIgnoreCase("set")) {
        	// "set" runs on Cordova's thread pool and answers the callback from there; optString
        	// and optInt turn a missing url into "" and a missing period into 0.
        	cordova.getThreadPool().execute(new Runnable() {
        		public void run() {
        			String url = args.optString(0);
    	            int period = args.optInt(1);
    	            
    	            boolean ret = initializeAlarms(url, period);
    	            
    	            if (ret) {
    	            	callbackContext.success();
    	            } else {
    	            	// The alarm flag was already true, so the stored url and period stay
    	            	// unchanged.
    	            	callbackContext.error("Alarm already set.");
    	            }
        		}
        	});
        }
        
        if (action.equalsIgnoreCase("ready")) {
        	ready();
        	callbackContext.success();
        }
        
        if (action.equalsIgnoreCase("getAlarmSet")) {
        	// The flag is sent as an int, 1 or 0, through success.
        	callbackContext.success(prefs.getAlarmSet() ? 1 : 0);
        }
        
        if (action.equalsIgnoreCase("run")) {
        	// Any exception from polling.run becomes the generic "Error running." message.
        	if (prefs.getAlarmSet()) {
	        	try {
	        		polling.run();
	        		callbackContext.success();
	        	} catch (Exception e) {
	        		callbackContext.error("Error running.");
	        	}
        	} else {
        		callbackContext.error("Alarm not set.");
        	}
        }
        
        return true;
    }
    
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
            int[] grantResults) throws JSONException
    {
    	// A single denial, or an empty grantResults when the request was interrupted, leaves the
    	// province as the "" stored by initializeAlarms.
    	if (grantResults.length == 0) {
    		return;
    	}
    	// Every requested permission must be granted before the province is looked up.
    	for (int r : grantResults) {
    		if (r == PackageManager.PERMISSION_DENIED) {
    			return;
    		}
    	}
    	
    	// Only the coarse location request code triggers a lookup; other codes are ignored.
    	switch (requestCode) {
    	case ACCESS_COARSE_LOCATION_CODE:
    		setProvince(true);
    		break;
    	}
    }
    
    /**
     * Even with permission, ProvinceLookup may still return "", for example when no location fix
     * is cached.
     */
    private void setProvince(boolean hasPermission) {
    	if (hasPermission) {
    		prefs.setProvince(ProvinceLookup.getProvince(context));
    	} else {
    		prefs.setProvince("");
    	}
    }
    
    /**
     * Returns false and changes nothing when the alarm flag is already true. For example, a first
     * set("u", 3600) calls setupTimer(10, 3600) and stores both values, and a second call returns
     * false.
     */
    public boolean initializeAlarms(String notificationUrl, int period) {
        
        boolean result = true;
        
        if (!prefs.getAlarmSet()) {
            polling.setupTimer(10, period);
            
            // Once this is true, later calls take the else branch until something clears it.
            prefs.setAlarmSet(true);
            prefs.setUrl(notificationUrl);
            prefs.setPeriod(period);
            
            // Without permission, "" is stored first and the request runs asynchronously, so the
            // province logged below is "" until onRequestPermissionResult overwrites it.
            if (cordova.hasPermission(ACCESS_COARSE_LOCATION)) {
            	setProvince(true);
            } else {
            	setProvince(false);
            	cordova.requestPermission(this, ACCESS_COARSE_LOCATION_CODE, ACCESS_COARSE_LOCATION);
            }
            
            Log.v(TAG, "URL: "+prefs.getUrl());
            Log.v(TAG, "Period: "+prefs.getPeriod());
            Log.v(TAG, "Province: "+prefs.getProvince());
        } else {
            result = false;
        }
        
        return result;
    }
    
    /**
     * Reads the text as UTC with second precision and returns epoch milliseconds, or -1 when
     * parsing fails. For example, "1970-01-01T00:01:00" gives 60000.
     */
    public static long parseTimestamp(String timestamp) {
    	long time = -1;
    	
		try {
	    	// Each call builds its own formatter, so concurrent calls share no SimpleDateFormat
	    	// state.
	    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
	    	time = sdf.parse(timestamp).getTime();
		} catch (ParseException pe) {
			time = -1;
		}
		
		return time;
    }
    
    /**
     * Inverse of parseTimestamp: encodeTimestamp(60000) gives "1970-01-01T00:01:00". Milliseconds
     * are dropped, so 60999 encodes to the same text.
     */
    public static String encodeTimestamp(long timestamp) {
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    	sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    	
    	Date date = new Date(timestamp);
    	return sdf.format(date);
    }
    
    private void ready() {
    	inForeground = true;
    	webView = this.webView;
    	
    	// Failures go into a separate list, because adding them back to queue inside the loop
    	// would keep it non-empty forever; their order is kept.
    	ArrayList<Notification> failed = new ArrayList<Notification>();
    	while (!queue.isEmpty()) {
    		Notification n = queue.remove(0);
    		if (!trigger(n)) {
    			failed.add(n);
    		}
    	}
    	
    	queue = failed;
    }
    
    @Override
    public void onResume(boolean multitasking) {
    	super.onResume(multitasking);
    	
    	// Coming back to the foreground retries every queued notification.
    	ready();
    }
    
    @Override
    public void onPause(boolean multitasking) {
    	super.onPause(multitasking);
    	
    	inForeground = false;
    }
    
    @Override
    public void onDestroy() {
    	inForeground = false;
    }
    
    /**
     * Triggering javascript callback only works if:
     * 		- inForeground is true
     * 		- we have a reference to the original webView
     * @param n the notification to send
     * @return true if javascript sent successfully, false otherwise
     */
    private static boolean trigger(Notification n) {
    	boolean triggered = false;
    	if (inForeground && webView != null) {
            try {
            	// escape backslashes before quotes so the JSON survives inside a JS string literal
            	String jsonData = n.getJSON().toString().replace("\\", "\\\\").replace("\"", "\\\"");
            	webView.sendJavascript("pollingnotifications.trigger(\""+jsonData+"\");");
                // Set only if sendJavascript returns without throwing; any exception leaves it
                // false, so the caller queues the notification.
                triggered = true;
            } catch (Exception e) {
            }
        }
    	
    	return triggered;
    }
    
    /**
     * Sends the notification now when possible, otherwise holds it until the next ready or
     * onResume.
     */
    public static void triggerNotifcation(Notification n) {
    	if (!trigger(n)) {
    		queue.add(n);
    	}
    }
}
