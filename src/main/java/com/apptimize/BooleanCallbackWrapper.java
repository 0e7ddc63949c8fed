package com.apptimize;

/**
 * Passes an on/off value to {@link ServerMessageHandler#setEnabled(boolean)}.
 */
class BooleanCallbackWrapper {
    final ServerMessageHandler owner;

    BooleanCallbackWrapper(ServerMessageHandler owner, Object marker) {
        this.owner = owner;
    }

    void onValue(boolean value) {
        owner.setEnabled(value);
    }
}
