/*
 * Installs the fake MediaStore provider, fakes disk space and unmetered Wi-Fi, and downloads the
 * multi-file item c003 until "Saved to" shows. It then checks that the screen names the public
 * folder, that all three files there have their expected sizes, and that no private copy remains.
 */
package com.lanrevan.app.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.MediaStore;

import com.lanrevan.app.AppHarness;
import com.lanrevan.app.MainActivity;
import com.lanrevan.app.data.MediaStoreExportTest;
import com.lanrevan.app.data.PublicStorage;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J17: a finished multi-file download is moved to Download/Ampel/<task> with its folder layout. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {
  @Test public void finishedDownloadIsExportedToDownloadAmpel() throws Exception {
    // The device's MediaStore, which Robolectric does not have.
    Robolectric.setupContentProvider(MediaStoreExportTest.FakeMediaStore.class, MediaStore.AUTHORITY);
    MainActivity act = AppHarness.launch().get();
    DlUi.disk();
    DlUi.network(false);
    DlUi.addFromDetail(act, "c003");
    assertTrue(AppHarness.screenText(act), DlUi.waitText(act, "Saved to", 120000));
    // The export folder is named after the task, under the public root.
    File out = new File(PublicStorage.publicRoot(), "Open Field Recordings");
    assertTrue(AppHarness.screenText(act).contains(out.getAbsolutePath()));
    // Expected sizes are 512 KiB, 384 KiB and 256 KiB for the three files.
    assertEquals(524288, new File(out, "01-morning.flac").length());
    assertEquals(393216, new File(out, "02-noon.flac").length());
    assertEquals(262144, new File(out, "cover.png").length());
    // The task's folder must be gone from the private root, which shows the files were moved
    // rather than copied.
    assertFalse("moved, not copied", new File(PublicStorage.privateRoot(act), "Open Field Recordings").exists());
    assertTrue(DlUi.waitText(act, "Share", 5000));
  }
}
