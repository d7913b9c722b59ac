/*
 * Downloads item c005 offline, then taps Share, Email and Folder on the finished task and checks
 * what each produces. Share must start a chooser wrapping a send intent whose stream is a content
 * URI under the app's downloads authority, and reading that URI must give the file's exact bytes.
 * Email must reuse the same URI and name the file size. Folder must show a dialog naming the
 * file's parent directory.
 */
package com.lanrevan.app.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.lanrevan.app.AppHarness;
import com.lanrevan.app.MainActivity;
import com.lanrevan.app.data.PublicStorage;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J20: a finished file is shared and emailed through DownloadFileProvider; its folder is shown. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
  @Test public void shareEmailAndOpenFolder() throws Exception {
    MainActivity act = AppHarness.launch().get();
    DlUi.network(false);
    DlUi.addFromDetail(act, "c005");
    assertTrue(AppHarness.screenText(act), DlUi.waitText(act, "Finished", 90000));
    // Robolectric reports no free space, so the export fails and the file stays in the app folder.
    File file = new File(PublicStorage.privateRoot(act), "paper-boats-s01-notes.txt");
    assertTrue(file.isFile());
    byte[] bytes = Files.readAllBytes(file.toPath());

    // Clears earlier started activities so the next one read is the chooser that Share starts.
    shadowOf(act).clearNextStartedActivities();
    DlUi.tap(act, "Share");
    Intent chooser = shadowOf(act).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("content", uri.getScheme());
    assertEquals("com.lanrevan.javaapp.downloads", uri.getAuthority());
    // Reading through the content resolver shows the provider serves the same bytes as the file on
    // disk.
    try (InputStream in = act.getContentResolver().openInputStream(uri)) {
      assertArrayEquals(bytes, in.readAllBytes());
    }

    DlUi.tap(act, "Email");
    Intent mail = shadowOf(act).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, mail.getAction());
    // The mailto selector narrows the send to mail apps while the attachment stays in
    // EXTRA_STREAM.
    assertEquals("mailto", mail.getSelector().getData().getScheme());
    assertEquals(uri, mail.getParcelableExtra(Intent.EXTRA_STREAM));
    assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT), mail.getStringExtra(Intent.EXTRA_TEXT).contains("(256 KB)"));

    DlUi.tap(act, "Folder");
    AlertDialog where = DlUi.alert("File location");
    assertNotNull(where);
    assertTrue(shadowOf(where).getMessage().toString().contains(file.getParent()));
  }
}
