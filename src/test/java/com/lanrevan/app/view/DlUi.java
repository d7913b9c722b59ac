package com.lanrevan.app.view;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lanrevan.app.AppHarness;
import com.lanrevan.app.data.Api;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** What the download tests do as a user: answer dialogs, tap the ad, switch the network. */
public final class DlUi {
  private DlUi() {}

  /** The open alert dialog whose window shows the title, or null. */
  static AlertDialog alert(String title) {
    for (Dialog d : ShadowDialog.getShownDialogs()) {
      if (d instanceof AlertDialog && d.isShowing()
          && title.contentEquals(shadowOf((AlertDialog) d).getTitle())) return (AlertDialog) d;
    }
    return null;
  }

  /** Waits for the alert with this title and presses its button (AlertDialog.BUTTON_*). */
  public static void answer(String title, int button) {
    AlertDialog[] d = new AlertDialog[1];
    if (!AppHarness.waitFor(() -> (d[0] = alert(title)) != null, 20000)) throw new AssertionError("no dialog " + title);
    d[0].getButton(button).performClick();
    AppHarness.idle(200);
  }

  /** Waits for the download interstitial and taps its picture, which lets the download go on. */
  static void tapAd() {
    View[] box = new View[1];
    AppHarness.waitFor(() -> {
      for (Dialog d : ShadowDialog.getShownDialogs()) {
        if (d.isShowing() && (box[0] = clickableBox(d.getWindow().getDecorView())) != null) return true;
      }
      return false;
    }, 20000);
    if (box[0] == null) throw new AssertionError("no ad gate");
    box[0].performClick();
    AppHarness.idle(200);
  }

  private static View clickableBox(View v) {
    if (v instanceof FrameLayout && v.isClickable() && v.hasOnClickListeners()) return v;
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        View f = clickableBox(((ViewGroup) v).getChildAt(i));
        if (f != null) return f;
      }
    }
    return null;
  }

  /** Dismisses whatever popups (cold popup, battery hint) still cover the screen. */
  static void closePopups() {
    for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) d.dismiss();
    AppHarness.idle(100);
  }

  /** The device's free space, which Robolectric reports as none. */
  static void disk() {
    org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
  }

  static void network(boolean metered) {
    Context ctx = RuntimeEnvironment.getApplication();
    ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
    NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
    shadowOf(caps).addTransportType(metered ? NetworkCapabilities.TRANSPORT_CELLULAR : NetworkCapabilities.TRANSPORT_WIFI);
    if (!metered) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
    shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
  }

  /** A catalogue item's magnet as the server hands it out. */
  static String magnet(String id) throws Exception {
    return Api.detail(id).magnet;
  }

  static boolean waitText(Activity act, String text, long ms) {
    return AppHarness.waitFor(() -> AppHarness.find(act, text) != null, ms);
  }

  /** Taps the view whose whole text is this (paths on screen hold the test's name, e.g. "PlayTest"). */
  public static void tap(Activity act, String text) {
    android.widget.TextView[] v = new android.widget.TextView[1];
    if (!AppHarness.waitFor(() -> (v[0] = AppHarness.texts(act.getWindow().getDecorView()).stream()
        .filter(t -> text.contentEquals(t.getText())).findFirst().orElse(null)) != null, 20000)) {
      throw new AssertionError("no '" + text + "' on\n" + AppHarness.screenText(act));
    }
    AppHarness.click(v[0]);
  }

  /** Starts a catalogue item's download from its Detail page on Wi-Fi; ends on the Downloads tab. */
  static void addFromDetail(com.lanrevan.app.MainActivity act, String id) {
    act.openDetail(id);
    tap(act, "Download to this phone");
    tapAd();
    if (!waitText(act, "1 tasks", 30000)) throw new AssertionError(AppHarness.screenText(act));
    closePopups();
  }

  /** Reserved free-quota gids the server holds for this device. */
  public static int reserved() throws Exception {
    return Api.quotaTasks().optJSONArray("gids").length();
  }
}
