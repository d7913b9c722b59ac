/*
 * Opens the sites page from Home and checks the count summary and status labels. It then probes
 * the sites and expects both HTTP 200 and HTTP 503 among the results. Tapping one site must start
 * a VIEW intent for its address on the local stub server.
 */
package com.lanrevan.app.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lanrevan.app.AppHarness;
import com.lanrevan.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J9: the sites page from the Home header, a probe of every site, a site opened. */
@RunWith(RobolectricTestRunner.class)
public class SitesJobTest {
  @Test public void sites() throws Exception {
    MainActivity act = AppHarness.launch().get();
    Steps.tap(act, "Sites");
    Steps.see(act, "4 sites · 3 enabled", 20000);
    Steps.see(act, "Disabled", 1000);
    Steps.see(act, "Verified", 1000);
    Steps.tap(act, "Probe");
    Steps.see(act, "HTTP 200", 20000);
    Steps.see(act, "HTTP 503", 1000);
    Steps.tap(act, "Ampel Studio");
    Intent view = shadowOf(act).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("http://127.0.0.1:8000/site/1", view.getDataString());
  }
}
