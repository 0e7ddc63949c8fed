/*
 * Immutable pair of key and value strings, fixed in the constructor.
 */
package com.apptimize;

public class KeyValue {
    public KeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public final String key;
    public final String value;
}
