package com.galnolor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.TimeZone;

/**
 * Dialog that shows and edits sound, quiet time and location settings. Each switch change is
 * stored locally first and only then sent on, and is sent only when it differs from the stored
 * value.
 */
public class SettingsFragment extends DialogFragment implements CompoundButton.OnCheckedChangeListener {
  
  // Switches
  private MySwitch mSoundSwitch;
  private MySwitch mQuietSwitch;
  private MySwitch mLocationSwitch;
  
  /**
   * Indexes stored on each MySwitch so the single onCheckedChanged handler can tell the three
   * switches apart.
   */
  private static final int SWITCH_SOUND = 1;
  private static final int SWITCH_QUIET = 2;
  private static final int SWITCH_LOCATION = 3;
  
  // Quiet time
  private TextView mQuietStartTimeView;
  private TextView mQuietEndTimeView;
  
  /**
   * Quiet time held as 24-hour hour and minute. It is filled from the stored "H:MM" strings in
   * onResume, or by the picker.
   */
  private int mQuietStartHour;
  private int mQuietStartMinute;
  private int mQuietEndHour;
  private int mQuietEndMinute;
  
  /**
   * Passed to the picker and handed back in onQuietTimeOK to say which end of the range was
   * chosen.
   */
  private static final int PICKER_START = 1;
  private static final int PICKER_END = 2;
  
  // Other data 
  private Typeface mTextTypeface;
  
  // Listener
  private SettingsFragmentListener mSettingsFragmentListener;
  
  // =============================================================
  // The following methods override methods in Fragment
  // =============================================================
  
  // The return value from this method is the view we want from this fragment
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    
    // Inflate the view without attaching it to the container
    View view = inflater.inflate(R.layout.settings_fragment, container, false);

    try {
      // A missing or unreadable font asset throws here. mTextTypeface then stays null, and every
      // setTypeface below is skipped.
      mTextTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/omnes-medium.ttf");
    }
    catch (RuntimeException e) {
      // Fall back to the default typeface
    }    
    
