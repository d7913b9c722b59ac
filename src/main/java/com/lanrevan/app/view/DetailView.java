/*
 * Shows one content item's detail screen. A single background worker fetches the item, and the
 * result is posted to the main thread, where render rebuilds the scroll body as a cover banner, an
 * info block, either a magnet card with copy and local-download buttons or a play-ticket button,
 * and a bottom ad. Worker tasks touch the fields item, ticket, loaded and offline only inside
 * posted main-thread runnables. A network failure falls back to a matching offline pack entry and
 * sets offline, which later sends local downloads through the offline quota path instead of server
 * authorization.
 */
package com.lanrevan.app.view;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanrevan.app.MainActivity;
import com.lanrevan.app.Screen;
import com.lanrevan.app.ad.AdConfig;
import com.lanrevan.app.ad.AdGate;
import com.lanrevan.app.ad.AdManager;
import com.lanrevan.app.ad.AdSlotView;
import com.lanrevan.app.data.Api;
import com.lanrevan.app.data.DownloadQuota;
import com.lanrevan.app.data.ImageLoader;
import com.lanrevan.app.data.MeteredGuard;
import com.lanrevan.app.data.Models;
import com.lanrevan.app.data.OfflinePack;
import com.lanrevan.app.data.OfflineQuota;
import com.lanrevan.app.data.P2P;
import com.lanrevan.app.data.Session;
import com.lanrevan.app.i18n.I18n;
import com.lanrevan.app.ui.Ui;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** 详情页：封面/播放/磁力 */
public class DetailView extends Screen {
    /**
     * Gradient colour pairs for the cover banner, chosen in render by the item id's hash, so a
     * given id gets the same pair on every render.
     */
    private static final int[][] HERO = {
            {0xFF667EEA, 0xFF764BA2}, {0xFFF093FB, 0xFFF5576C},
            {0xFF4FACFE, 0xFF00F2FE}, {0xFF43E97B, 0xFF38F9D7}, {0xFFFA709A, 0xFFFEE140}};

    /**
     * Id of the item to show; load passes it to Api.detail and to OfflinePack.find.
     */
    private final String id;
    /**
     * Scrolling body, made in the constructor so build can put it in the ScrollView; load and
     * render clear and refill it, while the top bar stays.
     */
    private final LinearLayout content;
    /**
     * A single worker thread runs detail loading, ticket fetches and download setup one at a time,
     * in the order they were submitted. It ends after 30 s idle, so a screen left behind keeps
     * no thread.
     */
    private final ExecutorService io = new ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    /**
     * Posts worker results to the UI thread, where every view and state field is changed.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The item last rendered; getTicket re-renders from this field rather than from the item its
     * click handler captured.
     */
    private Models.ContentItem item;
    /**
     * Null until a ticket fetch succeeds; it outlives re-renders, and renderPlay adds the ticket
     * card whenever it is set.
     */
    private Models.PlayTicket ticket;
    /**
     * loaded becomes true only after a successful or offline render, so onShow retries after an
     * error; offline marks offline-pack data; bottomAdAdded records that the ad slot was made.
     */
    private boolean loaded, offline, bottomAdAdded;
    /**
     * The one ad view made by addBottomAd, re-added on each later render.
     */
    private View bottomAd;

    public DetailView(MainActivity act, String id) {
        super(act);
        this.id = id;
        this.content = Ui.vertical(act);
    }

