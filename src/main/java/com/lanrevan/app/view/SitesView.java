/*
 * Shows a scrollable list of sites fetched through Api.sites, as a plain list or with server-side
 * probing. Requests run on a single background worker, and each result or error is posted back to
 * the main thread, where the loading flag and all views are touched. onShow starts the first plain
 * load once. The header buttons and the status line's retry go through load, which drops calls
 * while a request is running. render rebuilds every card from the returned page, and row lays out
 * one card with badges, probe results and an error line, opening the site's URL on tap.
 */
package com.lanrevan.app.view;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanrevan.app.MainActivity;
import com.lanrevan.app.Screen;
import com.lanrevan.app.data.Api;
import com.lanrevan.app.data.Models;
import com.lanrevan.app.i18n.I18n;
import com.lanrevan.app.ui.Ui;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 站点列表：从首页顶部进入。刷新取普通列表，"检测"让服务器逐个探测站点（probe=1），
 * 每行显示站点的名称、说明、地址、状态和探测结果，点一行用浏览器打开站点。
 */
public class SitesView extends Screen {

    // One worker, in order; it ends after 30 s idle, so a screen left behind keeps no thread.
    private final ExecutorService io = new ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    /**
     * Posts the worker's results onto the main looper, so render, the status line and the loading
     * flag are only touched there.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * summary, status and list are created once in the constructor and placed in the layout by
     * build(). load and render then update these same instances.
     */
    private final TextView summary;
    private final TextView status;
    private final LinearLayout list;

    /**
     * Set by the first onShow so later showings keep the rows already loaded instead of fetching
     * again.
     */
    private boolean started;
    /** Only one request at a time; taps while one runs are dropped. Main thread only. */
    private boolean loading;

    public SitesView(MainActivity act) {
        super(act);
        summary = Ui.text(act, "", 12, Ui.HINT, false);
        status = Ui.text(act, "", 13, Ui.HINT, false);
        list = Ui.vertical(act);
    }

