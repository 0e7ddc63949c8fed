package com.apptimize;

/**
 * An action of a visual change that runs when its view node sees an event (see {@link ViewNode#start()} and
 * {@link ViewNode#stop()}).
 */
public class Binding {
    private final String event;
    private final Runnable action;

    public Binding(String event, Runnable action) {
        this.event = event;
        this.action = action;
    }

    public String getEvent() {
        return event;
    }

    public Runnable getAction() {
        return action;
    }
}
