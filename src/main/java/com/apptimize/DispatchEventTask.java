package com.apptimize;

import android.os.Message;

/**
 * Sends one message to the service from the client's queue.
 */
class DispatchEventTask extends BaseTask {
    final RemoteServiceClient client;
    final Message msg;

    DispatchEventTask(RemoteServiceClient client, Message msg) {
        this.client = client;
        this.msg = msg;
    }

    @Override
    public void run() {
        client.sendWithRetry(msg);
    }
}
