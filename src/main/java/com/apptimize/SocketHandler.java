/*
 * Forwards each socket callback to the WebSocketClient it was built with: completion goes to
 * onConnected, text and binary messages to the client's static handlers, errors to onError, and
 * any close code to scheduleReconnect.
 */
package com.apptimize;

class SocketHandler implements Callback {
    final WebSocketClient client;

    SocketHandler(WebSocketClient client, Placeholder marker) {
        this.client = client;
    }

    @Override
    public void onComplete() {
        client.onConnected();
    }

    @Override
    public void onMessage(String message) {
        WebSocketClient.handleTextMessage(client, message);
    }

    @Override
    public void onData(byte[] data) {
        WebSocketClient.handleBinaryMessage(client, data);
    }

    @Override
    public void onCode(int code, String message) {
        // The numeric code is dropped, and only the message reaches scheduleReconnect.
        client.scheduleReconnect(message);
    }

    @Override
    public void onError(Exception e) {
        WebSocketClient.onError(client, e);
    }
}
