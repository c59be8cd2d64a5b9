/*
 * Drives the notifications list of GalnoLorActivity with notes stored through addNote. The tests
 * check row contents, taps, select mode, favourites, the survey row, the first-run welcome notes
 * and remote images loaded by ImageViewPlus. openScreen stores a push id and notes_panel_run
 * before opening, and row idles and repopulates the list before each read, so a row reflects the
 * latest stored state. The image tests serve bytes from the test server or from their own
 * HttpServer and read each view's bitmap through bitmap.
 */
package com.galnolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;

/** Jobs 9, 10, 11, 19 and 20: the notifications screen, favourites, surveys, welcome notes and images. */
public class NotificationsScreenTest extends TestBase {
	private GalnoLorActivity screen;

	/**
	 * extra is raw JSON members, possibly empty, wrapped in braces; the key is the app name in
	 * lower case, and the url ends in the note id.
	 */
	private void addNote(long id, String app, String alert, long age, String extra) throws Exception {
		JSONObject note = new JSONObject("{" + extra + "}").put("ar_note", id).put("ar_app_name", app).put("alert", alert)
				.put("ar_app_key", app.toLowerCase()).put("url", "http://site.example/" + id)
				.put("ar_timestamp", System.currentTimeMillis() - age);
		ds.addNotification(note.toString(), true);
	}

	private ListView openScreen() {
		ds.setPref("c2dm_id", "device-1");
		ds.setPref("notes_panel_run", true);
		screen = open(GalnoLorActivity.class, null);
		ListView list = (ListView) screen.findViewById(R.id.notify_list);
		// The list is populated at once so its rows can be read.
		shadowOf(list).populateItems();
		return list;
	}

	private View row(ListView list, int pos) {
		idle();
		shadowOf(list).populateItems();
		return list.getChildAt(pos);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void rowsShowNotesAndTapReadsAndOpens() throws Exception {
		// Note 11 is two hours old, with info "true" and a body; note 12 is three days old, so
		// note 11 is row 0.
		addNote(11, "Alpha", "One", 2 * 3600000L, "\"info\":\"true\",\"body\":\"Body text\"");
		addNote(12, "Beta", "Two", 3 * 86400000L, "");
		ListView list = openScreen();
		assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.main_view).isResumed());
		View first = row(list, 0);
		assertEquals("Alpha", text(first, R.id.notify_title));
		assertEquals("One", text(first, R.id.notify_message));
		assertEquals("2 hours ago", text(first, R.id.notify_time));
		assertEquals(View.VISIBLE, first.findViewById(R.id.text_only).getVisibility());
		assertEquals("Body text", text(first, R.id.notify_body_text));
		View second = row(list, 1);
		assertEquals("3 days ago", text(second, R.id.notify_time));
		assertEquals(View.GONE, second.findViewById(R.id.text_only).getVisibility());
		// The unread note that opens a page has no overlay background yet.
		assertNull(second.findViewById(R.id.notify_overlay).getBackground());

