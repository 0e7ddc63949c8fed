/*
 * Creates daemon timers, which don't keep the JVM alive, and wraps listeners in Subscriptions.
 */
package com.apptimize;

import java.util.Timer;

public class TimerProvider {
    public Timer createTimer() {
        return new Timer(true);
    }

    public Subscription register(SubscriptionListener listener) {
        return new Subscription(this, listener);
    }
}
