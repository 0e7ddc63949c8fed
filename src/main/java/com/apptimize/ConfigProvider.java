/*
 * Supplies a SessionStore through its single getConfig method.
 */
package com.apptimize;

public interface ConfigProvider {
    public SessionStore getConfig();
}
