/*
 * Wraps a StateListDrawable and reads its entries through reflection. createDrawable either
 * returns the wrapped drawable as it is or builds a new StateListDrawable. Its first entries map
 * each of originalStates to the parent's drawable, and every entry of the wrapped drawable
 * follows. StateListDrawable picks the first state set that matches, so the original states take
 * precedence over the wrapped entries.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.lang.reflect.Method;
import java.util.List;

// A StateListDrawable as a component. The states in originalStates keep the drawable of the component it is
// merged over (the view's original drawable).
public class DrawableStateList extends ViewComponent {
    final StateListDrawable drawable;
    final List<int[]> originalStates;

    DrawableStateList(ViewComponent parent, StateListDrawable drawable, List<int[]> originalStates) {
        super(parent);
        this.drawable = drawable;
        this.originalStates = originalStates;
    }

    // StateListDrawable's state accessors are public only from API 29; they exist (hidden) before it.
    private Object call(String name, Object... args) throws BaseRecord {
        try {
            // No arguments selects the no-arg getter, and one argument selects a getter taking an
            // int index, so only these two shapes are supported.
            Method method = args.length == 0
                    ? StateListDrawable.class.getMethod(name)
                    : StateListDrawable.class.getMethod(name, int.class);
            return method.invoke(drawable, args);
        } catch (Exception e) {
            // Any reflection failure, including an exception thrown by the invoked getter, is
            // wrapped in BaseRecord.
            throw new BaseRecord(e);
        }
    }

    int size() throws BaseRecord {
        return (Integer) call("getStateCount");
    }

    int[] getStateSet(int index) throws BaseRecord {
        return (int[]) call("getStateSet", index);
    }

    Drawable getDrawable(int index) throws BaseRecord {
        return (Drawable) call("getStateDrawable", index);
    }

    @Override
    public void applyLayout(ViewOptions options) {
    }

    @Override
    public Drawable createDrawable(ViewComponent parentComponent) {
        // With no original states the wrapped drawable itself is returned, not a copy, so every
        // caller shares it.
        if (originalStates.isEmpty()) {
            return drawable;
        }
        // The parent builds its drawable with a null parent; with no parent or a null result, the
        // original states are left out of the merge.
        Drawable original = parentComponent == null ? null : parentComponent.createDrawable(null);
        StateListDrawable merged = new StateListDrawable();
        if (original != null) {
            for (int[] state : originalStates) {
                merged.addState(state, original);
            }
        }
        try {
            // If any reflective read fails midway, the partly filled merge is dropped and the
            // wrapped drawable is returned instead.
            int count = size();
            for (int i = 0; i < count; i++) {
                merged.addState(getStateSet(i), getDrawable(i));
            }
        } catch (BaseRecord e) {
            Logger.warningGatedThrowable(getLabel(), String.valueOf(drawable), e);
            return drawable;
        }
        return merged;
    }

    @Override
    public String getLabel() {
        return DrawableStateList.class.getSimpleName();
    }
}
