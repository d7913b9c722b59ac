/*
 * Drives the private-share flow end to end: it writes 200 KB of seeded random bytes into the P2P
 * save folder, shares the file through ShareSteps to get a code, then picks a new tier in the code
 * dialog. The server must refuse the first code with business code 4031 and accept the second. A
 * second torrent session then fetches the file with the second claim, and its bytes must match,
 * which shows seeding carried on under the new code.
 */
package com.lanrevan.app.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;

import com.lanrevan.app.AppHarness;
import com.lanrevan.app.MainActivity;
import com.lanrevan.app.data.Api;
import com.lanrevan.app.data.P2P;
import com.lanrevan.app.i18n.I18n;
import com.frostwire.jlibtorrent.SessionManager;
import com.frostwire.jlibtorrent.TorrentHandle;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J24: switching the share's tier replaces the code, and the seed goes on under the new one. */
@RunWith(RobolectricTestRunner.class)
public class PrivateShareTierTest {
  @Test public void tierSwitchReplacesCodeAndKeepsSeeding() throws Exception {
    MainActivity act = AppHarness.launch().get();
    // The returned array is kept so it can be compared with what the other session downloads.
    byte[] data = ShareSteps.writeFile(new File(P2P.get(act).saveDir(), "notes.bin"), 200 * 1024);
    String first = ShareSteps.shareFile(act, "notes.bin");

    // The user picks "7 days · 10 uses" in the dialog that showed the code.
    AppHarness.click(ShareSteps.inDialog(I18n.tr("ps_tier_3")));
    assertTrue(AppHarness.waitFor(() -> AppHarness.find(act, I18n.tr("ps_status_switched_seeding")) != null, 60000));
    String second = ShareSteps.shownCode(act);
    // A tier switch must issue a fresh code, so equal codes would mean the old one was kept.
    assertNotEquals(first, second);
    assertTrue(AppHarness.find(act, I18n.tr("ps_warn_switched")) != null);

    try {
      Api.privateShareClaim(first);
      fail("the replaced code still works");
    } catch (Api.ApiException e) {
      assertEquals(4031, e.bizCode);
    }
    JSONObject claim = Api.privateShareClaim(second);
    // Nine left means this claim spent one of the chosen tier's uses.
    assertEquals(9, claim.getInt("remaining_uses"));
    File got = Files.createTempDirectory("other").toFile();
    SessionManager other = ShareSteps.otherDevice();
    try {
      // The other session gets the torrent from the claim's base64 field and its peers only from
      // the claim's announce tracker.
      TorrentHandle h = ShareSteps.add(other, Base64.decode(claim.getString("torrent_b64"), Base64.DEFAULT), got, claim.getString("announce"));
      assertTrue(AppHarness.waitFor(() -> h.status().isFinished(), 240000));
    } finally {
      // Stopping in finally keeps the second session from outliving a failed wait.
      other.stop();
    }
    assertArrayEquals(data, Files.readAllBytes(new File(got, "notes.bin").toPath()));
  }
}
