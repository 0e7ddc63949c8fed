/*
 * Single-method callback that receives a result object and an int line value.
 */
package com.apptimize;

public interface ValueCallback {
    void onResult(Object result, int line);
}
