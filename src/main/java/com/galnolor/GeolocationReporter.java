/*
 * Background service that reports the device location to the backend, at a rate chosen from the
 * location modes of the stored registrations. Each start command works out the mode again, and
 * only a change of mode touches the LocationManager. A change removes any previous listener and
 * sends the last known network location right away when one exists. Check-in mode reports once,
 * while the two follow modes keep listening with their own time and distance thresholds. Reports
 * go out on a new thread through Comms, and destroying the service removes all updates.
 */
package com.galnolor;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.galnolor.data.Comms;
import com.galnolor.data.Datastore;

import org.json.JSONObject;

/**
 * Handles reporting user's location to GalnoLor backend.
 */
public class GeolocationReporter extends Service implements LocationListener {
	public static final String INTENT_EXTRA_ACTION = "action";
	
	private static final String MODE_NONE = "none";
	private static final String MODE_CHECK_IN = "CHECK_IN";
	private static final String MODE_FOLLOW_LIGHT = "FOLLOW_LIGHT";
	private static final String MODE_FOLLOW = "FOLLOW";
	
	/**
	 * Minimum time between updates in milliseconds: check-in 60,000, follow-light 21,600,000,
	 * follow 300,000. All of these fit in int arithmetic.
	 */
	public static final long UPDATE_MSEC_MODE_CHECK_IN = 1000 * 60 * 1; // 1 minute
	public static final long UPDATE_MSEC_MODE_FOLLOW_LIGHT = 1000 * 60 * 60 * 6; // 6 hours
	public static final long UPDATE_MSEC_MODE_FOLLOW = 1000 * 60 * 5; // 5 minutes
	
	/**
	 * Minimum distance in meters before the provider sends another update, paired with the time
	 * values above.
	 */
	public static final float UPDATE_DIST_MODE_CHECK_IN = 1.0f; // 1 meter
	public static final float UPDATE_DIST_MODE_FOLLOW_LIGHT = 1000f; // 1 kilometer
	public static final float UPDATE_DIST_MODE_FOLLOW = 50.0f; // 50 meters
	
	private Datastore mDatastore;
	/**
	 * Starts at "none", so the first start command with any active registration counts as a change
	 * of mode.
	 */
	private String mCurrentMode = MODE_NONE;
	private LocationManager mLocationManager;
	
	@Override
	public void onCreate() {
		mDatastore = new Datastore();
	}

	@Override
	public void onDestroy() {
		changeToModeNone();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startID) {
		String action = null;
		if (intent != null) {
			action = intent.getStringExtra(INTENT_EXTRA_ACTION);
		}
		decideReportsNeeded(action);
		// START_STICKY lets the system restart the service with a null intent, which is why a
		// missing intent is treated as no action.
		return Service.START_STICKY;
	}
	
	/**
	 * Calculates mode that device should be reporting as based on app registrations.
	 * 
	 * @param action single-time action to take immediately, disgarding anything in the current settings
	 */
	private void decideReportsNeeded(String action) {
		String newMode = MODE_NONE;
		
		// When the user has turned location off, the loop is skipped and the mode falls to none,
		// which stops updates.
		boolean isLocationDisabled = App.getApp().getDatastore().getPrefBoolean("location_disabled", false);
		if (!isLocationDisabled) {
			// Combines the modes of all registrations, with follow ranking above follow-light and
			// follow-light above check-in. For example, CHECK_IN, FOLLOW_LIGHT, FOLLOW steps from
			// none to CHECK_IN to FOLLOW_LIGHT to FOLLOW, while FOLLOW_LIGHT followed by CHECK_IN
			// stays FOLLOW_LIGHT. The first value other than "none" is taken as it is.
			for (int i = 0; i < mDatastore.getRegistrationCount(); i++) {
				JSONObject reg = mDatastore.getReg(i);
				String modeValue = mDatastore.getRegValue(reg, "location_mode");
				if (modeValue != null) {
					if (newMode.equals(MODE_NONE) && !modeValue.equals(MODE_NONE) ) {
						newMode = modeValue;
					}
					else if (newMode.equals(MODE_CHECK_IN) && modeValue.equals(MODE_FOLLOW_LIGHT)) {
						newMode = MODE_FOLLOW_LIGHT;
					}
					else if (!newMode.equals(MODE_FOLLOW)) { 
						if (modeValue.equals(MODE_FOLLOW) ) {
							newMode = MODE_FOLLOW;
						}
					}
				}
			}
		}
		
		// Work happens only on a change, so repeated starts with the same registrations leave the
		// current listener in place.
		if (!mCurrentMode.equals(newMode)) {
			mCurrentMode = newMode;
			Log.d(App.PACKAGE_NAME+".GeolocationReporter", "Change to mode " + newMode); 
			if (newMode.equals(MODE_NONE)) changeToModeNone();
			if (newMode.equals(MODE_CHECK_IN)) changeToModeCheckIn(action);
			if (newMode.equals(MODE_FOLLOW_LIGHT)) changeToModeFollowLight();
			if (newMode.equals(MODE_FOLLOW)) changeToModeFollow();
		}
		
	}
	
