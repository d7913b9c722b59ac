/*
 * Turns a list of content items into list rows, each with a colored cover box, an optional remote
 * cover image, a title with badges, an author line and a meta line. setAll and addAll fill the
 * adapter's own list and signal a refresh. getView then reuses or builds a row through buildRow,
 * reads its child views from the Holder tag, and rebinds every part for the item at that position.
 * Tapping a row passes that item to the OnItemClick callback given to the constructor.
 */
package com.lanrevan.app.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrevan.app.data.ImageLoader;
import com.lanrevan.app.data.Models;
import com.lanrevan.app.i18n.I18n;
import com.lanrevan.app.ui.Ui;

import java.util.ArrayList;
import java.util.List;

/** Content row — gradient cover + remote cover + title/vip/author/meta. */
public class ContentAdapter extends BaseAdapter {

    /**
     * Callback for row taps; it receives the item bound to the row at the time of the tap.
     */
    public interface OnItemClick { void onItem(Models.ContentItem it); }

    /**
     * Five start/end color pairs for the cover background, picked per item from the item id's
     * hash.
     */
    private static final int[][] GRADIENTS = new int[][]{
            {0xFF667EEA, 0xFF764BA2},
            {0xFFF093FB, 0xFFF5576C},
            {0xFF4FACFE, 0xFF00F2FE},
            {0xFF43E97B, 0xFF38F9D7},
            {0xFFFA709A, 0xFFFEE140},
    };

    private final Context ctx;
    private final OnItemClick click;
    /**
     * The adapter's own list; the methods below copy item references into it and never keep the
     * caller's list.
     */
    private final List<Models.ContentItem> data = new ArrayList<Models.ContentItem>();

    public ContentAdapter(Context ctx, OnItemClick click) {
        this.ctx = ctx;
        this.click = click;
    }

    /**
     * Replaces all contents; a null list leaves the adapter empty.
     */
    public void setAll(List<Models.ContentItem> list) {
        data.clear();
        if (list != null) data.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Appends items, for example a further page; a null list changes nothing, but observers are
     * still notified.
     */
    public void addAll(List<Models.ContentItem> list) {
        if (list != null) data.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() { return data.size(); }

    @Override
    public Models.ContentItem getItem(int position) { return data.get(position); }

    /**
     * The id is just the position, so ids shift when setAll replaces the list.
     */
    @Override
    public long getItemId(int position) { return position; }

    @Override
    public View getView(int position, View convert, ViewGroup parent) {
        View row = convert;
        Holder h;
        // Rows built here carry their Holder as the tag, so a recycled convert view can be rebound
        // without new lookups.
        if (row == null) {
            row = buildRow();
            h = (Holder) row.getTag();
        } else {
            h = (Holder) row.getTag();
        }

        final Models.ContentItem it = data.get(position);
        // For example, an id hash of 7 gives 7 % 5 = 2, the third pair; the same id always gets
        // the same colors.
        int[] grad = GRADIENTS[Math.abs(it.id.hashCode()) % GRADIENTS.length];
        h.coverBox.setBackground(Ui.gradient(grad[0], grad[1]));
        // The first character of the title is shown on the gradient, or "?" when the title is
        // empty.
        h.initial.setText(it.title.length() > 0 ? it.title.substring(0, 1) : "?");

        // With a cover URL, the initial stays visible under the image until the callback handed to
        // ImageLoader hides it.
        if (it.cover != null && it.cover.length() > 0) {
            h.cover.setVisibility(View.VISIBLE);
            h.initial.setVisibility(View.VISIBLE);
            ImageLoader.load(it.cover, h.cover, new Runnable() {
                public void run() { h.initial.setVisibility(View.GONE); }
            });
        } else {
            // Clears any image left from the item this recycled row showed before.
            h.cover.setImageDrawable(null);
            h.cover.setVisibility(View.GONE);
            h.initial.setVisibility(View.VISIBLE);
        }

        h.title.setText(it.title);
        h.vip.setVisibility(it.vip ? View.VISIBLE : View.GONE);
        h.gate.setVisibility(it.magnetGated ? View.VISIBLE : View.GONE);
        h.author.setText(it.author.length() > 0 ? it.author : I18n.tr("common_unknown_author"));

        // Parts are joined with " · " and each separator is added only when text is already there;
        // for example, category "Film", duration 125 and no plays give "Film · 2:05".
        StringBuilder meta = new StringBuilder();
        if (it.categoryName.length() > 0) meta.append(it.categoryName);
        // Magnet items show a magnet label instead of duration and play count, while size and
        // seeders below apply to every item.
        if (it.isMagnet()) {
            if (meta.length() > 0) meta.append(" · ");
            meta.append(I18n.tr("common_magnet_resource"));
        } else {
            if (it.duration > 0) { if (meta.length() > 0) meta.append(" · "); meta.append(fmtDur(it.duration)); }
            if (it.playCount > 0) { if (meta.length() > 0) meta.append(" · "); meta.append(I18n.tr("content_play_count", it.playCount)); }
        }
        if (it.sizeText != null && it.sizeText.length() > 0) { if (meta.length() > 0) meta.append(" · "); meta.append(it.sizeText); }
        if (it.seeders > 0) { if (meta.length() > 0) meta.append(" · "); meta.append(I18n.tr("content_seeders", it.seeders)); }
        h.meta.setText(meta.toString());

        // The listener is set again on each bind, so a recycled row reports its current item and
        // not the one it held before.
        row.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { if (click != null) click.onItem(it); }
        });
        return row;
    }

