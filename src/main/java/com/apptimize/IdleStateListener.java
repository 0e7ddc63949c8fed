/*
 * Reacts to the app going idle or active on behalf of a WebSocketClient. Going idle delays its
 * subscription by 5. Becoming active closes a started connection, or unsubscribes a client still
 * in its initial state.
 */
package com.apptimize;

class IdleStateListener implements IdleCallback {
	final WebSocketClient client;

	IdleStateListener(WebSocketClient client) {
		this.client = client;
	}

	@Override
	public void onIdle() {
		client.subscription.delay(5L);
	}

	@Override
	public void onActive() {
		// Locking the client makes reading and changing its state a single step against other code
		// that locks the client.
		synchronized (client) {
			ConnectionState state = client.state;
            if (state == ConnectionState.STARTED) {
				client.state = ConnectionState.DISCONNECTED;
				client.close();
				if (ServerMessageHandler.debugLogging) {
					// Fall through to subscription
				} else {
					return;
				}
			}

			// Tests the state captured before any change, so a connection that was just closed
			// never also unsubscribes.
			boolean subscribed = (state == ConnectionState.INIT);
			if (subscribed) {
				client.unsubscribe();
			}
		}
	}
}
