/*
 * Runs the plug-in end to end in a simulated Cordova app, with the url and period taken from
 * system properties. The page calls set, then getAlarmSet, then ready, and each result is printed.
 * Then the alarm is fired, each posted notification is printed, the first one is tapped, and the
 * statements the page then received are printed. Everything goes through one CordovaHost, and the
 * order matters: the alarm fired by fireAlarm exists only once set has armed it.
 */
package com.gallatro.pollingnotifications;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Example: the plug-in in its host, a Cordova app (CordovaHost), with Robolectric as Android. The
 * page calls set, getAlarmSet and ready; Android fires the alarm the plug-in armed and the user
 * taps the first posted notification. It prints each callback result, each posted notification
 * and each JavaScript statement the page received. Not part of the plain test run:
 *   mvn -B test -Dtest=PollingNotificationsExample -Durl=http://127.0.0.1:8000/config.json [-Dperiod=3600]
 */
@RunWith(RobolectricTestRunner.class)
public class PollingNotificationsExample {
	private static void print(CordovaHost host, String call, String callbackId) {
		// "S01 <id> s<value>" on success, "F09 <id> s<message>" on error.
		String[] result = host.result(callbackId).split(" ", 3);
		// The split limit of 3 keeps any spaces inside the value. substring(1) drops the
		// one-letter type tag, so "sOK" prints as "OK".
		System.out.println(call + ": " + (result[0].startsWith("S") ? "success " : "error ") + result[2].substring(1));
	}

	@Test
	public void run() throws Exception {
		String url = System.getProperty("url");
		// The period is in seconds; JobsTest shows 2592000 becoming an alarm interval of
		// 2592000000 ms.
		int period = Integer.parseInt(System.getProperty("period", "3600"));
		CordovaHost host = new CordovaHost();
		print(host, "set(" + url + ", " + period + ")", host.exec("set", url, period));
		print(host, "getAlarmSet()", host.exec("getAlarmSet"));
		print(host, "ready()", host.exec("ready"));

		try {
			// fireAlarm throws AssertionError when the poll has posted nothing by the end of its
			// 20-second wait.
			host.fireAlarm(1);
		} catch (AssertionError e) {
			System.out.println("No notification posted.");
			return;
		}
		for (android.app.Notification n : shadowOf(host.notifications()).getAllNotifications()) {
			System.out.println("Posted: " + n.extras.getString(android.app.Notification.EXTRA_TITLE) + " | " + n.extras.getString(android.app.Notification.EXTRA_TEXT));
		}
		// The notifications are fetched again because the tap needs the first one posted.
		host.tap(shadowOf(host.notifications()).getAllNotifications().get(0));
		for (String statement : host.statements()) {
			System.out.println("Page received: " + statement);
		}
	}
}
