package com.lanrevan.app.view;

import static org.junit.Assert.assertTrue;

import com.lanrevan.app.AppHarness;
import com.lanrevan.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J19: streaming a video that still downloads asks the server first; a free device is refused. */
@RunWith(RobolectricTestRunner.class)
public class StreamWhileDownloadingTest {
  @Test public void streamWhileDownloadingRunsUpToThePermissionCheck() throws Exception {
    MainActivity act = AppHarness.launch().get();
    DlUi.network(false);
    DlUi.addFromDetail(act, "c004");
    DlUi.tap(act, "Play while downloading");
    assertTrue(AppHarness.waitFor(() -> ShadowToast.getTextOfLatestToast() != null
        && ShadowToast.getTextOfLatestToast().contains("free streaming trial has ended"), 20000));
  }
}
