package com.lanrevan.app.view;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.lanrevan.app.AppHarness;
import com.lanrevan.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * J19: streaming a video that still downloads asks the server first; a free device is refused. On
 * mobile data a paused task stays paused when the user declines.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamWhileDownloadingTest {
  @Test public void streamWhileDownloadingRunsUpToThePermissionCheck() throws Exception {
    MainActivity act = AppHarness.launch().get();
    DlUi.network(false);
    DlUi.addFromDetail(act, "c004");
    assertTrue(AppHarness.screenText(act), DlUi.waitText(act, "Downloading", 30000));
    DlUi.network(true);
    DlUi.answer("Switched to mobile data", AlertDialog.BUTTON_NEGATIVE); // Pause all
    assertTrue(AppHarness.screenText(act), DlUi.waitText(act, "Paused", 20000));
    DlUi.tap(act, "Play while downloading");
    DlUi.answer("Stream on mobile data?", AlertDialog.BUTTON_NEGATIVE);
    AppHarness.idle(3000);
    assertNull("still paused", AppHarness.find(act, "Downloading"));
    DlUi.network(false);
    DlUi.tap(act, "Play while downloading");
    assertTrue(AppHarness.waitFor(() -> ShadowToast.getTextOfLatestToast() != null
        && ShadowToast.getTextOfLatestToast().contains("free streaming trial has ended"), 20000));
  }
}
