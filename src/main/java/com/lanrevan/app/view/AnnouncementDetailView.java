/*
 * Shows one announcement by id. On the first show it renders a cached detail if there is one, or a
 * loading line if not, and then always starts a fresh fetch on a single background worker. A
 * successful fetch is posted back to the main thread, hides the offline banner and re-renders. A
 * failed fetch reads the cache again and either renders it under an offline banner with its update
 * time, or shows a failure line. The header's refresh calls load(true), which shows the loading
 * line before fetching.
 */
package com.lanrevan.app.view;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanrevan.app.MainActivity;
import com.lanrevan.app.Screen;
import com.lanrevan.app.data.Announcements;
import com.lanrevan.app.i18n.I18n;
import com.lanrevan.app.ui.Ui;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 公告详情界面：离线降级、加载中；正文按 HTML 渲染。
 */
public class AnnouncementDetailView extends Screen {

    /**
     * One background thread runs every fetch in the order it was submitted. Results are posted to
     * the main handler because views may only be touched on the UI thread. It ends after 30 s
     * idle, so a screen left behind keeps no thread.
     */
    private final ExecutorService io = new ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    /**
     * Runnables posted here run on the UI thread, so every view change after a fetch goes through
     * it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Shown only when a fetch has failed and cached content is on screen instead.
     */
    private final TextView offlineBanner;
    private final TextView titleView;
    private final TextView metaView;
    private final TextView bodyView;
    /**
     * Shared line for the loading, failure and empty-body messages; it sits above the body inside
     * the scroll content.
     */
    private final TextView status;

    /**
     * The same id keys both the cache read and the network fetch.
     */
    private final long id;
    /**
     * Set on the first onShow so the cache render and the first fetch happen only once, even if
     * the screen is shown again.
     */
    private boolean started;

