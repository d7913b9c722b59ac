/*
 * Resumes P2P work after a reboot. On the boot-completed broadcast, it asks P2PEngine whether
 * unfinished tasks remain. Only if some do, it starts P2PService as a foreground service with the
 * foreground extra set.
 */
package com.lanrevan.app.p2p;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lanrevan.app.data.P2PEngine;

/**
 * 开机广播：若设备重启时仍有未完成的 P2P 任务，则启动前台 P2PService。
 */
public class BootReceiver extends BroadcastReceiver {
    private static final String TAG = "P2PBoot";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        // Broadcasts with any other action are ignored.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            return;
        }
        // Failures from the task check or the service start are logged rather than thrown out of
        // the receiver.
        try {
            if (!P2PEngine.hasUnfinishedTasks(context)) {
                Log.i(TAG, "boot: no unfinished task, skip");
                return;
            }
            context.startForegroundService(new Intent(context, P2PService.class)
                    .putExtra(P2PService.EXTRA_FOREGROUND, true));
            Log.i(TAG, "boot: P2PService started for unfinished tasks");
        } catch (Throwable t) {
            Log.w(TAG, "boot start failed", t);
        }
    }
}
