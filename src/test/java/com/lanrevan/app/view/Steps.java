package com.lanrevan.app.view;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrevan.app.AppHarness;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** A user's steps for the job tests: wait for a text, tap it, scroll a list, break the server. */
final class Steps {
  private Steps() {}

  /** Waits until a visible text contains the given text and returns its view. */
  static TextView see(Activity act, String text, long ms) {
    AppHarness.waitFor(() -> AppHarness.find(act, text) != null, ms);
    TextView t = AppHarness.find(act, text);
    assertNotNull("\"" + text + "\" not on screen:\n" + AppHarness.screenText(act), t);
    return t;
  }

  static void tap(Activity act, String text) { AppHarness.click(see(act, text, 20000)); }

  /** The visible text view whose whole text is the given text, or null. */
  static TextView exact(Activity act, String text) {
    for (TextView t : AppHarness.texts(act.getWindow().getDecorView())) {
      if (t.getText().toString().equals(text)) return t;
    }
    return null;
  }

  /** The first visible view of this type under root, or null. */
  static <T extends View> T first(View root, Class<T> type) {
    if (root.getVisibility() != View.VISIBLE) return null;
    if (type.isInstance(root)) return type.cast(root);
    if (root instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) root;
      for (int i = 0; i < g.getChildCount(); i++) {
        T hit = first(g.getChildAt(i), type);
        if (hit != null) return hit;
      }
    }
    return null;
  }

  static ListView list(Activity act) {
    ListView lv = first(act.getWindow().getDecorView(), ListView.class);
    assertNotNull("no list on screen", lv);
    return lv;
  }

  /** Rows in the screen's list once at least n have arrived. */
  static int rows(Activity act, int n, long ms) {
    AppHarness.waitFor(() -> list(act).getAdapter().getCount() - list(act).getFooterViewsCount() >= n, ms);
    int count = list(act).getAdapter().getCount() - list(act).getFooterViewsCount();
    assertTrue("only " + count + " rows, wanted " + n, count >= n);
    return count;
  }

  /** The text at the foot of the screen's list, as seen when scrolled to its end. */
  static String footer(Activity act) {
    ListView lv = list(act);
    return ((TextView) lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv)).getText().toString();
  }

  /** Scrolls the screen's list to the row at pos, as a fling would, and lets it lay out. */
  static void scrollTo(Activity act, int pos) {
    list(act).setSelection(pos);
    AppHarness.idle(300);
  }

  /** From now on the stub server also answers with these top-level keys (a JSON object). */
  static void serverData(String overlayJson) throws Exception {
    File f = File.createTempFile("overlay", ".json");
    f.deleteOnExit();
    Files.write(f.toPath(), overlayJson.getBytes(StandardCharsets.UTF_8));
    stubserver.StubServer.useData(stubserver.StubServer.DEFAULT_DATA, f.getPath());
  }

  static void serverDataReset() throws Exception { stubserver.StubServer.useData(); }
}
