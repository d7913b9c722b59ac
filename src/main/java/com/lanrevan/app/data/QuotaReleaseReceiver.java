package com.lanrevan.app.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/** Releases download quota for the finished task whose hash is in the intent. */
public class QuotaReleaseReceiver extends BroadcastReceiver {
    private static final String TAG = "QuotaRelease";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (intent == null) return;
        String hash = intent.getStringExtra("hash");
        // A missing or empty hash is ignored.
        if (hash == null || hash.length() == 0) return;
        try {
            // The receiver may run in a freshly started process, so Session is initialized before
            // the release call.
            Session.init(ctx);
            DownloadQuota.releaseAsync(ctx, hash);
            Log.i(TAG, "finished task release requested hash=" + hash);
        } catch (Throwable t) {
            // Never crash the host/receiver process for cleanup.
            Log.w(TAG, "finished release failed hash=" + hash + ": " + t);
        }
    }
}
