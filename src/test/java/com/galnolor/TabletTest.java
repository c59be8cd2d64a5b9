/*
 * Drives TabletActivity, where the notifications list is embedded and the account screen, settings
 * and time picker open as DialogFragments found by tag. tap clicks each given view inside a
 * dialog's view in turn, then idles the main looper. The account and settings dialogs share the
 * tag "unused". The lookups rely on FragmentManager returning the most recently added fragment
 * with that tag. The rotation test keeps its own controller, so it pauses and stops that
 * controller itself, because stopAll only covers activities opened through open.
 */
package com.galnolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Job 18: the tablet screen with embedded notifications, account and settings as dialogs. */
public class TabletTest extends TestBase {
	private static void tap(DialogFragment dialog, int... ids) {
		for (int id : ids) dialog.getView().findViewById(id).performClick();
		idle();
	}

	@Test
	public void accountSettingsAndPickerOpenAsDialogs() throws Exception {
		ds.setPref("c2dm_id", "device-1");
		ds.setPref("notes_panel_run", true);
		ds.updateRegistration(new JSONObject().put("appKey", "k1").put("appName", "Alpha").put("enabled", true));
		TabletActivity screen = open(TabletActivity.class, null);
		FragmentManager fm = screen.getSupportFragmentManager();
		// Finding notify_list proves the embedded notifications fragment has built its view.
		assertNotNull(fm.findFragmentById(R.id.notifications_fragment).getView().findViewById(R.id.notify_list));

		screen.findViewById(R.id.account_button).performClick();
		idle();
		DialogFragment account = (DialogFragment) fm.findFragmentByTag("unused");
		assertTrue(account.getDialog().isShowing());
		// One enabled registration is shown as "1 subscription".
		assertEquals("1 subscription", ((TextView) account.getView().findViewById(R.id.subscription_count)).getText().toString());
		tap(account, R.id.settings_button);
		DialogFragment settings = (DialogFragment) fm.findFragmentByTag("unused");
		assertTrue(settings instanceof SettingsFragment);

		tap(settings, R.id.quiet_end_time);
		// Entering 6, 3 and 0, then am, then OK sets the end of quiet time to 6:30 am.
		tap((DialogFragment) fm.findFragmentByTag("timepicker"), R.id.digit_6, R.id.digit_3, R.id.digit_0, R.id.digit_am, R.id.ok_button);
		View end = settings.getView().findViewById(R.id.quiet_end_time);
		assertEquals("6:30 am", ((TextView) end).getText().toString());
		// The time is shown as "6:30 am" but stored as "6:30".
		assertEquals("6:30", ds.getPrefString("quiet_time_end"));

		tap(settings, R.id.back_button);
		tap(account, R.id.back_button);
		// The back button in each dialog removes it, so neither fragment stays added.
		assertFalse(account.isAdded());
		assertFalse(settings.isAdded());
	}

	@Test
	public void settingsRestoredAfterARotationTakeThePickersTime() throws Exception {
		ds.setPref("c2dm_id", "device-1");
		ds.setPref("notes_panel_run", true);
		ActivityController<TabletActivity> controller = Robolectric.buildActivity(TabletActivity.class).setup();
		controller.get().findViewById(R.id.account_button).performClick();
		idle();
		tap((DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("unused"), R.id.settings_button);
		// recreate rebuilds the activity as a rotation would, and the restored settings dialog
		// must still save the picker's time.
		controller.recreate();
		idle();
		FragmentManager fm = controller.get().getSupportFragmentManager();
		tap((DialogFragment) fm.findFragmentByTag("unused"), R.id.quiet_end_time);
		tap((DialogFragment) fm.findFragmentByTag("timepicker"), R.id.digit_6, R.id.digit_3, R.id.digit_0, R.id.digit_am, R.id.ok_button);
		assertEquals("6:30", ds.getPrefString("quiet_time_end"));
		controller.pause().stop();
	}

	@Test
	@Config(qualifiers = "large")
	public void largeScreensEnableTheTabletLauncher() {
		// The large-screen qualifier makes the isTablet resource true.
		assertTrue(app.getResources().getBoolean(R.bool.isTablet));
	}
}
