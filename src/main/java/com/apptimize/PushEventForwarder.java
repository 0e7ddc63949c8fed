/*
 * Routes push-channel callbacks to a ConnectionManager and its client. Update, close, disconnect,
 * status and reset act at once on the calling thread. Message and open are wrapped in tasks and
 * handed to the connection manager's dispatcher, through submit and execute respectively. Each
 * task keeps the forwarder rather than the client, so it reads connectionManager.client only when
 * it runs.
 */
package com.apptimize;

import org.json.JSONObject;

class PushEventForwarder implements PushEventHandler {
    final ConnectionManager connectionManager;

    private PushEventForwarder(ConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
    }

    @Override
    public void handleUpdate(JSONObject data) {
        // Applies the update with the client's own config, read at the time of the call.
        this.connectionManager.client.handleMessage(data, this.connectionManager.client.config);
    }

    @Override
    public void handleClose(JSONObject data) {
        this.connectionManager.client.stop();
    }

    @Override
    public void handleMessage(JSONObject data) {
        this.connectionManager.dispatcher.submit(new MessageTask(this, data));
    }

    @Override
    public void handleDisconnect(JSONObject data) {
        this.connectionManager.disconnect();
    }

    @Override
    public void handleOpen(JSONObject data) {
        this.connectionManager.dispatcher.execute(new OpenTask(this, data));
    }

    @Override
    public void handleStatus(JSONObject data) {
        this.connectionManager.statusHandler.logMessage(data);
    }

    @Override
    public void handleReset() {
        this.connectionManager.disconnect();
        this.connectionManager.client.transport.reset();
    }

    /** A message of the push channel goes on to the live session's server (queued until the session started). */
    static class MessageTask extends BaseTask {
        final PushEventForwarder owner;
        final JSONObject data;

        /**
         * The client is looked up through owner when run executes, not when the task is created,
         * so a client replaced in the meantime receives the message.
         */
        MessageTask(PushEventForwarder owner, JSONObject data) {
            this.owner = owner;
            this.data = data;
        }

        @Override
        public void run() {
            owner.connectionManager.client.enqueueMessage(data);
        }
    }

    /** The push channel opened: the live session connects. */
    static class OpenTask extends BaseTask {
        final PushEventForwarder owner;
        final JSONObject data;

        OpenTask(PushEventForwarder owner, JSONObject data) {
            this.owner = owner;
            this.data = data;
        }

        @Override
        public void run() {
            owner.connectionManager.client.start();
        }
    }
}
