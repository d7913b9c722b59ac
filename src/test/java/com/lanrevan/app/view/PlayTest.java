/*
 * Downloads a video item into public storage, with a provider registered under MediaStore's
 * authority and a player activity registered for http video. It then taps Play and checks that the
 * started VIEW intent has type video/mp4 and a loopback http URL. A ranged request to that URL
 * must return 206 and exactly the file's bytes from the offset on, compared with the copy under
 * the public root.
 */
package com.lanrevan.app.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.MediaStore;

import com.lanrevan.app.AppHarness;
import com.lanrevan.app.MainActivity;
import com.lanrevan.app.data.MediaStoreExportTest;
import com.lanrevan.app.data.PublicStorage;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J18: a finished video plays from Download/Ampel through the loopback stream server. */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {
  @Test public void finishedVideoPlaysThroughLoopbackServer() throws Exception {
    // Registered before launch, so a provider answers under MediaStore's authority once the app
    // starts.
    Robolectric.setupContentProvider(MediaStoreExportTest.FakeMediaStore.class, MediaStore.AUTHORITY);
    MainActivity act = AppHarness.launch().get();
    DlUi.disk();
    // A video player on the device.
    ComponentName player = new ComponentName("org.example.player", "org.example.player.Play");
    shadowOf(act.getPackageManager()).addActivityIfNotPresent(player);
    IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
    f.addCategory(Intent.CATEGORY_DEFAULT);
    f.addDataScheme("http");
    f.addDataType("video/*");
    // The filter lets the Play intent for an http URL of type video resolve to this activity.
    shadowOf(act.getPackageManager()).addIntentFilterForActivity(player, f);
    DlUi.network(false);
    DlUi.addFromDetail(act, "c001");
    assertTrue(AppHarness.screenText(act), DlUi.waitText(act, "Saved to", 120000));

    // Clearing earlier started activities makes the next one read come from the Play tap.
    shadowOf(act).clearNextStartedActivities();
    DlUi.tap(act, "Play");
    // A one-slot array lets the lambda keep the intent it polls for.
    Intent[] view = new Intent[1];
    assertTrue(AppHarness.waitFor(() -> (view[0] = shadowOf(act).getNextStartedActivity()) != null
        && Intent.ACTION_VIEW.equals(view[0].getAction()), 20000));
    assertEquals("video/mp4", view[0].getType());
    String url = view[0].getDataString();
    assertTrue(url, url.startsWith("http://127.0.0.1:"));

    // The file lies in a folder named like itself under the public root.
    byte[] file = Files.readAllBytes(new File(PublicStorage.publicRoot(), "harbour-lights.mp4/harbour-lights.mp4").toPath());
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    // The range is open-ended from byte 1000000, so a 206 with the remaining bytes shows ranged
    // reads work.
    c.setRequestProperty("Range", "bytes=1000000-");
    assertEquals(206, c.getResponseCode());
    assertArrayEquals(Arrays.copyOfRange(file, 1000000, file.length), c.getInputStream().readAllBytes());
  }
}
