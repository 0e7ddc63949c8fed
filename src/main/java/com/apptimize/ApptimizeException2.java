package com.apptimize;

/**
 * A checked exception carrying a message.
 */
public class ApptimizeException2 extends Exception {
    public ApptimizeException2(String message) {
        super(message);
    }
}
