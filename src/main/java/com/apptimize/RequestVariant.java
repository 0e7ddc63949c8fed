package com.apptimize;

/**
 * A variant node that needs a resource.
 */
public class RequestVariant extends MessageFormatter {
    private final Request request;

    public RequestVariant(Request request) {
        this.request = request;
    }

    public Request getRequest() {
        return request;
    }
}
