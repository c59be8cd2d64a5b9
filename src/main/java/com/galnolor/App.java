/*
 * Holds the application-wide state: a Datastore, the current activity and the push id, and talks
 * to the server API about device registrations and notifications. The public register,
 * syncRegistrations and syncNotifications methods each build a request and run their blocking
 * private counterpart on a worker thread. The result code comes back to a Handler on the calling
 * thread, which hides progress and then shows a retry or connection dialog on the current activity
 * or passes success to the caller's handler. Failed registration URLs are queued in the
 * "bkg_reg_list" preference, and a HouseKeeper thread started in onCreate retries them and
 * periodically pulls notifications, but only while the current activity reports itself active.
 * onCreate must run before getApp or getDeviceID is used, and an activity must be set through
 * setCurrentActivity before any UI-facing method is called.
 */
package com.galnolor;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.galnolor.data.Comms;
import com.galnolor.data.Datastore;
import com.google.android.c2dm.C2DMessaging;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class App extends Application {

	/**
	 * Set in onCreate to the last segment of the package name and used as the prefix of every log
	 * tag in this class; it stays null until onCreate runs.
	 */
	public static String PACKAGE_NAME;
	
	/**
	 * Minimum gap in milliseconds between background notification syncs; HouseKeeper compares the
	 * current time against bkg_last_notify_sync plus this value.
	 */
	private static final long BACKGROUND_FREQUENCY = 60 * 60 * 1000;  // 1 hour
	/**
	 * Target for progress indicators and alert dialogs; it is set through setCurrentActivity and
	 * read by the UI-facing methods without a null check, so one must be set before register,
	 * syncRegistrations or syncNotifications is called.
	 */
	private BaseActivity mCurrentActivity;
	private Datastore mDatastore;
	private GeolocationReporter mGeolocationReporter;
	/**
	 * Starts true and is only read or written through the synchronized accessors below.
	 */
	private boolean mRegisterAfterUnregister = true;
	/**
	 * Chooses where sendNotification opens a notification URL; it is true only when the
	 * handle_notification_urls_in_webview resource is exactly "true".
	 */
	private boolean mHandleNotificationsInWebview = false;
	private boolean mSimpleConfig = false;
	/**
	 * The one alert dialog shown at a time; each new alert cancels the showing one before this
	 * reference is replaced.
	 */
	private AlertDialog mAlertDlg = null;
	/**
	 * Set at the start of onCreate; until then getApp returns null and the static getDeviceID
	 * cannot reach the datastore.
	 */
	private static App mInstance;
	/**
	 * When true, loadAllImages downloads every logo even if a local image exists; onCreate sets it
	 * so the first load after start refreshes them all, and loadAllImages clears it.
	 */
	private boolean mForceImageLoad = false;
	/**
	 * Keeps the HouseKeeper loop running; after onTerminate clears it the loop stops at its next
	 * check, which can come after a pass and a 30 second sleep.
	 */
	private boolean mBkgLoop = false;
	private Thread mBkgThread = null;
	
	public void onCreate() {
		// Set first so that code reaching this object through getApp during start-up finds it.
		mInstance = this;
		mSimpleConfig = "yes".equals(getResources().getString(R.string.simplified_subscription));
		// The datastore must exist before registerC2DM and the HouseKeeper thread, which both read
		// its preferences.
		mDatastore = new Datastore();
		mDatastore.tidyNotifications(false);
		mHandleNotificationsInWebview = "true".equals(getResources().getString(R.string.handle_notification_urls_in_webview));
		super.onCreate();
		PACKAGE_NAME = getApplicationContext().getPackageName();
		// Keeps only the last segment of the package name, for example "com.galnolor" becomes
		// "galnolor", which is then capitalised to "GalnoLor". This is used as a log tag
		// prefix.
		PACKAGE_NAME = PACKAGE_NAME.substring(PACKAGE_NAME.lastIndexOf('.') + 1);
		if (PACKAGE_NAME.equals("galnolor")) PACKAGE_NAME = "GalnoLor";
		// With no stored push id this unregisters from C2DM; with one it checks the configuration
		// flag and may start ConfigActivity.
		registerC2DM();
		mForceImageLoad = true;
		try {
			// The flag is set before the thread starts so that the first while check in
			// HouseKeeper passes.
			mBkgLoop = true;
			mBkgThread = new Thread(new HouseKeeper());
			mBkgThread.start();
		} catch (Exception x) {
			Log.e(PACKAGE_NAME + ".App.onCreate", "Problem with housekeeper loop/thread", x);
		}
	}
	
	@Override
	public void onTerminate() {
		mBkgLoop = false;
		super.onTerminate();
	}
	
	public static App getApp() {
		return mInstance;
	}
	
	public Datastore getDatastore() {
		return mDatastore;
	}

	public boolean configure() {
		// When config_key is false, ConfigActivity is started and false is returned; the new-task
		// flag is required because the start comes from the application context rather than from
		// an Activity.
		boolean ret = mDatastore.getPrefBoolean("config_key", false);
		if (!ret) {
			Intent i = new Intent(this, ConfigActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		}
		return ret;
	}
	
	public boolean isConfigured() {
		return mDatastore.getPrefBoolean("config_key", false);
	}
	
	/**
	 * args goes directly after the question mark, so it should not begin with &. The request runs
	 * on a worker thread, and resultHandler belongs to the calling thread's Looper, so the caller
	 * needs one.
	 */
	public void register(String args, boolean enabled, Handler handler, boolean showProgress) {
		String tempUrl = "api/device/register?" + args + "&enabled=" + enabled + "&deviceID=" + getDeviceID();
		// A tag without a mode defaults to adding, for example args "appKey=abc&tag=news" ends
		// with "&tag=news&enabled=true&deviceID=X&tag_mode=add".
		if (tempUrl.contains("&tag=") && !tempUrl.contains("&tag_mode=")) {
			tempUrl += "&tag_mode=add";
		}
		String telephonyId = getTelephonyId();
		if (telephonyId != null) {
			tempUrl += "&udid=" + telephonyId;
		}
		// The GCM type marker is sent only when the gcm_project_id resource differs from this
		// fixed string.
		if (!getResources().getString(R.string.gcm_project_id).equals("push.sender@mail.example")) {
			tempUrl += "&type=ANDROID_GCM";
		}
		final String url = tempUrl;
		if (showProgress) getCurrentActivity().showProgress(true);
		// Runs on the caller's thread. When the activity is inactive and the result is a failure,
		// no dialog is shown and handler receives nothing.
		final Handler resultHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (showProgress) getCurrentActivity().showProgress(false);
				if (msg.what == Comms.RESULT_FAILURE_CONNECTION) {
					badConnectionAlert(handler);
				} else if (msg.what != Comms.RESULT_SUCCESS) {
					Log.e(PACKAGE_NAME + ".App.register.handleMessage", "REGISTRATION FAILURE");
					if (getCurrentActivity().isActive()) {
						DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int which) {
			                	// Retries with the original arguments, handler and progress setting.
			                	register(args, enabled, handler, showProgress);
			                }
			            };
						DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int which) {
								// Ignoring the failure falls back to a full registration sync from
								// the server, which reports to the same handler.
								syncRegistrations(handler);
			                }
			            };
						if (mAlertDlg != null && mAlertDlg.isShowing()) mAlertDlg.cancel();
				    	AlertDialog.Builder dlg = new AlertDialog.Builder(mCurrentActivity)
				    		.setTitle("Subscription Problem")
				    		.setMessage("Your subscription was not registered.  Would you like to try again?")
				    		.setPositiveButton("Try Again", yesListener)
				    		.setNegativeButton("Ignore", noListener);
				    	mAlertDlg = dlg.show();
					}
				} else {
					if (handler != null) handler.sendEmptyMessage(Comms.RESULT_SUCCESS);
				}
			}
		};
		String id = getDeviceID();
		if (id != null && id.length() != 0) {
			try {
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						// Gives the worker a Looper so that any Handler created during the
						// blocking call has one to bind to.
						Looper.prepare();
						// Blocking call to the private overload, which also queues a failed URL
						// for HouseKeeper.
						int resultCode = register(url);
						resultHandler.sendEmptyMessage(resultCode);
					}
				});
				t.start();
			} catch (Exception x) {
				Log.e(PACKAGE_NAME + ".App.register (async)", "Problem with registration", x);			
			}
		} else {
			// without a push id nothing is sent, and the result handler hears of a failure
			resultHandler.sendEmptyMessage(Comms.RESULT_FAILURE_GENERAL);
		}
	}
	
	/**
	 * Works like register, except that progress is always shown and the blocking step replaces
	 * every stored registration with the server's copy.
	 */
	public void syncRegistrations(Handler handler) {
		getCurrentActivity().showProgress(true);
		final Handler resultHandler = new Handler() {
			public void handleMessage(Message msg) {
				getCurrentActivity().showProgress(false);
				if (msg.what == Comms.RESULT_FAILURE_CONNECTION) {
					badConnectionAlert(handler);
				} else if (msg.what != Comms.RESULT_SUCCESS) {
					Log.e(PACKAGE_NAME + ".App.syncRegistrations.handleMessage", "REGISTRATION SYNC REG FAILURE");
					if (getCurrentActivity().isActive()) {
					DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							syncRegistrations(handler);
						};
					};
					DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                	getCurrentActivity().showProgress(false);
			        		// Marks that registrations still need syncing; a later successful sync
			        		// clears the flag.
			        		mDatastore.setPref("bkg_sync", true);
		                	if (handler != null) handler.sendEmptyMessage(Comms.RESULT_FAILURE_GENERAL);
		                }
					};
			    	if (mAlertDlg != null && mAlertDlg.isShowing()) mAlertDlg.cancel();
			    	AlertDialog.Builder dlg = new AlertDialog.Builder(mCurrentActivity)
			    		.setTitle("Synchronization Problem")
			    		.setMessage("Your app is out of sync.  Would you like to sync it now?")
			    		.setPositiveButton("Sync Now", yesListener)
			    		.setNegativeButton("Ignore", noListener);
			    	mAlertDlg = dlg.show();
					}
				} else {
					if (handler != null) handler.sendEmptyMessage(Comms.RESULT_SUCCESS);
				}
			}
		};
		String id = getDeviceID();
		if (id != null && id.length() != 0) {
			try {
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						// Required here because syncRegistrations() calls loadAllImagesAsync, and
						// its new Handler() throws on a thread without a Looper.
						Looper.prepare();
						int resultCode = syncRegistrations();
						resultHandler.sendEmptyMessage(resultCode);
					}
				});
				t.start();
			} catch (Exception x) {
				Log.e(PACKAGE_NAME + ".App.syncRegistrations (async)", "Problem with syncing registrations", x);
			}
		} else {
			resultHandler.sendEmptyMessage(Comms.RESULT_FAILURE_GENERAL);
		}
	}
	
	public void syncNotifications(Handler handler) {
		getCurrentActivity().showProgress(true);
		final Handler resultHandler = new Handler() {
			public void handleMessage(Message msg) {
				getCurrentActivity().showProgress(false);
				if (msg.what == Comms.RESULT_FAILURE_CONNECTION) {
					badConnectionAlert(handler);
				} else if (msg.what != Comms.RESULT_SUCCESS) {
					Log.e(PACKAGE_NAME + ".App.syncNotifications.handleMessage", "SYNC NOTIFICATION FAILURE");
					if (getCurrentActivity().isActive()) {
						DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								syncNotifications(handler);
							};
						};
						DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int which) {
			                	getCurrentActivity().showProgress(false);
				        		// Zeroing the last sync time makes the next active HouseKeeper
				        		// pass sync again, because the current time is far past 0 plus
				        		// BACKGROUND_FREQUENCY.
				        		mDatastore.setPref("bkg_last_notify_sync", 0L);
			                	if (handler != null) handler.sendEmptyMessage(Comms.RESULT_FAILURE_GENERAL);
			                }
						};
				    	if (mAlertDlg != null && mAlertDlg.isShowing()) mAlertDlg.cancel();
				    	AlertDialog.Builder dlg = new AlertDialog.Builder(mCurrentActivity)
				    		.setTitle("Synchronization Problem")
				    		.setMessage("Your notifications are out of sync.  Would you like to sync them now?")
				    		.setPositiveButton("Sync Now", yesListener)
				    		.setNegativeButton("Ignore", noListener);
				    	mAlertDlg = dlg.show();
					}
				} else {
					if (handler != null) handler.sendEmptyMessage(Comms.RESULT_SUCCESS);
				}
			}
		};
		String id = getDeviceID();
		if (id != null && id.length() != 0) {
			try {
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						Looper.prepare();
						int resultCode = syncNotifications();
						resultHandler.sendEmptyMessage(resultCode);
					}
				});
				t.start();
			} catch (Exception x) {
				Log.e(PACKAGE_NAME + ".App.syncNotifications (async)", "Problem syncing notifications", x);
			}
		} else {
			resultHandler.sendEmptyMessage(Comms.RESULT_FAILURE_GENERAL);
		}
	}
	
	public void sendNotification(long id, boolean markDirty) {
		boolean textOnly = true;
		mDatastore.setNotificationRead(id, true);
		if (markDirty) mDatastore.setPref("notify_dirty_key", true);
		JSONObject notification = mDatastore.getNotification(id);
    	String infoString = mDatastore.getNotificationValue(notification, "info");
    	// A missing info value counts as not text-only, so only info equal to "true" suppresses
    	// opening the URL.
    	textOnly = infoString != null && infoString.equals("true");
		if (!textOnly) {
	    	String url = mDatastore.getNotificationValue(notification, "url");
			if (url != null) {
				// Notification URLs go either to the external browser or to GalnoLorActivity
				// via "url_extra", depending on a resource flag read in onCreate.
				if (!mHandleNotificationsInWebview) {  // External Browser
			        Uri uri = Uri.parse(url);
					Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uri);
					launchBrowser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(launchBrowser);
				} else {  // Inside the App
					Intent launch = new Intent(this, GalnoLorActivity.class);
					launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			        launch.putExtra("url_extra", url);
			        startActivity(launch);					
				}
			} else {
				Log.e(PACKAGE_NAME + ".App.sendNotification", "Problem sending notification");
			}
		}
	}
	
	/**
	 * Marks the notification read but keeps it; like deleteNotification, it sets notify_dirty_key
	 * so the list is treated as changed.
	 */
	public void clearNotification(long id) {
		mDatastore.setNotificationRead(id, true);
		mDatastore.setPref("notify_dirty_key", true);
	}
	
	public void deleteNotification(long id) {
		mDatastore.deleteNotification(id);
		mDatastore.setPref("notify_dirty_key", true);
	}
	
	public void setCurrentActivity(BaseActivity m) {
		mCurrentActivity = m;
	}
	
	public BaseActivity getCurrentActivity() {
		return mCurrentActivity;
	}
	
	/**
	 * Returns the stored C2DM push id; register and both sync methods refuse to send a request
	 * while it is null or empty.
	 */
	public static String getDeviceID() {
		 return App.getApp().mDatastore.getPrefString("c2dm_id");
	}
	
	/**
	 * Synchronized so that reads and writes made on different threads see one another.
	 */
	public synchronized boolean getRegisterAfterUnregister() {
		return mRegisterAfterUnregister;
	}
	
	public synchronized void setRegisterAfterUnregister(boolean reg) {
		mRegisterAfterUnregister = reg;
	}
	
	/**
	 * An empty or missing push id leads to unregisterC2DM and a stored id leads to configure;
	 * exceptions are logged, not thrown.
	 */
	public void registerC2DM() {
		try {
			String c2dmID = mDatastore.getPrefString("c2dm_id");
			if (c2dmID == null || c2dmID.length() == 0) {
				unregisterC2DM();
			} else {
				configure();
			}
		} catch (Exception x) {
			Log.e(PACKAGE_NAME + ".App.registerC2DM", "REGISTRATION FAILED", x);
		}
	}
	
	public void unregisterC2DM() {
		try {
			C2DMessaging.unregister(this);
		} catch (Exception x) {
			Log.e(PACKAGE_NAME + ".App.registerC2DM", "UNREGISTRATION FAILED", x);
		}
	}
	
	/**
	 * Sends one register request for each enabled registration, all on a single worker thread.
	 * args is appended directly after appKey, so it must begin with &, for example
	 * "&enabled=false". Results are only logged, and failures are not queued in bkg_reg_list.
	 */
	public void sendRegistrationChangeToAllEnabled(String args) {
		final List<String> appKeys = mDatastore.getEnabledRegistrations();
		try {
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					for (String appKey : appKeys) {
						String url = "api/device/register?appKey=" + appKey + args
								+ "&deviceID=" + getDeviceID();
						String telephonyId = getTelephonyId();
						if (telephonyId != null) {
							url += "&udid=" + telephonyId;
						}
						if (!getResources().getString(R.string.gcm_project_id).equals("push.sender@mail.example")) {
							url += "&type=ANDROID_GCM";
						}
						List<String> tags = mDatastore.getEnabledRegistrationTags(appKey);
						if (tags != null) {
							for (String tag : tags) {
								// URLEncoder turns "my news" into my+news; if encoding fails, the
								// raw tag is used.
								try { tag = URLEncoder.encode(tag, "UTF-8"); } catch (UnsupportedEncodingException x) { }
								url += "&tag=" + tag;
							}
						}
						Comms.ServerResults r = Comms.getComms().sendRequest(url);
						Log.i("App.sendRegistrationChangeToAllEnabled", "\n\n\nr = " + r + "\n\n\n");
					}
				}
			});
			t.start();
		} catch (Exception x) {
			Log.e(PACKAGE_NAME + ".App.sendRegistrationChangeToAllEnabled", "Thread error", x);
		}
	}
	
	/**
	 * Builds the query on the calling thread in the order args, tags, type, udid, deviceID, then
	 * sends it on a worker thread and ignores the result. args must begin with &.
	 */
	public void sendRegistrationChange(String appKey, String args) {
		StringBuffer argsBuffer = new StringBuffer(args);
		List<String> tags = mDatastore.getEnabledRegistrationTags(appKey);
		if (tags != null) {
			for (String tag : tags) {
				try { tag = URLEncoder.encode(tag, "UTF-8"); } catch (UnsupportedEncodingException x) { }
				argsBuffer.append("&tag=" + tag);
			}
		}
		if (!getResources().getString(R.string.gcm_project_id).equals("push.sender@mail.example")) {
			argsBuffer.append("&type=ANDROID_GCM");
		}
		String telephonyId = getTelephonyId();
		if (telephonyId != null) {
			argsBuffer.append("&udid=");
			argsBuffer.append(telephonyId);
		}
		argsBuffer.append("&deviceID=");
		argsBuffer.append(getDeviceID());
		final String savedArgs = argsBuffer.toString();
		try {
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					String url = "api/device/register?appKey=" + appKey + savedArgs;
					Comms.getComms().sendRequest(url);
				}
			});
			t.start();
		} catch (Exception x) {
			Log.e(PACKAGE_NAME + ".App.sendRegistrationChange", "Thread error", x);
		}
	}
	
	public boolean isSimpleConfig() {
		return mSimpleConfig;
	}
	
	/**
	 * Runs on a worker thread. A logo is fetched for a registration index only when an image path
	 * exists and loading is forced or checkRegImage reports the image missing. Afterwards
	 * registrations are flagged dirty.
	 */
	private void loadAllImages() {
		for (int i = 0; i < mDatastore.getRegistrationCount(); i++) {
			if (mForceImageLoad || !mDatastore.checkRegImage(i)) {
				String f = mDatastore.getRegImagePath(i);
				if (f != null) {
					String url = "api/device/logo?size=100&appKey=" + mDatastore.getRegValue(i, "appKey");
					Comms.getComms().downloadFile(url, f);
				}
			}
		}
		mForceImageLoad = false;
		mDatastore.setPref("registrations_dirty_key", true);
	}
	
	public void loadAllImagesAsync(Handler handler) {
		// Bound to the calling thread's Looper, so the caller must have one; a null caller handler
		// simply drops the notice.
		Handler resultHandler = new Handler() {
			public void handleMessage(Message msg) {
				// The worker's completion is reposted to the caller's handler as a success,
				// whatever the download results were.
				if (handler != null) handler.sendEmptyMessage(Comms.RESULT_SUCCESS);
			}
		};
		
		Thread t = new Thread(new LoadAllImagesThread(resultHandler));
		t.start();
	}
	
	public void cancelAnyAlertDialog() {
		if (mAlertDlg != null && mAlertDlg.isShowing()) {
			// The reference is cleared only when a dialog was showing.
			mAlertDlg.cancel();
        	mAlertDlg = null;
		}
	}
	
	/**
	 * Sends one registration request and maps the outcome to a Comms result code. RESULT_SUCCESS
	 * means success and RESULT_FAILURE_CONNECTION a bad connection, which the UI handlers turn
	 * into the connection alert. Any other value, including the default RESULT_FAILURE_GENERAL,
	 * is a failure. A server success whose JSON is missing or fails Comms.checkResult is
	 * downgraded to RESULT_FAILURE_GENERAL. Every failure queues the URL in "bkg_reg_list" for
	 * HouseKeeper to retry, and a success removes it.
	 */
	private int register(String url) {
		int resultCode = Comms.RESULT_FAILURE_GENERAL;
		Comms.ServerResults r = Comms.getComms().sendRequest(url);
		if (r != null) resultCode = r.resultCode;
		if (r != null && r.resultCode == Comms.RESULT_SUCCESS) {
			String json = r.jsonData;
			if (json == null || !Comms.checkResult(r.jsonData)) {
				// Queue the registration for a background retry
				addToBkgRegList(url);
				resultCode = Comms.RESULT_FAILURE_GENERAL;
			} else {
				removeFromBkgRegList(url);
				try {
					JSONObject resultJson = new JSONObject(json);
					JSONObject newRegistration = new JSONObject(resultJson.getString("registration"));
					// getQueryParameters decodes each tag once, but leaves a + as it is
					Uri uri = Uri.parse(url.replace("+", "%20"));
					String tagMode = uri.getQueryParameter("tag_mode");
					List<String> cleanTags = uri.getQueryParameters("tag");
					// Tags are merged according to the request's tag_mode before the registration
					// itself is stored, and then GeolocationReporter is told about the change.
					mDatastore.updateRegistrationTags(newRegistration, tagMode, cleanTags);
					mDatastore.updateRegistration(newRegistration);
				    Intent i = new Intent(this, GeolocationReporter.class);
				    i.putExtra("action", "change");
				    this.startService(i);
				} catch (JSONException x) {
					Log.e(PACKAGE_NAME + ".App.register", "JSON error: " + x);
				}
			}
		} else {
			// A null reply or a server failure is also queued. The server's own code, such as
			// RESULT_FAILURE_CONNECTION, is kept so the UI can show the connection alert, while a
			// null reply stays RESULT_FAILURE_GENERAL.
			addToBkgRegList(url);
			if (resultCode == Comms.RESULT_SUCCESS) resultCode = Comms.RESULT_FAILURE_GENERAL;
		}
		return resultCode;
	}
	
	/**
	 * Fetches every registration for this device and app prefix. On success it also reloads the
	 * logos, clears bkg_sync and records last_sync in milliseconds.
	 */
	private int syncRegistrations() {
		int resultCode = Comms.RESULT_FAILURE_GENERAL;
		String appPrefix = getResources().getString(R.string.app_prefix);
		String url = "api/device/registrations?deviceID=" + getDeviceID()
				+ "&appPrefix=" + appPrefix;
		Comms.ServerResults r = Comms.getComms().sendRequest(url);
		if (r != null) resultCode = r.resultCode;
		if (r != null && r.resultCode == Comms.RESULT_SUCCESS) {
			if (r.jsonData == null || !Comms.checkResult(r.jsonData)) {
				resultCode = Comms.RESULT_FAILURE_GENERAL;
				Log.e(PACKAGE_NAME + ".App.syncRegistrations", "Bad result from server");
			} else {
				mDatastore.syncRegistrations(r.jsonData);
				loadAllImagesAsync(null);
        		mDatastore.setPref("bkg_sync", false);
        		mDatastore.setPref("last_sync", System.currentTimeMillis());
				mDatastore.setPref("registrations_dirty_key", true);
			}
		}
		return resultCode;
	}
	
	/**
	 * Appends without checking for duplicates, and a missing preference starts a new array. Any
	 * parse or store error is only logged, so in that case the URL is not queued.
	 */
	private void addToBkgRegList(String url) {
		String listString = mDatastore.getPrefString("bkg_reg_list");
		try {
			JSONArray list;
			if (listString != null) {
				list = new JSONArray(listString);
			} else {
				list = new JSONArray();
			}
			list.put(url);
			mDatastore.setPref("bkg_reg_list", list.toString());
		} catch (Exception x) {
			Log.e(PACKAGE_NAME + ".App.register", "Problem setting up BKG registration", x);
		}
	}
	
	/**
	 * Drops every entry equal to url. An emptied list is stored as "[]", which HouseKeeper later
	 * parses, finds empty and replaces with null.
	 */
	private void removeFromBkgRegList(String url) {
		String listString = mDatastore.getPrefString("bkg_reg_list");
		if (listString == null || listString.length() == 0) return;
		try {
			JSONArray list = new JSONArray(listString);
			JSONArray newList = new JSONArray();
			for (int i = 0; i < list.length(); i++) {
				String current = list.getString(i);
				if (!current.equals(url)) newList.put(current);
			}
			mDatastore.setPref("bkg_reg_list", newList.toString());
		} catch (Exception x) {
			Log.e(PACKAGE_NAME + ".App.register", "Problem setting up BKG registration", x);
		}
	}

	/**
	 * Passes last_notify_sync as overrideLastViewed when that preference is set. On success it
	 * merges the notifications and records bkg_last_notify_sync, the time HouseKeeper measures
	 * from.
	 */
	private int syncNotifications() {
		int resultCode = Comms.RESULT_FAILURE_GENERAL;
		String url = "api/device/notifications?deviceID=" + getDeviceID();
		String timestamp = mDatastore.getPrefString("last_notify_sync");
		if (timestamp != null) url += "&overrideLastViewed=" + timestamp;
		String appPrefix = getResources().getString(R.string.app_prefix);
		url += "&appPrefix=" + appPrefix;
		Comms.ServerResults r = Comms.getComms().sendRequest(url);
		if (r != null) resultCode = r.resultCode;
		if (r != null && r.resultCode == Comms.RESULT_SUCCESS) {
			if (r.jsonData == null || !Comms.checkResult(r.jsonData)) {
				resultCode = Comms.RESULT_FAILURE_GENERAL;
				Log.e(PACKAGE_NAME + ".App.syncNotifications()", "Server call failed");
			} else {
				mDatastore.syncNotifications(r.jsonData);
		        mDatastore.setPref("bkg_last_notify_sync", System.currentTimeMillis());
			}
		}
		return resultCode;
	}
	
	/**
	 * The OK button reports RESULT_FAILURE_GENERAL to handler; if the current activity is
	 * inactive, no dialog appears and handler receives nothing.
	 */
	private void badConnectionAlert(Handler handler) {
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	if (handler != null) handler.sendEmptyMessage(Comms.RESULT_FAILURE_GENERAL);
            }
		};
		if (getCurrentActivity().isActive()) {
			if (mAlertDlg != null && mAlertDlg.isShowing()) mAlertDlg.cancel();
	    	AlertDialog.Builder dlg = new AlertDialog.Builder(mCurrentActivity)
	    		.setTitle("Connection Problem")
	    		.setMessage("There is a problem with your internet connection.  Skylark will resync when your connection is restored.")
	    		.setPositiveButton("OK", okListener);
	    	mAlertDlg = dlg.show();
		}
	}
	
    private String getTelephonyId() {
    	String ret = null;
    	TelephonyManager t = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    	if (t != null) {
    		ret = t.getDeviceId();
    		if (ret != null) {
    			// Every character other than a letter or digit becomes an underscore, so "35-12
    			// 34" becomes "35_12_34" and can go into a query string without encoding.
    			ret = ret.replaceAll("[^a-zA-Z0-9]", "_");
    		}
    	}
    	return ret;
    }
	
	/**
	 * Runs loadAllImages on its own thread and then posts RESULT_SUCCESS to the handler it was
	 * given.
	 */
	private class LoadAllImagesThread implements Runnable {
		private Handler mHandler;
		
		public LoadAllImagesThread(Handler handler) {
			mHandler = handler;
		}
		
		@Override
		public void run() {
			Looper.prepare();
			loadAllImages();
			if (mHandler != null) mHandler.sendEmptyMessage(Comms.RESULT_SUCCESS);
		}
	}
	
	/**
	 * Background loop started in onCreate. Every 30 seconds, while the current activity is active,
	 * it retries queued registrations and then syncs notifications if the last sync is over an
	 * hour old. Errors in a pass are logged and the loop carries on.
	 */
	private class HouseKeeper implements Runnable {
		
		@Override
		public void run() {
			Looper.prepare();
			while (mBkgLoop) {
				try {
					if (getCurrentActivity() == null || !getCurrentActivity().isActive()) {
						// Don't try to do anything if the current Activity is not active
					} else {
						// Register any registrations that need to be registered (first priority)
						String listString = mDatastore.getPrefString("bkg_reg_list");
						if (listString != null && listString.length() > 0) {
							JSONArray list = new JSONArray(listString);
							JSONArray newList = new JSONArray();
							List<String> tried = new ArrayList<String>();
							for (int i = 0; i < list.length(); i++) {
								String url = list.getString(i);
								tried.add(url);
								// On failure register(url) queues the URL again, and on success it
								// removes it, so the stored list changes while this loop runs.
								int ret = register(url);
								if (ret != Comms.RESULT_SUCCESS) newList.put(url);
							}
							// registrations queued elsewhere while this loop ran stay queued too
							JSONArray stored = new JSONArray(mDatastore.getPrefString("bkg_reg_list"));
							for (int i = 0; i < stored.length(); i++) {
								// URLs that register(url) re-added during this pass are in tried
								// and are skipped here, so a failed URL is kept once; a URL listed
								// twice at the start that fails both times is kept twice.
								if (!tried.contains(stored.getString(i))) newList.put(stored.getString(i));
							}
							if (newList.length() > 0) {
								mDatastore.setPref("bkg_reg_list", newList.toString());
							} else {
								// An empty result clears the preference so that later passes skip
								// the retry step.
								mDatastore.setPref("bkg_reg_list", null);
							}
						}
						// Get new notifications if it's been too long
				    	Long lastNotifySync = mDatastore.getPrefLong("bkg_last_notify_sync");
				    	// For example, a sync stored at 1,000,000 ms runs again only once the time
				    	// passes 4,600,000 ms.
				    	lastNotifySync += BACKGROUND_FREQUENCY;
				    	if (System.currentTimeMillis() > lastNotifySync) {
				    		syncNotifications();
				    	}
			        }
				} catch (Exception x) {
					Log.e(PACKAGE_NAME + ".App.HouseKeeper.run", "Problem in Housekeeping loop - inside core", x);
				}
				try {
					Thread.sleep(30 * 1000);
				} catch (Exception x) {
					Log.e(PACKAGE_NAME + ".App.HouseKeeper.run", "Problem in Housekeeping loop - outside core", x);
				}
			}
		}
		
	}

}
