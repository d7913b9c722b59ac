/*
 * Stateless helpers for the patch checks: range tests for SDK and host versions, the rollback
 * threshold, SHA-256 hashing to lowercase hex, detached signature verification and certificate
 * pinning. verifyDetached streams the patch through a Signature whose algorithm follows the key
 * type, and isTrusted hashes a certificate's encoding and compares it with an expected
 * fingerprint. Both turn internal failures into false instead of throwing.
 */
package com.lanrevan.app.hot;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Locale;

/** Signature, certificate and version checks for hot-update patches. */
public final class PatchVerifier {
    /**
     * Cap on a detached signature file; readAll throws past it and verifyDetached then returns
     * false.
     */
    public static final int MAX_SIGNATURE_BYTES = 16 * 1024;

    private PatchVerifier() { }

    /**
     * A non-positive bound means no bound on that side: current 30 with min 26 and max 0 passes,
     * with max 29 it fails.
     */
    public static boolean sdkAllowed(int currentSdk, int minSdk, int maxSdk) {
        return (minSdk <= 0 || currentSdk >= minSdk) && (maxSdk <= 0 || currentSdk <= maxSdk);
    }

    /**
     * Same rule for host versions, both bounds inclusive.
     */
    public static boolean versionAllowed(int hostVersion, int minVersion, int maxVersion) {
        return (minVersion <= 0 || hostVersion >= minVersion)
                && (maxVersion <= 0 || hostVersion <= maxVersion);
    }

    /**
     * Strictly greater: with limit 2, counts 1 and 2 return false and 3 returns true.
     */
    public static boolean shouldRollback(int failedBoots, int limit) {
        return failedBoots > limit;
    }

    /**
     * Hashes in 32 KiB chunks, so the file is never held in memory whole.
     */
    public static String sha256Hex(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        InputStream input = new FileInputStream(file);
        try {
            byte[] buffer = new byte[32 * 1024];
            int read;
            while ((read = input.read(buffer)) > 0) digest.update(buffer, 0, read);
        } finally { closeQuietly(input); }
        return hex(digest.digest());
    }

    public static String sha256Hex(byte[] bytes) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (Exception ignored) { return ""; }
    }

    /**
     * Returns false instead of throwing for null or missing files, an empty or oversized
     * signature, an unavailable algorithm, a malformed or mismatching signature, or a read error.
     */
    public static boolean verifyDetached(File patch, File detached, PublicKey key) {
        if (patch == null || detached == null || key == null
                || !patch.isFile() || !detached.isFile()) return false;
        try {
            byte[] signature = readAll(detached, MAX_SIGNATURE_BYTES);
            if (signature.length == 0) return false;
            Signature verifier = Signature.getInstance(algorithm(key));
            verifier.initVerify(key);
            InputStream input = new FileInputStream(patch);
            try {
                byte[] buffer = new byte[32 * 1024];
                int read;
                while ((read = input.read(buffer)) > 0) verifier.update(buffer, 0, read);
            } finally { closeQuietly(input); }
            return verifier.verify(signature);
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static X509Certificate parseCertificate(byte[] encoded) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(encoded));
    }

    /**
     * The expected value may carry upper case, surrounding spaces or colon separators; after
     * normalizing it must have exactly 64 characters, the hex length of a SHA-256 digest.
     */
    public static boolean isTrusted(X509Certificate certificate, String expectedSha256) {
        if (certificate == null || expectedSha256 == null) return false;
        String normalized = expectedSha256.trim().toLowerCase(Locale.US).replace(":", "");
        if (normalized.length() != 64) return false;
        try {
            // Hashes the certificate's encoded form, so it pins this exact certificate rather than
            // only its key.
            return constantTimeEquals(sha256Hex(certificate.getEncoded()), normalized);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Keys reporting EC or ECDSA, in any case, use SHA256withECDSA; every other key algorithm gets
     * SHA256withRSA.
     */
    private static String algorithm(PublicKey key) {
        String name = key.getAlgorithm();
        return "EC".equalsIgnoreCase(name) || "ECDSA".equalsIgnoreCase(name)
                ? "SHA256withECDSA" : "SHA256withRSA";
    }

    /**
     * Throws once the total would exceed limit; a file of exactly limit bytes is still accepted.
     */
    private static byte[] readAll(File file, int limit) throws IOException {
        InputStream input = new FileInputStream(file);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4 * 1024];
            int read;
            while ((read = input.read(buffer)) > 0) {
                if (output.size() + read > limit) throw new IOException("file too large");
                output.write(buffer, 0, read);
            }
        } finally { closeQuietly(input); }
        return output.toByteArray();
    }

    /**
     * Two lowercase digits per byte, high nibble first: byte 0x0A gives 0a and -1 gives ff.
     */
    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            builder.append(Character.forDigit((value >> 4) & 0xf, 16));
            builder.append(Character.forDigit(value & 0xf, 16));
        }
        return builder.toString();
    }

    /**
     * Differing lengths return early; equal-length values are compared byte by byte with
     * MessageDigest.isEqual.
     */
    private static boolean constantTimeEquals(String left, String right) {
        if (left == null || right == null || left.length() != right.length()) return false;
        return MessageDigest.isEqual(
                left.getBytes(StandardCharsets.US_ASCII),
                right.getBytes(StandardCharsets.US_ASCII));
    }

    private static void closeQuietly(InputStream stream) {
        if (stream != null) try { stream.close(); } catch (IOException ignored) { }
    }
}
