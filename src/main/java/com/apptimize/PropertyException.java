package com.apptimize;

/**
 * A property could not be read from or written to a view.
 */
public class PropertyException extends Exception {

    public PropertyException(String message) {
        super(message);
    }

    public PropertyException(String message, Throwable cause) {
        super(message, cause);
    }
}
