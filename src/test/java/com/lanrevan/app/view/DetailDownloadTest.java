/*
 * Runs on a metered network, so the mobile data dialog appears and is accepted. The test then taps
 * the ad and dismisses the cold popup. It waits for the task row, one reserved quota gid, a live
 * speed and peers line, and finally Finished at 100%.
 */
package com.lanrevan.app.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.lanrevan.app.AppHarness;
import com.lanrevan.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J12: a catalogue magnet from Detail, through every gate, downloads for real and finishes. */
@RunWith(RobolectricTestRunner.class)
public class DetailDownloadTest {
  @Test public void catalogueMagnetFromDetailDownloadsAndFinishes() throws Exception {
    MainActivity act = AppHarness.launch().get();
    DlUi.network(true);
    act.openDetail("c001");
    DlUi.tap(act, "Download to this phone");
    DlUi.answer("Using mobile data", AlertDialog.BUTTON_POSITIVE);
    DlUi.tapAd();
    assertTrue("cold popup", AppHarness.waitFor(() -> DlUi.alert("Go further with Ampel") != null, 20000));
    DlUi.closePopups();

    assertTrue(AppHarness.screenText(act), DlUi.waitText(act, "harbour-lights.mp4", 30000));
    assertTrue(AppHarness.screenText(act), DlUi.waitText(act, "1 tasks", 20000));
    assertEquals("quota reserved", 1, DlUi.reserved());
    // Progress, speed and peers while it runs, then the finish.
    assertTrue(AppHarness.screenText(act), AppHarness.waitFor(
        () -> AppHarness.screenText(act).matches("(?s).*[1-9][\\d.]* KB/s · [1-9]\\d* peers.*"), 60000));
    assertTrue(AppHarness.screenText(act), DlUi.waitText(act, "Finished", 90000));
    assertTrue(AppHarness.screenText(act), DlUi.waitText(act, "1.5 MB / 1.5 MB · 100%", 5000));
  }
}
