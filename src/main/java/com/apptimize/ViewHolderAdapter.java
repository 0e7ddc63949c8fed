/*
 * Adapts a binder of Drawables into a binder of ViewComponents. Class and method queries go
 * straight to the delegate. apply reads the view's current state, applies layout options to it,
 * lets the new value build a merged Drawable from it, and hands that Drawable to the delegate.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.view.View;

import java.lang.reflect.Method;

public class ViewHolderAdapter<V extends View> implements ViewBinder<ViewComponent, V> {

    private static final String TAG = ViewHolderAdapter.class.getSimpleName();

    private ViewOptions options;
    private ViewBinder<Drawable, V> delegate;

    public ViewHolderAdapter(ViewOptions options, ViewBinder<Drawable, V> delegate) {
        this.options = options;
        this.delegate = delegate;
    }

    @Override
    public Class<V> getViewClass() {
        return delegate.getViewClass();
    }

    @Override
    public Method getMethod() throws NoSuchMethodException {
        return delegate.getMethod();
    }

    @Override
    public void apply(V view, ViewComponent value) {
        // The current state is read first so the new value is built on top of what the view
        // already shows.
        ViewComponent original = toState(view);
        original.applyLayout(options);
        Drawable merged = value.createDrawable(original);
        delegate.apply(view, merged);
    }

    @Override
    public ViewComponent toState(V view) {
        // Wraps the delegate's Drawable as a ViewComponent through StateFactory.
        return StateFactory.fromDrawable(delegate.toState(view));
    }
}
