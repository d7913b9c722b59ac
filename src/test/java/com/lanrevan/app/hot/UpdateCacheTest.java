package com.lanrevan.app.hot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;

import com.lanrevan.app.AppHarness;
import com.lanrevan.app.MainActivity;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The forced-update decision from the cached version answer when the server cannot be reached,
 * and ApkUpdater taking one flow although both checkers (start and resume) start it.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCacheTest {
  @Test public void serverDownForcesFromCacheWithOneUpdateFlow() throws Exception {
    // 127.0.0.1:8000 held by a dead backend that closes every connection unanswered: no stub server.
    try (ServerSocket hold = new ServerSocket()) {
      // Address reuse lets the bind succeed while earlier connections on the port are still
      // closing.
      hold.setReuseAddress(true);
      hold.bind(new InetSocketAddress("127.0.0.1", 8000));
      Thread dead = new Thread(() -> {
        // Each connection is closed at once. When try-with-resources closes the listening socket,
        // accept throws and the thread returns.
        while (true) try { hold.accept().close(); } catch (Exception closed) { return; }
      });
      // A daemon thread cannot keep the JVM alive after the test.
      dead.setDaemon(true);
      dead.start();
      JSONObject cached = new JSONObject().put("version_code", 27).put("version_name", "1.9.1")
          .put("min_supported_version_code", 27).put("changelog", "")
          .put("url", "http://127.0.0.1:8000/files/ampel-1.9.1.apk").put("size", 262144)
          .put("sha256", "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef");
      RuntimeEnvironment.getApplication().getSharedPreferences("lanrevan", Context.MODE_PRIVATE)
          .edit().putString("update_info", cached.toString()).commit();
      MainActivity act = AppHarness.launch().get();
      assertTrue("forced update from cache",
          AppHarness.waitFor(() -> AppHarness.find(act, "Update required") != null, 60000));
      assertTrue(AppHarness.waitFor(() -> risk() == 1, 30000));
      // Two extra seconds give a second flow time to appear, if one were started, before the count
      // is checked again.
      AppHarness.idle(2000);
      assertEquals("one update flow for two starts", 1, risk());
    }
  }

  private static int risk() {
    int n = 0;
    // text returns "" for dialogs that are no longer showing, so only open warnings are counted.
    for (Dialog d : ShadowDialog.getShownDialogs()) if (UpdateCheckTest.text(d).contains("Unencrypted download")) n++;
    return n;
  }
}
