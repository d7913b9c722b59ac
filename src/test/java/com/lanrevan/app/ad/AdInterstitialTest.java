/*
 * Runs the download interstitial twice on the detail page of c001. The first time, Cancel download
 * closes the dialog, no download starts and no quota is reserved. The second time, tapping the ad
 * image closes the dialog, starts a VIEW intent for the interstitial's redirect URL and starts the
 * download with one quota reserved. gate finds the showing dialog that contains "Sponsored", and
 * image finds the first ImageView inside it.
 */
package com.lanrevan.app.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanrevan.app.AppHarness;
import com.lanrevan.app.MainActivity;
import com.lanrevan.app.view.DlUi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** J34: the download interstitial (AdGate): cancel keeps the download from starting, a tap opens the target and starts it. */
@RunWith(RobolectricTestRunner.class)
public class AdInterstitialTest {
  @Test public void interstitialGatesLocalDownload() throws Exception {
    MainActivity act = AppHarness.launch().get();
    act.openDetail("c001");
    // Robolectric's default network is metered: the mobile-data question comes before the gate.
    DlUi.tap(act, "Download to this phone");
    // Confirms the mobile-data question with its positive button so the flow reaches the
    // interstitial.
    DlUi.answer("Using mobile data", AlertDialog.BUTTON_POSITIVE);
    Dialog ad = gate(act);
    AdSteps.await(act, () -> AdSteps.count("download_interstitial:impression") == 1, 30000);
    AppHarness.click(AdSteps.text(ad.getWindow().getDecorView(), "Cancel download"));
    assertFalse(ad.isShowing());
    AppHarness.idle(1000);
    // The button is still on screen, so the cancelled tap did not start a download.
    assertNotNull("no download started", AppHarness.find(act, "Download to this phone"));
    assertEquals("no quota reserved", 0, DlUi.reserved());

    // The second tap goes straight to the gate; the test does not answer the mobile-data question
    // again.
    DlUi.tap(act, "Download to this phone");
    ad = gate(act);
    ImageView image = image(ad.getWindow().getDecorView());
    // The image is tapped only once its drawable has loaded.
    AdSteps.await(act, () -> image.getDrawable() != null, 30000);
    AppHarness.click(image);
    assertFalse(ad.isShowing());
    Intent opened = shadowOf(act).getNextStartedActivity();
    assertEquals(StubServer.BASE + "/ad/go/download_interstitial", opened.getDataString());
    AdSteps.await(act, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Added to downloads"), 120000);
    assertEquals("quota reserved", 1, DlUi.reserved());
    // Two impressions, one for each time the interstitial was shown, and one click from the image
    // tap.
    AdSteps.await(act, () -> AdSteps.count("download_interstitial:impression") == 2
        && AdSteps.count("download_interstitial:click") == 1, 30000);
  }

  /** The shown interstitial ("Sponsored"). */
  private static Dialog gate(MainActivity act) {
    // A one-element array lets the lambda store its result. If several dialogs match, the last one
    // in the list is kept.
    Dialog[] found = {null};
    AdSteps.await(act, () -> {
      for (Dialog d : ShadowDialog.getShownDialogs()) {
        if (d.isShowing() && AdSteps.text(d.getWindow().getDecorView(), "Sponsored") != null) found[0] = d;
      }
      return found[0] != null;
    }, 30000);
    return found[0];
  }

  /**
   * Depth-first search that returns the first ImageView under v, or null when the tree has none.
   */
  private static ImageView image(View v) {
    if (v instanceof ImageView) return (ImageView) v;
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
      ImageView found = image(((ViewGroup) v).getChildAt(i));
      if (found != null) return found;
    }
    return null;
  }
}
