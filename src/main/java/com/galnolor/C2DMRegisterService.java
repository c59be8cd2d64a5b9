package com.galnolor;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.galnolor.data.Comms;
import com.galnolor.data.Datastore;

/**
 * Recieves the C2DM ID from the C2DM registration and notifies the server of this update
 */
public class C2DMRegisterService extends Service {
	/**
	 * Intent extra key holding the new registration ID.
	 */
	public static final String REG_ID_EXTRA = "reg_id";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startID) {
		// Get intent data.
		String regID = intent.getStringExtra(REG_ID_EXTRA);
		if (regID != null) {
			Datastore ds = new Datastore();
			String oldID = ds.getPrefString("c2dm_id");
			// The server is told only when an earlier ID was stored. A first registration is just
			// saved.
			if (oldID != null && oldID.length() > 0) {
				Log.d(App.PACKAGE_NAME+".C2DMRegisterService.onStart", "\n\n\n***New C2DM ID*** "+regID+"\n\n\n");
				sendTokenChangeRequest(oldID, regID);
				ds.setPref("c2dm_id", regID);
			}
			else {
				Log.e(App.PACKAGE_NAME+".C2DMRegisterService.onStart", "REG SAVED = " + regID);
				ds.setPref("c2dm_id", regID);
			}
			
			// Runs after the new ID is saved.
			App.getApp().configure();
			
		}
		// Stops even when no ID was supplied, so each start handles one intent.
		stopSelf();
	}
    
    /**
     * Notify the server that we have (possibly) modified the C2DM ID
     * @param oldID the previous C2DM ID
     * @param newID the new C2DM ID
     */
    private void sendTokenChangeRequest(String oldID, String newID) {
    	try {
       		// onStart runs on the main thread, so the network request runs on its own thread.
       		Thread t = new Thread(new Runnable() {
    			public void run() {
    				String url = "api/device/tokenchanged?newToken="+newID+"&oldToken="+oldID;
    				Comms.getComms().sendRequest(url);
    			}
    		});
    		t.start();
    	}
    	catch (Exception exception) {
    		Log.e(App.PACKAGE_NAME+".C2DMRegisterService.sendTokenChangeRequest", "Exception sending request", exception);
    	}
    }
}
