package com.apptimize;

import android.annotation.TargetApi;
import android.view.ViewGroup;

/**
 * Clipping flags of view groups (API 18 and later).
 */
final class ViewClipUtils {

    private ViewClipUtils() {
    }

    @TargetApi(18)
    static boolean isClipChildren(ViewGroup group) {
        return group.getClipChildren();
    }
}
