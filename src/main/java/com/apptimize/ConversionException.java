package com.apptimize;

/**
 * A checked exception carrying a message.
 */
public class ConversionException extends Exception {
    public ConversionException(String message) {
        super(message);
    }
}
