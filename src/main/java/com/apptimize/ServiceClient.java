package com.apptimize;

/**
 * A process's link to the service that shares state between the app's processes.
 */
abstract class ServiceClient {
    abstract int getPid();

    abstract void connect();

    abstract void dispatchEvent(String name, String eventName, long value, Object[] args);

    abstract void trackEvent(String name, String eventName, long value, Object[] args);

    abstract void setListener(ServiceListener listener);

    /** Asks the service for the active-process lock. */
    abstract void requestUserId();

    /** Gives the active-process lock back. */
    abstract void requestAppData();

    abstract void stop();
}
