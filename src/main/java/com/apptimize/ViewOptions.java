package com.apptimize;

// Options for turning components into drawables: where images come from.
public class ViewOptions {
    private final ImageLoader images;

    public ViewOptions(ImageLoader images) {
        this.images = images;
    }

    public ImageLoader getImages() {
        return images;
    }
}