    public AnnouncementDetailView(MainActivity act, long id) {
        super(act);
        this.id = id;
        offlineBanner = Ui.text(act, "", 12, 0xFF8A5A00, true);
        titleView = Ui.text(act, "", 19, Ui.TEXT, true);
        metaView = Ui.text(act, "", 11, Ui.HINT, false);
        bodyView = Ui.text(act, "", 14, Ui.TEXT, false);
        bodyView.setLineSpacing(Ui.dp(act, 3), 1.25f);
        bodyView.setLinkTextColor(Ui.PRIMARY);
        // Without a LinkMovementMethod, taps on links produced by Html.fromHtml in the body would
        // do nothing.
        bodyView.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());
        status = Ui.text(act, "", 13, Ui.HINT, false);
    }

    @Override
    protected void build() {
        LinearLayout col = Ui.vertical(act);
        col.setBackgroundColor(Ui.BG);

        LinearLayout header = Ui.horizontal(act);
        header.setBackgroundColor(Color.WHITE);
        header.setPadding(Ui.dp(act, 14), Ui.dp(act, 12), Ui.dp(act, 14), Ui.dp(act, 12));
        TextView back = Ui.text(act, I18n.tr("common_back"), 14, Ui.PRIMARY, true);
        back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { act.back(); } });
        TextView title = Ui.text(act, I18n.tr("announce_detail_title"), 16, Ui.TEXT, true);
        title.setGravity(Gravity.CENTER);
        // Zero width with weight 1 gives the title all the space left between back and refresh, so
        // it stays centred.
        title.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView refresh = Ui.text(act, I18n.tr("action_refresh"), 12, Ui.PRIMARY, true);
        refresh.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { load(true); } });
        header.addView(back);
        header.addView(title);
        header.addView(refresh);
        col.addView(header);

        offlineBanner.setPadding(Ui.dp(act, 12), Ui.dp(act, 8), Ui.dp(act, 12), Ui.dp(act, 8));
        offlineBanner.setBackground(Ui.round(0xFFFFF3D6, 10));
        offlineBanner.setVisibility(View.GONE);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        blp.setMargins(Ui.dp(act, 16), Ui.dp(act, 10), Ui.dp(act, 16), 0);
        col.addView(offlineBanner, blp);

        ScrollView scroll = new ScrollView(act);
        LinearLayout content = Ui.vertical(act);
        content.setPadding(Ui.dp(act, 18), Ui.dp(act, 16), Ui.dp(act, 18), Ui.dp(act, 24));

        titleView.setLineSpacing(0, 1.2f);
        content.addView(titleView);
        metaView.setPadding(0, Ui.dp(act, 8), 0, Ui.dp(act, 14));
        content.addView(metaView);
        View line = new View(act);
        line.setBackgroundColor(Ui.LINE);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(act, 1));
        llp.bottomMargin = Ui.dp(act, 14);
        content.addView(line, llp);

        status.setGravity(Gravity.CENTER);
        status.setPadding(0, Ui.dp(act, 24), 0, Ui.dp(act, 24));
        // Starts hidden; onShow, load and render decide when it appears.
        status.setVisibility(View.GONE);
        content.addView(status);

        content.addView(bodyView);
        scroll.addView(content);
        // Zero height with weight 1 makes the scroll area fill whatever is left below the header
        // and the banner.
        col.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        root.addView(col, new android.widget.FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onShow() {
        if (started) return;
        started = true;
        // The cache is read synchronously on the UI thread so something can appear before the
        // network answers.
        Announcements.Detail cached = Announcements.loadDetailCache(act, id);
        if (cached != null) {
            render(cached);
            // Cached content on first show is not treated as offline, so no banner appears here.
            offlineBanner.setVisibility(View.GONE);
        } else {
            status.setVisibility(View.VISIBLE);
            status.setText(I18n.tr("loading"));
        }
        // Runs whether or not a cache was found, so cached content is replaced once the fetch
        // succeeds.
        load(false);
    }

    private void load(boolean force) {
        // Only refresh passes true; on first show onShow has already set the status, and with a
        // cache the cached body stays visible with no loading line.
        if (force) {
            status.setVisibility(View.VISIBLE);
            status.setText(I18n.tr("loading"));
        }
        io.execute(new Runnable() {
            @Override public void run() {
                try {
                    // Runs on the worker thread; any exception from the fetch goes to the fallback
                    // branch below.
                    final Announcements.Detail d = Announcements.fetchDetail(act, id);
                    main.post(new Runnable() {
                        // Hides a banner left by an earlier failed refresh; render hides the
                        // status line itself when the body is non-empty.
                        @Override public void run() { offlineBanner.setVisibility(View.GONE); render(d); }
                    });
                } catch (final Exception e) {
                    main.post(new Runnable() {
                        @Override public void run() {
                            // After a failure the cache is read again on the UI thread rather than
                            // reusing what onShow saw.
                            Announcements.Detail d = Announcements.loadDetailCache(act, id);
                            if (d != null) {
                                render(d);
                                // An empty update time is shown as "-" in the banner text.
                                String updated = d.updatedAt.length() == 0 ? "-" : d.updatedAt;
                                offlineBanner.setText(I18n.tr("announce_offline", updated));
                                offlineBanner.setVisibility(View.VISIBLE);
                            } else {
                                status.setVisibility(View.VISIBLE);
                                status.setText(I18n.tr("announce_detail_failed"));
                            }
                        }
                    });
                }
            }
        });
    }

    private void render(Announcements.Detail d) {
        // A null detail leaves every view as it was.
        if (d == null) return;
        titleView.setText(d.title);
        StringBuilder meta = new StringBuilder();
        // The pinned badge comes first and is followed by a separator before the date.
        if (d.pinned) meta.append(I18n.tr("announce_badge_pinned")).append(" · ");
        String at = d.publishedAt == null ? "" : d.publishedAt;
        // Keeps only the first ten characters, so a value shaped like yyyy-MM-ddTHH:mm:ss becomes
        // yyyy-MM-dd; shorter strings are kept whole.
        if (at.length() >= 10) at = at.substring(0, 10);
        if (at.length() > 0) meta.append(I18n.tr("announce_published_at", at));
        metaView.setText(meta.toString().trim());

        String body = d.body == null ? "" : d.body;
        // A null or whitespace-only body counts as missing: the body is cleared and the failure
        // line shown, while the title and meta stay filled.
        if (body.trim().length() == 0) {
            bodyView.setText("");
            status.setVisibility(View.VISIBLE);
            status.setText(I18n.tr("announce_detail_failed"));
            return;
        }
        status.setVisibility(View.GONE);
        try {
            // FROM_HTML_MODE_COMPACT separates block elements with single line breaks instead of
            // blank lines.
            bodyView.setText(android.text.Html.fromHtml(body,
                    android.text.Html.FROM_HTML_MODE_COMPACT));
        } catch (Throwable t) {
            bodyView.setText(body);
        }
        bodyView.setTextColor(Ui.TEXT);
        bodyView.setBackgroundColor(Color.TRANSPARENT);
    }
}
