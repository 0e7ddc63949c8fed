package com.apptimize;

// Fires when the app has stayed idle: the link to the editor is dropped.
class SubscriptionListener extends BaseTask {
    final WebSocketClient client;

    SubscriptionListener(WebSocketClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        client.disconnect();
    }
}
