/*
 * Tests rules in P2PEngine and ExportPolicy: reading a magnet's info hash and display name, and
 * deciding when an export must stay private. A real torrent, built with jlibtorrent over files
 * already on disk, is then used to check which file streamInfo picks and how a failed export waits
 * before it is retried. The long test drives a real engine through close, retry and addTorrent.
 * Downloads and exports run off the test thread, so it polls the engine's task list.
 */
package com.lanrevan.app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.MediaStore;

import com.frostwire.jlibtorrent.TorrentBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules the download jobs rest on: magnet hashes, which file a stream means, export policy and backoff. */
@RunWith(RobolectricTestRunner.class)
public class P2PEngineRulesTest {
  private final Context ctx = RuntimeEnvironment.getApplication();

  @Test public void btihFromHexAndBase32() {
    String hex = "1f8b6a6de01a4ba39c1d8e3e5b3c2e0a9f5d7c11";
    // The same 20 bytes in base32 (RFC 4648, no padding).
    String b32 = "D6FWU3PADJF2HHA5RY7FWPBOBKPV27AR";
    // Hex hashes come back in lowercase. The hash is found wherever xt sits among the parameters,
    // even before a trailing fragment.
    assertEquals(hex, P2PEngine.btih("magnet:?xt=urn:btih:" + hex.toUpperCase() + "&dn=a"));
    assertEquals(hex, P2PEngine.btih("magnet:?dn=a&xt=urn:btih:" + b32.toLowerCase() + "#x"));
    assertEquals(hex, P2P.btih("magnet:?xt=urn:btih:" + b32));
    // A hash that is neither 40 hex nor 32 base32 characters gives the empty string; "abc" is
    // three characters long.
    assertEquals("", P2PEngine.btih("magnet:?xt=urn:btih:abc"));
    // '1' is outside the base32 alphabet (A to Z and 2 to 7), so one bad character voids the whole
    // hash.
    assertEquals("", P2PEngine.btih("magnet:?xt=urn:btih:" + b32.replace('D', '1')));
    assertEquals("", P2PEngine.btih("magnet:?dn=none"));
    // dn turns both '+' and %20 into spaces and stops at the next '&'.
    assertEquals("Paper Boats S1", P2PEngine.dn("magnet:?xt=urn:btih:" + hex + "&dn=Paper+Boats%20S1&tr=x"));
  }

  @Test public void exportStaysPrivateWhenSeedingSeedOrPinned() {
    // The arguments are whether the task is seeding, the task kind and whether it is pinned. Only
    // the case with none of these may be exported publicly.
    assertFalse(ExportPolicy.keepPrivate(false, "magnet", false));
    assertTrue("seeding after finish", ExportPolicy.keepPrivate(true, "magnet", false));
    assertTrue("seed task", ExportPolicy.keepPrivate(false, "seed", false));
    assertTrue("pinned by a private share", ExportPolicy.keepPrivate(false, "torrent", true));
  }

  /** A finished torrent whose export fails waits out its backoff; the stream picks the right file. */
  @Test public void failedExportBacksOffAndStreamFileIsLocated() throws Exception {
    // The album's files are written before the torrent is built, so the torrent describes data
    // that is already present on disk.
    File base = PublicStorage.downloadBase(ctx);
    File dir = new File(base, "Album");
    // The sizes are 40 000 and 300 000 bytes, so the MP4 is the largest file, and the text file
    // sits in a subfolder.
    File small = write(new File(dir, "a-intro.mkv"), 40_000);
    File large = write(new File(dir, "b-main.mp4"), 300_000);
    write(new File(dir, "notes/c.txt"), 1_000);
    File torrent = new File(ctx.getCacheDir(), "album.torrent");
    try (FileOutputStream o = new FileOutputStream(torrent)) {
      // Builds a v1-only torrent from the folder and writes its bencoded bytes into the cache dir.
      o.write(new TorrentBuilder().path(dir).flags(TorrentBuilder.V1_ONLY).generate().entry().bencode());
    }
    P2PEngine engine = new P2PEngine(ctx);
    try {
      // A closed engine that is retried runs whole again: its refresh loop and its exports.
      engine.close();
      assertTrue(engine.retry());
      P2PTask t = engine.addTorrent(torrent, null);
      // No MediaStore provider is registered yet, so the export of the finished task ends in
      // "failed". The poll allows up to 60 s.
      assertTrue(waitFor(() -> "failed".equals(task(engine).exportState), 60000));
      assertTrue(task(engine).finished);
      assertFalse(task(engine).exportError.isEmpty());

      // A path hint that matches a file in the torrent is honoured even though that file is the
      // smaller one.
      JSONObject hinted = engine.streamInfo(t.hash, small.getAbsolutePath());
      assertEquals(small.getAbsolutePath(), hinted.getString("file_path"));
      JSONObject fallback = engine.streamInfo(t.hash, "/elsewhere/x.mp4");
      assertEquals("no match: the largest file", large.getAbsolutePath(), fallback.getString("file_path"));
      assertEquals(300_000L, fallback.getLong("total"));

      // MediaStore is back, but the failed export is not retried inside its 30 s backoff.
      Robolectric.setupContentProvider(MediaStoreExportTest.FakeMediaStore.class, MediaStore.AUTHORITY);
      // Polling for 4 s, well inside the 30 s backoff, must never see the state leave "failed".
      assertFalse(waitFor(() -> !"failed".equals(task(engine).exportState), 4000));
      // The failed export leaves the source file where it was.
      assertTrue(large.isFile());
    } finally {
      engine.close();
    }
  }

  /**
   * Only one torrent was added, so index 0 is its task.
   */
  private static P2PTask task(P2PEngine e) { return e.tasks().get(0); }

  /**
   * Polls every 100 ms until the condition holds. It returns false after the deadline instead of
   * failing the test itself.
   */
  private static boolean waitFor(BooleanSupplier c, long ms) throws InterruptedException {
    long end = System.currentTimeMillis() + ms;
    while (!c.getAsBoolean()) {
      if (System.currentTimeMillis() > end) return false;
      Thread.sleep(100);
    }
    return true;
  }

  private static File write(File f, int size) throws Exception {
    f.getParentFile().mkdirs();
    byte[] b = new byte[size];
    // Seeding Random with the size makes each file's bytes the same on every run.
    new java.util.Random(size).nextBytes(b);
    try (FileOutputStream o = new FileOutputStream(f)) { o.write(b); }
    return f;
  }
}
