/*
 * Checked exception that carries only a description message.
 */
package com.apptimize;

public class ApptimizeException extends Exception {
    private static final long serialVersionUID = -2067110583615592536L;

    public ApptimizeException(String description) {
        super(description);
    }
}
