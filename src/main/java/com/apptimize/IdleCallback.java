/*
 * Two-method callback: one call on going idle, one on becoming active.
 */
package com.apptimize;

interface IdleCallback {
    void onIdle();

    void onActive();
}
