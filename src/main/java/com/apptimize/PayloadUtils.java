/*
 * Static byte helpers used around the SDK's network payloads: stream reading, UTF-8 gzip in both
 * directions, an order-independent Adler-32 checksum of a long-to-long map, a delimited SHA-256
 * over four string lists, a Serializable check for Bundle values, and RSA encryption of text to
 * Base64. Failures of the hash and encryption helpers are logged and yield null; the I/O helpers
 * throw.
 */
package com.apptimize;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.Adler32;
import java.util.zip.Checksum;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;

/**
 * Helpers for the bytes the SDK sends and receives: reading, gzip, checksums, hashes and encryption.
 */
class PayloadUtils {
    private static final String TAG = PayloadUtils.class.getSimpleName();
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /** Base64 X.509 public key for event arguments (hidden, like the other tables). */
    private static final String eventKey = "";

    /**
     * Reads until end of stream in 4096-byte chunks; the stream is left open for the caller to
     * close.
     */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static byte[] gzipCompress(String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        try {
            gzip.write(text.getBytes(UTF8));
        } finally {
            // Closing the gzip stream writes its trailer, so it must happen before the bytes are
            // taken.
            gzip.close();
        }
        return out.toByteArray();
    }

    static String gzipDecompress(byte[] bytes) throws IOException {
        GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(bytes));
        try {
            return new String(readAll(gzip), UTF8);
        } finally {
            gzip.close();
        }
    }

    static void updateChecksum(Checksum checksum, long value) {
        // Feeds the long's eight bytes most significant first; 0x0102 feeds 0,0,0,0,0,0,1,2.
        for (int shift = 56; shift >= 0; shift -= 8) {
            checksum.update((int) (value >>> shift) & 0xff);
        }
    }

    /**
     * Checksum of a map that does not depend on its iteration order.
     */
    static long mapChecksum(Map<Long, Long> map) {
        Adler32 checksum = new Adler32();
        // Copying into a TreeMap sorts by key, which makes the result independent of the map's
        // order; with natural ordering a null key throws NullPointerException.
        for (Map.Entry<Long, Long> entry : new TreeMap<Long, Long>(map).entrySet()) {
            updateChecksum(checksum, entry.getKey());
            // A null value is fed as 0, so it checksums the same as an explicit 0.
            updateChecksum(checksum, entry.getValue() == null ? 0L : entry.getValue());
        }
        // An empty map feeds nothing and returns Adler-32's starting value 1.
        return checksum.getValue();
    }

    /**
     * Hex SHA-256 over the four key lists (each entry and list end delimited).
     */
    static String computeHash(List<String> a, List<String> b, List<String> c, List<String> d) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Any null list throws NullPointerException here.
            for (List<String> list : new List[]{a, b, c, d}) {
                for (String s : list) {
                    // String.valueOf turns a null entry into "null", so null and "null" hash
                    // alike.
                    digest.update(String.valueOf(s).getBytes(UTF8));
                    // A 0 byte ends each entry and a 1 byte ends each list, so moving an entry
                    // between lists changes the hash: a=["x"], b=[] feeds x,0,1,1 while a=[],
                    // b=["x"] feeds 1,x,0,1.
                    digest.update((byte) 0);
                }
                digest.update((byte) 1);
            }
            StringBuilder hex = new StringBuilder();
            for (byte x : digest.digest()) {
                // Two lowercase hex digits per byte, 64 characters in all.
                hex.append(String.format("%02x", x & 0xff));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            ApptimizeLogger.errorThrowable(TAG, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Throws if a value cannot travel in a Bundle as a Serializable.
     */
    static void checkSerializable(Object[] values) {
        // A null array, and null elements below, pass the check.
        if (values == null) {
            return;
        }
        for (Object value : values) {
            if (value != null && !(value instanceof Serializable)) {
                // The message is the class name of the first value that is not Serializable.
                throw new IllegalArgumentException(value.getClass().getName());
            }
        }
    }

    /**
     * RSA-encrypts the text with the event key; Base64 of the cipher text, or null if it fails.
     */
    static String rsaEncrypt(String text) {
        try {
            // The Base64 text is decoded and parsed as an X.509 public key on each call.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(eventKey, Base64.DEFAULT)));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // Encrypts the text's UTF-8 bytes with PKCS#1 padding and returns one unwrapped Base64
            // line.
            return Base64.encodeToString(cipher.doFinal(text.getBytes(UTF8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            ApptimizeLogger.errorThrowable(TAG, e.getMessage(), e);
            return null;
        } catch (IllegalArgumentException e) {
            ApptimizeLogger.errorThrowable(TAG, e.getMessage(), e);
            return null;
        }
    }
}
