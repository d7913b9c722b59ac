/*
 * Opens About from Home and checks the version, package name and language label. It also checks
 * that the raw key about_footer never shows, then goes back with the ‹ glyph and expects Home's
 * Trending.
 */
package com.lanrevan.app.view;

import static org.junit.Assert.assertNull;

import com.lanrevan.app.AppHarness;
import com.lanrevan.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J10: the About page from the Home header. */
@RunWith(RobolectricTestRunner.class)
public class AboutJobTest {
  @Test public void aboutPage() throws Exception {
    MainActivity act = AppHarness.launch().get();
    Steps.tap(act, "About");
    Steps.see(act, "Version 1.9.0 (build 26)", 5000);
    Steps.see(act, "com.lanrevan.javaapp", 1000);
    Steps.see(act, "System default", 1000);
    assertNull("no bare key", Steps.exact(act, "about_footer"));
    Steps.tap(act, "\u2039");
    Steps.see(act, "Trending", 5000);
  }
}
