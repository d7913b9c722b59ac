/*
 * Decides whether a download starts at once or first passes an interstitial ad dialog. guard
 * checks membership, then whether a config is loaded or can be awaited, then the gate decision for
 * the download interstitial slot, then whether that slot can be rendered. Any check that lets the
 * download through runs proceed immediately. Otherwise show builds a non-cancellable dialog with
 * the slot image and records an impression. Tapping the image runs proceed, while the cancel text
 * closes the dialog without it.
 */
package com.lanrevan.app.ad;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrevan.app.MainActivity;
import com.lanrevan.app.data.ImageLoader;
import com.lanrevan.app.i18n.I18n;
import com.lanrevan.app.ui.Ui;

/** 下载前插屏守卫。会员、配置不可用、无需广告或广位不可渲染时直接放行，否则弹出插屏。 */
public final class AdGate {
    private static final String TAG = "AdGate";
    /**
     * Passed to awaitConfig, 1.2 seconds, only when no config is loaded yet.
     */
    private static final long WAIT_CONFIG_MS = 1_200L;
    /**
     * Five minutes (5 × 60 × 1000 ms); passed to failedRecently, and a true result lets the
     * download through without calling awaitConfig.
     */
    private static final long FAIL_COOLDOWN_MS = 5L * 60L * 1000L;

    private AdGate() {}

    public static void guard(MainActivity act, Runnable proceed) {
        // A null callback means there is nothing to gate, so no ad is shown either.
        if (proceed == null) return;
        if (AdManager.isMember()) {
            Log.i(TAG, "download gate allowed: member");
            proceed.run();
            return;
        }
        // Both branches here let the download proceed when no config can be had, rather than
        // blocking it.
        if (AdManager.config() == null) {
            if (AdManager.failedRecently(FAIL_COOLDOWN_MS)) {
                Log.i(TAG, "download gate allowed: config_recently_failed");
                proceed.run();
                return;
            }
            AdConfig config = AdManager.awaitConfig(act.getApplicationContext(), WAIT_CONFIG_MS);
            if (config == null) {
                Log.i(TAG, "download gate allowed: config_unavailable");
                proceed.run();
                return;
            }
        }
        // Reached with a config that was either already present or just awaited; an allowed
        // decision runs proceed with no ad.
        AdManager.GateDecision decision = AdManager.gateDecision(act, AdConfig.SLOT_DOWNLOAD_INTERSTITIAL);
        if (decision.allowed) {
            Log.i(TAG, "download gate allowed: " + decision.reason);
            proceed.run();
            return;
        }
        // Even though the gate asks for an ad, a null slot from renderingSlot still lets the
        // download proceed.
        AdConfig.Slot slot = AdManager.renderingSlot(act, AdConfig.SLOT_DOWNLOAD_INTERSTITIAL);
        if (slot == null) {
            Log.i(TAG, "download gate allowed: slot_not_renderable");
            proceed.run();
            return;
        }
        Log.i(TAG, "download gate required: " + decision.reason);
        show(act, slot, proceed);
    }

    private static void show(MainActivity act, AdConfig.Slot slot, Runnable proceed) {
        final Dialog dialog = new Dialog(act);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The back key and outside taps cannot close the dialog; only the image tap or the cancel
        // text do.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        LinearLayout root = Ui.vertical(act);
        root.setBackground(Ui.round(Ui.WHITE, 16));
        root.setPadding(Ui.dp(act, 16), Ui.dp(act, 16), Ui.dp(act, 16), Ui.dp(act, 12));
        root.addView(Ui.text(act, I18n.tr("ad_gate_title"), 16, Ui.TEXT, true));
        TextView sub = Ui.text(act, I18n.tr("ad_gate_sub"), 11, Ui.HINT, false);
        sub.setPadding(0, Ui.dp(act, 5), 0, Ui.dp(act, 12));
        root.addView(sub);

        FrameLayout mediaBox = new FrameLayout(act);
        mediaBox.setBackground(Ui.round(0xFFF0F2F5, 12));
        // Hidden until the second loader callback runs, which swaps the image for this failure
        // text.
        final TextView fallback = Ui.text(act, "", 12, Ui.HINT, false);
        fallback.setGravity(Gravity.CENTER);
        fallback.setVisibility(View.GONE);
        mediaBox.addView(fallback, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        final ImageView image = new ImageView(act);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mediaBox.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The slot's image url is passed through absoluteUrl first; the first callback hides the
        // fallback text, the second hides the image and shows the fallback.
        ImageLoader.load(AdManager.absoluteUrl(slot.imageUrl), image, new Runnable() {
            @Override public void run() { fallback.setVisibility(View.GONE); }
        }, new Runnable() {
            @Override public void run() {
                image.setImageDrawable(null);
                image.setVisibility(View.GONE);
                fallback.setText(I18n.tr("ad_gate_load_failed"));
                fallback.setVisibility(View.VISIBLE);
            }
        });
        // Tapping the media box records a click, opens the target url, closes the dialog and then
        // starts the download; it is the only path in the dialog that runs proceed.
        mediaBox.setClickable(true);
        mediaBox.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                AdManager.recordClick(act, AdConfig.SLOT_DOWNLOAD_INTERSTITIAL);
                AdManager.openTarget(act, slot.targetUrl);
                dialog.dismiss();
                proceed.run();
            }
        });
        root.addView(mediaBox, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(act, 300)));

        TextView tip = Ui.text(act, I18n.tr("ad_gate_tip"), 11, Ui.HINT, false);
        tip.setGravity(Gravity.CENTER);
        tip.setPadding(0, Ui.dp(act, 10), 0, 0);
        root.addView(tip);

        TextView cancel = Ui.text(act, I18n.tr("ad_gate_cancel"), 12, Ui.SUB, false);
        cancel.setGravity(Gravity.CENTER);
        cancel.setPadding(0, Ui.dp(act, 12), 0, Ui.dp(act, 4));
        cancel.setOnClickListener(new View.OnClickListener() {
            // Cancel only closes the dialog; proceed is not run, so the download does not start.
            @Override public void onClick(View v) { dialog.dismiss(); }
        });
        root.addView(cancel);
        dialog.setContentView(root);
        // The impression is recorded just before show, once for each dialog built.
        AdManager.recordImpression(act, AdConfig.SLOT_DOWNLOAD_INTERSTITIAL);
        dialog.show();
        // Window attributes are set after show: a transparent background lets the rounded corners
        // show, and the width is 88% of the screen, so 1080 px gives 950 px, with height wrapping
        // the content.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = (int) (act.getResources().getDisplayMetrics().widthPixels * 0.88f);
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
        }
    }
}
