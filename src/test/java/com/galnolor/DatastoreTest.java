/*
 * Checks the data layer directly through ds and Comms, with no screen: note order and duplicates,
 * purging with starred notes kept, server sync, tag modes, survey timing, time-ago wording, and
 * how server answers count as success or failure. add builds each note with a timestamp age
 * milliseconds in the past, and ids reads the stored order by index, so each test can state the
 * expected order as a list. Comms.BASE_URL is pointed at a local server for the error test.
 */
package com.galnolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galnolor.data.Comms;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The rules the jobs rest on: the note list, tags, surveys, time-ago wording and server answers. */
public class DatastoreTest extends TestBase {
	/**
	 * One day in milliseconds.
	 */
	private static final long DAY = 86400000L;

	private void add(long id, long age) throws Exception {
		// Every note shares the key k1 and the name Alpha; only the id, the alert text and the
		// timestamp differ.
		ds.addNotification(new JSONObject().put("ar_note", id).put("ar_app_key", "k1").put("ar_app_name", "Alpha")
				.put("alert", "note " + id).put("url", "u").put("ar_timestamp", System.currentTimeMillis() - age).toString(), true);
	}

	private List<Long> ids() {
		List<Long> ids = new ArrayList<>();
		for (int i = 0; i < ds.getNotificationCount(); i++) ids.add(ds.getNotificationID(i));
		return ids;
	}

	@Test
	public void notesKeepNewestFirstAndSkipDuplicates() throws Exception {
		add(1, 3 * 3600000L);
		add(2, 3600000L);
		add(3, 2 * 3600000L);
		add(2, 0);
		// Newest first by timestamp: id 2 at one hour, 3 at two hours and 1 at three hours. The
		// second add of id 2 is skipped, since index 0 still reads one hour ago rather than now.
		assertEquals(Arrays.asList(2L, 3L, 1L), ids());
		assertEquals("1 hour ago", ds.getTimeAgo(ds.getNotificationValue(0, "ar_timestamp")));
	}

	@Test
	public void purgeDropsOldAndExcessNotesKeepsFavouritesAndSyncSkipsThem() throws Exception {
		add(1, 40 * DAY);
		ds.changeFavoritesList(1, true);
		add(2, 40 * DAY);
		// Ages are DAY - id milliseconds, so a higher id is newer: 159 is the newest and 100 the
		// oldest.
		for (long id = 100; id < 160; id++) add(id, DAY - id);
		List<Long> ids = ids();
		// 52 is the starred id 1 plus ids 109 to 159 (51 notes); id 2, forty days old and not
		// starred, is gone, as are ids 100 to 108.
		assertEquals(52, ids.size());
		assertTrue(ids.contains(1L));
		assertFalse(ids.contains(2L));
		assertFalse(ids.contains(108L));
		assertTrue(ids.contains(109L));
		assertEquals(159L, (long) ids.get(0));

		// a server sync that lists a purged note does not bring it back
		JSONObject purged = new JSONObject().put("id", "2").put("appKey", "k1").put("appName", "Alpha")
				.put("timestamp", new JSONObject().put("time", System.currentTimeMillis()))
				.put("json", new JSONObject().put("alert", "again").put("url", "u").put("info", "false").put("ar_webreg", 1).toString());
		// nor does it store a note that lacks a field, such as its url
		JSONObject broken = new JSONObject(purged.toString()).put("id", "3").put("json", new JSONObject().put("alert", "x").toString());
		// The sync payload's timestamp of "1" is what the last check finds stored as
		// last_notify_sync.
		ds.syncNotifications(new JSONObject().put("timestamp", "1").put("notifications", new JSONArray().put(purged).put(broken)).toString());
		assertFalse(ids().contains(2L));
		assertFalse(ids().contains(0L));
		assertEquals("1", ds.getPrefString("last_notify_sync"));
	}

