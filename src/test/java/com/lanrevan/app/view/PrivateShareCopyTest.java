/*
 * Writes memo.bin into the app's save directory so the share screen lists it, then taps it to
 * create a share and copies the code from the dialog. It leaves and reopens the screen and checks
 * that the last-share card holds the same code, the file name and the tier line. The card's copy
 * control must also put the code on a clipboard first set to "other". Labels are looked up through
 * I18n.tr so they match the current language.
 */
package com.lanrevan.app.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.TextView;

import com.lanrevan.app.AppHarness;
import com.lanrevan.app.MainActivity;
import com.lanrevan.app.data.P2P;
import com.lanrevan.app.i18n.I18n;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J26: copy the code, and the last share's card (code, file, tier) that stays after leaving the screen. */
@RunWith(RobolectricTestRunner.class)
public class PrivateShareCopyTest {
  @Test public void codeIsCopiedAndLastShareCardKeepsIt() throws Exception {
    MainActivity act = AppHarness.launch().get();
    ClipboardManager cm = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
    ShareSteps.writeFile(new File(P2P.get(act).saveDir(), "memo.bin"), 64 * 1024);
    ShareSteps.openShare(act);
    assertTrue(AppHarness.waitFor(() -> AppHarness.find(act, "memo.bin") != null, 60000));
    AppHarness.click(AppHarness.find(act, "memo.bin"));
    assertTrue(AppHarness.waitFor(() -> ShareSteps.shownCode(act) != null, 60000));
    String code = ShareSteps.shownCode(act);
    ShareSteps.alert(I18n.tr("ps_dlg_created_title")).getButton(AlertDialog.BUTTON_POSITIVE).performClick();   // "Copy code"
    // A short idle lets the main looper run the copy before the clipboard is read.
    AppHarness.idle(100);
    assertEquals(code, cm.getPrimaryClip().getItemAt(0).getText().toString());

    // Back to Downloads and in again: a new screen, whose last-share card has the saved share.
    AppHarness.click(AppHarness.find(act, "‹"));
    AppHarness.click(AppHarness.find(act, I18n.tr("dl_private_share")));
    assertTrue(AppHarness.waitFor(() -> AppHarness.find(act, I18n.tr("ps_send_title")) != null, 60000));
    // Looking up the code text returns the card's own view, whose text also holds the file name
    // and tier line.
    TextView last = AppHarness.find(act, code);
    String card = last.getText().toString();
    assertTrue(card, card.contains("memo.bin") && card.contains(I18n.tr("ps_last_tier_line", I18n.tr("ps_tier_2"))));
    // Overwriting the clipboard first shows that the next click copies the code, rather than
    // leaving the earlier copy in place.
    cm.setPrimaryClip(ClipData.newPlainText("x", "other"));
    AppHarness.click(AppHarness.find(act, I18n.tr("common_copy_code")));
    assertEquals(code, cm.getPrimaryClip().getItemAt(0).getText().toString());
  }
}
