/*
 * Checks the update checks against stub server data at start and on resume. A newer version brings
 * a prompt that can be dismissed. After the server raises the minimum, a resume more than a minute
 * later brings the forced-update screen, which the back button cannot leave. The text and png
 * helpers are shared with the other update tests for reading and rendering dialogs, and native
 * graphics mode lets png draw real pixels.
 */
package com.lanrevan.app.hot;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.lanrevan.app.AppHarness;
import com.lanrevan.app.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/** J31: the update check at start (prompt for a newer version) and on resume (forced update). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UpdateCheckTest {
  /**
   * Joins the text of every TextView under the dialog's decor view, one per line. A null or hidden
   * dialog gives "", so polling callers can pass whatever dialog is latest.
   */
  static String text(Dialog d) {
    if (d == null || !d.isShowing()) return "";
    StringBuilder sb = new StringBuilder();
    for (android.widget.TextView t : AppHarness.texts(d.getWindow().getDecorView())) sb.append(t.getText()).append('\n');
    return sb.toString();
  }

  static void png(Dialog d, File out) throws Exception {
    View root = d.getWindow().getDecorView();
    // Measures exactly 1000 px wide and at most 2000 px high, then lays out at the measured size
    // so the bitmap matches the content.
    root.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
    root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
    Bitmap bmp = Bitmap.createBitmap(root.getMeasuredWidth(), root.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bmp));
    out.getParentFile().mkdirs();
    try (FileOutputStream o = new FileOutputStream(out)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, o); }
  }

  @Test public void promptAtStartForcedUpdateOnResume() throws Exception {
    StubServer.startIfFree();
    StubServer.useData(StubServer.DEFAULT_DATA, "stubs/server/data-update.json");
    ActivityController<MainActivity> c = AppHarness.launch();
    // The wall-clock time of the first resume is the base for the throttle wait below.
    long resumed = System.currentTimeMillis();
    MainActivity act = c.get();
    assertTrue("update prompt", AppHarness.waitFor(
        () -> text(ShadowAlertDialog.getLatestAlertDialog()).contains("New version 1.9.1"), 60000));
    AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(text(prompt).contains("Faster downloads and a new Sites page."));
    // Saves a rendering of the prompt under target so it can be inspected.
    png(prompt, new File("target/update-prompt.png"));
    prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    AppHarness.idle(200);
    assertFalse("later dismisses", prompt.isShowing());
    // Dismissing with "later" must not lead to the forced screen.
    assertTrue(AppHarness.find(act, "Update required") == null);

    // The server now requires 27; the user comes back more than a minute (the resume check's
    // throttle, on the wall clock) after the first resume.
    StubServer.useData(StubServer.DEFAULT_DATA, "stubs/server/data-force-update.json");
    // Waits, for at most two minutes, until 61 s have passed on the wall clock: the one-minute
    // throttle plus a second of margin.
    AppHarness.waitFor(() -> System.currentTimeMillis() - resumed > 61000, 120000);
    c.pause().resume();
    assertTrue("forced update on resume",
        AppHarness.waitFor(() -> AppHarness.find(act, "Update required") != null, 60000));
    assertNotNull(AppHarness.find(act, "Version 1.9.0 is no longer supported"));
    // The forced screen swallows back, so the activity does not start finishing.
    act.onBackPressed();
    AppHarness.idle(200);
    assertFalse("back is ignored", act.isFinishing());
    assertNotNull(AppHarness.find(act, "Update required"));
    AppHarness.png(act, new File("target/force-update.png"));
  }
}
