/*
 * Puts a magnet link on the clipboard before Downloads is opened, and the Add dialog must show it
 * filled in. The test then answers the dialogs in the order the app shows them and waits for the
 * file name and then Finished. find returns the first EditText among the dialog's text views and
 * throws if there is none.
 */
package com.lanrevan.app.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.widget.EditText;

import com.lanrevan.app.AppHarness;
import com.lanrevan.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J13: a magnet copied elsewhere is pasted into Downloads → Add and downloads to the end. */
@RunWith(RobolectricTestRunner.class)
public class PasteMagnetTest {
  @Test public void pastedMagnetDownloads() throws Exception {
    MainActivity act = AppHarness.launch().get();
    String magnet = DlUi.magnet("c005");
    act.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("m", magnet));
    DlUi.network(false);
    act.showTab(1);
    DlUi.answer("Keep downloads running", AlertDialog.BUTTON_NEGATIVE);
    DlUi.tap(act, "Add");
    AlertDialog add = DlUi.alert("Add download");
    assertEquals("the clipboard's magnet is filled in", magnet,
        find(add).getText().toString());
    DlUi.answer("Add download", AlertDialog.BUTTON_POSITIVE);
    DlUi.answer("Storage access", AlertDialog.BUTTON_NEGATIVE);
    DlUi.tapAd();
    // screenText is the assertion message, so a timeout reports what was on screen.
    assertTrue(AppHarness.screenText(act), DlUi.waitText(act, "paper-boats-s01-notes.txt", 30000));
    assertTrue(AppHarness.screenText(act), DlUi.waitText(act, "Finished", 90000));
  }

  private static EditText find(AlertDialog d) {
    return (EditText) AppHarness.texts(d.getWindow().getDecorView()).stream()
        .filter(t -> t instanceof EditText).findFirst().get();
  }
}
