/*
 * Base for the app's activities. On create and on each resume it registers itself with App as the
 * current activity, and on create it records the screen's display metrics once. Each start and
 * stop opens and closes an analytics session. It also owns one lazily created syncing dialog and
 * an active flag that is true only between onResume and onPause, so showProgress will not open a
 * dialog while the activity is paused.
 */
package com.galnolor;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;

import com.flurry.android.FlurryAgent;

public class BaseActivity extends FragmentActivity {
	/** The syncing progress dialog. */
	private ProgressDialog mProg;
	/** Are we active? */
	private boolean mActive;
	/** A reference to the phone screen measurements. */
	private DisplayMetrics mMetrics;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.getApp().setCurrentActivity(this);
		
		mMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.setReportLocation(false);
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/** Show/hide the syncing progress dialog. */
	public void showProgress(boolean on) {
		if( mProg == null ) {
			// A dialog is built only for a show request while active; a hide with no dialog, or a
			// show while paused, does nothing. Hiding cancels the dialog and drops it, so the next
			// show builds a fresh one.
			if(!on || !isActive()) return;
			// allocate and setup.
			mProg = new ProgressDialog(this, 0);
			mProg.setTitle(getResources().getString(R.string.label_syncing));
		}
		// toggle the progress.
		if( on) {
			mProg.show();
		}
		else {
			mProg.hide();
			mProg.cancel();
			mProg = null;   	
		}
	}

	@Override
	public void onResume() {
		App.getApp().setCurrentActivity(this);
		super.onResume();
		setActive(true);
		showProgress(false);
	}

	@Override
	public void onPause() {
		showProgress(false);
		setActive(false);
		super.onPause();
	}

	public DisplayMetrics getMetrics() {
		return mMetrics;
	}

	public boolean isActive() {
		return mActive;
	}

	public void setActive(boolean mActive) {
		this.mActive = mActive;
	}
}
