/*
 * Plain JUnit checks of PatchVerifier. versionAllowed and sdkAllowed take a value and inclusive
 * lower and upper bounds, and a bound of 0 is left open. verifyDetached checks a separate
 * SHA256withRSA signature file against a public key.
 */
package com.lanrevan.app.hot;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.Test;

/** The rules a hot patch rests on: host version and SDK ranges, and the detached signature. */
public class PatchRulesTest {
  @Test public void versionAndSdkRanges() {
    assertTrue(PatchVerifier.versionAllowed(26, 20, 26));
    assertTrue(PatchVerifier.versionAllowed(26, 26, 30));
    assertFalse(PatchVerifier.versionAllowed(26, 27, 30));
    assertFalse(PatchVerifier.versionAllowed(26, 20, 25));
    assertTrue("0 leaves a side open", PatchVerifier.versionAllowed(26, 0, 0));
    assertTrue(PatchVerifier.sdkAllowed(33, 26, 33));
    assertFalse(PatchVerifier.sdkAllowed(34, 26, 33));
    // Being below the minimum fails even when the upper bound is open.
    assertFalse(PatchVerifier.sdkAllowed(25, 26, 0));
    assertTrue(PatchVerifier.sdkAllowed(35, 26, 0));
  }

  @Test public void signatureByAnotherKeyIsRefused() throws Exception {
    KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
    g.initialize(2048);
    KeyPair apkKey = g.generateKeyPair(), other = g.generateKeyPair();
    File dir = Files.createTempDirectory("patch").toFile();
    File dex = new File(dir, "patch-5.dex"), sig = new File(dir, "patch-5.dex.sig");
    Files.write(dex.toPath(), "dex\n035\0 a patch".getBytes("UTF-8"));
    Files.write(sig.toPath(), sign(other, dex));
    assertFalse("signed by another key", PatchVerifier.verifyDetached(dex, sig, apkKey.getPublic()));
    // Re-signs the same dex with the matching key, which must verify.
    Files.write(sig.toPath(), sign(apkKey, dex));
    assertTrue(PatchVerifier.verifyDetached(dex, sig, apkKey.getPublic()));
    // The dex changes after signing while the signature stays, so verification must fail.
    Files.write(dex.toPath(), "dex\n035\0 a changed patch".getBytes("UTF-8"));
    assertFalse("changed after signing", PatchVerifier.verifyDetached(dex, sig, apkKey.getPublic()));
  }

  /**
   * Signs the whole file with SHA256withRSA. HotPatchTest uses this too, to sign its served patch.
   */
  static byte[] sign(KeyPair k, File f) throws Exception {
    Signature s = Signature.getInstance("SHA256withRSA");
    s.initSign(k.getPrivate());
    s.update(Files.readAllBytes(f.toPath()));
    return s.sign();
  }
}
