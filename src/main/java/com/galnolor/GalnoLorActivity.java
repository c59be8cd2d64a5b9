/*
 * Main screen, showing either notification fragments in main_view or, when notify_panel_tabs is
 * "yes", a two-tab layout with a web view panel on the left and the notifications list on the
 * right. The mIsWebViewActive flag, set by activateWebView and cleared by
 * activateNotificationsPanel, decides how back and menu keys behave. Favorites, account and
 * settings are swapped into main_view through back-stacked transactions, with onResume called by
 * hand so each shown fragment refreshes. On resume it tries a one-time auto registration and
 * restarts the geolocation service, and the web view client rewrites register links into tag
 * changes.
 */
package com.galnolor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnolor.data.Comms;
import com.galnolor.data.Datastore;
import com.galnolor.data.NotificationChangeListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class GalnoLorActivity 
	extends BaseActivity
	implements NotificationsFragment.NotificationsFragmentListener, AccountFragment.AccountFragmentListener,
			   SettingsFragment.SettingsFragmentListener, QuietTimePicker.QuietTimePickerListener, NotificationChangeListener
{
	// intent extra carrying the url to open in the web view.
	public static final String EXTRA_URL = "url_extra";
	
	/**
	 * Set to the newest created instance, and cleared in onDestroy only if it still points at this
	 * one, so an older instance being destroyed does not wipe a newer one's reference.
	 */
	private static GalnoLorActivity mInstance;
    
	// specific urls in the web panels that signal us to launch the actual browser
	private static final String [] redirectUrls = new String[] {
		"http://maps.google.com",
		"https://maps.google.com",
		"http://accounts.google.com",
		"https://accounts.google.com",
		"http://twitter.com",
		"https://twitter.com",
		"http://m.facebook.com",
		"https://m.facebook.com",
		"http://www.linkedin.com",
		"https://www.linkedin.com",
		"foursquare.com",
		"full-website",
	};
    
	// history entries starting with these urls are skipped when going back.
	private static final String [] BACK_SKIP_URLS = new String[] {
		"https://launch.galnolor.com",
		"https://get.roost.me",
	};
    
	// the notifications webview and activity toolbar references
	private LinearLayout mMainView;
	private ProgressBar mProgressWheel;
	private RelativeLayout mWebViewContainer;
	
	// the fragments
	private NotificationsFragment mNotificationsFragment;
	/**
	 * Created on the first favorites click and reused after that. The main list, by contrast, is
	 * created with the no-argument constructor.
	 */
	private NotificationsFragment mFavoritesFragment;
	private AccountFragment mAccountFragment;
	private SettingsFragment mSettingsFragment;
	
	// web view for the left tab.
	private WebView mWebView;
	
	// are tabs enabled?
	private boolean mTabsEnabled = false;
	/**
	 * True while the web view panel is shown. Only activateWebView and activateNotificationsPanel
	 * change it.
	 */
	private boolean mIsWebViewActive = false;
	
	// the url of the last notification received.
	private String mLastNotificationURL = null;
	
	// tab buttons
	private RelativeLayout mLeftTabButton;
	private RelativeLayout mRightTabButton;    
    
	
	/**
	 * Only an intent carrying a non-null EXTRA_URL has an effect: it switches to the left tab,
	 * stores the intent as current, and loads that url into the web view. onCreate also calls this
	 * with the launching intent in tab mode, so it relies on the web view and tab buttons set up
	 * there.
	 */
	@Override
    public void onNewIntent(Intent intent)
    {
    	super.onNewIntent(intent);
    	Bundle extras = intent.getExtras();
    	String uri = null;
    	if(extras!=null)
    	{
    		uri = extras.getString(EXTRA_URL);
    		if(uri!=null)
    		{
    			Log.i("\n\n\n\n\nuri = ",uri);
    		}
    	}
    	if(uri!=null)
    	{
        	// activateWebView loads the panel url only if nothing is loaded yet; the loadUrl below
        	// then replaces the page with the notification's url.
        	leftTabTapped();
    		setIntent(intent);
        	Log.i("\n\n\n***GalnoLor.onNewIntent",uri);
    		mWebView.loadUrl(uri);
    		mLastNotificationURL = uri;
    	}
    }
	
    /** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

		// set the global instance ref
        mInstance = this;
        
        // without a deviceID, re-configure the app and finish this activity.
        if (App.getDeviceID() == null) {
        	App.getApp().configure();
            finish();
        }
        setContentView(R.layout.notifications);
        mMainView = (LinearLayout) findViewById(R.id.main_view);
        mProgressWheel = (ProgressBar)findViewById(R.id.web_progress);
        mWebViewContainer = (RelativeLayout)findViewById(R.id.webview_container);

        // tabs?
        String sTabs = getResources().getString(R.string.notify_panel_tabs);
        // Tabs are on only for the exact string "yes". Any other value, including an empty one,
        // keeps the single notifications panel and leaves the web view and tab buttons unassigned.
        mTabsEnabled = (sTabs != null && sTabs.equals("yes"));
        // Only in tab mode is this activity registered for notification changes, which drive the
        // unread badge on the right tab; onDestroy removes the listener in either mode.
        if (mTabsEnabled) {
        	// set up listener for changes in notifications
        	App.getApp().getDatastore().addNotificationChangeListener(this);
        	
	        // Start up the webview for the left tab.
	        mWebView = (WebView)findViewById(R.id.webview);
	        mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.getSettings().setBuiltInZoomControls(true); // Enable Multitouch if supported ...
			mWebView.getSettings().setLoadWithOverviewMode(true);
			mWebView.getSettings().setUseWideViewPort(true);
			mWebView.getSettings().setAppCacheEnabled(true);
			mWebView.getSettings().setDomStorageEnabled(true);
			mWebView.getSettings().setGeolocationEnabled(true);
			// Geolocation permissions kept by the web view are stored under the app's data
			// directory.
			mWebView.getSettings().setGeolocationDatabasePath("/data/data/"+App.PACKAGE_NAME);
			// The marker is appended directly to the default user-agent string, letting served
			// pages recognise requests from this panel.
			final String ua = mWebView.getSettings().getUserAgentString() + "notice-software-android";
			mWebView.getSettings().setUserAgentString(ua);
	        mWebView.setWebViewClient(new MyWebViewClient());
			// A page's location request opens an Allow/Deny dialog. The answer is passed back for
			// that origin with retain set to false, so the permission is not remembered beyond
			// this session.
			mWebView.setWebChromeClient(new WebChromeClient() {
		        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
		            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                    // Only the positive button grants access; Deny, or any other button
		                    // value, passes false.
		                    callback.invoke(origin, which == DialogInterface.BUTTON_POSITIVE, false);
		                }
		            };
		            new AlertDialog.Builder(GalnoLorActivity.this)
		                .setTitle("Location Request")
		                .setMessage(origin + " would like to use your location.")
		                .setPositiveButton("Allow", listener)
		                .setNegativeButton("Deny", listener)
		                .show();
		        }			
			});
			
	        // setup the tab buttons
	        LinearLayout tabs_row = (LinearLayout)findViewById(R.id.tabs_row);
	        tabs_row.setVisibility(View.VISIBLE);
	        mLeftTabButton = (RelativeLayout) findViewById(R.id.left_tab_button);
	        mLeftTabButton.setOnClickListener(new View.OnClickListener()
	        {
	        	public void onClick(View v)
	        	{
	        		leftTabTapped();
	        	}     	
	        });
	        
	        mRightTabButton = (RelativeLayout) findViewById(R.id.right_tab_button);
	        mRightTabButton.setOnClickListener(new View.OnClickListener()
	        {
	        	public void onClick(View v)
	        	{
	        		rightTabTapped();
	        	}     	
	        });
	        
	        
        }
        
        
		// set current activity
		App.getApp().setCurrentActivity(this);
        
        // call onResume() on the current fragment every time the backstack changes,
        // so its view state gets refreshed.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			public void onBackStackChanged() {
				Fragment frag = getSupportFragmentManager().findFragmentById(R.id.main_view);
				frag.onResume();
			}        	
        });
        
        // Treats a url already on the launching intent like one delivered later to onNewIntent.
        if (mTabsEnabled) onNewIntent(getIntent());
        
    }

	@Override
	public void onDestroy() {
		App.getApp().getDatastore().removeNotificationChangeListener(this);
		if (mInstance == this) mInstance = null;
		super.onDestroy();
	}

	/**
	 * Does not save any instance state.
	 */
	@Override
	protected void onSaveInstanceState(Bundle state){
	}
	
    /**
     * Called when our activity goes to the foreground.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        // check for auto registration.
        checkAutoRegister();

        // if the app is not in 'simple config' mode, sync its registrations.
        if (!App.getApp().isSimpleConfig()) {
        	App.getApp().syncRegistrations(null);
        } 
        
        // call into the geo-reporter to get geo-reporting up and running again on resume.
        Intent intent = new Intent(this, GeolocationReporter.class);
        // The "resume" action extra tells GeolocationReporter why it was started; BootReceiver
        // sends "boot" instead.
        intent.putExtra("action", "resume");
        startService(intent);
    }
    
    @Override
    public void onResumeFragments()
    {
    	super.onResumeFragments();
    	// In tab mode every resume returns to the web view, even if the right tab was showing
    	// before, and the tab button colours are left as they were.
    	if (mTabsEnabled) activateWebView();
    	else activateNotificationsPanel();
    }
    
    @Override
		public void onBackPressed() {
	    if (mIsWebViewActive) {
	    	if (mWebView.canGoBack()) {
		    	WebBackForwardList bfl = mWebView.copyBackForwardList();
	        	int index = bfl.getCurrentIndex();
	    		int goBackAmount = 0;
	        	boolean bEscapeLoop = false;
	        	String sUrl;
	        	// Steps back one entry at a time while the entry's url starts with a
	        	// BACK_SKIP_URLS prefix, stopping at index 0. Example: current index 3, entry 2 is
	        	// a skip url and entry 1 is not, so the loop checks 2 (amount -1) and then 1
	        	// (amount -2), and the web view goes back 2.
	        	do {
	        		goBackAmount--;
	        		WebHistoryItem item = bfl.getItemAtIndex(--index);
	        		sUrl = item.getUrl();
	        		bEscapeLoop = false;
	        		for (String url : BACK_SKIP_URLS) 
	        			if (sUrl.startsWith(url)) {
	                		bEscapeLoop = true;
	                		break;
	                	}
	        	} while(bEscapeLoop && sUrl != null && index > 0);
	        	mWebView.goBackOrForward(goBackAmount);
	    	}
	    	else super.onBackPressed();
	    }
	    else {
			FragmentManager fm = getSupportFragmentManager();
			int count = fm.getBackStackEntryCount();
			// Outside the web view, back first pops the last favorites, account or settings
			// transaction, and only leaves the activity when the stack is empty; the back-stack
			// listener then refreshes the restored fragment.
			if( count > 0 ) fm.popBackStackImmediate();
			else super.onBackPressed();
	    }
		}
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (event.getAction() == KeyEvent.ACTION_DOWN) {
        	switch(keyCode) {
        	case KeyEvent.KEYCODE_MENU:
				// Menu is consumed only when the notifications list itself is in main_view. In the
				// web view or on other fragments the key falls through to default handling.
				if (!mIsWebViewActive)
				{
					Fragment frag = getSupportFragmentManager().findFragmentById(R.id.main_view);
					if ( frag == mNotificationsFragment)
					{
						mNotificationsFragment.onMenuTapped();
						return(true);
					}
				}
        	}
    	}
        return( super.onKeyDown(keyCode, event) );
    }
    	    
	/**
	 * Swaps the notifications fragment for favorites in one back-stacked transaction, so a pop
	 * restores the notifications fragment. executePendingTransactions runs the swap now, before
	 * the direct onResume below.
	 */
	public void onFavoritesClicked() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// create new favorites fragment if it's null.
		if (mFavoritesFragment == null) {
			mFavoritesFragment = NotificationsFragment.newInstance(true);
		}
		// animations.
		ft.setCustomAnimations(R.anim.slide_and_fade_in_from_left, R.anim.fade_out, R.anim.fade_in, R.anim.slide_and_fade_out_to_left );
		ft.remove(mNotificationsFragment);
		ft.add(R.id.main_view, mFavoritesFragment);
		ft.addToBackStack(null);
		ft.commit();
		// execute.
		fm.executePendingTransactions();
		// ensure it's refreshed.
		mFavoritesFragment.onResume();
	}
	
	

	/**
	 * Pops the favorites transaction, putting mNotificationsFragment back, then refreshes it
	 * directly. The back-stack listener also calls onResume on it, so it is refreshed twice.
	 */
	public void onFavoritesBackClicked() {
		FragmentManager fm = getSupportFragmentManager();
		fm.popBackStackImmediate();
		mNotificationsFragment.onResume();
	}
    
	/**
	 * Same pattern as favorites but sliding from the right. It removes mNotificationsFragment, so
	 * it expects the notifications list to be the shown fragment.
	 */
	public void onAccountClicked() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		if (mAccountFragment == null) {
			mAccountFragment = new AccountFragment();
		}
		ft.setCustomAnimations(R.anim.slide_and_fade_in_from_right, R.anim.fade_out, R.anim.fade_in, R.anim.slide_and_fade_out_to_right);
		ft.remove(mNotificationsFragment);
		ft.add(R.id.main_view, mAccountFragment);
		ft.addToBackStack(null);
		ft.commit();
		fm.executePendingTransactions();
		mAccountFragment.onResume();
	}
	
	public void onAccountBackClicked() {
		FragmentManager fm = getSupportFragmentManager();
		fm.popBackStackImmediate();
		mNotificationsFragment.onResume();
	}

	/**
	 * Replaces account with settings as a second back-stack entry, so two pops return to
	 * notifications by way of account.
	 */
	public void onAccountSettingsClicked() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		if (mSettingsFragment == null) {
			mSettingsFragment = new SettingsFragment();
		}
		ft.setCustomAnimations(R.anim.slide_and_fade_in_from_right, R.anim.fade_out, R.anim.fade_in, R.anim.slide_and_fade_out_to_right);
		ft.remove(mAccountFragment);
		ft.add(R.id.main_view, mSettingsFragment);
		ft.addToBackStack(null);
		ft.commit();
		fm.executePendingTransactions();
		mSettingsFragment.onResume();		
	}
	
	/**
	 * Pops settings and refreshes the account fragment it restores.
	 */
	public void onSettingsBackClicked() {
		FragmentManager fm = getSupportFragmentManager();
		fm.popBackStackImmediate();
		mAccountFragment.onResume();
	}

	// quiet time picker
	public void onQuietTimeOK(int callerContext, int hour, int minute) {
		// Passes the caller's context id and the time on unchanged. mSettingsFragment is set only
		// once settings has been opened.
		mSettingsFragment.onQuietTimeOK(callerContext, hour, minute);
	}

	
	public void onNotificationChange() {
		// Called on each notification change; this listener is registered only in tab mode.
		updateNotificationBadge();
	}
	
	public void updateNotificationBadge() {
		// Does nothing when tabs are off. Otherwise each call recounts unread notifications from
		// the Datastore: for example, 3 unread shows the red right-tab image with "3", while 0
		// restores the plain image and clears the number.
		if (!mTabsEnabled) return;
    	RelativeLayout rightTabImage = (RelativeLayout)findViewById(R.id.right_button_image);
    	TextView rightTabNumber = (TextView)findViewById(R.id.right_button_number);        	
    	
        Datastore ds = App.getApp().getDatastore();
        int count = ds.getNotificationsUnreadCount();
        if (count > 0) {
        	rightTabImage.setBackgroundResource(R.drawable.right_tab_button_red);
        	rightTabNumber.setText(""+count);
        }
        else {
        	rightTabImage.setBackgroundResource(R.drawable.right_tab_button);
        	rightTabNumber.setText("");
        }		
	}
	
	
	private void checkAutoRegister() {
		String appKey = getResources().getString(R.string.auto_register_appkey);
        // Runs only when auto_register_appkey is non-empty, and is skipped once the
        // auto_login_done preference is true. The request sends the app key and app prefix, and
        // its result goes to mRegistrationHandler.
        if (appKey != null && appKey.length() > 0) {
        	Datastore store = App.getApp().getDatastore();
        	boolean bDone = store.getPrefBoolean("auto_login_done", false);
  
        	// already done, nothing happens
        	if (bDone) {
        		return;
        	}
  
        	String appPrefix = getResources().getString(R.string.app_prefix);
        
        	String params = "appKey=" + appKey + "&appPrefix=" + appPrefix;
        	App.getApp().register(params, true, mRegistrationHandler, false);
        }		
	}
	
	/**
	 * Highlights the left tab, dims the right one, and shows the web view panel.
	 */
	private void leftTabTapped() {
        int color = getResources().getColor(R.color.tab_button_active_color);
        mLeftTabButton.setBackgroundColor(color);
        color = getResources().getColor(R.color.tab_button_inactive_color);
        mRightTabButton.setBackgroundColor(color);
        
        activateWebView();
	}
		
	/**
	 * Hides main_view and shows the web view container. Only when the web view has never loaded a
	 * page (getOriginalUrl returns null) does it build the starting panel url from the enabled
	 * registration tags.
	 */
	private void activateWebView() {
		mIsWebViewActive = true;
        // swap out views
        mMainView.setVisibility(View.GONE);
        mWebViewContainer.setVisibility(View.VISIBLE);
        
        String sUrl = mWebView.getOriginalUrl();
    	// nothing loaded yet: load the panel url with the enabled tags
        if (sUrl == null) {
        	String panelUrl = getResources().getString(R.string.notify_panel_left_tab_url);
        	String appkey = getResources().getString(R.string.auto_register_appkey);
        	List<String> tags = App.getApp().getDatastore().getEnabledRegistrationTags(appkey);
        	if (tags != null) {
        		Iterator<String> i = tags.iterator();
        		boolean bFirst = true;
        		while(i.hasNext()) {
        			String tag = i.next();
        			try {
						tag = URLEncoder.encode(tag, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						// fail silent.
					}
        			// The first tag starts the query with "?", so the panel url must not already
        			// carry one. Example: tags "news" and "a b" give panelUrl?tag=news&tag=a+b,
        			// since URLEncoder turns spaces into "+"; a null or empty list leaves the bare
        			// panel url.
        			String param = bFirst ? "?" : "&";
        			bFirst = false;
        			
	        	 	panelUrl += param + "tag=" + tag;
        		}
        	}
 	        Log.i("\n\n"+App.PACKAGE_NAME+"GalnoLorActivity.activateWebView", "LOADING WEBVIEW WITH url = " + panelUrl+"\n\n");
 	        mWebView.loadUrl(panelUrl);
        }
        
        // whenever we bring in the webview, make sure badge is updated. 
        updateNotificationBadge();
	}
	
	/**
	 * Highlights the right tab, dims the left one, and shows the notifications panel.
	 */
	private void rightTabTapped() {
        int color = getResources().getColor(R.color.tab_button_active_color);
        mRightTabButton.setBackgroundColor(color);
        color = getResources().getColor(R.color.tab_button_inactive_color);
        mLeftTabButton.setBackgroundColor(color);
        
        activateNotificationsPanel();
	}
	
	private void activateNotificationsPanel() {
		mIsWebViewActive = false;
        mMainView.setVisibility(View.VISIBLE);
        mWebViewContainer.setVisibility(View.GONE);

        if (mNotificationsFragment == null) {
        	mNotificationsFragment = new NotificationsFragment();
        }
        // else force a refresh
        FragmentManager fm = getSupportFragmentManager();
		Fragment existing = fm.findFragmentById(R.id.main_view);
		// The notifications fragment is added only when main_view is empty. Otherwise whatever
		// fragment is already there, which may be favorites, account or settings, is refreshed
		// instead.
		if (existing == null) {
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(R.id.main_view, mNotificationsFragment);
			ft.commit();
			fm.executePendingTransactions();
			mNotificationsFragment.onResume();
		}
		else {
			existing.onResume();
		}			
	}
	
    /**
     * Takes over every link the web view follows. Urls matching any configured redirect are opened
     * by an external ACTION_VIEW activity; all others pass through adjustUrlIfNeeded and are
     * loaded back into the same web view.
     */
    private class MyWebViewClient extends WebViewClient {

    	@Override
    	public boolean shouldOverrideUrlLoading(WebView view, String url) {
    		boolean bHandled = false;
    		final String sRedirect1 = getResources().getString(R.string.notify_panel_web_redirect_1);
    		if (sRedirect1 != null && sRedirect1.equals("yes")) {
        		for(int i = 0; i < redirectUrls.length; i++) {
        			final String sUrl = redirectUrls[i];
        			// A match anywhere in the url counts, so a link whose query merely contains
        			// "full-website" is sent out too. Later matches just set the same flag again.
        			if (url.contains(sUrl)) {
        				bHandled = true;
        			}
        		}
    		}
    		final String sRedirect2 = getResources().getString(R.string.notify_panel_web_redirect_2);
    		// The second and third redirect strings are checked only when non-empty, since an
    		// empty string would be contained in every url.
    		if (sRedirect2 != null && sRedirect2.length() > 0) {
    			if (url.contains(sRedirect2)) bHandled = true;
    		}
    		final String sRedirect3 = getResources().getString(R.string.notify_panel_web_redirect_3);
    		if (sRedirect3 != null && sRedirect3.length() > 0) {
    			if (url.contains(sRedirect3)) bHandled = true;
    		}
    			
    		if( bHandled ) {
    			Uri uri = Uri.parse(url);
    			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    			// NEW_TASK starts the external viewer in its own task.
    			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    			startActivity(intent);
    		}
    		else {
        		url = this.adjustUrlIfNeeded(url);
        		Log.i("\n\n"+App.PACKAGE_NAME+"MyWebView.shouldOverrideUrlLoading", "LOADING WEBVIEW WITH url = " + url+"\n\n");
    			view.loadUrl(url);
    		}
    		
    		// either way the url is handled here, and the web view loads nothing of its own
    		return(true);
    	}

    	
    	@Override
    	  public void onPageStarted(WebView view, String url, Bitmap favicon) {
    		// The progress wheel spans each load: it is shown when a page starts and hidden in
    		// onPageFinished.
    		mProgressWheel.setVisibility(View.VISIBLE);
    		super.onPageStarted(view, url, favicon);
    	  }

    	@Override
    	public void onPageFinished(WebView wv, String url) {
    		mProgressWheel.setVisibility(View.GONE);
    		super.onPageFinished(wv, url);
    	}
    	
    	// handles add_tag / remove_tag ops on the register url.
    	private String adjustUrlIfNeeded(String url) {
    		// Urls without "<app_prefix>://register" are returned unchanged. For a register url,
    		// the enabled tags are edited, saved as the registration's full set, sent with
    		// tag_mode=SET, and replaced by a fresh panel url listing the resulting tags.
    		String appPrefix = getResources().getString(R.string.app_prefix);
    		final String sTest = appPrefix + "://register";
    		if (!url.contains(sTest)) return url;
 
    		final String appKey = getResources().getString(R.string.auto_register_appkey);
    		List<String> tags = App.getApp().getDatastore().getEnabledRegistrationTags(appKey);
    		if( tags == null )
    			tags = new ArrayList<String>();
    		// getQueryParameters decodes each tag once, but leaves a + as it is
    		Uri uri = Uri.parse(url.replace("+", "%20"));
    		
    		// add tags first, then remove.
    		for (String tag : uri.getQueryParameters("add_tag")) {
    			// Adds run before removes, and contains keeps adds from duplicating. Example:
    			// enabled [news] with add_tag=sports, add_tag=news and remove_tag=news gives
    			// [sports].
    			if( !tags.contains(tag) )
    				tags.add(tag);
    		}
    		// process remove tags.
    		for (String tag : uri.getQueryParameters("remove_tag")) {
    			// List.remove drops the first equal entry; because adds never duplicate, that is
    			// the only one.
    			tags.remove(tag);
    		}
    		// set new tags list on reg.
    		JSONObject reg = App.getApp().getDatastore().getReg(appKey);
			App.getApp().getDatastore().updateRegistrationTagsSet(reg, tags);
			// send out to server.
			App.getApp().sendRegistrationChange(appKey, "&tag_mode=SET");
			// build adjusted url with tags.
			url = getResources().getString(R.string.notify_panel_left_tab_url);
			boolean bFirst = true;
    		for (String tag :tags) {
    			try {
					tag = URLEncoder.encode(tag, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					// do nothing silent
				}
    			String param = bFirst ? "?" : "&";
    			bFirst = false;
    			
	        	 url += param + "tag=" + tag;
    		}
    		return(url);
    	}
    }
    
    /**
     * Created while the activity is constructed on the main thread, so results are handled there.
     * Only Comms.RESULT_SUCCESS sets auto_login_done; any other result leaves it unset, so
     * checkAutoRegister tries again on the next resume.
     */
    private Handler mRegistrationHandler = new Handler() {
    	public void handleMessage(Message msg) {
    		if (msg.what == Comms.RESULT_SUCCESS) {
            	Datastore store = App.getApp().getDatastore();
        		store.setPref("auto_login_done", true);
    		}
    	}
    };
}
