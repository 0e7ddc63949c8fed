package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * A resource (an image, a file) that a variant needs before it can be shown.
 */
public class Request {
    private final SyncableRecord record;

    public Request(SyncableRecord record) {
        this.record = record;
    }

    public static List<SyncableRecord> toRecords(List<Request> requests) {
        List<SyncableRecord> records = new ArrayList<SyncableRecord>();
        for (Request request : requests) {
            records.add(request.record);
        }
        return records;
    }
}
