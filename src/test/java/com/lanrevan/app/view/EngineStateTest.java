package com.lanrevan.app.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ServiceInfo;

import com.lanrevan.app.AppHarness;
import com.lanrevan.app.MainActivity;
import com.lanrevan.app.data.P2P;
import com.lanrevan.app.p2p.P2PService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * J21: the battery hint, the foreground notification while a task runs, the finished broadcast
 * that releases the free quota, and the timeout that stops the service and brings the hint back;
 * after a timeout the locks stay released until a new start, and a foreground start (the restart
 * alarm) enters the foreground even when nothing runs.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineStateTest {
  @Test public void notificationFinishedBroadcastReleasesQuotaAndTimeoutHint() throws Exception {
    MainActivity act = AppHarness.launch().get();
    DlUi.network(false);
    act.openDetail("c004");
    DlUi.tap(act, "Download to this phone");
    DlUi.tapAd();
    DlUi.answer("Keep downloads running", AlertDialog.BUTTON_NEGATIVE);
    DlUi.closePopups();
    assertTrue(AppHarness.waitFor(() -> {
      Notification n = shadowOf(AppHarness.service.get()).getLastForegroundNotification();
      return n != null && String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).startsWith("1 downloading");
    }, 30000));
    assertEquals(1, DlUi.reserved());
    // Away from Downloads (which also releases finished tasks), only the broadcast is left.
    act.showTab(0);
    assertTrue(AppHarness.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
        .anyMatch(i -> "com.lanrevan.app.action.TASK_FINISHED".equals(i.getAction())), 90000));
    assertTrue("QuotaReleaseReceiver released the gid", AppHarness.waitFor(() -> {
      try { return DlUi.reserved() == 0; } catch (Exception e) { return false; }
    }, 20000));
    assertTrue(AppHarness.waitFor(() -> shadowOf(AppHarness.service.get()).isForegroundStopped(), 10000));

    AppHarness.service.get().onTimeout(1, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    NotificationManager nm = act.getSystemService(NotificationManager.class);
    Notification stopped = shadowOf(nm).getNotification(1002);
    assertNotNull(stopped);
    assertEquals("Downloads stopped", stopped.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    act.showTab(1);
    assertTrue("the battery hint comes back", AppHarness.waitFor(() -> DlUi.alert("Keep downloads running") != null, 5000));
    DlUi.closePopups();

    // A task the user adds takes the locks again; it runs on (nobody seeds it), the app is swiped
    // away, then a timeout.
    P2PService svc = AppHarness.service.get();
    P2P.Task running = P2P.get(act).addMagnet("magnet:?xt=urn:btih:" + "5".repeat(40), "no seeds");
    assertTrue(AppHarness.waitFor(() -> ShadowPowerManager.getLatestWakeLock().isHeld(), 10000));
    svc.onTaskRemoved(null);
    AlarmManager am = act.getSystemService(AlarmManager.class);
    Intent restart = shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent();
    svc.onTimeout(2, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    AppHarness.idle(3000);
    assertFalse("no lock taken again after the timeout", ShadowPowerManager.getLatestWakeLock().isHeld());
    assertTrue(shadowOf(svc).isForegroundStopped());
    svc.onStartCommand(new Intent(), 0, 3);
    assertTrue("a new start takes them again", AppHarness.waitFor(() -> ShadowPowerManager.getLatestWakeLock().isHeld()
        && !shadowOf(svc).isForegroundStopped(), 10000));

    // The restart alarm fires when the task has stopped meanwhile: still a foreground start.
    P2P.get(act).pause(running);
    assertTrue(AppHarness.waitFor(() -> shadowOf(svc).isForegroundStopped(), 10000));
    svc.onStartCommand(restart, 0, 4);
    assertFalse("startForeground within the deadline", shadowOf(svc).isForegroundStopped());
  }
}
