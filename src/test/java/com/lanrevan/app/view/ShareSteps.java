package com.lanrevan.app.view;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lanrevan.app.AppHarness;
import com.lanrevan.app.i18n.I18n;
import com.frostwire.jlibtorrent.AddTorrentParams;
import com.frostwire.jlibtorrent.SessionManager;
import com.frostwire.jlibtorrent.TorrentHandle;
import com.frostwire.jlibtorrent.TorrentInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Random;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Steps the private-share tests share: the user's clicks, and the other device (a second torrent session). */
final class ShareSteps {
  static final String TRACKER = "udp://127.0.0.1:8000";

  private ShareSteps() {}

  /** Waits out the splash and the splash ad's start window (3 s; it then shows for 5 s), skips the
   *  ad if it is up, closes start popups, then the Downloads tab and its "Private share" button. */
  static void openShare(Activity act) {
    long start = SystemClock.uptimeMillis();
    // Bounded by the looper's clock (50 ms a round), not by the wall clock.
    AppHarness.waitFor(() -> SystemClock.uptimeMillis() > start + 4000, 600000);
    TextView ad = null;
    for (int n = 1; n <= 5 && ad == null; n++) ad = AppHarness.find(act, I18n.tr("ad_splash_skip", n));
    if (ad != null) {
      TextView skip = ad;
      AppHarness.click(skip);
      assertTrue(AppHarness.waitFor(() -> !skip.isAttachedToWindow(), 60000));
    }
    for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) d.dismiss();
    AppHarness.click(AppHarness.find(act, I18n.tr("tab_downloads")));
    assertTrue(AppHarness.waitFor(() -> AppHarness.find(act, I18n.tr("dl_private_share")) != null, 60000));
    AppHarness.click(AppHarness.find(act, I18n.tr("dl_private_share")));
    assertTrue(AppHarness.waitFor(() -> AppHarness.find(act, I18n.tr("ps_send_title")) != null, 60000));
  }

  /** The share code the screen shows (AB12-CD34), or null. */
  /** Taps the named file on the share screen; returns its code once the app seeds it. */
  static String shareFile(Activity act, String name) {
    openShare(act);
    assertTrue(AppHarness.waitFor(() -> AppHarness.find(act, name) != null, 60000));
    AppHarness.click(AppHarness.find(act, name));
    assertTrue(AppHarness.waitFor(() -> shownCode(act) != null, 60000));
    String code = shownCode(act);
    assertTrue(AppHarness.waitFor(() -> AppHarness.find(act, I18n.tr("ps_status_seeding", name)) != null, 60000));
    return code;
  }

  static String shownCode(Activity act) {
    for (TextView t : AppHarness.texts(act.getWindow().getDecorView())) {
      if (t.getText().toString().matches("[A-Z0-9]{4}-[A-Z0-9]{4}")) return t.getText().toString();
    }
    return null;
  }

  static byte[] writeFile(File f, int size) throws Exception {
    byte[] data = new byte[size];
    new Random(size).nextBytes(data);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), data);
    return data;
  }

  /** The first visible text in a showing dialog that contains text. */
  static TextView inDialog(String text) {
    for (Dialog d : ShadowDialog.getShownDialogs()) {
      if (!d.isShowing()) continue;
      for (TextView t : AppHarness.texts(d.getWindow().getDecorView())) {
        if (t.getText().toString().contains(text)) return t;
      }
    }
    return null;
  }

  /** The showing alert with this title. */
  static AlertDialog alert(String title) {
    for (Dialog d : ShadowDialog.getShownDialogs()) {
      if (d instanceof AlertDialog && d.isShowing() && title.contentEquals(shadowOf((AlertDialog) d).getTitle())) return (AlertDialog) d;
    }
    throw new AssertionError("no dialog " + title);
  }

  /** Types the code into the claim dialog and confirms. */
  static void claimInApp(Activity act, String code) {
    AppHarness.click(AppHarness.find(act, I18n.tr("ps_claim_button")));
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    EditText input = editText(d.getWindow().getDecorView());
    assertNotNull(input);
    input.setText(code);
    d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    AppHarness.idle(100);
  }

  private static EditText editText(View v) {
    if (v instanceof EditText) return (EditText) v;
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        EditText e = editText(((ViewGroup) v).getChildAt(i));
        if (e != null) return e;
      }
    }
    return null;
  }

  /** The other device: its own torrent session, peers from the stub server's tracker only. */
  static SessionManager otherDevice() {
    SessionManager s = new SessionManager();
    s.start();
    return s;
  }

  /** Adds a torrent (its bytes) on the other device, data in dir; returns its handle once added. */
  static TorrentHandle add(SessionManager s, byte[] torrent, File dir, String tracker) throws Exception {
    File tf = File.createTempFile("other", ".torrent");
    Files.write(tf.toPath(), torrent);
    TorrentInfo ti = new TorrentInfo(tf);
    AddTorrentParams p = new AddTorrentParams();
    p.torrentInfo(ti);
    p.savePath(dir.getAbsolutePath());
    p.trackers(Collections.singletonList(tracker));
    s.swig().async_add_torrent(p.swig());
    TorrentHandle h = s.find(ti.infoHashV1());
    assertNotNull(h);
    return h;
  }
}
