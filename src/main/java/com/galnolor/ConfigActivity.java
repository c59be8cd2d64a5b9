/*
 * Start screen that configures the device through a web page. onCreate builds the page URI and
 * wires up the go button. Once a device id exists, onResume sends an already configured device to
 * GalnoLorActivity. Otherwise, after a two-second delay, it either opens the page itself (simple
 * config) or slides the foreground image away so the user can press go. Opening the page or moving
 * on finishes this activity.
 */
package com.galnolor;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;

public class ConfigActivity extends BaseActivity {
	private View mView = null;
	private Uri mURI = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.config);
	    
	    if (App.getApp().isSimpleConfig()) {
	    	findViewById(R.id.simple_config).setVisibility(View.VISIBLE);
	    }
	    
	    ImageButton go = (ImageButton)findViewById(R.id.config_go_button);
	    go.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	performConfig();
	        }
	    });
	    
		// The query carries the current time in milliseconds. A callback parameter is added only
		// when the app prefix differs from "galnolor".
		String url = "http://get.pushservice.example/api/device/installed?time="+System.currentTimeMillis();
		String appPrefix = getResources().getString(R.string.app_prefix);
		if (!appPrefix.equals("galnolor")) {
			url += "&callback="+appPrefix;
		}
		
		Log.d(App.PACKAGE_NAME+".ConfigActivity.onCreate", "Connecting to url "+url);
		mURI = Uri.parse(url);
		
		App.getApp().setCurrentActivity(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Without a device id, nothing happens here and the screen stays as it is.
		if (App.getDeviceID() != null) {
			if (!App.getApp().isConfigured()) {
				if (App.getApp().isSimpleConfig()) {
					configureSimple();
				}
				else {
					configure();
				}
			} 
			else {
				gotoNotifications();
			}
		}
	}
	
	private void configure() {
		// The Handler is created on the UI thread, so the delayed runnable runs there and can
		// touch views.
		Handler h = new Handler();
		Runnable r = new Runnable() {
			public void run() {
            	ImageView configForeground = (ImageView)findViewById(R.id.config_foreground);
		    	Animation slideOut = AnimationUtils.loadAnimation(ConfigActivity.this, R.anim.slide_out_to_bottom);
		    	slideOut.setAnimationListener(new Animation.AnimationListener() {
					// Hides the image once the slide finishes; without this the view would
					// reappear at its layout position after the animation ends.
					public void onAnimationEnd(Animation animation) {
						ImageView configForeground = (ImageView)findViewById(R.id.config_foreground);
						configForeground.setVisibility(View.GONE);
					}
					public void onAnimationRepeat(Animation animation) {}
					public void onAnimationStart(Animation animation) {}
	        	});
		    	configForeground.startAnimation(slideOut);
			}	
		};
		h.postDelayed(r, 2000);
	}
	
	private void configureSimple() {
		Handler h = new Handler();
		Runnable r = new Runnable() {
			public void run() {
				performConfig();
			}
		};
		h.postDelayed(r, 2000);
	}
	
	private void performConfig() {
		// finish() takes this screen off the back stack, so pressing back from the browser does
		// not return to it.
		Intent intent = new Intent(Intent.ACTION_VIEW, mURI);
		startActivity(intent);
		finish();
	}
	
	private void gotoNotifications() {
		Intent i = new Intent(this, GalnoLorActivity.class);
		startActivity( i );
		finish();
	}
	

}
