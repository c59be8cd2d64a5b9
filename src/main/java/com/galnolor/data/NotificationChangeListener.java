/*
 * Callback with no arguments that implementers provide to react to notification changes.
 */
package com.galnolor.data;

public interface NotificationChangeListener {

    public void onNotificationChange();

}