		// a text-only note is read in place; the other opens its page and gets the read shading
		list.performItemClick(first, 0, 0);
		// Tapping the text-only row starts no activity.
		assertNull(shadowOf(app).getNextStartedActivity());
		list.performItemClick(second, 1, 1);
		assertEquals("http://site.example/12", shadowOf(app).getNextStartedActivity().getDataString());
		// Both taps marked their notes read.
		assertEquals(0, ds.getNotificationsUnreadCount());
		assertNotNull(row(list, 1).findViewById(R.id.notify_overlay).getBackground());
	}

	@Test
	public void selectModeDeletesAllAndShowsTheEmptyBackground() throws Exception {
		addNote(11, "Alpha", "One", 1000, "");
		addNote(12, "Beta", "Two", 2000, "");
		ListView list = openScreen();
		View buttons = screen.findViewById(R.id.notify_button_row);
		assertEquals(View.GONE, screen.findViewById(R.id.empty_bkg).getVisibility());

		// The menu key enters select mode and shows the button row; done leaves it.
		screen.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals(View.VISIBLE, buttons.getVisibility());
		screen.findViewById(R.id.done_button).performClick();
		assertEquals(View.GONE, buttons.getVisibility());

		// A long click on row 1 enters select mode with only that row shaded.
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, 1), 1, 1);
		assertEquals(View.VISIBLE, buttons.getVisibility());
		assertNotNull(row(list, 1).findViewById(R.id.notify_overlay).getBackground());
		assertNull(row(list, 0).findViewById(R.id.notify_overlay).getBackground());
		screen.findViewById(R.id.select_all_button).performClick();
		screen.findViewById(R.id.delete_button).performClick();
		idle();
		assertEquals(0, ds.getNotificationCount());
		assertEquals(View.GONE, buttons.getVisibility());
		// With no notes left, the empty background shows and select mode has ended.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.empty_bkg).getVisibility());
	}

	@Test
	public void aHundredAndOneStarredNotesAllShow() throws Exception {
		for (long id = 1; id <= 101; id++) {
			// Each id is starred before it is added; its age is id seconds, so note 1 is the
			// newest and note 101 sits at index 100.
			ds.changeFavoritesList(id, true);
			addNote(id, "Alpha", "Note " + id, id * 1000, "");
		}
		ListView list = openScreen();
		// All 101 are kept, well past the 52 left in DatastoreTest's purge test.
		assertEquals(101, ds.getNotificationCount());
		// Row 100 is built through getView directly, since getChildAt only reaches the children
		// that were laid out.
		assertEquals("Note 101", text(list.getAdapter().getView(100, null, list), R.id.notify_message));
	}

	@Test
	public void starredNotesShowOnTheFavouritesScreen() throws Exception {
		addNote(11, "Alpha", "One", 1000, "");
		addNote(12, "Beta", "Two", 2000, "");
		ListView list = openScreen();
		// Row 1 is note 12, the older of the two.
		row(list, 1).findViewById(R.id.note_favorite_button).performClick();
		assertTrue(ds.isOnFavoritesList(12));
		screen.findViewById(R.id.favorites_button).performClick();
		idle();
		ListView favourites = (ListView) screen.findViewById(R.id.notify_list);
		// The footer rows are subtracted so that only notes are counted.
		assertEquals(1, favourites.getAdapter().getCount() - favourites.getFooterViewsCount());
		assertEquals("Two", text(row(favourites, 0), R.id.notify_message));

		// the star toggles off again, then back returns to all notes
		row(favourites, 0).findViewById(R.id.note_favorite_button).performClick();
		assertTrue(!ds.isOnFavoritesList(12));
		screen.findViewById(R.id.back_button).performClick();
		idle();
		// The all-notes list has one footer, so its count less one gives the two notes.
		assertEquals(2, ((ListView) screen.findViewById(R.id.notify_list)).getAdapter().getCount() - 1);
	}

	@Test
	public void twentiethNoteAsksTheSurvey() throws Exception {
		server.addApp("k0", "Other", null, "none");
		server.addApp("alpha", "Alpha", null, "none");
		// Ages of 100000 - i ms make note 120 the newest, so it is row 0; each note carries
		// ar_webreg 7.
		for (int i = 1; i <= 20; i++) addNote(100 + i, "Alpha", "Note " + i, 100000 - i, "\"ar_webreg\":7");
		assertTrue(ds.isOnSurveyList(120));
		assertTrue(!ds.isOnSurveyList(119));
		ListView list = openScreen();
		View survey = row(list, 0).findViewById(R.id.notify_survey);
		assertEquals(View.VISIBLE, survey.getVisibility());
		assertEquals(View.GONE, row(list, 1).findViewById(R.id.notify_survey).getVisibility());
		row(list, 0).findViewById(R.id.notify_survey_love).performClick();
		// The request path names the note id 120 and the ar_webreg value 7.
		waitFor(() -> server.requests().contains("/api/device/survey/120/7?response=LOVE_IT"));
		// The survey row hides once it is answered.
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.notify_survey).getVisibility());
	}

	@Test
	public void firstRunQueuesTheWelcomeNotesOnce() throws Exception {
		ds.setPref("c2dm_id", "device-1");
		open(GalnoLorActivity.class, null);
		// Four seconds of looper time pass before the notes are counted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(2, ds.getNotificationCount());
		// Index 0 holds the second welcome message and index 1 the first.
		assertEquals(app.getString(R.string.first_time_message_2), ds.getNotificationValue(0, "alert"));
		assertEquals(app.getString(R.string.first_time_message_1_url), ds.getNotificationValue(1, "url"));
		assertTrue(ds.getPrefBoolean("notes_panel_run", false));
		// No system notification is posted for the welcome notes.
		assertEquals(0, shadowOf(manager()).size());

		// A second open adds no more notes.
		open(GalnoLorActivity.class, null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(2, ds.getNotificationCount());
	}

	@Test
	public void remoteImageLoadsIntoTheRow() throws Exception {
		// The placeholder PNG from the app's resources is served as a real image.
		byte[] logo = Files.readAllBytes(Paths.get("src/main/res/drawable/image_place_holder.png"));
		server.addApp("k1", "Alpha", logo, "none");
		addNote(11, "Alpha", "One", 1000, "\"imageURL\":\"" + server.baseUrl() + "api/device/logo?appKey=k1\"");
		// Note 12 asks for the logo of appKey=none, for which no app was added.
		addNote(12, "Beta", "Two", 2000, "\"imageURL\":\"" + server.baseUrl() + "api/device/logo?appKey=none\"");
		ListView list = openScreen();
		ImageViewPlus image = (ImageViewPlus) row(list, 0).findViewById(R.id.notify_image);
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.notify_image_container).getVisibility());
		waitFor(() -> bitmap(image) != null);
		// The loaded bitmap is as wide as the view.
		assertEquals(image.getWidth(), bitmap(image).getWidth());
		// The pause gives the second row's load time to finish before it is checked to be empty.
		Thread.sleep(200);
		assertNull(bitmap((ImageViewPlus) row(list, 1).findViewById(R.id.notify_image)));
	}

	@Test
	public void imagesAreCachedUnderTheirOwnUrlsAndTheOldestLeave() throws Exception {
		byte[] logo = Files.readAllBytes(Paths.get("src/main/res/drawable/image_place_holder.png"));
		server.addApp("k1", "Alpha", logo, "none");
		// asked signals that the slow server got a request; answer holds the response back until
		// it is released.
		CountDownLatch asked = new CountDownLatch(1);
		CountDownLatch answer = new CountDownLatch(1);
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		slow.createContext("/", x -> {
			asked.countDown();
			try { answer.await(); } catch (InterruptedException e) { }
			x.sendResponseHeaders(200, logo.length);
			x.getResponseBody().write(logo);
			x.close();
		});
		slow.start();
		String slowUrl = "http://127.0.0.1:" + slow.getAddress().getPort() + "/slow";
		ImageViewPlus image = new ImageViewPlus(app);
		// A 40 by 40 layout gives the view a size.
		image.layout(0, 0, 40, 40);

		// a view that moves on while its first image still loads: each image keeps its own url
		image.loadImage(slowUrl);
		// The test waits until the slow request is in flight before moving the view on.
		asked.await();
		String url = server.baseUrl() + "api/device/logo?appKey=k1&n=";
		for (int n = 0; n <= 30; n++) {
			image.loadImage(url + n);
			// Each of the 31 urls, n = 0 to 30, is loaded in turn and waited for before the next
			// one.
			waitFor(() -> bitmap(image) != null);
		}
		answer.countDown();
		ImageViewPlus other = new ImageViewPlus(app);
		// A second view asks for the slow url until its image is there, now that the server
		// answers.
		waitFor(() -> {
			other.loadImage(slowUrl);
			return bitmap(other) != null;
		});
		other.loadImage(url + 30);
		// Checked straight after loadImage with no wait: n = 30, loaded last, is there, while n =
		// 0, loaded first, is not.
		assertNotNull(bitmap(other));
		other.loadImage(url + 0);
		assertNull(bitmap(other));
		slow.stop(0);
	}

	private static Bitmap bitmap(ImageViewPlus image) {
		// Casts to BitmapDrawable, so the view's drawable must be one.
		return ((BitmapDrawable) image.getDrawable()).getBitmap();
	}
}
