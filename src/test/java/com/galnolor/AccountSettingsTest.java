/*
 * Drives the account and settings screens of GalnoLorActivity and the QuietTimePicker dialog,
 * checking what each tap stores through ds and which requests reach the test server. Each test
 * starts from openAccount, which stores a push id and two registrations out of name order before
 * opening the account screen, so sorting, row contents and switch changes can be checked against
 * known data. Rows are read through row, which idles and asks the list shadow to populate its
 * children first. The picker tests trace each entry through the picker's four-digit buffer and its
 * 12-hour checks.
 */
package com.galnolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** Jobs 12, 13 and 14: the account screen, the settings screen and the quiet-time picker. */
public class AccountSettingsTest extends TestBase {
	/**
	 * Set by openAccount; text and row read views from it, so openAccount must run first in every
	 * test that uses them.
	 */
	private GalnoLorActivity screen;

	private void addRegistration(String appKey, String appName) throws Exception {
		// Stores an enabled registration whose hasLogo is false, with the given key as appKey and
		// the given name as appName.
		ds.updateRegistration(new JSONObject().put("appKey", appKey).put("appName", appName).put("enabled", true).put("hasLogo", false));
	}

	private void openAccount() throws Exception {
		// The push id and notes_panel_run are stored before the activity opens, as
		// NotificationsScreenTest's openScreen also does.
		ds.setPref("c2dm_id", "device-1");
		ds.setPref("notes_panel_run", true);
		// Beta is added before Alpha, so Alpha in row 0 shows that the list is sorted rather than
		// kept in the order it was added.
		addRegistration("kb", "Beta");
		addRegistration("ka", "Alpha");
		screen = open(GalnoLorActivity.class, null);
		screen.findViewById(R.id.account_button).performClick();
		idle();
	}

