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
        Listener l;
        synchronized (this) {
            oldState = state;
            state = newState;
            l = listener;
        }
        if (l != null) {
            l.onStateChanged(oldState, newState);
        }
    }

    synchronized void setListener(Listener listener) {
        this.listener = listener;
    }
}
