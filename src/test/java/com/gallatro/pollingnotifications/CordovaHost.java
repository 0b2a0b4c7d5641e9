/*
 * Builds a Cordova app around the plug-in inside Robolectric and plays both the page and Android.
 * exec and poll send prompt messages into Cordova's bridge, and receive decodes the replies into
 * the received list. result and statements read that list, while until waits on conditions by
 * idling the main looper. The constructor resets the plug-in's statics before anything starts,
 * then initialises Cordova and fetches the bridge secret that every later message carries.
 * fireAlarm and tap stand in for the alarm manager and the user.
 */
package com.gallatro.pollingnotifications;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part of a Cordova app under Robolectric, for the tests and the example: an Activity
 * with Cordova's own CordovaInterfaceImpl, CordovaWebViewImpl (its SystemWebViewEngine) and
 * PluginManager, which loads "PollingNotifications" as config.xml's feature would. The page talks
 * to it through Cordova's prompt bridge, as cordova.js does; Android's part is the alarm and the
 * tap on a notification.
 */
public class CordovaHost {
	public static final String SERVICE = "PollingNotifications";
	private static final String PAGE = "file:///android_asset/www/index.html";

	public final Context context = RuntimeEnvironment.getApplication();
	public final Activity activity;
	public final CordovaInterfaceImpl cordova;
	public final CordovaWebViewImpl webView;
	/** Every message the page received, in order: "J<statement>" or "S|F<status> <callbackId> <value>". */
	public final List<String> received = new ArrayList<String>();
	/**
	 * The bridge secret from gap_init. exec and poll put it first in each message so the bridge
	 * accepts them.
	 */
	private final int secret;
	/**
	 * Makes callback ids unique within a host: the first exec gets PollingNotifications1, the
	 * second PollingNotifications2.
	 */
	private int callbacks = 0;
	/**
	 * The index into received up to which statements() has already looked.
	 */
	private int statementsSeen = 0;

	public CordovaHost() throws Exception {
		// Runs before the activity and web view exist, so the plug-in loads with fresh static
		// state.
		restart();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		cordova = new CordovaInterfaceImpl(activity);
		CordovaPreferences preferences = new CordovaPreferences();
		webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, preferences));
		webView.init(cordova, Collections.singletonList(new PluginEntry(SERVICE, PollingNotifications.class.getName(), false)), preferences);
		cordova.onCordovaInit(webView.getPluginManager());
		// Sending "gap_init:0" as the default value asks the bridge for its secret, which comes
		// back as a decimal string.
		secret = Integer.parseInt(prompt("", "gap_init:0"));
	}

	/** Robolectric keeps static fields from one test to the next: this starts the plug-in's as a new process would. */
	public static void restart() throws Exception {
		Field inst = NotificationCache.class.getDeclaredField("inst");
		inst.setAccessible(true);
		// Clearing the singleton makes the next NotificationCache.get read the cache file again.
		inst.set(null, null);
		Field queue = PollingNotifications.class.getDeclaredField("queue");
		queue.setAccessible(true);
		((List<?>)queue.get(null)).clear();
		PollingNotifications.inForeground = false;
		PollingNotifications.webView = null;
	}

	private String prompt(String message, String defaultValue) {
		// The bridge's answer is read back from the result right after the call, so the confirm
		// callback does nothing.
		JsPromptResult result = new JsPromptResult(r -> { });
		WebView view = (WebView)webView.getView();
		// Calls onJsPrompt directly, as the web view would for a prompt from the page at PAGE.
		shadowOf(view).getWebChromeClient().onJsPrompt(view, PAGE, message, defaultValue, result);
		return result.getStringResult();
	}

	/** Passes a call of the page to the plug-in as cordova.js does; returns its callback id. */
	public String exec(String action, Object... args) {
		String callbackId = SERVICE + (++callbacks);
		// The default value carries the header [secret, service, action, callbackId] after "gap:";
		// the message carries the arguments as a JSON array.
		JSONArray head = new JSONArray().put(secret).put(SERVICE).put(action).put(callbackId);
		receive(prompt(new JSONArray(Arrays.asList(args)).toString(), "gap:" + head));
		return callbackId;
	}

	/** Fetches the messages waiting for the page, as cordova.js polls for them. */
	public List<String> poll() {
		receive(prompt("", "gap_poll:" + secret));
		return received;
	}

	private void receive(String encoded) {
		// Each message is "<length> <payload>"; a trailing "*" says that more are waiting.
		int i = 0;
		// Example: for "5 Jabcd", space is 1 and end is 1 + 1 + 5 = 7, so "Jabcd" is added. A null
		// answer, or one that is only "*", adds nothing.
		while (encoded != null && i < encoded.length() && encoded.charAt(i) != '*') {
			int space = encoded.indexOf(' ', i);
			int end = space + 1 + Integer.parseInt(encoded.substring(i, space));
			received.add(encoded.substring(space + 1, end));
			i = end;
		}
		// The trailing "*" triggers another poll, which appends the remaining messages to the same
		// list.
		if (encoded != null && encoded.endsWith("*")) poll();
	}

	/** Waits for the result of a call: "S01 <id> <value>" on success, "F09 <id> s<message>" on error. */
	public String result(String callbackId) {
		String[] found = new String[1];
		until(() -> {
			for (String m : poll()) {
				// Matching the id with a space on each side keeps PollingNotifications1 from
				// matching PollingNotifications10; if there are several matches, the last one
				// wins.
				if ((m.startsWith("S") || m.startsWith("F")) && m.contains(" " + callbackId + " ")) found[0] = m;
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** The JavaScript statements the page received since the last call. */
	public List<String> statements() {
		List<String> js = new ArrayList<String>();
		// poll() runs first so that messages still waiting in the bridge are included; only the
		// messages past statementsSeen are read.
		for (String m : poll().subList(statementsSeen, received.size())) {
			if (m.startsWith("J")) js.add(m.substring(1));
		}
		statementsSeen = received.size();
		return js;
	}

	public AlarmManager alarms() {
		return (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	}

	public NotificationManager notifications() {
		return (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Android's part: fires the alarm the plug-in armed and waits until the poll has posted `posted` notifications. */
	public void fireAlarm(int posted) throws Exception {
		// Sends the PendingIntent of the earliest scheduled alarm straight away, without waiting
		// for its trigger time, and leaves the alarm scheduled.
		shadowOf(alarms()).peekNextScheduledAlarm().operation.send();
		// posted counts every notification in the manager, including those from earlier polls. So
		// a second fire after one posting waits for 2.
		until(() -> shadowOf(notifications()).size() >= posted);
	}

	/** Android's part: a tap on a posted notification sends its content intent and starts the activity it names. */
	public Activity tap(android.app.Notification n) throws Exception {
		n.contentIntent.send();
		// Idling delivers what the PendingIntent sent, so the activity it starts gets recorded.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Class<? extends Activity> type = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
		// The activity is built from the started intent and taken through setup(), so its onCreate
		// runs with the notification's extras.
		return Robolectric.buildActivity(type, started).setup().get();
	}

	/** Runs the main looper, where broadcasts and the fetch's callbacks arrive, until the condition holds (20 s at most). */
	public static void until(BooleanSupplier condition) {
		// The condition is polled every 20 ms against a wall-clock deadline because the fetch
		// finishes off the main thread. It is always checked at least once before the time-out.
		long end = System.currentTimeMillis() + 20000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		} while (System.currentTimeMillis() < end);
		throw new AssertionError("Timed out");
	}
}