	/**
	 * Idles first so pending adapter changes are applied, then populateItems lays out the
	 * children; pos is a child index, so it only reaches rows that were populated.
	 */
	private View row(int pos) {
		ListView list = (ListView) screen.findViewById(R.id.subscribe_list);
		idle();
		shadowOf(list).populateItems();
		return list.getChildAt(pos);
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void subscriptionsAreSortedAndTheSwitchSendsTheChange() throws Exception {
		openAccount();
		assertEquals("2 subscriptions", text(R.id.subscription_count));
		assertEquals("Alpha", ((TextView) row(0).findViewById(R.id.subscribe_title)).getText().toString());
		assertNotNull(((ImageView) row(0).findViewById(R.id.subscribe_logo)).getDrawable());
		// Row 1 is Beta, so this switch belongs to the registration kb.
		MySwitch beta = (MySwitch) row(1).findViewById(R.id.enable_switch);
		assertTrue(beta.isChecked());

		beta.performClick();
		// The default given here is the opposite of the expected value, so a missing field fails
		// the check; the later check passes false for the same reason.
		assertFalse(ds.getRegBooleanValue(ds.getReg("kb"), "enabled", true));
		// The request is waited for rather than asserted at once, and it must begin with the kb
		// key followed by enabled=false.
		waitFor(() -> server.requests().stream().anyMatch(r -> r.startsWith("/api/device/register?appKey=kb&enabled=false")));
		((MySwitch) row(1).findViewById(R.id.enable_switch)).performClick();
		assertTrue(ds.getRegBooleanValue(ds.getReg("kb"), "enabled", false));

		// a registration that arrives while the screen is open shows on the next refresh
		addRegistration("kc", "Gamma");
		ListView list = (ListView) screen.findViewById(R.id.subscribe_list);
		// The list's adapter is a HeaderViewListAdapter, so the inner adapter is the one told of
		// the change.
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
		((BaseAdapter) adapter.getWrappedAdapter()).notifyDataSetChanged();
		// the list view is told of the change once the adapter counts the new list
		assertEquals(adapter.getCount(), list.getCount());
		((AccountFragment) screen.getSupportFragmentManager().findFragmentById(R.id.main_view)).refreshData();
		// Gamma sorts after Alpha and Beta, so after refreshData it lands in row 2 and the count
		// reads 3.
		assertEquals("Gamma", ((TextView) row(2).findViewById(R.id.subscribe_title)).getText().toString());
		assertEquals("3 subscriptions", text(R.id.subscription_count));
	}

	/**
	 * Native graphics mode makes bitmap decoding real, so the text bytes written below actually
	 * fail to decode.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aLogoThatDoesNotDecodeShowsThePlaceholder() throws Exception {
		// Unlike addRegistration, hasLogo is true here, so this registration is marked as having a
		// logo.
		ds.updateRegistration(new JSONObject().put("appKey", "kc").put("appName", "Gamma").put("enabled", true).put("hasLogo", true));
		// The file kc_img in the app's files directory holds plain text, not image bytes.
		Files.write(new File(app.getFilesDir(), "kc_img").toPath(), "not an image".getBytes());
		openAccount();
		// Gamma is row 2 after Alpha and Beta; the row still shows a drawable although its file
		// does not decode.
		assertNotNull(((ImageView) row(2).findViewById(R.id.subscribe_logo)).getDrawable());
	}

	@Test
	public void settingsSwitchesStoreAndSendTheirChange() throws Exception {
		openAccount();
		screen.findViewById(R.id.settings_button).performClick();
		idle();
		MySwitch sound = (MySwitch) screen.findViewById(R.id.sound_switch);
		// Before any change, sound is on and the quiet time runs from 11:00 pm to 7:00 am.
		assertTrue(sound.isChecked());
		assertEquals("11:00 pm", text(R.id.quiet_start_time));
		assertEquals("7:00 am", text(R.id.quiet_end_time));

		sound.performClick();
		// With a default of true, this passes only if a false value is actually stored under
		// sound_disabled.
		assertFalse(ds.getPrefBoolean("sound_disabled", true));
		// openAccount stored two registrations, and the test waits for exactly two requests
		// carrying sound_enabled=false.
		waitFor(() -> server.requests().stream().filter(r -> r.contains("sound_enabled=false")).count() == 2);

		screen.findViewById(R.id.quiet_switch).performClick();
		assertTrue(ds.getPrefBoolean("quiet_time_enabled", false));
		// Turning quiet time on sends the start of 23:00 as an ISO time, with each colon encoded
		// as %3A.
		waitFor(() -> server.requests().stream().anyMatch(r -> r.contains("quiet_time_enabled=true&quiet_time_start=23%3A00%3A00")));

		// The list of started services is cleared so that the next started service is the one this
		// click starts.
		shadowOf(app).clearStartedServices();
		screen.findViewById(R.id.location_switch).performClick();
		assertTrue(ds.getPrefBoolean("location_disabled", false));
		Intent geo = shadowOf(app).getNextStartedService();
		assertEquals(GeolocationReporter.class.getName(), geo.getComponent().getClassName());
		// The reporter is started with the action "change".
		assertEquals("change", geo.getStringExtra("action"));

		screen.findViewById(R.id.back_button).performClick();
		idle();
		// Back returns to the account screen, whose subscription list can be found again.
		assertNotNull(screen.findViewById(R.id.subscribe_list));
	}

	@Test
	public void pickerEntersAKeypadTimeWithAmPm() throws Exception {
		openAccount();
		screen.findViewById(R.id.settings_button).performClick();
		idle();
		screen.findViewById(R.id.quiet_start_time).performClick();
		idle();
		// The picker is looked up by its fragment tag, timepicker.
		DialogFragment picker = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("timepicker");
		View keys = picker.getView();
		int[] entry = { R.id.digit_1, R.id.digit_3, R.id.digit_0, R.id.digit_0 };
		for (int key : entry) keys.findViewById(key).performClick();
		// Four digits fill the buffer as "1300", which shows as hour 13 and minute 00.
		assertEquals("13:00", ((TextView) keys.findViewById(R.id.time_display)).getText().toString());
		keys.findViewById(R.id.ok_button).performClick();
		idle();
		// On OK, hour 13 fails the hour > 12 check, so the picker returns early without handing
		// the time on or dismissing, and stays added.
		assertTrue(picker.isAdded());

		// a fifth digit pushes the first out: 1 3 0 0 then 1 0 3 0 reads 10:30
		int[] again = { R.id.digit_1, R.id.digit_0, R.id.digit_3, R.id.digit_0, R.id.digit_pm, R.id.ok_button };
		// Trace: the buffer "1300" becomes "3001", "0010", "0103" and then "1030"; PM sets the
		// half of the day, and OK gives hour 10 + 12 = 22 and minute 30.
		for (int key : again) keys.findViewById(key).performClick();
		idle();
		// OK dismissed the picker, so its tag no longer finds a fragment.
		assertNull(screen.getSupportFragmentManager().findFragmentByTag("timepicker"));
		assertEquals("10:30 pm", text(R.id.quiet_start_time));
		// The time is stored in 24-hour form as 22:30.
		assertEquals("22:30", ds.getPrefString("quiet_time_start"));
	}

	@Test
	public void quietTimesShowIn12HoursAndGoOutAsIsoTimes() throws Exception {
		// The prefs hold 24-hour H:MM: 0:05 shows as 12:05 am, and 12:30 shows as 12:30 pm.
		ds.setPref("quiet_time_start", "0:05");
		ds.setPref("quiet_time_end", "12:30");
		openAccount();
		screen.findViewById(R.id.settings_button).performClick();
		idle();
		assertEquals("12:05 am", text(R.id.quiet_start_time));
		assertEquals("12:30 pm", text(R.id.quiet_end_time));
		// the zone goes out under its name of the season: one of these two keeps summer time now
		TimeZone summer = TimeZone.getTimeZone("Australia/Sydney");
		if (!summer.inDaylightTime(new Date())) summer = TimeZone.getTimeZone("Europe/Berlin");
		// The default zone is set before the switch is clicked, so the sent times carry the
		// daylight short name that getDisplayName(true, SHORT) gives for that zone.
		TimeZone.setDefault(summer);
		String zone = summer.getDisplayName(true, TimeZone.SHORT);
		screen.findViewById(R.id.quiet_switch).performClick();
		// Each time goes out as HH:MM:SS followed directly by the zone name, and the whole string
		// is URL-encoded.
		String range = "quiet_time_start=" + URLEncoder.encode("00:05:00" + zone, "UTF-8")
				+ "&quiet_time_end=" + URLEncoder.encode("12:30:00" + zone, "UTF-8");
		waitFor(() -> server.requests().stream().anyMatch(r -> r.contains(range)));

		// 12 AM is the day's first hour
		screen.findViewById(R.id.quiet_end_time).performClick();
		idle();
		View keys = screen.getSupportFragmentManager().findFragmentByTag("timepicker").getView();
		// 1200 with AM: hour 12 and minute 0, and (12 % 12) + 0 gives hour 0.
		int[] entry = { R.id.digit_1, R.id.digit_2, R.id.digit_0, R.id.digit_0, R.id.digit_am, R.id.ok_button };
		for (int key : entry) keys.findViewById(key).performClick();
		idle();
		assertEquals("12:00 am", text(R.id.quiet_end_time));
		// The stored form has no leading zero on the hour, so midnight is 0:00.
		assertEquals("0:00", ds.getPrefString("quiet_time_end"));
	}
}
