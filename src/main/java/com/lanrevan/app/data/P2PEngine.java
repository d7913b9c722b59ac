/*
 * Runs a jlibtorrent session that downloads magnets, imported .torrent files and tracker-only
 * private torrents, and seeds privately built torrents, keeping one P2PTask per info hash. The
 * task list and the live session are linked only by that hash: find() matches a task by hash, and
 * handle() asks the session for the torrent with the same 40-character SHA-1 hex hash. The
 * constructor loads the task snapshot from SharedPreferences and then starts the session, which
 * re-attaches the tasks and starts a daemon thread that calls refresh() once a second. refresh()
 * copies live status into the tasks, auto-pauses finished downloads when seeding is off, and hands
 * finished tasks to a single-thread executor that exports them, with retry backoff and later
 * detaching of moved data. Task methods and refresh() synchronize on the engine, and changes end
 * in persist(), which rewrites the whole snapshot.
 */
package com.lanrevan.app.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.frostwire.jlibtorrent.AddTorrentParams;
import com.frostwire.jlibtorrent.AnnounceEntry;
import com.frostwire.jlibtorrent.FileStorage;
import com.frostwire.jlibtorrent.Priority;
import com.frostwire.jlibtorrent.SessionManager;
import com.frostwire.jlibtorrent.Sha1Hash;
import com.frostwire.jlibtorrent.TorrentBuilder;
import com.frostwire.jlibtorrent.TorrentFlags;
import com.frostwire.jlibtorrent.TorrentHandle;
import com.frostwire.jlibtorrent.TorrentInfo;
import com.frostwire.jlibtorrent.TorrentStatus;
import com.frostwire.jlibtorrent.swig.torrent_flags_t;
import com.lanrevan.app.i18n.I18n;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

/**
 * P2P 引擎：添加磁力、导入 torrent、私有种子下载/做种、暂停、删除、
 * 实时进度/速度/peer/seed、完成后导出到公共目录与快照持久化。
 */
public final class P2PEngine {

    // 默认下载限速（字节/秒）。
    public static final int LIMIT_DEFAULT = 400 * 1024;

    // 运行时错误日志文件名；fatalError 保存原生库加载失败原因，供 UI 展示。
    private static final String LOG_NAME = "p2p_engine_error.log";

    /**
     * Static and volatile so preloadNative() can set it before any engine exists and other threads
     * see the new value; startEngine() folds it into engineError on failure and resets it to "" on
     * success.
     */
    private static volatile String fatalError = "";
    /**
     * Serializes appends to the shared log file across all callers of record(), static or
     * instance, so lines from different threads don't interleave.
     */
    private static final Object LOG_LOCK = new Object();

    private static final String TAG = "P2PLocal";

    /**
     * SharedPreferences file holding the task snapshot; both persist()/loadTasks() and the static
     * hasUnfinishedTasks() read the same keys.
     */
    private static final String PREF = "p2p_tasks";

    private final Context ctx;
    private final SharedPreferences sp;
    // 旧私有任务的数据根；saveDir 为默认下载基目录（不可用公共目录时由 PublicStorage 回落私有）。
    // torrent 源文件存于私有 torrentDir。
    private final File legacyDir;
    /**
     * Not final: addBase() re-reads the download base on each new task, so the directory can
     * change while the engine runs.
     */
    private File saveDir;
    private final File torrentDir;

    /**
     * Engine-owned list guarded by the engine monitor; callers only ever get copies through
     * copy(), never these objects.
     */
    private final List<P2PTask> tasks = new ArrayList<>();

    private SessionManager session;
    /**
     * Empty while the session runs; holds the start failure text, which addX methods embed in
     * their "unavailable" exceptions.
     */
    private String engineError = "";

    private int limit = LIMIT_DEFAULT;
    /**
     * Rate last pushed to the session; -1 means nothing pushed yet, so setLimit() and refresh()
     * can tell a pending change from one already applied.
     */
    private int appliedLimit = -1;

    // 上传限速（0=不限速），做种开启时生效。
    private int uploadLimit;
    /**
     * Same role as appliedLimit for uploads; -1 forces the first applyUploadLimit() call to push a
     * value.
     */
    private int appliedUploadLimit = -1;

    /**
     * When false, refresh() auto-pauses finished non-seed tasks and applyUploadLimit() drops the
     * upload limit to 0.
     */
    private boolean seedAfterFinish;
    /**
     * When false, maybeScheduleExport() returns at once and finished tasks stay where they were
     * downloaded.
     */
    private boolean exportToPublic = true;

    // 导出成功（已移走）后需从引擎摘除的任务 hash；下一轮 refresh 处理。
    private final java.util.Set<String> detachAfterExport = new java.util.HashSet<>();
    // 已处理过顺序下载设置的任务 hash，避免每轮重复设置。
    private final java.util.Set<String> sequentialApplied = new java.util.HashSet<>();
    /**
     * Loop condition of the refresh thread; close() clears it and retry() sets it again before a
     * restart.
     */
    private volatile boolean running = true;
    /**
     * Non-null while a refresh loop exists; startRefreshLoop() uses it to avoid starting a second
     * thread.
     */
    private Thread refreshThread;

    /**
     * Steps run in a fixed order: directories first, then loadTasks() fills the list, then
     * startEngine() attaches those tasks to the session.
     */
    public P2PEngine(Context ctx) {
        this.ctx = ctx;
        this.sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        // 读一次持久化的导出开关；之后由 applyExportOption 更新内存标志。
        this.exportToPublic = PublicExport.enabled(ctx);
        // The private root is created even when public storage works, because older tasks with an
        // empty savePath are resolved to it.
        this.legacyDir = PublicStorage.privateRoot(ctx); // 私有根保留给旧私有任务
        PublicStorage.ensure(this.legacyDir);
        this.saveDir = PublicStorage.downloadBase(ctx);
        Log.i(TAG, "download base " + saveDir.getAbsolutePath() + " public=" + PublicStorage.canWritePublic(ctx));
        this.torrentDir = new File(ctx.getFilesDir(), "torrents");
        if (!torrentDir.exists()) torrentDir.mkdirs();
        // Must precede startEngine(), which attaches every task already in the list; loading later
        // would leave the restored tasks without torrent handles.
        loadTasks();
        startEngine();
    }

    /**
     * 预加载 native 库：
     * 1) System.loadLibrary("jlibtorrent")；
     * 2) 失败则从 APK 解出到 files/nativelib 再 System.load 绝对路径。
     * 两次失败的原因都经 record 写入错误日志，并合并写入 fatalError。
     * 返回加载途径（"system"/"extracted"）或 "failed"。
     */

    public static String preloadNative(Context ctx) {
        // First tries the normal loader path; success returns at once and nothing is written to
        // the log.
        try { System.loadLibrary("jlibtorrent"); return "system"; }
        catch (Throwable sysEx) {
            record(ctx, "preload-system", sysEx);
            try {
                File dir = new File(ctx.getFilesDir(), "nativelib");
                // mkdirs() failing on a missing directory is turned into an IOException so it
                // reaches the outer catch and is recorded like any other extraction failure.
                if (!dir.exists() && !dir.mkdirs()) throw new IOException(I18n.tr("engine_err_create_dir", dir));
                File so = new File(dir, "libjlibtorrent.so");
                // Copies the library out of the APK and then loads it by absolute path, which does
                // not depend on the library search path.
                extractNative(ctx, so);
                System.load(so.getAbsolutePath());
                return "extracted";
            } catch (Throwable extractEx) {
                record(ctx, "preload-extract", extractEx);
                // Both failure descriptions are kept so the UI can show why each attempt failed;
                // startEngine() appends this text to engineError if the session then fails.
                fatalError = I18n.tr("engine_err_load_native", describe(sysEx), describe(extractEx));
                return "failed";
            }
        }
    }

