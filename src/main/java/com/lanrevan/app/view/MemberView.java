/*
 * Builds and drives the membership screen: a gradient header showing sync state, four benefit
 * cards, a free-versus-member comparison table, an FAQ, device details, a payment card with
 * channel chips, amount, QR code and transaction-hash submission, an order list and a bottom bar
 * pinned below the scroll area. build() creates the view tree once from the final widget fields,
 * and render() rewrites those widgets from Session and DeviceService every time it runs. Blocking
 * work (DeviceService.refresh and DeviceService.unlock) runs on the single-thread io executor, and
 * its results are posted back through the main Handler. The flags refreshing, submitting, visible
 * and lastRefreshFailed are changed only by callers, click handlers and Runnables posted to main,
 * never inside the io tasks. onShow starts a fetch and two timers only when no same-day payment
 * data is cached, and onHide cancels the timers.
 */
package com.lanrevan.app.view;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanrevan.app.MainActivity;
import com.lanrevan.app.Screen;
import com.lanrevan.app.data.DeviceService;
import com.lanrevan.app.data.Models;
import com.lanrevan.app.data.Session;
import com.lanrevan.app.i18n.I18n;
import com.lanrevan.app.qr.QrImage;
import com.lanrevan.app.ui.Ui;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MemberView extends Screen {

    /**
     * One worker thread, so refresh and unlock calls run strictly in submission order; a
     * transaction submitted during a refresh waits until that refresh returns.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * All results from io tasks reach the widgets through this handler. The two timer Runnables
     * are also posted here, which lets removeCallbacks cancel them.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * True from the moment refreshAsync starts until its result or failure is posted back. It
     * blocks overlapping refreshes and makes render show the loading state instead of the network
     * error state when no amount exists yet.
     */
    private boolean refreshing;
    /**
     * Guards submitTx against a second tap while an unlock call is still in flight. It is cleared
     * in both the success and failure posts.
     */
    private boolean submitting;
    /**
     * Set by onShow and cleared by onHide. The timers stop rescheduling when it is false, and a
     * refresh result arriving while it is false is not applied.
     */
    private boolean visible;
    /**
     * Chooses between the syncing and offline header states while the server status is unknown.
     * The failure path of refreshAsync and syncTimeout set it; retry clicks and successful
     * refreshes clear it.
     */
    private boolean lastRefreshFailed;
    /**
     * Kept as fields so that scrollToPay can compute the pay card's offset inside the scroll view.
     */
    private ScrollView scrollView;
    private LinearLayout payCardView;

    /**
     * Polls every 10 seconds while the screen is visible and reposts itself after each tick. If
     * the previous refresh is still running, refreshAsync drops the tick, so requests never
     * overlap. onShow starts this loop only on a cache miss.
     */
    private final Runnable autoRefresh = new Runnable() {
        @Override public void run() {
            if (!visible) return;
            refreshAsync(false);
            main.postDelayed(this, 10_000);
        }
    };
    /**
     * One-shot check 12 seconds after onShow. If there is still no server status and no failure
     * has been recorded, it marks the refresh as failed and re-renders. The header then switches
     * from syncing to offline with a retry button even though the request has not returned yet.
     */
    private final Runnable syncTimeout = new Runnable() {
        @Override public void run() {
            if (!visible || Session.hasServerStatus() || lastRefreshFailed) return;
            lastRefreshFailed = true;
            render();
        }
    };

    /**
     * These initializers run after super(activity) has returned, so they see the act that the
     * Screen constructor left in place. The header widgets below are filled by renderHero on every
     * render.
     */
    private final TextView heroTitle = Ui.text(act, "", 22, Color.WHITE, true);
    private final TextView headSub = Ui.text(act, "", 12, 0xD9FFFFFF, false);
    private final TextView heroPill = Ui.text(act, "", 11, Color.WHITE, true);
    private final TextView retryBtn = Ui.text(act, I18n.tr("member_retry"), 12, Color.WHITE, true);

    /**
     * Value/description pairs for the four point cards. renderCards fills them differently for the
     * disconnected, member and free states.
     */
    private final TextView cardsTitle = Ui.text(act, "", 15, Ui.TEXT, true);
    private final TextView cardDlValue = Ui.text(act, "", 20, Ui.PRIMARY, true);
    private final TextView cardDlDesc = Ui.text(act, "", 11, Ui.SUB, false);
    private final TextView cardQueueValue = Ui.text(act, "", 20, Ui.PRIMARY, true);
    private final TextView cardQueueDesc = Ui.text(act, "", 11, Ui.SUB, false);
    private final TextView cardAdValue = Ui.text(act, "", 20, Ui.PRIMARY, true);
    private final TextView cardAdDesc = Ui.text(act, "", 11, Ui.SUB, false);
    private final TextView cardSwitchValue = Ui.text(act, "", 20, Ui.PRIMARY, true);
    private final TextView cardSwitchDesc = Ui.text(act, "", 11, Ui.SUB, false);
    /**
     * The compare table body is emptied and rebuilt on every render by renderCompare, so rows
     * never accumulate.
     */
    private final LinearLayout compareBox = Ui.vertical(act);
    private final TextView compareTitle = Ui.text(act, "", 15, Ui.TEXT, true);
    private final TextView compareSub = Ui.text(act, "", 11, Ui.HINT, false);

    /**
     * Values for the device detail rows. codeValue is tappable and copies the device code
     * (listener set at the end of build).
     */
    private final TextView codeValue = Ui.text(act, "", 12, Ui.TEXT, false);
    private final TextView expireValue = Ui.text(act, "", 12, Ui.TEXT, false);
    private final TextView remainValue = Ui.text(act, "", 12, Ui.TEXT, false);
    private final TextView downloadsValue = Ui.text(act, "", 12, Ui.TEXT, false);
    private final TextView tasksValue = Ui.text(act, "", 12, Ui.TEXT, false);
    private final TextView limitValue = Ui.text(act, "", 12, Ui.TEXT, false);
    private final TextView tierValue = Ui.text(act, "", 12, Ui.TEXT, false);
    private final TextView apiValue = Ui.text(act, "", 11, Ui.HINT, false);

    /**
     * Pay card widgets. render toggles copyAmountBtn and payRetryBtn so that exactly one of them,
     * or neither while loading, is visible next to the amount.
     */
    private final TextView planValue = Ui.text(act, "", 13, Ui.SUB, false);
    private final TextView payAmountLabel = Ui.text(act, "", 12, Ui.SUB, false);
    private final TextView payAmountValue = Ui.text(act, "", 30, Ui.PRIMARY, true);
    private final TextView copyAmountBtn = Ui.text(act, I18n.tr("member_copy_amount"), 12, Ui.PRIMARY, false);
    private final TextView payRetryBtn = Ui.text(act, I18n.tr("member_retry"), 13, Color.WHITE, true);
    private final TextView payTitle = Ui.text(act, "", 15, Ui.TEXT, true);
    private final TextView payHint = Ui.text(act, "", 11, Ui.HINT, false);
    private final TextView payTips = Ui.text(act, "", 11, Ui.HINT, false);
    private final ImageView qrView = new ImageView(act);
    private final TextView qrCaption = Ui.text(act, "", 11, Ui.HINT, false);
    private final TextView payAddressValue = Ui.text(act, "", 11, Ui.PRIMARY, false);
    /**
     * Channel chips scroll horizontally inside channelScroll. channelsBox is emptied and refilled
     * by renderChannels on every render.
     */
    private final HorizontalScrollView channelScroll = new HorizontalScrollView(act);
    private final LinearLayout channelsBox = Ui.horizontal(act);
    private final TextView channelLabel = Ui.text(act, I18n.tr("member_pay_channel_title"), 11, Ui.SUB, false);
    private final TextView payChannelWarn = Ui.text(act, "", 11, 0xFFB26A00, true);
    private final TextView payChannelInfo = Ui.text(act, "", 11, Ui.HINT, false);
    private final TextView payProblemHint = Ui.text(act, "", 11, 0xFFB26A00, false);
    private final TextView payResult = Ui.text(act, "", 12, Ui.SUB, false);
    /**
     * Holds the transaction hash that submitTx validates and then sends. It is cleared only after
     * a successful unlock.
     */
    private final EditText txInput = new EditText(act);
    private final TextView submitBtn = Ui.button(act, I18n.tr("member_submit_tx"), Ui.PRIMARY, Color.WHITE);

    /**
     * Filled only when a snapshot arrives through applySnapshot; render alone leaves the order
     * list untouched.
     */
    private final LinearLayout ordersBox = Ui.vertical(act);

    /**
     * Bottom bar text and button, set by renderCta. The button always scrolls to the pay card.
     */
    private final TextView ctaHint = Ui.text(act, "", 11, Ui.SUB, false);
    private final TextView ctaButton = Ui.button(act, I18n.tr("member_open_member"), Ui.PRIMARY, Color.WHITE);

    public MemberView(MainActivity activity) { super(activity); }

    /**
     * Creates the whole hierarchy once: header, scrolling body of cards, a divider line and the
     * bottom bar. The sections that depend on data (compareBox, channelsBox, ordersBox and all
     * text values) are left empty here; render fills them.
     */
    @Override protected void build() {
        LinearLayout page = Ui.vertical(act);
        page.setBackgroundColor(Ui.BG);

        // Hero
        LinearLayout head = Ui.vertical(act);
        head.setBackground(Ui.gradient(0xFF1677FF, 0xFF4FACFE));
        head.setPadding(Ui.dp(act, 20), Ui.dp(act, 16), Ui.dp(act, 20), Ui.dp(act, 18));

        LinearLayout topRow = Ui.horizontal(act);
        TextView title = Ui.text(act, I18n.tr("member_title"), 20, Color.WHITE, true);
        // Zero width with weight 1 lets the title take the remaining space, which pushes the
        // refresh button to the right edge.
        title.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView refreshBtn = Ui.text(act, I18n.tr("member_refresh"), 12, Color.WHITE, false);
        refreshBtn.setPadding(Ui.dp(act, 12), Ui.dp(act, 5), Ui.dp(act, 12), Ui.dp(act, 5));
        refreshBtn.setBackground(Ui.strokeRound(0x22FFFFFF, 0x99FFFFFF, 14, 1));
        // A manual refresh asks for a toast on completion. If a refresh is already running,
        // refreshAsync ignores the tap silently.
        refreshBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { refreshAsync(true); } });
        topRow.addView(title);
        topRow.addView(refreshBtn);
        head.addView(topRow);

        heroTitle.setPadding(0, Ui.dp(act, 14), 0, 0);
        head.addView(heroTitle);
        headSub.setPadding(0, Ui.dp(act, 6), 0, 0);
        head.addView(headSub);

        heroPill.setPadding(Ui.dp(act, 10), Ui.dp(act, 4), Ui.dp(act, 10), Ui.dp(act, 4));
        heroPill.setBackground(Ui.round(0x33FFFFFF, 12));
        LinearLayout.LayoutParams pillLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pillLp.topMargin = Ui.dp(act, 10);
        head.addView(heroPill, pillLp);

        retryBtn.setPadding(Ui.dp(act, 16), Ui.dp(act, 7), Ui.dp(act, 16), Ui.dp(act, 7));
        retryBtn.setBackground(Ui.strokeRound(0x33FFFFFF, Color.WHITE, 16, 1));
        retryBtn.setVisibility(View.GONE);
        // The retry tap refuses with a toast while a request runs; otherwise refreshAsync would
        // drop the call without feedback. Clearing the flag and rendering before the request
        // starts flips the header back to syncing at once.
        retryBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            if (refreshing) { Ui.toast(act, I18n.tr("member_connecting_wait")); return; }
            lastRefreshFailed = false;
            render();
            refreshAsync(true);
        } });
        LinearLayout.LayoutParams retryLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        retryLp.topMargin = Ui.dp(act, 10);
        head.addView(retryBtn, retryLp);
        page.addView(head);

        // Body
        scrollView = new ScrollView(act);
        LinearLayout body = Ui.vertical(act);
        body.setPadding(Ui.dp(act, 14), Ui.dp(act, 14), Ui.dp(act, 14), Ui.dp(act, 20));

        cardsTitle.setPadding(0, 0, 0, Ui.dp(act, 3));
        body.addView(cardsTitle);
        TextView cardsSub = Ui.text(act, I18n.tr("member_cards_sub"), 11, Ui.HINT, false);
        cardsSub.setPadding(0, 0, 0, Ui.dp(act, 10));
        body.addView(cardsSub);
        LinearLayout row1 = Ui.horizontal(act);
        row1.setGravity(Gravity.TOP);
        // gridLp(true) gives the left card a 6dp right margin and gridLp(false) gives the right
        // card a 6dp left margin, leaving a 12dp gap between two equal halves.
        row1.addView(pointCard(PointIcon.DOWNLOAD, cardDlValue, cardDlDesc), gridLp(true));
        row1.addView(pointCard(PointIcon.QUEUE, cardQueueValue, cardQueueDesc), gridLp(false));
        body.addView(row1, gridRowLp());

        LinearLayout row2 = Ui.horizontal(act);
        row2.setGravity(Gravity.TOP);
        row2.addView(pointCard(PointIcon.AD, cardAdValue, cardAdDesc), gridLp(true));
        row2.addView(pointCard(PointIcon.SWITCH, cardSwitchValue, cardSwitchDesc), gridLp(false));
        body.addView(row2, gridRowLp());

        LinearLayout compareCard = Ui.vertical(act);
        compareCard.setBackground(Ui.round(Color.WHITE, 16));
        compareCard.setPadding(Ui.dp(act, 16), Ui.dp(act, 14), Ui.dp(act, 16), Ui.dp(act, 12));
        compareCard.addView(compareTitle);
        compareSub.setPadding(0, Ui.dp(act, 4), 0, Ui.dp(act, 8));
        compareCard.addView(compareSub);
        compareCard.addView(compareBox);
        body.addView(compareCard, cardLp());

        LinearLayout faqCard = Ui.vertical(act);
        faqCard.setBackground(Ui.round(Color.WHITE, 16));
        faqCard.setPadding(Ui.dp(act, 16), Ui.dp(act, 14), Ui.dp(act, 16), Ui.dp(act, 6));
        faqCard.addView(Ui.text(act, I18n.tr("member_faq_title"), 15, Ui.TEXT, true));
        // Each addFaq call appends one collapsible question; dividers go only between questions,
        // never under the title.
        addFaq(faqCard, I18n.tr("member_faq_q1"), I18n.tr("member_faq_a1"));
        addFaq(faqCard, I18n.tr("member_faq_q2"), I18n.tr("member_faq_a2"));
        addFaq(faqCard, I18n.tr("member_faq_q3"), I18n.tr("member_faq_a3"));
        addFaq(faqCard, I18n.tr("member_faq_q4"), I18n.tr("member_faq_a4"));
        body.addView(faqCard, cardLp());

        LinearLayout deviceCard = Ui.vertical(act);
        deviceCard.setBackground(Ui.round(Color.WHITE, 16));
        deviceCard.setPadding(Ui.dp(act, 16), Ui.dp(act, 14), Ui.dp(act, 16), Ui.dp(act, 14));
        deviceCard.addView(Ui.text(act, I18n.tr("member_device_title"), 15, Ui.TEXT, true));
        LinearLayout rows = Ui.vertical(act);
        rows.setPadding(0, Ui.dp(act, 4), 0, 0);
        // Only the device code row passes true, which colours its value like a link to signal that
        // it can be tapped to copy.
        addRow(rows, I18n.tr("member_row_device_code"), codeValue, true);
        addRow(rows, I18n.tr("member_row_expire"), expireValue, false);
        addRow(rows, I18n.tr("member_row_remain"), remainValue, false);
        addRow(rows, I18n.tr("member_row_downloads"), downloadsValue, false);
        addRow(rows, I18n.tr("member_row_tasks"), tasksValue, false);
        addRow(rows, I18n.tr("member_row_tier"), tierValue, false);
        addRow(rows, I18n.tr("member_row_limit"), limitValue, false);
        deviceCard.addView(rows);
        body.addView(deviceCard, cardLp());

        LinearLayout payCard = Ui.vertical(act);
        // Saved so that scrollToPay can read the card's top edge later.
        payCardView = payCard;
        payCard.setBackground(Ui.round(Color.WHITE, 16));
        payCard.setPadding(Ui.dp(act, 18), Ui.dp(act, 16), Ui.dp(act, 18), Ui.dp(act, 16));
        payCard.addView(payTitle);
        planValue.setPadding(0, Ui.dp(act, 6), 0, 0);
        payCard.addView(planValue);

        // 链通道
        channelLabel.setPadding(0, Ui.dp(act, 12), 0, 0);
        payCard.addView(channelLabel);
        channelScroll.setHorizontalScrollBarEnabled(false);
        channelScroll.setPadding(0, Ui.dp(act, 6), 0, 0);
        channelsBox.setPadding(0, Ui.dp(act, 4), Ui.dp(act, 4), Ui.dp(act, 4));
        channelScroll.addView(channelsBox);
        payCard.addView(channelScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        payChannelWarn.setPadding(Ui.dp(act, 10), Ui.dp(act, 8), Ui.dp(act, 10), Ui.dp(act, 8));
        payChannelWarn.setBackground(Ui.round(0xFFFFF3D6, 10));
        payChannelWarn.setVisibility(View.GONE);
        // The warning stays hidden until renderChannels decides whether there are no enabled
        // channels or a manual-only channel.
        LinearLayout.LayoutParams warnLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        warnLp.topMargin = Ui.dp(act, 6);
        payCard.addView(payChannelWarn, warnLp);

        // 支付金额：精确 + 复制；缺失时不显示 0 USDT，引导重试同步。
        LinearLayout amountRow = Ui.horizontal(act);
        amountRow.setGravity(Gravity.CENTER_VERTICAL);
        amountRow.setPadding(0, Ui.dp(act, 4), 0, Ui.dp(act, 4));
        LinearLayout amountLeft = Ui.vertical(act);
        amountLeft.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        amountLeft.addView(payAmountLabel);
        payAmountValue.setPadding(0, Ui.dp(act, 2), 0, 0);
        amountLeft.addView(payAmountValue);
        amountRow.addView(amountLeft);
        copyAmountBtn.setPadding(Ui.dp(act, 12), Ui.dp(act, 5), Ui.dp(act, 12), Ui.dp(act, 5));
        copyAmountBtn.setBackground(Ui.strokeRound(Color.TRANSPARENT, Ui.PRIMARY, 14, 1));
        // Reads the amount fresh from DeviceService rather than from the label, so the copied text
        // carries no token suffix. An empty amount gives a toast and leaves the clipboard
        // unchanged.
        copyAmountBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            String amount = DeviceService.payAmount(act);
            if (amount.length() == 0) { Ui.toast(act, I18n.tr("member_amount_missing_toast")); return; }
            copy(amount, I18n.tr("member_amount_copied"));
        } });
        amountRow.addView(copyAmountBtn);
        payRetryBtn.setPadding(Ui.dp(act, 14), Ui.dp(act, 6), Ui.dp(act, 14), Ui.dp(act, 6));
        payRetryBtn.setBackground(Ui.round(Ui.PRIMARY, 14));
        payRetryBtn.setVisibility(View.GONE);
        // Shown only when render finds no amount and no refresh running. The tap starts the request
        // and then renders, so the loading state shows while it runs.
        payRetryBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            if (refreshing) { Ui.toast(act, I18n.tr("member_fetching_wait")); return; }
            lastRefreshFailed = false;
            refreshAsync(true);
            render();
        } });
        amountRow.addView(payRetryBtn);
        payCard.addView(amountRow);
        payHint.setPadding(0, 0, 0, Ui.dp(act, 8));
        payCard.addView(payHint);

        // 钱包 QR + 可点击复制地址
        qrView.setAdjustViewBounds(true);
        qrView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        qrView.setBackground(Ui.round(Color.WHITE, 12));
        qrView.setPadding(Ui.dp(act, 8), Ui.dp(act, 8), Ui.dp(act, 8), Ui.dp(act, 8));
        // The view is a fixed 220dp square. The bitmap is rendered at 320dp in renderQr and scaled
        // down by FIT_CENTER.
        LinearLayout.LayoutParams qrLp = new LinearLayout.LayoutParams(Ui.dp(act, 220), Ui.dp(act, 220));
        qrLp.gravity = Gravity.CENTER_HORIZONTAL;
        qrLp.topMargin = Ui.dp(act, 6);
        payCard.addView(qrView, qrLp);
        qrCaption.setGravity(Gravity.CENTER);
        qrCaption.setPadding(0, Ui.dp(act, 6), 0, Ui.dp(act, 6));
        payCard.addView(qrCaption);

        // 链通道说明 + 收款合约
        payChannelInfo.setPadding(0, 0, 0, Ui.dp(act, 8));
        payCard.addView(payChannelInfo);

        payCard.addView(Ui.text(act, I18n.tr("member_pay_address_label"), 11, Ui.SUB, false));
        payAddressValue.setPadding(0, Ui.dp(act, 4), 0, Ui.dp(act, 10));
        // The address text can be selected by hand, and a tap copies whatever text is currently
        // displayed.
        payAddressValue.setTextIsSelectable(true);
        payAddressValue.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            copy(payAddressValue.getText().toString(), I18n.tr("member_address_copied"));
        } });
        payCard.addView(payAddressValue);

        payProblemHint.setPadding(Ui.dp(act, 10), Ui.dp(act, 8), Ui.dp(act, 10), Ui.dp(act, 8));
        payProblemHint.setBackground(Ui.round(0xFFF5F6F8, 10));
        // The device code is embedded once here at build time; render never rewrites this hint.
        payProblemHint.setText(I18n.tr("member_pay_problem_hint", Session.deviceCode()));
        LinearLayout.LayoutParams problemLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        problemLp.bottomMargin = Ui.dp(act, 10);
        payCard.addView(payProblemHint, problemLp);
        payTips.setPadding(0, 0, 0, Ui.dp(act, 10));
        payCard.addView(payTips);
        txInput.setHint(I18n.tr("member_tx_hint"));
        txInput.setInputType(InputType.TYPE_CLASS_TEXT);
        txInput.setTextSize(12);
        txInput.setSingleLine(true);
        txInput.setPadding(Ui.dp(act, 12), Ui.dp(act, 10), Ui.dp(act, 12), Ui.dp(act, 10));
        txInput.setBackground(Ui.round(0xFFF5F6F8, 10));
        payCard.addView(txInput);
        LinearLayout.LayoutParams submitLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        submitLp.topMargin = Ui.dp(act, 10);
        submitBtn.setLayoutParams(submitLp);
        // Validation, the busy state and the network call all live in submitTx.
        submitBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { submitTx(); } });
        payCard.addView(submitBtn);
        payResult.setPadding(0, Ui.dp(act, 8), 0, 0);
        payCard.addView(payResult);
        body.addView(payCard, cardLp());

        LinearLayout ordersCard = Ui.vertical(act);
        ordersCard.setBackground(Ui.round(Color.WHITE, 16));
        ordersCard.setPadding(Ui.dp(act, 18), Ui.dp(act, 14), Ui.dp(act, 18), Ui.dp(act, 14));
        ordersCard.addView(Ui.text(act, I18n.tr("member_orders_title"), 15, Ui.TEXT, true));
        ordersBox.setPadding(0, Ui.dp(act, 8), 0, 0);
        ordersCard.addView(ordersBox);
        body.addView(ordersCard, cardLp());

        TextView footer = Ui.text(act, I18n.tr("member_footer"), 11, Ui.HINT, false);
        footer.setGravity(Gravity.CENTER);
        footer.setPadding(Ui.dp(act, 8), Ui.dp(act, 16), Ui.dp(act, 8), Ui.dp(act, 8));
        body.addView(footer);
        scrollView.addView(body);
        // Zero height with weight 1 lets the scroll view absorb all spare height, which keeps the
        // divider line and the bottom bar pinned at the bottom.
        page.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        View line = new View(act);
        line.setBackgroundColor(Ui.LINE);
        page.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(act, 1)));

        LinearLayout cta = Ui.horizontal(act);
        cta.setBackgroundColor(Color.WHITE);
        cta.setPadding(Ui.dp(act, 16), Ui.dp(act, 10), Ui.dp(act, 16), Ui.dp(act, 10));
        ctaHint.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ctaHint.setMaxLines(2);
        ctaButton.setPadding(Ui.dp(act, 20), Ui.dp(act, 11), Ui.dp(act, 20), Ui.dp(act, 11));
        // The bottom bar button never pays directly; it only scrolls the body so the pay card is
        // in view.
        ctaButton.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { scrollToPay(); } });
        cta.addView(ctaHint);
        cta.addView(ctaButton);
        page.addView(cta, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The page fills the screen's root frame.
        root.addView(page, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Copies Session.deviceCode() at tap time rather than the displayed text, so the latest
        // code is copied even if no render has happened since it changed.
        codeValue.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            copy(Session.deviceCode(), I18n.tr("member_device_code_copied"));
        } });
        apiValue.setOnClickListener(null);
    }

    /**
     * Vector icon for a point card. All geometry is a fraction of the view's width and height, so
     * it scales to any size. Any type other than DOWNLOAD, QUEUE or AD falls through to the SWITCH
     * drawing.
     */
    private static final class PointIcon extends View {
        static final int DOWNLOAD = 0;
        static final int QUEUE = 1;
        static final int AD = 2;
        static final int SWITCH = 3;

        private final int type;

        PointIcon(Context context, int type) {
            super(context);
            this.type = type;
        }

        @Override protected void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
            bg.setShader(new LinearGradient(0, 0, w, h, 0xFF1677FF, 0xFF4FACFE, Shader.TileMode.CLAMP));
            RectF rect = new RectF(0, 0, w, h);
            // Corner radius is 28% of the width on both axes; at the 38dp size used by pointCard
            // that is about 10.6dp.
            canvas.drawRoundRect(rect, w * 0.28f, w * 0.28f, bg);

            Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
            ink.setColor(Color.WHITE);
            ink.setStyle(Paint.Style.STROKE);
            // Stroke width is 7.5% of the width, about 2.9dp for a 38dp icon. Round caps and joins
            // keep the short strokes from looking clipped.
            ink.setStrokeWidth(w * 0.075f);
            ink.setStrokeCap(Paint.Cap.ROUND);
            ink.setStrokeJoin(Paint.Join.ROUND);

            float cx = w / 2f;
            float cy = h / 2f;
            // Download glyph: a vertical shaft from 28% to 64% of the height, an arrowhead whose
            // tip meets the shaft end at 64%, and a base bar at 76%.
            if (type == DOWNLOAD) {
                canvas.drawLine(cx, h * 0.28f, cx, h * 0.64f, ink);
                Path arrow = new Path();
                arrow.moveTo(cx - w * 0.12f, h * 0.52f);
                arrow.lineTo(cx, h * 0.64f);
                arrow.lineTo(cx + w * 0.12f, h * 0.52f);
                canvas.drawPath(arrow, ink);
                canvas.drawLine(w * 0.32f, h * 0.76f, w * 0.68f, h * 0.76f, ink);
            } else if (type == QUEUE) {
                Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
                fill.setColor(Color.WHITE);
                fill.setStyle(Paint.Style.FILL);
                Path play = new Path();
                play.moveTo(w * 0.42f, h * 0.32f);
                play.lineTo(w * 0.68f, h * 0.50f);
                play.lineTo(w * 0.42f, h * 0.68f);
                play.close();
                canvas.drawPath(play, fill);
                canvas.drawLine(w * 0.24f, h * 0.42f, w * 0.35f, h * 0.42f, ink);
                canvas.drawLine(w * 0.24f, h * 0.58f, w * 0.35f, h * 0.58f, ink);
            } else if (type == AD) {
                canvas.drawCircle(cx, cy, w * 0.16f, ink);
                canvas.drawLine(w * 0.38f, h * 0.62f, w * 0.62f, h * 0.38f, ink);
            } else {
                canvas.drawLine(w * 0.30f, h * 0.40f, w * 0.70f, h * 0.40f, ink);
                canvas.drawLine(w * 0.60f, h * 0.30f, w * 0.70f, h * 0.40f, ink);
                canvas.drawLine(w * 0.60f, h * 0.50f, w * 0.70f, h * 0.40f, ink);
                canvas.drawLine(w * 0.30f, h * 0.62f, w * 0.70f, h * 0.62f, ink);
                canvas.drawLine(w * 0.40f, h * 0.52f, w * 0.30f, h * 0.62f, ink);
                canvas.drawLine(w * 0.40f, h * 0.72f, w * 0.30f, h * 0.62f, ink);
            }
        }
    }

    /**
     * Card with icon, large value and description. The 136dp minimum height stops a card with a
     * short description from shrinking below that height.
     */
    private LinearLayout pointCard(int iconType, TextView value, TextView desc) {
        LinearLayout card = Ui.vertical(act);
        card.setBackground(Ui.round(Color.WHITE, 16));
        card.setPadding(Ui.dp(act, 13), Ui.dp(act, 13), Ui.dp(act, 13), Ui.dp(act, 13));
        card.setMinimumHeight(Ui.dp(act, 136));

        PointIcon icon = new PointIcon(act, iconType);
        card.addView(icon, new LinearLayout.LayoutParams(Ui.dp(act, 38), Ui.dp(act, 38)));

        value.setPadding(0, Ui.dp(act, 8), 0, 0);
        card.addView(value);

        desc.setPadding(0, Ui.dp(act, 4), 0, 0);
        desc.setLineSpacing(0, 1.15f);
        card.addView(desc, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return card;
    }

    /**
     * Both cards in a row get weight 1 with zero width, so they split the row evenly after
     * margins.
     */
    private LinearLayout.LayoutParams gridLp(boolean left) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        if (left) lp.rightMargin = Ui.dp(act, 6);
        else lp.leftMargin = Ui.dp(act, 6);
        return lp;
    }

    private LinearLayout.LayoutParams gridRowLp() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = Ui.dp(act, 12);
        return lp;
    }

    /**
     * Questions start collapsed. Tapping anywhere on the item toggles the answer and swaps the
     * plus and minus glyphs.
     */
    private void addFaq(LinearLayout box, String questionText, final String answerText) {
        // Child 0 of the box is the FAQ title, so the first question gets no divider above it and
        // each later one does.
        if (box.getChildCount() > 1) box.addView(Ui.divider(act));
        LinearLayout item = Ui.vertical(act);
        item.setPadding(0, Ui.dp(act, 11), 0, Ui.dp(act, 11));
        LinearLayout head = Ui.horizontal(act);
        TextView question = Ui.text(act, questionText, 13, Ui.TEXT, true);
        question.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        final TextView toggle = Ui.text(act, "＋", 15, Ui.HINT, false);
        toggle.setPadding(Ui.dp(act, 8), 0, 0, 0);
        head.addView(question);
        head.addView(toggle);
        item.addView(head);

        final TextView answer = Ui.text(act, answerText, 12, Ui.SUB, false);
        answer.setPadding(0, Ui.dp(act, 7), 0, 0);
        answer.setVisibility(View.GONE);
        item.addView(answer);
        item.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // The open state is read from the answer's visibility, so no separate flag has to be
            // kept in step.
            boolean open = answer.getVisibility() == View.VISIBLE;
            answer.setVisibility(open ? View.GONE : View.VISIBLE);
            toggle.setText(open ? "＋" : "－");
        } });
        box.addView(item);
    }

    private LinearLayout.LayoutParams cardLp() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = Ui.dp(act, 12);
        return lp;
    }

    /**
     * Labels get a fixed 76dp width so that all values in the device card start at the same x
     * position.
     */
    private void addRow(LinearLayout box, String label, TextView value, boolean link) {
        LinearLayout row = Ui.horizontal(act);
        row.setPadding(0, Ui.dp(act, 7), 0, Ui.dp(act, 7));
        TextView name = Ui.text(act, label, 12, Ui.SUB, false);
        name.setWidth(Ui.dp(act, 76));
        value.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (link) value.setTextColor(Ui.PRIMARY);
        row.addView(name);
        row.addView(value);
        box.addView(row);
    }

    /**
     * Cancels any pending timers first, so repeated onShow calls never stack two polling loops. It
     * fetches only when DeviceService reports no same-day payment data, then renders immediately
     * from whatever Session and DeviceService already hold, and logs how long that render took.
     */
    @Override public void onShow() {
        visible = true;
        boolean hasTodayPay = DeviceService.hasTodayPay(act);
        main.removeCallbacks(autoRefresh);
        main.removeCallbacks(syncTimeout);

        // 只有缓存过期或缺失才回源。
        if (!hasTodayPay) {
            // The fetch is started before render on purpose: refreshing is then true during the
            // first render, so an empty amount shows the loading text instead of the network error
            // and retry button.
            refreshAsync(false);
            main.postDelayed(autoRefresh, 10_000);
            // The 12-second timeout is longer than the 10-second first poll, so a second attempt
            // has already been made when the failure is declared.
            main.postDelayed(syncTimeout, 12_000);
        }
        long t0 = System.currentTimeMillis();
        render();
        long rendered = System.currentTimeMillis() - t0;
        if (hasTodayPay) {
            Log.i("PayCache", "member onShow cache=hit render=" + rendered + "ms network=0 day=" + DeviceService.payDay(act));
        } else {
            Log.i("PayCache", "member onShow cache=miss/stale render=" + rendered + "ms -> fetch");
        }
    }

    /**
     * Stops the timers. A refresh already in flight still completes; it clears the flags but skips
     * applying its snapshot because visible is false.
     */
    @Override public void onHide() {
        visible = false;
        main.removeCallbacks(autoRefresh);
        main.removeCallbacks(syncTimeout);
    }

    /**
     * Starts one background refresh. DeviceService.refresh blocks on the io thread and either
     * returns a JSON snapshot or throws. Both outcomes are handed back to the main thread, where
     * the flags are reset and the screen is updated. showToast is true only for user-initiated
     * refreshes.
     */
    private void refreshAsync(final boolean showToast) {
        // At most one refresh runs at a time; a call made while one is running is dropped,
        // together with its toast.
        if (refreshing) return;
        refreshing = true;
        final long t0 = System.currentTimeMillis();
        io.execute(new Runnable() { @Override public void run() {
            try {
                final JSONObject data = DeviceService.refresh(act);
                final long cost = System.currentTimeMillis() - t0;
                main.post(new Runnable() { @Override public void run() {
                    // The flags are reset before the visibility check, so a screen hidden
                    // mid-request is not left stuck with refreshing set to true.
                    refreshing = false;
                    lastRefreshFailed = false;
                    // When hidden, the snapshot is not applied; the next onShow renders from
                    // Session and DeviceService instead.
                    if (!visible) return;
                    applySnapshot(data);
                    Log.i("PayCache", "member amount ready in " + cost + "ms (fetches=" + DeviceService.sessionFetchCount() + ")");
                    if (showToast) Ui.toast(act, I18n.tr("member_refreshed"));
                } });
            } catch (final Exception e) {
                final long cost = System.currentTimeMillis() - t0;
                // On failure the exception message is shown when it has one, otherwise a generic
                // text. render then switches the header to the offline state if no server status
                // exists.
                main.post(new Runnable() { @Override public void run() {
                    refreshing = false;
                    lastRefreshFailed = true;
                    Log.w("PayCache", "member amount fetch failed in " + cost + "ms: " + e.getMessage());
                    if (showToast) Ui.toast(act, e.getMessage() == null ? I18n.tr("member_refresh_failed") : e.getMessage());
                    render();
                } });
            }
        } });
    }

    /**
     * Rewrites every data-driven widget from Session and DeviceService and can be called any
     * number of times; the compare table and channel chips are rebuilt each time. connected means
     * server status is known, and active means the server reports a live membership; most sections
     * branch on these two values.
     */
    private void render() {
        Models.MemberInfo info = Session.member();
        String device = Session.deviceCode();
        codeValue.setText(device);
        boolean connected = Session.hasServerStatus();
        boolean active = Session.serverMemberActive();
        renderHero(connected, active, info);
        renderCards(connected, active, info);
        renderCompare(connected, active, info);
        expireValue.setText(connected ? Session.serverExpireTextLocal() : "-");
        remainValue.setText(active ? Ui.fmtRemain(info.remainSec) : "-");
        // The used-count suffix is appended only when a positive download limit exists, and
        // negative used values are shown as 0.
        downloadsValue.setText(info.downloadsText() + (info.downloadsLimit > 0 ? I18n.tr("member_downloads_used_suffix", Math.max(0, info.downloadsUsed)) : ""));
        tasksValue.setText(info.tasksText());
        tierValue.setText(info.tierLabelText() + " · " + info.tierBenefitText(Session.freeSpeedLimitKbps()));
        limitValue.setText(Session.speedLimitText(Session.effectiveSpeedLimit()));
        renderCta(connected, active, info);

        payTitle.setText(I18n.tr(active ? "member_pay_title_renew" : "member_pay_title_open"));
        String amount = DeviceService.payAmount(act);
        String price = DeviceService.planPrice(act);
        int days = DeviceService.planDays(act);
        // An empty price means plan data has not been synced yet, so the plan line shows a syncing
        // text instead of a zero price.
        if (price.length() > 0) {
            planValue.setText(active
                    ? I18n.tr("member_plan_renew", trimPrice(price), days)
                    : I18n.tr("member_plan_open", trimPrice(price), days));
        } else {
            planValue.setText(I18n.tr(active ? "member_plan_renew_syncing" : "member_plan_open_syncing"));
        }
        payAmountLabel.setText(I18n.tr(active ? "member_amount_label_renew" : "member_amount_label_pay"));

        Models.PayChannel selected = DeviceService.selectedChannel(act);
        renderChannels(selected);

        // When no channel is selected or the channel has no token name, the amount is labelled
        // USDT.
        String token = (selected != null && selected.token.length() > 0) ? selected.token : "USDT";
        // Three amount states: a known amount shows large in the primary colour with a copy
        // button; no amount while refreshing shows a small loading text; no amount and no refresh
        // shows a red prompt with the retry button.
        if (amount.length() > 0) {
            payAmountValue.setTextSize(30);
            payAmountValue.setText(amount + " " + token);
            payAmountValue.setTextColor(Ui.PRIMARY);
            copyAmountBtn.setVisibility(View.VISIBLE);
            payRetryBtn.setVisibility(View.GONE);
        } else if (refreshing) {
            payAmountValue.setTextSize(15);
            payAmountValue.setText(I18n.tr("member_amount_loading"));
            payAmountValue.setTextColor(Ui.HINT);
            copyAmountBtn.setVisibility(View.GONE);
            payRetryBtn.setVisibility(View.GONE);
        } else {
            payAmountValue.setTextSize(15);
            payAmountValue.setText(I18n.tr("member_amount_need_network"));
            payAmountValue.setTextColor(Ui.RED);
            copyAmountBtn.setVisibility(View.GONE);
            payRetryBtn.setVisibility(View.VISIBLE);
        }

        String suffix = DeviceService.paySuffix(act);
        // An empty suffix is replaced by six dashes, so the hint template always receives a
        // non-empty value.
        if (amount.length() > 0) {
            payHint.setText(active
                    ? I18n.tr("member_pay_hint_renew", suffix.length() == 0 ? "------" : suffix)
                    : I18n.tr("member_pay_hint_free", suffix.length() == 0 ? "------" : suffix));
        } else if (refreshing) {
            payHint.setText(I18n.tr("member_pay_hint_loading"));
        } else {
            payHint.setText(I18n.tr("member_pay_hint_error"));
        }

        payTips.setText(active
                ? I18n.tr("member_pay_tips_renew")
                : I18n.tr("member_pay_tips_free"));

        // The address is the selected channel's own address, trimmed. DeviceService.payAddress
        // fills in only when no channel is selected or the selected key is bsc_usdt. Any other
        // channel without an address shows the offline text and passes an empty address to
        // renderQr.
        String address = selected != null && selected.address != null ? selected.address.trim() : "";
        if (address.length() == 0 && (selected == null || "bsc_usdt".equals(selected.key))) address = DeviceService.payAddress(act);
        payAddressValue.setText(address.length() == 0 ? I18n.tr("member_pay_address_offline") : address);
        renderChannelInfo(selected);

        // renderQr receives the resolved address, which may be empty, rather than the displayed
        // text, so the placeholder never ends up encoded in a QR code.
        renderQr(selected, address, amount);
    }

    // 只列出已启用的通道；点选后写入 DeviceService 并重绘。
    private void renderChannels(final Models.PayChannel selected) {
        channelsBox.removeAllViews();
        List<Models.PayChannel> all = DeviceService.channels(act);
        List<Models.PayChannel> enabled = new ArrayList<Models.PayChannel>();
        for (Models.PayChannel c : all) if (c.enabled) enabled.add(c);
        // With no enabled channels the label and chip row are hidden and the warning shows. The
        // method returns before the manual-only check, so that message cannot overwrite this one.
        if (enabled.isEmpty()) {
            channelLabel.setVisibility(View.GONE);
            channelScroll.setVisibility(View.GONE);
            payChannelWarn.setText(I18n.tr("member_pay_channel_unavailable"));
            payChannelWarn.setVisibility(View.VISIBLE);
            return;
        }
        channelLabel.setVisibility(View.VISIBLE);
        channelScroll.setVisibility(View.VISIBLE);
        for (Models.PayChannel c : enabled) {
            // The highlight matches by key. If the selected channel is disabled, it has no chip,
            // so none is highlighted.
            boolean on = selected != null && selected.key.equals(c.key);
            TextView chip = Ui.text(act, channelName(c), 12, on ? Color.WHITE : Ui.SUB, on);
            chip.setPadding(Ui.dp(act, 12), Ui.dp(act, 7), Ui.dp(act, 12), Ui.dp(act, 7));
            chip.setBackground(Ui.round(on ? Ui.PRIMARY : Color.WHITE, 14));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = Ui.dp(act, 8);
            chip.setLayoutParams(lp);
            chip.setClickable(true);
            final Models.PayChannel pick = c;
            chip.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                if (selected != null && selected.key.equals(pick.key)) return;
                DeviceService.setSelectedChannel(act, pick.key);
                render();
            } });
            channelsBox.addView(chip);
        }
        // manualOnly 通道：给出提示，仍允许选择。
        if (selected != null && selected.manualOnly()) {
            payChannelWarn.setText(I18n.tr("member_pay_channel_manual"));
            payChannelWarn.setVisibility(View.VISIBLE);
        } else {
            payChannelWarn.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the line "name · confirmations" and, when a contract is set, a second line with the
     * shortened contract. With no selection the info text is cleared and hidden.
     */
    private void renderChannelInfo(Models.PayChannel selected) {
        if (selected == null) {
            payChannelInfo.setText("");
            payChannelInfo.setVisibility(View.GONE);
            return;
        }
        String contract = selected.contract == null ? "" : selected.contract.trim();
        StringBuilder sb = new StringBuilder();
        sb.append(channelName(selected));
        if (selected.minConfirm > 0) {
            sb.append(" · ").append(I18n.tr("member_pay_channel_confirm", selected.minConfirm));
        }
        if (contract.length() > 0) {
            sb.append('\n').append(I18n.tr("member_pay_channel_contract", shortContract(contract)));
        }
        payChannelInfo.setText(sb.toString());
        payChannelInfo.setVisibility(View.VISIBLE);
    }

    /**
     * Prefers chainLabel, then chain, and joins it with the token. For example, an empty
     * chainLabel, chain "BSC" and token "USDT" give "BSC USDT"; an empty chain gives just the
     * token, and both empty give "".
     */
    private static String channelName(Models.PayChannel c) {
        String chain = c.chainLabel == null ? "" : c.chainLabel.trim();
        if (chain.length() == 0) chain = c.chain == null ? "" : c.chain.trim();
        String token = c.token == null ? "" : c.token.trim();
        if (chain.length() == 0) return token;
        if (token.length() == 0) return chain;
        return chain + " " + token;
    }

    /**
     * Strings of 14 characters or fewer are returned unchanged. Longer ones keep the first 8 and
     * last 6 characters around an ellipsis, so a 42-character contract becomes 15 characters.
     */
    private static String shortContract(String contract) {
        if (contract.length() <= 14) return contract;
        return contract.substring(0, 8) + "…" + contract.substring(contract.length() - 6);
    }

    /**
     * Three header states. Without server status it shows either syncing or, after a recorded
     * failure, offline with the API base and a retry button. With status it shows either the
     * member's expiry and remaining time or the free-user limits.
     */
    private void renderHero(boolean connected, boolean active, Models.MemberInfo info) {
        if (!connected) {
            retryBtn.setVisibility(lastRefreshFailed ? View.VISIBLE : View.GONE);
            if (lastRefreshFailed) {
                heroTitle.setText(I18n.tr("member_hero_offline_title"));
                headSub.setText(I18n.tr("member_hero_offline_sub", Session.apiBase()));
                heroPill.setText(I18n.tr("member_hero_pill_failed"));
                heroPill.setBackground(Ui.round(0x33FF5252, 12));
            } else {
                heroTitle.setText(I18n.tr("member_hero_syncing_title"));
                headSub.setText(I18n.tr("member_hero_syncing_sub"));
                heroPill.setText(I18n.tr("member_syncing"));
                heroPill.setBackground(Ui.round(0x33FFFFFF, 12));
            }
            return;
        }
        retryBtn.setVisibility(View.GONE);
        heroPill.setBackground(Ui.round(0x33FFFFFF, 12));
        if (active) {
            heroTitle.setText(I18n.tr("member_hero_active_title"));
            headSub.setText(I18n.tr("member_hero_active_sub", Session.serverExpireTextLocal()));
            heroPill.setText(I18n.tr("member_hero_pill_active", Ui.fmtRemain(info.remainSec)));
        } else {
            // The free subtitle is assembled in pieces: a daily download clause if that limit is
            // known, a task clause worded differently depending on whether the download clause
            // came before it, a generic limited clause when neither is known, then the suffix. For
            // example, a limit of 3 with no task limit gives the free-user text, the daily clause
            // for 3 and the suffix.
            int dailyLimit = freeDownloadLimit(info, connected);
            int activeTasks = freeTaskLimit(info, connected);
            heroTitle.setText(I18n.tr("member_hero_free_title"));
            StringBuilder sub = new StringBuilder(I18n.tr("member_free_user"));
            if (dailyLimit > 0) sub.append(I18n.tr("member_hero_free_daily_dl", dailyLimit));
            if (activeTasks > 0) sub.append(dailyLimit > 0 ? I18n.tr("member_hero_free_tasks_after_dl", activeTasks) : I18n.tr("member_hero_free_tasks_only", activeTasks));
            if (dailyLimit <= 0 && activeTasks <= 0) sub.append(I18n.tr("member_hero_free_limited"));
            sub.append(I18n.tr("member_hero_free_suffix"));
            headSub.setText(sub.toString());
            // A negative downloadsRemaining is treated as unknown and shows the limited text
            // instead of a count.
            heroPill.setText(info.tierLabelText() + " · " + (info.downloadsRemaining >= 0 ? I18n.tr("member_remain_downloads", Math.max(0, info.downloadsRemaining)) : I18n.tr("member_daily_limit_limited")));
        }
    }

    /**
     * Fills the four point cards. Disconnected and member states use fixed texts; only the free
     * download card computes figures from info.
     */
    private void renderCards(boolean connected, boolean active, Models.MemberInfo info) {
        if (!connected) {
            cardsTitle.setText(I18n.tr("member_cards_title_free"));
            cardDlValue.setText(I18n.tr("member_value_daily_limit")); cardDlDesc.setText(I18n.tr("member_card_dl_desc_syncing"));
            cardQueueValue.setText(I18n.tr("member_value_no_queue")); cardQueueDesc.setText(I18n.tr("member_card_queue_desc_syncing"));
            cardAdValue.setText(I18n.tr("member_value_no_ads")); cardAdDesc.setText(I18n.tr("member_card_ad_desc_syncing"));
            cardSwitchValue.setText(I18n.tr("member_value_free_switch")); cardSwitchDesc.setText(I18n.tr("member_card_switch_desc_syncing"));
        } else if (active) {
            cardsTitle.setText(I18n.tr("member_cards_title_active"));
            cardDlValue.setText(I18n.tr("member_value_unlimited")); cardDlDesc.setText(info.downloadsUsed > 0 ? I18n.tr("member_card_dl_desc_active_used", info.downloadsUsed) : I18n.tr("member_card_dl_desc_active"));
            cardQueueValue.setText(I18n.tr("member_value_no_queue")); cardQueueDesc.setText(I18n.tr("member_card_queue_desc_active"));
            cardAdValue.setText(I18n.tr("member_value_no_ads")); cardAdDesc.setText(I18n.tr("member_card_ad_desc_active"));
            cardSwitchValue.setText(I18n.tr("member_value_free_switch")); cardSwitchDesc.setText(I18n.tr("member_card_switch_desc_active"));
        } else {
            cardsTitle.setText(I18n.tr("member_cards_title_free"));
            // Example: 2 used out of a limit of 5 with 3 remaining shows "2/5" and the remaining
            // description; when remaining drops to 0, the used-up description is shown. Negative
            // counts are clamped to 0 first.
            int dailyLimit = freeDownloadLimit(info, connected);
            int used = Math.max(0, info.downloadsUsed);
            int remain = Math.max(0, info.downloadsRemaining);
            if (dailyLimit > 0) {
                cardDlValue.setText(used + "/" + dailyLimit);
                cardDlDesc.setText(remain > 0 ? I18n.tr("member_card_dl_desc_free_remain", used, remain) : I18n.tr("member_card_dl_desc_free_used_up", used));
            } else {
                cardDlValue.setText(I18n.tr("member_value_daily_limit")); cardDlDesc.setText(I18n.tr("member_card_dl_desc_free_unlimited"));
            }
            cardQueueValue.setText(I18n.tr("member_value_no_queue")); cardQueueDesc.setText(I18n.tr("member_card_queue_desc_free"));
            cardAdValue.setText(I18n.tr("member_value_no_ads")); cardAdDesc.setText(I18n.tr("member_card_ad_desc_free"));
            cardSwitchValue.setText(I18n.tr("member_value_free_switch")); cardSwitchDesc.setText(I18n.tr("member_card_switch_desc_free"));
        }
    }

    /**
     * Rebuilds the comparison table: a header row and six benefit rows separated by dividers. The
     * column weights .90, 1.05 and 1.05 must match compareRow so that the header and rows line up.
     */
    private void renderCompare(boolean connected, boolean active, Models.MemberInfo info) {
        compareBox.removeAllViews();
        compareTitle.setText(active ? I18n.tr("member_compare_title_active") : I18n.tr("member_compare_title_free"));
        compareSub.setText(active ? I18n.tr("member_compare_sub_active") : I18n.tr("member_compare_sub_free"));

        LinearLayout head = Ui.horizontal(act);
        head.setPadding(0, 0, 0, Ui.dp(act, 4));
        TextView nameCell = Ui.text(act, I18n.tr("member_compare_head_benefit"), 11, Ui.HINT, false); nameCell.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, .90f));
        TextView freeCell = Ui.text(act, I18n.tr("member_free_user"), 11, Ui.HINT, false); freeCell.setGravity(Gravity.CENTER); freeCell.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.05f));
        TextView memberCell = Ui.text(act, I18n.tr("member_title"), 11, Color.WHITE, true); memberCell.setGravity(Gravity.CENTER); memberCell.setBackground(Ui.round(Ui.PRIMARY, 8)); memberCell.setPadding(0, Ui.dp(act, 5), 0, Ui.dp(act, 5)); memberCell.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.05f));
        head.addView(nameCell); head.addView(freeCell); head.addView(memberCell);
        compareBox.addView(head);

        int dailyLimit = freeDownloadLimit(info, connected);
        int activeTasks = freeTaskLimit(info, connected);
        String freeDl = dailyLimit > 0 ? I18n.tr("member_compare_free_daily", dailyLimit) : I18n.tr("member_value_daily_limit");
        String freeTask = activeTasks > 0 ? I18n.tr("member_compare_free_tasks", activeTasks) : I18n.tr("member_value_task_limited");
        String freeDlDetail = !connected ? I18n.tr("member_free_dl_detail_unknown") : I18n.tr("member_free_dl_detail", dailyLimit > 0 ? I18n.tr("member_free_dl_count", dailyLimit) : I18n.tr("member_free_dl_limited"), Math.max(0, info.downloadsUsed), Math.max(0, info.downloadsRemaining));
        // When connected, the task detail template receives the limit text, then activeTasks + 1
        // (3 for a limit of 2, or 1 when the limit is unknown), then the clamped tasksUsed.
        String freeTaskDetail = !connected ? I18n.tr("member_free_task_detail_unknown") : I18n.tr("member_free_task_detail", activeTasks > 0 ? I18n.tr("member_free_task_count", activeTasks) : I18n.tr("member_free_task_count_limited"), activeTasks > 0 ? activeTasks + 1 : 1, Math.max(0, info.tasksUsed));

        List<Benefit> list = new ArrayList<Benefit>();
        // The member column shows syncing while disconnected. The excluded text appears only for
        // an active member whose matching info flag is false; non-members always see the positive
        // member value.
        list.add(new Benefit(I18n.tr("member_benefit_downloads"), freeDl, connected ? (active && !info.unlimitedDownloads ? I18n.tr("member_value_excluded") : I18n.tr("member_value_unlimited")) : I18n.tr("member_syncing"), freeDlDetail, I18n.tr("member_benefit_downloads_member_detail")));
        list.add(new Benefit(I18n.tr("member_benefit_tasks"), freeTask, connected ? (active && !info.unlimitedTasks ? I18n.tr("member_value_excluded") : I18n.tr("member_value_unlimited_tasks")) : I18n.tr("member_syncing"), freeTaskDetail, I18n.tr("member_benefit_tasks_member_detail")));
        list.add(new Benefit(I18n.tr("member_benefit_queue"), I18n.tr("member_value_maybe_queue"), connected ? (active && !info.streamWithoutQueue ? I18n.tr("member_value_excluded") : I18n.tr("member_value_no_queue")) : I18n.tr("member_syncing"), I18n.tr("member_benefit_queue_free_detail"), I18n.tr("member_benefit_queue_member_detail")));
        list.add(new Benefit(I18n.tr("member_benefit_nodes"), I18n.tr("member_value_default_node_only"), connected ? (active && !info.switchNodes ? I18n.tr("member_value_excluded") : I18n.tr("member_value_free_switch")) : I18n.tr("member_syncing"), I18n.tr("member_benefit_nodes_free_detail"), I18n.tr("member_benefit_nodes_member_detail")));
        list.add(new Benefit(I18n.tr("member_benefit_engine"), I18n.tr("member_value_local_engine_only"), connected ? (active && !info.switchEngine ? I18n.tr("member_value_excluded") : I18n.tr("member_value_dual_engine")) : I18n.tr("member_syncing"), I18n.tr("member_benefit_engine_free_detail"), I18n.tr("member_benefit_engine_member_detail")));
        list.add(new Benefit(I18n.tr("member_value_no_ads"), I18n.tr("member_value_has_ads"), connected ? (active && !info.noAds ? I18n.tr("member_value_excluded") : I18n.tr("member_value_no_ads")) : I18n.tr("member_syncing"), I18n.tr("member_benefit_ads_free_detail"), I18n.tr("member_benefit_ads_member_detail")));
        // A divider goes before every row except the first, so none sits directly under the
        // header.
        for (int i = 0; i < list.size(); i++) {
            Benefit b = list.get(i);
            if (i > 0) compareBox.addView(Ui.divider(act));
            compareBox.addView(compareRow(b));
        }
    }

    /**
     * One tappable benefit row that opens showBenefitDetail with the same Benefit, so the dialog
     * matches the row text.
     */
    private LinearLayout compareRow(final Benefit b) {
        LinearLayout row = Ui.horizontal(act);
        row.setPadding(0, Ui.dp(act, 9), 0, Ui.dp(act, 9));
        TextView nameCell = Ui.text(act, b.name, 12, Ui.TEXT, true); nameCell.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, .90f));
        TextView freeCell = Ui.text(act, b.free, 11, Ui.SUB, false); freeCell.setGravity(Gravity.CENTER); freeCell.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.05f));
        TextView memberCell = Ui.text(act, b.member, 11, Ui.PRIMARY, true); memberCell.setGravity(Gravity.CENTER); memberCell.setBackground(Ui.round(0xFFEAF2FF, 8)); memberCell.setPadding(0, Ui.dp(act, 5), 0, Ui.dp(act, 5)); memberCell.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.05f));
        row.addView(nameCell); row.addView(freeCell); row.addView(memberCell);
        row.setClickable(true);
        row.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { showBenefitDetail(b); } });
        return row;
    }

    /**
     * Re-reads membership at tap time. Members get a single OK button; non-members also get a
     * positive button that dismisses the dialog and scrolls to the pay card.
     */
    private void showBenefitDetail(Benefit b) {
        boolean active = Session.serverMemberActive();
        String message = I18n.tr("member_benefit_dialog", b.freeDetail, b.memberDetail);
        AlertDialog.Builder dialog = new AlertDialog.Builder(act).setTitle(b.name).setMessage(message);
        if (active) {
            dialog.setPositiveButton(I18n.tr("member_dialog_ok"), null);
        } else {
            dialog.setPositiveButton(I18n.tr("member_open_member"), new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface d, int which) { d.dismiss(); scrollToPay(); } });
            dialog.setNegativeButton(I18n.tr("member_dialog_ok"), null);
        }
        dialog.show();
    }

    /**
     * Members see the expiry date and a renew label. Free users see their remaining downloads when
     * connected, or an unlock prompt while disconnected.
     */
    private void renderCta(boolean connected, boolean active, Models.MemberInfo info) {
        if (active) {
            ctaHint.setText(I18n.tr("member_cta_expire", Session.serverExpireTextLocal()));
            ctaButton.setText(I18n.tr("member_cta_renew"));
            return;
        }
        String remain = info.downloadsRemaining >= 0 ? I18n.tr("member_remain_downloads", Math.max(0, info.downloadsRemaining)) : I18n.tr("member_daily_limit_limited");
        ctaHint.setText(connected ? I18n.tr("member_cta_free", remain) : I18n.tr("member_cta_free_unlock"));
        ctaButton.setText(I18n.tr("member_open_member"));
    }

    /**
     * An explicit per-day limit is used even offline; the downloads limit counts only when
     * connected. 0 means no known limit, and callers then show generic limited texts.
     */
    private int freeDownloadLimit(Models.MemberInfo info, boolean connected) {
        if (info.limitDownloadsPerDay > 0) return info.limitDownloadsPerDay;
        if (connected && info.downloadsLimit > 0) return info.downloadsLimit;
        return 0;
    }

    /**
     * Same precedence as freeDownloadLimit, applied to the active-task limits.
     */
    private int freeTaskLimit(Models.MemberInfo info, boolean connected) {
        if (info.limitMaxActiveTasks > 0) return info.limitMaxActiveTasks;
        if (connected && info.tasksLimit > 0) return info.tasksLimit;
        return 0;
    }

    /**
     * Posted to the scroll view so the scroll happens after any pending layout. The pay card is a
     * direct child of the scrolled body, so getTop is its offset inside the scroll content; the
     * target sits 8dp above it and never below 0.
     */
    private void scrollToPay() {
        if (scrollView == null || payCardView == null) return;
        scrollView.post(new Runnable() { @Override public void run() {
            scrollView.smoothScrollTo(0, Math.max(0, payCardView.getTop() - Ui.dp(act, 8)));
        } });
    }

    /**
     * Immutable text for one comparison row: short cells for the table and longer details for the
     * dialog.
     */
    private static final class Benefit {
        final String name;
        final String free;
        final String member;
        final String freeDetail;
        final String memberDetail;

        Benefit(String name, String free, String member, String freeDetail, String memberDetail) {
            this.name = name;
            this.free = free;
            this.member = member;
            this.freeDetail = freeDetail;
            this.memberDetail = memberDetail;
        }
    }

    // 按通道生成收款 URI：Tron 用 tron:，EVM 用 ethereum: transfer URI（uint256 为最小单位整数）。
    private void renderQr(Models.PayChannel selected, String address, String amount) {
        if (selected == null || address == null || address.length() == 0) {
            qrView.setImageDrawable(null);
            qrCaption.setText(I18n.tr("member_qr_need_network"));
            return;
        }
        String uri;
        // Converts the human amount into integer base units. For example, "10.5" with 6 decimals
        // gives "10500000", and with 18 decimals gives "10500000000000000000".
        String unit = unitsFor(amount, selected.decimals);
        if (selected.isTron()) {
            // The Tron URI carries the human-readable amount, not base units. Without an amount it
            // encodes only the address.
            uri = amount != null && amount.length() != 0 ? "tron:" + address + "?token=" + selected.contract + "&amount=" + amount : address;
        } else if ("bsc".equalsIgnoreCase(selected.network) || selected.chainId > 0) {
            // 金额无法换算且 decimals 为 18 时，改用 DeviceService 给出的 wei 金额。
            String usedUnit = unit;
            if (usedUnit.length() == 0 && selected.decimals == 18) usedUnit = DeviceService.payAmountWei(act);
            if (usedUnit.length() == 0) {
                qrView.setImageDrawable(null);
                qrCaption.setText(I18n.tr("member_qr_need_network"));
                return;
            }
            // 收款合约走通道配置；为空则回落到 DeviceService.usdtContract()。
            String contract = selected.contract != null && selected.contract.length() != 0 ? selected.contract : DeviceService.usdtContract();
            // chainId is used when positive; otherwise this branch was reached through the bsc
            // network name and the fixed default applies.
            int chain = selected.chainId > 0 ? selected.chainId : 56;
            uri = "ethereum:" + contract + "@" + chain + "/transfer?address=" + address + "&uint256=" + usedUnit;
        } else {
            // 其它 network：直接使用地址。
            uri = address;
        }
        try {
            // The bitmap is rendered at 320dp. Any Throwable clears the image and shows the
            // failure caption, and the method returns before the channel caption is set.
            Bitmap bmp = QrImage.render(uri, Ui.dp(act, 320));
            qrView.setImageBitmap(bmp);
        } catch (Throwable ignored) {
            qrView.setImageDrawable(null);
            qrCaption.setText(I18n.tr("member_qr_failed"));
            return;
        }
        qrCaption.setText(I18n.tr("member_qr_caption_channel", channelName(selected)));
    }

    /**
     * Parses the trimmed text as a BigDecimal, shifts the decimal point right by the number of
     * decimals (negative values are clamped to 0) and truncates any leftover fraction. For
     * example, "1.2345678" with 6 decimals gives "1234567". Null, empty or unparsable input gives
     * "".
     */
    private String unitsFor(String human, int decimals) {
        if (human == null || human.length() == 0) return "";
        try {
            return new BigDecimal(human.trim()).movePointRight(Math.max(0, decimals)).toBigInteger().toString();
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Drops a trailing ".00" only: "9.00" becomes "9", while "9.50" and "9.0" are unchanged.
     */
    private static String trimPrice(String value) {
        String p = value == null ? "" : value.trim();
        if (p.endsWith(".00")) return p.substring(0, p.length() - 3);
        return p;
    }

    /**
     * A null snapshot is ignored. Otherwise the member info goes into Session first, so the
     * following render reads the new values; the orders list is then rebuilt from the snapshot's
     * orders array.
     */
    private void applySnapshot(JSONObject data) {
        if (data == null) return;
        Session.updateMember(Models.MemberInfo.from(data));
        renderOrders(data.optJSONArray("orders"));
        render();
    }

    /**
     * An absent or empty array shows the empty text. Entries that are not objects are skipped.
     * Every row is labelled USDT regardless of the selected channel, and optString yields "" for
     * missing fields.
     */
    private void renderOrders(JSONArray orders) {
        ordersBox.removeAllViews();
        if (orders == null || orders.length() == 0) {
            ordersBox.addView(Ui.text(act, I18n.tr("member_orders_empty"), 11, Ui.HINT, false));
            return;
        }
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.optJSONObject(i);
            if (order == null) continue;
            LinearLayout row = Ui.vertical(act);
            row.setPadding(0, Ui.dp(act, 7), 0, Ui.dp(act, 7));
            TextView title = Ui.text(act, order.optString("pay_amount") + " USDT · " + statusText(order.optString("status")), 12, Ui.TEXT, true);
            TextView desc = Ui.text(act, order.optString("created_at") + " · " + shortTx(order.optString("tx_hash")), 10, Ui.HINT, false);
            desc.setPadding(0, Ui.dp(act, 3), 0, 0);
            row.addView(title);
            row.addView(desc);
            ordersBox.addView(row);
            if (i < orders.length() - 1) ordersBox.addView(Ui.divider(act));
        }
    }

    /**
     * The hash must be 0x followed by exactly 64 hex digits, 66 characters after trimming;
     * anything else only shows a toast. While the unlock call runs, the button is dimmed and
     * relabelled, and the submitting flag blocks repeat taps.
     */
    private void submitTx() {
        if (submitting) return;
        final String tx = txInput.getText().toString().trim();
        if (!tx.matches("^0x[a-fA-F0-9]{64}$")) {
            Ui.toast(act, I18n.tr("member_tx_invalid"));
            return;
        }
        submitting = true;
        submitBtn.setText(I18n.tr("member_tx_checking")); submitBtn.setAlpha(.6f);
        payResult.setText(I18n.tr("member_tx_verifying"));
        io.execute(new Runnable() { @Override public void run() {
            try {
                final JSONObject data = DeviceService.unlock(act, tx);
                main.post(new Runnable() { @Override public void run() {
                    submitting = false;
                    submitBtn.setText(I18n.tr("member_submit_tx")); submitBtn.setAlpha(1f);
                    // The result object is optional. Its msg falls back to the submitted text, and
                    // the confirmations text is appended only when the count is above 0.
                    JSONObject result = data == null ? null : data.optJSONObject("result");
                    String msg = result == null ? I18n.tr("member_submitted") : result.optString("msg", I18n.tr("member_submitted"));
                    int confirmations = result == null ? 0 : result.optInt("confirmations", 0);
                    payResult.setText(I18n.tr("member_unlock_success", msg) + (confirmations > 0 ? I18n.tr("member_confirmations", confirmations) : ""));
                    payResult.setTextColor(Ui.GREEN);
                    // On success the input is cleared and any returned snapshot is applied, which
                    // refreshes membership, orders and the whole screen.
                    txInput.setText("");
                    if (data != null) applySnapshot(data);
                    Ui.toast(act, msg);
                } });
            } catch (final Exception e) {
                main.post(new Runnable() { @Override public void run() {
                    submitting = false;
                    submitBtn.setText(I18n.tr("member_submit_tx")); submitBtn.setAlpha(1f);
                    // On failure the typed hash is kept in the input so the user can submit again.
                    String message = e.getMessage() == null ? I18n.tr("member_submit_failed") : e.getMessage();
                    payResult.setText(I18n.tr("member_unlock_failed", message));
                    payResult.setTextColor(Ui.RED);
                    Ui.toast(act, message);
                } });
            }
        } });
    }

    private String shortCode(String code) {
        if (code == null) return "";
        if (code.length() <= 14) return code;
        return code.substring(0, 8) + "..." + code.substring(code.length() - 4);
    }

    /**
     * Hashes of 14 characters or more keep the first 10 and last 6 characters around "..."; a
     * 66-character hash becomes 19 characters. Shorter or null values show "-".
     */
    private String shortTx(String tx) { return tx != null && tx.length() >= 14 ? tx.substring(0, 10) + "..." + tx.substring(tx.length() - 6) : "-"; }

    /**
     * Three known status codes are localised; any other value is shown as received, and an empty
     * status shows nothing.
     */
    private String statusText(String status) { return status == null ? "" : ("SUCCESS".equals(status) ? I18n.tr("member_status_success") : ("PENDING_REVIEW".equals(status) ? I18n.tr("member_status_pending_review") : ("FAILED".equals(status) ? I18n.tr("member_status_failed") : status))); }

    /**
     * Null or empty values are skipped silently. The clip is plain text labelled "water", and any
     * exception while copying shows the copy-failed toast instead of the success message.
     */
    private void copy(String value, String msg) {
        if (value == null || value.length() == 0) return;
        try {
            ClipboardManager svc = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
            if (svc != null) svc.setPrimaryClip(ClipData.newPlainText("water", value));
            Ui.toast(act, msg);
        } catch (Exception e) { Ui.toast(act, I18n.tr("member_copy_failed")); }
    }
}
