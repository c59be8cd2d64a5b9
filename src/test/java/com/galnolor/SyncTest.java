/*
 * Checks pulling notes from the server. sync() asks the app to sync and waits until its handler
 * has been called exactly once. The notes are stored newest first, and none is posted to the
 * notification manager. The second test leaves a refused registration in the queue and waits for
 * HouseKeeper to register it and fetch its note with no call from the test.
 */
package com.galnolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;

/** Job 6 and HouseKeeper: server notes are added without system alerts, once each. */
public class SyncTest extends TestBase {
	@Test
	public void syncAddsNewNotesOnceWithoutAlerts() throws Exception {
		ds.setPref("c2dm_id", "device-1");
		server.addApp("k1", "Alpha", null, "none");
		registerOnServer("k1");
		long first = server.sendNote("k1", "First", "http://site.example/1");
		// The short sleep gives the two notes different times, so "second" is the newer one and
		// comes back at index 0.
		Thread.sleep(5);
		long second = server.sendNote("k1", "Second", "http://site.example/2");
		open(GalnoLorActivity.class, null);

		sync();
		assertEquals(2, ds.getNotificationCount());
		assertEquals(second, ds.getNotificationID(0));
		assertEquals("First", ds.getNotificationValue(1, "alert"));
		assertEquals("Alpha", ds.getNotificationValue(1, "ar_app_name"));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// An empty shadow notification manager shows that the sync posted no system alerts.
		assertEquals(0, shadowOf(nm).size());

		// the whole list again: duplicates are skipped, and so is a deleted note
		ds.deleteNotification(first);
		// Clearing the last sync time makes the next sync fetch the whole list again, including
		// the deleted note.
		ds.setPref("last_notify_sync", (String) null);
		sync();
		assertEquals(1, ds.getNotificationCount());
		assertEquals(second, ds.getNotificationID(0));
	}

	private void sync() throws Exception {
		int[] done = new int[1];
		app.syncNotifications(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				done[0]++;
			}
		});
		// The counter is written on the main looper, which waitFor idles, so the poll sees the
		// callback.
		waitFor(() -> done[0] == 1);
	}

	@Test
	public void houseKeeperRetriesQueuedRegistrationsThenSyncsNotes() throws Exception {
		ds.setPref("c2dm_id", "device-1");
		// The "late" app is not on the server yet, so this registration is refused and queued.
		open(FilterActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("galnolor://register?appKey=late")));
		waitFor(() -> ds.getPrefString("bkg_reg_list") != null);

		// the server learns of the app and sends it a note; HouseKeeper's next pass registers and syncs
		server.addApp("late", "Late", null, "none");
		server.sendNote("late", "Hello", "http://site.example/hello");
		// The wait is 40 seconds rather than the default 10, because the retry comes from
		// HouseKeeper's own pass rather than from the test.
		waitFor(() -> ds.getNotificationCount() == 1, 40000);
		assertEquals("Late", ds.getReg("late").getString("appName"));
		// The queue preference ends removed, not holding an empty list.
		assertNull(ds.getPrefString("bkg_reg_list"));
	}
}
