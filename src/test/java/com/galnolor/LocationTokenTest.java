/*
 * Tests GeolocationReporter and C2DMRegisterService by delivering their intents directly.
 * locationManager gives the network provider a fixed last location, registrations stores one
 * registration per location mode under the keys k0, k1 and so on, and the requests that reach the
 * test server show what was reported. The update interval is read from the shadowed
 * LocationManager's requests, and the push id test follows the device id from old to new.
 */
package com.galnolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

/** Jobs 15 and 16: location reports and the push id change. */
public class LocationTokenTest extends TestBase {
	private LocationManager locationManager() {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The network provider is enabled and given a last known location of 51.5, -0.25, which
		// the expected request path repeats.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(51.5);
		here.setLongitude(-0.25);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
		return lm;
	}

	private void registrations(String... modes) throws Exception {
		ds.setPref("c2dm_id", "device-1");
		for (int i = 0; i < modes.length; i++) {
			// The key is k plus the index, so modes[0] goes to k0.
			ds.updateRegistration(new JSONObject().put("appKey", "k" + i).put("appName", "App " + i).put("enabled", true).put("location_mode", modes[i]));
		}
	}

	private void report(String action) throws Exception {
		deliver(new Intent(app, GeolocationReporter.class).putExtra("action", action));
	}

	/**
	 * A count of zero cannot be waited for, so this pauses 300 ms for any pending request and then
	 * counts.
	 */
	private long locationReports() throws Exception {
		Thread.sleep(300);
		return server.requests().stream().filter(r -> r.startsWith("/api/device/location")).count();
	}

	@Test
	public void strongestModeReportsAndFollows() throws Exception {
		LocationManager lm = locationManager();
		registrations("FOLLOW_LIGHT", "CHECK_IN", "none");
		report("resume");
		// With FOLLOW_LIGHT, CHECK_IN and none stored, the interval requested is the FOLLOW_LIGHT
		// one.
		waitFor(() -> server.requests().contains("/api/device/location?deviceID=device-1&appPrefix=galnolor&lat=51.5&lon=-0.25"));
		assertEquals(GeolocationReporter.UPDATE_MSEC_MODE_FOLLOW_LIGHT,
				shadowOf(lm).getLocationRequests(LocationManager.NETWORK_PROVIDER).get(0).getIntervalMillis());

		ds.updateRegistration(new JSONObject().put("appKey", "k9").put("appName", "Follower").put("enabled", true).put("location_mode", "FOLLOW"));
		// Once a FOLLOW registration is added, a "change" report switches the interval to the
		// FOLLOW one.
		report("change");
		assertEquals(GeolocationReporter.UPDATE_MSEC_MODE_FOLLOW,
				shadowOf(lm).getLocationRequests(LocationManager.NETWORK_PROVIDER).get(0).getIntervalMillis());
	}

	@Test
	public void bootStartsTheReporterWhichSkipsCheckIn() throws Exception {
		locationManager();
		registrations("CHECK_IN");
		// Cleared so that the next started service is the one the boot broadcast starts.
		shadowOf(app).clearStartedServices();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals("boot", start.getStringExtra("action"));
		deliver(start);
		// A boot with only CHECK_IN stored sends no location, while the resume below does send
		// one.
		assertEquals(0, locationReports());

		// switched off in the settings, nothing reports either
		ds.setPref("location_disabled", true);
		// With location_disabled set, a resume sends nothing; once it is cleared, one report
		// arrives.
		report("resume");
		assertEquals(0, locationReports());
		ds.setPref("location_disabled", false);
		report("resume");
		assertEquals(1, locationReports());
	}

	@Test
	public void newPushIdMovesTheRegistrations() throws Exception {
		server.addApp("k1", "Alpha", null, "none");
		ds.setPref("c2dm_id", "old-id");
		registerOnServer("k1");
		// Without REG_ID_EXTRA the service keeps the stored id.
		deliver(new Intent(app, C2DMRegisterService.class));
		assertEquals("old-id", App.getDeviceID());

		deliver(new Intent(app, C2DMRegisterService.class).putExtra(C2DMRegisterService.REG_ID_EXTRA, "new-id"));
		assertEquals("new-id", App.getDeviceID());
		// One request carries both the new token and the old token.
		waitFor(() -> server.requests().contains("/api/device/tokenchanged?newToken=new-id&oldToken=old-id"));
		open(GalnoLorActivity.class, null);
		waitFor(() -> ds.getReg("k1") != null);
		assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("/api/device/registrations?deviceID=new-id")));
		// After the first request that names old-id is skipped, no other request may carry it.
		assertEquals(Arrays.asList(), server.requests().stream().filter(r -> r.contains("deviceID=old-id&")).skip(1).toList());
	}
}
