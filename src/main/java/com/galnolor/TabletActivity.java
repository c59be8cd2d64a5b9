package com.galnolor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageButton;

/**
 * Tablet host activity. It relays callbacks between the account, settings and quiet time picker
 * dialogs.
 */
public class TabletActivity extends BaseActivity 
  implements AccountFragment.AccountFragmentListener, NotificationsFragment.NotificationsFragmentListener, SettingsFragment.SettingsFragmentListener, QuietTimePicker.QuietTimePickerListener {
  
  private NotificationsFragment mNotificationsFragment;
  private AccountFragment mAccountFragment;
  private SettingsFragment mSettingsFragment;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.tablet_root);
    
    // Find the notifications fragment, so we can manage it
    FragmentManager fm = getSupportFragmentManager();
    mNotificationsFragment = (NotificationsFragment)fm.findFragmentById(R.id.notifications_fragment);

    // When the favorites button is tapped, display the favorite fragment
    ImageButton favoritesButton = (ImageButton)findViewById(R.id.favorites_button);
    favoritesButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        displayFavorites();
      }
    });

    // When the account button is tapped, display the account fragment
    ImageButton accountButton = (ImageButton)findViewById(R.id.account_button);
    accountButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        onAccountClicked();
      }
    });

    // Without a device ID there is nothing to do, so close the activity
    String androidID = App.getDeviceID();
    if (androidID == null) {
      finish();
    }
  }
  
  /*
   * Tell the geolocation service that the activity has resumed.
   */
  @Override
  public void onResume() {
    super.onResume();
    
    // Sent on every resume, so the geolocation service is told each time the activity comes back
    // to the foreground.
    Intent geoIntent = new Intent(this, GeolocationReporter.class);
    geoIntent.putExtra("action", "resume");
    startService(geoIntent);
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onStop() {
    super.onStop();
  }
  
  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  /*
   * Dialogs that the fragment manager restores, after a rotation say, are found again here.
   */
  @Override
  public void onAttachFragment(Fragment fragment) {
    super.onAttachFragment(fragment);
    if (fragment instanceof AccountFragment) mAccountFragment = (AccountFragment)fragment;
    if (fragment instanceof SettingsFragment) mSettingsFragment = (SettingsFragment)fragment;
  }
  
  // ==============================================
  // The following implement the fragment interfaces
  // ==============================================
  
  // ================================================
  // TODO the implementation of favorites fragment
  // ================================================
  
  /*
   * We don't do anything when the favorites button is tapped until the 
   * fragment is implemented
   */
  public void onFavoritesClicked() {
    
  }
  
  /*
   * We don't do anything when the back button is tapped until the fragment is
   * implemented
   */
  public void onFavoritesBackClicked() {
    
  }
  
  // ==========================================================
  // When the account button is tapped, display the account fragment
  // ==========================================================

  public void onAccountClicked() {
    FragmentManager fm = getSupportFragmentManager();
    // A new dialog is created on each tap. The field keeps only the latest one, which
    // onAccountBackClicked dismisses.
    mAccountFragment = new AccountFragment();
    mAccountFragment.show(fm, "unused");
  }
  
  /*
   * When the user taps the back button in the account fragment, remove the fragment
   * from the display
   */
  public void onAccountBackClicked() {
    // Remove the fragment from the display
    mAccountFragment.dismiss();  
  }
  
  // ===================================================
  // When settings is clicked, display the settings fragment
  // ===================================================
  
  public void onAccountSettingsClicked() {
    FragmentManager fm = getSupportFragmentManager();
    // Reached through the account dialog. The field must point at the shown instance, because
    // picker results are routed to it.
    mSettingsFragment = new SettingsFragment();
    mSettingsFragment.show(fm, "unused");
  }
  
  /*
   * When the user taps the back button in the settings fragment, remove the fragment
   * from the display
   */
  public void onSettingsBackClicked() {
    // Remove the fragment from the display
    mSettingsFragment.dismiss();  
  }
  
  // ====================================================
  // Callback of the quiet time picker dialog fragment,
  // which is shown by the settings fragment
  // ====================================================
  
  /*
   * This is called from the callback in the QuietTimePicker when the user taps OK.
   * We pass the selected time to the settings fragment.
   */
  @Override
  public void onQuietTimeOK(int whichPicker, int hourOfDay, int minute) {

    // Save the time in the fragment dialog
    mSettingsFragment.onQuietTimeOK(whichPicker, hourOfDay, minute);
    
  }
  
  // =========================
  // Private implementation is below
  // =========================
  
  /*
   * Handle the click on the favorites button.  For now, nothing happens.
   */
  private void displayFavorites() {
    
  }
  
}
