package com.lanrevan.app.ad;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertNotNull;

import com.lanrevan.app.AppHarness;
import com.lanrevan.app.MainActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import stubserver.StubServer;

/**
 * J34: the free speed limit in ad_config (256 KB/s in the stub) reaches the Member screen and the
 * engine, and a changed limit in a refreshed config is sent to the engine again (command 8).
 */
@RunWith(RobolectricTestRunner.class)
public class AdSpeedLimitTest {
  @Test public void configSpeedLimitReachesEngine() throws Exception {
    MainActivity act = AppHarness.launch().get();
    act.showTab(1);
    AdSteps.await(act, () -> engineLimit() == 256 * 1024, 120000);
    act.showTab(2);
    AppHarness.idle(200);
    assertNotNull(AppHarness.find(act, "256 KB/s"));

    // The ad service now says 128 KB/s; Home refreshes a config older than five minutes.
    JSONObject ads = new JSONObject(new String(Files.readAllBytes(Paths.get(StubServer.DEFAULT_DATA)), UTF_8))
        .getJSONObject("ads").put("free_speed_limit_kbps", 128);
    File overlay = File.createTempFile("ads", ".json");
    overlay.deleteOnExit();
    Files.write(overlay.toPath(), new JSONObject().put("ads", ads).toString().getBytes(UTF_8));
    StubServer.useData(StubServer.DEFAULT_DATA, overlay.getPath());
    ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
    act.showTab(0);
    AdSteps.await(act, () -> engineLimit() == 128 * 1024, 60000);
  }

  /** The download limit the service's engine holds (bytes/s); the app shows it nowhere. */
  private static int engineLimit() {
    try {
      Object svc = AppHarness.service.get();
      Field f = svc.getClass().getDeclaredField("engine");
      f.setAccessible(true);
      Object engine = f.get(svc);
      Field l = engine.getClass().getDeclaredField("limit");
      l.setAccessible(true);
      return l.getInt(engine);
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }
}
