package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Record of a tracked root object (an activity or a fragment): the path components attached
 * to it, the node context it was last refreshed with and the styles last applied to it.
 */
class ObjectRecord {
    private final List<Component> components = new ArrayList<Component>();
    private Object nodeContext;
    private Object styles;

    synchronized void attach(Component component, Object nodeContext) {
        components.add(component);
        this.nodeContext = nodeContext;
    }

    synchronized void refresh(Object nodeContext) {
        this.nodeContext = nodeContext;
    }

    synchronized void applyStyles(Object styleStore) {
        this.styles = styleStore;
    }

    synchronized Object getNodeContext() {
        return nodeContext;
    }

    synchronized Object getStyles() {
        return styles;
    }

    public synchronized List<Component> getComponents() {
        return Collections.unmodifiableList(new ArrayList<Component>(components));
    }
}