	/**
	 * Stops all location updates
	 */
	private void changeToModeNone() {
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(this);
		}
	}
	
	/**
	 * Sets device to mode when user is checking into GalnoLor using its API
	 */
	private void changeToModeCheckIn(String action) {
		// Do not report if called from boot
		if (action != null && action.equals("boot")) {
			// Resetting to none means the next start that is not from boot sees a change and
			// performs the check-in.
			mCurrentMode = MODE_NONE;
			return;
		}
		
		if (mLocationManager == null) {
			mLocationManager = (LocationManager)App.getApp().getSystemService(Context.LOCATION_SERVICE);
		}
		// Removes any listener from a previous mode before deciding what to register.
		mLocationManager.removeUpdates(this);
		if (!mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			// Falling back to none when the network provider is off lets a later start command see
			// a change and try this mode again. The follow modes do the same.
			mCurrentMode = MODE_NONE;
			return;
		}

		Location location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (location != null) {
			sendReport(location);
		} else {
			// With no cached fix, the service listens until the first update arrives.
			// onLocationChanged then removes the listener, so check-in sends a single report.
			mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, UPDATE_MSEC_MODE_CHECK_IN, UPDATE_DIST_MODE_CHECK_IN, this);
		}
	}
	
	/**
	 * Sets device to mode where it will send little location data such that is does 
	 * not have a significant affect on battery or throttle limits.
	 */
	private void changeToModeFollowLight() {
		if (mLocationManager == null) {
			mLocationManager = (LocationManager)App.getApp().getSystemService(Context.LOCATION_SERVICE);
		}
		mLocationManager.removeUpdates(this);
		if (!mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			mCurrentMode = MODE_NONE;
			return;
		}

		Location location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (location != null) {
			sendReport(location);
		}
		// Unlike check-in, follow-light keeps listening after the immediate report, with six hours
		// and one kilometer as the minimum time and distance between updates.
		mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, UPDATE_MSEC_MODE_FOLLOW_LIGHT, UPDATE_DIST_MODE_FOLLOW_LIGHT, this);
	}
	
	/**
	 * Sets device to mode tracks users every five minutes if user has moved over 50 meters
	 */
	private void changeToModeFollow() {
		if (mLocationManager == null) {
			mLocationManager = (LocationManager)App.getApp().getSystemService(Context.LOCATION_SERVICE);
		}
		mLocationManager.removeUpdates(this);
		if (!mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			mCurrentMode = MODE_NONE;
			return;
		}

		Location location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (location != null) {
			sendReport(location);
		}
		mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, UPDATE_MSEC_MODE_FOLLOW, UPDATE_DIST_MODE_FOLLOW, this);
	}
	
	/**
	 * Sends location report to backend server.
	 * @param location location to report
	 */
	private void sendReport(Location location) {
    	String appPrefix = getResources().getString(R.string.app_prefix);
		// The request runs on its own thread, so the network call does not hold up location
		// callbacks or start commands.
		final String url = "api/device/location?deviceID="+App.getDeviceID()+"&appPrefix="+appPrefix+"&lat="+location.getLatitude()+"&lon="+location.getLongitude();
		try {
			Thread t = new Thread(new Runnable() {
				public void run() {
					Comms.getComms().sendRequest(url);
				}
			});
			t.start();
		}
		catch (Exception e) {
			Log.e(App.PACKAGE_NAME+".GeolocationReport.sendReport", "Exception sending report", e);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		sendReport(location);
		// In none or check-in mode a single delivered fix ends listening; the follow modes keep
		// their listener.
		if ((mCurrentMode.equals(MODE_NONE) || mCurrentMode.equals(MODE_CHECK_IN)) && mLocationManager != null) {
			mLocationManager.removeUpdates(this);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
