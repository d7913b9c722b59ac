/*
 * Builds the home screen and fills it from background work: a header, a member status strip, an
 * announcement card, an offline banner, a search row, a hot-word ticker, a limited-browsing note,
 * category chips, an ad slot and a paged content list. Every network call runs on one
 * single-thread executor, and its result is posted back through the main-looper handler, so views
 * and paging fields only change on the UI thread. The feed is driven by load. The refresh button,
 * a chip tap, an error tap or an empty list on show start a fresh load, and the scroll listener
 * appends more pages near the end of the list. These paths share page, hasMore, loading and
 * loadGen. When a fresh load fails on the network, a stored offline snapshot is shown instead.
 * Member status stays current through a Session listener that is added in onShow and removed in
 * onHide.
 */
package com.lanrevan.app.view;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrevan.app.MainActivity;
import com.lanrevan.app.Screen;
import com.lanrevan.app.ad.AdConfig;
import com.lanrevan.app.ad.AdManager;
import com.lanrevan.app.ad.AdSlotView;
import com.lanrevan.app.data.Announcements;
import com.lanrevan.app.data.Api;
import com.lanrevan.app.data.ClockSync;
import com.lanrevan.app.data.Models;
import com.lanrevan.app.data.OfflinePack;
import com.lanrevan.app.data.OfflineQuota;
import com.lanrevan.app.data.Session;
import com.lanrevan.app.i18n.I18n;
import com.lanrevan.app.ui.Ui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** 首页：分类筛选 + 分页追加 + 磁链限制浏览提示。 */
public class HomeView extends Screen {
    /**
     * One background thread serves the announcement, hot-word and feed requests, so they run one
     * after another in the order they were submitted.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Each background result goes through this handler before it touches a view or the paging
     * fields.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ContentAdapter adapter;
    /**
     * body holds the whole built page and is attached to root in build; catsBar is emptied and
     * refilled by renderCats.
     */
    private final LinearLayout body = Ui.vertical(act), catsBar = Ui.horizontal(act);
    private final FrameLayout adHost = new FrameLayout(act);
    /**
     * Shows loading text, the empty-list message or a load error; after a successful load it is
     * visible only when a fresh load returned no items.
     */
    private final TextView status = Ui.text(act, "", 13, Ui.HINT, false);
    private final TextView sourceText = Ui.text(act, "", 11, 0xE6FFFFFF, false);
    private final TextView footer = Ui.text(act, "", 11, Ui.HINT, false);
    private final ListView listView = new ListView(act);
    private final LinearLayout memberStrip = Ui.horizontal(act), announceCard = Ui.vertical(act);
    private final TextView memberStripText = Ui.text(act, "", 12, Ui.PRIMARY, false);
    private final TextView announceBadge = Ui.text(act, I18n.tr("announce_title"), 11, Ui.PRIMARY, true);
    private final TextView announceFlag = Ui.text(act, "", 10, Color.WHITE, true);
    private final TextView announceTitle = Ui.text(act, "", 13, Ui.TEXT, true);
    private final TextView offlineBanner = Ui.text(act, "", 12, 0xFF8A5A00, true);
    private final LinearLayout hotRow = Ui.horizontal(act);
    private final HotWordsTicker hotTicker;
    private final TextView gateNote = Ui.text(act, "", 11, 0xFF8A5A00, false);
    /**
     * loading blocks overlapping page loads, and announceLoading allows one announcement fetch in
     * flight. hotLoaded is set before the hot-word request and never cleared, so hot words are
     * fetched at most once per view instance, whether or not that fetch succeeds.
     */
    private boolean loading, announceLoading, hotLoaded;
    /**
     * The page number to request next: set to 1 on a fresh load and to the requested page plus one
     * after each applied result.
     */
    private int page = 1;
    /**
     * Copied from the last applied result and set false by renderOffline; while false, only a
     * fresh load can fetch again.
     */
    private boolean hasMore = true;
    /**
     * The empty string selects all categories and matches the key of the "all" chip that
     * renderCats always adds first.
     */
    private String activeCat = "";
    /** Bumped by each reset; a result from an earlier generation is dropped. */
    private int loadGen;

