/*
 * Checks the main screen with the FlagShadow.Tabs shadow. It covers the web panel loaded from
 * PANEL with the enabled tags, the tab row switching between the web container and the
 * notifications list, and the badge counting unread notes. It also covers how the WebViewClient
 * sorts links, back navigation, the location prompt, and a destroyed screen ignoring new notes.
 * Each test stores a push id first. Three tests also store auto_login_done;
 * listedLinksGoToTheBrowserAndRegisterLinksChangeTags instead waits for the screen to set it.
 */
package com.galnolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 17 with notify_panel_tabs "yes": the web panel, the notifications tab and its badge, and panel links. */
@Config(shadows = FlagShadow.Tabs.class)
public class TabsTest extends TestBase {
	/**
	 * The panel address that the loaded URLs are compared against.
	 */
	private static final String PANEL = "https://push.example/panel";

	@Test
	public void panelShowsEnabledTagsAndTheBadgeCountsUnread() throws Exception {
		ds.setPref("c2dm_id", "device-1");
		ds.setPref("auto_login_done", true);
		ds.updateRegistrationTagsSet(new JSONObject().put("appKey", "k1").put("enabled", true), Arrays.asList("news", "a b"));
		GalnoLorActivity screen = open(GalnoLorActivity.class, null);
		WebView web = (WebView) screen.findViewById(R.id.webview);
		// Each enabled tag becomes a repeated tag parameter, with spaces encoded as "+", so "a b"
		// becomes "a+b".
		assertEquals(PANEL + "?tag=news&tag=a+b", shadowOf(web).getLastLoadedUrl());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.tabs_row).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.main_view).getVisibility());

		// Two notes with different ar_note ids, both unread, so the badge should read 2.
		ds.addNotification(new JSONObject().put("ar_note", 1).put("ar_app_name", "A").put("alert", "x").put("url", "u")
				.put("ar_app_key", "k1").put("ar_timestamp", System.currentTimeMillis()).toString(), true);
		ds.addNotification(new JSONObject().put("ar_note", 2).put("ar_app_name", "A").put("alert", "y").put("url", "u")
				.put("ar_app_key", "k1").put("ar_timestamp", System.currentTimeMillis()).toString(), true);
		// Idling runs the badge update posted to the main looper.
		idle();
		assertEquals("2", ((TextView) screen.findViewById(R.id.right_button_number)).getText().toString());

		screen.findViewById(R.id.right_tab_button).performClick();
		idle();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.main_view).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.webview_container).getVisibility());
		screen.findViewById(R.id.left_tab_button).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.webview_container).getVisibility());
	}

	@Test
	public void listedLinksGoToTheBrowserAndRegisterLinksChangeTags() throws Exception {
		ds.setPref("c2dm_id", "device-1");
		server.addApp("k1", "Alpha", null, "none");
		ds.updateRegistrationTagsSet(new JSONObject().put("appKey", "k1").put("enabled", true), Arrays.asList("news"));
		GalnoLorActivity screen = open(GalnoLorActivity.class, null);
		waitFor(() -> ds.getPrefBoolean("auto_login_done", false));
		WebView web = (WebView) screen.findViewById(R.id.webview);
		WebViewClient client = shadowOf(web).getWebViewClient();

		// The facebook link is handed to an activity outside the app, while the push.example link
		// loads in the same WebView. The client returns true for both, so it does the loading
		// itself.
		assertTrue(client.shouldOverrideUrlLoading(web, "https://m.facebook.com/page"));
		assertEquals("https://m.facebook.com/page", shadowOf(app).getNextStartedActivity().getDataString());
		assertTrue(client.shouldOverrideUrlLoading(web, "https://push.example/other"));
		assertEquals("https://push.example/other", shadowOf(web).getLastLoadedUrl());

		// The link adds "sport" and removes "news", reloads the panel with the new tags, and sends
		// the whole set to the server with tag_mode=SET.
		assertTrue(client.shouldOverrideUrlLoading(web, "galnolor://register?add_tag=sport&remove_tag=news"));
		assertEquals(Arrays.asList("sport"), ds.getEnabledRegistrationTags("k1"));
		assertEquals(PANEL + "?tag=sport", shadowOf(web).getLastLoadedUrl());
		waitFor(() -> server.requests().stream().anyMatch(r -> r.startsWith("/api/device/register?appKey=k1&tag_mode=SET&tag=sport")));
	}

	@Test
	public void backSkipsTheListedPages() throws Exception {
		ds.setPref("c2dm_id", "device-1");
		ds.setPref("auto_login_done", true);
		GalnoLorActivity screen = open(GalnoLorActivity.class, null);
		WebView web = (WebView) screen.findViewById(R.id.webview);
		shadowOf(web).pushEntryToHistory(PANEL);
		shadowOf(web).pushEntryToHistory("https://launch.galnolor.com/step");
		shadowOf(web).pushEntryToHistory("https://push.example/article");
		// History is panel, launch step, article. Back from the article passes over the listed
		// launch page and lands on the panel, and the screen stays open.
		screen.onBackPressed();
		assertEquals(PANEL, web.getUrl());
		assertFalse(screen.isFinishing());

		// with only listed pages before it, back stops at the first of them
		web.clearHistory();
		shadowOf(web).pushEntryToHistory("https://launch.galnolor.com/start");
		shadowOf(web).pushEntryToHistory("https://push.example/article");
		screen.onBackPressed();
		// With only a listed page before the article, back stops on that page instead of passing
		// it.
		assertEquals("https://launch.galnolor.com/start", web.getUrl());
	}

	@Test
	public void pagesAskForTheLocationAndAClosedScreenHearsNoMoreNotes() throws Exception {
		ds.setPref("c2dm_id", "device-1");
		ds.setPref("auto_login_done", true);
		ActivityController<GalnoLorActivity> controller = Robolectric.buildActivity(GalnoLorActivity.class).setup();
		WebView web = (WebView) controller.get().findViewById(R.id.webview);
		List<Boolean> answers = new ArrayList<>();
		// The callback records the allow flag. Nothing is recorded until the dialog is answered.
		shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://site.example", (origin, allow, retain) -> answers.add(allow));
		assertTrue(answers.isEmpty());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The negative button denies the location, so the answer recorded is false.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(Arrays.asList(false), answers);

		// The badge view is kept before the activity is destroyed so that it can be read
		// afterwards.
		TextView badge = (TextView) controller.get().findViewById(R.id.right_button_number);
		controller.pause().stop().destroy();
		ds.addNotification(new JSONObject().put("ar_note", 1).put("ar_app_name", "A").put("alert", "x").put("url", "u")
				.put("ar_app_key", "k1").put("ar_timestamp", System.currentTimeMillis()).toString(), true);
		idle();
		// The badge stays empty, showing that the destroyed screen no longer reacts to added
		// notes.
		assertEquals("", badge.getText().toString());
	}
}
