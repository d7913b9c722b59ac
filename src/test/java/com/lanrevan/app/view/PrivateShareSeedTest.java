package com.lanrevan.app.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.lanrevan.app.AppHarness;
import com.lanrevan.app.MainActivity;
import com.lanrevan.app.data.Api;
import com.lanrevan.app.data.P2P;
import com.frostwire.jlibtorrent.SessionManager;
import com.frostwire.jlibtorrent.TorrentHandle;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J23: share a downloaded file by code; another device claims the code and downloads it from this seed. */
@RunWith(RobolectricTestRunner.class)
public class PrivateShareSeedTest {
  @Test public void sharedFileIsSeededUnderItsCode() throws Exception {
    MainActivity act = AppHarness.launch().get();
    byte[] data = ShareSteps.writeFile(new File(P2P.get(act).saveDir(), "trip/holiday.bin"), 300 * 1024);
    String code = ShareSteps.shareFile(act, "holiday.bin");

    // The other device claims the code on the server and downloads from this phone only.
    JSONObject claim = Api.privateShareClaim(code);
    File got = Files.createTempDirectory("other").toFile();
    SessionManager other = ShareSteps.otherDevice();
    try {
      TorrentHandle h = ShareSteps.add(other, Base64.decode(claim.getString("torrent_b64"), Base64.DEFAULT), got, claim.getString("announce"));
      assertTrue(AppHarness.waitFor(() -> h.status().isFinished(), 240000));
    } finally {
      other.stop();
    }
    assertArrayEquals(data, Files.readAllBytes(new File(got, "holiday.bin").toPath()));
  }
}
