package com.apptimize;

/**
 * Runs when a replica's count still differs from the service's a while after it was reported
 * (a matching count cancels it): reports the mismatch.
 */
class CountCheckTask implements Runnable {
    final RemoteServiceClient client;
    final String name;
    final long expected;
    final long actual;

    CountCheckTask(RemoteServiceClient client, String name, long expected, long actual) {
        this.client = client;
        this.name = name;
        this.expected = expected;
        this.actual = actual;
    }

    @Override
    public void run() {
        client.dispatcher.onError(ErrorCode.GENERAL, new CountMismatchTask(client, name, null, null, expected, actual));
    }
}
