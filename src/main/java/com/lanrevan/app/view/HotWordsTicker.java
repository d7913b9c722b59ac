/*
 * Shows a one-line strip that rotates through short text entries, one at a time, on a main-thread
 * Handler, and treats a tap anywhere as a tap on the entry on screen. Two stacked TextViews share
 * the work. setWords resets the state and starts the timer, the tick Runnable advances index and
 * calls animateTo, and animateTo slides the hidden layer in while the visible one slides out, then
 * swaps their roles. The attach and detach callbacks cancel and restart the timer so only one tick
 * chain runs at a time.
 */
package com.lanrevan.app.view;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanrevan.app.ui.Ui;

import java.util.ArrayList;
import java.util.List;

/**
 * 热搜词垂直滚动。
 *
 * 动画做法：两个文字层堆叠。
 *   - 显示条目 A 时，层1可见、层2隐藏；
 *   - 切换到 B 时，层2从屏外滑入，同时层1朝反方向滑出；到位后互换角色。
 * 滑动方向每次切换都会交替。
 *
 * 轮播：每 INTERVAL_MS 切换一次，只在已有词条里轮播。
 */
public final class HotWordsTicker extends FrameLayout {

    /** 两次切换之间的停留时间。 */
    private static final long INTERVAL_MS = 2600L;
    /** 入场/退场动画时长。 */
    private static final long ANIM_MS = 320L;

    /**
     * Neither layer is ever dropped for good; which one is on screen is tracked by frontActive,
     * not by the field holding it.
     */
    private final TextView front;
    private final TextView back;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final List<String> words = new ArrayList<String>();
    /**
     * Position in words of the entry on screen; the click listener reads it, so it must stay
     * inside words whenever words is non-empty.
     */
    private int index = 0;
    /** true = 当前可见层是 front。 */
    private boolean frontActive = true;
    /**
     * Flipped on every animateTo call, so successive transitions alternate between sliding up and
     * sliding down.
     */
    private boolean up = true;  // true=内容上滑（下一条从下方上来）

    /** 点击某个滚动词的回调。 */
    public interface OnWordClick {
        void onWord(String keyword);
    }
    private final OnWordClick click;

    public HotWordsTicker(Context context, OnWordClick click) {
        super(context);
        this.click = click;
        front = makeText(context);
        back = makeText(context);
        addView(front, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(back, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        back.setVisibility(View.INVISIBLE);
        // 整个容器/文字都吃点击，点一下 = 点当前展示的这条热词。
        View.OnClickListener clickAny = new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (!words.isEmpty() && click != null) {
                    // index stays in range because setWords resets it to 0 and tick takes it
                    // modulo the list size.
                    click.onWord(words.get(index));
                }
            }
        };
        setOnClickListener(clickAny);
        front.setOnClickListener(clickAny);
        back.setOnClickListener(clickAny);
    }

    private static TextView makeText(Context c) {
        TextView t = new TextView(c);
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setTextColor(Ui.PRIMARY);
        t.setSingleLine(true);
        t.setEllipsize(TextUtils.TruncateAt.END);
        t.setPadding(Ui.dp(c, 10f), 0, Ui.dp(c, 10f), 0);
        return t;
    }

    /** 设置要轮播的词条。空列表 → 隐藏自身（不占地方）。 */
    public synchronized void setWords(List<String> newWords) {
        // Cancelling first stops a pending tick from running against the list while it is rebuilt,
        // and stops a second chain starting when setWords is called again. A transition still
        // running is cancelled too, with its pending hide of the outgoing layer.
        handler.removeCallbacksAndMessages(null);
        front.animate().cancel();
        back.animate().cancel();
        words.clear();
        if (newWords != null) {
            for (String w : newWords) {
                // Entries are trimmed, and blank or null ones are dropped, so ["  a ", "", null]
                // leaves just "a".
                if (w != null && w.trim().length() > 0) words.add(w.trim());
            }
        }
        if (words.isEmpty()) {
            removeAllViews();
            addView(front, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            addView(back, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            // GONE rather than INVISIBLE, so the strip takes no layout space while it is empty.
            setVisibility(View.GONE);
            return;
        }
        setVisibility(View.VISIBLE);
        index = 0;
        // Putting the front layer back in its rest position undoes any offset or fade left by an
        // interrupted animation.
        frontActive = true;
        front.setVisibility(View.VISIBLE);
        back.setVisibility(View.INVISIBLE);
        front.setAlpha(1f);
        front.setTranslationY(0f);
        front.setText(words.get(0));
        handler.postDelayed(tick, INTERVAL_MS);
    }

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // With one entry there is nothing to animate, but the tick keeps rescheduling itself
            // so the chain stays alive.
            if (words.size() <= 1) {
                handler.postDelayed(this, INTERVAL_MS);
                return;
            }
            // Wraps around: with three entries, index runs 0, 1, 2, 0.
            index = (index + 1) % words.size();
            animateTo(words.get(index));
        }
    };

    /** 把下一条文字换入当前的「后台层」，旧层同步滑出。 */
    private void animateTo(final String nextText) {
        final TextView outgoing = frontActive ? front : back;   // 当前可见
        final TextView incoming = frontActive ? back : front;   // 当前隐藏，承接下一条
        // Before the first layout the height is 0, so a 34 dp fallback gives the slide a distance.
        final int h = getHeight() > 0 ? getHeight() : Ui.dp(getContext(), 34f);
        final float dir = up ? 1f : -1f;   // dir=1：新的从下方(+h)来，旧的往上(−h)走；方向每次交替
        up = !up;

        incoming.setText(nextText);
        incoming.setVisibility(View.VISIBLE);
        incoming.setAlpha(0f);
        // Example with h = 40 and dir = 1: the new layer starts 40 px below, rises to 0 and fades
        // in, while the old one rises to -40 and fades out.
        incoming.setTranslationY(dir * h);    // 从对侧屏外滑入

        // 新层滑入
        incoming.animate().translationY(0f).alpha(1f).setDuration(ANIM_MS).start();
        // 旧层滑出屏外
        outgoing.animate().translationY(-dir * h).alpha(0f).setDuration(ANIM_MS).start();

        // Swapped at once, not when the animation ends, so the next tick already picks the right
        // layers.
        frontActive = !frontActive;     // 角色互换：新显示的那层变成 frontActive
        handler.postDelayed(tick, INTERVAL_MS);
        // 动画结束后把旧层隐藏并复位
        // Runs 20 ms after the 320 ms animation ends, hiding the outgoing layer and zeroing its
        // offset so it is ready to come in next time.
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                outgoing.setVisibility(View.INVISIBLE);
                outgoing.setAlpha(0f);
                outgoing.setTranslationY(0f);
            }
        }, ANIM_MS + 20);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        handler.removeCallbacks(tick);
        // Removing before posting means a re-attach never leaves two tick chains running.
        if (words.size() > 1) handler.postDelayed(tick, INTERVAL_MS);
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(tick);
        super.onDetachedFromWindow();
    }
}
