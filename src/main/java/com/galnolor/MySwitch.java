package com.galnolor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * On/off switch of the account rows and the settings screen. It keeps the index that its
 * listener uses to tell the switches apart.
 */
public class MySwitch extends CompoundButton {
	private int mButtonIndex;

	public MySwitch(Context context, AttributeSet attrs) {
		// Passes the platform checkbox style as the default style, so a switch with no style of
		// its own still draws and acts as a checkable button.
		super(context, attrs, android.R.attr.checkboxStyle);
	}

	public void setButtonIndex(int index) {
		mButtonIndex = index;
	}

	public int getButtonIndex() {
		return mButtonIndex;
	}
}
