/*
 * Builds the support line that sits at the bottom of pages. It starts hidden and is filled in only
 * when AdManager reports the ad config. A config with an empty support email leaves or puts it
 * hidden. Otherwise it shows the address and, on tap, tries to open a mail app with a mailto
 * intent; if that fails, it copies the address to the clipboard and shows a toast.
 */
package com.lanrevan.app.view;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.lanrevan.app.MainActivity;
import com.lanrevan.app.ad.AdConfig;
import com.lanrevan.app.ad.AdManager;
import com.lanrevan.app.i18n.I18n;
import com.lanrevan.app.ui.Ui;

/** 所有页面底部的客服邮箱一行（来自广告配置的 support_email）；没有邮箱时隐藏。 */
public final class SupportFooter {
    private static final String TAG = "SupportFooter";

    private SupportFooter() {}

    public static View create(final MainActivity act) {
        final TextView line = Ui.text(act, "", 11, Ui.HINT, false);
        line.setGravity(Gravity.CENTER);
        line.setPadding(Ui.dp(act, 12), Ui.dp(act, 4), Ui.dp(act, 12), Ui.dp(act, 4));
        // Stays hidden until the config callback decides whether there is an address to show.
        line.setVisibility(View.GONE);
        // The view is returned at once and filled in later, so callers can place it before the
        // config has arrived.
        AdManager.whenConfigReady(act, new AdManager.ConfigCallback() {
            @Override public void onConfig(AdConfig cfg) {
                final String email = cfg.supportEmail;
                // An empty address hides the line even if an earlier callback had shown it.
                if (email.length() == 0) { line.setVisibility(View.GONE); return; }
                line.setText(I18n.tr("support_footer", email));
                line.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) { mail(act, email); }
                });
                line.setVisibility(View.VISIBLE);
            }
        });
        return line;
    }

    /** Opens a mail app to the address; without one, the address is copied instead. */
    private static void mail(MainActivity act, String email) {
        try {
            act.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email)));
            // Returning here skips the clipboard fallback once a mail app has accepted the intent.
            return;
        } catch (ActivityNotFoundException e) {
            /* fallback: copy */
        } catch (Throwable e) {
            // Any other failure is logged and then also falls through to copying the address.
            Log.w(TAG, "mail failed", e);
        }
        try {
            ClipboardManager cm = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText("support_email", email));
            Ui.toast(act, I18n.tr("support_email_copied", email));
        } catch (Exception e) {
            // If the clipboard is unavailable or fails, the user gets a copy-failed toast instead.
            Ui.toast(act, I18n.tr("toast_copy_failed"));
        }
    }
}
