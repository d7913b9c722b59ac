/*
 * Serves a hot patch from a local HTTPS host and checks that the app downloads it and then refuses
 * it. A PKCS12 key made by keytool both serves TLS and is trusted through the default socket
 * factory, so HttpsURLConnection accepts 127.0.0.1. The stub server's version answer is overlaid
 * with a hotfix entry that points at this host. When the signature is requested, the host's
 * handler records whether the dex already lies complete in hotfix_dl. The test then waits for the
 * refusal in the log and checks that no patch version was applied or stored.
 */
package com.lanrevan.app.hot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lanrevan.app.AppHarness;
import com.lanrevan.app.MainActivity;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubserver.StubServer;

/**
 * J33: a hot patch offered by the version answer is fetched over HTTPS (a patch host on
 * 127.0.0.1 whose certificate this JVM trusts), the dex is still there when its signature has been
 * fetched, and Hot.install refuses it: the patch is signed by another key than the release one,
 * and the APK here is not release-signed. No patch is applied; the tabs stay built in.
 */
@RunWith(RobolectricTestRunner.class)
public class HotPatchTest {
  @Test public void patchDownloadsOverHttpsAndIsRefused() throws Exception {
    File dir = Files.createTempDirectory("hotpatch").toFile();
    File ks = new File(dir, "host.p12");
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
        "-keystore", ks.getPath(), "-storetype", "PKCS12", "-storepass", "secret1", "-alias", "host",
        "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
        "-validity", "2").redirectErrorStream(true).start();
    // If keytool exits with a non-zero code, its combined output becomes the failure message.
    assertEquals(new String(p.getInputStream().readAllBytes()), 0, p.waitFor());
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(ks)) { store.load(in, "secret1".toCharArray()); }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(store, "secret1".toCharArray());
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    // The same keystore acts as the trust store, so the self-signed certificate is trusted.
    tmf.init(store);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
    // Sets the process-wide default, which makes the app's HTTPS requests in this JVM trust the
    // patch host.
    HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

    // The bytes start like a dex header; the test only needs a fixed length and hash.
    byte[] dex = "dex\n035\0 PatchModule v5".getBytes(StandardCharsets.UTF_8);
    KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
    g.initialize(2048);
    KeyPair other = g.generateKeyPair();
    File dexFile = new File(dir, "patch.dex");
    Files.write(dexFile.toPath(), dex);
    // The dex is signed with a fresh key rather than the release key, so Hot.install has grounds
    // to refuse it.
    byte[] sig = PatchRulesTest.sign(other, dexFile);

    File dl = new File(RuntimeEnvironment.getApplication().getFilesDir(), "hotfix_dl/patch-5.dex");
    AtomicReference<Boolean> dexKeptAtSig = new AtomicReference<>();
    // Port 0 lets the system pick a free port, which is read back below.
    HttpsServer host = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 8);
    host.setHttpsConfigurator(new HttpsConfigurator(tls));
    host.createContext("/", ex -> {
      // Paths ending in .sig get the signature; every other path gets the dex.
      boolean isSig = ex.getRequestURI().getPath().endsWith(".sig");
      // Set only when the signature is requested: it records whether the dex file is already fully
      // written at that moment, checked by matching its length.
      if (isSig) dexKeptAtSig.set(dl.isFile() && dl.length() == dex.length);
      byte[] body = isSig ? sig : dex;
      ex.sendResponseHeaders(200, body.length);
      try (OutputStream o = ex.getResponseBody()) { o.write(body); }
    });
    host.start();
    try {
      String base = "https://127.0.0.1:" + host.getAddress().getPort();
      // The app is version 26 inside the hotfix range of 20 to 26, and the sha256 and size match
      // the served dex. So only the signature can stop the install.
      JSONObject version = new JSONObject().put("version_code", 26).put("version_name", "1.9.0")
          .put("changelog", "").put("force", false).put("min_supported_version_code", 0)
          .put("hotfix", new JSONObject().put("enabled", true).put("version", 5)
              .put("min_version", 20).put("max_version", 26)
              .put("url", base + "/patch.dex").put("sig_url", base + "/patch.dex.sig")
              .put("sha256", PatchVerifier.sha256Hex(dex)).put("size", dex.length));
      File overlay = new File(dir, "data-hotfix.json");
      // Wraps the version answer under "version" in a file that is given to the stub server as an
      // overlay on its default data.
      Files.write(overlay.toPath(), new JSONObject().put("version", version).toString().getBytes(StandardCharsets.UTF_8));
      StubServer.startIfFree();
      StubServer.useData(StubServer.DEFAULT_DATA, overlay.getPath());

      MainActivity act = AppHarness.launch().get();
      assertTrue("signature fetched", AppHarness.waitFor(() -> dexKeptAtSig.get() != null, 60000));
      assertTrue("dex kept for Hot.install", dexKeptAtSig.get());
      // Both the refusal log and the removal of the downloaded dex are awaited together.
      assertTrue("Hot.install refused it", AppHarness.waitFor(() -> refused() && !dl.exists(), 30000));
      assertEquals(0, Hot.appliedPatch());
      assertEquals(0, act.getSharedPreferences("hotfix", Context.MODE_PRIVATE).getInt("version", 0));
      // Hot.screen returns null for "home" and a "Home" label is present, which shows the built-in
      // tabs are still in use.
      assertTrue("built-in tabs", Hot.screen(act, "home") == null && AppHarness.find(act, "Home") != null);
    } finally {
      host.stop(0);
    }
  }

  private static boolean refused() {
    // Matches the message prefix of log entries under the HotUpdate tag.
    for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("HotUpdate")) if (l.msg.startsWith("拒绝安装")) return true;
    return false;
  }
}
