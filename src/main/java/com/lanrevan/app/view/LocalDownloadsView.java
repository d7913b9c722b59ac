/*
 * Shows the download screen: a header with the device code and speed tier, a status line, retry
 * and external-downloader buttons for when the engine fails, and a list of P2P tasks drawn by
 * TaskAdapter. While the screen is visible, a one-second tick on the main looper checks for a
 * switch to a metered network and calls refreshAsync. refreshAsync reads tasks on the single io
 * thread, finds finished files and streamable videos, and posts a snapshot to the adapter. Quota
 * checks, adding magnets or torrents, deleting, copying content and setting up streams also run on
 * io and post their result back through the main handler. The p2p field is filled lazily from
 * P2P.get, and refreshAsync does nothing until it is set.
 */
package com.lanrevan.app.view;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanrevan.app.DownloadFileProvider;
import com.lanrevan.app.MainActivity;
import com.lanrevan.app.Screen;
import com.lanrevan.app.ad.AdGate;
import com.lanrevan.app.data.Api;
import com.lanrevan.app.data.DownloadQuota;
import com.lanrevan.app.data.ExportPolicy;
import com.lanrevan.app.data.MediaKind;
import com.lanrevan.app.data.MeteredGuard;
import com.lanrevan.app.data.Models;
import com.lanrevan.app.data.OfflineQuota;
import com.lanrevan.app.data.P2P;
import com.lanrevan.app.data.PublicStorage;
import com.lanrevan.app.data.Session;
import com.lanrevan.app.i18n.I18n;
import com.lanrevan.app.stream.MediaStreamHub;
import com.lanrevan.app.stream.MediaStreamService;
import com.lanrevan.app.ui.Ui;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 下载页。顶部显示机器码和会员速度，列表显示下载器里的全部任务。
 * 完成的任务提供播放、分享、打开文件夹、私密分享、邮件发送和删除；
 * 未完成的任务提供暂停、继续、边下边播和删除。
 */
public class LocalDownloadsView extends Screen {
    /**
     * Log tag for the play, share, folder, private-share and email paths, so a failed intent can
     * be traced from logcat.
     */
    private static final String TAG = "FileOps";
    private final ListView listView;
    private final TaskAdapter adapter;
    /**
     * A single worker thread, so queued jobs run one at a time in submit order. fileCache is a
     * plain HashMap because only jobs on this thread touch it. startUnfinishedStream relies on the
     * same ordering so that resume finishes before the stream is probed.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The tick runs on its own Handler, so onHide can call removeCallbacks(tick) without dropping
     * result posts queued on main or the delayed refresh queued on refresher.
     */
    private final Handler ticker = new Handler(Looper.getMainLooper());
    /** 重启引擎后延迟刷新用的处理器。 */
    private final Handler refresher = new Handler(Looper.getMainLooper());
    /**
     * Task count, active count and total speed, rewritten after each successful refresh.
     */
    private final TextView headSub = Ui.text(act, I18n.tr("dl_head_sub_empty"), 11f, 0xE6FFFFFF, false);
    private final TextView speedNote = Ui.text(act, "", 11f, Ui.ORANGE, false);
    private final TextView status = Ui.text(act, "", 13f, Ui.HINT, false);
    /** 引擎不可用时显示的操作入口。 */
    private final LinearLayout engineActions = Ui.horizontal(act);
    /**
     * Written from both the main thread and io (onShow, button handlers, materializeContent), so
     * it is volatile so each thread sees the instance once it is set.
     */
    private volatile P2P p2p;
    /**
     * Read and written only on the main thread. Posted refresh results check it and are dropped
     * after onHide.
     */
    private boolean visible;
    /**
     * Lets only one refresh job wait or run at a time. It is cleared on main when results arrive,
     * or on io when the refresh throws, so a later tick can start another.
     */
    private volatile boolean refreshing;
    /**
     * True while the metered-network dialog is open. It stops the one-second tick from stacking a
     * second dialog.
     */
    private boolean meteredAsking;
    /** 缓存已经完成的文件，避免每次刷新都重新寻找文件。 */
    private final Map<String, Entry> fileCache = new HashMap<>();
    /**
     * Reposts itself after each run and stops once visible is false. onShow clears any pending
     * copy before posting it again, so at most one chain runs.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!visible) return;
            maybeMeteredTransition();
            refreshAsync();
            ticker.postDelayed(this, 1000);
        }
    };

    /** 轻量记录的播放、分享和打开文件夹入口。 */
    private static final class Entry {
        final File file;     // 本地文件
        final Uri uri;       // 系统公共目录文件的 content Uri
        /**
         * Either an absolute directory, or a path relative to external storage taken from the
         * task's export dir. openEntryFolder picks how to open the folder from this.
         */
        final String dirHint;
        final String displayName;

        /**
         * Null hint and name become "", so callers can call length() and startsWith() without null
         * checks.
         */
        Entry(File file, Uri uri, String dirHint, String displayName) {
            this.file = file;
            this.uri = uri;
            this.dirHint = dirHint == null ? "" : dirHint;
            this.displayName = displayName == null ? "" : displayName;
        }

        /**
         * && binds tighter than ||, so this is true for a non-empty regular file, or for any
         * non-null content Uri. A Uri entry is not re-checked here; resolveExported and
         * resolveTaskEntry check that it still opens.
         */
        boolean usable() {
            return file != null && file.isFile() && file.length() > 0
                    || uri != null;
        }
    }

    /**
     * The list and adapter are created here, before build() runs, so the final fields are set when
     * build adds them to the layout.
     */
    public LocalDownloadsView(MainActivity activity) {
        super(activity);
        listView = new ListView(activity);
        adapter = new TaskAdapter(activity);
    }

