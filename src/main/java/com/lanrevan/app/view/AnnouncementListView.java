/*
 * Shows announcements as a paged list of cards, ten per page. On the first show it renders the
 * cached first page if it has items, and then fetches the first page on a single background
 * worker. Scrolling near the end loads further pages through fetchHistory. Every result is posted
 * to the main thread, where the loading, hasMore and nextPage fields are read and written. A
 * failed first-page fetch falls back to the cache with an offline banner and stops further paging.
 * Tapping a card opens its detail screen through the activity.
 */
package com.lanrevan.app.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrevan.app.MainActivity;
import com.lanrevan.app.Screen;
import com.lanrevan.app.data.Announcements;
import com.lanrevan.app.i18n.I18n;
import com.lanrevan.app.ui.Ui;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 公告列表：离线降级、滚动加载更多。每页 10 条。
 */
public class AnnouncementListView extends Screen {

    /**
     * The same page size is sent to both the first-page fetch and the history fetch.
     */
    private static final int PAGE_SIZE = 10;

    // One worker, in order; it ends after 30 s idle, so a screen left behind keeps no thread.
    private final ExecutorService io = new ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    private final Handler main = new Handler(Looper.getMainLooper());

    private final TextView offlineBanner;
    private final TextView status;
    private final TextView footer;
    private final ListView listView;
    private final AnnouncementAdapter adapter;

    /**
     * Makes onShow run the cache render and the first fetch only once.
     */
    private boolean started;
    /**
     * One flag covers both first-page and more-page requests, so at most one is in flight; it is
     * set and cleared only on the UI thread.
     */
    private boolean loading;
    /**
     * Page number for the next loadMore. It starts at 2 because page one always comes from the
     * cache or from fetchList, and it is reset to 2 whenever a first page replaces the list.
     */
    private int nextPage = 2;
    /**
     * Derived from total against count in showPage, or from the page's own flag in loadMore; it is
     * cleared when a first-page fetch fails.
     */
    private boolean hasMore = true;

