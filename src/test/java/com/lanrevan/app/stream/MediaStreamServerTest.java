/*
 * Checks a loopback HTTP server that serves registered StreamSource objects by URL, and an MP4
 * probe that reports whether the mdat box comes before moov. Each test registers a source with the
 * server, fetches ranges through the get and body helpers, and compares the answer with slices of
 * the random data array. The After hook closes the server after every test. Growing and mem are
 * in-memory sources: Growing hands out bytes only up to a mark another thread raises, and mem
 * joins headers built by box into one buffer.
 */
package com.lanrevan.app.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The loopback stream server behind J18/J19, and the MP4 probe that warns of a tail index. */
public class MediaStreamServerTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private final MediaStreamServer server;
  /**
   * Filled from Random(7), so the bytes are the same on every run; JUnit builds a new instance,
   * and so a new server, for each test method.
   */
  private final byte[] data = new byte[200_000];

  public MediaStreamServerTest() throws IOException {
    server = new MediaStreamServer();
    new Random(7).nextBytes(data);
  }

  @After public void close() { server.close(); }

  @Test public void fileRangesGive206WithTheRightBytesAnd416PastTheEnd() throws Exception {
    File f = tmp.newFile("v.mp4");
    try (FileOutputStream o = new FileOutputStream(f)) { o.write(data); }
    String url = server.register(new FileStreamSource(f, "video/mp4"));
    assertTrue(url.startsWith("http://127.0.0.1:"));

    HttpURLConnection c = get(url, "bytes=1000-1999");
    assertEquals(206, c.getResponseCode());
    // Content-Range ends are inclusive: 1000-1999 is 1000 bytes, which is exactly
    // copyOfRange(data, 1000, 2000).
    assertEquals("bytes 1000-1999/200000", c.getHeaderField("Content-Range"));
    assertArrayEquals(Arrays.copyOfRange(data, 1000, 2000), body(c));

    // A suffix range: the last 500 bytes, offsets 199500 to 199999.
    c = get(url, "bytes=-500");
    assertEquals(206, c.getResponseCode());
    assertArrayEquals(Arrays.copyOfRange(data, 199_500, 200_000), body(c));

    c = get(url, null);
    assertEquals(200, c.getResponseCode());
    assertArrayEquals(data, body(c));

    // The start 200000 equals the length, so it is one past the last byte and the server must
    // answer 416.
    c = get(url, "bytes=200000-");
    assertEquals(416, c.getResponseCode());
    // Swaps the trailing 32 hex characters of the URL for a token that was never registered and
    // expects 404.
    assertEquals(404, get(url.replaceAll("[0-9a-f]{32}$", "00000000000000000000000000000000"), null).getResponseCode());
  }

  /** A torrent source still downloading: the range waits for its bytes, then serves them in order. */
  @Test public void rangeOfAStillDownloadingSourceWaitsForItsBytes() throws Exception {
    Growing src = new Growing();
    String url = server.register(src);
    // Raises the mark to 120000 after about 600 ms and to the full length after another 600 ms.
    // The requested range ends at 149999, so it can only finish after the second step.
    new Thread(() -> {
      try { Thread.sleep(600); } catch (InterruptedException ignored) { }
      src.have = 120_000;
      try { Thread.sleep(600); } catch (InterruptedException ignored) { }
      src.have = data.length;
    }).start();
    HttpURLConnection c = get(url, "bytes=100000-149999");
    assertEquals(206, c.getResponseCode());
    assertArrayEquals(Arrays.copyOfRange(data, 100_000, 150_000), body(c));
    // Growing sets announced only in onRangeRequest, so this shows the server passed the range
    // start, 100000, to the source.
    assertEquals("the range was announced before waiting", 100_000, src.announced);
  }

  @Test public void mp4ProbeSeesMdatBeforeMoov() throws Exception {
    // The first layout has mdat before moov and gives true; the second has moov first and gives
    // false.
    assertTrue(Mp4Probe.isMoovAtTail(mem(box("ftyp", 24), box("free", 8), box("mdat", 100), box("moov", 40))));
    assertFalse(Mp4Probe.isMoovAtTail(mem(box("ftyp", 24), box("moov", 40), box("mdat", 100))));
    // A 64-bit mdat size (size field 1) still counts; a size under 8 is malformed.
    byte[] large = box("mdat", 1);
    // The size field is 1, meaning a 64-bit size follows in bytes 8 to 15. Its last byte is set to
    // 16, so the box claims exactly the 16 bytes it has.
    large = Arrays.copyOf(large, 16);
    large[15] = 16;
    assertTrue(Mp4Probe.isMoovAtTail(mem(box("ftyp", 16), large)));
    // The ftyp header claims 4 bytes, under the 8-byte header minimum, so the probe gives false
    // even though mdat follows.
    assertFalse(Mp4Probe.isMoovAtTail(mem(box("ftyp", 4), box("mdat", 8))));
  }

  private final class Growing implements StreamSource {
    volatile int have;
    volatile long announced = -1;
    public long length() { return data.length; }
    public int read(long off, byte[] out, int o, int size) {
      // When off is at or past have, n is zero or negative and read returns 0, meaning no bytes
      // yet, not end of data.
      int n = (int) Math.min(size, have - off);
      if (n <= 0) return 0;
      System.arraycopy(data, (int) off, out, o, n);
      return n;
    }
    public String fileName() { return "v.mp4"; }
    public String mimeType() { return "video/mp4"; }
    public boolean isStreaming() { return true; }
    public void onRangeRequest(long offset, long length) { announced = offset; }
    public void close() { }
  }

  private static byte[] box(String type, int size) {
    // The array is at least 8 bytes, so the header always fits even when the written size is
    // smaller. The size goes big-endian into bytes 0 to 3 and the four type characters into bytes
    // 4 to 7.
    byte[] b = new byte[Math.max(size, 8)];
    b[0] = (byte) (size >>> 24); b[1] = (byte) (size >>> 16); b[2] = (byte) (size >>> 8); b[3] = (byte) size;
    for (int i = 0; i < 4; i++) b[4 + i] = (byte) type.charAt(i);
    return b;
  }

  private static StreamSource mem(byte[]... boxes) {
    ByteArrayOutputStream all = new ByteArrayOutputStream();
    for (byte[] b : boxes) all.write(b, 0, b.length);
    byte[] d = all.toByteArray();
    return new StreamSource() {
      public long length() { return d.length; }
      public int read(long off, byte[] out, int o, int size) {
        int n = (int) Math.min(size, d.length - off);
        // Past the end this source returns -1, unlike Growing, which returns 0 while it waits.
        if (n <= 0) return -1;
        System.arraycopy(d, (int) off, out, o, n);
        return n;
      }
      public String fileName() { return "m.mp4"; }
      public String mimeType() { return "video/mp4"; }
      public void close() { }
    };
  }

  static HttpURLConnection get(String url, String range) throws IOException {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    if (range != null) c.setRequestProperty("Range", range);
    // A 30 s read timeout turns a server that never answers into a failed test rather than a hang.
    c.setReadTimeout(30000);
    return c;
  }

  static byte[] body(HttpURLConnection c) throws IOException {
    try (InputStream in = c.getInputStream()) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      int n;
      while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
      return out.toByteArray();
    }
  }
}
