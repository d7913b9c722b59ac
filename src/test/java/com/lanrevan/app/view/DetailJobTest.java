/*
 * Opens two Home items through open. On the magnet item it waits for the cover image, copies the
 * magnet and reads it back from the clipboard. On the gated item it checks the member message on
 * the page and in the alert that the download button raises.
 */
package com.lanrevan.app.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.lanrevan.app.AppHarness;
import com.lanrevan.app.MainActivity;
import com.lanrevan.app.data.Models;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * J6: a magnet item's detail with its cover and the magnet copied; a gated item shows the
 * membership gate with the server's message.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailJobTest {
  @Test public void detail() throws Exception {
    MainActivity act = AppHarness.launch().get();
    open(act, "Harbour Lights");
    Steps.see(act, "Magnet link", 20000);
    // The cover is taken as the first ImageView inside the first ScrollView of the window.
    ImageView cover = Steps.first(Steps.first(act.getWindow().getDecorView(), ScrollView.class), ImageView.class);
    assertNotNull("cover view", cover);
    assertTrue("cover loaded", AppHarness.waitFor(() -> cover.getDrawable() != null, 20000));
    Steps.tap(act, "Copy magnet link");
    assertEquals("Magnet link copied", ShadowToast.getTextOfLatestToast());
    ClipboardManager cm = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
    String magnet = cm.getPrimaryClip().getItemAt(0).getText().toString();
    // The copied text must be a btih magnet that carries at least one udp tracker.
    assertTrue(magnet, magnet.startsWith("magnet:?xt=urn:btih:") && magnet.contains("tr=udp"));
    Steps.tap(act, "Back");

    open(act, "The Long Winter");
    Steps.see(act, "Members-only resource", 20000);
    Steps.see(act, "This resource is for members. Become a member to unlock it.", 1000);
    Steps.tap(act, "Download to this phone");
    // The gate is read from the most recent alert dialog, with its title and message checked
    // through its shadow.
    AlertDialog gate = ShadowAlertDialog.getLatestAlertDialog();
    assertNotNull("gate shown", gate);
    assertEquals("Members-only resource", org.robolectric.Shadows.shadowOf(gate).getTitle().toString());
    assertEquals("This resource is for members. Become a member to unlock it.",
        org.robolectric.Shadows.shadowOf(gate).getMessage().toString());
  }

  /** Scrolls Home's list to the item whose title starts so and taps it. */
  static void open(MainActivity act, String title) {
    // Waits up to 30 s for the list to fill before indexing its items.
    Steps.rows(act, 20, 30000);
    // Walks adapter positions in order and stops at the first item whose title starts with the
    // given prefix.
    for (int i = 0; ; i++) {
      if (((Models.ContentItem) Steps.list(act).getItemAtPosition(i)).title.startsWith(title)) {
        Steps.scrollTo(act, i);
        break;
      }
    }
    // Tapping after the scroll means the row's view for that title has been laid out.
    Steps.tap(act, title);
  }
}
