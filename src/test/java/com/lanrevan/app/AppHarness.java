package com.lanrevan.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrevan.app.p2p.P2PService;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays the host's part for tests and the start command: the stub server when nothing listens on
 * 8000, P2PService created with its binder handed to bindService as Android would, MainActivity
 * launched. Everything else is the app's own.
 */
public final class AppHarness {
  public static ServiceController<P2PService> service;

  private AppHarness() {}

  public static ActivityController<MainActivity> launch() {
    stubserver.StubServer.startIfFree();
    Application app = RuntimeEnvironment.getApplication();
    service = Robolectric.buildService(P2PService.class).create();
    Intent bind = new Intent(app, P2PService.class);
    IBinder binder = service.get().onBind(bind);
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
        new ComponentName(app, P2PService.class), binder);
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  /** Runs the main looper (advancing its clock) until cond holds or the time is up. */
  public static boolean waitFor(BooleanSupplier cond, long timeoutMs) {
    long end = System.currentTimeMillis() + timeoutMs;
    while (true) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      if (cond.getAsBoolean()) return true;
      if (System.currentTimeMillis() > end) return false;
      try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
    }
  }

  public static void idle(long ms) { waitFor(() -> false, ms); }

  /** The visible text of the activity's windows, one view a line. */
  public static String screenText(Activity act) {
    StringBuilder sb = new StringBuilder();
    for (TextView t : texts(act.getWindow().getDecorView())) sb.append(t.getText()).append('\n');
    return sb.toString();
  }

  public static List<TextView> texts(View root) {
    List<TextView> out = new ArrayList<>();
    collect(root, out);
    return out;
  }

  private static void collect(View v, List<TextView> out) {
    if (v.getVisibility() != View.VISIBLE) return;
    if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add((TextView) v);
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
    }
  }

  /** The first visible text view whose text contains the given text, or null. */
  public static TextView find(Activity act, String text) {
    for (TextView t : texts(act.getWindow().getDecorView())) {
      if (t.getText().toString().contains(text)) return t;
    }
    return null;
  }

  /** Clicks the view or the nearest clickable parent. */
  public static void click(View v) {
    View c = v;
    while (c != null && !c.isClickable() && c.getParent() instanceof View) c = (View) c.getParent();
    (c != null && c.isClickable() ? c : v).performClick();
    idle(100);
  }

  public static void png(Activity act, File out) throws Exception {
    View root = act.getWindow().getDecorView();
    int w = 1080, h = 2200;
    root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
    root.layout(0, 0, w, h);
    Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bmp));
    out.getParentFile().mkdirs();
    try (FileOutputStream o = new FileOutputStream(out)) {
      bmp.compress(Bitmap.CompressFormat.PNG, 100, o);
    }
  }
}
