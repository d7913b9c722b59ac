package com.lanrevan.app.data;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * 流量（计费）网络下载确认：按 key（磁力 hash、种子 Uri、边下边播任务）或整个会话记录同意。
 * Consent lives in memory only, so a new process asks again.
 */
public final class MeteredGuard {
    private static final String TAG = "MeteredGuard";
    private static final Set<String> allowedKeys = new HashSet<>();
    private static boolean sessionAllowed;
    /** Metered state seen by the last pollTransition; null until the first poll. */
    private static Boolean lastMetered;

    private MeteredGuard() {}

    /** 当前网络计费且该 key 与本次会话都未同意时需要确认。 */
    public static synchronized boolean needsConfirm(Context ctx, String key) {
        if (sessionAllowed) return false;
        if (key != null && allowedKeys.contains(key)) return false;
        return isMetered(ctx);
    }

    public static synchronized void allow(String key) {
        if (key != null) allowedKeys.add(key);
    }

    /** 本次会话内不再询问。 */
    public static synchronized void allowSession() {
        sessionAllowed = true;
    }

    /**
     * True once each time the network turns metered (unmetered → metered between two polls). The
     * first poll only records the state, and nothing fires after allowSession.
     */
    public static synchronized boolean pollTransition(Context ctx) {
        boolean now = isMetered(ctx);
        boolean turned = now && lastMetered != null && !lastMetered;
        lastMetered = now;
        if (turned) Log.i(TAG, "network turned metered");
        return turned && !sessionAllowed;
    }

    /** No active network counts as unmetered: nothing is downloading over it. */
    private static boolean isMetered(Context ctx) {
        if (ctx == null) return false;
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network net = cm == null ? null : cm.getActiveNetwork();
            NetworkCapabilities caps = net == null ? null : cm.getNetworkCapabilities(net);
            return caps != null && !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        } catch (Throwable e) {
            Log.w(TAG, "metered check failed", e);
            return false;
        }
    }
}