    // When back button is pressed on the page, notify the activity who is listening
    ImageButton backButton = (ImageButton)view.findViewById(R.id.back_button);
    if (backButton != null) {
      backButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
          // Set in onAttach, so this is non-null once the fragment is attached.
          mSettingsFragmentListener.onSettingsBackClicked();
        }
      });
    }
    
    TextView settingsTitle = (TextView)view.findViewById(R.id.settings_title);
    if (mTextTypeface != null) {
      settingsTitle.setTypeface(mTextTypeface);
    }
    
    TextView soundLabel = (TextView)view.findViewById(R.id.sound_label);
    if (mTextTypeface != null) {
      soundLabel.setTypeface(mTextTypeface);
    }
    
    // Setup the sound switch
    mSoundSwitch = (MySwitch)view.findViewById(R.id.sound_switch);
    mSoundSwitch.setButtonIndex(SWITCH_SOUND);
    mSoundSwitch.setOnCheckedChangeListener(this);
    
    // Setup the quiet switch
    mQuietSwitch = (MySwitch)view.findViewById(R.id.quiet_switch);
    mQuietSwitch.setButtonIndex(SWITCH_QUIET);
    mQuietSwitch.setOnCheckedChangeListener(this);
    
    // Setup the quiet time widgets
    mQuietStartTimeView = (TextView)view.findViewById(R.id.quiet_start_time);
    if (mTextTypeface != null) {
      mQuietStartTimeView.setTypeface(mTextTypeface);
    }    
    mQuietStartTimeView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onQuietStartTap();
      }
    });
    mQuietEndTimeView = (TextView)view.findViewById(R.id.quiet_end_time);
    if (mTextTypeface != null) {
      mQuietEndTimeView.setTypeface(mTextTypeface);
    }    
    mQuietEndTimeView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onQuietEndTap();
      }
    });
    
    // Set the time divider font
    TextView quietDivider = (TextView)view.findViewById(R.id.quiet_time_divider);
    if (mTextTypeface != null) {
      quietDivider.setTypeface(mTextTypeface);
    }    
    
    // Setup the location switch
    mLocationSwitch = (MySwitch)view.findViewById(R.id.location_switch);
    mLocationSwitch.setButtonIndex(SWITCH_LOCATION);
    mLocationSwitch.setOnCheckedChangeListener(this);
    
    return view;
  }
  
  @Override
  public void onStart() {
    super.onStart();
  }
  
  @Override
  // Called when the fragment attaches to its context activity
  // The context activity becomes the listener for this fragment
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    
    try {
      // The hosting activity must implement the listener, or attaching fails at once rather than
      // at the first back tap.
      mSettingsFragmentListener = (SettingsFragmentListener)activity;
    }
    catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement SettingsFragmentListener");
    }   
  }
  
  @Override
  // When we are returning to this page, update the toggle to the current status
  public void onResume() {
    super.onResume();
    
    // The "sound_disabled" preference holds the checked state of the sound switch
    boolean soundDisabled = !App.getApp().getDatastore().getPrefBoolean("sound_disabled", true);
    // setChecked fires onCheckedChanged. The handler compares against the stored value, so
    // restoring state here sends nothing to the server.
    mSoundSwitch.setChecked(!soundDisabled);
    
    boolean quietTimeEnabled = App.getApp().getDatastore().getPrefBoolean("quiet_time_enabled", false);
    mQuietSwitch.setChecked(quietTimeEnabled);
    
    String quietStart = App.getApp().getDatastore().getPrefString("quiet_time_start");
    if (quietStart == null) {
      // The default is used when no time has been stored yet. It matches the fallback in
      // convertInternalTimes.
      quietStart = "23:00";   // 11pm 
    }
    String quietEnd = App.getApp().getDatastore().getPrefString("quiet_time_end");
    if (quietEnd == null) {
      quietEnd = "07:00";   // 7am
    }
    // This must run before the display text and before any quiet-switch change, because both read
    // the mQuiet* fields it sets.
    convertInternalTimes(quietStart, quietEnd);
    String quietStartText = convertTimeToDisplay(mQuietStartHour, mQuietStartMinute);
    mQuietStartTimeView.setText(quietStartText);
    String quietEndText = convertTimeToDisplay(mQuietEndHour, mQuietEndMinute);
    mQuietEndTimeView.setText(quietEndText); 
    
    boolean locationDisabled = App.getApp().getDatastore().getPrefBoolean("location_disabled", false);
    mLocationSwitch.setChecked(!locationDisabled);
  }
  
  @Override
  public void onPause() {
    super.onPause();
  }
  
  // =============================================================
  // The following methods implement interfaces
  // =============================================================
  
  // =======================
  // CompoundButton interface
  // =======================
  
  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    MySwitch aSwitch = (MySwitch)buttonView;
    int buttonId = aSwitch.getButtonIndex();
    
    // If this is the sound switch, check if it really changed 
    if (buttonId == SWITCH_SOUND) {
      boolean soundDisabled = !App.getApp().getDatastore().getPrefBoolean("sound_disabled", true);
      // This skips the change when it matches the stored state, for example the setChecked calls
      // made from onResume.
      if (isChecked != !soundDisabled) {
        // Sound switch is really changing
        App.getApp().getDatastore().setPref("sound_disabled", isChecked);  
        
        // Send the change to the server
        String changeString = "&sound_enabled=" + isChecked;
        App.getApp().sendRegistrationChangeToAllEnabled(changeString);
      }
    }
    
    // If this is the quiet switch, check if it really changed 
    if (buttonId == SWITCH_QUIET) {
      boolean quietEnabled = App.getApp().getDatastore().getPrefBoolean("quiet_time_enabled", false);
      if (isChecked != quietEnabled) {
        // Quiet time switch is really changing
        App.getApp().getDatastore().setPref("quiet_time_enabled", isChecked); 
        
        // Send the change to the server
        // Enabling or disabling sends both ends as well, so the server gets the full range in one
        // change.
        String changeString = "&quiet_time_enabled=" + isChecked +
          "&quiet_time_start=" + makeIsoTime(mQuietStartHour, mQuietStartMinute) +
          "&quiet_time_end=" + makeIsoTime(mQuietEndHour, mQuietEndMinute);
        App.getApp().sendRegistrationChangeToAllEnabled(changeString);
      }
    }

    // If this is the location switch, check if it really changed
    if (buttonId == SWITCH_LOCATION) {
      boolean locationDisabled = App.getApp().getDatastore().getPrefBoolean("location_disabled", false);
      if (isChecked != !locationDisabled) {
        // Location switch is really changing
        App.getApp().getDatastore().setPref("location_disabled", !isChecked);  
        
        // Send a message to the geolocation service to update
        Intent geoIntent = new Intent(getActivity(), GeolocationReporter.class);
        // The "change" action tells the reporter to re-read "location_disabled", which was just
        // written above.
        geoIntent.putExtra("action", "change");
        getActivity().startService(geoIntent);
      }
    }
    
    return;
  }

  // =============================================================
  // The following methods are other public and private methods
  // =============================================================

  /*
   * Called when the Quiet time start label is tapped
   */
  private void onQuietStartTap() {

    QuietTimePicker timePicker = QuietTimePicker.newInstance(PICKER_START);
    timePicker.show(getFragmentManager(), "timepicker"); // Fragment tag string

  }
  
  /*
   * Called when the Quiet time end label is tapped
   */
  private void onQuietEndTap() {
    
    QuietTimePicker timePicker = QuietTimePicker.newInstance(PICKER_END);
    timePicker.show(getFragmentManager(), "timepicker"); // Fragment tag string
    
  }
  
  /*
   * This is called from the callback in the TabletActivity when the user taps OK in the quiet time picker.
   */
  public void onQuietTimeOK(int whichPicker, int hourOfDay, int minute) {

    // Builds the stored form "H:MM" with an unpadded hour, for example 7:05 or 23:30.
    // convertInternalTimes parses this form.
    StringBuffer newTimeStringBuffer = new StringBuffer(Integer.toString(hourOfDay));
    newTimeStringBuffer.append(":");
    if (minute < 10) {
      newTimeStringBuffer.append("0");
    }
    newTimeStringBuffer.append(minute);
    
    String sendTime;

    if (whichPicker == PICKER_START) {
      mQuietStartHour = hourOfDay;
      mQuietStartMinute = minute;
      
      String startStr = convertTimeToDisplay(hourOfDay, minute);
      mQuietStartTimeView.setText(startStr);
      
      App.getApp().getDatastore().setPref("quiet_time_start", newTimeStringBuffer.toString());
      
      // Send the change to the server (if quiet time is enabled)
      if (mQuietSwitch.isChecked()) {
        sendTime = makeIsoTime(hourOfDay, minute);     
        String changeString = "&quiet_time_start=" + sendTime; 
        App.getApp().sendRegistrationChangeToAllEnabled(changeString);
      }
    }
    else {
      mQuietEndHour = hourOfDay;
      mQuietEndMinute = minute;
      
      String endStr = convertTimeToDisplay(hourOfDay, minute);
      mQuietEndTimeView.setText(endStr); 
      
      App.getApp().getDatastore().setPref("quiet_time_end", newTimeStringBuffer.toString());
      
      // Send the change to the server (if quiet time is enabled)
      if (mQuietSwitch.isChecked()) {
        sendTime = makeIsoTime(hourOfDay, minute);     
        String changeString = "&quiet_time_end=" + sendTime;
        App.getApp().sendRegistrationChangeToAllEnabled(changeString);  
      }
    }

  }
  
  /*
   * Given a time, turn it into an ISO time
   */
  private String makeIsoTime(int hourOfDay, int minute) {
    // Gives "HH:MM:00" plus the short name of the device time zone as it is now, then URL-encodes
    // it. Example: 7, 5 gives "07:05:00" followed by the zone name.
    String isoTime = Integer.toString(hourOfDay) + ":";
    // Since the time is stored in the 24 hour clock, we don't need to do pm
    if (hourOfDay < 10) {
      isoTime = "0" + isoTime;
    }
    if (minute < 10) {
      isoTime += "0";
    }
    isoTime += Integer.toString(minute);
    isoTime += ":00"; // Seconds value
    TimeZone zone = TimeZone.getDefault();
    isoTime += zone.getDisplayName(zone.inDaylightTime(new Date()), TimeZone.SHORT);
    
    // URL-encode the time for the request
    String escapedISOTime = null;
    try {
      // UTF-8 is always supported, so the catch that would leave the result null is not reached in
      // practice.
      escapedISOTime = URLEncoder.encode(isoTime, "UTF-8");
    } catch (UnsupportedEncodingException e) {
    }

    return escapedISOTime;
  }
  
  /*
   * Given the two stored time strings, convert to internal format.
   */
  private void convertInternalTimes(String startTime, String endTime) {

    // First, convert the start time
    try {
      // If there is no colon, indexOf returns -1 and substring throws. Any parse failure falls
      // back to the default below.
      int index = startTime.indexOf(":");
      String startHourStr = startTime.substring(0, index);
      mQuietStartHour = Integer.parseInt(startHourStr); 
      String startMinuteStr = startTime.substring(index + 1); 
      mQuietStartMinute = Integer.parseInt(startMinuteStr);
    }
    catch (Exception e) {
      Log.e(App.PACKAGE_NAME + ".SettingsFragment.convertInternalTimes", "Exception converting time " + startTime + ":" + e);
      // 11pm
      mQuietStartHour = 23;
      mQuietStartMinute = 0;
    }

    // Now convert the end time
    try {
      int index = endTime.indexOf(":");
      String endHourStr = endTime.substring(0, index);
      mQuietEndHour = Integer.parseInt(endHourStr); 
      String endMinuteStr = endTime.substring(index + 1); 
      mQuietEndMinute = Integer.parseInt(endMinuteStr);
    }
    catch (Exception e) {
      Log.e(App.PACKAGE_NAME + ".SettingsFragment.convertInternalTimes", "Exception converting time " + endTime + ":" + e);
      // 7am
      mQuietEndHour = 7;
      mQuietEndMinute = 0;
    }
  
  }
  
  /*
   * Given a time in 24 hour format, turn it into a string in 12 hour am/pm format
   */
  private String convertTimeToDisplay(int hourOfDay, int minute) {
    
    // Start by converting the time to a 12-hour clock with am/pm indicator
    String ampm = "am";
    // Hour 0 shows as 12 am, and hour 12 as 12 pm. Example: 13:05 gives "1:05 pm" and 0:30 gives
    // "12:30 am".
    if (hourOfDay == 0) {
      hourOfDay = 12;
    }
    else if (hourOfDay == 12) {
      ampm = "pm";
    }
    else if (hourOfDay > 12) {
      hourOfDay -= 12;
      ampm = "pm";
    }
    StringBuffer timeStringBuffer = new StringBuffer(Integer.toString(hourOfDay));
    timeStringBuffer.append(":");
    if (minute < 10) {
      timeStringBuffer.append("0");
    }
    timeStringBuffer.append(Integer.toString(minute));
    timeStringBuffer.append(" ");
    timeStringBuffer.append(ampm);
    
    return timeStringBuffer.toString();
  }

  // =============================================================
  // The following defines the interface this fragment implements
  // The context "main" activity must implement this interface
  // =============================================================
  
  public interface SettingsFragmentListener {
    public void onSettingsBackClicked();
  }

}