    public AnnouncementListView(MainActivity act) {
        super(act);
        offlineBanner = Ui.text(act, "", 12, 0xFF8A5A00, true);
        status = Ui.text(act, "", 13, Ui.HINT, false);
        footer = Ui.text(act, "", 12, Ui.HINT, false);
        listView = new ListView(act);
        adapter = new AnnouncementAdapter(act);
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
        TextView title = Ui.text(act, I18n.tr("announce_title"), 16, Ui.TEXT, true);
        title.setGravity(Gravity.CENTER);
        title.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView refresh = Ui.text(act, I18n.tr("action_refresh"), 12, Ui.PRIMARY, true);
        refresh.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { loadFirst(true); } });
        header.addView(back);
        header.addView(title);
        header.addView(refresh);
        col.addView(header);

        offlineBanner.setPadding(Ui.dp(act, 12), Ui.dp(act, 8), Ui.dp(act, 12), Ui.dp(act, 8));
        offlineBanner.setBackground(Ui.round(0xFFFFF3D6, 10));
        offlineBanner.setVisibility(View.GONE);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        blp.setMargins(Ui.dp(act, 14), Ui.dp(act, 10), Ui.dp(act, 14), 0);
        col.addView(offlineBanner, blp);

        status.setGravity(Gravity.CENTER);
        status.setPadding(Ui.dp(act, 20), Ui.dp(act, 40), Ui.dp(act, 20), Ui.dp(act, 40));
        status.setText(I18n.tr("loading"));
        col.addView(status);

        listView.setDivider(new ColorDrawable(Color.TRANSPARENT));
        listView.setDividerHeight(Ui.dp(act, 8));
        listView.setPadding(Ui.dp(act, 14), Ui.dp(act, 6), Ui.dp(act, 14), Ui.dp(act, 14));
        // Lets rows scroll through the list's padding instead of being clipped at its edge.
        listView.setClipToPadding(false);
        listView.setCacheColorHint(Color.TRANSPARENT);
        footer.setGravity(Gravity.CENTER);
        footer.setPadding(0, Ui.dp(act, 8), 0, Ui.dp(act, 14));
        // Added as non-selectable, so the footer shows paging status but does not react to taps.
        listView.addFooterView(footer, null, false);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView view, int scrollState) { }
            @Override public void onScroll(AbsListView view, int first, int visible, int total) {
                // Fires when the last visible row is within two of the end, footer included. For
                // example, with 10 items plus the footer (total 11), first 5 and visible 4 give 9
                // >= 9, which triggers. An empty adapter blocks paging before any first page
                // exists.
                if (adapter.getCount() > 0 && total > 0 && hasMore && !loading
                        && first + visible >= total - 2) {
                    loadMore();
                }
            }
        });
        col.addView(listView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        root.addView(col, new android.widget.FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onShow() {
        if (started) return;
        started = true;
        // Cached items appear at once, and showPage marks them seen even before the network
        // answers.
        renderCache();
        loadFirst(false);
    }

    private void renderCache() {
        Announcements.Page cache = Announcements.loadListCache(act);
        // A cache with an empty list is treated the same as no cache.
        if (cache != null && !cache.list.isEmpty()) {
            showPage(cache, true, true);
            offlineBanner.setVisibility(View.GONE);
        } else {
            status.setVisibility(View.VISIBLE);
            status.setText(I18n.tr("loading"));
        }
    }

    private void loadFirst(boolean force) {
        // Refresh is ignored while any request is running, including a loadMore.
        if (loading) return;
        loading = true;
        if (force) {
            status.setVisibility(View.VISIBLE);
            status.setText(I18n.tr("loading"));
        }
        io.execute(new Runnable() {
            @Override public void run() {
                try {
                    final Announcements.Page p = Announcements.fetchList(act, PAGE_SIZE);
                    main.post(new Runnable() {
                        @Override public void run() {
                            loading = false;
                            nextPage = 2;
                            offlineBanner.setVisibility(View.GONE);
                            // The fresh first page replaces the whole list, dropping any pages
                            // appended before it.
                            showPage(p, true, true);
                        }
                    });
                } catch (final Exception e) {
                    main.post(new Runnable() {
                        @Override public void run() {
                            loading = false;
                            // When nothing is on screen the cache is used as the fallback;
                            // otherwise the current rows stay and only the banner is added.
                            if (adapter.getCount() == 0) {
                                Announcements.Page cache = Announcements.loadListCache(act);
                                if (cache != null && !cache.list.isEmpty()) {
                                    showPage(cache, true, true);
                                    String updated = cache.updatedAt.length() == 0 ? "-" : cache.updatedAt;
                                    offlineBanner.setText(I18n.tr("announce_offline", updated));
                                    offlineBanner.setVisibility(View.VISIBLE);
                                } else {
                                    status.setVisibility(View.VISIBLE);
                                    status.setText(I18n.tr("announce_load_failed"));
                                }
                            } else {
                                Announcements.Page cache = Announcements.loadListCache(act);
                                String updated = cache == null ? "" : cache.updatedAt;
                                if (updated.length() == 0) updated = "-";
                                offlineBanner.setText(I18n.tr("announce_offline", updated));
                                offlineBanner.setVisibility(View.VISIBLE);
                            }
                            // Set after showPage, so it overrides the value showPage computed;
                            // scroll paging stays off until a later successful loadFirst
                            // recomputes it.
                            hasMore = false;
                            footer.setText(I18n.tr("list_no_more"));
                        }
                    });
                }
            }
        });
    }

    private void loadMore() {
        if (loading || !hasMore) return;
        loading = true;
        footer.setText(I18n.tr("loading_more"));
        // Captured so that nextPage advances from the page actually requested.
        final int requestPage = nextPage;
        io.execute(new Runnable() {
            @Override public void run() {
                try {
                    final Announcements.Page p = Announcements.fetchHistory(act, requestPage, PAGE_SIZE);
                    main.post(new Runnable() {
                        @Override public void run() {
                            loading = false;
                            // The new page is appended after the existing rows.
                            adapter.addAll(p.list);
                            // Advanced only on success; hasMore here comes from the page's flag
                            // rather than from a total.
                            nextPage = requestPage + 1;
                            hasMore = p.hasMore;
                            footer.setText(I18n.tr(hasMore ? "announce_load_more" : "announce_no_more"));
                        }
                    });
                } catch (Exception e) {
                    main.post(new Runnable() {
                        @Override public void run() {
                            // nextPage and hasMore are left unchanged, so the next scroll near the
                            // end asks for the same page again.
                            loading = false;
                            footer.setText(I18n.tr("announce_load_failed"));
                        }
                    });
                }
            }
        });
    }

    private void showPage(Announcements.Page page, boolean replace, boolean markSeen) {
        if (replace) adapter.setAll(page.list);
        else adapter.addAll(page.list);
        int count = adapter.getCount();
        // For example, a total of 23 with 10 rows gives true, and a total of 10 with 10 rows gives
        // false.
        hasMore = page.total > count;
        nextPage = 2;
        // The status line is shown only for an empty list, and then it carries the empty message.
        status.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
        if (count == 0) status.setText(I18n.tr("announce_empty"));
        footer.setText(I18n.tr(hasMore ? "announce_load_more" : "announce_no_more"));
        // Every caller shown passes true, so each first page shown, cached or fetched, marks
        // announcements as seen.
        if (markSeen) Announcements.markSeen(act);
    }

    /**
     * Keeps its own list of items and builds a new card for every row, so convertView is never
     * reused.
     */
    private class AnnouncementAdapter extends BaseAdapter {
        private final Context ctx;
        private final List<Announcements.Item> data = new ArrayList<Announcements.Item>();
        AnnouncementAdapter(Context c) { this.ctx = c; }

        void setAll(List<Announcements.Item> list) {
            data.clear();
            if (list != null) data.addAll(list);
            notifyDataSetChanged();
        }

        void addAll(List<Announcements.Item> list) {
            if (list != null) data.addAll(list);
            notifyDataSetChanged();
        }

        @Override public int getCount() { return data.size(); }
        @Override public Announcements.Item getItem(int position) { return data.get(position); }
        /**
         * The position is used as the row id, so ids are not stable across setAll.
         */
        @Override public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Announcements.Item item = data.get(position);
            LinearLayout card = Ui.vertical(ctx);
            card.setBackground(Ui.round(Color.WHITE, 14));
            card.setPadding(Ui.dp(ctx, 14), Ui.dp(ctx, 12), Ui.dp(ctx, 14), Ui.dp(ctx, 12));

            LinearLayout head = Ui.horizontal(ctx);
            TextView title = Ui.text(ctx, item.title, 14, Ui.TEXT, true);
            title.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            head.addView(title);
            if (item.pinned) {
                TextView badge = Ui.text(ctx, I18n.tr("announce_badge_pinned"), 10, Ui.ORANGE, true);
                badge.setPadding(Ui.dp(ctx, 8), Ui.dp(ctx, 3), Ui.dp(ctx, 8), Ui.dp(ctx, 3));
                badge.setBackground(Ui.round(0xFFFFF3D6, 9));
                head.addView(badge);
            }
            card.addView(head);

            // A summary is added only when it is non-empty, and it is capped at two lines.
            if (item.summary != null && item.summary.length() > 0) {
                TextView summary = Ui.text(ctx, item.summary, 12, Ui.SUB, false);
                summary.setMaxLines(2);
                summary.setPadding(0, Ui.dp(ctx, 6), 0, 0);
                card.addView(summary);
            }
            String d = datePart(item.publishedAt);
            if (d.length() > 0) {
                TextView date = Ui.text(ctx, I18n.tr("announce_published_at", d), 10, Ui.HINT, false);
                date.setPadding(0, Ui.dp(ctx, 6), 0, 0);
                card.addView(date);
            }
            card.setClickable(true);
            card.setOnClickListener(new View.OnClickListener() {
                // The item is captured per card, so each click opens that card's own announcement
                // id.
                @Override public void onClick(View v) { act.openAnnouncementDetail(item.id); }
            });
            return card;
        }
    }

    /**
     * Returns "" for null and the first ten characters when the string is long enough; otherwise
     * it returns the string whole.
     */
    private static String datePart(String s) {
        if (s == null) return "";
        if (s.length() >= 10) return s.substring(0, 10);
        return s;
    }
}
