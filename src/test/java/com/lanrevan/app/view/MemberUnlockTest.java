/*
 * Submits three transaction hashes on the Member tab. The app rejects the first for its form, the
 * stub reports the second unpaid, and the third is accepted after StubServer.paid is set. The flag
 * is static and shared across tests, so unpaid() restores it after each test.
 */
package com.lanrevan.app.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;

import com.lanrevan.app.AppHarness;
import com.lanrevan.app.MainActivity;
import com.lanrevan.app.data.Session;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** J29: unlock by transaction hash; the app refuses a malformed hash, the server an unpaid one. */
@RunWith(RobolectricTestRunner.class)
public class MemberUnlockTest {
  @After public void unpaid() { StubServer.paid = false; }

  @Test public void malformedRefusedUnpaidFailedPaidPendingReview() throws Exception {
    MainActivity act = AppHarness.launch().get();
    act.showTab(2);
    Steps.see(act, "9.90 USDT for 30 days", 60000);
    EditText tx = Steps.first(act.getWindow().getDecorView(), EditText.class);

    tx.setText("0x1234");
    Steps.tap(act, "Submit payment");
    assertEquals("Enter a valid transaction hash: 0x and 64 hex characters", ShadowToast.getTextOfLatestToast());

    // 0x plus 32 pairs of "ab" gives 64 hex characters, the form the toast asks for, so this hash
    // gets past the app's check and reaches the server.
    String unpaid = "0x" + "ab".repeat(32);
    tx.setText(unpaid);
    Steps.tap(act, "Submit payment");
    Steps.see(act, "Failed: Payment not found: the transaction is unpaid", 30000);
    // After a failure the field keeps the hash; after the accepted one it is emptied.
    assertEquals("kept for another try", unpaid, tx.getText().toString());

    StubServer.paid = true;
    tx.setText("0x" + "cd".repeat(32));
    Steps.tap(act, "Submit payment");
    Steps.see(act, "Done: Payment received, pending review (15 confirmations)", 30000);
    assertEquals("", tx.getText().toString());
    Steps.see(act, "USDT · Under review", 1000);
    Steps.see(act, "USDT · Failed", 1000);
    // As this text shows, the order row shortens the hash to its first ten and last six
    // characters.
    Steps.see(act, "0xcdcdcdcd...cdcdcd", 1000);
    // Seen paid, yet the licence server grants nothing: still a free member.
    Steps.see(act, "Free plan", 1000);
    assertFalse(Session.serverMemberActive());
  }
}
