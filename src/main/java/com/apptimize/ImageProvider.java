/*
 * Loads or preloads the images of a config node, given a task as its callback.
 */
package com.apptimize;

public interface ImageProvider {
    void loadImages(ConfigNode context, BaseTask callback);

    void preload(ConfigNode context, BaseTask callback);
}
