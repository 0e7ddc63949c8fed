/*
 * Two yes/no checks that EnvironmentManager.initialize consults when picking a rollout stage.
 */
package com.apptimize;

public interface StateChecker {
    boolean isReady();

    boolean canSync();
}
