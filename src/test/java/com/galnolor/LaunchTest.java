package com.galnolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

import org.junit.Test;

/** The start: the host creates App, opens the launcher and delivers the push-service answers. */
public class LaunchTest extends TestBase {
	@Test
	public void startRegistersForPushAndEndsOnConfig() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
		// The manifest must offer exactly one launcher activity, and it must be GalnoLorActivity.
		assertEquals(1, launchers.size());
		Class<?> launcher = Class.forName(launchers.get(0).activityInfo.name);
		assertEquals(GalnoLorActivity.class, launcher);

		// without a push id the launcher hands over to configuration and finishes
		Activity first = open(launcher.asSubclass(Activity.class), main);
		assertTrue(first.isFinishing());
		assertEquals(ConfigActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// unregister, location reporter, register, then the new id reaches C2DMRegisterService
		deliverServices(4);
		String id = ds.getPrefString("c2dm_id");
		assertNotNull(id);
		// App.getDeviceID gives the same id that was stored as c2dm_id.
		assertEquals(id, App.getDeviceID());

		// Opens the ConfigActivity the launcher started earlier.
		Activity screen = openStarted();
		assertTrue(screen instanceof ConfigActivity);
		assertNotNull(screen.findViewById(R.id.config_go_button));
	}
}
