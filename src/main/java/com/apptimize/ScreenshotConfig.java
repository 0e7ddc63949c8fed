package com.apptimize;

import android.graphics.Rect;

import java.io.ByteArrayOutputStream;

/**
 * Parameters of a screenshot request.
 */
public class ScreenshotConfig {
    public static boolean debugEnabled = false;
    final ScreenshotStreamer owner;
    /**
     * Starts out false.
     */
    public boolean active;
    /**
     * Scale of the screenshot; starts out at 1.
     */
    public double scale;
    public Rect bounds;
    public ByteArrayOutputStream outputStream;

    public ScreenshotConfig(ScreenshotStreamer owner) {
        this.owner = owner;
        this.active = false;
        this.scale = 1;
    }



}
