/*
 * The app's client of p2p.P2PService: each command 1-15 goes over a Messenger as P2PService.handle
 * reads it, with a "rid" that the service echoes in its what=100 reply. Replies arrive on a
 * looper of this client's own and are matched by rid, so io executors and stream workers can wait
 * at once. Commands 4, 5, 6, 8 and 14 get no reply and never wait. One instance lives on the
 * application context; it starts and binds the service and queues commands until the binding
 * arrives. engineOk, engineError, engineLogPath and hasActive answer from the last snapshot and
 * are safe on the main thread; the calls that wait for a reply run on worker threads only.
 */
package com.lanrevan.app.data;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.lanrevan.app.i18n.I18n;
import com.lanrevan.app.p2p.P2PService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/** P2PService 的客户端（Messenger）。 */
public final class P2P {
    private static final String TAG = "P2P";

    /** The reply code of P2PService.reply. */
    private static final int REPLY = 100;

    // 等待回复的上限（毫秒）。
    private static final long WAIT_MS = 30_000;
    private static final long SNAPSHOT_WAIT_MS = 15_000;
    private static final long READ_WAIT_MS = 10_000;
    // 生成私有种子要对整个文件做哈希，大文件需要更久。
    private static final long BUILD_WAIT_MS = 10 * 60_000;

    private static volatile P2P instance;

    /** P2PTask under the name the views use; filled by P2PTask's own parsing. */
    public static class Task extends P2PTask {
    }

    /** A command waiting to be sent; the Message is made only when it goes out. */
    private static final class Out {
        final int what;
        final Bundle data;
        final int rid;

        Out(int what, Bundle data, int rid) {
            this.what = what;
            this.data = data;
            this.rid = rid;
        }
    }

    private static final class Pending {
        final CountDownLatch done = new CountDownLatch(1);
        volatile Bundle reply;
    }

    private final Context app;
    private final Messenger replyTo;
    private final AtomicInteger nextRid = new AtomicInteger(1);
    private final Map<Integer, Pending> pending = new ConcurrentHashMap<>();
    /** Commands issued before the binding arrives; guarded by itself, as is service. */
    private final List<Out> waiting = new ArrayList<>();
    private Messenger service;

