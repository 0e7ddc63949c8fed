package com.apptimize;

import org.json.JSONObject;

class PushEventForwarder implements PushEventHandler {
    final ConnectionManager connectionManager;

    private PushEventForwarder(ConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
    }

    @Override
    public void handleUpdate(JSONObject data) {
        this.connectionManager.client.applyUpdate(data);
    }

    @Override
    public void handleClose(JSONObject data) {
        this.connectionManager.client.close();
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
        this.connectionManager.statusHandler.handle(data);
    }

    @Override
    public void handleReset() {
        this.connectionManager.disconnect();
        this.connectionManager.client.reset();
    }
}
