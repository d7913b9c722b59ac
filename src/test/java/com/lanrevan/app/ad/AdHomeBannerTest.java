/*
 * Launches the app, waits until the Home badge found by AdSteps appears with exactly one
 * home_banner impression, then taps it. It checks that the tap starts a VIEW intent for the stub
 * server's home_banner redirect URL, that one click is counted, and that the impression count is
 * still one.
 */
package com.lanrevan.app.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.lanrevan.app.AppHarness;
import com.lanrevan.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** J34: the Home banner shows once (one impression) and a tap opens its target (one click). */
@RunWith(RobolectricTestRunner.class)
public class AdHomeBannerTest {
  @Test public void homeBannerCountsAndOpens() throws Exception {
    MainActivity act = AppHarness.launch().get();
    View root = act.getWindow().getDecorView();
    assertTrue(AppHarness.waitFor(() -> AdSteps.badge(root) != null
        && AdSteps.count("home_banner:impression") == 1, 120000));

    AppHarness.click(AdSteps.badge(root));
    // Takes the intent the tap started from the shadow activity.
    Intent opened = shadowOf(act).getNextStartedActivity();
    assertNotNull(opened);
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    // The expected target is built from the stub server's BASE plus the slot's redirect path.
    assertEquals(StubServer.BASE + "/ad/go/home_banner", opened.getDataString());
    assertTrue(AppHarness.waitFor(() -> AdSteps.count("home_banner:click") == 1, 30000));
    // A click must not add another impression.
    assertEquals(1, AdSteps.count("home_banner:impression"));
  }
}
