package com.apptimize;

import java.util.Date;

/**
 * A marker file as read: when it was written and what it says.
 */
class CacheMarker {
    private final Date date;
    private final String content;

    CacheMarker(Date date, String content) {
        this.date = date;
        this.content = content;
    }

    public Date getDate() {
        return date;
    }

    public String getContent() {
        return content;
    }
}
