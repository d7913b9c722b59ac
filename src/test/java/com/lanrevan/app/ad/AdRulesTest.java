/*
 * Checks how AdConfig.from reads ad_config JSON under its other key names and its list form. It
 * then drives AdManager against the stub server to show that each slot keeps its own daily count
 * and minimum interval. The first test only parses. The second starts the stub with an overlay
 * file, initialises Session and waits for the config before asking for any slot, because
 * renderingSlot answers from the loaded config and from the counts kept in the app's preferences.
 */
package com.lanrevan.app.ad;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lanrevan.app.AppHarness;
import com.lanrevan.app.data.Session;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** The rules J34 rests on: reading ad_config, and a slot's interval and daily limit. */
@RunWith(RobolectricTestRunner.class)
public class AdRulesTest {
  /**
   * The JSON uses single quotes, which org.json accepts; slot "b" is switched off and "c" is a
   * bare string rather than an object.
   */
  @Test public void configReadsAlternativeNames() throws Exception {
    // "enabled" for global_enabled, "ads" for slots, img/link/interval/max_per_day for a slot.
    AdConfig c = AdConfig.from(new JSONObject("{'enabled':false,'free_speed_limit_kbps':200000,"
        + "'support_email':' help@x.example ','ads':{'a':{'img':'/a.png','link':'/go/a','interval':30,'max_per_day':2},"
        + "'b':{'image':'/b.png','available':false},'c':'not an object'}}"));
    assertFalse(c.globalEnabled);
    // No is_member key is given, so member stays null rather than false.
    assertNull(c.member);
    // An input of 200000 comes back capped at 102400.
    assertEquals(102400, c.freeSpeedLimitKbps);
    // Spaces around the support address are trimmed.
    assertEquals("help@x.example", c.supportEmail);
    AdConfig.Slot a = c.slot("a");
    assertEquals("/a.png", a.imageUrl);
    assertEquals("/go/a", a.targetUrl);
    assertEquals(30, a.intervalSec);
    assertEquals(2, a.dailyLimit);
    assertTrue(a.usable());
    // With available:false the slot is still parsed, but it is not usable.
    assertFalse(c.slot("b").usable());
    // A slot entry that is not an object yields no slot at all.
    assertNull(c.slot("c"));

    // global_enabled wins over enabled; the array form keys by id, slot or position.
    AdConfig d = AdConfig.from(new JSONObject("{'global_enabled':true,'enabled':false,'is_member':true,"
        + "'free_speed_limit_kbps':-5,'slots':[{'position':'p','imageUrl':'/p.png','targetUrl':'/go/p','interval_sec':-3},"
        + "{'slot':' q ','enabled':false,'image_url':'/q.png'},{'id':' ','image_url':'/r.png'}]}"));
    assertTrue(d.globalEnabled);
    assertTrue(d.member);
    // A negative limit is stored as -1, whatever its value.
    assertEquals(-1, d.freeSpeedLimitKbps);
    // The third entry's id is blank, so it gets no key and is dropped; " q " is trimmed to "q".
    assertEquals(new HashSet<>(Arrays.asList("p", "q")), d.slots.keySet());
    assertEquals("/go/p", d.slot("p").targetUrl);
    // A negative interval_sec is read as 0.
    assertEquals(0, d.slot("p").intervalSec);
    assertTrue(d.slot("p").usable());
    // The slot's own enabled:false makes it unusable even though global_enabled is true.
    assertFalse(d.slot("q").usable());
  }

  @Test public void slotKeepsItsIntervalAndDailyLimit() throws Exception {
    // The stub's ads, with a 1 s interval on the Home banner (the splash allows 3 a day).
    JSONObject ads = new JSONObject(new String(Files.readAllBytes(Paths.get(StubServer.DEFAULT_DATA)), UTF_8))
        .getJSONObject("ads");
    // A 1 s interval lets the test see the banner held back and then free again within a short
    // wait.
    ads.getJSONObject("slots").getJSONObject("home_banner").put("interval_sec", 1);
    File overlay = File.createTempFile("ads", ".json");
    overlay.deleteOnExit();
    Files.write(overlay.toPath(), new JSONObject().put("ads", ads).toString().getBytes(UTF_8));
    StubServer.startIfFree();
    // The overlay is given after the default data, so the stub serves the changed ads object.
    StubServer.useData(StubServer.DEFAULT_DATA, overlay.getPath());
    Context ctx = RuntimeEnvironment.getApplication();
    Session.init(ctx);
    // Waits up to 30 s for the config; slot checks made before it loads would not reflect the
    // stub's rules.
    assertNotNull(AdManager.awaitConfig(ctx, 30000));

    // Three render-and-record rounds use up the splash's daily allowance.
    for (int i = 0; i < 3; i++) {
      assertNotNull(AdManager.renderingSlot(ctx, AdConfig.SLOT_SPLASH));
      AdManager.recordImpression(ctx, AdConfig.SLOT_SPLASH);
    }
    assertNull(AdManager.renderingSlot(ctx, AdConfig.SLOT_SPLASH));
    // Counts are kept per slot, so the detail-bottom slot still renders after the splash is used
    // up.
    assertNotNull(AdManager.renderingSlot(ctx, AdConfig.SLOT_DETAIL_BOTTOM));
    // A count from another day does not hold the slot back.
    ctx.getSharedPreferences("lanrevan", Context.MODE_PRIVATE).edit().putString("ad_day_splash", "2000-01-01").apply();
    // Once the stored day for the splash count is moved to an old date, the slot renders again, so
    // a count only binds on its own day.
    assertNotNull(AdManager.renderingSlot(ctx, AdConfig.SLOT_SPLASH));

    AdManager.recordImpression(ctx, AdConfig.SLOT_HOME_BANNER);
    // Right after an impression, the banner is held back by its interval.
    assertNull(AdManager.renderingSlot(ctx, AdConfig.SLOT_HOME_BANNER));
    // Within 5 s the 1 s interval has passed and the banner renders again.
    assertTrue(AppHarness.waitFor(() -> AdManager.renderingSlot(ctx, AdConfig.SLOT_HOME_BANNER) != null, 5000));
  }
}
