/*
 * Holds a start, an end and a count as public mutable fields, plus the ConfigTracker it was
 * created with.
 */
package com.apptimize;

class TimeWindow {
    public long start;
    public long end;
    public long count;

    TimeWindow(ConfigTracker tracker, long windowStart, long windowEnd, long windowCount) {
        this.tracker = tracker;
        this.start = windowStart;
        this.end = windowEnd;
        this.count = windowCount;
    }

    final ConfigTracker tracker;
}
