/*
 * Drives push messages through the app and checks the results: the stored note, the system
 * notification posted under id 501, its sound or vibration, the toast, and what tapping or
 * clearing that notification does. Each test goes through push or pushPayload. These hand the
 * message to C2DMReceiver, deliver the one service start it asks for, and return notification 501
 * from the shadow notification manager. Preferences set beforehand, such as quiet hours, shape the
 * notification that the next push builds, so they must be set before that push.
 */
package com.galnolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Jobs 7 and 8: a push message becomes a stored note, a system notification and a toast. */
public class PushTest extends TestBase {
	@Test
	public void payloadIsStoredAlertedWithItsSoundAndToasted() throws Exception {
		Notification n = pushPayload();
		assertEquals("Sale today", ds.getNotificationValue(ds.getNotification(501), "alert"));
		// pushPayload sends the sound name "Gong", and the asserted URI shows that it maps to the
		// gong raw resource of this package.
		assertEquals(Uri.parse("android.resource://com.galnolor/" + R.raw.gong), n.sound);
		// The toast text joins the app name and the alert with a newline.
		assertEquals("Alpha\nSale today", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void gcmExtrasWithUnknownSoundUseTheDefaultSound() throws Exception {
		// The fields arrive as separate intent extras rather than as one JSON payload, but the
		// timestamp is still a JSON object holding "time".
		Notification n = push(new Intent().putExtra("ar_app_name", "Alpha").putExtra("alert", "Hi")
				.putExtra("ar_note", "501").putExtra("ar_timestamp", "{\"time\":" + System.currentTimeMillis() + "}")
				.putExtra("ar_app_key", "k1").putExtra("url", "http://site.example/hi").putExtra("sound", "nosuch"));
		// Index 0 is the newest stored note, which is the one just pushed.
		assertEquals("Hi", ds.getNotificationValue(0, "alert"));
		// A sound name with no matching resource leaves sound unset and sets the default-sound
		// flag instead.
		assertNull(n.sound);
		assertTrue((n.defaults & Notification.DEFAULT_SOUND) != 0);
	}

	@Test
	public void payloadWithoutApsIsDropped() throws Exception {
		ds.setPref("c2dm_id", "device-1");
		shadowOf(app).clearStartedServices();
		// The payload has no "aps" object, so nothing may be stored or started.
		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").setClassName(app, C2DMReceiver.class.getName())
				.putExtra("payload", "{\"alert\":\"no aps\"}"));
		// The sleep gives any worker thread time to start a service before the checks that none
		// was started and no note was stored.
		Thread.sleep(300);
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(0, ds.getNotificationCount());
	}

	@Test
	public void quietHoursAndSilentRingerMuteTheSound() throws Exception {
		SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm");
		long now = System.currentTimeMillis();
		ds.setPref("quiet_time_enabled", true);
		// These hours run from one hour ago to one hour ahead, so now falls inside quiet time. For
		// example, at 14:20 the start is 13:20 and the end is 15:20.
		ds.setPref("quiet_time_start", hhmm.format(new Date(now - 3600000)));
		ds.setPref("quiet_time_end", hhmm.format(new Date(now + 3600000)));
		assertNull(pushPayload().sound);

		// the same hours the other way round leave now outside them
		ds.setPref("quiet_time_start", hhmm.format(new Date(now + 3600000)));
		// Swapped at 14:20, the window runs from 15:20 round to 13:20, which leaves 14:20 outside
		// it.
		ds.setPref("quiet_time_end", hhmm.format(new Date(now - 3600000)));
		// Note 501 is pushed again, so the stored note and the dead_notifications_key preference
		// are cleared first, putting the store back as it was before the first push.
		ds.deleteNotification(501);
		ds.setPref("dead_notifications_key", (String) null);
		assertNotNull(pushPayload().sound);

		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		ds.deleteNotification(501);
		ds.setPref("dead_notifications_key", (String) null);
		Notification n = pushPayload();
		// Outside quiet hours but with the ringer on vibrate, the sound is still muted and
		// vibration is requested instead.
		assertNull(n.sound);
		assertTrue((n.defaults & Notification.DEFAULT_VIBRATE) != 0);
	}

	@Test
	public void tapOpensTheUrlAndClearingMarksRead() throws Exception {
		Notification n = pushPayload();
		// deliver starts the content intent's saved intent as a service, which is how the tap
		// reaches the app here.
		deliver(shadowOf(n.contentIntent).getSavedIntent());
		Intent browser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://site.example/sale", browser.getDataString());
		// Tapping marks the newest note read and cancels notification 501.
		assertEquals("true", ds.getNotificationValue(0, "read"));
		assertNull(shadowOf(manager()).getNotification(501));

		// The note is made unread again so that the delete intent's own marking can be seen.
		ds.setNotificationRead(501, false);
		PendingIntent clear = n.deleteIntent;
		deliver(shadowOf(clear).getSavedIntent());
		assertEquals("true", ds.getNotificationValue(0, "read"));
		// Clearing only marks the note read; it starts no activity.
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
