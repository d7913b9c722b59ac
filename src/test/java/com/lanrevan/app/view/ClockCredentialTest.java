package com.lanrevan.app.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanrevan.app.AppHarness;
import com.lanrevan.app.MainActivity;
import com.lanrevan.app.data.ClockSync;
import com.lanrevan.app.data.Session;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J36: the start syncs the clock with the server, renewal is refused, the limit is re-applied. */
@RunWith(RobolectricTestRunner.class)
public class ClockCredentialTest {
  /** The download limit the service's engine holds (bytes/s). */
  private static int engineLimit() {
    try {
      Object service = AppHarness.service.get();
      Field f = service.getClass().getDeclaredField("engine");
      f.setAccessible(true);
      Object engine = f.get(service);
      Field l = engine.getClass().getDeclaredField("limit");
      l.setAccessible(true);
      return l.getInt(engine);
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  @Test public void clockSyncedRenewalRefusedLimitReapplied() throws Exception {
    MainActivity act = AppHarness.launch().get();
    assertTrue(AppHarness.waitFor(ClockSync::isTrusted, 60000));
    assertEquals(System.currentTimeMillis() / 1000, ClockSync.nowSeconds(), 2);

    // The licence server refuses renewal: no credential, so the free limit is what the engine gets
    // once the Downloads tab has bound it.
    act.showTab(2);
    Steps.see(act, "Free plan", 60000);
    act.showTab(1);
    assertEquals("", Session.credential());
    assertFalse(Session.credentialValid());
    assertTrue(AppHarness.waitFor(() -> engineLimit() == 256 * 1024, 30000));

    // A changed limit reaches the engine with the next clock sync.
    Session.setFreeSpeedLimitKbps(128);
    assertTrue(ClockSync.syncBlocking(act));
    assertTrue(AppHarness.waitFor(() -> engineLimit() == 128 * 1024, 30000));
  }
}
