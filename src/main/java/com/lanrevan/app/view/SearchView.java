/*
 * Shows a keyword search screen whose results come from Api page by page, and falls back to a
 * local offline pack when the network fails. Typing schedules a delayed search, while the keyboard
 * search action, the button, a retry tap or an initial keyword search at once. Each request takes
 * a ticket from SearchRequestGate, runs on a single background worker and posts its result back to
 * the main thread. Both sides re-check the ticket, so only the newest search changes the UI. The
 * main-thread fields keyword, page, loading and hasMore decide whether scrolling near the end
 * fetches the next page.
 */
package com.lanrevan.app.view;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanrevan.app.MainActivity;
import com.lanrevan.app.Screen;
import com.lanrevan.app.data.Api;
import com.lanrevan.app.data.Models;
import com.lanrevan.app.data.OfflinePack;
import com.lanrevan.app.data.SearchRequestGate;
import com.lanrevan.app.i18n.I18n;
import com.lanrevan.app.ui.Ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 多关键字搜索页。
 *
 * <p>接入 {@link SearchRequestGate} + 400ms 去抖：连点 / 去抖触发多次
 * 搜索只有最后一次生效，第一页结果可复用缓存，翻页用 page 自增不被去抖。</p>
 *
 * <p>后端返回 429 限流时显示本地化提示，而不是服务端原文。</p>
 */
public class SearchView extends Screen {

    /**
     * Number of items asked of Api.search for each page, on the first page and on every later one.
     */
    private static final int PAGE_SIZE = 20;
    /**
     * Delay after the last text change before the debounce runnable runs doSearch.
     */
    private static final long DEBOUNCE_MS = 400L;

    /**
     * Trimmed keyword given at construction; if it is non-empty, build() fills the input with it
     * and searches once the layout is posted.
     */
    private final String initialKeyword;
    // One worker, in order; it ends after 30 s idle, so a screen left behind keeps no thread.
    private final ExecutorService io = new ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    private final Handler main = new Handler(Looper.getMainLooper());
    private final SearchRequestGate gate = new SearchRequestGate();
    /**
     * One shared instance, so removeCallbacks(debounce) in the watcher, doSearch and onHide can
     * cancel whichever delayed search is pending.
     */
    private final Runnable debounce = new Runnable() {
        @Override public void run() { doSearch(); }
    };

    private final EditText input;
    private final TextView status;
    private final TextView footer;
    private final TextView gateNote;
    private final TextView offlineBanner;
    private final ListView listView;
    private final ContentAdapter adapter;

    private ProgressBar loadingSpinner;
    private LinearLayout searchButton;
    private TextView searchButtonText;

    /**
     * Last submitted search text, which can differ from what the input shows now; load and the
     * result messages use this value, not the live text.
     */
    private String keyword = "";
    /**
     * Next page to request when scrolling, set to reqPage + 1 after each applied result.
     */
    private int page = 1;
    /**
     * True while a network request is in flight; paging loads are skipped while it is set, but a
     * reset load ignores it.
     */
    private boolean loading = false;
    private boolean hasMore = true;

    public SearchView(MainActivity act) { this(act, null); }
    public SearchView(MainActivity act, String initial) {
        super(act);
        // A null initial keyword becomes empty, so the check in build() never needs a null test.
        initialKeyword = initial == null ? "" : initial.trim();
        input = new EditText(act);
        status = Ui.text(act, I18n.tr("search_prompt"), 13, Ui.HINT, false);
        footer = Ui.text(act, "", 11, Ui.HINT, false);
        gateNote = Ui.text(act, "", 11, 0xFF8A5A00, false);
        gateNote.setPadding(Ui.dp(act, 12), Ui.dp(act, 8), Ui.dp(act, 12), Ui.dp(act, 8));
        gateNote.setBackground(Ui.round(0xFFFFF3D6, 10));
        gateNote.setVisibility(View.GONE);
        offlineBanner = Ui.text(act, "", 12, 0xFF8A5A00, true);
        offlineBanner.setPadding(Ui.dp(act, 12), Ui.dp(act, 8), Ui.dp(act, 12), Ui.dp(act, 8));
        offlineBanner.setBackground(Ui.round(0xFFFFF3D6, 10));
        offlineBanner.setVisibility(View.GONE);
        listView = new ListView(act);
        // Tapping a result opens its detail screen by the item's id.
        adapter = new ContentAdapter(act, new ContentAdapter.OnItemClick() {
            @Override public void onItem(Models.ContentItem item) { act.openDetail(item.id); }
        });
    }

