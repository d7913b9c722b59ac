/*
 * Launches the app against the stub and checks four things: the splash ad shows with its skip
 * countdown, one impression is reported, a tap opens the ad's target as a view intent and reports
 * one click, and the overlay is then removed.
 */
package com.lanrevan.app.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrevan.app.AppHarness;
import com.lanrevan.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** J34: the splash ad over the app's start; its impression and click reach ad_event. */
@RunWith(RobolectricTestRunner.class)
public class AdSplashTest {
  @Test public void splashAdShowsAndOpensItsTarget() throws Exception {
    MainActivity act = AppHarness.launch().get();
    // settle is used so the main looper's clock is not pushed past the splash's start window while
    // the config is fetched.
    assertTrue(AdSteps.settle(() -> AppHarness.find(act, "Skip 5") != null, 60000));
    assertTrue(AdSteps.settle(() -> AdSteps.count("splash:impression") == 1, 30000));

    TextView skip = AppHarness.find(act, "Skip 5");
    // The skip label sits directly in the overlay, and the overlay's first child is the view
    // tapped as the ad.
    ViewGroup overlay = (ViewGroup) skip.getParent();
    AppHarness.click(overlay.getChildAt(0));
    Intent opened = shadowOf(act).getNextStartedActivity();
    assertNotNull(opened);
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    // The target is the stub's /ad/go/splash path under its base URL.
    assertEquals(StubServer.BASE + "/ad/go/splash", opened.getDataString());
    assertTrue(AdSteps.settle(() -> AdSteps.count("splash:click") == 1, 30000));
    // After the click, the overlay is detached from its parent.
    assertTrue(AppHarness.waitFor(() -> overlay.getParent() == null, 5000));
  }
}
