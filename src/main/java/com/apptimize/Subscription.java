package com.apptimize;

import android.text.format.DateUtils;

import java.util.Timer;
import java.util.TimerTask;

// Runs its listener once the given number of seconds has passed; a later delay() replaces the pending one.
class Subscription {
    private final TimerProvider provider;
    private final SubscriptionListener listener;
    private Timer timer;

    Subscription(TimerProvider provider, SubscriptionListener listener) {
        this.provider = provider;
        this.listener = listener;
    }

    synchronized void delay(long seconds) {
        if (timer != null) {
            timer.cancel();
        }
        timer = provider.createTimer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                listener.run();
            }
        }, seconds * DateUtils.SECOND_IN_MILLIS);
    }
}
