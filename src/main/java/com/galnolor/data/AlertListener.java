/*
 * Background service that acts on alert intents, where each start command carries an action code
 * plus either an alert id or a payload string. Activation re-sends the notification for that id
 * through the App, clearing removes it, and any other code stores the payload as a new
 * notification in a Datastore. The service then asks to stop for that start.
 */
package com.galnolor.data;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.galnolor.App;

public class AlertListener extends Service {

    private Datastore mDatastore;

    public static final String ACTION_TYPE_EXTRA = "action_type";
    public static final String ALERT_ID_EXTRA = "alert_id";
    public static final String ALERT_PAYLOAD_EXTRA = "alert_payload";

    public static final int ACTION_DELIVER = 0;
    public static final int ACTION_ACTIVATE = 1;
    public static final int ACTION_CLEAR = 2;

    @Override
    public void onCreate() {
        mDatastore = new Datastore();
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        if (intent != null) {
            // A missing action extra falls back to 0, which is ACTION_DELIVER, so an intent
            // holding only a payload takes the default branch, as does any unknown code.
            int actionType = intent.getIntExtra(ACTION_TYPE_EXTRA, 0);
            switch  (actionType) {
                case ACTION_ACTIVATE:
                {
                    long id = intent.getLongExtra(ALERT_ID_EXTRA, 0);
                    mDatastore.getNotification(id);
                    App.getApp().sendNotification(id, true);
                    break;
                }
                case ACTION_CLEAR:
                {
                    long id = intent.getLongExtra(ALERT_ID_EXTRA, 0);
                    App.getApp().clearNotification(id);
                    break;
                }
                default:
                {
                    String payload = intent.getStringExtra(ALERT_PAYLOAD_EXTRA);
                    deliverNotification(payload);
                }
            }
            // This stops the service only if startId is the latest start, so a command that
            // arrived later keeps it running. A null intent skips this call.
            stopSelf(startId);
        }
    }

    private void deliverNotification(String payload) {
        Datastore ds = new Datastore();
        ds.addNotification(payload, false);
    }

}