    /**
     * Builds a 64dp cover box (image under the initial letter) beside a weighted text column with
     * a title line, author and meta, and stores the child views in a Holder tag.
     */
    private View buildRow() {
        LinearLayout row = Ui.horizontal(ctx);
        row.setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 12), Ui.dp(ctx, 12), Ui.dp(ctx, 12));
        row.setBackground(Ui.round(Ui.WHITE, 14));

        FrameLayout coverBox = new FrameLayout(ctx);
        coverBox.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(ctx, 64), Ui.dp(ctx, 64)));
        ImageView img = new ImageView(ctx);
        img.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        TextView initial = Ui.text(ctx, "?", 24, 0xCCFFFFFF, true);
        initial.setGravity(Gravity.CENTER);
        initial.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        coverBox.addView(img);
        coverBox.addView(initial);
        row.addView(coverBox);

        LinearLayout texts = Ui.vertical(ctx);
        texts.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        texts.setPadding(Ui.dp(ctx, 12), 0, 0, 0);

        LinearLayout line1 = Ui.horizontal(ctx);
        TextView title = Ui.text(ctx, "", 15, Ui.TEXT, true);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView vip = Ui.text(ctx, "VIP", 10, Ui.WHITE, true);
        vip.setGravity(Gravity.CENTER);
        vip.setPadding(Ui.dp(ctx, 6), Ui.dp(ctx, 2), Ui.dp(ctx, 6), Ui.dp(ctx, 2));
        vip.setBackground(Ui.round(Ui.ORANGE, 6));
        LinearLayout.LayoutParams vipLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        vipLp.leftMargin = Ui.dp(ctx, 8);
        vip.setLayoutParams(vipLp);
        line1.addView(title);
        line1.addView(vip);
        TextView gate = Ui.text(ctx, I18n.tr("common_member"), 10, Ui.WHITE, true);
        gate.setGravity(Gravity.CENTER);
        gate.setPadding(Ui.dp(ctx, 6), Ui.dp(ctx, 2), Ui.dp(ctx, 6), Ui.dp(ctx, 2));
        gate.setBackground(Ui.round(0xFF8A5A00, 6));
        LinearLayout.LayoutParams gateLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        gateLp.leftMargin = Ui.dp(ctx, 6);
        gate.setLayoutParams(gateLp);
        // The gate badge starts hidden; getView sets its real visibility on each bind.
        gate.setVisibility(View.GONE);
        line1.addView(gate);

        TextView author = Ui.text(ctx, "", 12, Ui.SUB, false);
        author.setPadding(0, Ui.dp(ctx, 4), 0, 0);
        TextView meta = Ui.text(ctx, "", 11, Ui.HINT, false);
        meta.setPadding(0, Ui.dp(ctx, 4), 0, 0);
        texts.addView(line1);
        texts.addView(author);
        texts.addView(meta);
        row.addView(texts);

        Holder h = new Holder();
        h.coverBox = coverBox; h.cover = img; h.initial = initial;
        h.title = title; h.vip = vip; h.gate = gate; h.author = author; h.meta = meta;
        row.setTag(h);
        return row;
    }

    /**
     * Formats seconds as minutes:seconds with a two-digit second part, so 125 gives "2:05";
     * minutes never roll over into hours, so 3725 gives "62:05".
     */
    private String fmtDur(int sec) {
        return (sec / 60) + ":" + (sec % 60 < 10 ? "0" : "") + (sec % 60);
    }

    /**
     * Keeps references to the child views of one row so that binding skips the view lookups.
     */
    private static class Holder {
        FrameLayout coverBox; ImageView cover; TextView initial;
        TextView title; TextView vip; TextView gate; TextView author; TextView meta;
    }
}
