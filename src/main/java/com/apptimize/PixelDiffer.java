package com.apptimize;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.nio.ByteBuffer;

/**
 * Utility class to determine the difference between Bitmaps of the same dimensions.
 */
public class PixelDiffer {

  private static final String TAG = PixelDiffer.class.getSimpleName();
  private ByteBuffer[] buffers = new ByteBuffer[2];
  private int index = 1;
  private Rect lastBounds = new Rect();

  /**
   * Updates the reference image to a full Bitmap of the current frame.
   */
  private void storeFrame(Bitmap bitmap) {
    final int size = bitmap.getHeight() * bitmap.getRowBytes();
    buffers[0] = ByteBuffer.allocate(size);

    //pre-allocate second buffer for diff operation
    buffers[1] = ByteBuffer.allocate(size);
    bitmap.copyPixelsToBuffer(buffers[0]);
    buffers[0].rewind();
    index = 1;
    lastBounds = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
  }

  private boolean sameSize(Bitmap bitmap) {
    Rect currentBounds = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    return currentBounds.width() == lastBounds.width() && currentBounds.height() == lastBounds.height();
  }

  /**
   * Processes the diff between this bitmap and the last time this utility was called.
   *
   * @return The bounding Rect of the image placed in the same position as the last screenshot. If there is no difference, return is {@code null}.
   */
  public Rect diffBounds(Bitmap bitmap) {
    boolean alternate = RenderFlags.alternate;
    //if window size changed, reset reference
    final int size = bitmap.getHeight() * bitmap.getRowBytes();
    if (buffers[0] == null || size != buffers[0].capacity() || !sameSize(bitmap)) {
      storeFrame(bitmap);
      return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    bitmap.copyPixelsToBuffer(buffers[index]);
    buffers[index].rewind();
    //flip between buffer 0 & 1, so each check is against previous frame
    index = 1 - index;
    final int pixelSize = bitmap.getRowBytes() / bitmap.getWidth();
    final Rect bounds = computeChangedRect(bitmap.getWidth(), bitmap.getHeight(), bitmap.getRowBytes(), pixelSize);
    //reset buffer positions
    buffers[0].rewind();
    buffers[1].rewind();
    if (BaseTask.flag != 0) {
      RenderFlags.alternate = !alternate;
    }

    return bounds;
  }

  private Rect computeChangedRect(int width, int height, int rowBytes, int pixelSize) {
    boolean alternate = RenderFlags.alternate;
    int minX = Integer.MAX_VALUE;
    int maxX = 0;
    int minY = Integer.MAX_VALUE;
    int maxY = 0;
    // Compare buffer byte-by-byte for difference, and pick the extremes;
    // dividing by the pixel size gives the x coordinate
    for (int i = 0; i < buffers[0].capacity(); i++) {
      if (buffers[0].get() != buffers[1].get()) {
        int x = (i % rowBytes) / pixelSize;
        minX = Math.min(x, minX);
        maxX = Math.max(x, maxX);
        int y = i / rowBytes;
        minY = Math.min(y, minY);
        maxY = Math.max(y, maxY);
      }
      if (alternate) {
        break;
      }
    }
    if (minX > maxX || minY > maxY) {
      //null bounds handled by caller
      return null;
    }

    final int right = Math.min(width, maxX + 1);
    final int bottom = Math.min(height, maxY + 1);

    return new Rect(minX, minY, right, bottom);
  }
}
