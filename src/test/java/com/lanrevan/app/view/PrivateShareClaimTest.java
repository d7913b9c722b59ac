/*
 * Plays both devices in one test. The other device is a separate jlibtorrent session that seeds a
 * 250 KiB file as a private torrent registered with the server through Api.privateShareCreate. The
 * app claims the returned code, must report joining song.bin and list it in downloads, and must
 * end up with a byte-identical copy in its save directory. The other session is stopped in finally
 * so it does not outlive the test.
 */
package com.lanrevan.app.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.util.Base64;

import com.lanrevan.app.AppHarness;
import com.lanrevan.app.MainActivity;
import com.lanrevan.app.data.Api;
import com.lanrevan.app.data.P2P;
import com.lanrevan.app.i18n.I18n;
import com.frostwire.jlibtorrent.SessionManager;
import com.frostwire.jlibtorrent.TorrentBuilder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J25: another device shares a file by code; the user claims the code and the file downloads from that seeder. */
@RunWith(RobolectricTestRunner.class)
public class PrivateShareClaimTest {
  @Test public void claimedCodeDownloadsFromTheSeeder() throws Exception {
    MainActivity act = AppHarness.launch().get();
    // The other device: its file, a private torrent of it, a code from the server, and its seed.
    File theirs = new File(Files.createTempDirectory("other").toFile(), "song.bin");
    byte[] data = ShareSteps.writeFile(theirs, 250 * 1024);
    // The same bencoded bytes go to the server in base64 and to the seeder.
    byte[] torrent = new TorrentBuilder().path(theirs).setPrivate(true).generate().entry().bencode();
    // TorrentInfo is built from a file, so the bytes are written out to get the v1 info hash as
    // hex.
    File tf = File.createTempFile("song", ".torrent");
    Files.write(tf.toPath(), torrent);
    JSONObject body = new JSONObject().put("info_hash", new com.frostwire.jlibtorrent.TorrentInfo(tf).infoHashV1().toHex())
        .put("name", "song.bin").put("total_size", data.length).put("expire_minutes", 1440).put("max_uses", 3)
        .put("device_code", "other-device").put("torrent", Base64.encodeToString(torrent, Base64.NO_WRAP));
    String code = Api.privateShareCreate(body).getString("code");
    SessionManager other = ShareSteps.otherDevice();
    try {
      ShareSteps.add(other, torrent, theirs.getParentFile(), ShareSteps.TRACKER);
      ShareSteps.openShare(act);
      // The code is typed with a hyphen after its fourth character, ABCDEFGH as ABCD-EFGH, so the
      // claim must accept that form.
      ShareSteps.claimInApp(act, code.substring(0, 4) + "-" + code.substring(4));
      assertTrue(AppHarness.waitFor(() -> AppHarness.find(act, I18n.tr("ps_status_joined", "song.bin")) != null, 60000));
      ShareSteps.alert(I18n.tr("ps_claim_ok_title")).getButton(AlertDialog.BUTTON_POSITIVE).performClick();   // "View downloads"
      assertTrue(AppHarness.waitFor(() -> AppHarness.find(act, "song.bin") != null, 60000));
      File mine = new File(P2P.get(act).saveDir(), "song.bin");
      assertTrue(AppHarness.waitFor(() -> {
        // A missing or partly written file throws or differs, which counts as not yet, and polling
        // goes on for up to 240 s.
        try { return Arrays.equals(data, Files.readAllBytes(mine.toPath())); } catch (Exception e) { return false; }
      }, 240000));
    } finally {
      other.stop();
    }
  }
}
