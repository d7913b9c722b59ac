/*
 * Checks that a boot broadcast restarts the P2P service and that a task added beforehand survives
 * that service being replaced. The test adds the task while network(false) is set, then sends
 * BOOT_COMPLETED and expects the next started service to be P2PService. It then destroys the
 * harness's service and builds a new one. Each bound connection gets a disconnect and then a
 * connect with the new binder, and the task must still reach Finished.
 */
package com.lanrevan.app.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.lanrevan.app.AppHarness;
import com.lanrevan.app.MainActivity;
import com.lanrevan.app.p2p.P2PService;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J22: after a reboot BootReceiver restarts the service; the task survives a new service and finishes. */
@RunWith(RobolectricTestRunner.class)
public class RestartTest {
  @Test public void bootRestartsServiceAndTaskSurvivesNewService() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    MainActivity act = AppHarness.launch().get();
    DlUi.network(false);
    DlUi.addFromDetail(act, "c004");
    // Empties the queue of services started so far, so the next one read is the one the boot
    // broadcast starts.
    while (shadowOf(app).getNextStartedService() != null) { }

    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    AppHarness.idle(300);
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(P2PService.class.getName(), started.getComponent().getClassName());

    // The system kills the service and creates it anew; the bound client is told both.
    AppHarness.service.destroy();
    AppHarness.service = Robolectric.buildService(P2PService.class).create();
    IBinder binder = AppHarness.service.get().onBind(new Intent(app, P2PService.class));
    ComponentName cn = new ComponentName(app, P2PService.class);
    for (ServiceConnection c : new ArrayList<>(shadowOf(app).getBoundServiceConnections())) {
      c.onServiceDisconnected(cn);
      c.onServiceConnected(cn, binder);
    }
    assertTrue(AppHarness.screenText(act), AppHarness.waitFor(() -> AppHarness.find(act, "cities-of-salt-e01.mp4") != null
        && AppHarness.find(act, "Finished") != null, 120000));
  }
}
