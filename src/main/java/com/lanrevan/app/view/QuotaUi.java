/*
 * Turns a failed request's exception into feedback for the user, matching its business code or
 * HTTP status against fixed cases and otherwise toasting its message. Download and task quota
 * errors open a custom dialog from showLimitDialog, whose text uses the limit in the session's
 * member info. An invalid-account error opens a standard alert, and engine or duplicate errors
 * show toasts. Every branch deals with the error itself, so handle always returns true.
 */
package com.lanrevan.app.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrevan.app.MainActivity;
import com.lanrevan.app.data.Api;
import com.lanrevan.app.data.Models;
import com.lanrevan.app.data.Session;
import com.lanrevan.app.i18n.I18n;
import com.lanrevan.app.ui.Ui;

public final class QuotaUi {
    private QuotaUi() {}

    public static boolean handle(final MainActivity act, Exception e) {
        int bizCode = 0;
        int httpCode = 0;
        // Any other exception leaves both codes at 0, so no case matches and it falls through to
        // the generic toast.
        if (e instanceof Api.ApiException) {
            Api.ApiException ae = (Api.ApiException) e;
            bizCode = ae.bizCode;
            httpCode = ae.code;
        }
        Models.MemberInfo member = Session.member();
        if (bizCode == 4031 || httpCode == 4031) {
            boolean synced = Session.hasServerStatus();
            // The per-day limit wins when positive; downloadsLimit counts only once
            // Session.hasServerStatus() is true. Example: limitDownloadsPerDay 0, synced,
            // downloadsLimit 5 gives 5, while unsynced gives 0 and the used-up wording.
            int limit = member.limitDownloadsPerDay > 0 ? member.limitDownloadsPerDay : (synced && member.downloadsLimit > 0 ? member.downloadsLimit : 0);
            String count = limit > 0 ? I18n.tr("quota_dl_limit", limit) : I18n.tr("quota_dl_used_up");
            String message = count + I18n.tr("quota_dl_suffix");
            showLimitDialog(act, I18n.tr("quota_dl_title"), message, I18n.tr("action_open_member"),
                    new Runnable() { @Override public void run() { act.showTab(2); } }, null, null);
            return true;
        }
        if (bizCode == 4032 || httpCode == 4032) {
            boolean synced = Session.hasServerStatus();
            // Same order as the download case: limitMaxActiveTasks first, and tasksLimit only
            // after a server sync.
            int limit = member.limitMaxActiveTasks > 0 ? member.limitMaxActiveTasks : (synced && member.tasksLimit > 0 ? member.tasksLimit : 0);
            String count = limit > 0 ? I18n.tr("quota_task_limit", limit) : I18n.tr("quota_task_used_up");
            String message = count + I18n.tr("quota_task_suffix");
            // Unlike the download dialog, this one adds a secondary action that opens tab 1,
            // beside the primary one that opens tab 2.
            showLimitDialog(act, I18n.tr("quota_task_title"), message, I18n.tr("action_open_member"),
                    new Runnable() { @Override public void run() { act.showTab(2); } },
                    I18n.tr("action_clean_tasks"),
                    new Runnable() { @Override public void run() { act.showTab(1); } });
            return true;
        }
        // Each case accepts either a business code or the matching HTTP status; for example
        // bizCode 4090 and status 409 both give the duplicate toast.
        if (bizCode == 5020 || httpCode == 502) {
            Ui.toast(act, I18n.tr("dl_engine_unavailable"));
            return true;
        }
        if (bizCode == 4090 || httpCode == 409) {
            Ui.toast(act, I18n.tr("dl_already_exists"));
            return true;
        }
        if (bizCode == 4010 || httpCode == 401) {
            new AlertDialog.Builder(act)
                    .setTitle(I18n.tr("quota_account_invalid_title"))
                    .setMessage(I18n.tr("quota_account_invalid_msg"))
                    .setPositiveButton(I18n.tr("action_go_member"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int w) {
                            act.showTab(2);
                        }
                    })
                    .setNegativeButton(I18n.tr("action_cancel"), null)
                    .show();
            return true;
        }
        // For unmatched codes: the exception's own message, or a generic retry text when it has
        // none.
        Ui.toast(act, e.getMessage() == null ? I18n.tr("dl_failed_retry") : e.getMessage());
        return true;
    }

    private static void showLimitDialog(
            final MainActivity act,
            String title,
            String message,
            String primaryText,
            final Runnable primaryAction,
            String secondaryText,
            final Runnable secondaryAction
    ) {
        LinearLayout box = Ui.vertical(act);
        box.setPadding(Ui.dp(act, 22), Ui.dp(act, 20), Ui.dp(act, 22), Ui.dp(act, 10));
        box.setMinimumWidth(Ui.dp(act, 300));
        box.addView(Ui.text(act, title, 18, Ui.TEXT, true));
        TextView body = Ui.text(act, message, 13, Ui.SUB, false);
        body.setPadding(0, Ui.dp(act, 10), 0, Ui.dp(act, 18));
        box.addView(body);
        // Created before the buttons so their click listeners can dismiss it through this final
        // reference.
        final AlertDialog dialog = new AlertDialog.Builder(act).setView(box).create();
        TextView primary = Ui.button(act, primaryText, Ui.PRIMARY, Ui.WHITE);
        primary.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        primary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Dismisses first and then runs the action, so the dialog is already closing when
                // the tab switches.
                if (primaryAction != null) primaryAction.run();
            }
        });
        box.addView(primary);

        LinearLayout footer = Ui.horizontal(act);
        footer.setGravity(Gravity.CENTER);
        footer.setPadding(0, Ui.dp(act, 10), 0, Ui.dp(act, 6));
        // The secondary link is added only for non-empty text; passing null leaves just the close
        // link in the footer.
        if (secondaryText != null && secondaryText.length() > 0) {
            TextView secondary = Ui.text(act, secondaryText, 13, Ui.SUB, false);
            secondary.setPadding(Ui.dp(act, 12), Ui.dp(act, 6), Ui.dp(act, 12), Ui.dp(act, 6));
            secondary.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (secondaryAction != null) secondaryAction.run();
                }
            });
            footer.addView(secondary);
        }
        TextView close = Ui.text(act, I18n.tr("action_got_it"), 13, Ui.HINT, false);
        close.setPadding(Ui.dp(act, 12), Ui.dp(act, 6), Ui.dp(act, 12), Ui.dp(act, 6));
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        footer.addView(close);
        box.addView(footer);
        dialog.show();
        if (dialog.getWindow() != null) {
            // Set after show() so the dialog's own window sizing does not overwrite it; on a
            // screen 1080 px wide the width becomes (int) 928.8 = 928 px.
            dialog.getWindow().setLayout((int) (act.getResources().getDisplayMetrics().widthPixels * 0.86f), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
