/*
 * Launches the app, opens the detail page of "Morning Market (Trailer)", and waits until the
 * play-link button, the badge found by AdSteps and exactly one detail_bottom impression are all
 * present. It then requests the play link, which rebuilds the page. It checks that the badge is
 * still there and that the impression count stays at one.
 */
package com.lanrevan.app.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.lanrevan.app.AppHarness;
import com.lanrevan.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J34: the Detail page's bottom slot, kept (and counted once) when a play link rebuilds the page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class AdDetailSlotTest {
  @Test public void detailBottomSlotStaysAfterPlayLink() throws Exception {
    MainActivity act = AppHarness.launch().get();
    View root = act.getWindow().getDecorView();
    // The long timeouts cover the app loading its data and ad config from the stub server.
    AdSteps.await(act, () -> AppHarness.find(act, "Morning Market (Trailer)") != null, 120000);
    AppHarness.click(AppHarness.find(act, "Morning Market (Trailer)"));
    AdSteps.await(act, () -> AppHarness.find(act, "Get play link") != null && AdSteps.badge(root) != null
        && AdSteps.count("detail_bottom:impression") == 1, 120000);

    AppHarness.click(AppHarness.find(act, "Get play link"));
    AdSteps.await(act, () -> AppHarness.find(act, "Play link ready") != null, 30000);
    assertNotNull(AdSteps.badge(root));
    // The pause gives a second impression, if one were sent after the rebuild, time to be counted
    // before the assertion.
    AppHarness.idle(500);
    assertEquals(1, AdSteps.count("detail_bottom:impression"));
  }
}
