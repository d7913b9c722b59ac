package com.lanrevan.app.ad;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;

import com.lanrevan.app.AppHarness;
import com.lanrevan.app.MainActivity;
import com.lanrevan.app.data.Session;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import stubserver.StubServer;

/** AdGate's fallback: while the ad config failed recently, a download goes on without waiting. */
@RunWith(RobolectricTestRunner.class)
public class AdGateFallbackTest {
  @Test public void gateProceedsWhileConfigRecentlyFailed() throws Exception {
    // Without a "slots" object the stub's ad_config answers a server error.
    File broken = File.createTempFile("ads", ".json");
    broken.deleteOnExit();
    Files.write(broken.toPath(), "{\"ads\":{}}".getBytes(UTF_8));
    StubServer.startIfFree();
    StubServer.useData(StubServer.DEFAULT_DATA, broken.getPath());
    Context ctx = RuntimeEnvironment.getApplication();
    Session.init(ctx);
    assertNull(AdManager.awaitConfig(ctx, 30000));

    StubServer.useData();
    MainActivity act = Robolectric.buildActivity(MainActivity.class).get();
    boolean[] ran = {false};
    AdGate.guard(act, () -> ran[0] = true);
    assertTrue(ran[0]);
    assertNull(AdManager.config());

    // Once the cool-down is over the gate fetches the config again, and the next download shows
    // the interstitial.
    ShadowSystemClock.advanceBy(Duration.ofMinutes(5).plusSeconds(1));
    AdGate.guard(act, () -> ran[0] = true);
    assertTrue(AppHarness.waitFor(() -> AdManager.config() != null, 30000));
    ran[0] = false;
    AdGate.guard(act, () -> ran[0] = true);
    assertFalse(ran[0]);
    Dialog d = ShadowDialog.getLatestDialog();
    assertNotNull(d);
    assertTrue(d.isShowing());
  }
}
