/*
 * Installs the fake MediaStore provider, fakes free disk space and an unmetered Wi-Fi network,
 * then downloads c005 until "Saved to" shows. It deletes the task through its confirm dialog and
 * checks the task count, the toast, the exported file and its folder.
 */
package com.lanrevan.app.view;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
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
import org.robolectric.shadows.ShadowToast;

/** J16: deleting a finished task removes it, its files and its exported copy. */
@RunWith(RobolectricTestRunner.class)
public class DeleteTest {
  @Test public void deleteRemovesTaskFilesAndExport() throws Exception {
    Robolectric.setupContentProvider(MediaStoreExportTest.FakeMediaStore.class, MediaStore.AUTHORITY);
    MainActivity act = AppHarness.launch().get();
    DlUi.disk();
    DlUi.network(false);
    DlUi.addFromDetail(act, "c005");
    assertTrue(AppHarness.screenText(act), DlUi.waitText(act, "Saved to", 120000));
    // The export for this single file is a folder named after the file, holding the file.
    File exported = new File(PublicStorage.publicRoot(), "paper-boats-s01-notes.txt/paper-boats-s01-notes.txt");
    assertTrue(exported.isFile());

    DlUi.tap(act, "Delete");
    DlUi.answer("Delete task", AlertDialog.BUTTON_POSITIVE);
    assertTrue(AppHarness.screenText(act), DlUi.waitText(act, "0 tasks", 20000));
    assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Deleted, "));
    assertFalse(exported.exists());
    // The folder made for the export must be removed too, not just the file inside it.
    assertFalse(exported.getParentFile().exists());
  }
}
