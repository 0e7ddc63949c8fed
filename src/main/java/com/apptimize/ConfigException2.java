/*
 * Checked exception that carries only a message string to its caller.
 */
package com.apptimize;

public class ConfigException2 extends Exception {
    public ConfigException2(String msg) {
        super(msg);
    }
}
