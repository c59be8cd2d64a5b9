package com.galnolor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.galnolor.data.Comms;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 3, 4 and 5: subscribe links, registration failures, and the registration sync on resume. */
public class RegistrationTest extends TestBase {
	private Activity subscribe(String link) throws Exception {
		// A device id is stored first. Without one registration fails, as
		// withoutAPushIdTheCallerHearsOfTheFailure shows.
		ds.setPref("c2dm_id", "device-1");
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		// Robolectric opens whatever class it is given, so this resolves the intent through the
		// package manager to prove the manifest routes the link to FilterActivity.
		assertEquals(FilterActivity.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		return open(FilterActivity.class, intent);
	}

	@Test
	public void linkRegistersStoresTagsAndOpensNotifications() throws Exception {
		server.addApp("k1", "Alpha", null, "none");
		// Repeated tag parameters become separate tags, and %20 decodes to a space, giving "news"
		// and "sport scores".
		Activity filter = subscribe("galnolor://register?appKey=k1&tag=news&tag=sport%20scores");
		waitFor(filter::isFinishing);
		assertTrue(ds.getPrefBoolean("config_key", false));
		assertEquals("Alpha", ds.getReg("k1").getString("appName"));
		assertEquals(Arrays.asList("news", "sport scores"), ds.getEnabledRegistrationTags("k1"));
		assertEquals(GalnoLorActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// The first request adds tags rather than replacing the set.
		assertTrue(server.requests().get(0).contains("tag_mode=add"));
	}

	@Test
	public void linkWithReturnOffersThePage() throws Exception {
		server.addApp("k1", "Alpha", null, "none");
		// The return parameter is the URL-encoded address that the positive button later opens.
		Activity filter = subscribe("galnolor://register?appKey=k1&return=http%3A%2F%2Fsite.example%2Fpage");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Registration Completed", shadowOf(dialog).getTitle());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("http://site.example/page", shadowOf(app).getNextStartedActivity().getDataString());
		assertTrue(filter.isFinishing());
	}

	@Test
	public void linkWithoutAppKeyOnlyOpensNotifications() throws Exception {
		// Without an appKey no request is sent, and the activity finishes at once after starting
		// the notifications screen.
		Activity filter = subscribe("galnolor://open?tag=news");
		assertTrue(filter.isFinishing());
		assertTrue(ds.getPrefBoolean("config_key", false));
		assertEquals(GalnoLorActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(server.requests().isEmpty());
	}

	@Test
	public void refusalOffersRetryAndQueuesTheUrl() throws Exception {
		// No app named "unknown" exists on the server yet, so the registration is refused.
		subscribe("galnolor://register?appKey=unknown");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Subscription Problem", shadowOf(dialog).getTitle());
		JSONArray queue = new JSONArray(ds.getPrefString("bkg_reg_list"));
		assertEquals(1, queue.length());
		// The queued entry is a request path relative to the base URL. Only its prefix of app key,
		// enabled flag and device id is checked.
		assertTrue(queue.getString(0).startsWith("api/device/register?appKey=unknown&enabled=true&deviceID=device-1"));

		// the app is known by now: trying again registers it and empties the queue
		server.addApp("unknown", "Late", null, "none");
		// The positive button retries the same registration, which succeeds now that the server
		// knows the app.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> ds.getReg("unknown") != null);
		assertEquals(0, new JSONArray(ds.getPrefString("bkg_reg_list")).length());
	}

	@Test
	public void notFoundCountsAsRefusal() throws Exception {
		// Every request under "missing/" gets a not-found answer, which is treated like a refusal
		// and queued.
		Comms.BASE_URL = server.baseUrl() + "missing/";
		subscribe("galnolor://register?appKey=k1");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Subscription Problem", shadowOf(dialog).getTitle());
		assertEquals(1, new JSONArray(ds.getPrefString("bkg_reg_list")).length());

		// the refused answer gives its connection back: trying again gets through
		Comms.BASE_URL = server.baseUrl();
		server.addApp("k1", "Alpha", null, "none");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> ds.getReg("k1") != null);
	}

	@Test
	public void withoutAPushIdTheCallerHearsOfTheFailure() throws Exception {
		open(ConfigActivity.class, null);
		int[] failures = new int[1];
		// The handler on the main looper counts RESULT_FAILURE_GENERAL messages. A one-element
		// array lets the anonymous class change the count.
		app.register("appKey=k1", true, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == Comms.RESULT_FAILURE_GENERAL) failures[0]++;
			}
		}, true);
		// A progress dialog shows while the registration is pending and closes once idle has run
		// the failure.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		idle();
		assertFalse(progress.isShowing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Subscription Problem", shadowOf(dialog).getTitle());

		// ignoring it syncs, which fails the same way, and ignoring that reaches the caller
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// Checks only that at least one failure arrived, not an exact count.
		assertTrue(failures[0] > 0);
	}

	@Test
	public void syncFailureOfAPausedScreenShowsNoDialog() throws Exception {
		ds.setPref("c2dm_id", "device-1");
		// The Config screen is created and then paused before the sync runs.
		Robolectric.buildActivity(ConfigActivity.class).setup().pause();
		Comms.BASE_URL = server.baseUrl() + "missing/";
		app.syncRegistrations(null);
		// Nothing is expected to appear, so there is no condition to poll. A fixed sleep lets the
		// failing request finish before idle runs anything it posted.
		Thread.sleep(1000);
		idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void noConnectionShowsConnectionProblem() throws Exception {
		// With the server stopped the connection itself fails, which gives a different title from
		// a refusal. The URL is still queued.
		server.stop();
		subscribe("galnolor://register?appKey=k1");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Connection Problem", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals(1, new JSONArray(ds.getPrefString("bkg_reg_list")).length());
	}

	@Test
	public void resumeSyncsRegistrationsAndLoadsLogos() throws Exception {
		// The placeholder PNG from the app's resources serves as k1's logo bytes; k2 has none.
		byte[] logo = Files.readAllBytes(Paths.get("src/main/res/drawable/image_place_holder.png"));
		server.addApp("k1", "Beta", logo, "none");
		server.addApp("k2", "Alpha", null, "none");
		ds.setPref("c2dm_id", "device-1");
		// The registrations exist only on the server, so both stored registrations must come from
		// the sync on resume.
		registerOnServer("k1");
		registerOnServer("k2");

		open(GalnoLorActivity.class, null);
		File logoFile = new File(app.getFilesDir(), "k1_img");
		// Waits until both registrations are stored and the logo file, named appKey plus "_img",
		// holds the full byte count.
		waitFor(() -> ds.getRegistrationCount() == 2 && logoFile.length() == logo.length);
		assertArrayEquals(logo, Files.readAllBytes(logoFile.toPath()));
		assertFalse(new File(app.getFilesDir(), "k2_img").exists());
		// The default of true means a missing bkg_sync preference would also fail this check, so
		// it must be stored as false.
		assertFalse(ds.getPrefBoolean("bkg_sync", true));
	}
}
