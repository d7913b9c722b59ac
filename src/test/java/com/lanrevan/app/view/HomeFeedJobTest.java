package com.lanrevan.app.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanrevan.app.AppHarness;
import com.lanrevan.app.MainActivity;
import com.lanrevan.app.data.Models;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * J3: the first page, member strip and gate note; paging on scroll to the end; a category chip,
 * also one tapped while a refresh still loads; a failed refresh and its retry.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")   // a phone's screen, so the list under Home's header has rows
public class HomeFeedJobTest {
  @Test public void feed() throws Exception {
    MainActivity act = AppHarness.launch().get();
    assertEquals(20, Steps.rows(act, 20, 30000));
    assertEquals("Load more", Steps.footer(act));
    Steps.see(act, "Free · Normal · 5 downloads left today", 20000);
    Steps.see(act, "Some magnet links on this page are for members only.", 1000);

    Steps.scrollTo(act, 19);
    assertEquals(22, Steps.rows(act, 22, 30000));
    assertEquals("No more items", Steps.footer(act));

    Steps.scrollTo(act, 0);
    Steps.exact(act, "Refresh").performClick();   // the chip is tapped while this still loads
    AppHarness.click(Steps.exact(act, "Music"));
    AppHarness.waitFor(() -> Steps.rows(act, 0, 0) < 22, 20000);
    for (int i = 0; i < Steps.rows(act, 1, 0); i++) {
      assertEquals("Music", ((Models.ContentItem) Steps.list(act).getItemAtPosition(i)).categoryName);
    }

    Steps.serverData("{\"free_tier\": null}");
    Steps.tap(act, "Refresh");
    Steps.see(act, "Tap to retry", 20000);
    Steps.serverDataReset();
    Steps.tap(act, "Tap to retry");
    assertTrue("retried", AppHarness.waitFor(() -> AppHarness.find(act, "Tap to retry") == null
        && AppHarness.find(act, "Loading") == null, 20000));
    assertEquals(5, Steps.rows(act, 5, 0));
  }
}
