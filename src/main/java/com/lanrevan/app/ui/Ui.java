/*
 * Provides the app's colour palette and static builders for views created in code. These include
 * LinearLayouts, layout params with margins in dp, styled text views used as buttons and chips,
 * and rounded or gradient backgrounds. It also formats byte sizes, speeds and remaining time.
 * Builders such as button and chip layer on text and round, so they share font sizing and corner
 * shapes. Each call returns a new object, and the formatters depend only on their input and the
 * localized strings fetched from I18n.
 */
package com.lanrevan.app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrevan.app.i18n.I18n;

import java.util.Locale;

public final class Ui {
    public static final int WHITE = 0xFFFFFFFF;
    public static final int BG = Color.parseColor("#F5F6F8");
    public static final int PRIMARY = Color.parseColor("#1677FF");
    public static final int PRIMARY_DARK = Color.parseColor("#0F5FD6");
    public static final int TEXT = Color.parseColor("#222222");
    public static final int SUB = Color.parseColor("#666666");
    public static final int HINT = Color.parseColor("#9AA0A6");
    public static final int LINE = Color.parseColor("#F0F2F5");
    public static final int GREEN = Color.parseColor("#00A870");
    public static final int RED = Color.parseColor("#EB5757");
    public static final int ORANGE = Color.parseColor("#F5A623");

    private Ui() {}

    /**
     * Converts dp to whole pixels with the given context's density, rounding to nearest, e.g. 10
     * dp at density 2.75 gives 27.5, which rounds to 28.
     */
    public static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    public static LinearLayout vertical(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Rows center their children vertically so mixed-height children line up.
     */
    public static LinearLayout horizontal(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    public static LinearLayout.LayoutParams lp(int width, int height) {
        return new LinearLayout.LayoutParams(width, height);
    }

    /**
     * Width and height are raw pixels or MATCH_PARENT/WRAP_CONTENT, while the four margins are in
     * dp and converted here.
     */
    public static LinearLayout.LayoutParams lpm(Context context, int width, int height,
                                                float left, float top, float right, float bottom) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        params.setMargins(dp(context, left), dp(context, top), dp(context, right), dp(context, bottom));
        return params;
    }

    public static LinearLayout.LayoutParams weight(Context context, float weight, int height,
                                                   float left, float top, float right, float bottom) {
        // Zero width with a weight makes the view share the row's leftover width in proportion to
        // its weight.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, height, weight);
        params.setMargins(dp(context, left), dp(context, top), dp(context, right), dp(context, bottom));
        return params;
    }

    public static TextView text(Context context, String value, float sizeSp, int color, boolean bold) {
        TextView textView = new TextView(context);
        textView.setText(value == null ? "" : value);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        textView.setTextColor(color);
        if (bold) {
            // Keeps the current typeface family and only adds bold.
            textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
        }
        // Every text view built here, including buttons and chips, gets 12% extra line spacing.
        textView.setLineSpacing(0, 1.12f);
        return textView;
    }

    public static TextView button(Context context, String label, int backgroundColor, int textColor) {
        TextView button = text(context, label, 15, textColor, true);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(context, 16), dp(context, 11), dp(context, 16), dp(context, 11));
        button.setBackground(round(backgroundColor, 22));
        // Buttons are plain clickable TextViews; being focusable lets them take keyboard or D-pad
        // focus.
        button.setClickable(true);
        button.setFocusable(true);
        return button;
    }

    public static TextView smallButton(Context context, String label, int backgroundColor, int textColor) {
        TextView button = text(context, label, 12, textColor, true);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(context, 10), dp(context, 6), dp(context, 10), dp(context, 6));
        button.setBackground(round(backgroundColor, 14));
        button.setClickable(true);
        button.setFocusable(true);
        return button;
    }

    public static TextView chip(Context context, String label) {
        TextView chip = text(context, label, 13, SUB, false);
        chip.setGravity(Gravity.CENTER);
        chip.setPadding(dp(context, 14), dp(context, 7), dp(context, 14), dp(context, 7));
        chip.setBackground(round(WHITE, 16));
        return chip;
    }

    /**
     * Radius is in dp; unlike dp(), conversion uses the system display metrics, so no Context is
     * needed.
     */
    public static GradientDrawable round(int color, float radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dpToPx(radiusDp));
        return drawable;
    }

    /**
     * Takes the radius already in pixels, for callers that computed it themselves.
     */
    public static GradientDrawable roundPx(int color, float radiusPx) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radiusPx);
        return drawable;
    }

    public static GradientDrawable gradient(int leftColor, int rightColor) {
        return new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{leftColor, rightColor});
    }

    public static GradientDrawable strokeRound(int fillColor, int strokeColor, float radiusDp, int strokeDp) {
        GradientDrawable drawable = round(fillColor, radiusDp);
        // Stroke width is truncated to whole pixels after conversion.
        drawable.setStroke((int) dpToPx(strokeDp), strokeColor);
        return drawable;
    }

    private static float dpToPx(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * No layout params are set, so the caller must give the divider its size.
     */
    public static View divider(Context context) {
        View line = new View(context);
        line.setBackgroundColor(LINE);
        return line;
    }

    public static View spacer(Context context, float dp) {
        View view = new View(context);
        // The spacer spans the parent's width and is the given dp tall.
        view.setLayoutParams(lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(context, dp)));
        return view;
    }

    public static void toast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Divides by 1024 until the value drops below 1024 or units run out. Bytes print whole; larger
     * units get one decimal below 100 and none from 100 up. Example: 1536 gives 1.5 KB, 150000
     * gives 146 KB (146.48), and 1023 gives 1023 B. Sizes beyond TB stay in TB.
     */
    public static String fmtSize(long bytes) {
        if (bytes <= 0) {
            return "0 B";
        }
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double value = bytes;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        if (unit == 0) {
            return ((long) value) + " " + units[unit];
        }
        // Locale.US pins the decimal point regardless of the device locale.
        return String.format(Locale.US, value >= 100 ? "%.0f %s" : "%.1f %s",
                value, units[unit]);
    }

    public static String fmtSpeed(long bytesPerSecond) {
        return fmtSize(bytesPerSecond) + "/s";
    }

    /**
     * Reports the two leading units: 90061 s gives 1 day 1 hour and 3700 s gives 1 hour 1 minute.
     * Under a minute is reported as 1 minute, so a positive time never shows as zero.
     */
    public static String fmtRemain(long seconds) {
        // Zero and negative durations share one localized zero string.
        if (seconds <= 0) {
            return I18n.tr("ui_duration_zero");
        }
        long days = seconds / 86400;
        long hours = (seconds % 86400) / 3600;
        if (days > 0) {
            return I18n.tr("ui_duration_days_hours", days, hours);
        }
        long minutes = (seconds % 3600) / 60;
        if (hours > 0) {
            return I18n.tr("ui_duration_hours_min", hours, minutes);
        }
        return I18n.tr("ui_duration_minutes", Math.max(1, minutes));
    }
}
