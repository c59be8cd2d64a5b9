/*
 * Runs GalnoLorActivity with the auto_register_appkey string answered as k1 through
 * FlagShadow.AutoRegister. Counting register requests for k1 shows that a successful registration
 * is not repeated on the next start, while a refusal shows a dialog and leaves auto_login_done
 * unset.
 */
package com.galnolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 21 with auto_register_appkey set: the app registers with that app once. */
@Config(shadows = FlagShadow.AutoRegister.class)
public class AutoRegisterTest extends TestBase {
	/**
	 * Counts only those register requests that name k1 and carry the galnolor app prefix.
	 */
	private long registerRequests() {
		return server.requests().stream().filter(r -> r.startsWith("/api/device/register?appKey=k1&appPrefix=galnolor")).count();
	}

	@Test
	public void registersOnceThenRemembers() throws Exception {
		ds.setPref("c2dm_id", "device-1");
		server.addApp("k1", "Alpha", null, "none");
		open(GalnoLorActivity.class, null);
		waitFor(() -> ds.getPrefBoolean("auto_login_done", false));
		assertEquals("Alpha", ds.getReg("k1").getString("appName"));

		open(GalnoLorActivity.class, null);
		// The pause and the idle give a second registration time to reach the server before the
		// count.
		Thread.sleep(300);
		idle();
		assertEquals(1, registerRequests());
	}

	@Test
	public void refusalLeavesItToTheNextStart() throws Exception {
		ds.setPref("c2dm_id", "device-1");
		open(GalnoLorActivity.class, null);
		// Unlike the first test, no app k1 is added to the server here, and the test expects a
		// Subscription Problem dialog.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Subscription Problem", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertFalse(ds.getPrefBoolean("auto_login_done", false));
		assertEquals(1, registerRequests());
	}
}
