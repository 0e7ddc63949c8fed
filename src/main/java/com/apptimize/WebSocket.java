/*
 * Connection to a live session that can be opened, closed and sent raw bytes.
 */
package com.apptimize;

interface WebSocket {
    void connect();

    void close();

    void send(byte[] data);
}
