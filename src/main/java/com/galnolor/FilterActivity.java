/*
 * Handles a link into the app, typically one that carries registration parameters, and then routes
 * the user onward. If no device id exists yet, onResume starts C2DM registration and closes.
 * Otherwise it reads an optional "return" URL, and registers with the link's query string when the
 * link contains the app prefix followed by a colon and mentions an app key. It then either offers
 * to open the return URL or shows GalnoLorActivity.
 */
package com.galnolor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

public class FilterActivity extends BaseActivity {
	private View mView = null;
	private String mReturnUrl;
	private AlertDialog mAlertDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.filter);
	    
	    mView = findViewById(R.id.main_filter_view);
	    
		App.getApp().setCurrentActivity(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if (App.getDeviceID() == null) {
			App.getApp().registerC2DM();
			finish();
		}
		else {
			Intent from = getIntent();
			String uriString = from.getDataString();
			
			mReturnUrl = null;
			if (uriString != null) {
				Uri uri = Uri.parse(uriString);
				// An empty "return" value is treated the same as a missing one.
				mReturnUrl = uri.getQueryParameter("return");
				if (mReturnUrl != null && mReturnUrl.length() <= 0) {
					mReturnUrl = null;
				}
			}
			String appPrefix = getResources().getString(R.string.app_prefix); 
			if (uriString != null && uriString.contains(appPrefix+":")) {
				// Everything after the first '?' is passed on, e.g. prefix:reg?appKey=abc&x=1
				// gives appKey=abc&x=1. With no '?', indexOf returns -1 and the whole string is
				// used.
				String registerParams = uriString.substring(uriString.indexOf('?') + 1);
				App.getApp().getDatastore().setPref("config_key", true);
				// The app key test ignores case. Registration finishes asynchronously, and
				// mRegistrationHandler then calls completeActivity.
				if (registerParams.toLowerCase().contains("appkey")) {
					App.getApp().register(registerParams, true, mRegistrationHandler, true);
				} else {
					completeActivity();
				}
			}
			else {
				completeActivity();
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	    App.getApp().cancelAnyAlertDialog();
	}
	
	private void completeActivity() {
		// Dismisses any dialog left over from registration before deciding where to go.
		App.getApp().cancelAnyAlertDialog();
		if (mReturnUrl == null) {
			gotoNotifications();
		}
		else {
			showUrlAlert();
		}
	}
	
    private DialogInterface.OnClickListener mYesListener =
        new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	Uri uri = Uri.parse(mReturnUrl);
            	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            	// NEW_TASK starts the viewer in its own task, because this activity finishes
            	// straight after.
            	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            	startActivity(intent);
            	finish();
            }
        };

    private DialogInterface.OnClickListener mNoListener =
        new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
            	gotoNotifications();
            }
        };
        
    private void showUrlAlert() {
		// The dialog is attached to the App's current activity, which onCreate set to this one.
		AlertDialog.Builder dialog = new AlertDialog.Builder(App.getApp().getCurrentActivity())
								   .setTitle("Registration Completed")
								   .setMessage("We have completed your registration, would you like to return to the site you were browsing?")
								   .setPositiveButton("OK", mYesListener)
								   .setNegativeButton("Cancel", mNoListener);
		mAlertDialog = dialog.show();
    }
	
	private void gotoNotifications() {
		Intent i = new Intent(this, GalnoLorActivity.class);
		startActivity( i );
		finish();
	}
	
	/**
	 * Any message from registration, whatever it contains, leads to completeActivity.
	 */
	private Handler mRegistrationHandler = new Handler() {
		@Override 
		public void handleMessage(Message msg) {
			completeActivity();
		}
	};

}
