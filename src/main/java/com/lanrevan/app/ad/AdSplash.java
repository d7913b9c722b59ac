/*
 * Shows a full-screen splash ad over the app's first screen. maybeShow waits for the ad config,
 * and renderingSlot decides whether the splash slot may show now. load then builds the overlay and
 * fetches the image, and only when the image is in does show attach the overlay, count the
 * impression and start a once-a-second countdown on the skip label. The config and the image must
 * both arrive before one deadline, fixed when maybeShow is called. close fades the overlay and
 * removes it, and its tag makes later timer ticks and taps do nothing.
 */
package com.lanrevan.app.ad;

import android.graphics.Color;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrevan.app.MainActivity;
import com.lanrevan.app.data.ImageLoader;
import com.lanrevan.app.i18n.I18n;
import com.lanrevan.app.ui.Ui;

/** 开屏广告：盖在内置启动页之上，倒计时结束或点“跳过”关闭，点图片打开落地页。 */
public final class AdSplash {
    private static final String TAG = "AdSplash";
    /** Config and image must both be there within this long after start, or no splash ad. */
    private static final long WAIT_MS = 3_000L;
    /** Seconds the ad stays up unless skipped. */
    private static final int SHOW_SEC = 5;

    private AdSplash() {}

    public static void maybeShow(final MainActivity act) {
        // The deadline is fixed here, so time spent waiting for the config shortens the wait for
        // the image: a config at 2.5 s leaves 0.5 s. uptimeMillis is not moved by wall-clock
        // changes.
        final long deadline = SystemClock.uptimeMillis() + WAIT_MS;
        AdManager.whenConfigReady(act, new AdManager.ConfigCallback() {
            @Override public void onConfig(AdConfig cfg) {
                // A config that arrives after the deadline shows no splash at all, and nothing is
                // retried.
                if (SystemClock.uptimeMillis() > deadline) { Log.i(TAG, "config too late"); return; }
                AdConfig.Slot slot = AdManager.renderingSlot(act, AdConfig.SLOT_SPLASH);
                // null covers ads turned off, members with ads hidden, a missing or unusable slot,
                // an interval not yet over, or a daily limit already reached.
                if (slot == null) return;
                load(act, slot, deadline);
            }
        });
    }

    private static void load(final MainActivity act, final AdConfig.Slot slot, final long deadline) {
        final FrameLayout overlay = new FrameLayout(act);
        overlay.setBackgroundColor(Color.WHITE);
        // Swallows touches on the screen below while it is up.
        overlay.setClickable(true);
        final ImageView image = new ImageView(act);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        overlay.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The label starts at SHOW_SEC (5); the countdown lowers it from there.
        final TextView skip = Ui.text(act, I18n.tr("ad_splash_skip", SHOW_SEC), 13, Color.WHITE, false);
        skip.setGravity(Gravity.CENTER);
        skip.setPadding(Ui.dp(act, 14), Ui.dp(act, 6), Ui.dp(act, 14), Ui.dp(act, 6));
        skip.setBackground(Ui.round(0x88000000, 16));
        FrameLayout.LayoutParams slp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
        slp.setMargins(0, Ui.dp(act, 36), Ui.dp(act, 16), 0);
        overlay.addView(skip, slp);
        // The image is loaded first; the overlay goes up only once it is there.
        ImageLoader.load(AdManager.absoluteUrl(slot.imageUrl), image, new Runnable() {
            @Override public void run() {
                // The activity may have closed while the image downloaded; then no overlay is
                // added.
                if (act.isFinishing() || act.isDestroyed()) return;
                if (SystemClock.uptimeMillis() > deadline) { Log.i(TAG, "image too late"); return; }
                show(act, slot, overlay, image, skip);
            }
        }, new Runnable() {
            @Override public void run() { Log.w(TAG, "image failed: " + slot.imageUrl); }
        });
    }

    private static void show(final MainActivity act, final AdConfig.Slot slot, final FrameLayout overlay,
                             ImageView image, final TextView skip) {
        // Added last, so it sits above the built-in splash and the first screen.
        act.addContentView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The impression is counted only now that the overlay and its image are attached, so a
        // late or failed image counts nothing.
        AdManager.recordImpression(act, AdConfig.SLOT_SPLASH);
        skip.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { close(overlay); }
        });
        image.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Taps during the fade-out are ignored, so a double tap reports one click and
                // opens the target once.
                if (overlay.getTag() != null) return;
                AdManager.recordClick(act, AdConfig.SLOT_SPLASH);
                AdManager.openTarget(act, slot.targetUrl);
                close(overlay);
            }
        });
        // Counts down once a second: 5, 4, … 1, then closes.
        overlay.postDelayed(new Runnable() {
            // This is a field of the one runnable that reposts itself, so each tick sees the
            // lowered value. The label goes 4, 3, 2, 1, and at 0 the overlay closes, about five
            // seconds after show.
            int left = SHOW_SEC;
            @Override public void run() {
                // The countdown stops once the overlay is removed or already closing, for example
                // after a skip or a tap on the image.
                if (overlay.getParent() == null || overlay.getTag() != null) return;
                left--;
                if (left <= 0) { close(overlay); return; }
                skip.setText(I18n.tr("ad_splash_skip", left));
                overlay.postDelayed(this, 1000L);
            }
        }, 1000L);
    }

    private static void close(final View overlay) {
        // Fades out like the built-in splash; the tag marks it closing, so a second close is a no-op.
        if (overlay.getParent() == null || overlay.getTag() != null) return;
        overlay.setTag("closing");
        // The 240 ms fade ends by detaching the overlay; the null parent check covers an overlay
        // that was already removed.
        overlay.animate().alpha(0f).setDuration(240).withEndAction(new Runnable() {
            @Override public void run() {
                ViewGroup p = (ViewGroup) overlay.getParent();
                if (p != null) p.removeView(overlay);
            }
        }).start();
    }
}
