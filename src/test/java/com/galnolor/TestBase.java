package com.galnolor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.galnolor.data.Comms;
import com.galnolor.data.Datastore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import pushserver.PushServer;

/** Runs the app in Robolectric against the push-server stand-in, delivering what Android would. */
@RunWith(RobolectricTestRunner.class)
public abstract class TestBase {
	protected PushServer server;
	protected App app;
	protected Datastore ds;
	private final List<ActivityController<?>> mControllers = new ArrayList<>();
	private final Map<Class<?>, ServiceController<? extends Service>> mServices = new HashMap<>();
	private int mStartId;

	@Before
	public void startServer() throws Exception {
		server = new PushServer();
		Comms.BASE_URL = server.baseUrl();
		app = App.getApp();
		ds = app.getDatastore();
	}

	/** Pauses the activities, which ends their fragments' one-second refresh loops. */
	@After
	public void stopAll() {
		for (ActivityController<?> c : mControllers) {
			if (!c.get().isFinishing()) c.pause().stop();
		}
		app.onTerminate();
		server.stop();
	}

	/** Opens an activity as Android would: created, started and resumed. */
	protected <T extends Activity> T open(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		mControllers.add(c);
		idle();
		return c.get();
	}

	/** Opens the activity that the app last started. */
	protected Activity openStarted() throws Exception {
		Intent i = shadowOf(app).getNextStartedActivity();
		Activity a = null;
		while (i != null) {
			a = open(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i);
			i = shadowOf(app).getNextStartedActivity();
		}
		return a;
	}

	/** Delivers each service start the app asked for, waiting for IntentService workers. */
	protected void deliverServices(int count) throws Exception {
		for (int n = 0; n < count; n++) {
			Intent[] next = new Intent[1];
			waitFor(() -> (next[0] = shadowOf(app).getNextStartedService()) != null);
			deliver(next[0]);
		}
	}

	/** Starts a service as Android would: a running one that has not stopped itself gets the intent. */
	protected Service deliver(Intent intent) throws Exception {
		Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		ServiceController<? extends Service> c = mServices.get(cls);
		if (c == null || shadowOf(c.get()).isStoppedBySelf()) {
			c = Robolectric.buildService(cls, intent).create();
			mServices.put(cls, c);
		}
		c.withIntent(intent).startCommand(0, ++mStartId);
		idle();
		return c.get();
	}

	/** Idles the main looper until the condition holds, letting worker threads run between. */
	protected void waitFor(BooleanSupplier condition) throws InterruptedException {
		waitFor(condition, 10000);
	}

	protected void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			idle();
			if (condition.getAsBoolean()) return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Registers an app of the server for this device, as a subscribe link elsewhere would have. */
	protected void registerOnServer(String appKey) {
		Comms.getComms().sendRequest("api/device/register?appKey=" + appKey + "&enabled=true&deviceID=" + App.getDeviceID());
	}

	private static final String PAYLOAD = "{\"aps\":{\"ar_note\":501,\"ar_app_name\":\"Alpha\",\"alert\":\"Sale today\","
			+ "\"ar_app_key\":\"k1\",\"url\":\"http://site.example/sale\",\"sound\":\"Gong\",\"ar_timestamp\":";

	protected NotificationManager manager() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Hands a message to C2DMReceiver, then delivers what it passes to AlertListener. */
	protected Notification push(Intent message) throws Exception {
		ds.setPref("c2dm_id", "device-1");
		shadowOf(app).clearStartedServices();
		deliver(message.setAction("com.google.android.c2dm.intent.RECEIVE").setClassName(app, C2DMReceiver.class.getName()));
		deliverServices(1);
		return shadowOf(manager()).getNotification(501);
	}

	protected Notification pushPayload() throws Exception {
		return push(new Intent().putExtra("payload", PAYLOAD + System.currentTimeMillis() + "}}"));
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
