package com.lanrevan.app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanrevan.app.AppHarness;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** DownloadQuota's pending release: a failed purge stays queued with a back-off, and is retried. */
@RunWith(RobolectricTestRunner.class)
public class DownloadQuotaTest {
  private final Context ctx = RuntimeEnvironment.getApplication();
  private final SharedPreferences sp = ctx.getSharedPreferences("lanrevan", Context.MODE_PRIVATE);

  /** The stub server runs and this device holds its secret. */
  @Before public void registered() throws Exception {
    StubServer.startIfFree();
    Session.init(ctx);
    DeviceService.refresh(ctx);
  }

  private static boolean serverHolds(String gid) {
    try {
      JSONArray gids = Api.quotaTasks().getJSONArray("gids");
      for (int i = 0; i < gids.length(); i++) if (gid.equals(gids.getString(i))) return true;
      return false;
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  @Test public void failedReleaseBacksOffAndIsRetried() throws Exception {
    String secret = Session.deviceSecret();
    String hash = "ABCDEF0123456789ABCDEF0123456789ABCDEF01";
    String gid = DownloadQuota.authorize(ctx, "magnet:?xt=urn:btih:" + hash, "t").getString("gid");
    DownloadQuota.bind(ctx, hash, gid);
    assertTrue(serverHolds(gid));

    // The server refuses the purge (wrong secret): the release stays queued and backs off 30 s.
    Session.setDeviceSecret("not-the-secret");
    long before = System.currentTimeMillis();
    DownloadQuota.releaseAsync(ctx, hash);
    assertTrue(AppHarness.waitFor(() -> sp.getInt("qtry:" + gid, 0) == 1, 20000));
    assertEquals(30_000, sp.getLong("qnext:" + gid, 0) - before, 5_000);
    Session.setDeviceSecret(secret);
    assertTrue(serverHolds(gid));
    DownloadQuota.retryPendingAsync(ctx);
    AppHarness.idle(500);
    assertTrue("not due yet", sp.contains("qpend:" + gid) && serverHolds(gid));

    // Once due, the retry purges it and clears the queue and the hash's binding.
    sp.edit().putLong("qnext:" + gid, 0).commit();
    DownloadQuota.retryPendingAsync(ctx);
    assertTrue(AppHarness.waitFor(() -> !sp.contains("qpend:" + gid), 20000));
    assertFalse(serverHolds(gid));
    assertFalse(sp.contains("qgid:" + hash.toLowerCase()));
    assertFalse(sp.contains("qtry:" + gid));
  }

  /** A release queued while a pass is out at the server goes out after it, with no other call. */
  @Test public void releaseQueuedDuringAPassIsNotLeftWaiting() throws Exception {
    String first = Api.quotaReserve("magnet:?xt=urn:btih:" + "3".repeat(40), "a").getString("gid");
    String second = Api.quotaReserve("magnet:?xt=urn:btih:" + "4".repeat(40), "b").getString("gid");
    // Holding the stub server's lock keeps the first pass's purge waiting at the server.
    java.lang.reflect.Field f = StubServer.class.getDeclaredField("instance");
    f.setAccessible(true);
    synchronized (f.get(null)) {
      DownloadQuota.releaseGidAsync(ctx, first);
      Thread.sleep(500);
      DownloadQuota.releaseGidAsync(ctx, second);
    }
    assertTrue(AppHarness.waitFor(() -> !sp.contains("qpend:" + first) && !sp.contains("qpend:" + second), 20000));
    assertFalse(serverHolds(second));
  }
}
