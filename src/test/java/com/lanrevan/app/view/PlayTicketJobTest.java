package com.lanrevan.app.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lanrevan.app.AppHarness;
import com.lanrevan.app.MainActivity;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J7: a video item's play ticket, then its link opened; the link serves the video. */
@RunWith(RobolectricTestRunner.class)
public class PlayTicketJobTest {
  @Test public void ticketAndOpen() throws Exception {
    MainActivity act = AppHarness.launch().get();
    DetailJobTest.open(act, "Morning Market (Trailer)");
    Steps.tap(act, "Get play link");
    Steps.see(act, "Play link ready", 20000);
    String url = Steps.see(act, "/play/", 1000).getText().toString();
    assertTrue(url, url.startsWith("http://127.0.0.1:8000/play/"));
    Steps.tap(act, "Open link");
    // getNextStartedActivity returns null when nothing was started, so the checks below fail if
    // Open link started no activity.
    Intent view = shadowOf(act).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(url, view.getDataString());
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    assertEquals(200, c.getResponseCode());
    assertEquals("video/mp4", c.getContentType());
    c.disconnect();
  }
}
