package com.lanrevan.app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** ClockSync's trusted time: a stored sync older than 12 h is not trusted; the server's time is. */
@RunWith(RobolectricTestRunner.class)
public class ClockSyncTest {
  @Test public void staleSyncUntrustedServerTimeTrusted() {
    StubServer.startIfFree();
    Context ctx = RuntimeEnvironment.getApplication();
    Session.init(ctx);
    long now = System.currentTimeMillis();
    ctx.getSharedPreferences("lanrevan_clock", Context.MODE_PRIVATE).edit()
        .putLong("offset", 60).putLong("sync_at", now - 13 * 3600_000L).putBoolean("synced", true).commit();
    ClockSync.init(ctx);
    assertFalse("13 h old", ClockSync.isTrusted());
    assertEquals("the old offset still applies", now / 1000 + 60, ClockSync.nowSeconds(), 2);
    assertEquals(13 * 3600, ClockSync.sinceSyncSeconds(), 5);

    // Only the gateway answers here (the public time hosts do not resolve in tests).
    assertTrue(ClockSync.syncBlocking(ctx));
    assertTrue(ClockSync.isTrusted());
    assertEquals(System.currentTimeMillis() / 1000, ClockSync.nowSeconds(), 2);
    assertTrue(ClockSync.sinceSyncSeconds() <= 5);
    assertEquals("stored for the next start", true,
        ctx.getSharedPreferences("lanrevan_clock", Context.MODE_PRIVATE).getBoolean("synced", false));
  }
}
