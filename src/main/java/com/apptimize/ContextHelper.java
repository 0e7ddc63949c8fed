/*
 * download only queues a DownloadTask on the executor. The task gets the bytes from fetch, decodes
 * them and hands the bitmap to the delivery with its generation number unchanged. Any failure
 * along the way is logged under the image cache's tag, and nothing is delivered.
 */
package com.apptimize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.concurrent.ExecutorService;

// Downloads images (through the disk cache) on the executor and hands each decoded bitmap to the delivery.
class ContextHelper {
    final BitmapDelivery delivery;
    final Context context;
    final ExecutorService executor;
    final ConnectivityChecker connectivity;
    final DiskCache diskCache;

    ContextHelper(BitmapDelivery delivery, Context context, ExecutorService executor,
                  ConnectivityChecker connectivity, DiskCache diskCache) {
        this.delivery = delivery;
        this.context = context;
        this.executor = executor;
        this.connectivity = connectivity;
        this.diskCache = diskCache;
    }

    void download(URI uri, int generation) {
        executor.execute(new DownloadTask(this, uri, generation));
    }

    // Reads an image from the disk cache only; null if it is not there.
    Bitmap loadBitmap(URI uri) {
        byte[] bytes = diskCache.get(uri);
        // Also null when the cached bytes do not decode, since BitmapFactory returns null for such
        // data.
        return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    byte[] fetch(URI uri) throws IOException {
        byte[] cached = diskCache.get(uri);
        if (cached != null) {
            return cached;
        }
        // Cached bytes are returned without network access; otherwise, when the connectivity check
        // returns true, the fetch fails at once without opening a connection.
        if (connectivity.checkConnectivity()) {
            throw new IOException(uri.toString());
        }
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        try {
            // Only HTTP 200 counts; for example, a 304 or a 206 throws with the code and the URI
            // in the message.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(connection.getResponseCode() + " " + uri);
            }
            InputStream in = connection.getInputStream();
            byte[] bytes = PayloadUtils.readAll(in);
            in.close();
            // Only the bytes of a 200 response reach the disk cache, so a later fetch or
            // loadBitmap finds them there.
            diskCache.put(uri, bytes);
            return bytes;
        } finally {
            connection.disconnect();
        }
    }

    static final class DownloadTask extends BaseTask {
        final ContextHelper owner;
        final URI uri;
        final int generation;

        DownloadTask(ContextHelper owner, URI uri, int generation) {
            this.owner = owner;
            this.uri = uri;
            this.generation = generation;
        }

        @Override
        public void run() {
            try {
                byte[] bytes = owner.fetch(uri);
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                // Undecodable bytes are treated like a download failure and logged, though fetch
                // has already stored them in the disk cache.
                if (bitmap == null) {
                    throw new IOException(uri.toString());
                }
                owner.delivery.deliverBitmap(uri, bitmap, generation);
            } catch (IOException e) {
                Logger.warningGatedThrowable(ImageCache.TAG, uri.toString(), e);
            }
        }
    }
}
