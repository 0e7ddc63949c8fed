package com.apptimize;

import android.graphics.Point;
import android.view.View;
import android.view.ViewParent;

import org.json.JSONArray;

/**
 * Geometry of a view that its layout position alone does not give.
 */
final class ViewMetrics {

    private ViewMetrics() {
    }

    /** @return how far the view is drawn from its layout position: its translation less the parent's scroll */
    static Point getOffset(View view) {
        int x = Math.round(view.getTranslationX());
        int y = Math.round(view.getTranslationY());
        ViewParent parent = view.getParent();
        if (parent instanceof View) {
            x -= ((View) parent).getScrollX();
            y -= ((View) parent).getScrollY();
        }
        return new Point(x, y);
    }

    /** @return the view's measured width and height */
    static Object measure(View view) {
        JSONArray size = new JSONArray();
        size.put(view.getMeasuredWidth());
        size.put(view.getMeasuredHeight());
        return size;
    }
}
