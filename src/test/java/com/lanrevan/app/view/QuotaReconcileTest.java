package com.lanrevan.app.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanrevan.app.AppHarness;
import com.lanrevan.app.MainActivity;
import com.lanrevan.app.data.Api;
import com.lanrevan.app.data.DeviceService;
import com.lanrevan.app.data.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * J37: from the start the app releases a reservation no task holds and retries a pending release,
 * with no other screen's help.
 */
@RunWith(RobolectricTestRunner.class)
public class QuotaReconcileTest {
  @Test public void orphanAndPendingReleasesFreedAtStart() throws Exception {
    // A previous run left two reservations: one no task holds, one whose release failed.
    StubServer.startIfFree();
    Context app = RuntimeEnvironment.getApplication();
    Session.init(app);
    DeviceService.refresh(app);
    Api.quotaReserve("magnet:?xt=urn:btih:" + "1".repeat(40), "orphan");
    String pending = Api.quotaReserve("magnet:?xt=urn:btih:" + "2".repeat(40), "pending").getString("gid");
    SharedPreferences sp = app.getSharedPreferences("lanrevan", Context.MODE_PRIVATE);
    sp.edit().putString("qpend:" + pending, "").putInt("qtry:" + pending, 1).putLong("qnext:" + pending, 0).commit();
    assertEquals(2, DlUi.reserved());

    MainActivity act = AppHarness.launch().get();
    assertTrue(AppHarness.waitFor(() -> {
      try { return DlUi.reserved() == 0; } catch (Exception e) { return false; }
    }, 60000));
    assertTrue(AppHarness.waitFor(() -> !sp.contains("qpend:" + pending), 20000));
    act.showTab(2);
    Steps.tap(act, "Refresh");
    Steps.see(act, "0 of 3 in use", 30000);
  }
}
