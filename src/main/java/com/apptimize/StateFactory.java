/*
 * Picks the ViewComponent for a drawable: a placeholder for null, a DrawableStateList with an
 * empty state list for a StateListDrawable, and an ImageComponent otherwise.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.util.ArrayList;

class StateFactory {
    // The component that describes a view's current drawable.
    static ViewComponent fromDrawable(Drawable drawable) {
        if (drawable == null) {
            return new PlaceholderComponent();
        }
        // This check must come before the fallback, because a StateListDrawable would otherwise
        // become a plain ImageComponent.
        if (drawable instanceof StateListDrawable) {
            return new DrawableStateList(null, (StateListDrawable) drawable, new ArrayList<int[]>());
        }
        return new ImageComponent(null, drawable);
    }
}
