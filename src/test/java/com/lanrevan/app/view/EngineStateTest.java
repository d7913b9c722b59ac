package com.lanrevan.app.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ServiceInfo;

import com.lanrevan.app.AppHarness;
import com.lanrevan.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J21: the battery hint, the foreground notification while a task runs, the finished broadcast
 * that releases the free quota, and the timeout that stops the service and brings the hint back.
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
  }
}
