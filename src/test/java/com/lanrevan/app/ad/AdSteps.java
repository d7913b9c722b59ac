package com.lanrevan.app.ad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lanrevan.app.AppHarness;

import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Small steps the ad tests share. */
final class AdSteps {
  private AdSteps() {}

  /** What the stub's ad service counted for "slot:event". */
  static int count(String key) {
    Integer n = StubServer.adEventCounts().get(key);
    return n == null ? 0 : n;
  }

  /** Waits as AppHarness.waitFor does; fails with the screen's text when the time is up. */
  static void await(Activity act, BooleanSupplier cond, long timeoutMs) {
    if (!AppHarness.waitFor(cond, timeoutMs)) throw new AssertionError("screen:\n" + AppHarness.screenText(act));
  }

  /** The "AD" corner badge of a visible in-page slot under root, or null. */
  static TextView badge(View root) {
    for (TextView t : AppHarness.texts(root)) if (t.getText().toString().equals("AD")) return t;
    return null;
  }

  /** The first visible text under root that contains text, or null. */
  static TextView text(View root, String text) {
    for (TextView t : AppHarness.texts(root)) if (t.getText().toString().contains(text)) return t;
    return null;
  }

  /**
   * Like AppHarness.waitFor, but runs only what is due on the main looper without moving its
   * clock, for steps timed by the app (the splash ad's 3 s start window) that wait on the network.
   */
  static boolean settle(BooleanSupplier cond, long timeoutMs) throws InterruptedException {
    long end = System.currentTimeMillis() + timeoutMs;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (cond.getAsBoolean()) return true;
      if (System.currentTimeMillis() > end) return false;
      Thread.sleep(20);
    }
  }
}
