package com.apptimize;

import android.view.View;

/**
 * The app itself has set a property that a visual change overrides: its new value becomes the value to restore
 * later, and the node then applies its state again (see {@link ViewNode#bindMethod}).
 */
class PropertyUpdateTask extends BaseTask {
    final ViewNode node;
    final Property property;
    final View view;

    PropertyUpdateTask(ViewNode node, Property property, View view) {
        this.node = node;
        this.property = property;
        this.view = view;
    }

    @Override
    public void run() {
        try {
            node.values.put(property, property.getValue(view));
        } catch (PropertyException e) {
            Logger.warningThrowable(ViewNode.TAG, property.getName(), e);
        }
    }
}
