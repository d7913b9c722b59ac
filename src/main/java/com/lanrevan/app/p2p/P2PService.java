/*
 * Runs the P2P engine inside an Android service and serves numbered commands sent through a
 * Messenger. Commands are handled one at a time on a dedicated background thread, and any replies
 * go to msg.replyTo tagged with the caller's "rid". A main-thread tick runs every 2 seconds and is
 * also posted after each command. It decides from the engine's running tasks whether to hold the
 * wake and Wi-Fi locks and the foreground notification, and broadcasts a finish intent once per
 * finished non-seed task. After a foreground timeout, the timedOut flag keeps the tick from
 * re-entering the foreground until a new start or a user add/resume command. The engine may be
 * null when construction fails; every use checks it, and command 7 tries to build it again.
 */
package com.lanrevan.app.p2p;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.lanrevan.app.MainActivity;
import com.lanrevan.app.data.P2PEngine;
import com.lanrevan.app.data.P2PTask;
import com.lanrevan.app.i18n.I18n;

import java.io.File;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class P2PService extends Service {
    private static final String TAG = "P2PService";
    private static final String CHANNEL = "p2p_download";
    /**
     * Id of the ongoing foreground notification; the timeout notice uses NOTIF_ID + 1 so that
     * stopForeground(true) does not remove it.
     */
    private static final int NOTIF_ID = 1001;
    /** Set on intents started with startForegroundService, which must reach startForeground in time. */
    public static final String EXTRA_FOREGROUND = "foreground_start";

    private Messenger messenger;
    /**
     * Null when construction failed in onCreate or in a command 7 retry; startupError then holds
     * the description that errorText reports.
     */
    private P2PEngine engine;
    private HandlerThread ipcThread;
    /**
     * True only after startForeground returned without throwing, so stopForeground is called only
     * when the service is actually in the foreground.
     */
    private boolean foreground;
    private String startupError = "";
    /**
     * Set by onTimeout and cleared by the next start, or when the user adds or resumes a task:
     * until then the tick neither re-enters the foreground nor takes the locks again.
     */
    private boolean timedOut;
    /**
     * Hashes already broadcast as finished. Entries are never removed, so each hash is announced
     * at most once while this service instance lives.
     */
    private final Set<String> finishedNotified = new HashSet<>();
    /**
     * Bound to the main looper, so the tick and every posted updateForeground run one after
     * another on the main thread.
     */
    private final Handler foregroundHandler = new Handler(Looper.getMainLooper());
    private final Runnable foregroundTick = new Runnable() {
        @Override
        public void run() {
            updateForeground();
            notifyFinishedTasks();
            // Reschedules itself; the loop ends only when onDestroy removes all callbacks from
            // this handler.
            foregroundHandler.postDelayed(this, 2000);
        }
    };

    // 有运行中的任务时持有唤醒锁与 Wi-Fi 锁，全部结束才释放。
    private PowerManager.WakeLock wakeLock;

    /**
     * Like wakeLock, created lazily on first need and then reused, never reference counted.
     */
    private WifiManager.WifiLock wifiLock;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "native preload: " + P2PEngine.preloadNative(this));
        // Throwable is caught so that a native load or link error does not kill the service; it
        // still binds and reports the error through snapshot and errorText.
        try {
            engine = new P2PEngine(this);
        } catch (Throwable e) {
            engine = null;
            startupError = P2PEngine.describe(e);
            P2PEngine.record(this, "engine-create", e);
        }
        // IPC messages run on their own looper so engine calls never block the main thread, and
        // they are processed strictly in arrival order.
        ipcThread = new HandlerThread("p2p-ipc");
        ipcThread.start();
        messenger = new Messenger(new Handler(ipcThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                handle(msg);
                return true;
            }
        }));
        // Starts the tick right away, so the first foreground and lock decision happens without
        // waiting for a command.
        foregroundHandler.post(foregroundTick);
        Log.i(TAG, "service created, engine=" + (engine != null));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The binder exposes only the Messenger; clients talk to the service purely through
        // Message objects.
        return messenger == null ? null : messenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any new start lifts a previous timeout, so the next tick may hold locks and enter the
        // foreground again.
        timedOut = false;
        // 有运行中的任务时在此同步判定前台。
        if (engine != null && engine.hasRunningTasks()) {
            updateForeground();
        } else if (intent != null && intent.getBooleanExtra(EXTRA_FOREGROUND, false)) {
            // 前台启动（开机、重启闹钟）须按时进入前台：引擎不可用或暂无任务时也先进入，下一轮 tick 再退出。
            updateForeground(true);
        }
        // START_STICKY lets the system recreate the service after a kill with a null intent. The
        // intent is read only for EXTRA_FOREGROUND.
        return Service.START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        try {
            if (engine != null && engine.hasRunningTasks()) {
                // Restart intent carries EXTRA_FOREGROUND, so the restarted onStartCommand takes
                // the forced foreground branch even before the engine reports tasks.
                Intent restart = new Intent(this, P2PService.class);
                restart.setPackage(getPackageName());
                restart.putExtra(EXTRA_FOREGROUND, true);
                // Request code 100 with FLAG_UPDATE_CURRENT means a repeated task removal replaces
                // the pending restart instead of adding a second one.
                PendingIntent pi = PendingIntent.getForegroundService(this, 100, restart,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
                if (am != null) {
                    // setAndAllowWhileIdle lets the wakeup alarm fire during idle; the service is
                    // started again 1.5 s after the task is removed.
                    am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            SystemClock.elapsedRealtime() + 1500, pi);
                    Log.i(TAG, "onTaskRemoved: schedule restart in 1.5s");
                }
            }
        } catch (Throwable e) {
            Log.w(TAG, "onTaskRemoved restart failed", e);
        }
        super.onTaskRemoved(rootIntent);
    }

    /** 前台服务超时：落档、退出前台、释放锁并提示。 */
    @Override
    public void onTimeout(int startId, int fgsType) {
        Log.w(TAG, "onTimeout startId=" + startId + " fgsType=" + fgsType);
        try {
            // State is persisted first, so it is already saved when stopSelf follows.
            if (engine != null) engine.persistNow();
        } catch (Throwable e) {
            Log.w(TAG, "onTimeout persist failed", e);
        }
        try {
            stopForeground(true);
            foreground = false;
        } catch (Throwable ignored) {
        }
        // Set after leaving the foreground; from here on updateForeground treats nothing as
        // running and releases the locks.
        timedOut = true;
        releaseLocks();
        notifyTimeout();
        // stopSelf(startId) stops the service only when startId is still the most recent start.
        stopSelf(startId);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "service destroyed");
        // The tick is removed first so it cannot run against a closed engine or re-enter the
        // foreground during teardown.
        foregroundHandler.removeCallbacksAndMessages(null);
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        releaseLocks();
        if (engine != null) engine.close();
        // quitSafely lets messages already due on the IPC looper finish before the thread ends.
        if (ipcThread != null) ipcThread.quitSafely();
        super.onDestroy();
    }

    /**
     * Dispatches on msg.what. Codes 1 and 7 reply with a snapshot; 2, 3, 9, 10, 11, 12, 13 and 15
     * reply through their helpers; 4, 5, 6, 8 and 14 send no reply; unknown codes are ignored.
     */
    private void handle(Message msg) {
        Bundle data = msg.getData();
        switch (msg.what) {
            case 1:
                applyOptions(data);
                reply(msg, snapshot());
                break;
            case 2:
                // Options from the same bundle are applied before the task is created, so the new
                // task starts under them.
                applyLimit(data);
                addMagnet(msg, data.getString("uri"), data.getString("name"));
                break;
            case 3:
                applyLimit(data);
                addTorrent(msg, data.getString("path"), data.getString("name"));
                break;
            case 4:
                if (engine != null) engine.pause(data.getString("hash"));
                break;
            case 5:
                if (engine != null) engine.resume(data.getString("hash"));
                break;
            case 6:
                if (engine != null) engine.remove(data.getString("hash"));
                break;
            case 7:
                // Retries construction only when the engine is missing; a new failure overwrites
                // startupError and is recorded.
                if (engine == null) {
                    try {
                        engine = new P2PEngine(this);
                    } catch (Throwable e) {
                        startupError = P2PEngine.describe(e);
                        P2PEngine.record(this, "engine-retry", e);
                    }
                }
                if (engine != null) engine.retry();
                reply(msg, snapshot());
                break;
            case 8:
                applyOptions(data);
                break;
            case 9:
                buildPrivate(msg, data.getString("file"));
                break;
            case 10:
                applyLimit(data);
                seedPrivate(msg, data.getString("path"), data.getString("dir"),
                        data.getString("announce"), data.getString("name"));
                break;
            case 11:
                applyLimit(data);
                downloadPrivate(msg, data.getString("path"), data.getString("uri"),
                        data.getString("announce"), data.getString("name"));
                break;
            case 12:
                streamInfo(msg, data.getString("hash"), data.getString("path"));
                break;
            case 13:
                streamRead(msg, data.getString("hash"), data.getString("path"),
                        data.getLong("offset", -1), data.getInt("len", 0));
                break;
            case 14:
                if (engine != null) {
                    engine.prioritizeStream(data.getString("hash"), data.getString("path"),
                            data.getLong("offset", 0), data.getInt("len", 0));
                }
                break;
            case 15:
                reseedPrivate(msg, data.getString("path"), data.getString("announce"));
                break;
            default:
                break;
        }
        // Add, resume and private seed or download commands count as user starts, and only they
        // lift a previous timeout.
        final boolean userStart = msg.what == 2 || msg.what == 3 || msg.what == 5
                || msg.what == 10 || msg.what == 11;
        // Posted to the main thread so that timedOut and foreground state are changed only on the
        // thread the tick runs on.
        foregroundHandler.post(new Runnable() {
            @Override
            public void run() {
                if (userStart) timedOut = false;
                updateForeground();
            }
        });
    }

    private void updateForeground() {
        updateForeground(false);
    }

    /** required: a foreground start with nothing to run still enters the foreground once. */
    private void updateForeground(boolean required) {
        boolean active = false;
        int activeCount = 0;
        int speed = 0;
        int exporting = 0;
        try {
            // Counts and speed are read only when tasks are running; otherwise they stay 0.
            active = engine != null && engine.hasRunningTasks();
            if (active) {
                activeCount = engine.activeCount();
                speed = engine.totalSpeed();
                exporting = engine.exportingCount();
            }
        } catch (Throwable ignored) {
            // Any engine error counts as nothing running, so the locks are released and the
            // foreground is dropped.
            active = false;
        }
        // After a foreground timeout, nothing counts as running until the service is started again.
        if (timedOut) active = false;
        // 有运行中的任务才持有唤醒锁/Wi-Fi 锁。
        updateLocks(active);
        // With required true and no running task, the notification below is still shown once; the
        // next tick with required false then leaves the foreground.
        if (!active && !required) {
            if (foreground) {
                stopForeground(true);
                foreground = false;
            }
            return;
        }
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The channel is created on every update; creating a channel with an existing id does
            // not add a second channel.
            NotificationChannel ch = new NotificationChannel(CHANNEL, I18n.tr("p2p_notif_channel"),
                    NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
            Intent open = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pi = PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder builder = new Notification.Builder(this, CHANNEL)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setContentTitle(I18n.tr("p2p_notif_title"))
                    .setContentText(activeCount > 0
                            ? I18n.tr("p2p_notif_active", activeCount, fmtSpeed(speed))
                            : exporting > 0 ? I18n.tr("p2p_notif_exporting") : I18n.tr("p2p_notif_seeding"))
                    .setOngoing(true)
                    .setShowWhen(false)
                    .setContentIntent(pi);
            // From Android Q the data-sync foreground type is passed explicitly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIF_ID, builder.build(),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(NOTIF_ID, builder.build());
            }
            // Set only when startForeground returned; on failure the flag keeps its previous
            // value.
            foreground = true;
        } catch (Throwable error) {
            Log.w(TAG, "startForeground 失败", error);
        }
    }

    /**
     * Not reference counted and guarded by isHeld, so repeated ticks never stack acquisitions, and
     * one releaseLocks call frees each lock fully.
     */
    private void updateLocks(boolean downloading) {
        if (!downloading) {
            releaseLocks();
            return;
        }
        try {
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                if (pm != null) {
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ampel:p2p");
                    wakeLock.setReferenceCounted(false);
                }
            }
            if (wakeLock != null && !wakeLock.isHeld()) {
                // Acquired without a timeout; the lock stays held until a tick sees nothing
                // running, a timeout occurs, or the service is destroyed.
                wakeLock.acquire();
                Log.i(TAG, "wake lock acquired");
            }
        } catch (Throwable e) {
            Log.w(TAG, "acquire wake lock failed", e);
        }
        try {
            if (wifiLock == null) {
                // The application context is used to obtain WifiManager.
                WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                if (wm != null) {
                    wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "ampel:p2p-wifi");
                    wifiLock.setReferenceCounted(false);
                }
            }
            if (wifiLock != null && !wifiLock.isHeld()) {
                wifiLock.acquire();
                Log.i(TAG, "wifi lock acquired");
            }
        } catch (Throwable e) {
            Log.w(TAG, "acquire wifi lock failed", e);
        }
    }

    /**
     * Each lock is released in its own try, so a failure on one still lets the other be released.
     */
    private void releaseLocks() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                Log.i(TAG, "wake lock released");
            }
        } catch (Throwable ignored) {
        }
        try {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
                Log.i(TAG, "wifi lock released");
            }
        } catch (Throwable ignored) {
        }
    }

    /** 前台超时提示，并记下电池设置提示标志。 */
    private void notifyTimeout() {
        // Request code 1 keeps this PendingIntent apart from the code 0 one used by the ongoing
        // notification, so FLAG_UPDATE_CURRENT does not merge them.
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel ch = new NotificationChannel(CHANNEL, I18n.tr("p2p_notif_channel"),
                    NotificationManager.IMPORTANCE_DEFAULT);
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
            Intent open = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pi = PendingIntent.getActivity(this, 1, open,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder builder = new Notification.Builder(this, CHANNEL)
                    .setSmallIcon(android.R.drawable.stat_sys_warning)
                    .setContentTitle(I18n.tr("p2p_notif_paused_title"))
                    .setContentText(I18n.tr("p2p_notif_paused_text"))
                    .setAutoCancel(true)
                    .setContentIntent(pi);
            nm.notify(NOTIF_ID + 1, builder.build());
        } catch (Throwable e) {
            Log.w(TAG, "timeout notification failed", e);
        }
        // 记下待提示标志。
        try {
            // commit writes synchronously, so the flag is stored before stopSelf follows in
            // onTimeout.
            getSharedPreferences("lanrevan", MODE_PRIVATE).edit()
                    .putBoolean("p2p_battery_hint_pending", true).commit();
        } catch (Throwable ignored) {
        }
    }

    private void notifyFinishedTasks() {
        if (engine == null) return;
        try {
            for (P2PTask task : engine.tasks()) {
                // Tasks with no hash, unfinished tasks and tasks of type "seed" are skipped.
                if (task.hash == null || task.hash.length() == 0 || !task.finished
                        || "seed".equals(task.type)) continue;
                synchronized (finishedNotified) {
                    // add returns false for a hash already announced, which skips the broadcast.
                    if (!finishedNotified.add(task.hash)) continue;
                }
                Intent done = new Intent("com.lanrevan.app.action.TASK_FINISHED");
                // setPackage restricts delivery of the broadcast to this app's own receivers.
                done.setPackage(getPackageName());
                done.putExtra("hash", task.hash);
                sendBroadcast(done);
                Log.i(TAG, "notify finished " + task.hash);
            }
        } catch (Throwable error) {
            Log.w(TAG, "notify finished failed", error);
        }
    }

    /**
     * Uses binary units and no "/s" suffix: 1572864 gives "1.5 MB", 2048 gives "2 KB", 500 gives
     * "500 B".
     */
    private static String fmtSpeed(int bps) {
        if (bps >= 1024 * 1024) return String.format(Locale.US, "%.1f MB", bps / 1048576.0);
        if (bps >= 1024) return String.format(Locale.US, "%.0f KB", bps / 1024.0);
        return bps + " B";
    }

    /**
     * Delegates to applyOptions, so limit commands honour the same optional keys.
     */
    private void applyLimit(Bundle data) {
        applyOptions(data);
    }

    private void applyOptions(Bundle data) {
        if (engine == null || data == null) return;
        // Only keys present in the bundle are applied. Absent keys leave engine settings
        // unchanged. LIMIT_DEFAULT is used only when "limit" is present but not an int.
        if (data.containsKey("limit")) engine.setLimit(data.getInt("limit", P2PEngine.LIMIT_DEFAULT));
        // "seed_continue" gates both seed values; upload_limit falls back to 0 when absent.
        if (data.containsKey("seed_continue")) {
            engine.applySeedOptions(data.getBoolean("seed_continue", false), data.getInt("upload_limit", 0));
        }
        // public_export defaults to true only when the key is present but not a boolean.
        if (data.containsKey("public_export")) engine.applyExportOption(data.getBoolean("public_export", true));
    }

    private void addMagnet(Message msg, String uri, String name) {
        try {
            // Each command helper follows the same pattern: a missing engine becomes an Exception
            // carrying errorText, and fail turns every throwable into an ok=false reply.
            if (engine == null) throw new Exception(errorText());
            replyTask(msg, engine.addMagnet(uri, name));
        } catch (Throwable e) {
            fail(msg, e);
        }
    }

    private void addTorrent(Message msg, String path, String name) {
        try {
            if (engine == null) throw new Exception(errorText());
            // A null path makes new File throw NullPointerException, which is caught and answered
            // through fail.
            replyTask(msg, engine.addTorrent(new File(path), name));
        } catch (Throwable e) {
            fail(msg, e);
        }
    }

    private void buildPrivate(Message msg, String filePath) {
        try {
            if (engine == null) throw new Exception(errorText());
            JSONObject task = engine.buildPrivateTorrent(new File(filePath));
            Bundle reply = new Bundle();
            reply.putBoolean("ok", true);
            reply.putString("task", task.toString());
            reply(msg, reply);
        } catch (Throwable e) {
            fail(msg, e);
        }
    }

    private void seedPrivate(Message msg, String torrentPath, String filePath,
            String announce, String name) {
        try {
            if (engine == null) throw new Exception(errorText());
            replyTask(msg, engine.seedPrivate(new File(torrentPath), filePath, announce, name));
        } catch (Throwable e) {
            fail(msg, e);
        }
    }

    private void reseedPrivate(Message msg, String filePath, String announce) {
        try {
            if (engine == null) throw new Exception(errorText());
            replyTask(msg, engine.updatePrivateSeedTracker(new File(filePath), announce));
        } catch (Throwable e) {
            fail(msg, e);
        }
    }

    private void downloadPrivate(Message msg, String torrentPath, String uri,
            String announce, String name) {
        try {
            if (engine == null) throw new Exception(errorText());
            // A non-empty torrent path selects the torrent-file download; a null or empty path
            // falls back to the uri-only download.
            P2PTask task = torrentPath != null && torrentPath.length() > 0
                    ? engine.downloadPrivateFile(new File(torrentPath), announce, uri, name)
                    : engine.downloadPrivate(uri, name);
            replyTask(msg, task);
        } catch (Throwable e) {
            fail(msg, e);
        }
    }

    private void streamInfo(Message msg, String torrentPath, String filePath) {
        try {
            if (engine == null) throw new Exception(errorText());
            JSONObject info = engine.streamInfo(torrentPath, filePath);
            Bundle reply = new Bundle();
            reply.putBoolean("ok", true);
            reply.putString("json", info.toString());
            reply(msg, reply);
        } catch (Throwable e) {
            fail(msg, e);
        }
    }

    private void streamRead(Message msg, String torrentPath, String filePath, long offset, int length) {
        try {
            if (engine == null) throw new Exception(errorText());
            byte[] data = engine.streamRead(torrentPath, filePath, offset, length);
            Bundle reply = new Bundle();
            reply.putBoolean("ok", true);
            // ok=true with ready=false means the engine returned no bytes for this range; no data
            // key is included then.
            reply.putBoolean("ready", data != null);
            if (data != null) reply.putByteArray("data", data);
            reply(msg, reply);
        } catch (Throwable e) {
            fail(msg, e);
        }
    }

    private void replyTask(Message msg, P2PTask task) {
        Bundle reply = new Bundle();
        reply.putBoolean("ok", true);
        // A null task throws here; the calling helper's catch then sends the failure reply.
        reply.putString("task", task.toJson().toString());
        reply(msg, reply);
    }

    private void fail(Message msg, Throwable error) {
        // 只为非 Exception 的错误落档。
        if (!(error instanceof Exception)) P2PEngine.record(this, "command", error);
        Bundle reply = new Bundle();
        reply.putBoolean("ok", false);
        // Falls back to the engine's description when the throwable has no message, so "error" is
        // never null.
        reply.putString("error", error.getMessage() == null ? P2PEngine.describe(error) : error.getMessage());
        reply(msg, reply);
    }

    /**
     * On success the bundle holds "json" with the engine flag, error text, log path and task list;
     * on failure it holds only "error".
     */
    private Bundle snapshot() {
        Bundle reply = new Bundle();
        try {
            JSONObject out = new JSONObject();
            out.put("engine_ok", engine != null && engine.engineOk());
            out.put("engine_error", errorText());
            out.put("log_path", P2PEngine.logFile(this).getAbsolutePath());
            JSONArray tasks = new JSONArray();
            if (engine != null) {
                for (P2PTask task : engine.tasks()) tasks.put(task.toJson());
            }
            out.put("tasks", tasks);
            reply.putString("json", out.toString());
        } catch (Throwable e) {
            P2PEngine.record(this, "snapshot", e);
            reply.putString("error", P2PEngine.describe(e));
        }
        return reply;
    }

    /**
     * Order without an engine: the construction error, then the engine's fatal error, then a
     * generic translated message.
     */
    private String errorText() {
        if (engine == null) {
            if (startupError.length() > 0) return startupError;
            String fatal = P2PEngine.fatalError();
            if (fatal.length() > 0) return fatal;
            return I18n.tr("p2p_err_init_failed");
        }
        String error = engine.engineError();
        if (error != null && error.length() > 0) return error;
        // With an engine present and no engine error, the fatal error text is returned, which may
        // be empty.
        return P2PEngine.fatalError();
    }

    private void reply(Message msg, Bundle data) {
        // Commands sent without a replyTo get no answer.
        if (msg.replyTo == null) return;
        try {
            Message out = Message.obtain(null, 100);
            // The caller's rid is echoed, or -1 when it sent none, so replies with what 100 can be
            // matched to requests.
            data.putInt("rid", msg.getData().getInt("rid", -1));
            out.setData(data);
            msg.replyTo.send(out);
        } catch (Throwable e) {
            Log.w(TAG, "回复主进程失败", e);
        }
    }
}
