/*
 * Runs the Config screen with the FlagShadow.SimpleConfig shadow and a stored push id, and checks
 * that it shows its simple view, opens the installed page by itself within two seconds, and
 * finishes.
 */
package com.galnolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** Job 2 with simplified_subscription "yes": the Config screen goes on by itself. */
@Config(shadows = FlagShadow.SimpleConfig.class)
public class SimpleConfigTest extends TestBase {
	@Test
	public void simpleConfigGoesOnByItself() throws Exception {
		ds.setPref("c2dm_id", "device-1");
		Activity config = open(ConfigActivity.class, null);
		assertEquals(View.VISIBLE, config.findViewById(R.id.simple_config).getVisibility());
		// Advances the main looper's clock by two seconds, which runs everything posted with a
		// delay up to then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(shadowOf(app).getNextStartedActivity().getDataString().contains("/api/device/installed?time="));
		assertTrue(config.isFinishing());
	}
}
