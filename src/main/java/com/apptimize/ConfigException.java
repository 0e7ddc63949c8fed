package com.apptimize;

/**
 * A wrong startup property (unknown key, unknown value, bad number).
 */
public class ConfigException extends RuntimeException {
    public ConfigException(String msg) {
        super(msg);
    }
}