	@Test
	public void tagModesAddSetRemoveAndClear() throws Exception {
		JSONObject reg = new JSONObject().put("appKey", "k1").put("enabled", true);
		// A null mode with a and b stores [a, b].
		ds.updateRegistrationTags(reg, null, Arrays.asList("a", "b"));
		ds.updateRegistrationTags(reg, "add", Arrays.asList("b", "c"));
		// add puts the new tags in front and does not repeat b.
		assertEquals(Arrays.asList("b", "c", "a"), ds.getEnabledRegistrationTags("k1"));
		// The mode is matched regardless of case, as "REMOVE" shows.
		ds.updateRegistrationTags(reg, "REMOVE", Arrays.asList("b"));
		assertEquals(Arrays.asList("c", "a"), ds.getEnabledRegistrationTags("k1"));
		ds.updateRegistrationTags(reg, "REMOVE", Arrays.asList("c", "a"));
		// Removing every tag leaves an empty list, not null; null comes only for the disabled
		// registration at the end.
		assertEquals(Arrays.asList(), ds.getEnabledRegistrationTags("k1"));
		ds.updateRegistrationTags(reg, "set", Arrays.asList("x"));
		assertEquals(Arrays.asList("x"), ds.getEnabledRegistrationTags("k1"));
		ds.updateRegistrationTags(reg, "clear", Arrays.asList());
		assertEquals(Arrays.asList(), ds.getEnabledRegistrationTags("k1"));

		// a disabled registration keeps no tags
		ds.updateRegistrationTags(new JSONObject().put("appKey", "k1").put("enabled", false), "add", Arrays.asList("y"));
		assertNull(ds.getEnabledRegistrationTags("k1"));
	}

	@Test
	public void surveyComesAfterTwentyNotesAtMostWeekly() throws Exception {
		for (long id = 1; id <= 21; id++) add(id, 0);
		// With 21 notes stored, only the twentieth is marked for the survey.
		assertFalse(ds.isOnSurveyList(19));
		assertTrue(ds.isOnSurveyList(20));
		assertFalse(ds.isOnSurveyList(21));

		// a week after the last survey the next note asks again
		JSONArray extras = new JSONArray(ds.getPrefString("registration_extras_key"));
		extras.getJSONObject(0).put("lastSurveyTime", System.currentTimeMillis() - 8 * DAY);
		ds.setPref("registration_extras_key", extras.toString());
		add(22, 0);
		assertTrue(ds.isOnSurveyList(22));
	}

	@Test
	public void timeAgoWording() {
		long now = System.currentTimeMillis();
		// The first two cases are one minute past their boundary; 15 days reads 2 weeks, 100 days
		// 3 months, 400 days 1 year and 800 days 2 years.
		assertEquals("2 hours ago", ds.getTimeAgo(now - 2 * 3600000L - 60000));
		assertEquals("1 day ago", ds.getTimeAgo(now - DAY - 60000));
		assertEquals("2 weeks ago", ds.getTimeAgo(now - 15 * DAY));
		assertEquals("3 months ago", ds.getTimeAgo(now - 100 * DAY));
		assertEquals("1 year ago", ds.getTimeAgo(now - 400 * DAY));
		assertEquals("2 years ago", ds.getTimeAgo(now - 800 * DAY));
		// A string that is not a number gives empty text.
		assertEquals("", ds.getTimeAgo("not a time"));
	}

	@Test
	public void serverAnswersPassOnlyWithoutAFalseSuccess() {
		assertTrue(Comms.checkResult("{\"success\":\"true\"}"));
		// An answer with no success field passes, while a success of "false" or text that is not
		// JSON fails.
		assertTrue(Comms.checkResult("{\"registrations\":[]}"));
		assertFalse(Comms.checkResult("{\"success\":\"false\"}"));
		assertFalse(Comms.checkResult("<html>"));
	}

	@Test
	public void serverErrorsAreFailuresAndSaveNoFile() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below for BASE_URL.
		HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		broken.createContext("/", x -> {
			byte[] body = "{\"success\":\"true\"}".getBytes();
			// Status 500 comes with a body that passes checkResult on its own, so the failure has
			// to come from the status code.
			x.sendResponseHeaders(500, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		broken.start();
		// BASE_URL is static, so every later Comms request in this test goes to this server.
		Comms.BASE_URL = "http://127.0.0.1:" + broken.getAddress().getPort() + "/";
		assertEquals(Comms.RESULT_FAILURE_RESPONSE, Comms.getComms().sendRequest("api/device/registrations").resultCode);
		assertFalse(Comms.getComms().downloadFile("api/device/logo?appKey=k1", "k1_img"));
		// The failed download leaves no k1_img file behind.
		assertFalse(new File(app.getFilesDir(), "k1_img").exists());
		broken.stop(0);
	}
}
