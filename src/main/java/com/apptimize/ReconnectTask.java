/*
 * A timer task that closes the given web socket client when it fires.
 */
package com.apptimize;

import java.util.TimerTask;

class ReconnectTask extends TimerTask {
    final WebSocketClient client;

    ReconnectTask(WebSocketClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        client.close();
    }
}
