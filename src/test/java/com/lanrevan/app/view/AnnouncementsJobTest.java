/*
 * Walks the announcements flow through the Steps helpers: the Home card, paged list, detail links
 * and the back trip that marks the card pinned. Then serverData makes the stub server return null
 * announcements, so the second pass must come from the saved copy. serverDataReset restores the
 * server data at the end.
 */
package com.lanrevan.app.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.lanrevan.app.AppHarness;
import com.lanrevan.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J8: the Home card (new, then pinned once seen), the list paging through history, a detail
 * with its links, and both again from the saved copy when the server fails.
 */
@RunWith(RobolectricTestRunner.class)
public class AnnouncementsJobTest {
  @Test public void announcements() throws Exception {
    MainActivity act = AppHarness.launch().get();
    Steps.see(act, "Welcome to Ampel", 30000);
    assertTrue(AppHarness.waitFor(() -> Steps.exact(act, "New") != null, 5000));
    Steps.tap(act, "Welcome to Ampel");
    // The first page holds 10 rows and offers Load more. Scrolling to the last row, index 9, loads
    // the rest, 14 in all, and the footer then reports the end.
    assertEquals(10, Steps.rows(act, 10, 20000));
    assertEquals("Load more", Steps.footer(act));
    Steps.scrollTo(act, 9);
    assertEquals(14, Steps.rows(act, 14, 20000));
    assertEquals("No more announcements", Steps.footer(act));

    Steps.scrollTo(act, 0);
    Steps.tap(act, "Free tier limits");
    Steps.see(act, "Free members can start a few downloads a day", 20000);
    assertEquals("http://127.0.0.1:8000/site/1", links(act)[0].getURL());
    Steps.tap(act, "Back");
    // The first Back leaves the detail and the second leaves the list, landing on Home, where the
    // seen card is now marked Pinned.
    Steps.tap(act, "Back");
    assertTrue("seen: pinned, no longer new", AppHarness.waitFor(() -> Steps.exact(act, "Pinned") != null, 20000));

    Steps.serverData("{\"announcements\": null}");
    Steps.tap(act, "Welcome to Ampel");
    Steps.see(act, "Offline. Saved copy from", 20000);
    Steps.tap(act, "Free tier limits");
    Steps.see(act, "Offline. Saved copy from 2026-12-09 08:00:00.", 20000);
    // The saved copy keeps the detail's links: two URLSpans.
    assertEquals(2, links(act).length);
    Steps.serverDataReset();
  }

  private static URLSpan[] links(MainActivity act) {
    // Finds the detail body by its "Read more on the" text and returns every URLSpan over its
    // whole length.
    TextView body = Steps.see(act, "Read more on the", 1000);
    assertTrue(body.getText() instanceof Spanned);
    Spanned s = (Spanned) body.getText();
    return s.getSpans(0, s.length(), URLSpan.class);
  }
}
