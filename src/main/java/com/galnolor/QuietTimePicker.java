package com.galnolor;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Keypad dialog for a quiet time. Digits are entered as on a phone keypad and read as H:MM, AM
 * or PM chooses the half of the day, and OK hands the 24-hour time to the host activity.
 */
public class QuietTimePicker extends DialogFragment implements View.OnClickListener {
  /**
   * Arguments outlive recreation of the dialog, so the picker number survives a rotation.
   */
  private static final String WHICH_PICKER_ARG = "whichPicker";
  private static final int MAX_DIGITS = 4;
  private static final int[] DIGIT_IDS = new int[] {
    R.id.digit_0, R.id.digit_1, R.id.digit_2, R.id.digit_3, R.id.digit_4,
    R.id.digit_5, R.id.digit_6, R.id.digit_7, R.id.digit_8, R.id.digit_9,
  };

  /**
   * Holds at most MAX_DIGITS decimal digits, so parseInt never overflows; empty reads as 0:00.
   */
  private String mDigits = "";
  private boolean mIsPM = false;
  private TextView mTimeDisplay;
  private TextView mAmPmDisplay;

  // The host activity implements this to receive the chosen time
  public interface QuietTimePickerListener {
    void onQuietTimeOK(int whichPicker, int hourOfDay, int minute);
  }

  static QuietTimePicker newInstance(int whichPicker) {
    QuietTimePicker picker = new QuietTimePicker();
    Bundle args = new Bundle();
    args.putInt(WHICH_PICKER_ARG, whichPicker);
    picker.setArguments(args);
    return picker;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.quiet_time_picker, container, false);
    mTimeDisplay = (TextView)view.findViewById(R.id.time_display);
    mAmPmDisplay = (TextView)view.findViewById(R.id.ampm_display);
    for (int id : DIGIT_IDS) {
      view.findViewById(id).setOnClickListener(this);
    }
    view.findViewById(R.id.digit_am).setOnClickListener(this);
    view.findViewById(R.id.digit_pm).setOnClickListener(this);
    view.findViewById(R.id.cancel_button).setOnClickListener(this);
    view.findViewById(R.id.ok_button).setOnClickListener(this);
    updateDisplay();
    return view;
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    if (id == R.id.ok_button) {
      onOK();
      return;
    }
    if (id == R.id.cancel_button) {
      dismiss();
      return;
    }
    // The AM and PM keys match no digit id, so the loop below leaves the digits alone and only the
    // display changes.
    if (id == R.id.digit_am || id == R.id.digit_pm) {
      mIsPM = (id == R.id.digit_pm);
    }
    // The loop index is the key's value because DIGIT_IDS lists the keys from 0 to 9 in order.
    for (int digit = 0; digit < DIGIT_IDS.length; digit++) {
      if (id == DIGIT_IDS[digit]) {
        // each new digit pushes the earlier ones left, and the oldest drops off past four
        mDigits += digit;
        if (mDigits.length() > MAX_DIGITS) mDigits = mDigits.substring(1);
      }
    }
    updateDisplay();
  }

  private void onOK() {
    // The last two digits are the minutes: 1030 gives hour 10 and minute 30, and 130 gives 1:30.
    int value = mDigits.length() == 0 ? 0 : Integer.parseInt(mDigits);
    int hour = value / 100;
    int minute = value % 100;
    // an entry that is no 12-hour time is not handed on
    if (hour == 0 || hour > 12 || minute > 59) return;
    // 12 AM is hour 0, and 12 PM is hour 12
    int hourOfDay = (hour % 12) + (mIsPM ? 12 : 0);
    ((QuietTimePickerListener)getActivity()).onQuietTimeOK(getArguments().getInt(WHICH_PICKER_ARG), hourOfDay, minute);
    // Only a valid entry closes the dialog; a refused one leaves it open for another try.
    dismiss();
  }

  private void updateDisplay() {
    int value = mDigits.length() == 0 ? 0 : Integer.parseInt(mDigits);
    int minute = value % 100;
    // Shows the hour as typed, so 1300 displays 13:00 even though OK refuses it.
    mTimeDisplay.setText((value / 100) + ":" + (minute < 10 ? "0" : "") + minute);
    mAmPmDisplay.setText(mIsPM ? R.string.time_PM : R.string.time_AM);
  }
}
