/*
 * Adds an item from its detail page with network(false), then pauses and resumes it. It then calls
 * network(true) to raise the mobile data prompt twice: the first is answered with Pause all, the
 * second with Continue download, after which the task must finish.
 */
package com.lanrevan.app.view;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.lanrevan.app.AppHarness;
import com.lanrevan.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J15: pause and resume a task; a switch to mobile data offers to pause all or continue. */
@RunWith(RobolectricTestRunner.class)
public class PauseResumeTest {
  @Test public void pauseResumeAndMeteredSwitch() throws Exception {
    MainActivity act = AppHarness.launch().get();
    DlUi.network(false);
    DlUi.addFromDetail(act, "c004");
    assertTrue(AppHarness.screenText(act), DlUi.waitText(act, "Downloading", 30000));
    DlUi.tap(act, "Pause");
    assertTrue(AppHarness.screenText(act), DlUi.waitText(act, "Paused", 20000));
    // The paused screen becomes the message for the next wait, showing the state before Resume if
    // Downloading never appears.
    String held = AppHarness.screenText(act);
    DlUi.tap(act, "Resume");
    assertTrue(held, DlUi.waitText(act, "Downloading", 20000));

    DlUi.network(true);
    DlUi.answer("Switched to mobile data", AlertDialog.BUTTON_NEGATIVE); // Pause all
    assertTrue(AppHarness.screenText(act), DlUi.waitText(act, "Paused", 20000));
    DlUi.tap(act, "Resume");
    // Turning the flag off and, 1.5 s later, on again makes a second switch, which must raise the
    // prompt again.
    DlUi.network(false);
    AppHarness.idle(1500);
    DlUi.network(true);
    DlUi.answer("Switched to mobile data", AlertDialog.BUTTON_POSITIVE); // Continue download
    assertTrue(AppHarness.screenText(act), DlUi.waitText(act, "Finished", 90000));
  }
}
