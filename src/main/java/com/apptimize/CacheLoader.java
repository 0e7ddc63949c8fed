/*
 * Answers image lookups from an ImageCache's two maps, URI to drawable and drawable back to URI.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

import java.net.URI;

class CacheLoader implements ImageLoader {
    final ImageCache owner;

    CacheLoader(ImageCache owner) {
        this.owner = owner;
    }

    @Override
    public Drawable getDrawable(URI uri) {
        // Each read holds the cache's own monitor, so it is serialized with any code that locks
        // the cache.
        synchronized (owner) {
            return owner.drawables.get(uri);
        }
    }

    @Override
    public URI getUri(Drawable drawable) {
        synchronized (owner) {
            return owner.uris.get(drawable);
        }
    }
}
