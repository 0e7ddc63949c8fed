/*
 * Builds a SocketConnection from the URI, listener and subprotocol list, and hands it back typed
 * as a WebSocket.
 */
package com.apptimize;

import java.net.URI;
import java.util.List;

public class SocketFactory {
    public WebSocket createSocket(URI uri, Callback listener, List<String> subprotocols) {
        return new SocketConnection(uri, listener, subprotocols);
    }
}
