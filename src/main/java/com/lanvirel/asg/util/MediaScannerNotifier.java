/*
 * Adds one file to the media library and then opens it. The constructor connects to the scanner,
 * the connected callback asks for the scan, and the completion callback starts a viewer and
 * disconnects, so each instance handles a single file.
 */
package com.lanvirel.asg.util;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * Has the media scanner add a downloaded file, then opens it in a viewer.
 */
public class MediaScannerNotifier implements MediaScannerConnection.MediaScannerConnectionClient {
    private final Context mContext;
    private final MediaScannerConnection mConnection;
    private final String mPath;
    private final String mMimeType;

    public MediaScannerNotifier(Context context, String path, String mimeType) {
        mContext = context;
        mPath = path;
        mMimeType = mimeType;
        mConnection = new MediaScannerConnection(context, this);
        mConnection.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        mConnection.scanFile(mPath, mMimeType);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Falls back to a file URI built from the scanned path when the scanner returns no
            // content URI. The type is always video/mp4, whatever mime type was scanned.
            intent.setDataAndType(uri != null ? uri : Uri.parse("file://" + path), "video/mp4");
            // The context need not be an activity, and starting an activity from a non-activity
            // context without a new task is rejected.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        } finally {
            // Disconnects even when starting the viewer throws, so the scanner connection is not
            // left bound.
            mConnection.disconnect();
        }
    }
}