    /**
     * Builds a column: gradient header (title plus engine-switch, private-share and add buttons,
     * then headSub), the speed note, the centred status text, the engine-action row (hidden at
     * first) and the list, which takes the remaining height.
     */
    @Override protected void build() {
        LinearLayout col = Ui.vertical(act);
        col.setBackgroundColor(Ui.BG);

        LinearLayout head = Ui.vertical(act);
        head.setBackground(Ui.gradient(0xFF1677FF, 0xFF4FACFE));
        head.setPadding(Ui.dp(act, 20), Ui.dp(act, 16), Ui.dp(act, 20), Ui.dp(act, 14));
        LinearLayout headRow = Ui.horizontal(act);
        TextView title = Ui.text(act, I18n.tr("dl_title"), 20f, 0xFFFFFFFF, true);
        title.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView add = Ui.text(act, I18n.tr("dl_add"), 12f, 0xFFFFFFFF, true);
        add.setPadding(Ui.dp(act, 10), Ui.dp(act, 5), Ui.dp(act, 10), Ui.dp(act, 5));
        add.setBackground(Ui.strokeRound(0x33FFFFFF, 0xCCFFFFFF, 14, 1));
        LinearLayout.LayoutParams addLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        addLp.leftMargin = Ui.dp(act, 8);
        add.setLayoutParams(addLp);
        add.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { showAddDialog(); }
        });
        // 换下载器入口（会员款）
        TextView switchEngine = Ui.text(act, I18n.tr("dl_switch_engine"), 12f, 0xFFFFFFFF, true);
        switchEngine.setPadding(Ui.dp(act, 10), Ui.dp(act, 5), Ui.dp(act, 10), Ui.dp(act, 5));
        switchEngine.setBackground(Ui.strokeRound(0x33FFFFFF, 0xCCFFFFFF, 14, 1));
        LinearLayout.LayoutParams switchLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        switchLp.leftMargin = Ui.dp(act, 8);
        switchEngine.setLayoutParams(switchLp);
        switchEngine.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { showEngineSwitch(); }
        });
        TextView privateShare = Ui.text(act, I18n.tr("dl_private_share"), 12f, 0xFFFFFFFF, true);
        privateShare.setPadding(Ui.dp(act, 10), Ui.dp(act, 5), Ui.dp(act, 10), Ui.dp(act, 5));
        privateShare.setBackground(Ui.strokeRound(0x33FFFFFF, 0xCCFFFFFF, 14, 1));
        LinearLayout.LayoutParams privateShareLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        privateShareLp.leftMargin = Ui.dp(act, 8);
        privateShare.setLayoutParams(privateShareLp);
        privateShare.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { act.openPrivateShare(); }
        });
        headRow.addView(title);
        headRow.addView(switchEngine);
        headRow.addView(privateShare);
        headRow.addView(add);
        head.addView(headRow);
        headSub.setPadding(0, Ui.dp(act, 5), 0, 0);
        head.addView(headSub);
        col.addView(head);

        speedNote.setPadding(Ui.dp(act, 16), Ui.dp(act, 8), Ui.dp(act, 16), Ui.dp(act, 8));
        speedNote.setBackgroundColor(0xFFFFF7E6);
        col.addView(speedNote);

        status.setGravity(Gravity.CENTER);
        status.setPadding(Ui.dp(act, 24), Ui.dp(act, 60), Ui.dp(act, 24), Ui.dp(act, 16));
        col.addView(status);

        // 引擎不可用时可以重试或交给外部下载器
        engineActions.setGravity(Gravity.CENTER);
        engineActions.setPadding(Ui.dp(act, 16), 0, Ui.dp(act, 16), Ui.dp(act, 16));
        TextView retry = Ui.smallButton(act, I18n.tr("dl_retry_engine"), Ui.PRIMARY, 0xFFFFFFFF);
        retry.setPadding(Ui.dp(act, 18), Ui.dp(act, 8), Ui.dp(act, 18), Ui.dp(act, 8));
        retry.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The retry button can be pressed before onShow's io job has set p2p, so it gets
                // the instance here.
                if (p2p == null) p2p = P2P.get(act);
                p2p.retryEngine();
                Ui.toast(act, I18n.tr("dl_restarting_engine"));
                // The list is refreshed 1200 ms later, not at once, so the engine has time to
                // restart before engineOk is read again.
                refresher.postDelayed(new Runnable() {
                    @Override public void run() { refreshAsync(); }
                }, 1200);
            }
        });
        TextView external = Ui.smallButton(act, I18n.tr("dl_open_external"), 0xFFF2F3F5, Ui.SUB);
        LinearLayout.LayoutParams externalLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        externalLp.leftMargin = Ui.dp(act, 8);
        external.setLayoutParams(externalLp);
        external.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { openExternalMagnet(); }
        });
        engineActions.addView(retry);
        engineActions.addView(external);
        // Hidden until a refresh reports that the engine is unavailable. A refresh that finds the
        // engine working hides it again.
        engineActions.setVisibility(View.GONE);
        col.addView(engineActions);

        // A transparent divider with an 8 dp height works as a gap between the rounded cards.
        listView.setDivider(new android.graphics.drawable.ColorDrawable(0x00000000));
        listView.setDividerHeight(Ui.dp(act, 8));
        listView.setPadding(Ui.dp(act, 14), Ui.dp(act, 10), Ui.dp(act, 14), Ui.dp(act, 14));
        // Cards can scroll into the padding instead of being cut off at its edge.
        listView.setClipToPadding(false);
        listView.setAdapter(adapter);
        // A height of 0 with weight 1 makes the list fill whatever the header, note, status and
        // action row leave.
        col.addView(listView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(col, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override public void onShow() {
        // Set before any refresh is posted, so results coming back right away are not dropped by
        // the visibility check.
        visible = true;
        updateNote();
        maybeShowBatteryHint();
        // P2P.get runs on io here, and the first refresh is queued from the same job. refreshAsync
        // returns early while p2p is still null.
        io.execute(new Runnable() {
            @Override public void run() {
                if (p2p == null) p2p = P2P.get(act);
                refreshAsync();
            }
        });
        // Clears a pending tick first, so calling onShow twice without onHide still leaves one 800
        // ms start and a single one-second chain.
        ticker.removeCallbacks(tick);
        ticker.postDelayed(tick, 800);
    }

    @Override public void onHide() {
        visible = false;
        ticker.removeCallbacks(tick);
    }

    /** 没有换引擎权限时引导开通会员，否则提示。 */
    private void showEngineSwitch() {
        // Members without the engine-switch flag get a dialog that can open the membership tab.
        // Those with it only get a toast.
        if (!Session.member().switchEngine) {
            new AlertDialog.Builder(act)
                    .setTitle(I18n.tr("dl_engine_switch_title"))
                    .setMessage(I18n.tr("dl_engine_switch_vip_msg"))
                    .setPositiveButton(I18n.tr("dl_go_vip"), new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) {
                            act.showTab(2);
                        }
                    })
                    .setNegativeButton(I18n.tr("dl_cancel"), null).show();
            return;
        }
        Ui.toast(act, I18n.tr("dl_engine_vip_toast"));
    }

    /** 刷新页面顶部显示的机器码和会员速度。 */
    private void updateNote() {
        int mbps = Session.effectiveSpeedLimit();
        Models.MemberInfo mi = Session.member();
        String code = Session.deviceCode();
        // Long codes are cut for display: a 16-character code shows its first 8 characters
        // followed by "...". A code of 12 characters or fewer is shown whole.
        if (code.length() > 12) code = code.substring(0, 8) + "...";
        speedNote.setText(I18n.tr("dl_machine_note", code, mi.title(), mi.tierLabelText(), Session.speedLimitText(mbps)));
    }

    /** 仅提醒一次用户关闭电池优化，避免网络下载被系统冻结。 */
    private void maybeShowBatteryHint() {
        // 提醒只出现一次；有待提醒标记时再提醒一次。
        SharedPreferences sp = act.getSharedPreferences("lanrevan", Context.MODE_PRIVATE);
        // The pending flag, set elsewhere, forces one more reminder even after the first has been
        // shown.
        boolean pending = sp.getBoolean("p2p_battery_hint_pending", false);
        // Returns without a dialog only when a reminder was already shown and none is pending.
        if (sp.getBoolean("p2p_battery_hint_shown", false) && !pending) return;
        try {
            PowerManager pm = (PowerManager) act.getSystemService(Context.POWER_SERVICE);
            // If the app is already exempt from battery optimisation and no reminder is pending,
            // the hint is marked shown and no dialog appears. If a reminder is pending, the dialog
            // is shown even when the app is exempt.
            if (pm != null && pm.isIgnoringBatteryOptimizations(act.getPackageName()) && !pending) {
                // 用户已经加入白名单，处理完成。
                sp.edit().putBoolean("p2p_battery_hint_shown", true).apply();
                return;
            }
        } catch (Throwable ignored) { /* 无法检测时仍给一次提示 */ }
        // Both flags are saved before the dialog opens, so dismissing it, or leaving the screen,
        // still counts as the one reminder.
        sp.edit().putBoolean("p2p_battery_hint_shown", true)
                .putBoolean("p2p_battery_hint_pending", false).apply();
        new AlertDialog.Builder(act)
                .setTitle(I18n.tr("dl_battery_title"))
                .setMessage(I18n.tr("dl_battery_msg"))
                .setPositiveButton(I18n.tr("dl_go_settings"), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        try {
                            // Opens this app's details page in system settings. A device without
                            // that screen gets a toast instead.
                            Intent i = new Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:" + act.getPackageName()));
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            act.startActivity(i);
                        } catch (Throwable e) {
                            Ui.toast(act, I18n.tr("dl_allow_autostart"));
                        }
                    }
                })
                .setNegativeButton(I18n.tr("dl_got_it"), null).show();
    }

    /**
     * 确认下载目录可以访问。系统版本不同，授权入口也不同。
     * 拒绝后退回应用私有目录继续。
     */
    private void ensurePublicStorage(final Runnable next) {
        // When public storage is already writable, next runs at once with no dialog.
        if (PublicStorage.canWritePublic(act)) {
            next.run();
            return;
        }
        // API 30 and later need the all-files access screen. Older versions use the runtime
        // storage permission request in MainActivity.
        boolean needAllFiles = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
        String msg = needAllFiles
                ? I18n.tr("dl_storage_msg_all_files")
                : I18n.tr("dl_storage_msg_legacy");
        AlertDialog.Builder b = new AlertDialog.Builder(act)
                .setTitle(I18n.tr("dl_storage_title"))
                .setMessage(msg);
        b.setPositiveButton(I18n.tr(needAllFiles ? "dl_grant_permission" : "dl_allow"), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface d, int w) {
                if (needAllFiles) {
                    openAllFilesAccessSettings(next);
                } else {
                    act.requestStoragePermission(next);
                }
            }
        }).setNegativeButton(I18n.tr("dl_use_private"), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface d, int w) {
                Ui.toast(act, I18n.tr("dl_private_dir_toast"));
                next.run();
            }
        }).setNeutralButton(I18n.tr("dl_cancel"), null).show();
    }

    /** Android 11+ 需要由用户在系统设置里打开所有文件访问权限。 */
    private void openAllFilesAccessSettings(Runnable next) {
        // Tries the app-specific all-files access screen, then the general list. If either opens,
        // next is not run here and the toast asks the user to retry after granting. Only when both
        // fail does the flow continue with next.
        try {
            Intent i = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + act.getPackageName()));
            act.startActivity(i);
            Ui.toast(act, I18n.tr("dl_granted_retry"));
        } catch (Throwable e) {
            try {
                act.startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
                Ui.toast(act, I18n.tr("dl_granted_retry"));
            } catch (Throwable e2) {
                Ui.toast(act, I18n.tr("dl_open_settings_failed"));
                next.run();
            }
        }
    }

    // 删除任务和文件

    private void deleteTaskWithFiles(final P2P.Task t) {
        // A null task is ignored. p2p is filled here because deleteTargets reads it on io.
        if (t == null) return;
        if (p2p == null) p2p = P2P.get(act);
        io.execute(new Runnable() {
            @Override public void run() {
                // Targets are gathered before the task is removed, while the engine can still
                // report the task's base directory.
                final List<File> targets = deleteTargets(t);
                long size = 0;
                // Sizes are added up before anything is deleted, so the toast can report the space
                // freed.
                for (File f : targets) size += sizeOf(f);
                Uri exported = null;
                String exportUriText = t.exportUri == null ? "" : t.exportUri;
                // Only an export recorded as a content: Uri is deleted through the
                // ContentResolver, and its size comes from the provider's SIZE column.
                if (exportUriText.startsWith("content:")) {
                    try {
                        exported = Uri.parse(exportUriText);
                        size += contentSize(exported);
                    } catch (Throwable ignored) { }
                }
                // 先移除任务，稍等后再删除对应文件。
                P2P.get(act).remove(t);
                // The sleep runs on the io thread, so any other queued job waits behind this
                // deletion for at least 600 ms.
                try { Thread.sleep(600); } catch (InterruptedException ignored) { }
                // Turns false if any target, or the content Uri, could not be removed. The toast
                // then reports a partial failure.
                boolean all = true;
                for (File f : targets) if (!deleteTree(f)) all = false;
                if (exported != null) {
                    try {
                        act.getContentResolver().delete(exported, null, null);
                    } catch (Throwable e) { all = false; }
                }
                final boolean deleted = all;
                final long freed = size;
                // The quota is released whether or not every file was deleted.
                DownloadQuota.releaseAsync(act, t.hash);
                main.post(new Runnable() {
                    @Override public void run() {
                        // Three outcomes: partial failure; success with the size freed, when more
                        // than zero bytes were counted; or a plain "deleted", for example when
                        // nothing was found on disk.
                        Ui.toast(act, !deleted ? I18n.tr("dl_delete_partial_failed")
                                : (freed > 0 ? I18n.tr("dl_deleted_freed", Ui.fmtSize(freed)) : I18n.tr("dl_deleted")));
                        refreshAsync();
                    }
                });
            }
        });
    }

    /**
     * 收集任务名和导出路径对应的文件或目录，
     * 只保留位于允许目录下的目标。
     */
    private List<File> deleteTargets(P2P.Task t) {
        // Candidates are the task name under the engine base, under the private root and under the
        // public root, then the export dir and the export path. A relative dir or path is resolved
        // against the public root, so an export dir "Movies" becomes publicRoot/Movies.
        ArrayList<File> out = new ArrayList<>();
        String name = t.name == null ? "" : t.name.trim();
        if (name.length() > 0) {
            // Without a p2p instance the engine base is skipped, and only the storage roots and
            // export locations are checked.
            File p2pRoot = p2p == null ? null : p2p.taskBase(t);
            addDeleteTarget(out, p2pRoot == null ? null : new File(p2pRoot, name), t);
            addDeleteTarget(out, new File(PublicStorage.privateRoot(act), name), t);
            addDeleteTarget(out, new File(PublicStorage.publicRoot(), name), t);
        }
        String exportDir = t.exportDir == null ? "" : t.exportDir.trim();
        if (exportDir.length() > 0) {
            File dir = new File(exportDir);
            if (!dir.isAbsolute()) dir = new File(PublicStorage.publicRoot(), exportDir);
            addDeleteTarget(out, dir, t);
        }
        String exportPath = t.exportPath == null ? "" : t.exportPath.trim();
        if (exportPath.length() > 0) {
            File path = new File(exportPath);
            if (!path.isAbsolute()) path = new File(PublicStorage.publicRoot(), exportPath);
            addDeleteTarget(out, path, t);
        }
        return out;
    }

    private void addDeleteTarget(List<File> out, File f, P2P.Task t) {
        if (f == null) return;
        String lastSegment = f.getName();
        // Rejects files whose last segment is empty, "." or "..", so a path like "x/.." is never
        // added.
        if (lastSegment.length() == 0 || ".".equals(lastSegment) || "..".equals(lastSegment)) return;
        if (!f.exists()) return;
        File p2pRoot = p2p == null ? null : p2p.taskBase(t);
        // A target is kept only if its canonical path lies inside the public root, the private
        // root or the task's engine base. A path outside all three is skipped.
        boolean allowed = under(f, PublicStorage.publicRoot())
                || under(f, PublicStorage.privateRoot(act))
                || under(f, p2pRoot);
        if (!allowed) return;
        String canonical = PublicStorage.canonical(f);
        // The same file can be reached both by task name and by export path. Comparing canonical
        // paths adds it only once.
        for (File d : out) {
            if (canonical.equals(PublicStorage.canonical(d))) return;
        }
        out.add(f);
    }

    /**
     * Matches only the root itself or a path below root plus a separator, so "/a/bc" does not
     * count as under "/a/b".
     */
    private static boolean under(File file, File root) {
        if (file == null || root == null) return false;
        String f = PublicStorage.canonical(file);
        String r = PublicStorage.canonical(root);
        return f.equals(r) || f.startsWith(r + File.separator);
    }

    /**
     * Recursive byte count. A missing path, or a directory whose listing fails, counts as 0.
     */
    private static long sizeOf(File f) {
        if (f == null || !f.exists()) return 0;
        if (f.isFile()) return f.length();
        File[] kids = f.listFiles();
        if (kids == null) return 0;
        long s = 0;
        for (File k : kids) s += sizeOf(k);
        return s;
    }

    /**
     * Children are removed first, because File.delete fails on a non-empty directory. A child that
     * fails leaves the parent non-empty, so the failure shows up as a false result for the parent.
     */
    private static boolean deleteTree(File f) {
        if (f == null || !f.exists()) return true; // 本来就不存在，视为成功
        if (f.isDirectory()) {
            File[] kids = f.listFiles();
            if (kids != null) for (File k : kids) deleteTree(k);
        }
        // Returns false only when delete failed and the file is still there. A file that vanished
        // in the meantime counts as success.
        if (!f.delete() && f.exists()) return false;
        return true;
    }

    /**
     * Size reported by the provider's SIZE column for the Uri. A failed query, or a query with no
     * row, gives 0, so the freed total only ever leaves this out.
     */
    private long contentSize(Uri uri) {
        Cursor c = null;
        try {
            c = act.getContentResolver().query(uri,
                    new String[]{ OpenableColumns.SIZE }, null, null, null);
            if (c != null && c.moveToFirst()) return c.getLong(0);
        } catch (Throwable ignored) { } finally {
            if (c != null) c.close();
        }
        return 0;
    }

    // 查询下载进度

    private synchronized void refreshAsync() {
        if (refreshing || p2p == null) return;
        refreshing = true;
        io.execute(new Runnable() {
            @Override public void run() {
                try {
                    // Takes one task list, and each step below, including the UI post, uses that
                    // same list.
                    final List<P2P.Task> list = p2p.tasks();
                    for (P2P.Task t : list) {
                        // Releases quota for each finished task on every refresh, then retries
                        // releases still waiting.
                        if (t.finished) DownloadQuota.releaseAsync(act, t.hash);
                    }
                    DownloadQuota.retryPendingAsync(act);
                    final boolean engineOk = p2p.engineOk();
                    final String engineErr = p2p.engineError();
                    // Both maps use keyOf. A finished task whose file cannot be found still gets
                    // an entry with a null value, which the adapter treats as a missing file.
                    final Map<String, Entry> files = new HashMap<>();  // hash -> 已完成文件
                    final Map<String, File> streamFiles = new HashMap<>(); // hash -> 可边下边播文件
                    for (P2P.Task t : list) {
                        if (t.finished) {
                            files.put(keyOf(t), resolveTaskEntry(t));
                        } else {
                            // For an unfinished task, the video found now decides whether the card
                            // shows a stream button.
                            File f = findTaskVideo(p2p.taskBase(t), t);
                            if (f != null) streamFiles.put(keyOf(t), f);
                        }
                    }
                    // Worked out on io, so the adapter can say "file missing" or "storage
                    // unreadable" without checking storage itself.
                    final String missingHint = storageReadable()
                            ? I18n.tr("dl_file_missing") : I18n.tr("dl_storage_unreadable");
                    main.post(new Runnable() {
                        @Override public void run() {
                            // Cleared before the visibility check, so a refresh that finishes
                            // while the screen is hidden does not block later refreshes.
                            refreshing = false;
                            if (!visible) return;
                            // Engine down: the list is hidden and the status shows the error, plus
                            // the log path when the engine reports one. The engine-action row is
                            // shown.
                            if (!engineOk) {
                                listView.setVisibility(View.GONE);
                                status.setVisibility(View.VISIBLE);
                                String log = p2p.engineLogPath();
                                status.setText(I18n.tr("dl_engine_unavailable_detail", engineErr)
                                        + (log.length() > 0 ? I18n.tr("dl_engine_log", log) : ""));
                                engineActions.setVisibility(View.VISIBLE);
                                return;
                            }
                            engineActions.setVisibility(View.GONE);
                            listView.setVisibility(View.VISIBLE);
                            adapter.setAll(list, files, streamFiles, missingHint);
                            // Total speed adds up every task. Active counts only tasks that are
                            // neither finished nor paused.
                            long totalSpeed = 0;
                            int active = 0;
                            for (P2P.Task t : list) {
                                totalSpeed += t.speed;
                                if (!t.finished && !t.paused) active++;
                            }
                            headSub.setText(I18n.tr("dl_head_sub", list.size(), active, Ui.fmtSpeed(totalSpeed)));
                            if (list.isEmpty()) {
                                status.setVisibility(View.VISIBLE);
                                status.setText(I18n.tr("dl_empty_state"));
                            } else {
                                status.setVisibility(View.GONE);
                            }
                            updateNote();
                        }
                    });
                } catch (Throwable e) {
                    // The failure path clears the flag on the io thread itself, because no success
                    // post will run.
                    refreshing = false;
                    // Falls back to the exception's toString when it has no message.
                    final String msg = e.getMessage() == null ? String.valueOf(e) : e.getMessage();
                    main.post(new Runnable() {
                        @Override public void run() {
                            if (!visible) return;
                            status.setVisibility(View.VISIBLE);
                            status.setText(I18n.tr("dl_refresh_failed", msg));
                        }
                    });
                }
            }
        });
    }

    /** 下载中切到流量网络时询问是否继续。继续后本次会话不再重复询问。 */
    private void maybeMeteredTransition() {
        // Continues only when MeteredGuard reports a switch and no dialog is already open.
        if (!MeteredGuard.pollTransition(act) || meteredAsking) return;
        if (p2p == null) p2p = P2P.get(act);
        // With no active download there is nothing to pause, so no dialog is shown.
        if (!p2p.hasActive()) return;
        meteredAsking = true;
        new AlertDialog.Builder(act)
                .setTitle(I18n.tr("dl_metered_title"))
                .setMessage(I18n.tr("dl_metered_msg"))
                .setPositiveButton(I18n.tr("dl_continue_download"), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        meteredAsking = false;
                        MeteredGuard.allowSession();
                    }
                })
                .setNegativeButton(I18n.tr("dl_pause_all"), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        meteredAsking = false;
                        p2p.pauseAllActive();
                        Ui.toast(act, I18n.tr("dl_paused_all_toast"));
                        refreshAsync();
                    }
                })
                .setCancelable(false).show();
    }

    // 添加下载任务

    /**
     * 把剪贴板里的磁力链交给外部下载器
     */
    private void openExternalMagnet() {
        // Reads the first clipboard item as trimmed text. The "magnet:" prefix check ignores case,
        // and an unreadable clipboard counts as having no magnet.
        String magnet = "";
        try {
            ClipboardManager cm = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm != null && cm.hasPrimaryClip()) {
                ClipData cd = cm.getPrimaryClip();
                if (cd != null && cd.getItemCount() > 0) {
                    CharSequence cs = cd.getItemAt(0).coerceToText(act);
                    if (cs != null) magnet = cs.toString().trim();
                }
            }
        } catch (Exception ignored) { }
        if (!magnet.toLowerCase().startsWith("magnet:")) {
            Ui.toast(act, I18n.tr("dl_no_magnet_clipboard"));
            return;
        }
        final String m = magnet;
        // The magnet is passed on only through AdGate.guard's callback.
        MemberPopup.checkCold(act);
        AdGate.guard(act, new Runnable() {
            @Override public void run() { openExternalMagnetNow(m); }
        });
    }

    private void openExternalMagnetNow(final String magnet) {
        Ui.toast(act, I18n.tr("dl_checking_quota"));
        io.execute(new Runnable() {
            @Override public void run() {
                String gid = "";
                try {
                    // Quota is authorized on io before the intent is sent. The gid stays "" when
                    // authorize returns null or has no gid.
                    JSONObject auth = DownloadQuota.authorize(act, magnet, "");
                    if (auth != null) gid = auth.optString("gid", "");
                    MemberPopup.handleResponse(act, auth);
                    // Binds the btih taken from the magnet to the gid from authorization.
                    DownloadQuota.bind(act, P2P.btih(magnet), gid);
                    main.post(new Runnable() {
                        @Override public void run() {
                            openExternalIntent(magnet);
                        }
                    });
                } catch (Api.ApiException e) {
                    main.post(new Runnable() {
                        @Override public void run() { QuotaUi.handle(act, e); }
                    });
                } catch (Exception e) {
                    main.post(new Runnable() {
                        @Override public void run() {
                            Ui.toast(act, e.getMessage() == null ? I18n.tr("dl_open_failed") : e.getMessage());
                        }
                    });
                }
            }
        });
    }

    private void openExternalIntent(String magnet) {
        try {
            // The magnet itself is the intent data. Any app that handles that scheme may take it,
            // and with none installed a toast is shown.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(magnet));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            act.startActivity(i);
        } catch (Throwable e) {
            Ui.toast(act, I18n.tr("dl_no_external_downloader"));
        }
    }

    /**
     * The input is prefilled only when the clipboard text starts with "magnet:", ignoring case.
     * The text is put in untrimmed, and trimmed when the button is pressed.
     */
    private void showAddDialog() {
        final EditText input = new EditText(act);
        input.setHint("magnet:?xt=urn:btih:...");
        input.setTextSize(12f);
        input.setMinLines(3);
        // 剪贴板里有磁力就预填
        try {
            ClipboardManager cm = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm != null && cm.hasPrimaryClip()) {
                ClipData cd = cm.getPrimaryClip();
                if (cd != null && cd.getItemCount() > 0) {
                    CharSequence cs = cd.getItemAt(0).coerceToText(act);
                    if (cs != null && cs.toString().toLowerCase().startsWith("magnet:")) {
                        input.setText(cs.toString());
                    }
                }
            }
        } catch (Exception ignored) { }

        new AlertDialog.Builder(act)
                .setTitle(I18n.tr("dl_add_title"))
                .setMessage(I18n.tr("dl_add_message"))
                .setView(input)
                .setPositiveButton(I18n.tr("dl_start_download"), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        final String magnet = input.getText().toString().trim();
                        // An empty input gives a toast. The dialog still closes, because
                        // AlertDialog buttons dismiss it.
                        if (magnet.length() == 0) { Ui.toast(act, I18n.tr("dl_enter_magnet")); return; }
                        // Order for a magnet: storage check, then MemberPopup and AdGate, then
                        // addMagnet with its metered-network check.
                        ensurePublicStorage(new Runnable() {
                            @Override public void run() {
                                MemberPopup.checkCold(act);
                                AdGate.guard(act, new Runnable() {
                                    @Override public void run() { addMagnet(magnet); }
                                });
                            }
                        });
                    }
                })
                .setNegativeButton(I18n.tr("dl_pick_torrent"), new DialogInterface.OnClickListener() {
                    // Picking a torrent also goes through the storage check. The ad gate runs in
                    // pickTorrent, after a file has been chosen.
                    @Override public void onClick(DialogInterface d, int w) {
                        ensurePublicStorage(new Runnable() {
                            @Override public void run() { pickTorrent(); }
                        });
                    }
                })
                .setNeutralButton(I18n.tr("dl_cancel"), null)
                .show();
    }

    /** 移动数据下先确认，选择继续后本次添加不再重复提示。 */
    private void addMagnet(final String magnet) {
        // The key is the magnet's btih. allow(key) means the mobile-data prompt is not shown again
        // for the same torrent.
        final String key = P2P.btih(magnet);
        if (MeteredGuard.needsConfirm(act, key)) {
            new AlertDialog.Builder(act)
                    .setTitle(I18n.tr("dl_mobile_data_title"))
                    .setMessage(I18n.tr("dl_mobile_data_msg"))
                    .setPositiveButton(I18n.tr("dl_continue_download"), new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) {
                            MeteredGuard.allow(key);
                            addMagnetNow(magnet);
                        }
                    })
                    .setNegativeButton(I18n.tr("dl_cancel"), null).setCancelable(false).show();
            return;
        }
        addMagnetNow(magnet);
    }

    /**
     * Authorizes, adds the magnet, then binds the task hash to the gid. Any exception after
     * authorization gives the gid back, so quota is not held for a task that was never added.
     */
    private void addMagnetNow(final String magnet) {
        Ui.toast(act, I18n.tr("dl_checking_quota"));
        io.execute(new Runnable() {
            @Override public void run() {
                String gid = "";
                try {
                    JSONObject auth = DownloadQuota.authorize(act, magnet, null);
                    if (auth != null) gid = auth.optString("gid", "");
                    MemberPopup.handleResponse(act, auth);
                    final P2P.Task added = P2P.get(act).addMagnet(magnet, null);
                    DownloadQuota.bind(act, added.hash, gid);
                    main.post(new Runnable() {
                        @Override public void run() {
                            Ui.toast(act, I18n.tr("dl_added", added.name));
                            refreshAsync();
                        }
                    });
                } catch (Api.ApiException e) {
                    // The gid is "" when authorize itself threw, so nothing is released in that
                    // case.
                    if (gid.length() > 0) DownloadQuota.releaseGidAsync(act, gid);
                    main.post(new Runnable() {
                        @Override public void run() { QuotaUi.handle(act, e); }
                    });
                } catch (Exception e) {
                    if (gid.length() > 0) DownloadQuota.releaseGidAsync(act, gid);
                    main.post(new Runnable() {
                        @Override public void run() {
                            Ui.toast(act, e.getMessage() == null ? I18n.tr("dl_add_failed") : e.getMessage());
                        }
                    });
                }
            }
        });
    }

    /**
     * A null Uri, for example when picking was cancelled, ends the flow. A picked file passes the
     * ad gate before download starts.
     */
    private void pickTorrent() {
        act.pickTorrent(new MainActivity.TorrentPickCallback() {
            @Override public void onTorrentPicked(final Uri uri) {
                if (uri == null) return;
                MemberPopup.checkCold(act);
                AdGate.guard(act, new Runnable() {
                    @Override public void run() { startTorrentDownload(uri); }
                });
            }
        });
    }

    private void startTorrentDownload(final Uri uri) {
        // The key is "torrent:" plus the Uri string, so each picked file gets its own mobile-data
        // confirmation.
        final String key = "torrent:" + uri;
        if (MeteredGuard.needsConfirm(act, key)) {
            // 磁力和种子共用流量网络确认规则。
            new AlertDialog.Builder(act)
                    .setTitle(I18n.tr("dl_mobile_data_title"))
                    .setMessage(I18n.tr("dl_mobile_data_msg"))
                    .setPositiveButton(I18n.tr("dl_continue_download"), new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) {
                            MeteredGuard.allow(key);
                            startTorrentDownloadNow(uri);
                        }
                    })
                    .setNegativeButton(I18n.tr("dl_cancel"), null).setCancelable(false).show();
            return;
        }
        startTorrentDownloadNow(uri);
    }

    /**
     * Unlike magnets, the torrent is imported and added first. Its hash then builds a magnet for
     * quota authorization, and an ApiException removes the task again before QuotaUi handles it.
     */
    private void startTorrentDownloadNow(final Uri uri) {
        Ui.toast(act, I18n.tr("dl_reading_torrent"));
        io.execute(new Runnable() {
            @Override public void run() {
                InputStream in = null;
                try {
                    in = act.getContentResolver().openInputStream(uri);
                    if (in == null) throw new Exception(I18n.tr("dl_read_torrent_failed"));
                    // The Uri's last segment is used as the display name for the imported copy and
                    // may be null.
                    String displayName = uri.getLastPathSegment();
                    File torrent = P2P.get(act).importTorrent(in, displayName);
                    final P2P.Task added = P2P.get(act).addTorrent(torrent, null);
                    try {
                        String magnet = DownloadQuota.magnetForHash(added.hash, added.name);
                        JSONObject auth = DownloadQuota.authorize(act, magnet, added.name);
                        final String gid = auth == null ? "" : auth.optString("gid", "");
                        MemberPopup.handleResponse(act, auth);
                        DownloadQuota.bind(act, added.hash, gid);
                    } catch (Api.ApiException e) {
                        P2P.get(act).remove(added);
                        main.post(new Runnable() {
                            @Override public void run() {
                                QuotaUi.handle(act, e); refreshAsync();
                            }
                        });
                        return;
                    }
                    main.post(new Runnable() {
                        @Override public void run() {
                            Ui.toast(act, I18n.tr("dl_added", added.name));
                            refreshAsync();
                        }
                    });
                } catch (final Exception e) {
                    main.post(new Runnable() {
                        @Override public void run() {
                            Ui.toast(act, e.getMessage() == null ? I18n.tr("dl_add_failed") : e.getMessage());
                        }
                    });
                } finally {
                    // The input stream is closed whether the import worked or not.
                    if (in != null) {
                        try { in.close(); } catch (Exception ignored) { }
                    }
                }
            }
        });
    }

    /**
     * The hash when non-empty, otherwise "type|name". A task with no hash, type "seed" and name
     * "a.mp4" gets "seed|a.mp4", and one with both null gets "|".
     */
    private static String keyOf(P2P.Task t) {
        return t.hash != null && t.hash.length() > 0 ? t.hash : (t.type == null ? "" : t.type) + "|" + (t.name == null ? "" : t.name);
    }

    /**
     * Mounted, whether writable or read-only, counts as readable. If the state cannot be read it
     * is assumed readable, so the hint says "file missing".
     */
    private boolean storageReadable() {
        try {
            String state = Environment.getExternalStorageState();
            return Environment.MEDIA_MOUNTED.equals(state) ||
                    Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
        } catch (Throwable e) {
            return true;
        }
    }

    /**
     * Runs on io only, from refreshAsync. Exported locations are tried first, then a search under
     * the engine base. A miss is not cached, so the next refresh looks again.
     */
    private Entry resolveTaskEntry(P2P.Task task) {
        if (p2p == null) return null;
        String key = keyOf(task);
        Entry ready = fileCache.get(key);
        // A cached entry is reused only while usable() still holds and, for a content Uri, while it
        // still opens, so an export deleted outside the app is dropped.
        if (ready != null && ready.usable() && (ready.uri == null || contentExists(ready.uri))) return ready;
        fileCache.remove(key);
        Entry found = resolveExported(task);
        if (found == null) {
            File f = findTaskFile(p2p.taskBase(task), task);
            // The hint is the file's absolute parent directory, so openEntryFolder opens the local
            // folder.
            if (f != null) found = new Entry(f, null, f.getParentFile() == null ? "" : f.getParentFile().getAbsolutePath(), f.getName());
        }
        if (found != null) fileCache.put(key, found);
        return found;
    }

    private Entry resolveExported(P2P.Task task) {
        // Only the "done" and "copied" export states point at an exported copy. Any other state
        // falls back to the engine directory search.
        if (!"done".equals(task.exportState) && !"copied".equals(task.exportState)) return null;
        String uriText = task.exportUri == null ? "" : task.exportUri;
        String pathText = task.exportPath == null ? "" : task.exportPath;
        String dir = task.exportDir == null ? "" : task.exportDir;
        // The name comes from the export path's last segment when one exists, so a renamed export
        // still gets the right MIME type.
        String name = pathText.length() > 0 ? new File(pathText).getName() : task.name;
        // A content: export wins. If it no longer opens, null is returned without looking at
        // exportPath.
        if (uriText.startsWith("content:")) {
            Uri uri = Uri.parse(uriText);
            return contentExists(uri) ? new Entry(null, uri, dir, name) : null;
        }
        // A path export is used only when absolute and non-empty. The entry's dir hint then
        // becomes its parent directory.
        if (pathText.startsWith("/")) {
            File f = new File(pathText);
            if (f.isFile() && f.length() > 0) {
                return new Entry(f, null, f.getParentFile() == null ? dir : f.getParentFile().getAbsolutePath(), f.getName());
            }
        }
        return null;
    }

    /**
     * Existence is tested by opening a read descriptor and closing it at once. Any exception, such
     * as a deleted document, counts as missing.
     */
    private boolean contentExists(Uri uri) {
        try {
            ParcelFileDescriptor pfd = act.getContentResolver()
                    .openFileDescriptor(uri, "r");
            if (pfd != null) {
                pfd.close();
                return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Empty for unfinished tasks and for unknown export states. When exportDir is empty, "done"
     * shows the default public folder path.
     */
    private static String exportNote(P2P.Task t) {
        if (!t.finished) return "";
        if ("pending".equals(t.exportState)) return I18n.tr("dl_export_pending");
        if ("done".equals(t.exportState)) {
            return I18n.tr("dl_export_done",
                    t.exportDir == null || t.exportDir.length() == 0 ? "Download/Ampel" : t.exportDir);
        }
        if ("copied".equals(t.exportState)) return I18n.tr("dl_export_copied");
        if ("failed".equals(t.exportState)) {
            return I18n.tr("dl_export_failed", t.exportError == null ? I18n.tr("dl_unknown_reason") : t.exportError);
        }
        return "";
    }

    /**
     * 在下载目录里查找任务对应的文件。任务名等于文件名时直接使用；
     * 多文件任务优先使用同名目录内最大的视频，没有视频时使用最大的文件。
     */
    private File findTaskFile(File base, P2P.Task t) {
        if (base == null) return null;
        String name = t.name == null ? "" : t.name.trim();
        if (name.length() == 0) return null;
        // 做种任务的文件在源文件所在目录，不在 p2p 目录
        if ("seed".equals(t.type) && t.savePath != null && t.savePath.length() > 0) {
            File f = new File(t.savePath, name);
            if (f.isFile()) return f;
        }
        // Otherwise name is looked up under the base: a plain file is used as is, and a directory
        // yields its largest video, or else its largest file.
        File p = new File(base, name);
        if (p.isFile()) return p;
        if (p.isDirectory()) {
            File v = largestVideo(p, 0);
            if (v != null) return v;
            return largestFile(p, 0);
        }
        return null;
    }

    /**
     * 找到任务对应的视频文件。
     */
    private File findTaskVideo(File base, P2P.Task t) {
        // Unlike findTaskFile, a single file must have a video name. A seed file that is not a
        // video returns null without checking the base directory.
        if (base == null || t == null) return null;
        String name = t.name == null ? "" : t.name.trim();
        if (name.length() == 0) return null;
        if ("seed".equals(t.type) && t.savePath != null && t.savePath.length() > 0) {
            File f = new File(t.savePath, name);
            if (f.isFile()) return MediaKind.isVideoName(f.getName()) ? f : null;
        }
        File p = new File(base, name);
        if (p.isFile()) return MediaKind.isVideoName(p.getName()) ? p : null;
        if (p.isDirectory()) return largestVideo(p, 0);
        return null;
    }

    /** 同名目录内最大的非隐藏视频文件。 */
    private static File largestVideo(File dir, int depth) {
        // Depth starts at 0 and stops past 6, so at most seven directory levels are searched.
        if (dir == null || depth > 6) return null; // 限制递归深度
        File[] kids = dir.listFiles();
        if (kids == null) return null;
        File best = null;
        for (File k : kids) {
            // Hidden and zero-length files are skipped. On equal sizes the first one found is
            // kept.
            if (k.isHidden()) continue;
            if (k.isFile()) {
                if (k.length() <= 0 || !MediaKind.isVideoName(k.getName())) continue;
                if (best == null || k.length() > best.length()) best = k;
            } else if (k.isDirectory()) {
                File sub = largestVideo(k, depth + 1);
                if (sub != null && (best == null || sub.length() > best.length())) best = sub;
            }
        }
        return best;
    }

    /** 同名目录内最大的任意文件，仅作为兜底返回。 */
    private File largestFile(File dir, int depth) {
        // Searches fewer levels than largestVideo: it stops once depth passes 3.
        if (dir == null || depth > 3) return null;
        File[] kids = dir.listFiles();
        if (kids == null) return null;
        File best = null;
        for (File k : kids) {
            if (k.isHidden()) continue;
            if (k.isFile()) {
                if (k.length() > 0 && (best == null || k.length() > best.length())) best = k;
            } else if (k.isDirectory()) {
                File sub = largestFile(k, depth + 1);
                if (sub != null && (best == null || sub.length() > best.length())) best = sub;
            }
        }
        return best;
    }

    /**
     * Requires a non-empty regular file. Otherwise the toast says whether the file or the storage
     * is the problem.
     */
    private boolean ensureFile(File f) {
        if (f != null && f.isFile() && f.length() > 0L) return true;
        Ui.toast(act, storageReadable() ? I18n.tr("dl_file_missing") : I18n.tr("dl_storage_unreadable"));
        return false;
    }

    /**
     * Same check as ensureFile, but through Entry.usable, so a content Uri entry passes without a
     * size check.
     */
    private boolean ensureEntry(Entry e) {
        if (e != null && e.usable()) return true;
        Ui.toast(act, storageReadable() ? I18n.tr("dl_file_missing") : I18n.tr("dl_storage_unreadable"));
        return false;
    }

    // 边下边播

    /** 边下边播：暂停的任务先恢复，流量网络下先确认。 */
    private void streamUnfinished(final P2P.Task t) {
        if (t == null) return;
        if (p2p == null) p2p = P2P.get(act);
        // The key has a "stream:" prefix, so allowing a stream does not also allow a download of
        // the same task, or the other way round.
        final String key = "stream:" + keyOf(t);
        // 流量网络下同样需要确认；暂停的任务在确认之后才恢复。
        if (MeteredGuard.needsConfirm(act, key)) {
            new AlertDialog.Builder(act)
                    .setTitle(I18n.tr("dl_stream_metered_title"))
                    .setMessage(I18n.tr("dl_stream_metered_msg"))
                    .setPositiveButton(I18n.tr("dl_continue"), new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) {
                            MeteredGuard.allow(key);
                            startUnfinishedStream(t);
                        }
                    })
                    .setNegativeButton(I18n.tr("dl_cancel"), null).show();
            return;
        }
        startUnfinishedStream(t);
    }

    private void startUnfinishedStream(final P2P.Task t) {
        // The resume job goes on the single io queue before the stream job, so it has finished by
        // the time the permission check and file lookup run.
        if (t.paused) io.execute(new Runnable() {
            @Override public void run() { p2p.resume(t); }
        });
        io.execute(new Runnable() {
            @Override public void run() {
                try {
                    // 先向服务端确认是否允许边下边播；拿到播放链接后交给本机播放器。
                    JSONObject auth = Api.streamPermission();
                    if (!auth.optBoolean("allowed", false)) {
                        final String reason = auth.optString("reason", "");
                        final String msg = streamDeniedText(reason);
                        main.post(new Runnable() {
                            @Override public void run() { Ui.toast(act, msg); }
                        });
                        return;
                    }
                    // The video is looked up again at click time, because the file may not exist
                    // yet or may have changed since the last refresh.
                    final File f = findTaskVideo(p2p.taskBase(t), t);
                    if (f == null || !f.isFile()) {
                        main.post(new Runnable() {
                            @Override public void run() {
                                Ui.toast(act, I18n.tr("dl_file_not_created"));
                            }
                        });
                        return;
                    }
                    final String mime = MediaKind.mimeOf(f.getName());
                    boolean tail = false;
                    // A failed probe counts as no tail index. It only decides whether an extra
                    // toast is shown.
                    try { tail = MediaStreamHub.get().probeMoovTail(p2p, t.hash, f); }
                    catch (Throwable ignored) { }
                    final boolean tailDetected = tail;
                    // A null URL means not enough of the file is available yet, and the user is
                    // told to wait for more progress.
                    final String url = MediaStreamHub.get().openTorrent(p2p, t.hash, f, mime);
                    main.post(new Runnable() {
                        @Override public void run() {
                            if (url == null) {
                                Ui.toast(act, I18n.tr("dl_need_progress"));
                                return;
                            }
                            if (tailDetected) {
                                Ui.toast(act, I18n.tr("dl_tail_index_note"));
                            }
                            // When no player accepts the local stream URL, the fallback is only a
                            // toast. There is no content-Uri fallback for an unfinished file.
                            openStream(url, mime, new Runnable() {
                                @Override public void run() {
                                    Ui.toast(act, I18n.tr("dl_no_player"));
                                }
                            });
                        }
                    });
                } catch (final Throwable e) {
                    final String msg = e.getMessage() == null ? I18n.tr("dl_stream_unavailable") : e.getMessage();
                    main.post(new Runnable() {
                        @Override public void run() { Ui.toast(act, msg); }
                    });
                }
            }
        });
    }

    /**
     * Maps each known server reason to its own message. An empty or unknown reason gets the
     * generic refusal text.
     */
    private static String streamDeniedText(String reason) {
        if ("trial_expired".equals(reason)) return I18n.tr("dl_stream_trial_expired");
        if ("disabled".equals(reason)) return I18n.tr("dl_stream_disabled");
        if ("no_secret".equals(reason)) return I18n.tr("dl_stream_no_secret");
        return I18n.tr("dl_stream_denied");
    }

    // 播放和分享

    private void playEntry(final Entry e) {
        // A local file is preferred. A content Uri is played only when the entry has no usable
        // file.
        if (!ensureEntry(e)) return;
        if (e.file != null && e.file.isFile()) {
            playVideo(e.file);
            return;
        }
        playContent(e.uri, e.displayName);
    }

    /**
     * 播放本地文件，本地流不可用时退回 content Uri。
     */
    private void playVideo(final File f) {
        // The flow tries a local HTTP stream from MediaStreamHub first. If that URL is null, or no
        // app opens it, the file is offered as a FileProvider content Uri.
        if (!ensureFile(f)) return;
        final String mime = MediaKind.mimeOf(f.getName());
        Log.i(TAG, "play: preparing local stream " + f.getAbsolutePath() + " mime=" + mime);
        io.execute(new Runnable() {
            @Override public void run() {
                final String url = MediaStreamHub.get().open(f, mime);
                main.post(new Runnable() {
                    @Override public void run() {
                        if (url == null) {
                            Log.w(TAG, "play: local stream unavailable, fallback to content uri");
                            openVideoContentUri(f, mime);
                            return;
                        }
                        openStream(url, mime, new Runnable() {
                            @Override public void run() { openVideoContentUri(f, mime); }
                        });
                    }
                });
            }
        });
    }

    private void playContent(final Uri uri, final String name) {
        // The MIME type comes from the display name, because a content Uri gives no file extension
        // here.
        final String mime = MediaKind.mimeOf(name);
        Log.i(TAG, "play: preparing public stream " + uri + " mime=" + mime);
        io.execute(new Runnable() {
            @Override public void run() {
                // Opening the stream happens on io. If it fails, the raw content Uri is passed to
                // a viewer with read permission.
                final String url = MediaStreamHub.get().openContent(act, uri, mime);
                main.post(new Runnable() {
                    @Override public void run() {
                        if (url == null) {
                            Log.w(TAG, "play: content stream unavailable, fallback to content uri");
                            openUriContent(uri, mime);
                            return;
                        }
                        openStream(url, mime, new Runnable() {
                            @Override public void run() { openUriContent(uri, mime); }
                        });
                    }
                });
            }
        });
    }

    /**
     * Failure of the keep-alive service is only logged. onFail runs when no activity resolves the
     * intent or startActivity throws, and it runs on the caller's thread, which is main.
     */
    private void openStream(String url, String mime, Runnable onFail) {
        Log.i(TAG, "play: stream url " + url);
        try {
            try {
                MediaStreamService.keepAlive(act);
            } catch (Throwable serviceError) {
                Log.w(TAG, "play: keep-alive service failed", serviceError);
            }
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(Uri.parse(url), mime);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (i.resolveActivity(act.getPackageManager()) == null) {
                Log.w(TAG, "play: no app handles http stream, fallback to content uri");
                onFail.run();
            } else {
                act.startActivity(i);
            }
        } catch (Throwable e) {
            Log.w(TAG, "play: open stream failed, fallback to content uri", e);
            onFail.run();
        }
    }

    private void openUriContent(Uri uri, String mime) {
        Log.i(TAG, "play: content uri " + uri);
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(uri, mime);
            // Read permission is granted so the viewer can open a Uri owned by another provider.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            act.startActivity(i);
        } catch (android.content.ActivityNotFoundException e) {
            Ui.toast(act, I18n.tr("dl_no_video_player"));
        } catch (Throwable e) {
            Log.w(TAG, "play: content uri failed", e);
            Ui.toast(act, I18n.tr("dl_player_open_failed", describe(e)));
        }
    }

    private void openVideoContentUri(File f, String mime) {
        // A null FileProvider Uri means the file cannot be exposed, and a "missing" toast is
        // shown.
        Uri uri = DownloadFileProvider.uriFor(act, f);
        if (uri == null) {
            Ui.toast(act, I18n.tr("dl_file_missing"));
            return;
        }
        Log.i(TAG, "play: fallback content uri " + uri);
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(uri, mime);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            act.startActivity(i);
        } catch (android.content.ActivityNotFoundException e) {
            Ui.toast(act, I18n.tr("dl_no_video_player"));
        } catch (Throwable e) {
            Log.w(TAG, "play: content uri failed", e);
            Ui.toast(act, I18n.tr("dl_player_open_failed", describe(e)));
        }
    }

    private void shareEntry(final Entry e) {
        if (!ensureEntry(e)) return;
        // Unlike playEntry, a content Uri is preferred here. Size 0 is passed, so the share text
        // leaves the size out.
        if (e.uri != null) {
            shareUri(e.uri, e.displayName, MediaKind.mimeOf(e.displayName), 0L);
            return;
        }
        shareFile(e.file);
    }

    private void shareFile(File f) {
        if (!ensureFile(f)) return;
        Uri uri = DownloadFileProvider.uriFor(act, f);
        if (uri == null) {
            Ui.toast(act, I18n.tr("dl_share_link_failed"));
            return;
        }
        shareUri(uri, f.getName(), MediaKind.mimeOf(f.getName()), f.length());
    }

    /**
     * 分享授权 Uri。
     * - type 取实际 MIME
     * - EXTRA_STREAM 和 ClipData 都带上 Uri，并授予读权限
     */
    private void shareUri(Uri uri, String name, String mime, long size) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType(mime);
        send.putExtra(Intent.EXTRA_STREAM, uri);
        send.putExtra(Intent.EXTRA_SUBJECT, name);
        // A known size adds the formatted size to the text. Size 0 gives only the name.
        send.putExtra(Intent.EXTRA_TEXT, size > 0
                ? I18n.tr("dl_share_text_size", name, Ui.fmtSize(size))
                : I18n.tr("dl_share_text", name));
        send.setClipData(ClipData.newRawUri(name, uri));
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Log.i(TAG, "share: ACTION_SEND type=" + mime + " stream=" + uri);
        Intent chooser = Intent.createChooser(send, I18n.tr("dl_share_chooser"));
        // chooser 上同样授予读权限
        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            act.startActivity(chooser);
        } catch (android.content.ActivityNotFoundException e) {
            Log.w(TAG, "share: no activity found");
            Ui.toast(act, I18n.tr("dl_no_share_app"));
        } catch (Throwable e) {
            Log.w(TAG, "share: failed", e);
            Ui.toast(act, I18n.tr("dl_share_failed", describe(e)));
        }
    }

    /** 打开任务文件所在目录；公共目录默认为 Download/Ampel 下的任务目录。 */
    private void openEntryFolder(Entry e, P2P.Task t) {
        // A null entry ends in openFolder(null), which shows the "folder missing" toast.
        if (e == null) {
            openFolder(null);
            return;
        }
        String dir = e.dirHint == null ? "" : e.dirHint;
        // An absolute hint opens as a local folder.
        if (dir.startsWith("/")) {
            openFolder(new File(dir));
            return;
        }
        // A content Uri or a relative hint opens under external storage. With no hint the default
        // public path is built from the sanitized task name.
        if (e.uri != null || dir.length() > 0) {
            openPublicFolder(dir.length() > 0 ? dir :
                    "Download/Ampel/" + ExportPolicy.sanitizeTaskName(t.name));
            return;
        }
        // Otherwise the file's parent directory is used.
        openFolder(e.file != null ? e.file.getParentFile() : null);
    }

    private void openPublicFolder(String relative) {
        // Normalizes slashes and trims them at both ends, so "\\Download\\X/" becomes
        // "Download/X".
        String rel = relative.replace('\\', '/');
        while (rel.startsWith("/")) rel = rel.substring(1);
        while (rel.endsWith("/")) rel = rel.substring(0, rel.length() - 1);
        String path = new File(Environment.getExternalStorageDirectory(), rel).getAbsolutePath();
        Log.i(TAG, "folder: public " + rel);
        try {
            // The DocumentsUI document id is "primary:" plus the relative path. If no app resolves
            // it, a dialog shows the absolute path instead.
            Uri uri = DocumentsContract.buildDocumentUri(
                    "com.android.externalstorage.documents", "primary:" + rel);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(uri, "vnd.android.document/directory");
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (i.resolveActivity(act.getPackageManager()) != null) {
                act.startActivity(i);
                Log.i(TAG, "folder: public opened by DocumentsUI");
                return;
            }
        } catch (Throwable e) {
            Log.w(TAG, "folder: public DocumentsUI failed", e);
        }
        showPathDialog(new File(path));
    }

    /** 打开本地任务目录。文件管理器可用就直接打开，不可用时显示完整路径。 */
    private void openFolder(File f) {
        // Needs a readable directory. Anything else gets a toast and no intent.
        if (f == null || !f.isDirectory() || !f.canRead()) {
            Ui.toast(act, I18n.tr("dl_folder_missing"));
            return;
        }
        final String path = f.getAbsolutePath();
        Log.i(TAG, "folder: " + path);
        // Paths under Android/data and Android/obb skip the DocumentsUI attempt and go straight to
        // the file-manager intent.
        if (!path.contains("/Android/data/") && !path.contains("/Android/obb/")) {
            String rel = primaryRelative(path);
            if (rel != null) {
                try {
                    Uri uri = DocumentsContract.buildDocumentUri(
                            "com.android.externalstorage.documents", "primary:" + rel);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setDataAndType(uri, "vnd.android.document/directory");
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    if (i.resolveActivity(act.getPackageManager()) != null) {
                        act.startActivity(i);
                        Log.i(TAG, "folder: opened by DocumentsUI");
                        return;
                    }
                } catch (Throwable e) {
                    Log.w(TAG, "folder: DocumentsUI failed", e);
                }
            }
        }
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(Uri.fromFile(f), "resource/folder");
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (i.resolveActivity(act.getPackageManager()) != null) {
                act.startActivity(i);
                Log.i(TAG, "folder: opened by file manager");
                return;
            }
        } catch (Throwable e) {
            Log.w(TAG, "folder: file scheme failed", e);
        }
        showPathDialog(f);
    }

    /**
     * With a root of /storage/emulated/0, the path /storage/emulated/0/Download/a gives
     * "Download/a" and the root itself gives "". A path outside the root gives null, and the
     * DocumentsUI attempt is skipped.
     */
    private String primaryRelative(String path) {
        try {
            String root = Environment.getExternalStorageDirectory().getAbsolutePath();
            if (path.equals(root)) return "";
            if (path.startsWith(root + File.separator)) return path.substring(root.length() + 1);
        } catch (Throwable ignored) { }
        return null;
    }

    /**
     * Last resort for opening a folder: shows the full path with a button to copy it.
     */
    private void showPathDialog(File f) {
        final String path = f.getAbsolutePath();
        Log.i(TAG, "folder: fallback dialog " + path);
        new AlertDialog.Builder(act)
                .setTitle(I18n.tr("dl_open_folder_title"))
                .setMessage(I18n.tr("dl_folder_dialog_msg", path))
                .setPositiveButton(I18n.tr("dl_copy_path"), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) { copyText(path); }
                })
                .setNegativeButton(I18n.tr("dl_close"), null).show();
    }

    /**
     * Copy failures are ignored quietly. The toast appears only after setPrimaryClip returns.
     */
    private void copyText(String value) {
        try {
            ClipboardManager cm = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm != null) {
                cm.setPrimaryClip(ClipData.newPlainText("path", value));
                Ui.toast(act, I18n.tr("dl_path_copied"));
            }
        } catch (Throwable ignored) { }
    }

    // 私密分享

    /** 把一个已下载文件交给私密分享；公共目录的 content Uri 先复制成本地文件。 */
    private void openPrivateShareEntry(final Entry e) {
        // A local file goes straight to private share. A content Uri is first copied on io,
        // because openPrivateShare takes a File.
        if (!ensureEntry(e)) return;
        if (e.file != null && e.file.isFile()) {
            openPrivateShare(e.file);
            return;
        }
        Ui.toast(act, I18n.tr("dl_preparing_share"));
        io.execute(new Runnable() {
            @Override public void run() {
                try {
                    final File f = materializeContent(e.uri, e.displayName);
                    main.post(new Runnable() {
                        @Override public void run() { act.openPrivateShare(f); }
                    });
                } catch (final Exception ex) {
                    main.post(new Runnable() {
                        @Override public void run() {
                            Ui.toast(act, I18n.tr("dl_read_public_failed", describe(ex)));
                        }
                    });
                }
            }
        });
    }

    /**
     * Copies into saveDir/ExportSeed/<current millis>/<sanitized name>, with "shared.bin" as the
     * default name, so each copy gets its own folder. The copy is read in 64 KiB chunks and fails
     * when the result is empty.
     */
    private File materializeContent(Uri uri, String name) throws Exception {
        if (p2p == null) p2p = P2P.get(act);
        String safe = ExportPolicy.sanitizeName(name, "shared.bin");
        File folder = new File(p2p.saveDir(), "ExportSeed/" + System.currentTimeMillis());
        if (!folder.exists() && !folder.mkdirs()) throw new Exception(I18n.tr("dl_create_temp_failed"));
        File out = new File(folder, safe);
        InputStream in = null;
        FileOutputStream fos = null;
        try {
            in = act.getContentResolver().openInputStream(uri);
            if (in == null) throw new Exception(I18n.tr("dl_open_public_file_failed"));
            fos = new FileOutputStream(out);
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) fos.write(buf, 0, n);
            fos.flush();
        } finally {
            if (fos != null) try { fos.close(); } catch (Exception ignored) { }
            if (in != null) try { in.close(); } catch (Exception ignored) { }
        }
        if (out.length() <= 0) throw new Exception(I18n.tr("dl_public_file_empty"));
        Log.i(TAG, "private share: materialized " + out.getAbsolutePath());
        return out;
    }

    /**
     * Checks the file again before handing it to MainActivity, so a file deleted in the meantime
     * gives a toast instead.
     */
    private void openPrivateShare(File f) {
        if (!ensureFile(f)) return;
        Log.i(TAG, "private share: " + f.getAbsolutePath());
        act.openPrivateShare(f);
    }

    // 打开邮箱发送

    private void sendEmailEntry(final Entry e) {
        // A content Uri is sent with size 0, so it skips the too-large prompt and the size text. A
        // local file goes through sendEmail and its size check.
        if (!ensureEntry(e)) return;
        if (e.uri != null) {
            sendEmailUri(e.uri, e.displayName, 0L);
            return;
        }
        sendEmail(e.file);
    }

    private void sendEmail(final File f) {
        if (!ensureFile(f)) return;
        final long size = f.length();
        // An oversized file gets a choice between sending anyway, switching to private share, or
        // cancelling.
        if (MediaKind.tooLargeForEmail(size)) {
            Log.i(TAG, "email: file too large size=" + size + " path=" + f.getAbsolutePath());
            new AlertDialog.Builder(act)
                    .setTitle(I18n.tr("dl_file_too_large_title"))
                    .setMessage(I18n.tr("dl_file_too_large_msg", f.getName(), Ui.fmtSize(size)))
                    .setPositiveButton(I18n.tr("dl_send_email_anyway"), new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) { sendEmailNow(f); }
                    })
                    .setNeutralButton(I18n.tr("dl_use_private_share"), new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) { openPrivateShare(f); }
                    })
                    .setNegativeButton(I18n.tr("dl_cancel"), null).show();
            return;
        }
        sendEmailNow(f);
    }

    private void sendEmailNow(File f) {
        // The attachment must be a FileProvider Uri. A null Uri stops with a toast.
        Uri uri = DownloadFileProvider.uriFor(act, f);
        if (uri == null) {
            Ui.toast(act, I18n.tr("dl_attachment_link_failed"));
            return;
        }
        sendEmailUri(uri, f.getName(), f.length());
    }

    /** 发送授权 Uri。带 mailto 选择器的 ACTION_SEND 优先，失败再回退为 message/rfc822 的 ACTION_SEND。 */
    private void sendEmailUri(Uri uri, String name, long size) {
        String body = size > 0
                ? I18n.tr("dl_email_text_size", name, Ui.fmtSize(size))
                : I18n.tr("dl_email_text", name);
        // ACTION_SEND carries the attachment, which many mail apps ignore on ACTION_SENDTO; the
        // mailto: selector limits the choice to email apps. If none accepts it, a generic
        // ACTION_SEND with message/rfc822 is tried.
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setSelector(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
        send.putExtra(Intent.EXTRA_SUBJECT, I18n.tr("dl_email_subject", name));
        send.putExtra(Intent.EXTRA_TEXT, body);
        send.putExtra(Intent.EXTRA_STREAM, uri);
        send.setClipData(ClipData.newRawUri(name, uri));
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Log.i(TAG, "email: ACTION_SEND mailto stream=" + uri + " size=" + size);
        try {
            act.startActivity(send);
            return;
        } catch (android.content.ActivityNotFoundException e) {
            /* fallback */
        } catch (Throwable e) {
            Log.w(TAG, "email: send failed", e);
        }

        // Reached when the mailto-selector intent found no handler or failed. The same extras and
        // read grant are sent as a generic message/rfc822 share.
        Intent fallback = new Intent(Intent.ACTION_SEND);
        fallback.setType("message/rfc822");
        fallback.putExtra(Intent.EXTRA_SUBJECT, I18n.tr("dl_email_subject", name));
        fallback.putExtra(Intent.EXTRA_TEXT, body);
        fallback.putExtra(Intent.EXTRA_STREAM, uri);
        fallback.setClipData(ClipData.newRawUri(name, uri));
        fallback.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Log.i(TAG, "email: fallback ACTION_SEND stream=" + uri);
        try {
            act.startActivity(fallback);
        } catch (android.content.ActivityNotFoundException e) {
            Log.w(TAG, "email: no activity found");
            Ui.toast(act, I18n.tr("dl_no_email_app"));
        } catch (Throwable e) {
            Log.w(TAG, "email: fallback failed", e);
            Ui.toast(act, I18n.tr("dl_email_failed", describe(e)));
        }
    }

    /**
     * Uses the exception's message, or toString when the message is null or empty, so a toast
     * never shows "null".
     */
    private static String describe(Throwable e) {
        String s = e.getMessage();
        return s == null || s.length() == 0 ? String.valueOf(e) : s;
    }

    // 列表适配器

    private class TaskAdapter extends BaseAdapter {
        private final Context ctx;
        private final List<P2P.Task> data = new ArrayList<>();
        private final Map<String, Entry> files = new HashMap<>();  // hash -> 已完成文件
        private final Map<String, File> streamFiles = new HashMap<>();

        private String missingHint = I18n.tr("dl_file_missing");
        TaskAdapter(Context context) { this.ctx = context; }

        /**
         * Copies into the adapter's own collections, so later changes to the refresh's lists do
         * not affect rows already shown. An empty missing hint keeps the previous one.
         */
        void setAll(List<P2P.Task> tasks, Map<String, Entry> finishedFiles, Map<String, File> streamableFiles, String missing) {
            data.clear();
            data.addAll(tasks);
            files.clear();
            files.putAll(finishedFiles);
            streamFiles.clear();
            streamFiles.putAll(streamableFiles);
            if (missing != null && missing.length() > 0) missingHint = missing;
            notifyDataSetChanged();
        }

        private TextView actionButton(String text, int bg, int fg) {
            TextView b = Ui.smallButton(ctx, text, bg, fg);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = Ui.dp(ctx, 8);
            b.setLayoutParams(lp);
            return b;
        }

        /**
         * Deletion asks for confirmation first, naming the task.
         */
        private TextView deleteButton(final P2P.Task task) {
            TextView b = actionButton(I18n.tr("dl_delete"), 0xFFF2F3F5, Ui.SUB);
            b.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    new AlertDialog.Builder(act)
                            .setTitle(I18n.tr("dl_delete_title"))
                            .setMessage(I18n.tr("dl_delete_confirm", task.name))
                            .setPositiveButton(I18n.tr("dl_delete"), new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface d, int w) {
                                    deleteTaskWithFiles(task);
                                }
                            })
                            .setNegativeButton(I18n.tr("dl_cancel"), null).show();
                }
            });
            return b;
        }

        @Override public int getCount() { return data.size(); }
        @Override public P2P.Task getItem(int p) { return data.get(p); }
        /**
         * Row position is the id, because tasks have no stable numeric id here.
         */
        @Override public long getItemId(int p) { return p; }

        @Override public View getView(final int position, View convertView, ViewGroup parent) {
            final P2P.Task t = data.get(position);
            LinearLayout card = Ui.vertical(ctx);
            card.setBackground(Ui.round(0xFFFFFFFF, 14));
            card.setPadding(Ui.dp(ctx, 16), Ui.dp(ctx, 13), Ui.dp(ctx, 16), Ui.dp(ctx, 12));

            TextView title = Ui.text(ctx, t.name == null ? I18n.tr("dl_unnamed_task") : t.name, 14f, Ui.TEXT, true);
            title.setMaxLines(2);
            card.addView(title);

            String quotaNote = OfflineQuota.noteFor(ctx, t.hash);
            String base = p2p == null ? "" : p2p.stateText(t);
            // Joins the engine state and the quota note with " · ", for example "Downloading ·
            // note". Color priority: quota note red, then finished green, then error red, then the
            // default.
            String stateLine = quotaNote.length() > 0 ? (base.length() == 0 ? quotaNote : base + " · " + quotaNote) : base;
            TextView sub = Ui.text(ctx, stateLine, 11f, quotaNote.length() > 0 ? Ui.RED
                    : (t.finished ? Ui.GREEN : (t.error != null && t.error.length() > 0 ? Ui.RED : Ui.SUB)), false);
            sub.setPadding(0, Ui.dp(ctx, 4), 0, Ui.dp(ctx, 8));
            card.addView(sub);

            ProgressBar pb = new ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal);
            pb.setMax(1000);
            // Progress is clamped to 0..1 and scaled to 1000 steps: 0.4567 becomes 456.
            pb.setProgress((int) (Math.max(0f, Math.min(1f, t.progress)) * 1000));
            LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(ctx, 6));
            plp.bottomMargin = Ui.dp(ctx, 8);
            pb.setLayoutParams(plp);
            card.addView(pb);

            // The percentage is neither clamped nor rounded: 0.999 shows 99%. A total of 0 shows
            // "size unknown" instead of the byte counts.
            String sizeLine = (t.total > 0 ? Ui.fmtSize(t.done) + " / " + Ui.fmtSize(t.total) : I18n.tr("dl_size_unknown"))
                    + " · " + ((int)(t.progress * 100)) + "%";
            card.addView(Ui.text(ctx, sizeLine, 11f, Ui.HINT, false));

            TextView speedLine = Ui.text(ctx, I18n.tr("dl_speed_line", Ui.fmtSpeed(t.speed), t.peers, t.seeds),
                    11f, Ui.HINT, false);
            speedLine.setPadding(0, Ui.dp(ctx, 3), 0, Ui.dp(ctx, 10));
            card.addView(speedLine);

            final Entry entry = files.get(keyOf(t));
            final File streamFile = streamFiles.get(keyOf(t));
            // The streamable file for an unfinished task, or a finished entry whose name is a
            // video. The line appears only when that name differs from the task name, such as one
            // video inside a folder task.
            String willPlay = streamFile != null ? streamFile.getName()
                    : (entry != null && MediaKind.isVideoName(entry.displayName) ? entry.displayName : "");
            if (willPlay.length() > 0 && !willPlay.equals(t.name == null ? "" : t.name)) {
                TextView willPlayLine = Ui.text(ctx, I18n.tr("dl_will_play", willPlay), 11f, Ui.HINT, false);
                willPlayLine.setMaxLines(1);
                willPlayLine.setEllipsize(android.text.TextUtils.TruncateAt.MIDDLE);
                willPlayLine.setPadding(0, Ui.dp(ctx, 2), 0, 0);
                card.addView(willPlayLine);
            }
            if (t.finished) {
                String note = exportNote(t);
                if (note.length() > 0) {
                    TextView exportLine = Ui.text(ctx, note, 11f, "failed".equals(t.exportState)
                            ? Ui.ORANGE : Ui.HINT, false);
                    exportLine.setPadding(0, 0, 0, Ui.dp(ctx, 4));
                    card.addView(exportLine);
                }
                // A missing or unusable entry adds the red hint, and the play button is hidden.
                boolean hasFile = entry != null && entry.usable();
                if (!hasFile) {
                    TextView warn = Ui.text(ctx, missingHint, 11f, Ui.RED, false);
                    warn.setPadding(0, Ui.dp(ctx, 2), 0, Ui.dp(ctx, 8));
                    card.addView(warn);
                }

                String displayName = entry != null && entry.displayName.length() > 0
                        ? entry.displayName
                        : (t.name == null ? "" : t.name);
                // Play needs a usable entry and a video name. Share and folder are always added
                // and check the entry when clicked.
                boolean canPlay = hasFile && MediaKind.isVideoName(displayName);
                LinearLayout row1 = Ui.horizontal(ctx);
                if (canPlay) {
                    TextView play = actionButton(I18n.tr("dl_play"), Ui.PRIMARY, 0xFFFFFFFF);
                    play.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) { playEntry(entry); }
                    });
                    row1.addView(play);
                }
                TextView share = actionButton(I18n.tr("dl_share"), Ui.PRIMARY, 0xFFFFFFFF);
                share.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) { shareEntry(entry); }
                });
                TextView folder = actionButton(I18n.tr("dl_open_folder"), 0xFFF2F3F5, Ui.SUB);
                folder.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) { openEntryFolder(entry, t); }
                });

                row1.addView(share);
                row1.addView(folder);
                card.addView(row1);

                LinearLayout row2 = Ui.horizontal(ctx);
                row2.setPadding(0, Ui.dp(ctx, 8), 0, 0);
                TextView privateShare = actionButton(I18n.tr("dl_private_share"), 0xFFF2F3F5, Ui.SUB);
                privateShare.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) { openPrivateShareEntry(entry); }
                });
                TextView email = actionButton(I18n.tr("dl_send_email"), 0xFFF2F3F5, Ui.SUB);
                email.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) { sendEmailEntry(entry); }
                });
                row2.addView(privateShare);
                row2.addView(email);
                row2.addView(deleteButton(t));
                card.addView(row2);
            } else {
                /* 未完成：暂停 / 继续 / 边下边播 / 删除 */
                LinearLayout actions = Ui.horizontal(ctx);
                TextView pause = Ui.smallButton(ctx, t.paused ? I18n.tr("dl_resume") : I18n.tr("dl_pause"),
                        t.paused ? Ui.GREEN : Ui.PRIMARY, 0xFFFFFFFF);
                pause.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // The task at this position is read again at click time, so it reflects
                        // the adapter's latest snapshot. The pause or resume call runs on io.
                        final P2P.Task clickedTask = data.get(position);
                        io.execute(new Runnable() {
                            @Override public void run() {
                                if (clickedTask.paused) p2p.resume(clickedTask); else p2p.pause(clickedTask);
                                refreshAsync();
                            }
                        });
                    }
                });
                actions.addView(pause);
                // Streaming needs a 40-character hash and a video file found during the last
                // refresh.
                if (t.hash != null && t.hash.length() == 40 && streamFile != null) {
                    TextView stream = Ui.smallButton(ctx, I18n.tr("dl_stream_btn"), Ui.PRIMARY, 0xFFFFFFFF);
                    stream.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) { streamUnfinished(data.get(position)); }
                    });
                    actions.addView(stream);
                }
                actions.addView(deleteButton(t));
                card.addView(actions);
            }
            return card;
        }
    }
}
