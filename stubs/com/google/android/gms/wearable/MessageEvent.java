/*
 * Stand-in for Google Play services' wearable API (com.google.android.gms.wearable): a message
 * from the watch, as WearableListenerService receives it. The host that delivers the message
 * supplies the implementation.
 */
package com.google.android.gms.wearable;

public interface MessageEvent {

    /** The path the watch sent the message to, such as "play_pause". */
    String getPath();
}