    // 最近一次快照（命令 1）。
    private volatile List<Task> lastTasks = Collections.emptyList();
    private volatile boolean engineOk = true;
    private volatile String engineError = "";
    private volatile String logPath = "";

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder == null) {
                Log.w(TAG, "service bound without a binder");
                return;
            }
            synchronized (waiting) {
                service = new Messenger(binder);
                // Queued commands go out in the order they were issued.
                for (Out o : waiting) deliver(o);
                waiting.clear();
            }
            Log.i(TAG, "service connected");
            // 绑定前的限速变更在此补发。
            sendLimit();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            List<Integer> sent = new ArrayList<>(pending.keySet());
            synchronized (waiting) {
                service = null;
                for (Out o : waiting) sent.remove(Integer.valueOf(o.rid));
            }
            Log.w(TAG, "service disconnected");
            // Replies to commands already sent will not come; their callers stop waiting now.
            for (Integer rid : sent) complete(rid, failure(I18n.tr("p2p_err_not_connected")));
        }
    };

    private P2P(Context app) {
        this.app = app;
        HandlerThread thread = new HandlerThread("p2p-client");
        thread.start();
        replyTo = new Messenger(new Handler(thread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == REPLY) {
                    Bundle d = msg.getData();
                    complete(d.getInt("rid", -1), d);
                }
                return true;
            }
        }));
        Intent intent = new Intent(app, P2PService.class);
        try {
            app.startService(intent);
        } catch (Throwable e) {
            // 后台不允许普通启动：有未完成任务时与开机广播一样前台启动（服务在 onStartCommand 进入前台）。
            try {
                if (P2PEngine.hasUnfinishedTasks(app)) {
                    app.startForegroundService(new Intent(intent).putExtra(P2PService.EXTRA_FOREGROUND, true));
                }
            } catch (Throwable e2) {
                Log.w(TAG, "start service failed", e2);
            }
        }
        if (!app.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            Log.w(TAG, "bindService refused");
        }
    }

    /** The one client, on the application context. Never waits, so the main thread may call it. */
    public static P2P get(Context ctx) {
        Context app = ctx.getApplicationContext();
        P2P p = instance;
        if (p != null && p.app == app) return p;
        synchronized (P2P.class) {
            // A new application context (a new process, or a new test application) binds anew.
            if (instance == null || instance.app != app) instance = new P2P(app);
            return instance;
        }
    }

    /* ------------------------------------------------------------------ */
    /* 磁链解析：交给引擎的实现                                           */

    public static String btih(String magnet) {
        return P2PEngine.btih(magnet);
    }

    public static String dn(String magnet) {
        return P2PEngine.dn(magnet);
    }

    /** Hands the current speed limit to the engine (command 8); nothing while no service is bound. */
    public static void reapplyLimit() {
        P2P p = instance;
        if (p == null) return;
        synchronized (p.waiting) {
            if (p.service == null) return;
        }
        p.sendLimit();
    }

    private void sendLimit() {
        try {
            Bundle b = new Bundle();
            b.putInt("limit", Session.effectiveSpeedLimit());
            post(new Out(8, b, -1));
        } catch (Throwable e) {
            Log.w(TAG, "reapply limit failed", e);
        }
    }

    /* ------------------------------------------------------------------ */
    /* 任务列表（工作线程）与最近快照（主线程可用）                       */

    /** Asks the service for a snapshot (command 1) and keeps it. Waits for the reply. */
    public List<Task> tasks() throws Exception {
        Bundle r = call(1, new Bundle(), SNAPSHOT_WAIT_MS);
        String json = r.getString("json");
        if (json == null) throw error(r);
        JSONObject o = new JSONObject(json);
        JSONArray arr = o.optJSONArray("tasks");
        List<Task> list = new ArrayList<>();
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) list.add(task(arr.optJSONObject(i)));
        }
        engineOk = o.optBoolean("engine_ok", false);
        engineError = o.optString("engine_error", "");
        logPath = o.optString("log_path", "");
        lastTasks = Collections.unmodifiableList(list);
        return list;
    }

    public boolean engineOk() { return engineOk; }

    public String engineError() { return engineError; }

    public String engineLogPath() { return logPath; }

    /** True when the last snapshot has a task that is neither finished nor paused. */
    public boolean hasActive() {
        for (Task t : lastTasks) {
            if (!t.finished && !t.paused) return true;
        }
        return false;
    }

    /** Retries engine creation (command 7); returns at once, the next tasks() shows the result. */
    public void retryEngine() {
        post(new Out(7, new Bundle(), -1));
    }

    /** Pauses every active task of the last snapshot. Never waits. */
    public void pauseAllActive() {
        for (Task t : lastTasks) {
            if (!t.finished && !t.paused) pause(t);
        }
    }

    public void pause(Task t) { byHash(4, t); }

    public void resume(Task t) { byHash(5, t); }

    public void remove(Task t) { byHash(6, t); }

    private void byHash(int what, Task t) {
        if (t == null) return;
        Bundle b = new Bundle();
        b.putString("hash", t.hash);
        post(new Out(what, b, -1));
    }

    /* ------------------------------------------------------------------ */
    /* 添加任务（工作线程，等待回复）                                     */

    public Task addMagnet(String magnet, String name) throws Exception {
        Bundle b = withLimit();
        b.putString("uri", magnet);
        b.putString("name", name);
        return taskOf(call(2, b, WAIT_MS));
    }

    /** Copies a picked .torrent into app storage, where it must stay for the task to survive restarts. */
    public File importTorrent(InputStream in, String name) throws Exception {
        String safe = ExportPolicy.sanitizeName(name, "import.torrent");
        if (!safe.toLowerCase(java.util.Locale.US).endsWith(".torrent")) safe += ".torrent";
        File out = newTorrentFile("import-" + System.currentTimeMillis() + "-" + safe);
        boolean ok = false;
        FileOutputStream fos = new FileOutputStream(out);
        try {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) fos.write(buf, 0, n);
            fos.flush();
            ok = true;
        } finally {
            try { fos.close(); } catch (Exception ignored) { }
            if (!ok) out.delete();
        }
        return out;
    }

    public Task addTorrent(File torrent, String name) throws Exception {
        Bundle b = withLimit();
        b.putString("path", torrent == null ? "" : torrent.getAbsolutePath());
        b.putString("name", name);
        return taskOf(call(3, b, WAIT_MS));
    }

    /** Builds a private .torrent for a file (command 9); returns the build's JSON (path, hash, ...). */
    public JSONObject buildPrivateTorrent(String path) throws Exception {
        Bundle b = new Bundle();
        b.putString("file", path);
        Bundle r = call(9, b, BUILD_WAIT_MS);
        return new JSONObject(okString(r, "task"));
    }

    public Task addPrivateSeed(String torrent, String dir, String tracker, String name) throws Exception {
        Bundle b = withLimit();
        b.putString("path", torrent);
        b.putString("dir", dir);
        b.putString("announce", tracker);
        b.putString("name", name);
        return taskOf(call(10, b, WAIT_MS));
    }

    public Task updatePrivateSeedTracker(String torrent, String tracker) throws Exception {
        Bundle b = new Bundle();
        b.putString("path", torrent);
        b.putString("announce", tracker);
        return taskOf(call(15, b, WAIT_MS));
    }

    /** Joins a claimed share: the torrent bytes (when given) are kept as a .torrent file first. */
    public Task addPrivateDownload(String magnet, byte[] torrentBytes, String tracker, String name) throws Exception {
        File torrent = null;
        if (torrentBytes != null && torrentBytes.length > 0) {
            torrent = newTorrentFile("claim-" + System.currentTimeMillis() + ".torrent");
            FileOutputStream fos = new FileOutputStream(torrent);
            try {
                fos.write(torrentBytes);
                fos.flush();
            } finally {
                try { fos.close(); } catch (Exception ignored) { }
            }
        }
        Bundle b = withLimit();
        b.putString("path", torrent == null ? "" : torrent.getAbsolutePath());
        b.putString("uri", magnet);
        b.putString("announce", tracker);
        b.putString("name", name);
        try {
            return taskOf(call(11, b, WAIT_MS));
        } catch (Exception e) {
            if (torrent != null) torrent.delete();
            throw e;
        }
    }

    /* ------------------------------------------------------------------ */
    /* 边下边播（流工作线程）                                             */

    public JSONObject streamInfo(String hash, String path) throws Exception {
        Bundle b = new Bundle();
        b.putString("hash", hash);
        b.putString("path", path);
        return new JSONObject(okString(call(12, b, WAIT_MS), "json"));
    }

    /** Reads downloaded bytes of a file in a torrent; null while they are not there yet. */
    public byte[] streamRead(String hash, String path, long offset, int len) throws IOException {
        Bundle b = new Bundle();
        b.putString("hash", hash);
        b.putString("path", path);
        b.putLong("offset", offset);
        b.putInt("len", len);
        Bundle r;
        try {
            r = call(13, b, READ_WAIT_MS);
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
        if (!r.getBoolean("ok", false)) throw new IOException(r.getString("error", ""));
        return r.getBoolean("ready", false) ? r.getByteArray("data") : null;
    }

    /** Asks the engine to fetch a range first (command 14); never waits. */
    public void prioritizeStream(String hash, String path, long offset, int len) {
        Bundle b = new Bundle();
        b.putString("hash", hash);
        b.putString("path", path);
        b.putLong("offset", offset);
        b.putInt("len", len);
        post(new Out(14, b, -1));
    }

    /* ------------------------------------------------------------------ */
    /* 目录与状态文字                                                     */

    /** The download base the engine uses for new tasks. */
    public File saveDir() {
        return PublicStorage.downloadBase(app);
    }

    /** The task's data root, by the engine's rule: its savePath, else private root (seed: saveDir). */
    public File taskBase(Task t) {
        if (t != null) {
            String p = t.savePath == null ? "" : t.savePath.trim();
            if (p.length() > 0) return new File(p);
            if (!"seed".equals(t.type)) return PublicStorage.privateRoot(app);
        }
        return saveDir();
    }

    public String stateText(Task t) {
        if (t.error != null && t.error.length() > 0) return I18n.tr("p2p_state_error", t.error);
        if (t.checking) return I18n.tr("p2p_state_checking");
        // 完成后未暂停即在做种（做种任务或开启了完成后做种）。
        if (t.finished) return I18n.tr(t.paused ? "p2p_state_finished" : "p2p_state_seeding");
        if (t.paused) return I18n.tr("p2p_state_paused");
        if (!t.hasMeta) return I18n.tr("p2p_state_metadata");
        return I18n.tr("p2p_state_downloading");
    }

    /* ------------------------------------------------------------------ */
    /* 收发                                                               */

    private File newTorrentFile(String name) throws IOException {
        // 与引擎的 torrentDir 相同：私有 files/torrents。
        File dir = new File(app.getFilesDir(), "torrents");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException(I18n.tr("engine_err_create_dir", dir));
        return new File(dir, name);
    }

    private static Bundle withLimit() {
        Bundle b = new Bundle();
        b.putInt("limit", Session.effectiveSpeedLimit());
        return b;
    }

    private static Task task(JSONObject o) {
        Task t = new Task();
        P2PTask.fill(t, o);
        return t;
    }

    private static Task taskOf(Bundle r) throws Exception {
        return task(new JSONObject(okString(r, "task")));
    }

    private static String okString(Bundle r, String key) throws Exception {
        String s = r.getString(key);
        if (!r.getBoolean("ok", false) || s == null) throw error(r);
        return s;
    }

    private static Exception error(Bundle r) {
        String e = r.getString("error", "");
        // A null message lets callers show their own fallback text.
        return new Exception(e.length() > 0 ? e : null);
    }

    private static Bundle failure(String error) {
        Bundle b = new Bundle();
        b.putBoolean("ok", false);
        b.putString("error", error);
        return b;
    }

    private void complete(int rid, Bundle reply) {
        Pending p = pending.remove(rid);
        if (p == null) return;
        p.reply = reply;
        p.done.countDown();
    }

    /** Sends now when bound, else queues until the binding arrives. Never waits. */
    private void post(Out o) {
        synchronized (waiting) {
            if (service == null) waiting.add(o);
            else deliver(o);
        }
    }

    /** Called holding waiting, with service set. */
    private void deliver(Out o) {
        Message m = Message.obtain(null, o.what);
        m.setData(o.data);
        if (o.rid >= 0) m.replyTo = replyTo;
        try {
            service.send(m);
        } catch (Exception e) {
            Log.w(TAG, "send " + o.what + " failed", e);
            if (o.rid >= 0) complete(o.rid, failure(I18n.tr("p2p_err_not_connected")));
        }
    }

    /** Sends a command that replies and waits for its reply, up to timeoutMs. Not on the main thread. */
    private Bundle call(int what, Bundle data, long timeoutMs) throws Exception {
        int rid = nextRid.getAndIncrement();
        data.putInt("rid", rid);
        Out o = new Out(what, data, rid);
        Pending p = new Pending();
        pending.put(rid, p);
        try {
            post(o);
            if (!p.done.await(timeoutMs, TimeUnit.MILLISECONDS)) {
                boolean unsent;
                synchronized (waiting) {
                    // Still queued: the service never got bound. Drop it so it is not run late.
                    unsent = waiting.remove(o);
                }
                throw new Exception(I18n.tr(unsent ? "p2p_err_not_connected" : "p2p_err_timeout"));
            }
            return p.reply;
        } finally {
            pending.remove(rid);
        }
    }
}
