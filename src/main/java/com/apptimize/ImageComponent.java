/*
 * Wraps one fixed drawable as a leaf view component that lays nothing out and has a constant
 * label.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

// Any single drawable (an image) as a component.
public class ImageComponent extends ViewComponent {
    final Drawable drawable;

    ImageComponent(ViewComponent parent, Drawable drawable) {
        super(parent);
        this.drawable = drawable;
    }

    @Override
    public void applyLayout(ViewOptions options) {
    }

    @Override
    public Drawable createDrawable(ViewComponent parentComponent) {
        // Returns the same stored instance on every call, whatever parent is passed.
        return drawable;
    }

    @Override
    public String getLabel() {
        return ImageComponent.class.getSimpleName();
    }
}
