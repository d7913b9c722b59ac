/*
 * Foreground service that keeps the process running while the loopback media server is in use, and
 * shuts the server down when the service ends. keepAlive starts it. Each start posts the
 * notification and re-arms a once-a-minute check on the main thread. That check calls stopSelf
 * when MediaStreamHub has no server or has been idle for more than 30 minutes. The notification's
 * stop action, a failure to enter the foreground, and the idle check all end in stopSelf;
 * onDestroy then cancels the check and stops the hub.
 */
package com.lanrevan.app.stream;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.lanrevan.app.i18n.I18n;

/**
 * Foreground service whose only job is to keep the loopback media server alive.
 *
 * <p>The HTTP server itself is still owned by MediaStreamHub. The service stops itself
 * once the server is gone or has been idle for too long, and stopping it stops the server.</p>
 */
public final class MediaStreamService extends Service {
    private static final String ACTION_START = "com.lanrevan.app.stream.START";
    private static final String ACTION_STOP = "com.lanrevan.app.stream.STOP";
    private static final String CHANNEL_ID = "media_stream";
    private static final int NOTIFICATION_ID = 4102;
    /**
     * Thirty minutes without a parsed HTTP request counts as idle.
     */
    private static final long IDLE_STOP_MS = 30 * 60 * 1000L;
    private static final long IDLE_CHECK_MS = 60 * 1000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every minute while the hub is active and recently used; otherwise it stops
     * the service, and onDestroy then stops the hub.
     */
    private final Runnable idleCheck = new Runnable() {
        @Override
        public void run() {
            if (MediaStreamHub.get().active()
                    && MediaStreamHub.get().idleMillis() <= IDLE_STOP_MS) {
                handler.postDelayed(this, IDLE_CHECK_MS);
                return;
            }
            stopSelf();
        }
    };

    /**
     * Uses startForegroundService, so the service must call startForeground soon after starting;
     * onStartCommand does this through startForegroundCompat on every start.
     */
    public static void keepAlive(Context context) {
        Intent intent = new Intent(context, MediaStreamService.class);
        intent.setAction(ACTION_START);
        context.startForegroundService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification's stop action arrives here as a start command.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        startForegroundCompat();
        // Removing before posting keeps a single pending check however often the service is
        // started, and restarts the one-minute wait.
        handler.removeCallbacks(idleCheck);
        handler.postDelayed(idleCheck, IDLE_CHECK_MS);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(idleCheck);
        try {
            // Stopping the hub closes the server and forgets every cached URL.
            MediaStreamHub.get().stop();
        } catch (Throwable ignored) {
        }
        super.onDestroy();
    }

    private void startForegroundCompat() {
        try {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager != null) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                        I18n.tr("stream_notif_channel"), NotificationManager.IMPORTANCE_LOW);
                channel.setShowBadge(false);
                manager.createNotificationChannel(channel);
            }
            Intent stopIntent = new Intent(this, MediaStreamService.class);
            stopIntent.setAction(ACTION_STOP);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across starts;
            // FLAG_IMMUTABLE stops the receiver from altering it.
            PendingIntent stopPending = PendingIntent.getService(this, 0, stopIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID);
            builder.setContentTitle(I18n.tr("stream_notif_title"))
                    .setContentText(I18n.tr("stream_notif_text"))
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setOngoing(true)
                    .addAction(android.R.drawable.ic_media_pause,
                            I18n.tr("stream_notif_stop"), stopPending);
            Notification notification = builder.build();
            // From Android 10 (Q) the media-playback foreground service type is passed explicitly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        } catch (Throwable ignored) {
            // Any failure to build the notification or enter the foreground stops the service
            // rather than leaving it running in the background.
            stopSelf();
        }
    }
}
