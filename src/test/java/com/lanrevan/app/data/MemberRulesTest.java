/*
 * Covers the member rules without the UI. Credential.verify must refuse tokens that are signed
 * with another key or are malformed. MemberInfo.from must fill defaults from partial JSON. Session
 * must give the right effective speed limit for free, expired and forged states and keep the
 * 72-hour offline grace. The token helper builds tokens in the v1 shape, so only the signing key
 * differs.
 */
package com.lanrevan.app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** The rules the member jobs rest on: the credential check, MemberInfo's defaults, speed and grace. */
@RunWith(RobolectricTestRunner.class)
public class MemberRulesTest {
  /**
   * URL-safe Base64 with no padding or line breaks, used for both token parts.
   */
  private static final int B64 = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
  private static final long HOUR = 3600_000L;

  /** A v1 token over these claims, signed with a key that is not the app's. */
  private static String foreignToken(JSONObject claims) throws Exception {
    // The body is the Base64 of the claims' JSON text.
    String body = Base64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8), B64);
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec("some-other-key".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
    // The signature is an HMAC-SHA256 over the body's ASCII bytes, which gives v1.body.signature.
    return "v1." + body + "." + Base64.encodeToString(mac.doFinal(body.getBytes(StandardCharsets.US_ASCII)), B64);
  }

  /**
   * Claims that would grant everything if trusted: an expiry far ahead and a speed limit of 0.
   */
  private static JSONObject claims(String device) throws Exception {
    return new JSONObject().put("device_code", device).put("nonce", "n1")
        .put("expire_at", "2099-01-01 00:00:00").put("speed_limit", 0);
  }

  @Test public void credentialSignedWithAnotherKeyIsRefused() throws Exception {
    String token = foreignToken(claims("dev-1"));
    assertNull(Credential.verify(token, "dev-1"));
    // A null device code must not skip the signature check.
    assertNull("no device binding does not help", Credential.verify(token, null));
    String[] p = token.split("\\.");
    assertNull("signature dropped", Credential.verify("v1." + p[1] + ".", "dev-1"));
    assertNull("another version", Credential.verify("v2." + p[1] + "." + p[2], "dev-1"));
    // A fourth dot-separated part makes the token malformed.
    assertNull(Credential.verify(token + ".x", "dev-1"));
    assertNull(Credential.verify(null, "dev-1"));
  }

  @Test public void memberInfoDefaults() throws Exception {
    // A null object gives a locked, inactive guest at the free rate of 262144 B/s.
    Models.MemberInfo guest = Models.MemberInfo.from(null);
    assertEquals("guest", guest.status);
    assertTrue(guest.locked);
    assertFalse(guest.active);
    assertEquals(262144, guest.speedLimit);

    Models.MemberInfo bare = Models.MemberInfo.from(new JSONObject().put("status", "member_active"));
    assertTrue("active follows status", bare.active);
    assertFalse("locked follows active", bare.locked);
    // An active member gets 0, which means no limit.
    assertEquals("speed follows active", 0, bare.speedLimit);
    assertFalse("no entitlements object, no entitlements", bare.noAds);
    Models.MemberInfo ent = Models.MemberInfo.from(new JSONObject().put("status", "member_active")
        .put("entitlements", new JSONObject()));
    // With an empty entitlements object, each flag defaults to the member's active state.
    assertTrue("flags default to active inside the object", ent.noAds && ent.unlimitedTasks);

    Models.MemberInfo free = Models.MemberInfo.from(new JSONObject().put("status", "free")
        .put("today", new JSONObject().put("downloads_used", 7).put("downloads_limit", 5))
        .put("tasks_quota", new JSONObject().put("used", 1).put("limit", 3)).put("tier", "cold"));
    assertFalse(free.active);
    assertTrue(free.locked);
    assertEquals(262144, free.speedLimit);
    // 7 used of a limit of 5 would give -2, which is floored to 0.
    assertEquals("remaining derived, floored at 0", 0, free.downloadsRemaining);
    // 3 - 1 = 2, taken from tasks_quota.
    assertEquals("tasks_quota read when tasks is absent", 2, free.tasksRemaining);
    assertEquals("cold", free.tier);
    assertEquals(100, free.tierRatio);
  }

  @Test public void freeSpeedLimitAndOfflineGrace() throws Exception {
    Context ctx = RuntimeEnvironment.getApplication();
    Session.init(ctx);
    SharedPreferences sp = ctx.getSharedPreferences("lanrevan", Context.MODE_PRIVATE);

    // Unsynced, synced free and expired member all get the free limit (KB/s -> B/s, clamped).
    Session.setFreeSpeedLimitKbps(256);
    // 256 KB/s becomes 256 × 1024 = 262144 B/s.
    assertEquals(256 * 1024, Session.effectiveSpeedLimit());
    Session.updateMember(Models.MemberInfo.from(new JSONObject().put("status", "free").put("active", false)));
    assertEquals(256 * 1024, Session.effectiveSpeedLimit());
    Session.updateMember(Models.MemberInfo.from(new JSONObject().put("status", "member_active")
        .put("expire_at", "2001-01-01 00:00:00")));
    // An expiry in the past makes the server state inactive, despite the status member_active.
    assertFalse(Session.serverMemberActive());
    assertEquals("an expired membership lifts nothing", 256 * 1024, Session.effectiveSpeedLimit());
    Session.updateMember(Models.MemberInfo.from(new JSONObject().put("status", "free")));
    Session.setFreeSpeedLimitKbps(500_000);
    // 500000 KB/s is capped at 100 MiB/s, which is 104857600 B/s.
    assertEquals(100 * 1024 * 1024, Session.effectiveSpeedLimit());
    Session.setFreeSpeedLimitKbps(-3);
    // A negative value counts as no limit.
    assertEquals("0 = no limit", 0, Session.effectiveSpeedLimit());
    Session.setFreeSpeedLimitKbps(256);

    // A credential signed with another key is never accepted, whatever it claims.
    Session.setCredential(foreignToken(claims(Session.deviceCode())));
    // The token carries this device's own code, yet no claims are read from it.
    assertNull(Session.claims());
    assertFalse(Session.credentialValid());
    assertFalse(Session.memberActiveNow());
    assertEquals(256 * 1024, Session.effectiveSpeedLimit());

    // Grace: 72 h after the last server contact, by elapsed time first, then by the wall clock.
    sp.edit().remove("last_ok_wall").remove("last_ok_elapsed").commit();
    // With both timestamps removed, there is no last contact to measure from.
    assertFalse("never in touch, no grace", Session.inGrace());
    Session.markServerOk();
    sp.edit().putLong("last_ok_wall", System.currentTimeMillis() - 100 * HOUR).commit();
    // The wall record says 100 h, but the elapsed record just set by markServerOk is fresh.
    assertTrue("elapsed time wins while it passes", Session.inGrace());
    ShadowSystemClock.advanceBy(Duration.ofHours(73));
    // 73 h of elapsed time passes the 72 h bound.
    assertFalse(Session.inGrace());
    sp.edit().putLong("last_ok_wall", System.currentTimeMillis() - 71 * HOUR).commit();
    // A wall record 71 h back puts the session in grace again.
    assertTrue("wall clock within 72 h", Session.inGrace());
  }
}
