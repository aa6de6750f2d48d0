/*
 * Stand-in for Google Play services' wearable API (com.google.android.gms.wearable), which is
 * served only in a build made on AndroidX. Play services is not here to pass on what the watch
 * sends, so whoever hosts the service (a launcher or a test) starts it and hands it each message
 * through onMessageReceived.
 */
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A service that hears messages from a connected watch. Subclasses override the callbacks they
 * want; the others do nothing.
 */
public abstract class WearableListenerService extends Service {

    /** No client binds to this service other than Play services, which is absent. */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Called with each message the watch sends. */
    public void onMessageReceived(MessageEvent messageEvent) {
    }
}
