package com.apptimize;

// A screenshot message could not be built yet; the shot is retried.
class ShotException extends Exception {
    ShotException(String message) {
        super(message);
    }

    ShotException(Throwable cause) {
        super(cause);
    }
}
