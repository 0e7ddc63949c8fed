/*
 * Six lifecycle states of a connection, declared from INIT to DISCONNECTED.
 */
package com.apptimize;

enum ConnectionState {
    INIT,
    STARTED,
    CONNECTING,
    CONNECTED,
    CLOSED,
    DISCONNECTED
}
