/*
 * Receives C2DM registration, unregistration, error and message callbacks and passes each one on.
 * A new registration id goes to C2DMRegisterService. An unregistration triggers a fresh
 * registration only when the app's register-after-unregister flag is set. A message is reduced to
 * its inner "aps" JSON object and delivered to the AlertListener service, with the note id placed
 * in the intent's data URI. A message with no "payload" extra is first rebuilt from individual GCM
 * extras.
 */
package com.galnolor;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.galnolor.data.AlertListener;
import com.google.android.c2dm.C2DMBaseReceiver;
import com.google.android.c2dm.C2DMessaging;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * C2DM message receiver
 */
public class C2DMReceiver extends C2DMBaseReceiver {
    
    public C2DMReceiver() {
        super("com.galnolor.data.C2DMReceiver");
    }
    
    @Override
    public void onRegistrered(Context context, String registrationId) {
    	// Clears the flag before handing off, so a later onUnregistered callback does not register
    	// again unless something sets the flag anew.
    	App.getApp().setRegisterAfterUnregister(false);
    	
    	Intent i = new Intent(this, C2DMRegisterService.class);
    	i.putExtra(C2DMRegisterService.REG_ID_EXTRA, registrationId);
    	startService(i);
    }
    
    @Override
    public void onUnregistered(Context context) {
    	// Reads the flag while holding the App instance's lock, so the check and the
    	// re-registration happen as one step for any other code that synchronizes on that object.
    	synchronized (App.getApp()) {
    		if (App.getApp().getRegisterAfterUnregister()) {
    			String gcmProjectId = getResources().getString(R.string.gcm_project_id);
    			C2DMessaging.register(this, gcmProjectId);
    		}
    	}
    }
    
    @Override
    public void onError(Context context, String errorId) {
    	Log.w(App.PACKAGE_NAME+".C2DMReceiver.onError", errorId);
    }
    
    /**
     * Receives a message and hands its payload to the AlertListener service.
     * 
     * @param context
     * @param intent intended to contain the payload (JSON) of the notification
     */
    @Override
    protected void onMessage(Context context, Intent intent) {
		// A ready-made JSON payload takes precedence, and the individual GCM extras are read only
		// when it is absent. If both paths give null, the message is dropped without a log entry.
		String payload = intent.getStringExtra("payload");
		if (payload == null) {
			payload = buildPayloadFromGCM(intent);
		}
		if (payload != null) {
			Log.w(App.PACKAGE_NAME+".C2DMReceiver.onMessage", payload);
			
			long id;
			try {
				// Any failure here drops the message after logging it: malformed JSON, a missing
				// "aps" object or a non-numeric "ar_note". On success only the inner object is
				// forwarded, e.g. {"aps":{"ar_note":7,...}} becomes {"ar_note":7,...}.
				JSONObject n = new JSONObject(payload);
				JSONObject alertObj = n.getJSONObject("aps");
				id = alertObj.getLong("ar_note");
				payload = alertObj.toString();
			}
			catch (Exception x) {
				Log.e(App.PACKAGE_NAME+".C2DMReceiver.onMessage", "Problem adding id to payload: "+payload, x);
				return;
			}
			
			Intent i = new Intent(this, AlertListener.class);
			i.setData(Uri.parse("unique_deliver://"+id));
			i.putExtra(AlertListener.ACTION_TYPE_EXTRA, AlertListener.ACTION_DELIVER);
			i.putExtra(AlertListener.ALERT_PAYLOAD_EXTRA, payload);
			startService(i);
		} 
    }
    
	/**
	 * Creates a JSON payload from the parameters present in the GCM push notification
	 * 
	 * @param intent data from contact to GCM server
	 * @return JSON alert payload in the form {"aps":{..}}, or null
	 */
	private String buildPayloadFromGCM(Intent intent) {
		String newPayload = null;
		String arAppName = intent.getStringExtra("ar_app_name");
		String alertText = intent.getStringExtra("alert");
		String arNote = intent.getStringExtra("ar_note");
		String arTimestamp = intent.getStringExtra("ar_timestamp");
		String arAppKey = intent.getStringExtra("ar_app_key");
		String url = intent.getStringExtra("url");
		
		// All six required extras must be present and non-empty; otherwise null is returned and
		// the caller drops the message.
		if (arAppName != null && arAppName.length() > 0 &&
			alertText != null && alertText.length() > 0 &&
			arNote != null && arNote.length() > 0 &&
			arTimestamp != null && arTimestamp.length() > 0 &&
			arAppKey != null && arAppKey.length() > 0 &&
			url != null && url.length() > 0) {
		
			try {
				JSONObject j = new JSONObject();
				j.put("ar_app_name", arAppName);
				j.put("alert", alertText);
				// ar_note is stored as a number so that onMessage can read it back with getLong.
				j.put("ar_note", Long.parseLong(arNote));
				// ar_timestamp arrives as its own JSON object and only its "time" member is kept,
				// e.g. {"time":1400} yields "ar_timestamp":1400.
				JSONObject timeJSON = new JSONObject(arTimestamp);
				j.put("ar_timestamp", timeJSON.get("time"));
				j.put("ar_app_key", arAppKey);
				j.put("url", url);
				// Optional extras are added only when non-empty, and ar_webreg is stored as a
				// number.
				String info = intent.getStringExtra("info");
				if (info != null && info.length() > 0) {
					j.put("info", info);
				}
				String arWebreg = intent.getStringExtra("ar_webreg");
				if (arWebreg != null && arWebreg.length() > 0) {
					j.put("ar_webreg", Long.parseLong(arWebreg));
				}
				String sound = intent.getStringExtra("sound");
				if (sound != null && sound.length() > 0) {
					j.put("sound", sound);
				}	
				
				JSONObject newPayloadJSON = new JSONObject();
				newPayloadJSON.put("aps", j);
				newPayload = newPayloadJSON.toString();
			}
	        catch (JSONException exception) {
				// A JSON failure leaves newPayload null, so onMessage discards the message.
				Log.e(App.PACKAGE_NAME+".C2DMReciever.buildPayloadFromGCM", "Problem building payload", exception);
	        }
		}
		
		return newPayload;
	}
    
}
