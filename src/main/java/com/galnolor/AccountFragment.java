/*
 * Shows the datastore's registrations in a dialog fragment as a list sorted by app name, each row
 * with a logo, a name and an enable switch, plus a subscription count text. The hosting activity
 * is cast to AccountFragmentListener in onAttach and gets the back and settings clicks. onStart
 * builds the adapter; each onResume refreshes the list and starts a background thread that wakes
 * every second and posts a refresh when the registrations_dirty_key pref is set or enough quiet
 * time has passed, and onPause stops that thread. Flipping a row's switch stores the new state,
 * rebuilds the list and sends the change through App.
 */
package com.galnolor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnolor.data.Datastore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountFragment extends DialogFragment 
{
	private View mView;
	private LayoutInflater mInflater;
	private ListView mAccountListView;
	private AccountAdapter mAccountAdapter;
	private TextView mSubscriptionCountView;
	private Typeface mTextTypeface;
	
	// Listener
    private AccountFragmentListener mAccountFragmentListener;
	
    // Sync thread logic
    private volatile Thread mSyncThread;
    /**
     * Volatile because the sync thread reads it while onResume and onPause on the UI thread write
     * it; false makes the loop exit after its current sleep.
     */
    private volatile boolean mSyncLoop = true;
    /**
     * Milliseconds of clean sync cycles since the last refresh, reset by onResume and after each
     * refresh the sync thread makes.
     */
    private long mSyncForceTime = 0;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		mView = inflater.inflate(R.layout.account_fragment, container, false);
		
		// Set font for title
        try
        {
            // If the font asset cannot be loaded the error is swallowed and mTextTypeface stays
            // null, so later typeface calls are skipped and the default font is used.
            mTextTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/omnes-medium.ttf");
            TextView titleName = (TextView)mView.findViewById(R.id.account_title);
            titleName.setTypeface(mTextTypeface);
        }
        catch (RuntimeException runEx)
        {
        }

		mAccountListView = (ListView)mView.findViewById(R.id.subscribe_list);
		mAccountListView.setFooterDividersEnabled(false);
		// Adds an empty footer view with its divider turned off, so no line is drawn under the
		// last row.
		mAccountListView.addFooterView(new View(getActivity()));
        mInflater = inflater;

        ImageButton backButton = (ImageButton)mView.findViewById(R.id.back_button);
        if (backButton != null)
        {
            backButton.setOnClickListener(new View.OnClickListener() 
            {
                @Override
                public void onClick(View v) 
                {
                	// Forwarded to the activity captured in onAttach, which runs before the view
                	// is created.
                	mAccountFragmentListener.onAccountBackClicked();  
                }
            });
        }
        
        // Subscription count
        mSubscriptionCountView = (TextView)mView.findViewById(R.id.subscription_count);
        if (mTextTypeface != null)
        {
            mSubscriptionCountView.setTypeface(mTextTypeface);
        }
        
        ImageButton settingsButton = (ImageButton)mView.findViewById(R.id.settings_button);
        if (settingsButton != null)
        {
        	settingsButton.setOnClickListener(new View.OnClickListener() 
            {
                @Override
                public void onClick(View v) 
                {
                	mAccountFragmentListener.onAccountSettingsClicked();  
                }
            });
        }

		return mView;
	}

	@Override
	public void onStart() 
	{
		super.onStart();

        // A new adapter each start rebuilds the sorted list from the datastore; it must exist
        // before onResume, whose posted refresh calls it.
        mAccountAdapter = new AccountAdapter(getActivity());
        mAccountListView.setAdapter(mAccountAdapter);
    }
	
    @Override
    public void onAttach(Activity activity) 
    {
        super.onAttach(activity);

        // The hosting activity must implement the listener
        try 
        {
        	mAccountFragmentListener = (AccountFragmentListener) activity;
        } 
        catch (ClassCastException e) 
        {
            // Rethrown with the activity named, so a host that lacks the interface fails at attach
            // time instead of at the first button click.
            throw new ClassCastException(activity.toString()
                    + " must implement AccountFragmentListener");
        }
    }

    @Override
	public void onResume() 
	{	
		super.onResume();

		// Posted to the list view, so the adapter rebuild runs later on the UI thread rather than
		// inside onResume.
		refreshData();
		
        try
        {
            mSyncForceTime = 0; // reset time
            mSyncLoop = true;
            mSyncThread = new Thread(new SyncRunnable());
            mSyncThread.start();
            
            // Subscription count
            int subscriptionCount = App.getApp().getDatastore().getRegistrationCount();
            // A count of exactly one uses the singular string; any other count, 0 or 3 for
            // example, is formatted into subscription_count.
            if (subscriptionCount == 1)
            {
                String subscriptionText = getActivity().getResources().getString(R.string.subscription_1_count);
            	mSubscriptionCountView.setText(subscriptionText);
            }
            else
            {
                String subscriptionText = getActivity().getResources().getString(R.string.subscription_count,subscriptionCount);
            	mSubscriptionCountView.setText(subscriptionText);
            }
        }
        catch (Exception x)
        {
        	Log.e(App.PACKAGE_NAME+".AccountFragment.onResume", "Problems starting sync thread", x); 
        }        
	}

	@Override
	public void onPause()
	{
		// Cleared first so the thread stops on its next check; join waits up to one second, about
		// one sleep cycle, and onPause goes on even if the thread is still alive.
		mSyncLoop = false;

	    try
	    {
	        if (mSyncThread.isAlive())
	        {
	            mSyncThread.join(1000);
	        }
	    }
	    catch (Exception ex)
	    {
	    	Log.e(App.PACKAGE_NAME+".AccountFragment.onPause", "Problems pausing sync thread", ex); 
	    }

	    super.onPause();

	}
	
	public void refreshData()
	{
		// Clears the dirty flag before rebuilding, so a registration change marked during the
		// rebuild is seen as dirty on the next sync cycle and refreshed again.
		Runnable r = new Runnable() 
        {
            public void run() 
            {
            	// Clear the pref key
            	App.getApp().getDatastore().setPref("registrations_dirty_key", false);

        		// Notify the list view of changes
        		mAccountAdapter.notifyDataSetChanged();
        		
                // Subscription count
                int subscriptionCount = App.getApp().getDatastore().getRegistrationCount();
                if (subscriptionCount == 1)
                {
                    String subscriptionText = getActivity().getResources().getString(R.string.subscription_1_count);
                	mSubscriptionCountView.setText(subscriptionText);
                }
                else
                {
                    String subscriptionText = getActivity().getResources().getString(R.string.subscription_count,subscriptionCount);
                	mSubscriptionCountView.setText(subscriptionText);
                }
            }
        };
		
        mAccountListView.post(r);
	}
	
	private class SyncRunnable implements Runnable
	{
		private static final long SYNC_CYCLE = 1000; // ms
		// This forces a refresh every 30 minutes even when nothing is marked dirty
		private static final long SYNC_FORCE_TIME = 30*60*1000; // 30 minutes (in ms) 
	
		public void run()
		{
			// a thread that a later resume has replaced ends as well
			while(mSyncLoop && mSyncThread == Thread.currentThread())
			{
				try
				{
					// Sleep and then refresh
					Thread.sleep(SYNC_CYCLE);
					
					// Checked again after the sleep because onPause or a newer onResume may have
					// run meanwhile, and a stopped thread must not post a refresh.
					if (mSyncLoop && mSyncThread == Thread.currentThread())
					{
						// Check for dirty and/or time
						boolean isDirty = App.getApp().getDatastore().getPrefBoolean("registrations_dirty_key", false);
						
						// Example: with no dirty flag the counter grows 1000 per wake and is
						// checked before it grows, so it first exceeds 1,800,000 on the 1802nd
						// wake, about 30 minutes after the last reset.
						if (isDirty || mSyncForceTime > SYNC_FORCE_TIME)
						{
							refreshData();
							mSyncForceTime = 0;
						}
						else
						{
							mSyncForceTime += SYNC_CYCLE;
						}
					}
				}
				catch (Exception x)
				{
					Log.e(App.PACKAGE_NAME+".AccountFragment.SyncRunnable", "Error in loop", x); 
					// Any error ends this loop for good; the next onResume sets the flag back to
					// true and starts a fresh thread.
					mSyncLoop = false;
				}
			}
		}
	}
	
	/**
	 * Holds the name used for sorting and the key used to fetch the full registration from the
	 * datastore again.
	 */
	private class RegistrationInfo implements Comparable<RegistrationInfo>
	{
		public String appName;
		public String appKey;
		
		public RegistrationInfo(String name, String key)
		{
			appName = name;
			appKey = key;
		}

		@Override
		public int compareTo(RegistrationInfo another) 
		{
			// String.compareTo is case-sensitive and compares UTF-16 code units, so "Zebra" sorts
			// before "apple".
			return appName.compareTo(another.appName);
		}
	}
	
	/**
	 * Supplies items from mSortedRegistrations rather than ArrayAdapter's own list (which the
	 * constructor leaves empty), so getCount and getItem are overridden and each item is fetched
	 * from the datastore by key on every call.
	 */
	private class AccountAdapter extends ArrayAdapter<JSONObject> implements CompoundButton.OnCheckedChangeListener
	{
		private View[] mChildViews = new View[1000];
		private List<RegistrationInfo> mSortedRegistrations = null;
		
		public AccountAdapter(Context c) 
		{
			super(c, R.layout.account_row);
			
			// Create the sorted list
			makeSortedList();
		}
		
		/**
		 * Registrations missing appName or appKey are logged and skipped, so getCount can be lower
		 * than the datastore's registration count.
		 */
		private void makeSortedList()
		{
			Datastore ds = App.getApp().getDatastore();
			
			mSortedRegistrations = new ArrayList<RegistrationInfo>();
			
			// Build the list of sorted info 
			for (int i=0;i < ds.getRegistrationCount();i++)
			{
				JSONObject reg = ds.getReg(i);
				
				try
				{
					mSortedRegistrations.add(new RegistrationInfo(reg.getString("appName"), reg.getString("appKey")));
				}
				catch (JSONException exception)
				{
					Log.d(App.PACKAGE_NAME+".AccountFragment.AccountAdapter", "JSON exception: " + exception);
				}
			}
			
			// Sort by app name
			Collections.sort(mSortedRegistrations);
		}

		@Override
		public void notifyDataSetChanged()
		{
			// create the sorted list
			makeSortedList();
			
			// The list view is told of the change once getCount reports the rebuilt list.
			super.notifyDataSetChanged();
			
			showEmptyBackground((mSortedRegistrations == null) || (mSortedRegistrations.size() == 0));
		}
		
		@Override
		public JSONObject getItem(int pos) 
		{
			RegistrationInfo regInfo = mSortedRegistrations.get(pos);
			return App.getApp().getDatastore().getReg(regInfo.appKey);
		}
		
		@Override
		public int getCount() 
		{
			return mSortedRegistrations.size();
		}

		/**
		 * Returns the row last bound at that position by getView, or null if none has been bound
		 * there.
		 */
		public View getChildView(int position)
		{
			return mChildViews[position];
		}

        @Override
	    public View getView(int position, View convertView, ViewGroup parent) 
	    {
	        RelativeLayout row;
	        
	        // Recycled rows are reused as they are; every field is set again below, so nothing
	        // from the previous position remains.
	        if (convertView != null)
	            row = (RelativeLayout)convertView;
	        else
	            row = (RelativeLayout)mInflater.inflate(R.layout.account_row, mAccountListView, false);

	        JSONObject reg = getItem(position);

	        // Get the row views
	        ImageView img = (ImageView)row.findViewById(R.id.subscribe_logo);

	        Datastore ds = App.getApp().getDatastore();
	        String appName = ds.getRegValue(reg, "appName");
	        String appKey = ds.getRegValue(reg, "appKey");

	        BitmapDrawable logo = ds.getRegImageCropped(ds.getReg(appKey));

	        img.setImageDrawable(logo);
	        TextView title = (TextView)row.findViewById(R.id.subscribe_title);
	        title.setText(appName);

	        if (mTextTypeface != null)
	        {
	            title.setTypeface(mTextTypeface);
	        }
	        
			mChildViews[position] = row;
			
			// Get status and set on off button
			boolean isEnabled = ds.getRegBooleanValue(reg, "enabled", false);
			
	        // Add on checked change listener for the enable switch
			MySwitch enableSwitch = (MySwitch)row.findViewById(R.id.enable_switch);
			// The index is set before setChecked, so if setChecked fires the adapter's listener on
			// a recycled row, onCheckedChanged reads this row's registration; the value then
			// matches the stored one and it returns at once.
			enableSwitch.setButtonIndex(position);
			enableSwitch.setChecked(isEnabled);
			enableSwitch.setOnCheckedChangeListener(this);
			
	        return row;
	    }

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
		{
			// Get the registration in the row adapter
			MySwitch enableSwitch = (MySwitch) buttonView;
			
			int position = enableSwitch.getButtonIndex();
			
			JSONObject reg = getItem(position);
			
			// Determine if anything has changed 
			// Get old data 
	        Datastore ds = App.getApp().getDatastore();
			boolean isEnabled = ds.getRegBooleanValue(reg, "enabled", false);
			
			// Equal values mean the callback came from getView setting the switch, not from the
			// user, so nothing is stored or sent.
			if (isChecked == isEnabled)
			{
				// Nothing to do here - everything is fine
				return;
			}
			else
			{
				// The switch was changed by the user. 
				// Store off the new value and send the registration change
				ds.setRegistrationEnabled(reg, isChecked);
				
				// Notify the list view of changes - i.e. the enabled bit change
				notifyDataSetChanged();
				String appKey = App.getApp().getDatastore().getRegValue(reg, "appKey");
				// Example: switching a row on sends "&enabled=true" along with that registration's
				// appKey.
				String request = "&enabled=" + isChecked;
				App.getApp().sendRegistrationChange(appKey, request);
			}
		}
	}

    /**
     * The empty background is VISIBLE only when the sorted list has no entries and GONE otherwise;
     * if the layout lacks empty_bkg the call does nothing.
     */
    private void showEmptyBackground(boolean show)
    {
        RelativeLayout emptyBkgLayout = (RelativeLayout) mView.findViewById(R.id.empty_bkg);

        if(emptyBkgLayout != null)
        {
            emptyBkgLayout.setVisibility((show ? View.VISIBLE : View.GONE));
        }
    }

    /**
     * Must be implemented by the hosting activity; the two methods are called from the back and
     * settings button clicks.
     */
    public interface AccountFragmentListener 
    {
        void onAccountBackClicked();

        void onAccountSettingsClicked();
    }
    
}
