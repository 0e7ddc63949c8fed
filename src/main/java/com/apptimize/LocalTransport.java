package com.apptimize;

/**
 * Transport of a core that is not yet bound to the service (before {@code init}): all state lives in this
 * process, so changes are already applied where they happen and only reach the core's local bridge.
 */
class LocalTransport extends ServiceClient {
    private final ApptimizeCore core;
    private boolean stopped = false;

    LocalTransport(ApptimizeCore core) {
        this.core = core;
    }

    @Override
    public int getPid() {
        return android.os.Process.myPid();
    }

    @Override
    public void connect() {
        stopped = false;
    }

    @Override
    public void dispatchEvent(String transcript, String eventName, long timestampMs, Object[] values) {
        if (!stopped) {
            core.recordTiming(transcript, timestampMs);
        }
    }

    @Override
    public void trackEvent(String transcript, String eventName, long timestampMs, Object[] values) {
        if (!stopped) {
            core.recordTiming(transcript, timestampMs);
        }
    }

    @Override
    public void setListener(ServiceListener listener) {
    }

    @Override
    public void requestUserId() {
    }

    @Override
    public void requestAppData() {
    }

    @Override
    public void stop() {
        stopped = true;
    }
}
