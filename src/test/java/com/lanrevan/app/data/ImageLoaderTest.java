/*
 * Shows that ImageLoader binds a result to the URL a view was last given. One ImageView asks first
 * for a slow URL and then for a fast one, and the late answer for the slow URL must neither run
 * its callback nor replace the bitmap. A local HttpServer serves the same small PNG for every path
 * but holds back the old path until the test releases it.
 */
package com.lanrevan.app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A recycled list row (J3 covers) keeps the image of the URL it shows now. */
@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {
  private HttpServer server;

  /**
   * Stops with no delay, so a handler still blocked on the latch does not hold up teardown.
   */
  @After public void tearDown() { if (server != null) server.stop(0); }

  @Test public void lateResultForRecycledViewIsDropped() throws Exception {
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    // A 4×4 RGB PNG is the body for both URLs.
    ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
    final byte[] body = png.toByteArray();
    final CountDownLatch release = new CountDownLatch(1);
    final CountDownLatch slowServed = new CountDownLatch(1);
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", ex -> {
      boolean slow = ex.getRequestURI().getPath().equals("/old.png");
      // Only /old.png waits, for at most 10 s, until release is counted down.
      try { if (slow) release.await(10, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
      ex.sendResponseHeaders(200, body.length);
      try (OutputStream o = ex.getResponseBody()) { o.write(body); }
      // Counted down after the body is written, so the test knows the late response has gone out.
      if (slow) slowServed.countDown();
    });
    server.setExecutor(Executors.newCachedThreadPool()); // the old request must not hold up the new one
    server.start();
    String base = "http://127.0.0.1:" + server.getAddress().getPort();

    ImageView row = new ImageView(RuntimeEnvironment.getApplication());
    AtomicBoolean oldLoaded = new AtomicBoolean();
    AtomicBoolean newLoaded = new AtomicBoolean();
    ImageLoader.load(base + "/old.png", row, () -> oldLoaded.set(true));
    ImageLoader.load(base + "/new.png", row, () -> newLoaded.set(true));
    // Runs up to 200 rounds of idle, about 6 s of waiting, while the old image is still held back.
    for (int i = 0; i < 200 && !newLoaded.get(); i++) idle();
    assertTrue(newLoaded.get());
    // The bitmap shown now is kept to compare against after the late response.
    Object shown = ((BitmapDrawable) row.getDrawable()).getBitmap();

    release.countDown();
    assertTrue(slowServed.await(10, TimeUnit.SECONDS));
    // Twenty more rounds give the old result time to reach the main looper.
    for (int i = 0; i < 20; i++) idle();
    assertFalse("late callback of the old URL ran", oldLoaded.get());
    assertNotNull(row.getDrawable());
    assertEquals(shown, ((BitmapDrawable) row.getDrawable()).getBitmap());
  }

  /**
   * Advances the main looper by 10 ms and then sleeps 20 ms, so background loads can post their
   * results.
   */
  private static void idle() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    try { Thread.sleep(20); } catch (InterruptedException ignored) { }
  }
}
