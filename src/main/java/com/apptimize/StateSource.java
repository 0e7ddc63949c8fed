/*
 * Keeps one ConfigState under the object's lock and tells the one registered Listener, if any,
 * about the old and new state on each setState.
 */
package com.apptimize;

/**
 * Holds the current config state; whoever listens is told of each new state.
 */
class StateSource implements ConfigDataSource {
    interface Listener {
        void onStateChanged(ConfigState oldState, ConfigState newState);
    }

    private ConfigState state;
    private Listener listener;

    @Override
    public synchronized ConfigState getState() {
        return state;
    }

    void setState(ConfigState newState) {
        ConfigState oldState;
        Listener current;
        // The swap and the listener read happen under one lock, so each notification carries
        // exactly the state this call replaced. The callback runs after the lock is released.
        synchronized (this) {
            oldState = state;
            state = newState;
            current = listener;
        }
        // With no listener set, the new state is stored silently; a null newState is stored and
        // passed on like any other.
        if (current != null) {
            current.onStateChanged(oldState, newState);
        }
    }

    synchronized void setListener(Listener listener) {
        this.listener = listener;
    }
}
