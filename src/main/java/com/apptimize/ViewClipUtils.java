package com.apptimize;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.ViewGroup;

/**
 * Clipping flags of view groups (API 18 and later).
 */
final class ViewClipUtils {

    private ViewClipUtils() {
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    static boolean isClipChildren(ViewGroup group) {
        return group.getClipChildren();
    }
}
