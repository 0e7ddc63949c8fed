package com.apptimize;

import java.util.Map;

/**
 * Tells the live session of the enrollments and tracked events of the app's session as they happen.
 */
class SessionEventRelay implements SessionListener {
    final ServerMessageHandler owner;

    SessionEventRelay(ServerMessageHandler owner, EmptyMarker marker) {
        this.owner = owner;
    }

    @Override
    public void onEnrollmentChanged(long testId) {
        owner.sendNotice(String.valueOf(testId));
    }

    @Override
    public void onEventTracked(String eventName, EventType type, Map<String, Object> values) {
        owner.sendEvent(eventName, EventLevel.INFO, values);
    }
}
