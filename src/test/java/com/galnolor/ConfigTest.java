/*
 * Opens ConfigActivity with a stored push id and checks its two paths. When unconfigured, a
 * foreground panel hides after three seconds of looper time, and the go button opens the install
 * page in the browser and finishes the activity. With config_key set, it starts GalnoLorActivity
 * and finishes at once.
 */
package com.galnolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** Job 2: the Config screen. */
public class ConfigTest extends TestBase {
	@Test
	public void foregroundSlidesAwayAndGoOpensInstallPage() throws Exception {
		ds.setPref("c2dm_id", "device-1");
		Activity config = open(ConfigActivity.class, null);
		// With config_key unset, opening the screen starts no activity.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(View.VISIBLE, config.findViewById(R.id.config_foreground).getVisibility());
		// Advancing the main looper clock by three seconds lets the timed hide run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(View.GONE, config.findViewById(R.id.config_foreground).getVisibility());
		// simple_config stays hidden, as no FlagShadow subclass is configured here to set
		// simplified_subscription.
		assertEquals(View.GONE, config.findViewById(R.id.simple_config).getVisibility());

		config.findViewById(R.id.config_go_button).performClick();
		Intent browser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The browser gets the installed page with a time query.
		assertTrue(browser.getDataString().contains("/api/device/installed?time="));
		assertTrue(config.isFinishing());
	}

	@Test
	public void configuredGoesToNotifications() throws Exception {
		ds.setPref("c2dm_id", "device-1");
		ds.setPref("config_key", true);
		Activity config = open(ConfigActivity.class, null);
		assertEquals(GalnoLorActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(config.isFinishing());
	}
}
