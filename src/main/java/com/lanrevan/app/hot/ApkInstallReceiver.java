/*
 * Forwards every broadcast it receives, with its context and unchanged, to
 * ApkUpdater.onInstallerStatus; it does not check the action.
 */
package com.lanrevan.app.hot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class ApkInstallReceiver extends BroadcastReceiver {
    public static final String ACTION_INSTALL_STATUS = "com.lanrevan.app.hot.INSTALL_STATUS";

    @Override public void onReceive(Context context, Intent intent) {
        ApkUpdater.onInstallerStatus(context, intent);
    }
}