    @Override
    protected void build() {
        LinearLayout page = Ui.vertical(act);
        page.setBackgroundColor(Ui.BG);

        LinearLayout header = Ui.horizontal(act);
        header.setBackgroundColor(Color.WHITE);
        header.setPadding(Ui.dp(act, 14), Ui.dp(act, 12), Ui.dp(act, 14), Ui.dp(act, 12));
        TextView back = Ui.text(act, I18n.tr("common_back"), 14, Ui.PRIMARY, true);
        back.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { act.back(); }
        });
        TextView title = Ui.text(act, I18n.tr("search_title"), 16, Ui.TEXT, true);
        title.setGravity(Gravity.CENTER);
        title.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView rightSpacer = Ui.text(act, "", 14, Ui.PRIMARY, true);
        rightSpacer.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(act, 48), ViewGroup.LayoutParams.WRAP_CONTENT));
        header.addView(back);
        header.addView(title);
        header.addView(rightSpacer);
        page.addView(header);

        // 搜索行
        LinearLayout searchRow = Ui.horizontal(act);
        LinearLayout.LayoutParams searchRowLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        searchRowLp.setMargins(Ui.dp(act, 14), Ui.dp(act, 12), Ui.dp(act, 14), Ui.dp(act, 4));
        searchRow.setLayoutParams(searchRowLp);
        input.setSingleLine(true);
        input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        input.setHint(I18n.tr("search_hint"));
        input.setHintTextColor(Ui.HINT);
        input.setTextColor(Ui.TEXT);
        input.setPadding(Ui.dp(act, 14), Ui.dp(act, 9), Ui.dp(act, 14), Ui.dp(act, 9));
        input.setBackground(Ui.round(Color.WHITE, 20));
        input.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) { doSearch(); return true; }
                return false;
            }
        });
        // 防抖——输入后 400ms 无新变化才发请求
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                // Every edit first cancels the pending search, so only the last edit within 400 ms
                // fires. Clearing the field cancels it and schedules nothing.
                main.removeCallbacks(debounce);
                if (s.toString().trim().length() == 0) return;
                main.postDelayed(debounce, DEBOUNCE_MS);
            }
        });
        searchButton = Ui.horizontal(act);
        searchButton.setGravity(Gravity.CENTER);
        searchButton.setPadding(Ui.dp(act, 10), Ui.dp(act, 6), Ui.dp(act, 10), Ui.dp(act, 6));
        searchButton.setBackground(Ui.round(Ui.PRIMARY, 14));
        searchButton.setClickable(true);
        searchButton.setFocusable(true);
        LinearLayout.LayoutParams searchButtonLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        searchButtonLp.leftMargin = Ui.dp(act, 8);
        searchButton.setLayoutParams(searchButtonLp);
        loadingSpinner = new ProgressBar(act, null, android.R.attr.progressBarStyleSmall);
        loadingSpinner.setIndeterminate(true);
        loadingSpinner.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        LinearLayout.LayoutParams spinnerLp = new LinearLayout.LayoutParams(Ui.dp(act, 14), Ui.dp(act, 14));
        spinnerLp.rightMargin = Ui.dp(act, 5);
        loadingSpinner.setLayoutParams(spinnerLp);
        loadingSpinner.setVisibility(View.GONE);
        searchButtonText = Ui.text(act, I18n.tr("action_search"), 12, Color.WHITE, true);
        searchButton.addView(loadingSpinner);
        searchButton.addView(searchButtonText);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { doSearch(); }
        });
        searchRow.addView(input);
        searchRow.addView(searchButton);
        page.addView(searchRow);

        LinearLayout.LayoutParams gateLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        gateLp.setMargins(Ui.dp(act, 14), Ui.dp(act, 8), Ui.dp(act, 14), 0);
        page.addView(gateNote, gateLp);
        LinearLayout.LayoutParams obLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        obLp.setMargins(Ui.dp(act, 14), Ui.dp(act, 8), Ui.dp(act, 14), 0);
        page.addView(offlineBanner, obLp);
        status.setGravity(Gravity.CENTER);
        status.setPadding(Ui.dp(act, 16), Ui.dp(act, 40), Ui.dp(act, 16), Ui.dp(act, 40));
        page.addView(status);

        listView.setDivider(new ColorDrawable(Color.TRANSPARENT));
        listView.setDividerHeight(Ui.dp(act, 8));
        listView.setPadding(Ui.dp(act, 16), 0, Ui.dp(act, 16), Ui.dp(act, 8));
        listView.setClipToPadding(false);
        footer.setGravity(Gravity.CENTER);
        footer.setPadding(0, Ui.dp(act, 8), 0, Ui.dp(act, 18));
        listView.addFooterView(footer, null, false);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView view, int scrollState) { }
            @Override public void onScroll(AbsListView view, int first, int visible, int total) {
                // total includes the footer view. With 20 items plus the footer, total is 21, so a
                // load starts once first + visible reaches 19. The adapter-count check stops an
                // empty list, which shows only the footer, from fetching.
                if (adapter.getCount() > 0 && total > 0 && hasMore && !loading && first + visible >= total - 2) {
                    load(false);
                }
            }
        });
        page.addView(listView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        root.addView(page, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (initialKeyword.length() > 0) {
            // setText also fires the text watcher and schedules the debounce. The posted doSearch
            // below runs first and removes it, so only one search starts.
            input.setText(initialKeyword);
            input.setSelection(input.getText().length());
            // Posted, so the first search starts after the view hierarchy has been attached.
            page.post(new Runnable() { @Override public void run() { doSearch(); } });
        }
    }

    @Override
    public void onHide() {
        // 离开搜索界面时清理防抖任务，避免回页面后误触发搜索
        main.removeCallbacks(debounce);
    }

    /** gating 提示：有受限源时显示提示。 */
    private void renderGateNote(Models.ContentPage result) {
        // A limited gating object from the server takes precedence, and its message, label and
        // ratio fill the note.
        Models.MagnetGating gating = result.gating;
        if (gating != null && gating.limited()) {
            gateNote.setVisibility(View.VISIBLE);
            gateNote.setText(I18n.tr("home_gate_note", gating.message, gating.label, gating.ratio));
            return;
        }
        // 兜底：列表里有 magnetGated 条目
        boolean any = false;
        // Without server gating, the note shows only if at least one listed item is flagged
        // magnetGated; otherwise it is hidden.
        for (Models.ContentItem it : result.list) if (it.magnetGated) { any = true; break; }
        gateNote.setVisibility(any ? View.VISIBLE : View.GONE);
        if (any) gateNote.setText(I18n.tr("home_gate_partial"));
    }

    /** 断网 → 在离线包里本地搜索（标题/作者/分类命中）。 */
    private boolean renderOffline() {
        // Returns false when there is no snapshot or it holds no items, so handleError goes on to
        // show its retry message.
        OfflinePack.Snapshot snap = OfflinePack.load(act);
        if (snap == null || snap.items.isEmpty()) return false;
        // Locale.US lowercasing keeps matching independent of the device language; the match is a
        // plain substring test on title, author and category joined by spaces.
        String key = keyword.toLowerCase(Locale.US);
        List<Models.ContentItem> hit = new ArrayList<Models.ContentItem>();
        for (Models.ContentItem it : snap.items) {
            String hay = (it.title + " " + it.author + " " + it.categoryName).toLowerCase(Locale.US);
            if (key.length() == 0 || hay.contains(key)) hit.add(it);
        }
        adapter.setAll(hit);
        gateNote.setVisibility(View.GONE);
        // Offline results are one complete list, so hasMore is cleared to stop scroll paging.
        hasMore = false;
        // Removes any retry handler left from the failure that led here.
        status.setOnClickListener(null);
        footer.setText(I18n.tr("home_offline_footer", hit.size()));
        offlineBanner.setText(I18n.tr("offline_banner_updated", snap.updatedText()));
        offlineBanner.setVisibility(View.VISIBLE);
        if (hit.isEmpty()) {
            status.setVisibility(View.VISIBLE);
            status.setText(I18n.tr("search_offline_empty", keyword));
        } else {
            status.setVisibility(View.GONE);
        }
        return true;
    }

    /** 取消防抖（若存在）然后立即搜索——用户主动操作优先于防抖。 */
    private void doSearch() {
        main.removeCallbacks(debounce);
        String text = input.getText().toString().trim();
        // An empty or whitespace-only input only shows a toast; keyword and the current list stay
        // as they were.
        if (text.length() == 0) { Ui.toast(act, I18n.tr("search_enter_keyword")); return; }
        keyword = text;
        // Resets paging and clears the list so old results disappear before the new first page
        // arrives.
        page = 1;
        hasMore = true;
        adapter.setAll(null);
        load(true);
    }

    /**
     * Starts a search for keyword. reset asks for page 1 and replaces the list; otherwise it asks
     * for page and appends, returning early if a load is already running or no pages remain.
     */
    private void load(final boolean reset) {
        if (keyword.length() == 0) return;
        if (!reset && (loading || !hasMore)) return;
        final int reqPage = reset ? 1 : page;
        // The ticket carries the keyword, the call handle used for cancellation, and possibly a
        // cached first page.
        final SearchRequestGate.Ticket ticket = gate.begin(keyword, reqPage);
        // A cache hit is applied at once on the main thread as a fresh first page, with no request
        // and no "searching" status.
        if (ticket.fromCache()) {
            loading = false;
            setLoadingUi(false);
            applyPage(ticket.cached, true, 1);
            return;
        }
        loading = true;
        setLoadingUi(true);
        status.setOnClickListener(null);
        status.setVisibility(View.VISIBLE);
        status.setText(I18n.tr("search_searching"));
        io.execute(new Runnable() {
            @Override public void run() {
                // Skips the request when a newer search has already taken over before this task
                // ran.
                if (!gate.isCurrent(ticket)) return;
                try {
                    final Models.ContentPage result =
                            Api.search(ticket.keyword, reqPage, PAGE_SIZE, ticket.call);
                    // Only first pages are cached, keyed by the ticket's keyword; this happens on
                    // the worker before the UI check.
                    if (reqPage == 1) SearchRequestGate.putCache(ticket.keyword, result);
                    main.post(new Runnable() { @Override public void run() {
                        // Checked again on the main thread, since a new search may have started
                        // while this runnable was queued.
                        if (!gate.isCurrent(ticket)) return;
                        loading = false;
                        setLoadingUi(false);
                        applyPage(result, reset, reqPage);
                    }});
                } catch (final Api.ApiException e) {
                    // Cancelled calls (code CANCELED or a cancelled call) and superseded tickets
                    // return without touching the UI.
                    if (e.code == Api.Call.CANCELED
                            || ticket.call.isCanceled() || !gate.isCurrent(ticket)) return;
                    // Errors reach handleError only for a ticket that is still current, and
                    // loading is cleared first.
                    main.post(new Runnable() { @Override public void run() {
                        if (!gate.isCurrent(ticket)) return;
                        loading = false;
                        setLoadingUi(false);
                        handleError(e, reset);
                    }});
                } catch (Throwable t) {
                    // Any other failure, such as a parse error, shows the generic failure text
                    // with a tap-to-retry status.
                    if (!gate.isCurrent(ticket)) return;
                    main.post(new Runnable() { @Override public void run() {
                        if (!gate.isCurrent(ticket)) return;
                        loading = false;
                        setLoadingUi(false);
                        showRetry(I18n.tr("search_failed"));
                    }});
                }
            }
        });
    }

    private void applyPage(Models.ContentPage result, boolean reset, int reqPage) {
        offlineBanner.setVisibility(View.GONE);
        // reset replaces the list, otherwise the page is appended. The gating note is then
        // recomputed from this page alone.
        if (reset) adapter.setAll(result.list); else adapter.addAll(result.list);
        renderGateNote(result);
        hasMore = result.hasMore;
        // For example, an applied page 1 sets page to 2, so the next scroll load asks for page 2.
        page = reqPage + 1;
        status.setOnClickListener(null);
        // The status is shown only when the list ends up empty, and then it reads the no-result
        // text with the keyword.
        status.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
        if (adapter.getCount() == 0) status.setText(I18n.tr("search_no_result", keyword));
        footer.setText(I18n.tr(hasMore ? "list_load_more" : "list_no_more"));
    }

    private void handleError(Api.ApiException e, boolean reset) {
        // A rate limit (HTTP 429) shows the localized "too frequent" text and no retry handler,
        // whatever message the server sent.
        if (e.code == 429) {
            status.setVisibility(View.VISIBLE);
            status.setText(I18n.tr("search_too_frequent"));
            status.setOnClickListener(null);
            return;
        }
        // Only a first-page network failure tries the offline pack; a failed next page keeps the
        // current list and shows a retry.
        if (reset && OfflinePack.isNetworkFailure(e) && renderOffline()) return;
        // Code 0 means a network-level failure. Any other code shows the server message, or the
        // generic text when that message is null or empty.
        if (e.code == 0) showRetry(I18n.tr("search_network_error"));
        else showRetry(e.getMessage() == null || e.getMessage().length() == 0 ? I18n.tr("search_failed") : e.getMessage());
    }

    private void showRetry(String text) {
        status.setVisibility(View.VISIBLE);
        status.setText(text);
        // The handler removes itself before searching, so a second tap cannot start another
        // search. doSearch reads the current input, not the stored keyword.
        status.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { status.setOnClickListener(null); doSearch(); }
        });
    }

    private void setLoadingUi(boolean isLoading) {
        // searchButton is created in build(), so calls made before build() change nothing.
        if (searchButton == null) return;
        loadingSpinner.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        searchButtonText.setText(I18n.tr(isLoading ? "search_wait" : "action_search"));
    }

}
