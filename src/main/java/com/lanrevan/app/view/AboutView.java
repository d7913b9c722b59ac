/*
 * Builds the about screen in code. It has a white header with a back arrow and title, then a
 * scrolling centered column holding an optional logo, app name, slogan, version, key–value info
 * rows, a settings section, a tappable language row and a footer. build fills the inherited root
 * once, and all text comes from I18n, so the screen shows the current language. Choosing a
 * different language in showLanguageDialog stores it and recreates the activity, which rebuilds
 * this screen with the new strings.
 */
package com.lanrevan.app.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanrevan.app.AppVersion;
import com.lanrevan.app.MainActivity;
import com.lanrevan.app.Screen;
import com.lanrevan.app.i18n.I18n;
import com.lanrevan.app.ui.Ui;

public class AboutView extends Screen {
    public AboutView(MainActivity act) { super(act); }

    @Override protected void build() {
        LinearLayout page = Ui.vertical(act);
        page.setBackgroundColor(Ui.BG);

        // Header with back button
        LinearLayout header = Ui.horizontal(act);
        header.setBackgroundColor(Ui.WHITE);
        header.setPadding(Ui.dp(act, 14), Ui.dp(act, 10), Ui.dp(act, 16), Ui.dp(act, 10));
        // A single-character arrow serves as the back button.
        TextView back = Ui.text(act, "\u2039", 28, Ui.TEXT, false);
        back.setPadding(0, 0, Ui.dp(act, 14), Ui.dp(act, 2));
        back.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { act.back(); } });
        header.addView(back);
        header.addView(Ui.text(act, I18n.tr("about_title"), 17, Ui.TEXT, true));
        page.addView(header);
        View divider = new View(act);
        divider.setBackgroundColor(Ui.LINE);
        // Full width, fixed 1 dp high.
        page.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(act, 1)));

        ScrollView scrollView = new ScrollView(act);
        LinearLayout column = Ui.vertical(act);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        column.setPadding(Ui.dp(act, 28), Ui.dp(act, 34), Ui.dp(act, 28), Ui.dp(act, 28));

        // Logo image, shown only if the drawable exists
        int logoId = act.getResources().getIdentifier("ampel_logo", "drawable", act.getPackageName());
        if (logoId != 0) {
            ImageView logo = new ImageView(act);
            logo.setImageResource(logoId);
            logo.setAdjustViewBounds(true);
            // Fixed 188 dp width with adjustViewBounds keeps the height proportional to the image.
            LinearLayout.LayoutParams logoP = new LinearLayout.LayoutParams(Ui.dp(act, 188), ViewGroup.LayoutParams.WRAP_CONTENT);
            logoP.bottomMargin = Ui.dp(act, 10);
            column.addView(logo, logoP);
        }
        column.addView(Ui.text(act, "Ampel", 25, 0xFF2F3A44, true));
        TextView slogan = Ui.text(act, I18n.tr("about_slogan"), 13, Ui.SUB, false);
        slogan.setPadding(0, Ui.dp(act, 5), 0, Ui.dp(act, 4));
        column.addView(slogan);
        // The version name and code are passed as format arguments for the localized version
        // string.
        TextView ver = Ui.text(act, I18n.tr("about_version", AppVersion.NAME, AppVersion.CODE), 12, Ui.HINT, false);
        ver.setPadding(0, 0, 0, Ui.dp(act, 22));
        column.addView(ver);

        // Separator
        View separator = new View(act); separator.setBackgroundColor(Ui.LINE);
        LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(act, 1));
        separatorParams.bottomMargin = Ui.dp(act, 14); column.addView(separator, separatorParams);

        // Info rows
        addRow(column, I18n.tr("about_row_package"), "com.lanrevan.javaapp");
        addRow(column, I18n.tr("about_row_download_mode"), I18n.tr("about_download_mode_value"));
        addRow(column, I18n.tr("about_row_member_mode"), I18n.tr("about_member_mode_value"));
        addRow(column, I18n.tr("about_row_engine"), I18n.tr("about_engine_value"));

        // Settings section
        TextView settingsTitle = Ui.text(act, I18n.tr("about_section_settings"), 13, Ui.TEXT, true);
        settingsTitle.setPadding(0, Ui.dp(act, 16), 0, Ui.dp(act, 2));
        column.addView(settingsTitle);
        addRow(column, I18n.tr("about_row_save"), I18n.tr("about_save_value"));

        // Language row — tappable
        LinearLayout langRow = Ui.horizontal(act);
        langRow.setPadding(0, Ui.dp(act, 7), 0, Ui.dp(act, 7));
        TextView langK = Ui.text(act, I18n.tr("about_row_language"), 12, Ui.HINT, false);
        langK.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(act, 76), ViewGroup.LayoutParams.WRAP_CONTENT));
        // Shows the current language's label with a trailing chevron, in the primary colour to
        // mark the row as tappable.
        TextView langV = Ui.text(act, I18n.languageLabel(I18n.current()) + "  \u203a", 12, Ui.PRIMARY, false);
        langV.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        langRow.addView(langK); langRow.addView(langV);
        langRow.setClickable(true);
        langRow.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { showLanguageDialog(); } });
        column.addView(langRow);

        TextView foot = Ui.text(act, I18n.tr("about_footer"), 11, Ui.HINT, false);
        foot.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        fp.topMargin = Ui.dp(act, 26); column.addView(foot, fp);
        // The column wraps its height inside the ScrollView so it can grow past the screen and
        // scroll.
        scrollView.addView(column, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Zero height with weight 1 lets the scroll area fill everything below the header.
        page.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(page, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void showLanguageDialog() {
        final String[] codes = I18n.CODES;
        // Stays at the first entry when the current code is not in CODES.
        int current = 0;
        String[] labels = new String[codes.length];
        for (int i = 0; i < codes.length; i++) {
            labels[i] = I18n.languageLabel(codes[i]);
            if (codes[i].equals(I18n.current())) current = i;
        }
        new AlertDialog.Builder(act)
                .setTitle(I18n.tr("language_title"))
                .setSingleChoiceItems(labels, current, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) {
                        // Dismisses first; picking the already active language does nothing
                        // further.
                        d.dismiss();
                        if (codes[which].equals(I18n.current())) return;
                        // Stores the choice via the application context, then recreate rebuilds
                        // the activity so every screen reloads its strings.
                        I18n.setLanguage(act.getApplicationContext(), codes[which]);
                        act.recreate();
                    }
                })
                .setNegativeButton(I18n.tr("action_cancel"), null)
                .show();
    }

    /**
     * The key column is fixed at 76 dp so values align across rows; the value takes the remaining
     * width and wraps.
     */
    private void addRow(LinearLayout parent, String key, String value) {
        LinearLayout row = Ui.horizontal(act);
        row.setPadding(0, Ui.dp(act, 7), 0, Ui.dp(act, 7));
        TextView keyView = Ui.text(act, key, 12, Ui.HINT, false);
        keyView.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(act, 76), ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView valueView = Ui.text(act, value, 12, Ui.TEXT, false);
        valueView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(keyView); row.addView(valueView);
        parent.addView(row);
    }
}
