/*
 * Stores each URI's bytes in a file named by the SHA-1 hex of the URI, under a subdirectory of the
 * app cache named by ImageCache.TAG. Every method that touches files is synchronized on the
 * instance, so reading, writing and trimming don't interleave within one DiskCache. touch
 * refreshes a file's modification time, and finishBatch uses that time as its recency order when
 * it deletes the oldest files until the total fits MAX_BYTES.
 */
package com.apptimize;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

// Image bytes kept in the app's cache directory, one file per URI; least recently used files go first
// once a batch is complete and the directory is over its limit.
class DiskCache {
    /**
     * 20 MiB, i.e. 20,971,520 bytes; only finishBatch enforces it, so puts can grow the directory
     * past it until the batch ends.
     */
    private static final long MAX_BYTES = 20L * 1024 * 1024;

    final ImageCache owner;

    DiskCache(ImageCache owner) {
        this.owner = owner;
    }

    private File directory() {
        // Checked on every call, so a directory removed between calls is created again before use.
        File dir = new File(owner.context.getCacheDir(), ImageCache.TAG);
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir;
    }

    private File fileFor(URI uri) {
        try {
            // SHA-1 of the UTF-8 URI text gives 20 bytes; masking each to 0..255 prints it as
            // exactly two lowercase hex digits, for a 40-character name.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(uri.toString().getBytes("UTF-8"));
            StringBuilder name = new StringBuilder();
            for (byte b : digest) {
                name.append(String.format("%02x", b & 0xFF));
            }
            return new File(directory(), name.toString());
        } catch (NoSuchAlgorithmException | IOException e) {
            // Fallback when SHA-1 or UTF-8 is unavailable: the URI's hashCode in hex, e.g. a hash
            // of 255 gives the name ff.
            return new File(directory(), Integer.toHexString(uri.hashCode()));
        }
    }

    synchronized void touch(URI uri) {
        File file = fileFor(uri);
        if (file.exists()) {
            // Only an existing file is touched; a missing one is not created.
            file.setLastModified(System.currentTimeMillis());
        }
    }

    synchronized void put(URI uri, byte[] bytes) {
        File file = fileFor(uri);
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(bytes);
        } catch (IOException e) {
            Logger.warningGatedThrowable(ImageCache.TAG, uri.toString(), e);
            // A failed write deletes the partial file, so get finds nothing rather than truncated
            // bytes.
            file.delete();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    synchronized byte[] get(URI uri) {
        File file = fileFor(uri);
        // A missing entry or a path that isn't a regular file reads as null, as does any read
        // error.
        if (!file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            return PayloadUtils.readAll(in);
        } catch (IOException e) {
            Logger.warningGatedThrowable(ImageCache.TAG, uri.toString(), e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    synchronized void finishBatch() {
        File[] files = directory().listFiles();
        // listFiles gives null when the directory can't be listed; nothing is trimmed then.
        if (files == null) {
            return;
        }
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        // Oldest modification time first, so files put or touched longest ago are deleted first.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        // Deletes from the oldest until the running total is at most MAX_BYTES; e.g. 22 MiB with
        // oldest files of 1.5 MiB and 1 MiB deletes both, leaving 19.5 MiB.
        for (int i = 0; i < files.length && total > MAX_BYTES; i++) {
            total -= files[i].length();
            files[i].delete();
        }
    }
}
