package com.apptimize;

/**
 * Report payload of a replica whose count differs from the one the service sent.
 */
class CountMismatchTask extends ActionRequestMap {
    final RemoteServiceClient client;

    CountMismatchTask(RemoteServiceClient client, String name, String event, Object[] args, long expected, long actual) {
        super(null, name, event, args, expected, actual);
        this.client = client;
    }
}