    /**
     * Builds the fixed frame: a top bar, a 1dp divider, and the ScrollView holding content, which
     * first shows a loading text until load replaces it.
     */
    @Override
    protected void build() {
        LinearLayout col = Ui.vertical(act);
        col.setBackgroundColor(Ui.BG);

        LinearLayout bar = Ui.horizontal(act);
        bar.setBackgroundColor(Color.WHITE);
        bar.setPadding(Ui.dp(act, 14), Ui.dp(act, 12), Ui.dp(act, 14), Ui.dp(act, 12));
        TextView back = Ui.text(act, I18n.tr("common_back"), 14, Ui.PRIMARY, true);
        back.setOnClickListener(v -> act.back());
        TextView title = Ui.text(act, I18n.tr("detail_title"), 16, Ui.TEXT, true);
        title.setGravity(Gravity.CENTER);
        title.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Empty 48dp view at the right end of the bar, so the weighted title is not pushed off
        // centre by the back label alone.
        TextView pad = Ui.text(act, "", 14, Ui.PRIMARY, true);
        pad.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(act, 48), ViewGroup.LayoutParams.WRAP_CONTENT));
        bar.addView(back);
        bar.addView(title);
        bar.addView(pad);
        col.addView(bar);

        View div = new View(act);
        div.setBackgroundColor(Ui.LINE);
        col.addView(div, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(act, 1)));

        ScrollView sv = new ScrollView(act);
        // Stretches content to the viewport height when it is shorter than the screen.
        sv.setFillViewport(true);
        sv.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 makes the scroll view take all the height left below the bar and
        // divider.
        col.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        root.addView(col, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView loading = Ui.text(act, I18n.tr("loading"), 14, Ui.HINT, false);
        loading.setGravity(Gravity.CENTER);
        loading.setPadding(0, Ui.dp(act, 80), 0, 0);
        // Stays until load's result or error handler calls content.removeAllViews.
        content.addView(loading);
    }

    /**
     * Loads on every show until a load succeeds, so a screen shown again after an error tries
     * again.
     */
    @Override
    public void onShow() {
        if (!loaded) load();
    }

    /**
     * Runs Api.detail on the worker; success posts item, loaded and render together, so render
     * always sees the new item.
     */
    private void load() {
        io.execute(() -> {
            try {
                Models.ContentItem it = Api.detail(id);
                main.post(() -> {
                    item = it;
                    loaded = true;
                    render(it);
                });
            } catch (Exception e) {
                main.post(() -> {
                    // 断网兜底：没拿到详情也别让离线用户看见报错——有离线包且能匹配到本资源才展示
                    Models.ContentItem offlineItem = OfflinePack.isNetworkFailure(e) ? OfflinePack.find(act, id) : null;
                    if (offlineItem != null) {
                        offline = true;
                        loaded = true;
                        item = offlineItem;
                        render(offlineItem);
                        return;
                    }
                    content.removeAllViews();
                    // Shows the exception's message, or a generic failure text when it has none.
                    TextView tip = Ui.text(act, e.getMessage() == null ? I18n.tr("load_failed") : e.getMessage(), 14, Ui.HINT, false);
                    tip.setGravity(Gravity.CENTER);
                    tip.setPadding(0, Ui.dp(act, 80), 0, 0);
                    content.addView(tip);
                });
            }
        });
    }

    /**
     * Clears content first, so the second render that follows a ticket fetch replaces the screen
     * instead of stacking a copy under it.
     */
    private void render(Models.ContentItem it) {
        content.removeAllViews();

        if (offline) {
            OfflinePack.Snapshot snap = OfflinePack.load(act);
            // Shows "-" as the update time when no offline snapshot can be loaded.
            TextView hint = Ui.text(act, I18n.tr("detail_offline", snap == null ? "-" : snap.updatedText()), 12, 0xFF8A5A00, true);
            hint.setPadding(Ui.dp(act, 14), Ui.dp(act, 9), Ui.dp(act, 14), Ui.dp(act, 9));
            hint.setBackground(Ui.round(0xFFFFF3D6, 10));
            content.addView(hint);
        }

        FrameLayout hero = new FrameLayout(act);
        // Math.abs is applied after %, so the index stays within 0 to 4 for every hash; an id "a"
        // hashes to 97, 97 % 5 = 2, giving the third pair.
        int[] heroColors = HERO[Math.abs(it.id.hashCode() % HERO.length)];
        hero.setBackground(Ui.gradient(heroColors[0], heroColors[1]));
        hero.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(act, 170)));
        // The title's first character stands in for the cover; an empty title shows "?".
        TextView placeholder = Ui.text(act, it.title.length() > 0 ? it.title.substring(0, 1) : "?", 56, 0xCCFFFFFF, true);
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        hero.addView(placeholder);
        // The image is stacked above the placeholder, and the loader's callback hides the
        // placeholder; with no cover URL only the letter shows.
        if (it.cover != null && it.cover.length() > 0) {
            ImageView img = new ImageView(act);
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            img.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            hero.addView(img);
            ImageLoader.load(it.cover, img, () -> placeholder.setVisibility(View.GONE));
        }
        // Members-only badge pinned to the banner's top right with 14dp margins.
        if (it.vip) {
            TextView vip = Ui.text(act, I18n.tr("detail_vip_only"), 11, 0xFF7A5200, true);
            vip.setPadding(Ui.dp(act, 10), Ui.dp(act, 4), Ui.dp(act, 10), Ui.dp(act, 4));
            vip.setBackground(Ui.round(0xFFFFD666, 12));
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.TOP | Gravity.RIGHT;
            lp.setMargins(0, Ui.dp(act, 14), Ui.dp(act, 14), 0);
            hero.addView(vip, lp);
        }
        content.addView(hero);

        LinearLayout info = Ui.vertical(act);
        info.setBackgroundColor(Color.WHITE);
        info.setPadding(Ui.dp(act, 20), Ui.dp(act, 18), Ui.dp(act, 20), Ui.dp(act, 18));
        TextView titleView = Ui.text(act, it.title, 20, Ui.TEXT, true);
        // An empty author name shows the localized unknown-author text.
        TextView author = Ui.text(act, it.author.length() > 0 ? it.author : I18n.tr("common_unknown_author"), 13, Ui.SUB, false);
        author.setPadding(0, Ui.dp(act, 5), 0, 0);
        // Builds a line joined by " · ": category, then either the magnet label or, for playable
        // items, duration and play count when above zero; category "Music" with duration 125 gives
        // "Music · 2:05".
        StringBuilder meta = new StringBuilder();
        if (it.categoryName.length() > 0) meta.append(it.categoryName);
        if (it.isMagnet()) {
            if (meta.length() > 0) meta.append(" · ");
            meta.append(I18n.tr("common_magnet_resource"));
        } else {
            if (it.duration > 0) {
                if (meta.length() > 0) meta.append(" · ");
                meta.append(fmtDur(it.duration));
            }
            if (it.playCount > 0) {
                if (meta.length() > 0) meta.append(" · ");
                meta.append(I18n.tr("detail_play_count", it.playCount));
            }
        }
        TextView metaView = Ui.text(act, meta.toString(), 11, Ui.HINT, false);
        metaView.setPadding(0, Ui.dp(act, 5), 0, 0);
        info.addView(titleView);
        info.addView(author);
        info.addView(metaView);
        // Tags go in a horizontally scrolling row; null or empty tags are skipped, and a list with
        // only such tags leaves an empty row.
        if (it.tags != null && !it.tags.isEmpty()) {
            HorizontalScrollView tagScroll = new HorizontalScrollView(act);
            tagScroll.setHorizontalScrollBarEnabled(false);
            LinearLayout tagRow = Ui.horizontal(act);
            tagRow.setPadding(0, Ui.dp(act, 10), 0, 0);
            for (String tag : it.tags) {
                if (tag == null || tag.length() == 0) continue;
                TextView chip = Ui.text(act, tag, 11, Ui.PRIMARY, false);
                chip.setPadding(Ui.dp(act, 10), Ui.dp(act, 4), Ui.dp(act, 10), Ui.dp(act, 4));
                chip.setBackground(Ui.round(0xFFEAF2FF, 11));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.rightMargin = Ui.dp(act, 8);
                chip.setLayoutParams(lp);
                tagRow.addView(chip);
            }
            tagScroll.addView(tagRow);
            info.addView(tagScroll);
        }
        content.addView(info);

        // Magnet items get copy and download actions; others get the play-ticket flow.
        if (it.isMagnet()) renderMagnet(it);
        else renderPlay(it);

        // Added last, so the ad always sits at the end of the body.
        addBottomAd();
    }

    private void addBottomAd() {
        // The slot is requested, and its impression callback wired up, at most once per
        // DetailView; a later render puts the same view back.
        if (bottomAdAdded) { content.addView(bottomAd); return; }
        AdConfig.Slot slot = AdManager.renderingSlot(act, "detail_bottom");
        // With no slot to show, nothing is added and bottomAdAdded stays false, so the next render
        // asks again.
        if (slot == null) return;
        bottomAdAdded = true;
        bottomAd = AdSlotView.create(act, "detail_bottom", slot, () -> AdManager.recordImpression(act, "detail_bottom"));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(act, 100));
        lp.setMargins(Ui.dp(act, 12), Ui.dp(act, 14), Ui.dp(act, 12), Ui.dp(act, 10));
        content.addView(bottomAd, lp);
    }

    /** 磁力资源：复制按钮 + 本地下载（会员资源则转为开通提示） */
    private void renderMagnet(final Models.ContentItem it) {
        LinearLayout card = Ui.vertical(act);
        card.setBackground(Ui.round(Color.WHITE, 14));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cp.setMargins(Ui.dp(act, 12), Ui.dp(act, 12), Ui.dp(act, 12), 0);
        card.setLayoutParams(cp);
        card.setPadding(Ui.dp(act, 16), Ui.dp(act, 14), Ui.dp(act, 16), Ui.dp(act, 14));
        // magnetGated switches the title, text and colours to a membership notice; the text can be
        // selected only when it is the real magnet link.
        TextView cardTitle = Ui.text(act, I18n.tr(it.magnetGated ? "detail_member_resource" : "detail_magnet_link"), 13, it.magnetGated ? Ui.ORANGE : Ui.TEXT, true);
        // An empty gate message falls back to the default membership text.
        TextView cardText = Ui.text(act, it.magnetGated ? (it.gateMessage.length() > 0 ? it.gateMessage : I18n.tr("member_gate_default")) : it.magnet, 11, it.magnetGated ? 0xFF8A5A00 : Ui.SUB, false);
        cardText.setTextIsSelectable(!it.magnetGated);
        cardText.setPadding(0, Ui.dp(act, 6), 0, 0);
        card.addView(cardTitle);
        card.addView(cardText);
        content.addView(card);

        TextView copy = Ui.button(act, I18n.tr(it.magnetGated ? "action_renew" : "action_copy_magnet"), Color.WHITE, Ui.PRIMARY);
        copy.setBackground(Ui.strokeRound(Color.WHITE, Ui.PRIMARY, 22, 1));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bp.setMargins(Ui.dp(act, 12), Ui.dp(act, 12), Ui.dp(act, 12), 0);
        copy.setLayoutParams(bp);
        copy.setOnClickListener(v -> {
            // A gated item's button opens tab 2 instead of copying.
            if (it.magnetGated) { act.showTab(2); return; }
            copyToClipboard(it.magnet);
        });
        content.addView(copy);

        TextView local = Ui.button(act, I18n.tr("action_download_local"), Ui.GREEN, Color.WHITE);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(Ui.dp(act, 12), Ui.dp(act, 12), Ui.dp(act, 12), 0);
        local.setLayoutParams(lp);
        // The button passes itself so the download steps can show progress in its label.
        local.setOnClickListener(v -> addLocalDownload(it, local));
        content.addView(local);

        TextView tip = Ui.text(act, I18n.tr("detail_local_tip"), 11, Ui.HINT, false);
        tip.setGravity(Gravity.CENTER);
        tip.setPadding(Ui.dp(act, 20), Ui.dp(act, 10), Ui.dp(act, 20), Ui.dp(act, 30));
        content.addView(tip);
    }

    /** 视频资源：获取播放入口 */
    private void renderPlay(final Models.ContentItem it) {
        TextView play = Ui.button(act, I18n.tr("action_get_ticket"), Ui.PRIMARY, Color.WHITE);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(Ui.dp(act, 16), Ui.dp(act, 20), Ui.dp(act, 16), 0);
        play.setLayoutParams(lp);
        play.setOnClickListener(v -> getTicket(it));
        content.addView(play);

        // Members without streamWithoutQueue see a hint about queuing.
        if (!Session.member().streamWithoutQueue) {
            TextView queueHint = Ui.text(act, I18n.tr("detail_queue_hint"), 11, Ui.HINT, false);
            queueHint.setGravity(Gravity.CENTER);
            queueHint.setPadding(0, Ui.dp(act, 8), 0, 0);
            content.addView(queueHint);
        }

        // Warns when the item is members-only and Session.serverMemberActive() is false; the play
        // button still shows.
        if (it.vip && !Session.serverMemberActive()) {
            TextView warn = Ui.text(act, I18n.tr("detail_vip_warn"), 11, Ui.ORANGE, false);
            warn.setGravity(Gravity.CENTER);
            warn.setPadding(0, Ui.dp(act, 8), 0, 0);
            content.addView(warn);
        }

        // Shows the ticket from the last successful getTicket, with a selectable URL, its expiry
        // and an open button.
        if (ticket != null) {
            LinearLayout card = Ui.vertical(act);
            card.setBackground(Ui.round(Color.WHITE, 14));
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cp.setMargins(Ui.dp(act, 12), Ui.dp(act, 14), Ui.dp(act, 12), 0);
            card.setLayoutParams(cp);
            card.setPadding(Ui.dp(act, 16), Ui.dp(act, 14), Ui.dp(act, 16), Ui.dp(act, 14));
            TextView ok = Ui.text(act, I18n.tr("detail_ticket_ok"), 13, Ui.GREEN, true);
            TextView url = Ui.text(act, ticket.url, 11, Ui.SUB, false);
            url.setTextIsSelectable(true);
            url.setPadding(0, Ui.dp(act, 6), 0, 0);
            TextView expire = Ui.text(act, I18n.tr("detail_expire_to", ticket.expireAt), 11, Ui.HINT, false);
            expire.setPadding(0, Ui.dp(act, 6), 0, 0);
            TextView open = Ui.smallButton(act, I18n.tr("action_open_link"), Ui.PRIMARY, Color.WHITE);
            open.setOnClickListener(v -> {
                // Any exception from startActivity, such as no app to handle the URL, becomes a
                // toast.
                try {
                    act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ticket.url)));
                } catch (Exception e) { Ui.toast(act, I18n.tr("toast_no_app_link")); }
            });
            LinearLayout.LayoutParams op = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            op.topMargin = Ui.dp(act, 10);
            open.setLayoutParams(op);
            card.addView(ok);
            card.addView(url);
            card.addView(expire);
            card.addView(open);
            content.addView(card);
        }
    }

    /**
     * Checks run in order: a gated item opens the member popup, a missing magnet shows a toast,
     * and on metered networks a confirmation is shown, keyed by the magnet's btih.
     */
    private void addLocalDownload(final Models.ContentItem it, final TextView button) {
        if (it.magnetGated) { MemberPopup.showGate(act, it.title, it.gateMessage); return; }
        if (it.magnet == null || it.magnet.length() == 0) { Ui.toast(act, I18n.tr("detail_no_magnet")); return; }
        final String meteredKey = P2P.btih(it.magnet);
        if (MeteredGuard.needsConfirm(act, meteredKey)) {
            new AlertDialog.Builder(act)
                    .setTitle(I18n.tr("metered_title_data"))
                    .setMessage(I18n.tr("metered_message_confirm"))
                    .setPositiveButton(I18n.tr("action_continue_download"), (d, w) -> {
                        // Continue records the key with MeteredGuard.allow before starting; cancel
                        // does nothing, and the dialog cannot be dismissed any other way.
                        MeteredGuard.allow(meteredKey);
                        startLocalDownloadGuarded(it, button);
                    }).setNegativeButton(I18n.tr("action_cancel"), null).setCancelable(false).show();
            return;
        }
        startLocalDownloadGuarded(it, button);
    }

    /**
     * Calls MemberPopup.checkCold, then hands startLocalDownload to AdGate.guard as its callback.
     */
    private void startLocalDownloadGuarded(final Models.ContentItem it, final TextView button) {
        MemberPopup.checkCold(act);
        AdGate.guard(act, () -> startLocalDownload(it, button));
    }

    private void startLocalDownload(final Models.ContentItem it, final TextView button) {
        // Offline-pack items skip server authorization and use the local offline quota.
        if (offline) {
            startOfflineDownload(it, button);
            return;
        }
        button.setText(I18n.tr("dl_checking_quota"));
        // On the worker: authorize, pass the response to MemberPopup, add the magnet to P2P, then
        // bind the new task hash to the gid; each path resets the button label.
        io.execute(() -> {
            // Stays empty unless authorize returns a gid, so a failure before that releases
            // nothing.
            String gid = "";
            try {
                JSONObject auth = DownloadQuota.authorize(act, it.magnet, it.title);
                // A response without a gid leaves it empty, and DownloadQuota.bind then gets an
                // empty gid.
                if (auth != null) gid = auth.optString("gid", "");
                MemberPopup.handleResponse(act, auth);
                final P2P.Task task = P2P.get(act).addMagnet(it.magnet, it.title);
                DownloadQuota.bind(act, task.hash, gid);
                main.post(() -> {
                    button.setText(I18n.tr("action_download_local"));
                    Ui.toast(act, I18n.tr("dl_added_local", task.name));
                    act.showTab(1);
                });
            } catch (Api.ApiException e) {
                // If authorize gave a gid but a later step failed, the gid is released before
                // QuotaUi shows the API error.
                if (gid.length() > 0) DownloadQuota.releaseGidAsync(act, gid);
                main.post(() -> { button.setText(I18n.tr("action_download_local")); QuotaUi.handle(act, e); });
            } catch (final Exception e) {
                // Any other failure releases the gid the same way and shows the message, or a
                // generic text.
                if (gid.length() > 0) DownloadQuota.releaseGidAsync(act, gid);
                main.post(() -> {
                    button.setText(I18n.tr("action_download_local"));
                    Ui.toast(act, e.getMessage() == null ? I18n.tr("dl_add_failed") : e.getMessage());
                });
            }
        });
    }

    /**
     * Every tryConsume that returns a key is followed by commit on success or cancel on failure.
     */
    private void startOfflineDownload(final Models.ContentItem it, final TextView button) {
        final String taskKey = OfflineQuota.tryConsume(act, it);
        // A null key means no offline quota; the method returns without changing the button.
        if (taskKey == null) return;
        button.setText(I18n.tr("dl_adding_offline"));
        io.execute(() -> {
            try {
                final P2P.Task task = P2P.get(act).addMagnet(it.magnet, it.title);
                OfflineQuota.commit(act, taskKey, task.hash);
                // Registers the new task with OfflineQuota.watchStall by hash and name after the
                // commit.
                OfflineQuota.watchStall(act, task.hash, task.name);
                main.post(() -> {
                    button.setText(I18n.tr("action_download_local"));
                    Ui.toast(act, I18n.tr("dl_added_offline", task.name));
                    act.showTab(1);
                });
            } catch (final Exception e) {
                OfflineQuota.cancel(act, taskKey);
                main.post(() -> {
                    button.setText(I18n.tr("action_download_local"));
                    Ui.toast(act, e.getMessage() == null ? I18n.tr("dl_add_failed") : e.getMessage());
                });
            }
        });
    }

    /**
     * Fetches a ticket on the worker; each tap queues another fetch, run one after another on the
     * single thread.
     */
    private void getTicket(final Models.ContentItem it) {
        io.execute(() -> {
            try {
                Models.PlayTicket t = Api.playTicket(it.id);
                main.post(() -> {
                    ticket = t;
                    // Re-renders the whole screen so renderPlay adds the ticket card.
                    render(item);
                    Ui.toast(act, I18n.tr("detail_ticket_toast"));
                });
            } catch (final Exception e) {
                main.post(() -> Ui.toast(act, e.getMessage() == null ? I18n.tr("detail_fetch_failed") : e.getMessage()));
            }
        });
    }

    /**
     * Any exception, including a null clipboard service, ends in the copy-failed toast instead of
     * a crash.
     */
    private void copyToClipboard(String text) {
        try {
            ClipboardManager cm = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText("magnet", text));
            Ui.toast(act, I18n.tr("detail_magnet_copied"));
        } catch (Exception e) {
            Ui.toast(act, I18n.tr("toast_copy_failed"));
        }
    }

    /**
     * Formats seconds as minutes and two-digit seconds with no hour part: 125 gives "2:05", 3725
     * gives "62:05".
     */
    private String fmtDur(int seconds) {
        return (seconds / 60) + ":" + (seconds % 60 < 10 ? "0" : "") + (seconds % 60);
    }
}
