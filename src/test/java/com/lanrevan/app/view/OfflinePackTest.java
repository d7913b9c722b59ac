package com.lanrevan.app.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lanrevan.app.AppHarness;
import com.lanrevan.app.MainActivity;
import com.lanrevan.app.data.OfflinePack;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * J11: at start the app fetches the server's offline pack; the stub cannot sign it with the key
 * OfflinePack embeds, so the app refuses it and keeps no pack to fall back on.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflinePackTest {
  @Test public void serverPackRefusedAtStart() throws Exception {
    MainActivity act = AppHarness.launch().get();
    assertTrue(AppHarness.waitFor(() -> ShadowLog.getLogsForTag("OfflinePack").stream()
        .anyMatch(l -> l.msg.contains("The offline pack failed verification")), 60000));
    assertFalse(OfflinePack.available(act));
    assertFalse(new File(act.getFilesDir(), "offline/offline-pack.json").exists());
    assertEquals(0, act.getSharedPreferences("offline_pack", Context.MODE_PRIVATE).getInt("version", 0));
  }
}
