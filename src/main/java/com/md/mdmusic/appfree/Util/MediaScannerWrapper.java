package com.md.mdmusic.appfree.Util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * Asks the media scanner to index one file. scan() only connects; the scan itself runs when the
 * connection is up, and the connection is closed when the scan completes.
 */
public class MediaScannerWrapper implements MediaScannerConnection.MediaScannerConnectionClient {

    private MediaScannerConnection connection;
    private String path;
    private String mime;

    public MediaScannerWrapper(Context context, String path, String mime) {
        this.path = path;
        this.mime = mime;
        connection = new MediaScannerConnection(context, this);
    }

    public void scan() {
        connection.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        connection.scanFile(path, mime);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        connection.disconnect();
    }
}
