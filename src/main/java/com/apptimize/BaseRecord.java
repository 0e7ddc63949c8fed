package com.apptimize;

// A record or drawable state that could not be read.
public class BaseRecord extends Exception {
    public BaseRecord() {
    }

    public BaseRecord(Throwable cause) {
        super(cause);
    }
}
