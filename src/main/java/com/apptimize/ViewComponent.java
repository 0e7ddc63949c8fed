package com.apptimize;

import android.graphics.drawable.Drawable;

/**
 * One part of a view's drawable content, as the visual changes see it: it can be laid out with the change's
 * options and turned back into a drawable, drawn over the component it replaces (its parent).
 */
public abstract class ViewComponent {
    private final ViewComponent parent;

    protected ViewComponent(ViewComponent parent) {
        this.parent = parent;
    }

    public abstract void applyLayout(ViewOptions options);

    public abstract Drawable createDrawable(ViewComponent parentComponent);

    public abstract String getLabel();
}
