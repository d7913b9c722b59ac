/*
 * Decides when to show a single renewal-style alert dialog, fed from three sources: a locked
 * resource (showGate), a config fetched at cold start for non-members (checkCold), and a popup
 * object inside any API response (handleResponse). All paths end in showDialog on the main thread.
 * The static timestamps, last key and showing flag are shared across all three, so a gate dialog
 * or a configured popup holds back further configured popups for eight seconds.
 */
package com.lanrevan.app.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.lanrevan.app.MainActivity;
import com.lanrevan.app.data.Api;
import com.lanrevan.app.data.Session;
import com.lanrevan.app.i18n.I18n;

import org.json.JSONObject;

/**
 * 会员/系统弹窗。
 *
 * 用法：
 *   - 冷启动：checkCold 在非会员时拉一次弹窗配置。
 *   - 全局：handleResponse 扫响应 JSON 的顶层 popup 字段，有则弹出。
 *   - 资源：showGate 在会员资源被锁时调用。
 *
 * 防刷屏：
 *   gate 弹窗或上一个 configured 弹窗之后 CONFIG_DEDUPE_MS 内不再弹 configured 弹窗；
 *   configured 弹窗按 (shown_at, type) 去重；同一时间只显示一个弹窗。
 */
public final class MemberPopup {

    private MemberPopup() {}

    private static final long CONFIG_DEDUPE_MS = 8_000L;

    /** 主线程 Handler。 */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Milliseconds since the epoch; 0 means nothing has been shown yet, so the first time check
     * always passes.
     */
    private static long lastGateAt = 0L;
    private static long lastConfiguredAt = 0L;
    private static String lastConfiguredKey = "";
    /**
     * True while a dialog from this class is on screen; only its dismiss listener clears it.
     */
    private static boolean showing = false;

    /** 会员资源被锁时调用。 */
    public static void showGate(final MainActivity act, String title,
                                String reason) {
        if (act == null || act.isFinishing()) return;
        String body = (reason == null || reason.trim().length() == 0)
                ? I18n.tr("member_gate_default") : reason.trim();
        // Recorded even if showDialog then refuses because another dialog is showing, so
        // configured popups stay held back either way.
        lastGateAt = System.currentTimeMillis();
        showDialog(act, I18n.tr("detail_member_resource"), body,
                I18n.tr("action_renew"));
    }

    /** 冷启动时（非会员）拉一次弹窗配置。 */
    public static void checkCold(final MainActivity act) {
        if (act == null || act.isFinishing()) return;
        if (Session.serverMemberActive()) return;
        // Runs the fetch off the main thread and posts the result back; any failure, including a
        // parse error, is swallowed and no popup appears.
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    final JSONObject config = Api.popupConfig(true);
                    MAIN.post(new Runnable() { @Override public void run() {
                        if (!config.optBoolean("show", false)) return;
                        JSONObject popup = config.optJSONObject("popup");
                        // Accepts both shapes: the fields nested under popup, or placed at the top
                        // level of the response.
                        if (popup == null) popup = config;
                        showConfigured(act, popup);
                    }});
                } catch (Throwable ignore) { }
            }
        }, "popup-check").start();
    }

    /**
     * Api 响应的全局钩子：扫顶层 popup 字段，有则弹出。
     */
    public static void handleResponse(final MainActivity act, JSONObject response) {
        if (act == null || response == null) return;
        final JSONObject popup = response.optJSONObject("popup");
        if (popup == null) return;
        // Posting keeps showConfigured, and the static fields it updates, on the main thread.
        MAIN.post(new Runnable() { @Override public void run() {
            showConfigured(act, popup);
        }});
    }

    // ── 内部 ───────────────────────────────────────────────────────────

    private static void showConfigured(final MainActivity act, JSONObject popup) {
        if (act == null || act.isFinishing() || popup == null) return;
        // A dialog of this class still open would refuse this one, so it is not marked as shown.
        if (showing) return;
        long now = System.currentTimeMillis();
        if (now - lastGateAt < CONFIG_DEDUPE_MS) return;
        // Example: a configured popup at t = 0 blocks any other configured popup until t = 8000
        // ms, whatever its key.
        if (now - lastConfiguredAt < CONFIG_DEDUPE_MS) return;
        String key = popup.optString("shown_at", "") + "|" + popup.optString("type", "");
        // If neither shown_at nor type is present, the key is just "|", of length 1, so only the
        // time windows apply.
        if (key.length() > 1 && key.equals(lastConfiguredKey)) return;
        lastConfiguredKey = key;
        lastConfiguredAt = now;
        String title = popup.optString("title", I18n.tr("member_reminder"));
        String msg = popup.optString("message", I18n.tr("member_gate_default"));
        String button = popup.optString("button_text", I18n.tr("action_renew"));
        // optString's default covers only missing keys; these checks also replace values that are
        // present but empty.
        if (title.length() == 0) title = I18n.tr("member_reminder");
        if (msg.length() == 0) msg = I18n.tr("member_gate_default");
        if (button.length() == 0) button = I18n.tr("action_renew");
        showDialog(act, title, msg, button);
    }

    private static void showDialog(final MainActivity act, String title,
                                   String message, final String button) {
        if (showing) return;
        if (act == null || act.isFinishing()) return;
        // Set before the dialog is built, so a second call made meanwhile is refused.
        showing = true;
        AlertDialog dlg = new AlertDialog.Builder(act)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(button, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        act.showTab(2);
                    }
                })
                .setNegativeButton(I18n.tr("action_cancel"), null)
                .create();
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface d) { showing = false; }
        });
        dlg.show();
    }
}
