package com.apptimize;

public class KeyValue {
    public KeyValue(String _k, String _v) {
        this.key = _k;
        this.value = _v;
    }

    public final String key;
    public final String value;
}
