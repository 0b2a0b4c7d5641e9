/*
 * Checks the plug-in's rules directly, without a page or alarms: timestamp reading and writing,
 * dropping invalid entries, choosing texts by language, province matching, the shouldShow
 * conditions, reset, and loading a damaged cache file. Tests that use the NotificationCache
 * singleton call CordovaHost.restart first so that no cache is left over from another test. Each
 * test's Locale change is undone after it.
 */
package com.gallatro.pollingnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.FileOutputStream;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on: timestamps, entries, provinces, statuses and the cache file. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	/**
	 * Captured when the test instance is created; restoreLocale puts it back so a language test
	 * cannot affect the next one.
	 */
	private final Locale locale = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(locale);
	}

	private static Notification notification(JSONObject json) throws Exception {
		return new Notification(json, null);
	}

	@Test
	public void timestampsAreReadAndWrittenInUtc() {
		// Ten seconds after the epoch in UTC is 10000 ms. Formatting 10999 drops the 999 ms. A
		// string not in the yyyy-MM-ddTHH:mm:ss form gives -1.
		assertEquals(10000, PollingNotifications.parseTimestamp("1970-01-01T00:00:10"));
		assertEquals("1970-01-01T00:00:10", PollingNotifications.encodeTimestamp(10999));
		assertEquals(-1, PollingNotifications.parseTimestamp("01/01/1970 00:00:10"));
	}

	@Test
	public void entryMissingARequiredFieldIsDropped() throws Exception {
		CordovaHost.restart();
		NotificationCache cache = NotificationCache.get(RuntimeEnvironment.getApplication());
		JSONObject noTitle = JobsTest.entry("A", "Title A");
		noTitle.remove("title");
		// The entry is dropped when added, so its id cannot be looked up afterwards.
		cache.addNotification(noTitle);
		assertNull(cache.getNotificationById("A"));
	}

	@Test
	public void stringsFollowThePhonesLanguage() throws Exception {
		JSONObject json = JobsTest.entry("A", "Title A").put("shortText", new JSONObject().put("en", "Hello").put("fr", "Bonjour"))
				.put("longText", new JSONObject().put("en", "Only English"));
		// French picks "fr". longText has only "en" and is expected to be empty rather than fall
		// back to English. The plain string title passes through in either language.
		Locale.setDefault(Locale.CANADA_FRENCH);
		Notification french = notification(json);
		assertEquals("Bonjour", french.shortText);
		assertEquals("", french.longText);
		assertEquals("Title A", french.title);
		Locale.setDefault(Locale.CANADA);
		assertEquals("Hello", notification(json).shortText);
	}

	@Test
	public void provinceExpressionMustMatchTheWholeProvince() throws Exception {
		Notification any = notification(JobsTest.entry("A", "Title A"));
		assertTrue(any.matchesProvince(null));
		Notification some = notification(JobsTest.entry("A", "Title A").put("provinces", "QC|ON"));
		assertTrue(some.matchesProvince("ON"));
		assertFalse(some.matchesProvince("NB"));
		// "QCX" failing shows the expression must match the whole province, not just a prefix.
		// Once provinces are set, a null province never matches.
		assertFalse(some.matchesProvince("QCX"));
		assertFalse(some.matchesProvince(null));
		// shouldShow applies the province filter too.
		assertFalse(some.shouldShow("NB"));
	}

	@Test
	public void onlyCurrentLiveEntriesNotYetActedUponAreShown() throws Exception {
		Notification n = notification(JobsTest.entry("A", "Title A"));
		assertTrue(n.shouldShow(""));
		for (String status : new String[] { Notification.SHOWN, Notification.DISMISSED, Notification.OPENED }) {
			n.status = status;
			assertFalse(status, n.shouldShow(""));
		}
		// An unknown status does not block showing; only the three named statuses do.
		n.status = "OTHER";
		assertTrue(n.shouldShow(""));
		assertFalse(notification(JobsTest.entry("A", "Title A").put("obsolete", true)).shouldShow(""));
		// An endDate already passed and a startDate not yet reached both hide the entry.
		assertFalse(notification(JobsTest.entry("A", "Title A").put("endDate", "2001-01-01T00:00:00")).shouldShow(""));
		assertFalse(notification(JobsTest.entry("A", "Title A").put("startDate", "2099-01-01T00:00:00")).shouldShow(""));
	}

	@Test
	public void resetClearsShownAlone() throws Exception {
		CordovaHost.restart();
		NotificationCache cache = NotificationCache.get(RuntimeEnvironment.getApplication());
		String[] statuses = { Notification.SHOWN, Notification.DISMISSED, Notification.OPENED, Notification.SHOWN };
		for (int i = 0; i < statuses.length; i++) {
			// N3 is both obsolete and SHOWN; reset is expected to leave its status, so only live
			// SHOWN entries become eligible again.
			cache.addNotification(JobsTest.entry("N" + i, "Title").put("status", statuses[i]).put("obsolete", i == 3));
		}
		cache.reset();
		// Reset turns SHOWN into null, the status of an entry never acted on.
		assertNull(cache.getNotificationById("N0").status);
		assertEquals(Notification.DISMISSED, cache.getNotificationById("N1").status);
		assertEquals(Notification.OPENED, cache.getNotificationById("N2").status);
		assertEquals(Notification.SHOWN, cache.getNotificationById("N3").status);
	}

	@Test
	public void corruptCacheFileStartsEmpty() throws Exception {
		CordovaHost.restart();
		Context context = RuntimeEnvironment.getApplication();
		try (FileOutputStream out = context.openFileOutput("PollingNotificationsCache.json", Context.MODE_PRIVATE)) {
			// A truncated JSON document that cannot be parsed.
			out.write("{\"notifications\": [".getBytes());
		}
		NotificationCache cache = NotificationCache.get(context);
		assertTrue(cache.notifications.isEmpty());
		assertFalse(cache.preferences.getAlarmSet());
		assertEquals(-1, cache.preferences.getTimestamp());
	}
}
