/*
 * Runs one torrent streaming check under Robolectric. It starts the stub server, binds P2PService
 * through the shadow application, adds a catalogue magnet, opens a hub stream URL for the planned
 * file and fetches its final 64 KiB. The expected bytes are the seed file read from the stub
 * server's temp folder. Task progress must still be under 0.75 once that tail has arrived.
 */
package com.lanrevan.app.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.lanrevan.app.AppHarness;
import com.lanrevan.app.data.P2P;
import com.lanrevan.app.p2p.P2PService;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J19 on its own: the hub serves a torrent file that is still downloading. Asking for its tail
 * sets piece priorities and deadlines there, so those bytes arrive long before the file is done.
 */
@RunWith(RobolectricTestRunner.class)
public class TorrentStreamTest {
  @Test public void tailRangeOfDownloadingTorrentArrivesFirst() throws Exception {
    stubserver.StubServer.startIfFree();
    Application app = RuntimeEnvironment.getApplication();
    Intent bind = new Intent(app, P2PService.class);
    AppHarness.service = Robolectric.buildService(P2PService.class).create();
    // Maps the bind intent to the built service's binder, so a bindService call with this intent
    // connects to it.
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
        new ComponentName(app, P2PService.class), AppHarness.service.get().onBind(bind));
    com.lanrevan.app.data.Session.init(app);
    P2P p2p = P2P.get(app);
    String magnet = com.lanrevan.app.data.Api.detail("c004").magnet;
    byte[] seed = Files.readAllBytes(new File(System.getProperty("java.io.tmpdir"),
        "ampel-stub-server/c004/cities-of-salt-e01.mp4").toPath());

    String[] hash = new String[1];
    // addMagnet runs on its own thread; the hash comes back through a one-element array because
    // the lambda can only capture effectively final locals.
    Thread add = new Thread(() -> {
      try { hash[0] = p2p.addMagnet(magnet, null).hash; } catch (Exception e) { throw new RuntimeException(e); }
    });
    add.start();
    assertTrue(AppHarness.waitFor(() -> !add.isAlive(), 30000));
    File planned = new File(p2p.saveDir(), "cities-of-salt-e01.mp4");
    String[] url = new String[1];
    // openTorrent is retried until it returns a URL, for up to 60 s.
    assertTrue(AppHarness.waitFor(() -> (url[0] = MediaStreamHub.get().openTorrent(p2p, hash[0], planned, "video/mp4")) != null, 60000));

    HttpURLConnection c = (HttpURLConnection) new URL(url[0]).openConnection();
    // An open-ended range from length minus 65536 to the end of the file.
    c.setRequestProperty("Range", "bytes=" + (seed.length - 65536) + "-");
    c.setReadTimeout(60000);
    assertEquals(206, c.getResponseCode());
    assertArrayEquals(Arrays.copyOfRange(seed, seed.length - 65536, seed.length), c.getInputStream().readAllBytes());
    JSONObject info = p2p.streamInfo(hash[0], planned.getAbsolutePath());
    assertEquals(seed.length, info.getLong("total"));
    // Progress under 0.75 shows the tail was fetched before most of the file was downloaded.
    assertTrue("the tail came before the rest", p2p.tasks().get(0).progress < 0.75f);
  }
}
