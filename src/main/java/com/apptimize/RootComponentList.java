/*
 * An ArrayList of Components that starts with the given root as its only element, at index 0, and
 * keeps the ConnectionManager passed in.
 */
package com.apptimize;

import java.util.ArrayList;

class RootComponentList extends ArrayList<Component> {
    final ConnectionManager owner;
    final Component rootComponent;

    RootComponentList(ConnectionManager connectionManager, Component component) {
        owner = connectionManager;
        rootComponent = component;
        add(rootComponent);
    }
}
