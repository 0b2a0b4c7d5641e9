/*
 * Tests each job of the plug-in end to end, with a fresh ConfigServer and CordovaHost for every
 * test. Configs are served by path, commands are sent as the page would send them, and alarms,
 * boots, taps and deletions are replayed as Android would. Results are checked in the callback
 * messages, the posted notifications, the page's statements and the cache file read straight from
 * disk. entry and config build the JSON the plug-in reads and are shared with RulesTest. seed
 * writes the cache file after the host is built; the tests call it before their first exec.
 */
package com.gallatro.pollingnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Each job of the plug-in, through Cordova's PluginManager and Android's broadcasts and intents. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
	private static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;

	/** The device's geocoding service: every place is in Québec. */
	@Implements(Geocoder.class)
	public static class QuebecGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address address = new Address(Locale.CANADA_FRENCH);
			// The admin area holds the full province name; the set test expects the plug-in to
			// store it as "QC".
			address.setAdminArea("Québec");
			return Collections.singletonList(address);
		}
	}

	private ConfigServer server;
	private CordovaHost host;

	@Before
	public void start() throws Exception {
		server = new ConfigServer();
		host = new CordovaHost();
	}

	@After
	public void stop() {
		server.stop();
	}

	static JSONObject entry(String id, String title) throws Exception {
		// The dates span from far past to far future so the entry is current by default; RulesTest
		// overrides them to check expiry.
		return new JSONObject().put("id", id).put("title", title).put("shortText", "Text " + id)
				.put("startDate", "2000-01-01T00:00:00").put("endDate", "2100-01-01T00:00:00");
	}

	static JSONObject config(String timestamp, Object... notifications) throws Exception {
		// Items that are not entries, such as the number 5 some tests add, make a config that the
		// tests expect the plug-in to reject.
		return new JSONObject().put("timestamp", timestamp).put("notifications", new JSONArray(Arrays.asList(notifications)));
	}

	private void serve(String path, JSONObject config) {
		server.configs.put(path, config.toString());
	}

	/** A cache as an earlier run left it: the alarm set on /a, its config of 2020 taken, A not shown yet. */
	private void seed(JSONObject a) throws Exception {
		// The timestamp is stored in milliseconds, the form parseTimestamp returns, and the
		// province is left empty.
		JSONObject preferences = new JSONObject().put("alarmSet", true).put("url", server.url("/a")).put("period", 3600).put("province", "")
				.put("timestamp", PollingNotifications.parseTimestamp("2020-01-01T00:00:00"));
		// Written to the same file that cache() and cached() read back.
		try (FileOutputStream out = host.context.openFileOutput("PollingNotificationsCache.json", Context.MODE_PRIVATE)) {
			out.write(new JSONObject().put("notifications", new JSONArray().put(a)).put("preferences", preferences).toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private JSONObject cache() {
		try {
			File file = new File(host.context.getFilesDir(), "PollingNotificationsCache.json");
			return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private JSONObject cached(String id) {
		JSONArray list = cache().optJSONArray("notifications");
		for (int i = 0; i < list.length(); i++) {
			if (list.optJSONObject(i).optString("id").equals(id)) return list.optJSONObject(i);
		}
		return null;
	}

	private List<android.app.Notification> posted() {
		return shadowOf(host.notifications()).getAllNotifications();
	}

	private static String title(android.app.Notification n) {
		return n.extras.getString(android.app.Notification.EXTRA_TITLE);
	}

	/** The titles of the posted notifications, sorted. */
	private List<String> postedTitles() {
		List<String> titles = new ArrayList<String>();
		for (android.app.Notification n : posted()) titles.add(title(n));
		Collections.sort(titles);
		return titles;
	}

	private android.app.Notification posted(String title) {
		for (android.app.Notification n : posted()) {
			if (title(n).equals(title)) return n;
		}
		throw new AssertionError("Not posted: " + title);
	}

	/** The notifications handed to the page, read back from its pollingnotifications.trigger("...") calls. */
	private List<JSONObject> triggered() throws Exception {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (String js : host.statements()) {
			if (!js.startsWith("pollingnotifications.trigger(\"")) continue;
			// Example: pollingnotifications.trigger("{\"id\":\"A\"}") yields {"id":"A"}. The loop
			// stops at the first unescaped quote, so escaped quotes inside a title survive.
			StringBuilder json = new StringBuilder();
			// The JavaScript string literal: a backslash takes the next character as it is.
			for (int i = "pollingnotifications.trigger(\"".length(); js.charAt(i) != '"'; i++) {
				json.append(js.charAt(i) == '\\' ? js.charAt(++i) : js.charAt(i));
			}
			found.add(new JSONObject(json.toString()));
		}
		return found;
	}

	private void setLocation() {
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		// The coordinates only need to exist; QuebecGeocoder ignores them.
		here.setLatitude(46.81);
		here.setLongitude(-71.21);
		shadowOf((LocationManager)host.context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
	}

	@Test
	@Config(shadows = QuebecGeocoder.class)
	public void setArmsTheAlarmSavesItsSettingsAndFindsTheProvince() throws Exception {
		// The permission is granted before set, so no permission request is needed and the
		// province is found during set itself.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(COARSE);
		setLocation();
		long before = System.currentTimeMillis();
		// 30 days: more milliseconds than an int holds.
		assertEquals("S01 PollingNotifications1 sOK", host.result(host.exec("set", server.url("/a"), 2592000)));

		ScheduledAlarm alarm = shadowOf(host.alarms()).peekNextScheduledAlarm();
		// 2592000 s × 1000 = 2592000000 ms, which is above Integer.MAX_VALUE (2147483647).
		assertEquals(2592000000L, alarm.interval);
		// The first alarm is expected about 10 s after set: no earlier than the start time + 10 s
		// and no later than now + 10 s.
		assertTrue(alarm.triggerAtTime >= before + 10000 && alarm.triggerAtTime <= System.currentTimeMillis() + 10000);
		assertEquals(TimerReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		JSONObject preferences = cache().getJSONObject("preferences");
		assertEquals(server.url("/a"), preferences.getString("url"));
		assertEquals(2592000, preferences.getInt("period"));
		assertTrue(preferences.getBoolean("alarmSet"));
		assertEquals("QC", preferences.getString("province"));

		// A second set is refused and leaves the stored url unchanged.
		assertEquals("F09 PollingNotifications2 sAlarm already set.", host.result(host.exec("set", server.url("/b"), 60)));
		assertEquals(server.url("/a"), cache().getJSONObject("preferences").getString("url"));
	}

	/**
	 * Set without the permission: the plug-in asks for it, the host passes Android's answer on and
	 * the province follows it. A location and the geocoder are there either way. No answer at all
	 * comes when the request is cancelled.
	 */
	private void answerPermission(String province, int... answer) throws Exception {
		setLocation();
		// Without the permission, set sends a request, and the province stays empty until the
		// answer arrives.
		host.result(host.exec("set", server.url("/a"), 3600));
		assertEquals("", cache().getJSONObject("preferences").getString("province"));
		// A poll meanwhile, as TimerReceiver runs it, takes a broken config and rolls it back.
		new PollingImpl(host.context).updateCache(config("2020-01-01T00:00:00", entry("A", "Title A"), 5), server.url("/a"));
		// Robolectric's permission state is made to match the answer passed on, so a check by the
		// plug-in agrees with the result it receives.
		if (answer.length > 0 && answer[0] == PackageManager.PERMISSION_GRANTED) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(COARSE);
		// The request code the plug-in used, read from the activity, so the answer reaches that
		// same request.
		int requestCode = shadowOf(host.activity).getLastRequestedPermission().requestCode;
		// A cancelled request arrives as empty permission and result arrays.
		host.cordova.onRequestPermissionResult(requestCode, answer.length == 0 ? new String[0] : new String[] { COARSE }, answer);
		// The expected province must hold even though a rolled-back poll ran between the request
		// and the answer.
		assertEquals(province, cache().getJSONObject("preferences").getString("province"));
	}

	@Test
	@Config(shadows = QuebecGeocoder.class)
	public void grantedPermissionFillsTheProvince() throws Exception {
		answerPermission("QC", PackageManager.PERMISSION_GRANTED);
	}

	@Test
	@Config(shadows = QuebecGeocoder.class)
	public void deniedPermissionLeavesTheProvinceEmpty() throws Exception {
		answerPermission("", PackageManager.PERMISSION_DENIED);
	}

	@Test
	@Config(shadows = QuebecGeocoder.class)
	public void cancelledPermissionRequestLeavesTheProvinceEmpty() throws Exception {
		answerPermission("");
	}

	@Test
	public void getAlarmSetAndRunAnswerWhetherTheAlarmIsSet() throws Exception {
		// "n0" before set and "n1" after it. The callback counter reaches 4 by the second
		// getAlarmSet because every exec counts, set included.
		assertEquals("S01 PollingNotifications1 n0", host.result(host.exec("getAlarmSet")));
		assertEquals("F09 PollingNotifications2 sAlarm not set.", host.result(host.exec("run")));
		assertTrue(posted().isEmpty());

		serve("/a", config("2020-01-01T00:00:00", entry("A", "Title A")));
		host.result(host.exec("set", server.url("/a"), 3600));
		assertEquals("S01 PollingNotifications4 n1", host.result(host.exec("getAlarmSet")));
		assertEquals("S01 PollingNotifications5 sOK", host.result(host.exec("run")));
		// run answers before the fetch completes, so the test waits for the posting.
		CordovaHost.until(() -> posted().size() == 1);
		assertEquals("Title A", postedTitles().get(0));
	}

	@Test
	public void alarmPollPostsNotificationsTakesNewerConfigsAndFollowsTheirUrl() throws Exception {
		serve("/a", config("2020-01-01T00:00:00", entry("A", "Title A")));
		host.result(host.exec("set", server.url("/a"), 3600));
		host.fireAlarm(1);
		android.app.Notification a = posted("Title A");
		assertEquals("Text A", a.extras.getString(android.app.Notification.EXTRA_TEXT));
		// A non-zero resource id shows a small icon was set.
		assertTrue(a.getSmallIcon().getResId() != 0);
		assertEquals(Notification.SHOWN, cached("A").getString("status"));

		// A newer config that moves the poll to /b, whose config is newer again.
		serve("/a", config("2020-02-01T00:00:00", entry("C", "Title C")).put("url", server.url("/b")));
		serve("/b", config("2020-03-01T00:00:00", entry("D", "Title D")));
		// Waiting for 2 counts A, which is still posted, plus D. C is never posted because the
		// poll follows the url to /b and takes its newer config.
		host.fireAlarm(2);
		assertEquals(Arrays.asList("Title A", "Title D"), postedTitles());
		assertEquals(server.url("/b"), cache().getJSONObject("preferences").getString("url"));
		// A is missing from the new config; it is kept in the cache, marked obsolete, with its
		// status unchanged.
		assertTrue(cached("A").getBoolean("obsolete"));
		assertEquals(Notification.SHOWN, cached("A").getString("status"));
	}

	@Test
	public void staleConfigPostsTheCachedNotifications() throws Exception {
		seed(entry("A", "Title A"));
		// The config has the same timestamp as the seeded cache, so it is not newer and B is not
		// taken; A is still posted from the cache.
		serve("/a", config("2020-01-01T00:00:00", entry("B", "Title B")));
		host.result(host.exec("run"));
		CordovaHost.until(() -> posted().size() == 1);
		assertEquals(Arrays.asList("Title A"), postedTitles());
	}

	@Test
	public void unreachableConfigPostsTheCachedNotifications() throws Exception {
		// Nothing is served at /a, so the server answers 404.
		seed(entry("A", "Title A"));
		host.result(host.exec("run"));
		CordovaHost.until(() -> posted().size() == 1);
		assertEquals(Arrays.asList("Title A"), postedTitles());
	}

	@Test
	public void brokenConfigIsRolledBackAndItsCorrectionTaken() throws Exception {
		seed(entry("A", "Title A"));
		// A newer config with the number 5 among its entries is rejected as a whole, and the
		// seeded A is posted instead.
		serve("/a", config("2020-02-01T00:00:00", entry("B", "Title B"), 5));
		host.result(host.exec("run"));
		CordovaHost.until(() -> posted().size() == 1);
		assertEquals(Arrays.asList("Title A"), postedTitles());

		// Same timestamp as the rejected config, yet this one is taken: the rejected config's
		// timestamp was not kept.
		serve("/a", config("2020-02-01T00:00:00", entry("B", "Title B")));
		host.result(host.exec("run"));
		CordovaHost.until(() -> posted().size() == 2);
		assertEquals(Arrays.asList("Title A", "Title B"), postedTitles());
	}

	@Test
	public void dismissedNotificationIsNeverPostedAgain() throws Exception {
		serve("/a", config("2020-01-01T00:00:00", entry("A", "Title A")));
		host.result(host.exec("set", server.url("/a"), 3600));
		host.fireAlarm(1);
		// Sending the delete intent plays the user swiping the notification away.
		posted("Title A").deleteIntent.send();
		CordovaHost.until(() -> Notification.DISMISSED.equals(cached("A").optString("status")));

		// Boot resets statuses, yet DISMISSED survives it, as RulesTest.resetClearsShownAlone
		// checks.
		host.context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		serve("/a", config("2020-02-01T00:00:00", entry("A", "Title A"), entry("B", "Title B")));
		// The manager still holds the first A, so the count of 2 means A plus B, and A is not
		// posted a second time.
		host.fireAlarm(2);
		assertEquals(Arrays.asList("Title A", "Title B"), postedTitles());
	}

	@Test
	public void openedNotificationIsHandedToThePageAndNeverPostedAgain() throws Exception {
		// ready marks the page as present, so an opened entry is handed over at once instead of
		// being queued.
		host.result(host.exec("ready"));
		serve("/a", config("2020-01-01T00:00:00", entry("A", "Title A")));
		host.result(host.exec("set", server.url("/a"), 3600));
		host.fireAlarm(1);

		Activity opened = host.tap(posted("Title A"));
		// NotificationActivity finishes itself inside onCreate.
		assertTrue(opened instanceof NotificationActivity && opened.isFinishing());
		assertEquals(Notification.OPENED, cached("A").getString("status"));
		// The tap cancels the posted notification.
		assertTrue(posted().isEmpty());
		assertEquals("A", triggered().get(0).getString("id"));

		serve("/a", config("2020-02-01T00:00:00", entry("A", "Title A"), entry("B", "Title B")));
		host.fireAlarm(1);
		// The manager was emptied by the tap, so only B appears: the opened A is not posted again.
		assertEquals(Arrays.asList("Title B"), postedTitles());
	}

	@Test
	public void notificationsOpenedOutsideTheForegroundWaitForReadyOrResume() throws Exception {
		// The quotes and the backslash exercise the escaping in the trigger statement and its
		// reading in triggered().
		String title = "Say \"hi\" \\o/";
		serve("/a", config("2020-01-01T00:00:00", entry("A", title), entry("B", "Title B")));
		host.result(host.exec("set", server.url("/a"), 3600));
		host.fireAlarm(2);

		host.tap(posted(title));
		// The page has not called ready, so the opened entry waits in the queue.
		assertTrue(triggered().isEmpty());
		host.result(host.exec("ready"));
		List<JSONObject> page = triggered();
		assertEquals(1, page.size());
		assertEquals(title, page.get(0).getString("title"));

		// Pausing takes the page out of the foreground again; resuming sends what was queued in
		// the meantime.
		host.webView.handlePause(false);
		host.tap(posted("Title B"));
		assertTrue(triggered().isEmpty());
		host.webView.handleResume(false);
		assertEquals("B", triggered().get(0).getString("id"));
	}

	@Test
	public void bootMakesShownNotificationsEligibleAndReArmsTheAlarm() throws Exception {
		serve("/a", config("2020-01-01T00:00:00", entry("A", "Title A")));
		host.result(host.exec("set", server.url("/a"), 7200));
		host.fireAlarm(1);
		// Emptying the manager makes the count after the boot start from zero.
		host.notifications().cancelAll();

		long before = System.currentTimeMillis();
		host.context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Boot clears A's SHOWN status, which leaves the "status" key absent from the file.
		CordovaHost.until(() -> !cached("A").has("status"));
		List<ScheduledAlarm> alarms = shadowOf(host.alarms()).getScheduledAlarms();
		assertEquals(1, alarms.size());
		assertEquals(7200000L, alarms.get(0).interval);
		// The re-armed alarm is expected at least 20 s after the boot, with the stored 7200 s
		// period as an interval of 7200000 ms.
		assertTrue(alarms.get(0).triggerAtTime >= before + 20000);
		// A is posted again because the boot made it eligible once more.
		host.fireAlarm(1);
		assertEquals(Arrays.asList("Title A"), postedTitles());
	}
}
