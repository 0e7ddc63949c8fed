package com.apptimize;

/**
 * A code-block test: the app subclasses it with {@link #baseline()} and one public no-argument method per variant,
 * which the SDK picks by reflection.
 */
public abstract class ApptimizeTest {
    public abstract void baseline();
}
