package com.apptimize;

import android.graphics.drawable.Drawable;

import java.net.URI;

// Looks up loaded images: the drawable for a URI, and the URI a drawable came from.
public interface ImageLoader {
    Drawable getDrawable(URI uri);

    URI getUri(Drawable drawable);
}