    /**
     * Creates the views that build later places on the page, and wires list item taps to the
     * detail screen by item id and hot-word taps to a search for that word.
     */
    public HomeView(MainActivity act) {
        super(act);
        adapter = new ContentAdapter(act, item -> act.openDetail(item.id));
        hotTicker = new HotWordsTicker(act, word -> act.openSearch(word));
        memberStrip.setBackground(Ui.round(0xFFEAF2FF, 12)); memberStrip.setPadding(Ui.dp(act, 14), Ui.dp(act, 8), Ui.dp(act, 10), Ui.dp(act, 8));
        memberStripText.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); TextView stripArrow = Ui.text(act, "›", 16, Ui.PRIMARY, true); stripArrow.setPadding(Ui.dp(act, 6), 0, 0, 0);
        // Tapping the strip switches to tab index 2.
        memberStrip.addView(memberStripText); memberStrip.addView(stripArrow); memberStrip.setOnClickListener(v -> act.showTab(2));
        announceCard.setPadding(Ui.dp(act, 14), Ui.dp(act, 10), Ui.dp(act, 14), Ui.dp(act, 10));
        LinearLayout announceBar = Ui.horizontal(act); announceBadge.setPadding(Ui.dp(act, 8), Ui.dp(act, 3), Ui.dp(act, 8), Ui.dp(act, 3)); announceBadge.setBackground(Ui.round(0xFFEAF2FF, 9));
        announceFlag.setPadding(Ui.dp(act, 7), Ui.dp(act, 3), Ui.dp(act, 7), Ui.dp(act, 3)); announceFlag.setVisibility(View.GONE); TextView announceArrow = Ui.text(act, "›", 17, Ui.PRIMARY, true); announceArrow.setPadding(Ui.dp(act, 6), 0, 0, 0);
        // The spacer takes all spare width (weight 1), which pushes the arrow to the far right
        // after the badge and the optional flag.
        announceBar.addView(announceBadge); LinearLayout.LayoutParams flagLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); flagLp.leftMargin = Ui.dp(act, 6); announceBar.addView(announceFlag, flagLp); TextView announceSpacer = Ui.text(act, "", 1, 0, false); announceSpacer.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); announceBar.addView(announceSpacer); announceBar.addView(announceArrow);
        announceCard.addView(announceBar); announceTitle.setMaxLines(1); announceTitle.setEllipsize(TextUtils.TruncateAt.END); announceTitle.setPadding(0, Ui.dp(act, 6), 0, 0); announceCard.addView(announceTitle);
        // The card stays hidden until renderAnnouncement receives a page that has at least one
        // item.
        announceCard.setVisibility(View.GONE); announceCard.setOnClickListener(v -> act.openAnnouncements());
        offlineBanner.setPadding(Ui.dp(act, 12), Ui.dp(act, 8), Ui.dp(act, 12), Ui.dp(act, 8)); offlineBanner.setBackground(Ui.round(0xFFFFF3D6, 10)); offlineBanner.setVisibility(View.GONE);
        // The ticker fills the rest of the row by weight, and the row stays hidden until
        // loadHotWords posts a non-empty word list.
        hotRow.setBackground(Ui.round(Color.WHITE, 18)); hotRow.setGravity(Gravity.CENTER_VERTICAL); TextView hotLabel = Ui.text(act, I18n.tr("home_hot_search"), 11, Ui.ORANGE, true); hotLabel.setPadding(Ui.dp(act, 10), 0, 0, 0); hotRow.addView(hotLabel); hotRow.addView(hotTicker, new LinearLayout.LayoutParams(0, Ui.dp(act, 32), 1)); hotRow.setVisibility(View.GONE);
        gateNote.setPadding(Ui.dp(act, 12), Ui.dp(act, 8), Ui.dp(act, 12), Ui.dp(act, 8)); gateNote.setBackground(Ui.round(0xFFFFF3D6, 10)); gateNote.setVisibility(View.GONE);
    }

    @Override protected void build() {
        LinearLayout page = Ui.vertical(act); page.setBackgroundColor(Ui.BG);
        // 蓝色渐变头部：标题、关于与站点入口。
        LinearLayout header = Ui.vertical(act); header.setBackground(Ui.gradient(0xFF1677FF, 0xFF4FACFE)); header.setPadding(Ui.dp(act, 20), Ui.dp(act, 18), Ui.dp(act, 20), Ui.dp(act, 16));
        LinearLayout headerRow = Ui.horizontal(act); TextView title = Ui.text(act, "Ampel", 21, Color.WHITE, true); title.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView about = Ui.text(act, I18n.tr("about_title"), 12, Color.WHITE, false); about.setPadding(Ui.dp(act, 12), Ui.dp(act, 5), Ui.dp(act, 12), Ui.dp(act, 5)); about.setBackground(Ui.strokeRound(0x22FFFFFF, 0x99FFFFFF, 14, 1)); about.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)); ((LinearLayout.LayoutParams) about.getLayoutParams()).rightMargin = Ui.dp(act, 8); about.setOnClickListener(v -> act.openAbout());
        TextView sites = Ui.text(act, I18n.tr("sites_title"), 12, Color.WHITE, false); sites.setPadding(Ui.dp(act, 12), Ui.dp(act, 5), Ui.dp(act, 12), Ui.dp(act, 5)); sites.setBackground(Ui.strokeRound(0x22FFFFFF, 0x99FFFFFF, 14, 1)); sites.setOnClickListener(v -> act.openSites());
        headerRow.addView(title); headerRow.addView(about); headerRow.addView(sites); sourceText.setPadding(0, Ui.dp(act, 5), 0, 0); header.addView(headerRow); header.addView(sourceText); page.addView(header);
        LinearLayout.LayoutParams stripLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); stripLp.setMargins(Ui.dp(act, 16), Ui.dp(act, 10), Ui.dp(act, 16), 0); page.addView(memberStrip, stripLp);
        LinearLayout.LayoutParams announceLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); announceLp.setMargins(Ui.dp(act, 16), Ui.dp(act, 8), Ui.dp(act, 16), 0); page.addView(announceCard, announceLp);
        LinearLayout.LayoutParams offlineLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); offlineLp.setMargins(Ui.dp(act, 16), Ui.dp(act, 8), Ui.dp(act, 16), 0); page.addView(offlineBanner, offlineLp);
        LinearLayout searchRow = Ui.horizontal(act); LinearLayout.LayoutParams searchRowLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); searchRowLp.setMargins(Ui.dp(act, 16), Ui.dp(act, 12), Ui.dp(act, 16), 0); searchRow.setLayoutParams(searchRowLp);
        TextView search = Ui.text(act, I18n.tr("home_search_hint"), 13, Ui.HINT, false); search.setPadding(Ui.dp(act, 16), Ui.dp(act, 11), Ui.dp(act, 16), Ui.dp(act, 11)); search.setBackground(Ui.round(Color.WHITE, 20)); search.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); search.setOnClickListener(v -> act.openSearch());
        TextView refresh = Ui.text(act, I18n.tr("action_refresh"), 13, Ui.PRIMARY, true); refresh.setPadding(Ui.dp(act, 12), Ui.dp(act, 11), Ui.dp(act, 6), Ui.dp(act, 11)); refresh.setOnClickListener(v -> load(true));
        searchRow.addView(search); searchRow.addView(refresh); page.addView(searchRow);
        LinearLayout.LayoutParams hotLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(act, 34)); hotLp.setMargins(Ui.dp(act, 16), Ui.dp(act, 8), Ui.dp(act, 16), 0); page.addView(hotRow, hotLp);
        LinearLayout.LayoutParams gateLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); gateLp.setMargins(Ui.dp(act, 16), Ui.dp(act, 8), Ui.dp(act, 16), 0); page.addView(gateNote, gateLp);
        HorizontalScrollView catScroll = new HorizontalScrollView(act); catScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout.LayoutParams catScrollLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(act, 42)); catScrollLp.setMargins(0, Ui.dp(act, 8), 0, Ui.dp(act, 2)); catScroll.setLayoutParams(catScrollLp); catsBar.setPadding(Ui.dp(act, 16), 0, Ui.dp(act, 16), 0);
        // Passing null gives only the "all" chip until the first fresh load or offline render
        // supplies categories.
        catsBar.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)); catScroll.addView(catsBar); page.addView(catScroll); renderCats(null);
        // fillBanner runs now with whatever slot is available, and runs again when the ad config
        // is ready. It returns early once the host has a child, so the second call never adds a
        // second ad view.
        adHost.setVisibility(View.GONE); LinearLayout.LayoutParams adLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); adLp.setMargins(Ui.dp(act, 16), Ui.dp(act, 10), Ui.dp(act, 16), Ui.dp(act, 2)); page.addView(adHost, adLp); fillBanner();
        AdManager.whenConfigReady(act, cfg -> fillBanner());
        status.setGravity(Gravity.CENTER); status.setPadding(Ui.dp(act,16),Ui.dp(act,20),Ui.dp(act,16),Ui.dp(act,20)); status.setVisibility(View.GONE); page.addView(status);
        // The footer is added as non-selectable before the adapter is set; load switches its text
        // between "load more" and "no more".
        listView.setDivider(new ColorDrawable(Color.TRANSPARENT)); listView.setDividerHeight(Ui.dp(act, 8)); listView.setPadding(Ui.dp(act,16),0,Ui.dp(act,16),Ui.dp(act,8)); listView.setClipToPadding(false); listView.setCacheColorHint(Color.TRANSPARENT); footer.setGravity(Gravity.CENTER); footer.setPadding(0, Ui.dp(act, 8), 0, Ui.dp(act, 18)); listView.addFooterView(footer, null, false); listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int state) {}
            // Loads the next page when the last visible row comes within two of the total. The
            // total includes the footer: with 20 items plus the footer, total is 21, so the load
            // fires once first + visible reaches 19. The adapter-count check keeps this from
            // firing on an empty list, which the fresh load handles.
            public void onScroll(AbsListView view, int first, int visible, int total) { if (adapter.getCount() > 0 && total > 0 && hasMore && !loading && first + visible >= total - 2) load(false); }
        });
        // Zero height with weight 1 lets the list take all the space left below the fixed rows.
        page.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1)); body.addView(page, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); root.addView(body, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
    /**
     * The listener is registered before the strip is updated, so a later member change is still
     * seen. The feed reloads only when the list is empty, so coming back keeps the pages already
     * loaded. Announcements refresh on every show, while hot words load only the first time.
     */
    @Override public void onShow() {
        Session.addMemberListener(memberListener); updateMemberStrip(); fillBanner(); AdManager.refreshWhenReady(act, cfg -> fillBanner());
        if (adapter.getCount() == 0) load(true);
        loadHotWords();
        loadAnnouncements();
    }
    /**
     * Removes the same Runnable instance that onShow added, so a hidden screen gets no member
     * callbacks.
     */
    @Override public void onHide() { Session.removeMemberListener(memberListener); }

    /**
     * Picks one of three texts: syncing while the server status is unknown, days left for an
     * active member, or tier plus downloads left otherwise.
     */
    private void updateMemberStrip() {
        Models.MemberInfo member = Session.member();
        if (!Session.hasServerStatus()) {
            memberStripText.setText(I18n.tr("home_member_syncing"));
        } else if (Session.serverMemberActive()) {
            long expireEpoch = Session.serverExpireEpoch();
            // Uses the server expiry epoch against the synced clock when it is positive, and
            // member.remainSec otherwise, clamped to at least 0. For example, 90000 seconds left
            // gives 1 day and 200000 gives 2.
            long sec = Math.max(0, expireEpoch > 0 ? expireEpoch - ClockSync.nowSeconds() : member.remainSec);
            long days = sec / 86400;
            // A member with less than a day left (0 whole days) is shown 1 day rather than 0.
            memberStripText.setText(I18n.tr("home_member_days", days == 0 ? 1 : days));
        } else {
            // A negative downloadsRemaining selects the unlimited-today text; a value of 0 or more
            // is shown as a count.
            String remainText = member.downloadsRemaining >= 0
                ? I18n.tr("home_remain_downloads", Math.max(0, member.downloadsRemaining))
                : I18n.tr("home_unlimited_today");
            memberStripText.setText(I18n.tr("home_free_member_strip", member.tierLabelText(), remainText));
        }
    }
    /**
     * With no slot, it drops any ad view and hides the host. With a slot, it adds one 90dp ad view
     * the first time and leaves an existing view in place after that.
     */
    private void fillBanner(){
        AdConfig.Slot slot = AdManager.renderingSlot(act, "home_banner");
        if (slot == null) { if (adHost.getChildCount() > 0) adHost.removeAllViews(); adHost.setVisibility(View.GONE); return; }
        // 已有广告视图时不重复创建。
        if (adHost.getChildCount() > 0) return;
        // Each impression reported by the ad view is recorded under the same "home_banner" key
        // that was used to pick the slot.
        View adView = AdSlotView.create(act, "home_banner", slot, () -> AdManager.recordImpression(act, "home_banner"));
        adHost.addView(adView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(act,90))); adHost.setVisibility(View.VISIBLE);
    }
    /** 先显示缓存公告，再后台拉取最新列表；整卡点击进入公告列表。 */
    private void loadAnnouncements() {
        // Rendering the cache first lets the card appear without waiting for the network; with no
        // cache, the card keeps its previous state.
        Announcements.Page cached = Announcements.loadListCache(act); if (cached != null) renderAnnouncement(cached);
        // The cached render above still runs while a fetch is in flight; only a second network
        // request is skipped.
        if (announceLoading) return; announceLoading = true;
        // A failed fetch only clears the flag, so the cached or earlier card stays as it was.
        io.execute(() -> { try { Announcements.Page fresh = Announcements.fetchList(act, 10); main.post(() -> { announceLoading = false; renderAnnouncement(fresh); }); } catch (Throwable err) { main.post(() -> announceLoading = false); } });
    }
    /**
     * The card is highlighted when any item is pinned or there is unread news. The title always
     * comes from the first item. The flag shows "new" ahead of "pinned" when both apply.
     */
    private void renderAnnouncement(Announcements.Page page) {
        if (page == null || page.list.isEmpty()) { announceCard.setVisibility(View.GONE); return; }
        boolean pinned = false; for (Announcements.Item it : page.list) if (it.pinned) { pinned = true; break; }
        boolean unread = Announcements.hasUnread(act); boolean highlighted = pinned || unread;
        announceTitle.setText(page.list.get(0).title);
        announceCard.setBackground(Ui.round(highlighted ? 0xFFFFF7E6 : Color.WHITE, 12));
        announceBadge.setTextColor(highlighted ? 0xFFB26A00 : Ui.PRIMARY); announceBadge.setBackground(Ui.round(highlighted ? 0xFFFFE7BA : 0xFFEAF2FF, 9));
        if (unread) { announceFlag.setText(I18n.tr("announce_badge_new")); announceFlag.setBackground(Ui.round(Ui.ORANGE, 9)); announceFlag.setVisibility(View.VISIBLE); }
        else if (pinned) { announceFlag.setText(I18n.tr("announce_badge_pinned")); announceFlag.setBackground(Ui.round(Ui.ORANGE, 9)); announceFlag.setVisibility(View.VISIBLE); }
        else announceFlag.setVisibility(View.GONE);
        announceCard.setVisibility(View.VISIBLE);
    }
    /**
     * A missing "enabled" field counts as enabled. Null entries and words that are empty after
     * trimming are skipped, and an empty result hides the row. Any error is ignored, which leaves
     * the row hidden.
     */
    private void loadHotWords() {
        if (hotLoaded) return; hotLoaded = true;
        io.execute(() -> { try { JSONObject data = Api.hotWords(); List<String> words = new ArrayList<>(); if (data.optBoolean("enabled", true)) { JSONArray list = data.optJSONArray("list"); if (list != null) for (int i = 0; i < list.length(); i++) { JSONObject item = list.optJSONObject(i); if (item == null) continue; String word = item.optString("word", "").trim(); if (word.length() > 0) words.add(word); } } main.post(() -> { hotTicker.setWords(words); hotRow.setVisibility(words.isEmpty() ? View.GONE : View.VISIBLE); }); } catch (Throwable err) {} });
    }
    /**
     * A page-level limit from the server takes precedence and fills the note with its message,
     * label and ratio. Otherwise the note shows a partial notice if any item is magnet-gated, and
     * hides if none is.
     */
    private void renderGateNote(Models.ContentPage page) {
        Models.MagnetGating gating = page.gating;
        if (gating != null && gating.limited()) { gateNote.setVisibility(View.VISIBLE); gateNote.setText(I18n.tr("home_gate_note", gating.message, gating.label, gating.ratio)); return; }
        boolean hasGated = false; for (Models.ContentItem item : page.list) if (item.magnetGated) { hasGated = true; break; }
        gateNote.setVisibility(hasGated ? View.VISIBLE : View.GONE); if (hasGated) gateNote.setText(I18n.tr("home_gate_partial"));
    }
    private void load(boolean reset) {
        // A page call made while a request is running returns at once. A reset (refresh button or
        // category chip) always goes out, ignores hasMore, restarts at page 1 and makes the
        // result of any request still running stale.
        if ((loading && !reset) || (!reset && !hasMore)) return; loading = true; if (reset) { page = 1; hasMore = true; loadGen++; } final int gen = loadGen;
        status.setVisibility(View.VISIBLE);
        // The category and page are captured now, so a later chip tap or page change cannot alter
        // the request already submitted.
        status.setText(I18n.tr(reset ? "loading" : "loading_more")); final String cat = activeCat; final int reqPage = page;
        // On success, a fresh load replaces the list, chips and gate note, while an append adds
        // items and updates the note only when the server reports a limit. On failure, loading is
        // cleared first. A fresh load that failed on the network then tries the offline snapshot,
        // and if that is not shown, an error appears that retries with a fresh load when tapped.
        io.execute(() -> { try { Models.ContentPage result = Api.feed(reqPage, 20, cat); main.post(() -> { if (gen != loadGen) return; offlineBanner.setVisibility(View.GONE); OfflineQuota.reconcileAsync(act); if (reset) { adapter.setAll(result.list); renderCats(result.categories); renderGateNote(result); } else { adapter.addAll(result.list); if (result.gating != null && result.gating.limited()) renderGateNote(result); } hasMore = result.hasMore; page = reqPage + 1; sourceText.setText(I18n.tr("home_source", result.source)); status.setVisibility(result.list.isEmpty() && reset ? View.VISIBLE : View.GONE); if (reset && result.list.isEmpty()) status.setText(I18n.tr("home_empty")); footer.setText(I18n.tr(hasMore ? "list_load_more" : "list_no_more")); loading = false; }); } catch (Exception e) { main.post(() -> { if (gen != loadGen) return; loading = false; if (reset && OfflinePack.isNetworkFailure(e) && renderOffline()) return; status.setVisibility(View.VISIBLE); status.setText(I18n.tr("home_load_failed_retry", e.getMessage() == null ? I18n.tr("load_failed") : e.getMessage())); status.setOnClickListener(v -> load(true)); }); } });
    }
    /**
     * Returns false when there is no snapshot or it has no items, so load shows its error instead.
     * Items matching activeCat by key or by name are shown, and all items are shown if none match.
     * Chips are built in first-seen order, with an empty key replaced by "magnet" and an empty
     * name by a localized label; for example, items in categories a, (empty), a give chips all, a,
     * magnet. hasMore is set false so scrolling makes no requests.
     */
    private boolean renderOffline(){OfflinePack.Snapshot snap=OfflinePack.load(act);if(snap==null||snap.items.isEmpty())return false;List<Models.ContentItem>shown=new ArrayList<>();for(Models.ContentItem it:snap.items)if(activeCat.length()==0||activeCat.equals(it.category)||activeCat.equals(it.categoryName))shown.add(it);if(shown.isEmpty())shown.addAll(snap.items);List<Models.Category>cats=new ArrayList<>();LinkedHashMap<String,String>catNames=new LinkedHashMap<>();for(Models.ContentItem it:snap.items){String key=it.category.length()>0?it.category:"magnet";if(!catNames.containsKey(key))catNames.put(key,it.categoryName.length()>0?it.categoryName:I18n.tr("common_magnet_resource"));}for(Map.Entry<String,String>entry:catNames.entrySet()){Models.Category cat=new Models.Category();cat.key=entry.getKey();cat.name=entry.getValue();cats.add(cat);}adapter.setAll(shown);renderCats(cats);renderGateNote(new Models.ContentPage());gateNote.setVisibility(View.GONE);hasMore=false;footer.setText(I18n.tr("home_offline_footer",shown.size()));sourceText.setText(I18n.tr("home_offline_source"));offlineBanner.setText(I18n.tr("offline_banner_updated",snap.updatedText()));offlineBanner.setVisibility(View.VISIBLE);status.setVisibility(View.GONE);return true;}
    /**
     * Rebuilds all chips from scratch, always starting with the "all" chip keyed by the empty
     * string.
     */
    private void renderCats(List<Models.Category> cats) { catsBar.removeAllViews(); addChip(I18n.tr("common_all"), ""); if (cats != null) for (Models.Category c : cats) addChip(c.name, c.key); }
    private void addChip(String label, final String key) {
        // The key is stored as the tag so renderCurrentCatsHighlight can restyle chips later
        // without rebuilding them.
        boolean active = key.equals(activeCat); TextView chip = Ui.chip(act, label); chip.setTag(key); chip.setTextColor(active ? Color.WHITE : Ui.SUB); chip.setTypeface(null, active ? Typeface.BOLD : Typeface.NORMAL); chip.setBackground(Ui.round(active ? Ui.PRIMARY : Color.WHITE, 16));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); lp.rightMargin = Ui.dp(act, 8); chip.setLayoutParams(lp);
        // Restyles the chips at once for instant feedback, then starts a fresh load, and that
        // result rebuilds the chips from the server's categories.
        chip.setOnClickListener(v -> { activeCat = key; renderCurrentCatsHighlight(); load(true); });
        catsBar.addView(chip);
    }
    private void renderCurrentCatsHighlight() {
        for (int i = 0; i < catsBar.getChildCount(); i++) {
            View child = catsBar.getChildAt(i);
            if (child instanceof TextView) {
                // A child without a tag is always styled as inactive.
                TextView chip = (TextView) child; boolean active = chip.getTag() != null && activeCat.equals(chip.getTag());
                chip.setTextColor(active ? Color.WHITE : Ui.SUB); chip.setTypeface(null, active ? Typeface.BOLD : Typeface.NORMAL); chip.setBackground(Ui.round(active ? Ui.PRIMARY : Color.WHITE, 16));
            }
        }
    }
    /**
     * Posting to the main handler runs the update on the UI thread whatever thread Session
     * notifies from; the field holds one instance so onHide can remove the exact listener that
     * onShow added.
     */
    private final Runnable memberListener = () -> main.post(this::updateMemberStrip);
}
