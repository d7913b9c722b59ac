/*
 * Builds an in-page ad slot view: a rounded frame holding a center-cropped image with a small
 * badge in its top-right corner. ImageLoader fills the image from the slot's image URL, made
 * absolute by AdManager. When the image arrives, the caller's onShown runs, guarded so it fires
 * once at most; if the image fails, the frame is hidden. A tap reports a click through AdManager
 * and opens the slot's target URL.
 */
package com.lanrevan.app.ad;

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

/** 页面内广位（首页横幅、详情页底部）：图片、角标，点击记录并打开落地页。 */
public final class AdSlotView {
    private static final String TAG = "AdSlotView";

    private AdSlotView() {}

    /**
     * Builds the slot's view. onShown runs once, when the image is on screen; a failed image
     * collapses the view and counts no impression.
     */
    public static View create(final MainActivity act, final String slotId, final AdConfig.Slot slot, final Runnable onShown) {
        final FrameLayout box = new FrameLayout(act);
        // The light grey rounded background is also what shows while the image is still loading.
        box.setBackground(Ui.round(0xFFF0F2F5, 12));
        // Rounded corners also clip the image.
        box.setClipToOutline(true);
        final ImageView image = new ImageView(act);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // An empty title leaves the image without a content description.
        if (slot.title.length() > 0) image.setContentDescription(slot.title);
        box.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView badge = Ui.text(act, I18n.tr("ad_badge"), 9, Ui.WHITE, false);
        badge.setPadding(Ui.dp(act, 5), Ui.dp(act, 1), Ui.dp(act, 5), Ui.dp(act, 1));
        badge.setBackground(Ui.round(0x66000000, 6));
        FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
        blp.setMargins(0, Ui.dp(act, 6), Ui.dp(act, 6), 0);
        box.addView(badge, blp);

        // A one-element array lets the anonymous callback flip the flag, so onShown runs no more
        // than once for this view.
        final boolean[] shown = {false};
        ImageLoader.load(AdManager.absoluteUrl(slot.imageUrl), image, new Runnable() {
            @Override public void run() {
                if (shown[0]) return;
                shown[0] = true;
                if (onShown != null) onShown.run();
            }
        }, new Runnable() {
            @Override public void run() {
                Log.w(TAG, "image failed: " + slotId);
                // GONE takes the slot out of the layout, so a broken image leaves no empty box
                // behind.
                box.setVisibility(View.GONE);
            }
        });
        box.setClickable(true);
        box.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The click is reported on its own background thread before the target opens, so
                // it is sent even when openTarget can only show its failure toast.
                AdManager.recordClick(act, slotId);
                AdManager.openTarget(act, slot.targetUrl);
            }
        });
        return box;
    }
}