    @Override
    protected void build() {
        LinearLayout col = Ui.vertical(act);
        col.setBackgroundColor(Ui.BG);

        LinearLayout header = Ui.horizontal(act);
        header.setBackgroundColor(Color.WHITE);
        header.setPadding(Ui.dp(act, 14), Ui.dp(act, 12), Ui.dp(act, 14), Ui.dp(act, 12));
        TextView back = Ui.text(act, I18n.tr("common_back"), 14, Ui.PRIMARY, true);
        back.setOnClickListener(v -> act.back());
        TextView title = Ui.text(act, I18n.tr("sites_title"), 16, Ui.TEXT, true);
        title.setGravity(Gravity.CENTER);
        title.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView probe = Ui.text(act, I18n.tr("sites_probe"), 12, Ui.PRIMARY, true);
        probe.setPadding(0, 0, Ui.dp(act, 14), 0);
        // Probe passes true and refresh passes false. Both go through load, so a tap on either
        // while a request runs is ignored.
        probe.setOnClickListener(v -> load(true));
        TextView refresh = Ui.text(act, I18n.tr("action_refresh"), 12, Ui.PRIMARY, true);
        refresh.setOnClickListener(v -> load(false));
        header.addView(back);
        header.addView(title);
        header.addView(probe);
        header.addView(refresh);
        col.addView(header);

        summary.setPadding(Ui.dp(act, 16), Ui.dp(act, 10), Ui.dp(act, 16), 0);
        summary.setVisibility(View.GONE);
        col.addView(summary);

        status.setGravity(Gravity.CENTER);
        status.setPadding(Ui.dp(act, 20), Ui.dp(act, 40), Ui.dp(act, 20), Ui.dp(act, 40));
        status.setText(I18n.tr("loading"));
        col.addView(status);

        ScrollView scroll = new ScrollView(act);
        list.setPadding(Ui.dp(act, 14), Ui.dp(act, 10), Ui.dp(act, 14), Ui.dp(act, 14));
        scroll.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Zero height with weight 1 lets the scroll view fill whatever the header, summary and
        // status leave.
        col.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        root.addView(col, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onShow() {
        if (started) return;
        started = true;
        load(false);
    }

    private void load(final boolean probe) {
        if (loading) return;
        loading = true;
        // The status line is only tappable after a failure. A new request removes the retry
        // listener that the failure set.
        status.setOnClickListener(null);
        status.setVisibility(View.VISIBLE);
        status.setText(I18n.tr(probe ? "sites_probing" : "loading"));
        io.execute(() -> {
            try {
                final Models.SitePage page = Api.sites(probe);
                // The flag is reset on the main thread before render runs, so the next tap can
                // start a request again.
                main.post(() -> { loading = false; render(page); });
            } catch (final Exception e) {
                main.post(() -> {
                    loading = false;
                    // Rows already shown stay; the message above them retries the same request.
                    status.setVisibility(View.VISIBLE);
                    // When the exception has no message, the generic load_failed text fills the
                    // message slot.
                    status.setText(I18n.tr("home_load_failed_retry",
                            e.getMessage() == null ? I18n.tr("load_failed") : e.getMessage()));
                    // The retry repeats the failed mode, so a failed probe is retried as a probe
                    // and not as a plain refresh.
                    status.setOnClickListener(v -> load(probe));
                });
            }
        });
    }

    private void render(Models.SitePage page) {
        // Every result replaces all rows; no rows from an earlier page are kept.
        list.removeAllViews();
        summary.setText(I18n.tr("sites_summary", page.total, page.enabled));
        summary.setVisibility(View.VISIBLE);
        // If the list is empty, the status line stays and shows the empty text while the summary
        // still gives the totals. Otherwise the status is hidden.
        status.setVisibility(page.list.isEmpty() ? View.VISIBLE : View.GONE);
        if (page.list.isEmpty()) status.setText(I18n.tr("sites_empty"));
        for (Models.SiteItem item : page.list) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = Ui.dp(act, 8);
            list.addView(row(item), lp);
        }
    }

    private View row(final Models.SiteItem item) {
        LinearLayout card = Ui.vertical(act);
        card.setBackground(Ui.round(Color.WHITE, 14));
        card.setPadding(Ui.dp(act, 14), Ui.dp(act, 12), Ui.dp(act, 14), Ui.dp(act, 12));

        LinearLayout head = Ui.horizontal(act);
        head.setGravity(Gravity.CENTER_VERTICAL);
        // Disabled sites get the hint colour for their name, plus the disabled badge added below.
        TextView name = Ui.text(act, item.name, 14, item.enabled ? Ui.TEXT : Ui.HINT, true);
        name.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        head.addView(name);
        if (item.verified) head.addView(badge(I18n.tr("sites_verified"), Ui.GREEN, 0xFFE6F7F0));
        if (!item.enabled) head.addView(badge(I18n.tr("sites_disabled"), Ui.SUB, Ui.LINE));
        card.addView(head);

        // Empty info or an empty URL adds no line to the card.
        if (item.info.length() > 0) {
            TextView info = Ui.text(act, item.info, 12, Ui.SUB, false);
            info.setPadding(0, Ui.dp(act, 6), 0, 0);
            card.addView(info);
        }
        if (item.mainUrl.length() > 0) {
            TextView url = Ui.text(act, item.mainUrl, 12, Ui.PRIMARY, false);
            url.setPadding(0, Ui.dp(act, 6), 0, 0);
            card.addView(url);
        }
        // Probe results: the HTTP status and the count the server found, when it reported them.
        StringBuilder line = new StringBuilder();
        // Only positive values are shown. For example, http 200 and count 15 produce the http
        // text, a " · " separator and the count text, in green. http 0 and count 3 produce the
        // count text alone, in the hint colour, because 0 is outside 200–399.
        if (item.http > 0) line.append(I18n.tr("sites_http", item.http));
        if (item.count > 0) {
            if (line.length() > 0) line.append(" · ");
            line.append(I18n.tr("sites_count", item.count));
        }
        if (line.length() > 0) {
            // The text is green for statuses from 200 to 399 and grey for anything else, including
            // when no status was reported.
            TextView probe = Ui.text(act, line.toString(), 11,
                    item.http >= 200 && item.http < 400 ? Ui.GREEN : Ui.HINT, false);
            probe.setPadding(0, Ui.dp(act, 6), 0, 0);
            card.addView(probe);
        }
        if (item.error.length() > 0) {
            TextView error = Ui.text(act, item.error, 11, Ui.RED, false);
            error.setPadding(0, Ui.dp(act, 4), 0, 0);
            card.addView(error);
        }
        // Only cards that have a URL are clickable.
        if (item.mainUrl.length() > 0) {
            card.setClickable(true);
            card.setOnClickListener(v -> {
                try {
                    // If no app can show the URL, or the intent fails, the tap ends in a toast
                    // instead of a crash.
                    act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.mainUrl)));
                } catch (Exception e) { Ui.toast(act, I18n.tr("toast_no_app_link")); }
            });
        }
        return card;
    }

    /**
     * Builds a small rounded label. Its 6 dp left margin separates it from the name or from the
     * badge before it.
     */
    private TextView badge(String text, int color, int bg) {
        TextView badge = Ui.text(act, text, 10, color, true);
        badge.setPadding(Ui.dp(act, 8), Ui.dp(act, 3), Ui.dp(act, 8), Ui.dp(act, 3));
        badge.setBackground(Ui.round(bg, 9));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = Ui.dp(act, 6);
        badge.setLayoutParams(lp);
        return badge;
    }
}
