package com.lanrevan.app.view;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanrevan.app.AppHarness;
import com.lanrevan.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** J30: the popup_config popup, the 4032 and 4031 quota dialogs, and the member gate. */
@RunWith(RobolectricTestRunner.class)
public class QuotaPopupTest {
  private static final String TIER = "\"speed_limit\": 262144, \"tier\": \"normal\", \"tier_label\": \"Normal\", \"tier_ratio\": 100";

  /** Waits for a shown dialog whose window has this text (a button: all of it); returns its view. */
  private static TextView inDialog(String text) { return inDialog(text, false); }

  private static TextView inDialog(String text, boolean button) {
    TextView[] hit = new TextView[1];
    AppHarness.waitFor(() -> {
      for (Dialog d : ShadowDialog.getShownDialogs()) {
        if (!d.isShowing()) continue;
        for (TextView t : AppHarness.texts(d.getWindow().getDecorView())) {
          String s = t.getText().toString();
          if (button ? s.equals(text) : s.contains(text)) { hit[0] = t; return true; }
        }
      }
      return false;
    }, 30000);
    assertNotNull("no dialog with " + text, hit[0]);
    return hit[0];
  }

  /** Taps the picture of the download interstitial (whichever dialog is on top). */
  private static void tapAd() {
    View[] box = new View[1];
    AppHarness.waitFor(() -> {
      for (Dialog d : ShadowDialog.getShownDialogs()) {
        if (d.isShowing() && (box[0] = adBox(d.getWindow().getDecorView())) != null) return true;
      }
      return false;
    }, 30000);
    StringBuilder seen = new StringBuilder();
    for (Dialog d : ShadowDialog.getShownDialogs()) {
      if (d.isShowing()) for (TextView t : AppHarness.texts(d.getWindow().getDecorView())) seen.append(t.getText()).append('|');
    }
    assertNotNull("no ad gate; dialogs: " + seen, box[0]);
    box[0].performClick();
    AppHarness.idle(200);
  }

  private static View adBox(View v) {
    if (v instanceof FrameLayout && v.isClickable() && v.hasOnClickListeners()) return v;
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
      View f = adBox(((ViewGroup) v).getChildAt(i));
      if (f != null) return f;
    }
    return null;
  }

  private static void download(MainActivity act, String id) {
    act.openDetail(id);
    DlUi.tap(act, "Download to this phone");
  }

  @Test public void gatePopupAndQuotaDialogs() throws Exception {
    StubServer.startIfFree();
    Steps.serverData("{\"free_tier\": {\"downloads_per_day\": 5, \"max_active_tasks\": 0, " + TIER + "}}");
    MainActivity act = AppHarness.launch().get();
    DlUi.network(false);

    // No active task left: past the ad, the cold-start popup and the task-limit dialog.
    download(act, "c001");
    tapAd();
    assertNotNull(inDialog("Members download without daily limits"));
    inDialog("Too many active tasks");
    AppHarness.click(inDialog("Manage tasks", true));
    Steps.see(act, "tasks", 5000);
    DlUi.closePopups();

    // No download left today: the daily-limit dialog, whose button opens the Member tab.
    Steps.serverData("{\"free_tier\": {\"downloads_per_day\": 0, \"max_active_tasks\": 3, " + TIER + "}}");
    download(act, "c002");
    tapAd();
    inDialog("Daily download limit reached");
    AppHarness.click(inDialog("Become a member", true));
    assertTrue(AppHarness.waitFor(() -> AppHarness.find(act, "Free plan") != null
        && AppHarness.find(act, "Download to this phone") == null, 30000));
    DlUi.closePopups();

    // A members-only item: the gate, whose button leads to the Member tab.
    download(act, "c007");
    inDialog("This resource is for members");
    DlUi.answer("Members-only resource", AlertDialog.BUTTON_POSITIVE);
    assertTrue(AppHarness.waitFor(() -> AppHarness.find(act, "Free plan") != null
        && AppHarness.find(act, "Download to this phone") == null, 30000));
  }
}
