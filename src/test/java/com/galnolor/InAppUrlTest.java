/*
 * With handle_notification_urls_in_webview answered as "true", follows the tap intent of a pushed
 * note. The intent goes to AlertListener, which starts GalnoLorActivity with the note's url in
 * EXTRA_URL and marks the note read.
 */
package com.galnolor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.galnolor.data.AlertListener;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** Job 8 with handle_notification_urls_in_webview "true": the note's page opens in the app. */
@Config(shadows = FlagShadow.InAppUrls.class)
public class InAppUrlTest extends TestBase {
	@Test
	public void tapOpensTheUrlInTheApp() throws Exception {
		// The tap intent is the one saved inside the notification's content PendingIntent.
		Intent tap = shadowOf(pushPayload().contentIntent).getSavedIntent();
		assertEquals(AlertListener.class.getName(), tap.getComponent().getClassName());
		deliver(tap);
		Intent launch = shadowOf(app).getNextStartedActivity();
		assertEquals(GalnoLorActivity.class.getName(), launch.getComponent().getClassName());
		assertEquals("http://site.example/sale", launch.getStringExtra(GalnoLorActivity.EXTRA_URL));
		assertEquals("true", ds.getNotificationValue(0, "read"));
	}
}
