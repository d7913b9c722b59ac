/*
 * Waits for the support line taken from ad_config and checks that it shows on each of the three
 * tabs and on the About screen. It also checks that tapping the line starts a send-to intent with
 * a mailto address.
 */
package com.lanrevan.app.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lanrevan.app.AppHarness;
import com.lanrevan.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J35: the support line from ad_config under every screen; a tap writes to the address. */
@RunWith(RobolectricTestRunner.class)
public class SupportFooterTest {
  private static final String LINE = "Support: support@ampel.example";

  @Test public void footerUnderEveryScreen() throws Exception {
    MainActivity act = AppHarness.launch().get();
    // Waits up to 120 s, because the line only shows once the config has been fetched from the
    // stub.
    assertTrue(AppHarness.waitFor(() -> AppHarness.find(act, LINE) != null, 120000));
    act.showTab(1);
    AppHarness.idle(200);
    assertNotNull(AppHarness.find(act, LINE));
    act.showTab(2);
    AppHarness.idle(200);
    assertNotNull(AppHarness.find(act, LINE));
    act.showTab(0);
    // About is opened from the Home tab, so the footer is also checked on a screen pushed over a
    // tab.
    AppHarness.click(AppHarness.find(act, "About"));
    assertNotNull(AppHarness.find(act, LINE));

    AppHarness.click(AppHarness.find(act, LINE));
    Intent mail = shadowOf(act).getNextStartedActivity();
    assertNotNull(mail);
    assertEquals(Intent.ACTION_SENDTO, mail.getAction());
    // The intent's data is the address from LINE with a mailto: prefix.
    assertEquals("mailto:support@ampel.example", mail.getDataString());
  }
}
