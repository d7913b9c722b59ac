/*
 * Checks two offline rules with Robolectric. First, an offline pack under files/offline that
 * OfflinePack cannot verify must be deleted and its stored version reset to 0. Second,
 * OfflineQuota hands out offline download slots, queues them and settles them against the stub
 * server. The quota test is one ordered flow: the offline_quota preferences, the per-session
 * counter and the pending queue carry over between its steps. reconcileAsync is awaited by polling
 * pendingCount.
 */
package com.lanrevan.app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.lanrevan.app.AppHarness;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** J11's rules: a pack not signed with OfflinePack's key is discarded; OfflineQuota's local quota. */
@RunWith(RobolectricTestRunner.class)
public class OfflineRulesTest {
  private final Context ctx = RuntimeEnvironment.getApplication();

  /**
   * Builds the stored pack envelope: format 1, the algorithm label, and the payload and signature
   * as Base64 with no line breaks.
   */
  private static String envelope(String alg, byte[] payload, byte[] sig) throws Exception {
    return new JSONObject().put("format", 1).put("alg", alg)
        .put("payload", Base64.encodeToString(payload, Base64.NO_WRAP))
        .put("sig", Base64.encodeToString(sig, Base64.NO_WRAP)).toString();
  }

  @Test public void packSignedWithAnotherKeyIsDiscarded() throws Exception {
    // The payload is well formed, with a version, expiry fields and one item whose magnet carries
    // a 40-character hex hash, so only the signature can make load refuse it.
    byte[] payload = new JSONObject().put("version", 3).put("generated_at", "2020-01-01 00:00:00")
        .put("expires_at", "2099-01-01 00:00:00").put("items", new JSONArray().put(new JSONObject()
            .put("id", "a").put("title", "A").put("magnet", "magnet:?xt=urn:btih:" + "ab".repeat(20))))
        .toString().getBytes(StandardCharsets.UTF_8);
    KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
    g.initialize(2048);
    // This freshly generated key pair cannot be OfflinePack's key, so the signature is valid RSA
    // but comes from the wrong signer.
    KeyPair other = g.generateKeyPair();
    Signature s = Signature.getInstance("SHA256withRSA");
    s.initSign(other.getPrivate());
    s.update(payload);
    byte[] sig = s.sign();
    File pack = new File(ctx.getFilesDir(), "offline/offline-pack.json");
    // Two bodies are tried: the correct RSA-SHA256 label with the foreign signature, and the same
    // signature under the label "none". Both must be discarded.
    for (String body : new String[]{envelope("RSA-SHA256", payload, sig), envelope("none", payload, sig)}) {
      // The directory and file are recreated on each round because load deleted them in the round
      // before.
      pack.getParentFile().mkdirs();
      Files.write(pack.toPath(), body.getBytes(StandardCharsets.UTF_8));
      // Seeds a stored version of 3 so the test can see that the discard resets it to 0.
      ctx.getSharedPreferences("offline_pack", Context.MODE_PRIVATE).edit().putInt("version", 3).commit();
      assertNull(OfflinePack.load(ctx));
      assertFalse("discarded", pack.exists());
      assertEquals(0, ctx.getSharedPreferences("offline_pack", Context.MODE_PRIVATE).getInt("version", 0));
      assertNull(OfflinePack.find(ctx, "a"));
    }
  }

  private static Models.ContentItem item(String id) {
    Models.ContentItem it = new Models.ContentItem();
    it.id = id;
    it.title = "Item " + id;
    // Repeats the id and cuts it to 40 characters, so "a" gives forty 'a's and each item gets a
    // hash of the right length.
    it.magnet = "magnet:?xt=urn:btih:" + id.repeat(40).substring(0, 40);
    return it;
  }

  @Test public void localQuotaThenReconcile() throws Exception {
    // The reconcile steps below talk to the stub server, and Session.init sets up the member whose
    // downloadsRemaining reconcile updates.
    StubServer.startIfFree();
    Session.init(ctx);
    SharedPreferences sp = ctx.getSharedPreferences("offline_quota", Context.MODE_PRIVATE);
    // Never synced, nothing cached: two offline downloads, one per item while it waits.
    String a = OfflineQuota.tryConsume(ctx, item("a"));
    assertNotNull(a);
    // While "a" waits to sync, asking for it again is refused with a toast and uses no second
    // slot.
    assertNull(OfflineQuota.tryConsume(ctx, item("a")));
    assertEquals("This item is already waiting to sync", ShadowToast.getTextOfLatestToast());
    assertNotNull(OfflineQuota.tryConsume(ctx, item("b")));
    assertNull(OfflineQuota.tryConsume(ctx, item("c")));
    assertEquals("No downloads left today", ShadowToast.getTextOfLatestToast());
    // With more left by the last count, the session cap of two still holds.
    sp.edit().putInt("cached_remaining", 9).commit();
    // Even with 9 cached as remaining, the session cap of two still refuses "c".
    assertNull(OfflineQuota.tryConsume(ctx, item("c")));
    assertEquals("Offline, you can add up to 2 downloads. Reconnect to add more.", ShadowToast.getTextOfLatestToast());
    // resetSession lifts only the session cap. "a" and "b" stay queued, so after "c" is added the
    // pending count is 3.
    OfflineQuota.resetSession();
    String c = OfflineQuota.tryConsume(ctx, item("c"));
    // Passes the token returned by tryConsume together with a 40-character hash for that entry.
    OfflineQuota.commit(ctx, c, "CCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCC");
    assertEquals(3, OfflineQuota.pendingCount(ctx));

    // The server counts them against today's 5: all fit; the queue empties, the count is kept.
    OfflineQuota.reconcileAsync(ctx);
    assertTrue(AppHarness.waitFor(() -> OfflineQuota.pendingCount(ctx) == 0, 30000));
    // Today's 5 minus the 3 reconciled leaves 2, both in the cached count and on the session
    // member.
    assertEquals(2, sp.getInt("cached_remaining", -1));
    assertEquals(2, Session.member().downloadsRemaining);

    // Three more offline (the server only allows two): the third is marked over quota.
    sp.edit().putInt("cached_remaining", 9).commit();
    OfflineQuota.resetSession();
    OfflineQuota.tryConsume(ctx, item("d"));
    OfflineQuota.tryConsume(ctx, item("e"));
    // A second reset lets "f" past the two-per-session cap, which gives three pending downloads
    // against the server's two.
    OfflineQuota.resetSession();
    String f = OfflineQuota.tryConsume(ctx, item("f"));
    OfflineQuota.commit(ctx, f, "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF");
    OfflineQuota.reconcileAsync(ctx);
    assertTrue(AppHarness.waitFor(() -> OfflineQuota.pendingCount(ctx) == 0, 30000));
    // Both remaining downloads are used up, so the cached count drops to 0.
    assertEquals(0, sp.getInt("cached_remaining", -1));
    int over = 0;
    // "f" is looked up by forty 'f' characters, the hash in the magnet that item("f") built. "d"
    // and "e", which were never committed, are looked up by their ids.
    for (String id : new String[]{"d", "e", "ffffffffffffffffffffffffffffffffffffffff"}) {
      if (OfflineQuota.noteFor(ctx, id).equals("Over quota")) over++;
    }
    assertEquals(1, over);
    // The toast is posted when reconcile finishes, so the test polls for it instead of reading it
    // at once.
    assertTrue(AppHarness.waitFor(() -> "1 offline downloads went over your quota".equals(ShadowToast.getTextOfLatestToast()), 5000));
  }
}
