/*
 * Imports a .torrent through the system picker and downloads it to completion. The test copies the
 * stub server's c006 torrent into the cache folder, opens the Downloads tab and declines the three
 * dialogs on the way to the picker. It answers the picker with a content URI from
 * DownloadFileProvider. After the ad, the file must appear and finish, and the reserved quota must
 * drop back to zero.
 */
package com.lanrevan.app.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.lanrevan.app.AppHarness;
import com.lanrevan.app.MainActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** J14: a .torrent picked with the system picker is imported and downloaded. */
@RunWith(RobolectricTestRunner.class)
public class TorrentImportTest {
  @Test public void pickedTorrentDownloads() throws Exception {
    MainActivity act = AppHarness.launch().get();
    DlUi.magnet("c006"); // the server has made the catalogue's .torrent files by now
    // The .torrent the user has, offered by a documents provider as a content URI.
    File torrent = new File(act.getCacheDir(), "glass-orchard.torrent");
    java.nio.file.Files.copy(new File(System.getProperty("java.io.tmpdir"), "ampel-stub-server/c006.torrent").toPath(), torrent.toPath());
    DlUi.network(false);
    act.showTab(1);
    DlUi.answer("Keep downloads running", AlertDialog.BUTTON_NEGATIVE);
    DlUi.tap(act, "Add");
    DlUi.answer("Add download", AlertDialog.BUTTON_NEGATIVE);
    DlUi.answer("Storage access", AlertDialog.BUTTON_NEGATIVE);

    // The picker is started for a result, so the test takes that request and answers it with
    // RESULT_OK and the file's URI as the data.
    ShadowActivity.IntentForResult pick = shadowOf(act).getNextStartedActivityForResult();
    assertNotNull("picker started", pick);
    assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
    shadowOf(act).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(com.lanrevan.app.DownloadFileProvider.uriFor(act, torrent)));
    DlUi.tapAd();
    assertTrue(AppHarness.screenText(act) + org.robolectric.shadows.ShadowToast.getTextOfLatestToast(),
        DlUi.waitText(act, "glass-orchard.ogg", 30000));
    assertTrue(AppHarness.screenText(act), DlUi.waitText(act, "Finished", 90000));
    assertEquals("the finished task handed its quota back", 0, DlUi.reserved());
  }
}
