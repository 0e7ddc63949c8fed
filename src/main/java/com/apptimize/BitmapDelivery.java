package com.apptimize;

import android.graphics.Bitmap;

import java.net.URI;

public class BitmapDelivery
{

    final ImageCache imageCache;

    /**
     * Should be instantiated only by ImageCache
     */
    BitmapDelivery(final ImageCache imageCache)
    {
        this.imageCache = imageCache;
    }

    /**
     * Passes a loaded image to the cache
     */
    public void deliverBitmap(final URI uri, final Bitmap bitmap, final int requestMarker)
    {
        imageCache.onBitmapLoaded(uri, bitmap, requestMarker);
    }


}