    // 从 APK 解出 jlibtorrent native 库到私有目录。
    // 先写同目录 .tmp 再 rename，避免写到一半的文件被 System.load 当成完整库加载。
    private static void extractNative(Context ctx, File out) throws Exception {
        // Opens the installed APK itself as a zip; sourceDir is the APK path of this app.
        ZipFile apk = new ZipFile(ctx.getApplicationInfo().sourceDir);
        InputStream in = null;
        FileOutputStream fo = null;
        try {
            ZipEntry e = null;
            // SUPPORTED_ABIS is ordered from most to least preferred, so the first ABI with a
            // matching entry wins; for example arm64-v8a is tried before armeabi-v7a on a 64-bit
            // ARM device.
            for (String abi : android.os.Build.SUPPORTED_ABIS) {
                e = apk.getEntry("lib/" + abi + "/libjlibtorrent.so");
                if (e != null) break;
            }
            if (e == null) throw new IOException(I18n.tr("engine_err_no_native"));
            in = apk.getInputStream(e);
            // The library is written to "<out>.tmp" first, so the final path only ever holds a
            // fully written file after the rename.
            File tmp = new File(out.getAbsolutePath() + ".tmp");
            fo = new FileOutputStream(tmp);
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) fo.write(buf, 0, n);
            // Closing here and setting fo to null makes the finally block skip a second close; the
            // stream must be closed before the rename on the next lines.
            fo.flush(); fo.close(); fo = null;
            // renameTo may fail if the target exists, so an older extracted copy is removed first.
            if (out.exists()) out.delete();
            if (!tmp.renameTo(out)) throw new IOException(I18n.tr("engine_err_write", out));
        } finally {
            if (fo != null) try { fo.close(); } catch (Exception ignored) {}
            if (in != null) try { in.close(); } catch (Exception ignored) {}
            try { apk.close(); } catch (Exception ignored) {}
        }
    }

    // 向 p2p_engine_error.log 追加一行带时间戳的错误与栈，同时输出到 logcat。
    public static void record(Context ctx, String where, Throwable t) {
        // Builds one entry: timestamp, location tag, exception plus first cause, then up to six
        // stack frames per cause level.
        String line = now() + " [" + where + "] " + describe(t) + "\n" + stack(t) + "\n";
        Log.e(TAG, line);
        // The size check, delete and append happen under one lock so two writers can't both
        // truncate or write into a file being deleted.
        synchronized (LOG_LOCK) {
            FileOutputStream fos = null;
            try {
                File f = new File(ctx.getFilesDir(), LOG_NAME);
                // 日志防膨胀：超过 256KB 先清空。
                if (f.length() > 256 * 1024) f.delete();
                // Opens in append mode; after the size-based delete just above this starts a fresh
                // file, so the log stays around 256 KB at most plus one entry.
                fos = new FileOutputStream(f, true);
                fos.write(line.getBytes("UTF-8"));
            } catch (Throwable ignored) {
                // 日志写失败不向上抛出——它只用于诊断。
            } finally {
                try { if (fos != null) fos.close(); } catch (Exception ignored) {}
            }
        }
    }

    // 异常描述 + 一级 cause。
    public static String describe(Throwable t) {
        if (t == null) return "";
        // Example: an IOException caused by an ErrnoException prints as "java.io.IOException: ...
        // ← android.system.ErrnoException: ..."; deeper causes are left to stack().
        StringBuilder b = new StringBuilder(String.valueOf(t));
        Throwable c = t.getCause();
        if (c != null) { b.append(" ← ").append(c); }
        return b.toString();
    }

    // 异常栈顶几行(够定位、不刷爆日志)；递归附上 cause 链。
    private static String stack(Throwable t) {
        if (t == null) return "";
        StringBuilder b = new StringBuilder();
        StackTraceElement[] st = t.getStackTrace();
        // Caps each level at six frames; a throwable with a 40-frame trace contributes only its
        // top six lines.
        for (int i = 0, n = Math.min(st.length, 6); i < n; i++) b.append("  at ").append(st[i]).append('\n');
        // Recurses into the cause chain, so each nested cause adds its own six-frame block beneath
        // its parent's.
        if (t.getCause() != null) b.append(stack(t.getCause()));
        return b.toString();
    }

    private static String now() {
        // A new formatter is made per call because SimpleDateFormat isn't thread-safe and record()
        // may run on any thread.
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new java.util.Date());
    }

    /** 原生库加载失败的原因；引擎启动成功后清空。 */
    public static String fatalError() { return fatalError; }
    /** 是否有未完成且未暂停的持久化 P2P 任务。 */
    public static boolean hasUnfinishedTasks(Context ctx) {
        // Static so callers can ask without building an engine; it reads the persisted snapshot
        // directly, so it reflects only the last persist(), not live state.
        try {
            SharedPreferences sp = ctx.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
            // Uses the same indexed keys that persist() writes; any task with fin_i and paused_i
            // both false makes the answer true.
            int n = sp.getInt("count", 0);
            for (int i = 0; i < n; i++) {
                if (sp.getBoolean("fin_" + i, false)) continue;
                if (sp.getBoolean("paused_" + i, false)) continue;
                return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }
    /** 运行时错误日志文件。 */
    public static File logFile(Context ctx) { return new File(ctx.getFilesDir(), LOG_NAME); }

    /* ------------------------------------------------------------------ */
    /* 引擎生命周期                                                       */

    private synchronized void startEngine() {
        // SessionManager is built and configured in a local variable; the session field is only
        // set once start, DHT and the rate limit all succeeded.
        try {
            SessionManager s = new SessionManager();
            s.start();
            s.startDht();
            s.downloadRateLimit(limit);
            // Publishing the session here is what makes engineOk() true and lets the add/stream
            // methods proceed.
            session = s;
            appliedLimit = limit;
            // Called after session is set because applyUploadLimit() returns early while the
            // session is null.
            applyUploadLimit();
            engineError = "";
            // Clears the native-load failure so the UI stops reporting a library problem once a
            // session is actually running.
            fatalError = "";
        } catch (Throwable t) {
            // 会话起不来 → 引擎不可用；原因附上原生库加载失败信息供诊断。
            session = null;
            String cause = describe(t);
            // Combines the session error with any native-load error, separated by "；", so the UI
            // shows both causes.
            engineError = cause + (fatalError.length() > 0 ? "；" + fatalError : "");
            record(ctx, "start-session", t);
            return;
        }
        // 恢复持久化任务（快照）。
        for (P2PTask t : tasks) attach(t);
        // refreshThread is non-null while a loop runs, so a later retry never starts a second
        // loop; close() clears it, so a retry after close starts a new one.
        startRefreshLoop();
    }

    /** 若引擎初始化失败则重试一次；成功返回 true。 */
    public synchronized boolean retry() {
        // A running session means nothing to do; otherwise the full startEngine() path runs again,
        // including re-attaching every task.
        if (session != null) return true;
        // running is reset because close() may have cleared it, and so is the export executor
        // that close() shut down.
        running = true;
        // A shut-down executor rejects new work, so maybeScheduleExport() would fail without a
        // fresh one after close().
        if (exportExecutor.isShutdown()) exportExecutor = java.util.concurrent.Executors.newSingleThreadExecutor();
        startEngine();
        return session != null;
    }

    public void close() {
        // Cleared before taking the lock so a refresh loop that is between iterations stops at its
        // next check.
        running = false;
        Thread loop;
        SessionManager s;
        // 会话与刷新线程在引擎锁内摘下：进行中的调用不会遇到中途置空的 session。
        synchronized (this) {
            loop = refreshThread;
            refreshThread = null;
            s = session;
            session = null;
        }
        // Interrupt wakes the loop out of its one-second sleep, which then breaks out instead of
        // waiting for the next check.
        if (loop != null) loop.interrupt();
        // shutdownNow interrupts a running export and drops queued ones; their tasks keep
        // exportState "pending" in memory, which loadTasks() resets on the next start.
        exportExecutor.shutdownNow();
        // 停止会话；stop 的异常一律吞掉。
        if (s != null) { try { s.stop(); } catch (Throwable ignored) {} }
    }

    // 每秒刷新一次任务进度。
    private void startRefreshLoop() {
        // Guard against a second loop; startEngine() is the only caller and runs under the engine
        // lock.
        if (refreshThread != null) return;
        Thread th = new Thread(new Runnable() {
            @Override public void run() {
                while (running) {
                    // Any failure in one refresh pass is swallowed so the loop keeps running;
                    // refresh() itself returns early while the session is null.
                    try { refresh(); } catch (Throwable ignored) {}
                    try { Thread.sleep(1000); } catch (InterruptedException e) { break; }
                }
            }
        }, "p2p-refresh");
        // Daemon thread so it does not keep the process alive on its own.
        th.setDaemon(true);
        th.start();
        refreshThread = th;
    }

    /** 默认下载基目录。 */
    public File saveDir() { return saveDir; }

    /** 新建任务的下载基目录：取当前下载基目录、确保存在并更新 saveDir。 */
    private File addBase() {
        // Reads the base fresh from PublicStorage each time, so a new task picks up the current
        // public or private choice, and saveDir() reports it afterwards.
        File b = PublicStorage.downloadBase(ctx);
        PublicStorage.ensure(b);
        this.saveDir = b;
        return b;
    }

    /** 任务数据根：优先任务自身 savePath；否则非做种任务用私有根，做种任务用默认下载基目录。 */
    private File taskBase(P2PTask t) {
        if (t != null) {
            // A blank or whitespace-only savePath counts as missing.
            String p = t.savePath == null ? "" : t.savePath.trim();
            if (p.length() > 0) return new File(p);
            if (!"seed".equals(t.type)) {
                return legacyDir;
            }
        }
        // Reached for a null task or a seed task with no savePath; seedPrivate() stores "" when
        // seedDir is null, which lands here.
        return saveDir;
    }

    /**
     * Reads the field without the lock; it may briefly lag a concurrent start or close.
     */
    public boolean engineOk() { return session != null; }

    // 引擎初始化失败原因(给 UI 显示)；引擎正常则为空串。
    public String engineError() { return engineError; }

    /* ------------------------------------------------------------------ */
    /* 限速设置                                                           */

    // 负数按 0 处理（0 = 不限速）。
    public synchronized void setLimit(int rateBps) {
        // Negative rates become 0, which the session treats as unlimited, e.g. setLimit(-5) stores
        // 0.
        int want = Math.max(0, rateBps);
        // Skips work only when the requested rate is both stored and confirmed pushed; a failed
        // earlier push leaves appliedLimit different, so the call tries again.
        if (limit == want && appliedLimit == want) return;
        limit = want;
        SessionManager s = session;
        if (s != null) {
            // If the session is down the new limit is only stored; startEngine() and refresh()
            // push it later.
            try { s.downloadRateLimit(limit); appliedLimit = limit; } catch (Throwable e) { record(ctx, "set-limit", e); }
        }
    }

    /* ------------------------------------------------------------------ */
    /* 任务列表 / 进度                                                    */

    // 快照：深拷贝任务列表，供 UI 安全读取（P2PTask 为简单数据）。
    public synchronized List<P2PTask> tasks() {
        // Each element is a fresh P2PTask, so the UI can read or change the list without touching
        // engine state.
        List<P2PTask> out = new ArrayList<>(tasks.size());
        for (P2PTask t : tasks) out.add(copy(t));
        return out;
    }

    public synchronized boolean hasTasks() { return !tasks.isEmpty(); }

    /** 未完成且未暂停的任务数。 */

    public synchronized int activeCount() {
        // Counts tasks that are neither finished nor paused; an auto-paused finished task is
        // excluded by both tests.
        int n = 0;
        for (P2PTask t : tasks) {
            if (t.finished || t.paused) continue;
            n++;
        }
        return n;
    }

    /** True when some P2P work still needs the engine: an export, a download, or active seeding. */
    public synchronized boolean hasRunningTasks() {
        // A pending export counts as running work even if its task was removed meanwhile, because
        // exporting is keyed separately from the list.
        if (!exporting.isEmpty()) return true;
        for (P2PTask t : tasks) {
            if (t.paused) continue;
            if (!t.finished) return true;
            if ("seed".equals(t.type)) return true;
            // With seed-after-finish enabled, a finished unpaused task keeps seeding.
            if (seedAfterFinish) return true;
        }
        return false;
    }

    // 后台导出中的任务数。
    public synchronized int exportingCount() { return exporting.size(); }

    /** 全部任务的下载速率之和（字节/秒）。 */
    public synchronized int totalSpeed() {
        // Sums the last per-task rates copied by refresh(); paused tasks contribute 0 because
        // refresh() zeroes their speed.
        int s = 0;
        for (P2PTask t : tasks) s += t.speed;
        return s;
    }

    private static P2PTask copy(P2PTask t) {
        // Field-by-field copy of the fields listed below; Strings are shared but immutable, so the
        // copy is independent of the engine's task.
        P2PTask c = new P2PTask();
        c.type = t.type; c.source = t.source; c.name = t.name; c.hash = t.hash;
        c.tracker = t.tracker; c.savePath = t.savePath;
        c.paused = t.paused; c.hasMeta = t.hasMeta; c.checking = t.checking; c.finished = t.finished;
        c.total = t.total; c.done = t.done; c.progress = t.progress;
        c.speed = t.speed; c.peers = t.peers; c.seeds = t.seeds; c.error = t.error;
        c.autoPaused = t.autoPaused; c.exportState = t.exportState;
        c.exportUri = t.exportUri; c.exportPath = t.exportPath; c.exportDir = t.exportDir; c.exportError = t.exportError;
        c.pinned = t.pinned;
        return c;
    }

    /* ------------------------------------------------------------------ */
    /* 上传 / 做种限速（做种开启时生效）                                   */

    // 做种开关 + 上传限速。
    public synchronized void applySeedOptions(boolean seed, int uploadRateBps) {
        // Both settings are stored even when unchanged; applyUploadLimit() at the end decides
        // whether the session needs a new value.
        int want = Math.max(0, uploadRateBps);
        boolean seedChanged = seedAfterFinish != seed;
        seedAfterFinish = seed;
        uploadLimit = want;
        // 开启做种：恢复此前被自动暂停的已完成任务。
        if (seed && seedChanged) {
            // Only a switch from off to on resumes tasks; calling again with seed=true and the
            // same state does not touch paused tasks.
            for (P2PTask t : tasks) {
                // Only tasks the engine paused itself (autoPaused) are resumed; tasks the user
                // paused keep their paused flag.
                if (t.finished && t.autoPaused) { t.autoPaused = false; resume(t); }
            }
        }
        // Runs after the flag change so the computed limit reflects the new seeding state.
        applyUploadLimit();
    }

    public synchronized void applyExportOption(boolean enabled) {
        // Only the in-memory flag changes; tasks already marked done or copied are not re-exported
        // or undone.
        exportToPublic = enabled;
    }
    /**
     * Callers hold the engine lock (startEngine, applySeedOptions, refresh), which keeps
     * appliedUploadLimit consistent.
     */
    private void applyUploadLimit() {
        SessionManager s = session;
        if (s == null) return;
        // With seeding off the limit is forced to 0, i.e. unlimited; e.g. seedAfterFinish=false,
        // uploadLimit=100000 pushes 0.
        int want = seedAfterFinish ? Math.max(0, uploadLimit) : 0;
        // Skips the session call when the effective value is unchanged, so the once-a-second
        // refresh() does not repeat it.
        if (appliedUploadLimit == want) return;
        try { s.uploadRateLimit(want); appliedUploadLimit = want; Log.i(TAG, "upload limit -> " + want); }
        catch (Throwable e) { record(ctx, "upload-limit", e); }
    }

    /* ------------------------------------------------------------------ */
    /* 磁力下载                                                           */

    public synchronized P2PTask addMagnet(String magnet, String name) throws Exception {
        // Fails fast with engineError in the message when the session isn't running; nothing is
        // added to the list.
        if (session == null) throw new Exception(I18n.tr("engine_err_unavailable", engineError));
        if (magnet == null) throw new Exception(I18n.tr("engine_err_magnet_empty"));
        String m = magnet.trim();
        if (!m.toLowerCase(Locale.US).startsWith("magnet:")) throw new Exception(I18n.tr("engine_err_magnet_invalid"));

        // 去重：同 hash 已存在则恢复/返回现有。
        String hash = P2P.btih(m);
        // The hash comes from P2P.btih; an empty result means the magnet had no usable btih and
        // the task can't be keyed.
        if (hash.length() == 0) throw new Exception(I18n.tr("engine_err_magnet_no_btih"));
        // Dedup is per type: an existing "private" task with the same hash does not block a public
        // magnet task.
        for (P2PTask t : tasks) {
            if ("magnet".equals(t.type) && hash.equalsIgnoreCase(t.hash)) {
                if (t.paused) resume(t);
                return copy(t);
            }
        }

        P2PTask t = new P2PTask();
        t.type = "magnet";
        t.source = m;
        t.hash = hash;
        String dn = P2P.dn(m);
        // The magnet's dn wins over the caller's name; both empty falls back to a localized name
        // with the first 8 hash characters.
        t.name = dn.length() > 0 ? dn : (name == null ? "" : name);
        if (t.name.length() == 0) t.name = I18n.tr("engine_task_magnet_name", hash.substring(0, 8));
        // Each new task records the base it was added under, so later changes of the default base
        // don't move existing tasks.
        File base = addBase();
        t.savePath = base.getAbsolutePath();
        // AUTO_MANAGED lets the session queue the torrent; DHT, LSD and PEX stay enabled for
        // public magnets.
        session.download(m, base, TorrentFlags.AUTO_MANAGED);
        tasks.add(t);
        // Persisted before attach(); attach() re-adds by hash, so the session call above and this
        // one name the same torrent.
        persist();
        attach(t);
        Log.i(TAG, "add magnet " + hash + " -> " + base);
        return copy(t);
    }

    /* ------------------------------------------------------------------ */
    /* torrent 文件导入下载                                               */

    // 把本地 torrent 文件作为一个下载任务加入。
    public synchronized P2PTask addTorrent(File torrentFile, String sourceName) throws Exception {
        if (session == null) throw new Exception(I18n.tr("engine_err_unavailable", engineError));
        if (torrentFile == null || !torrentFile.isFile()) throw new Exception(I18n.tr("p2p_err_torrent_missing"));
        // Parses the .torrent file; the hash and size used below come from this parse, not from
        // sourceName.
        TorrentInfo ti = new TorrentInfo(torrentFile);
        if (!ti.isValid()) throw new Exception(I18n.tr("engine_err_torrent_unparsable"));
        // Uses the v1 info hash so the key has the same 40-hex form as magnet tasks and handle()
        // can find it.
        String hash = ti.infoHashV1().toHex();
        // Only "torrent" tasks are checked for duplicates here, matching the per-type rule in
        // addMagnet().
        for (P2PTask t : tasks) {
            if ("torrent".equals(t.type) && hash.equalsIgnoreCase(t.hash)) {
                if (t.paused) resume(t);
                return copy(t);
            }
        }
        P2PTask t = new P2PTask();
        t.type = "torrent";
        t.source = torrentFile.getAbsolutePath();
        t.hash = hash;
        t.name = ti.name();
        // Name fallback order: name inside the torrent, then sourceName, then the file name on
        // disk.
        if (t.name == null || t.name.length() == 0) t.name = sourceName == null || sourceName.length() == 0 ? torrentFile.getName() : sourceName;
        // Metadata is known at once from the file, unlike magnets where refresh() learns it from
        // the session status.
        t.hasMeta = true;
        t.total = ti.totalSize();
        File base = addBase();
        t.savePath = base.getAbsolutePath();
        // Unlike addMagnet(), no attach() follows; this session.download call is the only add.
        session.download(ti, base);
        tasks.add(t);
        persist();
        attach(t);
        return copy(t);
    }

    /* ------------------------------------------------------------------ */
    /* 私有种子：torrent 生成 + 私有下载/做种                              */

    // 私有种子一律禁用 DHT/LSD/PEX，只靠 tracker 发现节点。
    private static torrent_flags_t privateFlags() {
        // Combines three disable flags so peers are found only through the trackers passed with
        // the torrent.
        return TorrentFlags.DISABLE_DHT.or_(TorrentFlags.DISABLE_LSD).or_(TorrentFlags.DISABLE_PEX);
    }

    private static torrent_flags_t privateDownloadFlags() {
        // Download variant adds AUTO_MANAGED; seeding via privateFlags() leaves it out.
        return privateFlags().or_(TorrentFlags.AUTO_MANAGED);
    }

    // 生成私有 .torrent（仅 v1、private=1）并存入 torrentDir。返回 {path,hash,name,total_size,piece_length}。
    public synchronized JSONObject buildPrivateTorrent(File source) throws Exception {
        if (session == null) throw new Exception(I18n.tr("engine_err_unavailable", engineError));
        if (source == null || !source.exists()) throw new Exception(I18n.tr("engine_err_file_unreadable"));
        // Builds a v1-only torrent with the private flag set, hashing the source file or directory
        // given by path().
        TorrentBuilder tb = new TorrentBuilder();
        tb.path(source);
        tb.flags(TorrentBuilder.V1_ONLY);
        tb.setPrivate(true);
        tb.creator("Ampel");
        tb.comment("Ampel private share");
        // generate() hashes the whole source, so the call takes time in proportion to the data
        // size while the engine lock is held.
        TorrentBuilder.Result r = tb.generate();
        byte[] bencode = r.entry().bencode();
        // Timestamped temp name, because the final name needs the info hash, which is known only
        // after re-parsing.
        File tmp = new File(torrentDir, "building-" + System.currentTimeMillis() + ".torrent");
        FileOutputStream fos = null;
        try { fos = new FileOutputStream(tmp); fos.write(bencode); fos.flush(); }
        finally { if (fos != null) try { fos.close(); } catch (Exception ignored) {} }
        // 重新解析生成的文件以校验其有效。
        TorrentInfo check = new TorrentInfo(tmp);
        // The written bytes are parsed back; an invalid result stops here and the temp file stays
        // in torrentDir.
        if (!check.isValid()) throw new Exception(I18n.tr("engine_err_generated_unparsable"));
        String hash = check.infoHashV1().toHex();
        // Final file is named by hash, so rebuilding the same content replaces the earlier file
        // instead of adding one.
        File torrent = new File(torrentDir, "private-" + hash + ".torrent");
        if (torrent.exists()) torrent.delete();
        // Rename within torrentDir, after deleting any same-named file so the rename can succeed.
        if (!tmp.renameTo(torrent)) throw new Exception(I18n.tr("engine_err_save_torrent"));
        JSONObject o = new JSONObject();
        o.put("path", torrent.getAbsolutePath());
        o.put("hash", hash);
        // Falls back to the source file name when the generated torrent reports no name.
        o.put("name", (check.name() == null || check.name().length() == 0) ? source.getName() : check.name());
        o.put("total_size", check.totalSize());
        o.put("piece_length", r.pieceLength());
        return o;
    }

    // 做种一个私有 torrent：数据在 seedDir，禁用 DHT/LSD/PEX。
    // 同 hash 的任务已导出（已移走）且 seedDir 可用时，改为在 seedDir 就地做种。
    public synchronized P2PTask seedPrivate(File torrentFile, String seedDir, String trackers, String sourceName) throws Exception {
        // Matches any task type by hash: an existing download of the same content is reused rather
        // than adding a second task.
        if (session == null) throw new Exception(I18n.tr("engine_err_unavailable", engineError));
        if (torrentFile == null || !torrentFile.isFile()) throw new Exception(I18n.tr("p2p_err_torrent_missing"));
        TorrentInfo ti = new TorrentInfo(torrentFile);
        if (!ti.isValid()) throw new Exception(I18n.tr("engine_err_torrent_unparsable"));
        String hash = ti.infoHashV1().toHex();
        for (P2PTask t : tasks) {
            if (hash.equalsIgnoreCase(t.hash)) {
                // pinned is set on every match; maybeScheduleExport() passes it to
                // ExportPolicy.keepPrivate() when deciding how to export.
                t.pinned = true;
                // Reseeding in place is only possible once the task's data was moved out
                // (exportState "done") and the caller gives an existing directory.
                if ("done".equals(t.exportState) && seedDir != null && seedDir.length() > 0 && new File(seedDir).isDirectory()) {
                    TorrentHandle old = handle(t);
                    // The old handle is removed before re-adding, so the same info hash is not
                    // added to the session twice.
                    if (old != null && session != null) { try { session.remove(old); } catch (Throwable ignored) {} }
                    t.type = "seed"; t.source = torrentFile.getAbsolutePath(); t.savePath = seedDir; t.tracker = trackers == null ? "" : trackers;
                    // Marked finished and unpaused so refresh() treats it as an active seed and
                    // never auto-pauses it.
                    t.paused = false; t.finished = true; t.autoPaused = false;
                    // The task is turned into a seed in place; its hash and name stay, so UI
                    // references stay valid.
                    addSeedTorrent(ti, seedDir, t.tracker);
                    persist();
                    Log.i(TAG, "reseed exported task " + hash + " dir=" + seedDir);
                    return copy(t);
                }
                // 已存在：暂停的恢复，否则仅持久化 pinned 标志。
                if (t.paused) resume(t); else persist();
                // Returns a copy whether or not anything changed, matching the other add methods.
                return copy(t);
            }
        }
        P2PTask t = new P2PTask();
        t.type = "seed";
        t.source = torrentFile.getAbsolutePath();
        t.hash = hash;
        t.name = ti.name();
        if (t.name == null || t.name.length() == 0) t.name = sourceName == null || sourceName.length() == 0 ? torrentFile.getName() : sourceName;
        t.tracker = trackers == null ? "" : trackers;
        // An empty seedDir is kept as ""; addPrivateTorrent() then leaves the save path unset, and
        // taskBase() resolves such seed tasks to saveDir.
        t.savePath = seedDir == null ? "" : seedDir;
        t.hasMeta = true;
        t.total = ti.totalSize();
        // The torrent is added directly; unlike magnet tasks no attach() follows.
        addSeedTorrent(ti, t.savePath, t.tracker);
        tasks.add(t);
        persist();
        Log.i(TAG, "seed private " + hash + " dir=" + t.savePath);
        return copy(t);
    }

    // 更新已有私有任务的 tracker：句柄在则直接替换，否则带新 tracker 重新加入做种。
    public synchronized P2PTask updatePrivateSeedTracker(File torrentFile, String trackers) throws Exception {
        // Requires a non-empty tracker string; the task must already exist, as no new task is
        // created here.
        if (session == null) throw new Exception(I18n.tr("engine_err_unavailable", engineError));
        if (torrentFile == null || !torrentFile.isFile()) throw new Exception(I18n.tr("p2p_err_torrent_missing"));
        if (trackers == null || trackers.length() == 0) throw new Exception(I18n.tr("engine_err_announce_empty"));
        TorrentInfo ti = new TorrentInfo(torrentFile);
        if (!ti.isValid()) throw new Exception(I18n.tr("engine_err_torrent_unparsable"));
        String hash = ti.infoHashV1().toHex();
        P2PTask t = null;
        // First task with the same hash, regardless of type.
        for (P2PTask x : tasks) { if (hash.equalsIgnoreCase(x.hash)) { t = x; break; } }
        if (t == null) throw new Exception(I18n.tr("engine_err_seed_task_missing"));
        TorrentHandle h = handle(t);
        // A live handle gets its tracker list replaced in place, so peers already connected are
        // kept.
        if (h != null) {
            ArrayList<AnnounceEntry> trackerList = new ArrayList<>();
            // The whole tracker string becomes one AnnounceEntry.
            trackerList.add(new AnnounceEntry(trackers));
            h.replaceTrackers(trackerList);
        } else {
            // Without a handle the torrent is added again with the new tracker, using the task's
            // savePath.
            addSeedTorrent(ti, t.savePath, trackers);
        }
        t.tracker = trackers;
        persist();
        Log.i(TAG, "update private seed tracker " + hash);
        return copy(t);
    }

    /**
     * Seeding always uses privateFlags(), i.e. without AUTO_MANAGED.
     */
    private void addSeedTorrent(TorrentInfo ti, String seedDir, String trackers) {
        addPrivateTorrent(ti, seedDir, trackers, privateFlags());
    }

    /**
     * Private adds go through AddTorrentParams so trackers and flags can be set together in one
     * call.
     */
    private void addPrivateTorrent(TorrentInfo ti, String savePath, String trackers, torrent_flags_t flags) {
        AddTorrentParams params = new AddTorrentParams();
        params.torrentInfo(ti);
        // An empty savePath leaves the save path unset in the params.
        if (savePath != null && savePath.length() > 0) params.savePath(savePath);
        if (trackers != null && trackers.length() > 0) {
            ArrayList<String> trackerList = new ArrayList<>();
            // The tracker string is passed as a single list entry.
            trackerList.add(trackers);
            params.trackers(trackerList);
        }
        params.flags(flags);
        // Asynchronous add: the handle may not exist yet when this returns, so handle() can be
        // null until the session has added it.
        session.swig().async_add_torrent(params.swig());
    }

    // 接收方导入私有 .torrent 下载：关闭 DHT/LSD/PEX，仅经 tracker 找节点；无 torrent 文件时回落私有磁链。
    public synchronized P2PTask downloadPrivateFile(File torrentFile, String trackers, String magnet, String sourceName) throws Exception {
        // Accepts either a .torrent file or, when that file is missing, the private magnet passed
        // as fallback.
        if (session == null) throw new Exception(I18n.tr("engine_err_unavailable", engineError));
        // A missing torrent file is not an error: the call falls through to downloadPrivate() with
        // the magnet.
        if (torrentFile == null || !torrentFile.isFile()) return downloadPrivate(magnet, sourceName);
        TorrentInfo ti = new TorrentInfo(torrentFile);
        if (!ti.isValid()) throw new Exception(I18n.tr("engine_err_private_unparsable"));
        String hash = ti.infoHashV1().toHex();
        // Dedup against any task type, so a content already downloading or seeding is not added a
        // second time.
        for (P2PTask t : tasks) {
            if (hash.equalsIgnoreCase(t.hash)) {
                if (t.paused) resume(t);
                return copy(t);
            }
        }
        P2PTask t = new P2PTask();
        t.type = "private";
        t.source = torrentFile.getAbsolutePath();
        t.hash = hash;
        t.name = ti.name();
        if (t.name == null || t.name.length() == 0) t.name = sourceName == null || sourceName.length() == 0 ? torrentFile.getName() : sourceName;
        t.tracker = trackers == null ? "" : trackers;
        t.hasMeta = true;
        t.total = ti.totalSize();
        File base = addBase();
        t.savePath = base.getAbsolutePath();
        // Uses the download flag set, so the torrent is auto-managed but still limited to tracker
        // discovery.
        addPrivateTorrent(ti, base.getAbsolutePath(), t.tracker, privateDownloadFlags());
        tasks.add(t);
        persist();
        Log.i(TAG, "download private torrent " + hash + " -> " + base);
        return copy(t);
    }

    // 私有磁链下载：关闭 DHT/LSD/PEX，仅经 tracker 找节点。
    public synchronized P2PTask downloadPrivate(String magnet, String name) throws Exception {
        // Same validation as addMagnet(), but the empty-input error uses the "code" message.
        if (session == null) throw new Exception(I18n.tr("engine_err_unavailable", engineError));
        if (magnet == null) throw new Exception(I18n.tr("engine_err_code_empty"));
        String m = magnet.trim();
        if (!m.toLowerCase(Locale.US).startsWith("magnet:")) throw new Exception(I18n.tr("engine_err_magnet_invalid"));
        String hash = P2P.btih(m);
        if (hash.length() == 0) throw new Exception(I18n.tr("engine_err_magnet_no_btih"));
        // Dedup here also ignores type, unlike addMagnet().
        for (P2PTask t : tasks) {
            if (hash.equalsIgnoreCase(t.hash)) {
                if (t.paused) resume(t);
                return copy(t);
            }
        }
        P2PTask t = new P2PTask();
        t.type = "private";
        t.source = m;
        t.hash = hash;
        String dn = P2P.dn(m);
        t.name = dn.length() > 0 ? dn : (name == null ? "" : name);
        if (t.name.length() == 0) t.name = I18n.tr("engine_task_private_name", hash.substring(0, 8));
        File base = addBase();
        t.savePath = base.getAbsolutePath();
        // Private download flags disable DHT, LSD and PEX for this magnet too.
        session.download(m, base, privateDownloadFlags());
        tasks.add(t);
        persist();
        attach(t);
        Log.i(TAG, "download private " + hash + " -> " + base);
        return copy(t);
    }

    /* ------------------------------------------------------------------ */
    /* 暂停 / 恢复 / 删除                                                 */

    public synchronized void pause(String taskId) {
        // Unknown or null ids are ignored without error.
        P2PTask t = find(taskId);
        if (t == null) return;
        t.paused = true; // 先置标志，防刷新循环把任务自动恢复
        TorrentHandle h = handle(t);
        // A missing handle (e.g. metadata not yet added) still leaves the task paused; refresh()
        // applies pause() once a handle appears.
        if (h != null) try { h.pause(); } catch (Throwable e) {}
        persist();
    }

    public synchronized void resume(String taskId) {
        P2PTask t = find(taskId);
        if (t == null) return;
        resume(t);
    }

    /**
     * Also called internally from the add and seed methods when they find an existing paused task.
     */
    private void resume(P2PTask t) {
        t.paused = false; // 先置标志，防刷新循环把任务再次暂停
        // 句柄不存在 → 先 attach 再 resume。
        if (handle(t) == null) attach(t);
        // Looked up again after attach(), which may have added the torrent; an async add can still
        // leave it null here.
        TorrentHandle h = handle(t);
        if (h != null) try { h.resume(); } catch (Throwable ignored) {}
        // Persisted even when no handle was found, so the cleared paused flag survives a restart.
        persist();
    }

    /**
     * Removes the handle only; data on disk is left in place.
     */
    public synchronized void remove(String taskId) {
        P2PTask t = find(taskId);
        if (t == null) return;
        Log.i(TAG, "remove task " + taskId);
        // Removed from the list first; a running export for this task sees it gone and drops its
        // result.
        tasks.remove(t);
        TorrentHandle h = handle(t);
        if (h != null && session != null) {
            try {
                // Any failure removing the handle is ignored; the task is already gone from the
                // list and snapshot.
                session.remove(h);
            } catch (Throwable ignored) {}
        }
        persist();
    }

    /**
     * Task ids are info hashes compared case-insensitively, e.g. an uppercase hex id finds a
     * stored lowercase hash.
     */
    private P2PTask find(String taskId) {
        if (taskId == null) return null;
        for (P2PTask t : tasks) if (taskId.equalsIgnoreCase(t.hash)) return t;
        return null;
    }

    /* ------------------------------------------------------------------ */
    /* 进度刷新（定期）                                                   */

    public synchronized void refresh() {
        // Returns early while no session runs, so the refresh loop idles after close() or a failed
        // start.
        SessionManager s = session;
        if (s == null) return;
        // 限速有变则补下发。
        if (limit != appliedLimit) {
            // Retries a download limit that failed to apply earlier; failure here is silent and
            // retried next tick.
            try { s.downloadRateLimit(limit); appliedLimit = limit; } catch (Throwable ignored) {}
        }
        // Same catch-up for the upload limit on each tick.
        applyUploadLimit();

        // 摘除已导出（已移走）任务的句柄。
        processDetachQueue();
        // Tracks name and auto-pause changes that need persisting; status fields like speed are
        // not saved.
        boolean changed = false;
        // Iterates over a copy because resume/export callbacks under the same lock may change the
        // list.
        for (P2PTask t : new ArrayList<>(tasks)) {
            TorrentHandle h = handle(t);
            // Tasks without a valid handle keep their last known values; this includes exported
            // tasks whose handle was detached.
            if (h == null || !h.isValid()) continue;
            try {
                // 单文件任务开启顺序下载以便边下边播；多文件任务跳过整种子顺序下载。每个 hash 只处理一次。
                if (!t.finished && !t.paused && t.hash != null && !sequentialApplied.contains(t.hash) && t.hasMeta) {
                    // Sequential mode is set once per hash only after metadata arrives, since the
                    // file count is unknown before.
                    TorrentInfo ti = null;
                    try { ti = h.torrentFile(); } catch (Throwable ignored) {}
                    try {
                        // A missing torrent file or file storage counts as 0 files, which takes
                        // the single-file branch.
                        int nFiles = (ti != null && ti.files() != null) ? ti.files().numFiles() : 0;
                        if (nFiles <= 1) {
                            h.setFlags(TorrentFlags.SEQUENTIAL_DOWNLOAD, TorrentFlags.SEQUENTIAL_DOWNLOAD);
                            Log.i(TAG, "sequential download on " + t.hash);
                        } else {
                            Log.i(TAG, "skip whole-torrent sequential files=" + nFiles + " " + t.hash);
                        }
                        // Marked applied after either branch, so a multi-file task is not
                        // re-inspected each second.
                        sequentialApplied.add(t.hash);
                    } catch (Throwable e) { Log.w(TAG, "set sequential failed " + t.hash, e); }
                }
                // Re-applies the task's own paused flag each tick, so the session handle follows
                // pause()/resume() even if a handle appeared later.
                if (t.paused) h.pause(); else h.resume();
                TorrentStatus st = h.status();
                // Metadata flag is refreshed from the session, which turns true for a magnet once
                // its info dictionary arrives.
                t.hasMeta = st.hasMetadata();
                TorrentStatus.State state = st.state();
                // Both file-check and resume-data checks count as checking; maybeScheduleExport()
                // waits while this is true.
                t.checking = state == TorrentStatus.State.CHECKING_FILES
                        || state == TorrentStatus.State.CHECKING_RESUME_DATA;
                // The session's finished state (all wanted pieces present) drives auto-pause and
                // export below.
                t.finished = st.isFinished();
                t.progress = st.progress();
                // 有所需总大小则取之，否则取 total。
                t.total = st.totalWanted() > 0 ? st.totalWanted() : st.total();
                // Done bytes are always the wanted-done count; example: a 1 GB torrent with half
                // the files wanted reports total 500 MB and done relative to that.
                t.done = st.totalWantedDone();
                // Paused tasks show 0 even if the session reports residual rate.
                t.speed = t.paused ? 0 : st.downloadRate();
                t.peers = st.numPeers();
                t.seeds = st.numSeeds();
                // Clears the error when the session reports none, so old errors disappear after
                // recovery.
                if (st.errorCode() != null && st.errorCode().isError()) t.error = st.errorCode().message();
                else t.error = "";
                String nm = st.name();
                // Only magnet and private tasks take the session's name, since their stored name
                // may be a placeholder before metadata.
                if (nm != null && nm.length() > 0 && !nm.equals(t.name)) {
                    // A rename marks changed so the new name is persisted at the end of this pass.
                    if ("magnet".equals(t.type) || "private".equals(t.type)) { t.name = nm; changed = true; }
                }
                // 完成、未暂停、未开启做种且不是做种任务 → 自动暂停。
                if (t.finished && !t.paused && !seedAfterFinish && !"seed".equals(t.type)) {
                    // autoPaused distinguishes this from a user pause, so applySeedOptions() can
                    // later resume only these tasks.
                    t.paused = true;
                    t.autoPaused = true;
                    try { h.pause(); } catch (Throwable ignored) {}
                    t.speed = 0;
                    Log.i(TAG, "auto pause seed after finish " + t.hash);
                    changed = true;
                }
            } catch (Throwable e) {
                Log.w(TAG, "刷新任务失败 " + t.hash, e);
            }
            // 下载完成 → 后台导出到公共目录。
            if (t.finished) maybeScheduleExport(t);
        }
        // One persist per pass, and only when names or auto-pause flags changed; progress values
        // are not saved.
        if (changed) persist();
    }

    /* ------------------------------------------------------------------ */
    /* 完成后导出到公共目录（可关闭）                                     */

    private void processDetachQueue() {
        // Called from refresh() under the engine lock; entries are added by export callbacks for
        // tasks whose data was moved.
        if (session == null || detachAfterExport.isEmpty()) return;
        // Iterates a copy because entries are removed inside the loop.
        for (String hash : new ArrayList<>(detachAfterExport)) {
            try {
                // Only 40-character hashes are looked up; other entries are simply dropped.
                if (hash != null && hash.length() == 40) {
                    TorrentHandle h = session.find(new Sha1Hash(hash));
                    if (h != null) session.remove(h);
                }
            } catch (Throwable e) {
                Log.w(TAG, "detach exported handle failed " + hash, e);
            }
            // Each entry is removed after one attempt, even if the removal threw, so a failing
            // detach is not retried.
            detachAfterExport.remove(hash);
        }
    }

    // Failed-export retry queue: key -> next epoch-ms time we may retry, so a failing export is not
    // restarted on every 1s tick. Backoff 30s..5min.
    private final java.util.Map<String, Long> exportRetryAt = new java.util.HashMap<>();
    /**
     * Consecutive failure count per export key; cleared on success and used as the backoff
     * exponent.
     */
    private final java.util.Map<String, Integer> exportAttempts = new java.util.HashMap<>();

    /**
     * Single thread, so exports run one at a time in scheduling order; replaced by retry() after
     * close().
     */
    private java.util.concurrent.ExecutorService exportExecutor = java.util.concurrent.Executors.newSingleThreadExecutor();
    /**
     * Keys of exports queued or running; prevents the same task being scheduled again while its
     * export is outstanding.
     */
    private final java.util.Set<String> exporting = new java.util.HashSet<>();

    // 导出去重键：优先 hash，否则 type|name。
    private static String exportKey(P2PTask t) {
        // Prefers the hash; a task without one is keyed by type and name, e.g. "magnet|Movie".
        if (t.hash != null && t.hash.length() > 0) return t.hash;
        return (t.type == null ? "" : t.type) + "|" + (t.name != null ? t.name : "");
    }
    // 完成、名字非空、允许导出、尚未导出/导出中、数据不在公共目录且已过退避窗口时，调度后台导出。
    private void maybeScheduleExport(P2PTask t) {
        // Called each refresh tick for finished tasks; every early return below leaves the task to
        // be checked again next tick.
        if (!exportToPublic) return;
        if (!t.finished) return;
        if (t.checking) return;
        // 做种任务不导出。
        if ("seed".equals(t.type)) return;
        if (t.name == null || t.name.length() == 0) return;
        if ("pending".equals(t.exportState) || "done".equals(t.exportState) || "copied".equals(t.exportState)) return;
        // 数据已在公共目录则无需导出。
        File base = taskBase(t);
        // Data already under public storage needs no copy, so tasks added with a public base are
        // never exported.
        if (PublicStorage.isPublic(base)) return;
        final String key = exportKey(t);
        // Skips a key whose export is still queued or running.
        if (exporting.contains(key)) return;
        long now = System.currentTimeMillis();
        Long due = exportRetryAt.get(key);
        // Backoff: e.g. a failure at time T with backoff 60 s keeps returning here until T + 60000
        // ms.
        if (due != null && now < due) return; // 退避中：等下一轮再查
        File src = new File(base, t.name);
        // Exports the entry named after the task under its base; a missing path is skipped
        // silently and rechecked next tick.
        if (!src.exists()) return;
        // Marked before the job is queued, so the next tick sees it as in progress.
        exporting.add(key);
        // "pending" is persisted so the UI shows progress; loadTasks() clears it after a restart
        // so the export can be retried.
        t.exportState = "pending";
        t.exportError = "";
        persist();
        // Captured now because the task's name may change before the background job runs.
        final String taskName = t.name;
        Log.i(TAG, "export start " + key + " task=" + taskName);
        // The export runs off the engine lock so a long copy does not block refresh() or UI calls.
        exportExecutor.execute(new Runnable() {
            @Override public void run() {
                boolean keepPrivate;
                // Reads seeding state and task fields under the lock, as they may be changed by
                // other threads.
                synchronized (P2PEngine.this) {
                    // The keep-private decision is made when the job starts, not when it was
                    // scheduled.
                    keepPrivate = ExportPolicy.keepPrivate(seedAfterFinish, t.type, t.pinned);
                }
                Log.i(TAG, "export run " + key + " keepPrivate=" + keepPrivate);
                // Runs without the engine lock; the task object t may be changed meanwhile, which
                // is why results are applied only after re-locking.
                PublicExport.Result r = PublicExport.exportEntry(ctx, src, taskName, keepPrivate);
                // Results are applied under the lock, so refresh() and persist() see a consistent
                // task.
                synchronized (P2PEngine.this) {
                    exporting.remove(key);
                    // The task object is checked by identity; a task removed and re-added with the
                    // same hash is a different object and is not updated.
                    P2PTask live = tasks.contains(t) ? t : null;
                    if (live == null) return; // 导出途中任务已被删除
                    if (r.ok) {
                        // moved → done（源已移走）；否则 copied（源仍保留）。
                        live.exportState = r.moved ? "done" : "copied";
                        // Null fields from the export result are stored as "" so persist() and the
                        // UI never see null.
                        live.exportUri = r.mainUri == null ? "" : r.mainUri;
                        live.exportPath = r.mainPath == null ? "" : r.mainPath;
                        live.exportDir = r.dirPath == null ? "" : r.dirPath;
                        live.exportError = r.warning == null ? "" : r.warning;
                        exportRetryAt.remove(key);
                        exportAttempts.remove(key);
                        // 源已移走 → 下一轮 refresh 从引擎摘除句柄。
                        if (r.moved && live.hash != null && live.hash.length() == 40) detachAfterExport.add(live.hash);
                        // Only moved data triggers detaching; a copied export leaves the torrent
                        // attached, so seeding from the private copy can go on.
                        Log.i(TAG, "export ok " + key + " moved=" + r.moved + " dir=" + live.exportDir + " uri=" + live.exportUri);
                    } else {
                        // 指数退避：30s → 1m → 2m → 4m →（封顶）5m。
                        int n = exportAttempts.containsKey(key) ? (exportAttempts.get(key) + 1) : 1;
                        // First failure gives n=1; each further failure adds one until a success
                        // clears it.
                        exportAttempts.put(key, n);
                        // Shift is capped at 4: n=1 gives 30 s, 2 gives 60 s, 3 gives 120 s, 4
                        // gives 240 s, and 5 or more gives 480 s, cut to 300 s below.
                        long backoff = 30_000L * (1L << Math.min(n - 1, 4));
                        if (backoff > 300_000L) backoff = 300_000L;
                        exportRetryAt.put(key, System.currentTimeMillis() + backoff);
                        // "failed" is not among the states that block scheduling, so the task is
                        // retried once its backoff time passes.
                        live.exportState = "failed";
                        live.exportError = r.error == null ? "" : r.error;
                        // 写入错误日志：原因、任务名、源路径与重试时间。
                        record(ctx, "export-public", new Exception((r.error == null ? "导出失败" : r.error)
                                + "；任务=" + taskName + "；源=" + src.getAbsolutePath() + "；" + (backoff / 1000) + " 秒后自动重试"));
                        Log.w(TAG, "export failed " + key + " retry in " + (backoff / 1000) + "s: " + r.error);
                    }
                    // Persists either outcome, so export state and error survive a restart.
                    persist();
                }
            }
        });
    }

    /* ------------------------------------------------------------------ */
    /* 任务恢复                                                           */

    private synchronized void attach(P2PTask t) {
        // Without a session there is nothing to attach to; startEngine() calls this for every task
        // once one exists.
        if (session == null) return;
        // 已导出（源已移走）的非做种任务不再挂载。
        if (t.finished && "done".equals(t.exportState) && !"seed".equals(t.type)) {
            // The data of such a task was moved away, so adding it back would make the session
            // find missing files.
            Log.i(TAG, "skip attach exported task " + t.hash);
            return;
        }
        try {
            // 做种任务：按自身 savePath 直接做种。
            if ("seed".equals(t.type)) {
                // Seed tasks re-add from their saved .torrent; a missing file is skipped without
                // setting an error.
                File tf = new File(t.source);
                // loadTasks() already drops seed tasks whose file is gone, so this mainly covers
                // files deleted while running.
                if (tf.isFile()) {
                    TorrentInfo ti = new TorrentInfo(tf);
                    addSeedTorrent(ti, t.savePath, t.tracker);
                }
                return;
            }
            // Resolves the data root via taskBase(), so old tasks without savePath use the private
            // root.
            File base = taskBase(t);
            // Creates the directory if needed before the session writes into it.
            PublicStorage.ensure(base);
            if ("private".equals(t.type)) {
                // 私有下载：源为 .torrent 文件则按私有参数加入，否则走私有磁链。
                File tf = new File(t.source);
                // Both checks must hold: an existing file ending in ".torrent"; otherwise source
                // is treated as a magnet string.
                if (tf.isFile() && t.source.toLowerCase(Locale.US).endsWith(".torrent")) {
                    TorrentInfo ti = new TorrentInfo(tf);
                    addPrivateTorrent(ti, base.getAbsolutePath(), t.tracker, privateDownloadFlags());
                } else {
                    // Fallback treats source as a private magnet with the same tracker-only flags.
                    session.download(t.source, base, privateDownloadFlags());
                }
            } else if ("magnet".equals(t.type)) {
                // Public magnets are re-added with the same flags as in addMagnet().
                session.download(t.source, base, TorrentFlags.AUTO_MANAGED);
            } else {
                // Remaining types (in practice "torrent") re-add from the stored torrent file; a
                // missing file adds nothing.
                File tf = new File(t.source);
                if (tf.isFile()) {
                    TorrentInfo ti = new TorrentInfo(tf);
                    session.download(ti, base);
                }
            }
        } catch (Throwable e) {
            // 恢复失败不阻断其它任务；记录错误。
            Log.w(TAG, "恢复任务失败 " + t.source, e);
            // The failure is stored on the task so the UI shows it; the next refresh clears it
            // only if a handle exists.
            t.error = String.valueOf(e);
        }
    }

    /**
     * Looks the torrent up fresh each time instead of caching handles, so removed or re-added
     * torrents are always resolved by hash.
     */
    private TorrentHandle handle(P2PTask t) {
        SessionManager s = session;
        // Hashes of any length other than 40 give null, which callers treat as "not attached".
        if (s == null || t.hash == null || t.hash.length() != 40) return null;
        try { return s.find(new Sha1Hash(t.hash)); } catch (Throwable e) { return null; }
    }

    /* ------------------------------------------------------------------ */
    /* 边下边播：流信息 / 读取 / 优先级                                    */

    /**
     * 流信息：{has_meta, save_dir, total, piece_len, file_index, file_path}。
     * file_path 为匹配到的文件落盘绝对路径；元数据未到时 has_meta=false。
     */
    public synchronized JSONObject streamInfo(String taskId, String fileHint) throws Exception {
        // Errors here are exceptions, unlike streamRead()/prioritizeStream(), which return
        // quietly.
        if (session == null) throw new Exception(I18n.tr("engine_err_unavailable", engineError));
        P2PTask t = find(taskId);
        if (t == null) throw new Exception(I18n.tr("engine_err_task_missing"));
        TorrentHandle h = handle(t);
        if (h == null || !h.isValid()) throw new Exception(I18n.tr("engine_err_task_not_ready"));
        JSONObject o = new JSONObject();
        TorrentInfo ti = null;
        // torrentFile() is null until metadata is known; any failure is treated the same.
        try { ti = h.torrentFile(); } catch (Throwable ignored) {}
        // has_meta here reflects whether the handle has torrent info, independent of the task's
        // stored hasMeta.
        o.put("has_meta", ti != null);
        // Local saveDir shadows the field; it is the task's own data root from taskBase().
        File saveDir = taskBase(t);
        o.put("save_dir", saveDir.getAbsolutePath());
        // Without metadata, sizes are 0, file_index is -1, and the hint is echoed back as
        // file_path.
        if (ti == null) {
            o.put("total", 0); o.put("piece_len", 0); o.put("file_index", -1);
            o.put("file_path", fileHint == null ? "" : fileHint);
            return o;
        }
        FileStorage fs = ti.files();
        // Uses the same matching as streamRead(), so both resolve one hint to the same file.
        int idx = locateFileIndex(ti, fileHint, saveDir);
        // total is the chosen file's size, not the whole torrent's.
        o.put("total", idx >= 0 ? fs.fileSize(idx) : 0L);
        o.put("piece_len", ti.pieceLength());
        o.put("file_index", idx);
        if (idx >= 0) {
            // Joins the task root with the file's path inside the torrent, which includes the
            // torrent's top folder for multi-file torrents.
            File abs = new File(saveDir, fs.filePath(idx));
            o.put("file_path", abs.getAbsolutePath());
        } else {
            o.put("file_path", fileHint == null ? "" : fileHint);
        }
        return o;
    }

    /**
     * 读取一段已下载完成的文件数据。所需 piece 未齐、越界或出错时返回 null。
     * 实际读到的字节可能少于 length。
     */
    public synchronized byte[] streamRead(String taskId, String fileHint, long offset, int length) {
        // Returns null for every failure or incomplete case, so callers poll until the data is
        // present.
        if (session == null || length <= 0 || offset < 0) return null;
        P2PTask t = find(taskId);
        if (t == null) return null;
        TorrentHandle h = handle(t);
        if (h == null || !h.isValid()) return null;
        TorrentInfo ti;
        try { ti = h.torrentFile(); } catch (Throwable e) { return null; }
        if (ti == null) return null;
        FileStorage fs = ti.files();
        File saveDir = taskBase(t);
        // Same hint-to-file resolution as streamInfo(), falling back to the single or largest
        // file.
        int idx = locateFileIndex(ti, fileHint, saveDir);
        if (idx < 0) return null;
        long fsize = fs.fileSize(idx);
        if (offset >= fsize) return null;
        // Clamps to the file end: e.g. fsize 1000, offset 900, length 4096 gives len 100.
        int len = (int) Math.min(length, fsize - offset);
        if (len <= 0) return null;
        int pl = ti.pieceLength();
        if (pl <= 0) return null;
        // Pieces span the concatenation of all files, so the file's start within the torrent is
        // added.
        long gOff = fs.fileOffset(idx) + offset;        // 文件内偏移 → 全局偏移
        // Example: piece length 262144, file start 1000000, offset 0, len 65536 gives gOff
        // 1000000, p0 = 3 and p1 = (1065535)/262144 = 4.
        int p0 = (int) (gOff / pl);
        int p1 = (int) ((gOff + len - 1) / pl);
        // Every piece covering the range must be present; one missing piece makes the whole read
        // return null.
        for (int p = p0; p <= p1; p++) {
            try { if (!h.havePiece(p)) return null; } catch (Throwable e) { return null; }
        }
        File f = new File(saveDir, fs.filePath(idx));
        RandomAccessFile rf = null;
        try {
            rf = new RandomAccessFile(f, "r");
            // Seeks by file-local offset, since the file on disk holds only this file's bytes.
            rf.seek(offset);
            byte[] buf = new byte[len];
            // A single read call; it may return fewer bytes than asked, which is passed on as a
            // shorter array.
            int got = rf.read(buf, 0, len);
            if (got <= 0) return null;
            // Short reads are trimmed, e.g. got 40000 of len 65536 returns a 40000-byte array.
            return got == len ? buf : java.util.Arrays.copyOf(buf, got);
        } catch (Throwable e) {
            return null;
        } finally {
            try { if (rf != null) rf.close(); } catch (Throwable ignored) {}
        }
    }

    /**
     * 把播放位置起的窗口（至少 4MB）内 piece 设为最高优先级，其后 32 块设为次高，
     * 并给窗口最前 3 块设置 deadline。
     */
    public synchronized void prioritizeStream(String taskId, String fileHint, long offset, int lookAhead) {
        // Silently does nothing when the task, handle or metadata is missing, so it can be called
        // before the stream is ready.
        if (session == null) return;
        P2PTask t = find(taskId);
        if (t == null) return;
        TorrentHandle h = handle(t);
        if (h == null || !h.isValid()) return;
        TorrentInfo ti;
        try { ti = h.torrentFile(); } catch (Throwable e) { return; }
        if (ti == null) return;
        FileStorage fs = ti.files();
        int idx = locateFileIndex(ti, fileHint, taskBase(t));
        if (idx < 0) return;
        try {
            // 单文件开启整种子顺序下载；多文件关闭，改由 piece 优先级控制。
            if (fs.numFiles() <= 1) {
                // Single-file torrents get sequential mode on each call, as in refresh().
                h.setFlags(TorrentFlags.SEQUENTIAL_DOWNLOAD, TorrentFlags.SEQUENTIAL_DOWNLOAD);
            } else {
                // Multi-file torrents have sequential mode turned off so the piece priorities set
                // below decide order.
                h.unsetFlags(TorrentFlags.SEQUENTIAL_DOWNLOAD);
            }
        } catch (Throwable ignored) {}
        long fsize = fs.fileSize(idx);
        int pl = ti.pieceLength();
        if (fsize <= 0 || pl <= 0) return;
        long off = offset;
        if (off < 0) off = 0;
        // Offsets are clamped into [0, fsize-1], e.g. -5 becomes 0 and fsize+10 becomes fsize-1.
        if (off >= fsize) off = fsize - 1;
        // The window is at least 4 MiB; a larger lookAhead widens it.
        int wnd = Math.max(4 * 1024 * 1024, lookAhead);
        long end = off + wnd;
        // Window end is clamped to the file's last byte, so the window never covers pieces past
        // this file.
        if (end > fsize - 1) end = fsize - 1;
        long gOff0 = fs.fileOffset(idx) + off;
        long gOff1 = fs.fileOffset(idx) + end;
        // Example: file start 0, off 0, piece length 1 MiB, fsize 100 MiB gives end 4194304, p0 =
        // 0 and p1b = 4.
        int p0 = (int) (gOff0 / pl);
        int p1b = (int) (gOff1 / pl);
        // Index of the torrent's last piece, bounding both loops below.
        int last = ti.numPieces() - 1;
        // 窗口内 piece 设为最高优先级。
        int p1 = Math.min(p1b, last);
        // Continuing the example, pieces 0 to 4 get the highest priority.
        for (int p = p0; p <= p1; p++) {
            try { h.piecePriority(p, Priority.SEVEN); } catch (Throwable ignored) {}
        }
        // 窗口后 32 块设为次高优先级。
        int pmax = Math.min(last, p1 + 32);
        // Then pieces 5 to 36 get priority FOUR; piece priorities outside these ranges are not
        // changed.
        for (int p = p1 + 1; p <= pmax; p++) {
            try { h.piecePriority(p, Priority.FOUR); } catch (Throwable ignored) {}
        }
        // 最前 3 块依次设 1s/2s/3s deadline。
        int dl = 1000;
        // Deadlines go to at most three pieces from p0: in the example piece 0 gets 1000 ms, 1
        // gets 2000 ms, 2 gets 3000 ms.
        for (int p = p0, i = 0; p <= p1 && i < 3; p++, i++, dl += 1000) {
            try { h.setPieceDeadline(p, dl); } catch (Throwable ignored) {}
        }
        Log.i(TAG, "stream priority " + taskId + " file=" + idx + " offset=" + off + " pieces=" + p0 + "-" + p1);
    }

    // 定位 fileHint 对应的文件索引：按落盘路径匹配；单文件直接返回 0；否则取最大的文件。
    private int locateFileIndex(TorrentInfo ti, String fileHint, File saveDir) {
        // Resolves a file hint to a file index, or -1 only when the torrent lists no files.
        FileStorage fs = ti.files();
        int n = fs.numFiles();
        if (n <= 0) return -1;
        // A null hint becomes "", which skips path matching and goes to the fallback.
        String want = canonicalPath(fileHint);
        if (want.length() > 0) {
            for (int i = 0; i < n; i++) {
                String p = fs.filePath(i);
                if (p == null || p.length() == 0) continue;
                // Compares canonical absolute paths, so hints differing only in ".." segments or
                // separators still match.
                if (canonicalPath(new File(saveDir, p).getAbsolutePath()).equals(want)) return i;
            }
        }
        // With one file the hint doesn't matter; index 0 is returned even for a non-matching hint.
        if (n == 1) return 0;
        // Fallback picks the largest file; ties keep the lower index because the test is strictly
        // greater.
        int best = 0; long bestSize = -1;
        for (int i = 0; i < n; i++) {
            long s = fs.fileSize(i);
            if (s > bestSize) { bestSize = s; best = i; }
        }
        return best;
    }

    // 归一化路径用于比较：规范路径 + 统一分隔符。
    private static String canonicalPath(String p) {
        // Null maps to "", which callers treat as "no hint".
        if (p == null) return "";
        // Backslashes become slashes so paths compare alike; if canonicalization throws, only that
        // replacement is applied.
        try { return new File(p).getCanonicalPath().replace('\\', '/'); }
        catch (Throwable e) { return p.replace('\\', '/'); }
    }

    /* ------------------------------------------------------------------ */
    /* 任务快照持久化                                                     */

    private void loadTasks() {
        // A missing count key means no saved tasks; the list then stays empty.
        int n = sp.getInt("count", 0);
        for (int i = 0; i < n; i++) {
            P2PTask t = new P2PTask();
            t.type = sp.getString("type_" + i, "");
            t.source = sp.getString("src_" + i, "");
            t.name = sp.getString("name_" + i, "");
            t.hash = sp.getString("hash_" + i, "");
            t.tracker = sp.getString("tracker_" + i, "");
            t.savePath = sp.getString("dir_" + i, "");
            t.paused = sp.getBoolean("paused_" + i, false);
            t.finished = sp.getBoolean("fin_" + i, false);
            t.autoPaused = sp.getBoolean("autopause_" + i, false);
            t.pinned = sp.getBoolean("pinned_" + i, false);
            t.exportState = sp.getString("export_state_" + i, "");
            if ("pending".equals(t.exportState)) t.exportState = ""; // 进行中的导出不跨重启保留
            t.exportUri = sp.getString("export_uri_" + i, "");
            t.exportPath = sp.getString("export_path_" + i, "");
            t.exportDir = sp.getString("export_dir_" + i, "");
            t.exportError = sp.getString("export_error_" + i, "");
            // 无目录的非做种任务沿用私有根。
            if (!"seed".equals(t.type) && (t.savePath == null || t.savePath.length() == 0))
                t.savePath = legacyDir.getAbsolutePath();
            // 需有来源与 40 位 hash；torrent/做种任务还需 .torrent 文件仍存在。
            if (t.source.length() == 0 || t.hash.length() != 40) continue;
            // A torrent or seed task whose .torrent file is gone is dropped; the next persist()
            // then removes it from the snapshot.
            if (("torrent".equals(t.type) || "seed".equals(t.type)) && !new File(t.source).isFile()) continue;
            // Surviving tasks keep their order; persist() later renumbers indices, so skipped
            // entries close up.
            tasks.add(t);
        }
        // Logs how many entries were saved versus kept after the checks above.
        Log.i(TAG, "loadTasks count=" + n + " valid=" + tasks.size());
    }

    /**
     * Public wrapper so callers outside the engine can force a save.
     */
    public synchronized void persistNow() { persist(); }

    private synchronized void persist() {
        // clear() wipes every key first, so entries beyond the new count from a longer earlier
        // list don't linger.
        SharedPreferences.Editor e = sp.edit().clear();
        int n = tasks.size();
        // count bounds the indexed keys; loadTasks() and hasUnfinishedTasks() read exactly this
        // many.
        e.putInt("count", n);
        for (int i = 0; i < n; i++) {
            P2PTask t = tasks.get(i);
            e.putString("type_" + i, t.type);
            e.putString("src_" + i, t.source);
            e.putString("name_" + i, t.name);
            e.putString("hash_" + i, t.hash);
            e.putString("tracker_" + i, t.tracker == null ? "" : t.tracker);
            e.putString("dir_" + i, t.savePath == null ? "" : t.savePath);
            e.putBoolean("paused_" + i, t.paused);
            e.putBoolean("fin_" + i, t.finished);
            e.putBoolean("autopause_" + i, t.autoPaused);
            e.putBoolean("pinned_" + i, t.pinned);
            e.putString("export_state_" + i, t.exportState == null ? "" : t.exportState);
            e.putString("export_uri_" + i, t.exportUri == null ? "" : t.exportUri);
            e.putString("export_path_" + i, t.exportPath == null ? "" : t.exportPath);
            e.putString("export_dir_" + i, t.exportDir == null ? "" : t.exportDir);
            e.putString("export_error_" + i, t.exportError == null ? "" : t.exportError);
        }
        // commit() writes synchronously, so the snapshot is on disk when persist() returns, at the
        // cost of blocking the calling thread.
        e.commit();
        Log.i(TAG, "persist tasks=" + n);
    }

    /* ------------------------------------------------------------------ */
    /* 磁链解析                                                           */

    // 取 info_hash(btih) 为 40 位小写 hex：兼容 hex 与 base32 两种编码，否则返回空串。
    public static String btih(String magnet) {
        // Searching is case-insensitive for the "urn:btih:" prefix; the hash is then cut from the
        // same positions in the original string.
        String lower = magnet.toLowerCase(Locale.US);
        int i = lower.indexOf("urn:btih:");
        if (i < 0) return "";
        i += "urn:btih:".length();
        int j = i;
        while (j < magnet.length() && magnet.charAt(j) != '&' && magnet.charAt(j) != '#') j++;
        // The hash ends at the next '&' or '#', or at the string end.
        String h = magnet.substring(i, j).trim();
        // A 40-character value is taken as hex and only lowercased, without checking that its
        // characters are hex digits.
        if (h.length() == 40) return h.toLowerCase(Locale.US);
        // A 32-character value is base32: 32 × 5 = 160 bits, the same as 40 hex digits.
        if (h.length() == 32) return base32ToHex(h);
        return "";
    }

    // 取显示名 dn。
    public static String dn(String magnet) {
        // Takes the first "dn=" in the string; a magnet without it yields "" and callers use their
        // fallback name.
        int i = magnet.indexOf("dn=");
        if (i < 0) return "";
        i += 3;
        int j = i;
        while (j < magnet.length() && magnet.charAt(j) != '&' && magnet.charAt(j) != '#') j++;
        // URL-decodes the value, e.g. "My+File%20A" becomes "My File A".
        try { return URLDecoder.decode(magnet.substring(i, j), "UTF-8"); }
        catch (UnsupportedEncodingException e) { return magnet.substring(i, j); }
    }

    // base32(A-Z2-7，不区分大小写，不填充) → hex 小写。
    private static String base32ToHex(String s) {
        // Standard base32 alphabet; each character's index is its 5-bit value.
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        StringBuilder bits = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            // Uppercasing lets lowercase input decode; any character outside the alphabet makes
            // the result "".
            int v = chars.indexOf(Character.toUpperCase(s.charAt(i)));
            if (v < 0) return "";
            // Each value is left-padded to 5 bits, e.g. 3 becomes "00011".
            String b = Integer.toBinaryString(v);
            while (b.length() < 5) b = "0" + b;
            bits.append(b);
        }
        StringBuilder hex = new StringBuilder();
        // Reads 4 bits at a time into one hex digit; 160 bits give exactly 40 digits, and leftover
        // bits under 4 are dropped.
        for (int i = 0; i + 4 <= bits.length(); i += 4) {
            hex.append(Integer.toHexString(Integer.parseInt(bits.substring(i, i + 4), 2)));
        }
        return hex.toString().toLowerCase(Locale.US);
    }
}
