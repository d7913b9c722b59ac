/*
 * Runs the in-app APK update end to end against the stub server, with MainActivity launched on a
 * cellular network. Each confirmation dialog is found by its title and tapped. The downloaded file
 * is then checked against the size and SHA-256 that the version endpoint reports. The install goes
 * through the HeldSession shadow, whose captured status receiver lets report deliver a failure and
 * then a success, as the system installer would. Each dialog only appears after the previous one
 * is answered, so the steps must run in this order.
 */
package com.lanrevan.app.hot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.provider.Settings;

import com.lanrevan.app.AppHarness;
import com.lanrevan.app.MainActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPackageInstaller;

import stubserver.StubServer;

/**
 * J32: the APK update from the prompt: plain-HTTP and metered confirmations, the download into
 * ApkFileProvider.file, the install permission, the installer session and its status through
 * ApkInstallReceiver, a refused install and its retry. Robolectric's installer finishes a session
 * on commit with no status, so HeldSession plays the system installer's report.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ApkUpdateTest.HeldSession.class)
public class ApkUpdateTest {
  /**
   * Waits up to 60 s for a dialog with this title and then asserts on it, so a timeout fails with
   * the title in the message.
   */
  private static AlertDialog dialog(String title) {
    AppHarness.waitFor(() -> UpdateCheckTest.text(ShadowAlertDialog.getLatestAlertDialog()).contains(title), 60000);
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue("dialog " + title, UpdateCheckTest.text(d).contains(title));
    return d;
  }

  /**
   * Idles 200 ms after the click so the next dialog or step has been posted before the test
   * continues.
   */
  private static void tap(AlertDialog d, int which) {
    d.getButton(which).performClick();
    AppHarness.idle(200);
  }

  /** The system installer's part: holds the committed session's status receiver for report(). */
  @Implements(PackageInstaller.Session.class)
  public static class HeldSession extends ShadowPackageInstaller.ShadowSession {
    /**
     * This field is volatile because the app's commit writes it and the test thread polls it, and
     * these may be different threads.
     */
    static volatile IntentSender status;
    /**
     * Keeps the receiver instead of finishing the session, so a status arrives only when report
     * sends one.
     */
    @Implementation @Override protected void commit(IntentSender statusReceiver) { status = statusReceiver; }
  }

  private static void report(int status, String message) throws Exception {
    assertTrue("session committed", AppHarness.waitFor(() -> HeldSession.status != null, 30000));
    IntentSender sender = HeldSession.status;
    // Clearing the field before sending makes the next report wait for a fresh commit, the one
    // made by Retry.
    HeldSession.status = null;
    // The intent carries EXTRA_STATUS and EXTRA_STATUS_MESSAGE, the extras of a package installer
    // status report, and goes to the app's receiver.
    sender.sendIntent(RuntimeEnvironment.getApplication(), 0, new Intent()
        .putExtra(PackageInstaller.EXTRA_STATUS, status)
        .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message), null, null);
  }

  @Test public void promptDownloadPermissionInstallAndRetry() throws Exception {
    StubServer.startIfFree();
    StubServer.useData(StubServer.DEFAULT_DATA, "stubs/server/data-update.json");
    ActivityController<MainActivity> c = AppHarness.launch();
    MainActivity act = c.get();
    ConnectivityManager cm = act.getSystemService(ConnectivityManager.class);
    NetworkCapabilities cell = ShadowNetworkCapabilities.newInstance();
    shadowOf(cell).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
    // A cellular transport without NOT_METERED makes the network metered, which is what brings up
    // the mobile-data dialog.
    shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), cell);
    JSONObject version;
    // Fetches the same version answer the app gets, so the download's size and hash can be
    // compared against it.
    try (InputStream in = new URL(StubServer.BASE + "/api/app/version?version=26").openStream()) {
      version = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("data");
    }

    tap(dialog("New version 1.9.1"), AlertDialog.BUTTON_POSITIVE);              // Update now
    tap(dialog("Unencrypted download"), AlertDialog.BUTTON_NEGATIVE);           // Continue anyway
    AlertDialog metered = dialog("Using mobile data");
    assertTrue(UpdateCheckTest.text(metered).contains("The update is 0.3 MB"));
    tap(metered, AlertDialog.BUTTON_POSITIVE);                                  // Continue download
    AlertDialog perm = dialog("Allow app installs");
    File apk = ApkFileProvider.file(act);
    // The permission dialog only shows after the download, so the file is complete by this point.
    assertEquals(version.getLong("size"), apk.length());
    assertEquals(version.getString("sha256"), PatchVerifier.sha256Hex(apk));
    tap(perm, AlertDialog.BUTTON_POSITIVE);                                     // Open settings
    Intent settings = shadowOf(act).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals("package:" + act.getPackageName(), settings.getDataString());

    // Grants the install permission. The pause and resume let the activity see the grant and
    // commit the installer session.
    shadowOf(act.getPackageManager()).setCanRequestPackageInstalls(true);
    c.pause().resume();
    // The first report refuses the install, so the failure card shows the installer's message and
    // a Retry button.
    report(PackageInstaller.STATUS_FAILURE, "INSTALL_FAILED_UPDATE_INCOMPATIBLE");
    assertTrue(AppHarness.waitFor(() -> AppHarness.find(act, "Install failed: INSTALL_FAILED_UPDATE_INCOMPATIBLE") != null, 30000));
    assertNotNull(AppHarness.find(act, "Update failed"));
    AppHarness.click(AppHarness.find(act, "Retry"));
    // Retry commits a new session, and this time success is reported to its receiver.
    report(PackageInstaller.STATUS_SUCCESS, null);
    // Success through ApkInstallReceiver removes the APK and the update card.
    assertTrue("installed", AppHarness.waitFor(() -> !apk.exists(), 30000));
    AppHarness.idle(300);
    assertNull(AppHarness.find(act, "Update failed"));
    assertNull(AppHarness.find(act, "Waiting for the system installer"));
  }
}
