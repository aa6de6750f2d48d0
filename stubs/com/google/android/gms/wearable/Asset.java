/*
 * Stand-in for Google Play services' wearable API (com.google.android.gms.wearable): a blob of
 * data, such as a cover image, to be sent to the watch.
 */
package com.google.android.gms.wearable;

public class Asset {

    private final byte[] data;

    private Asset(byte[] data) {
        this.data = data;
    }

    /** Wraps the given bytes, which the caller must not change afterwards. */
    public static Asset createFromBytes(byte[] assetData) {
        return new Asset(assetData);
    }
}
