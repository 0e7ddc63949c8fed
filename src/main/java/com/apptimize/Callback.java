/*
 * Receives completion, a text message, raw bytes, a numeric code with message, or an exception.
 */
package com.apptimize;

public interface Callback {
    public void onComplete();
    public void onMessage(String message);
    public void onData(byte[] data);
    public void onCode(int code, String message);
    public void onError(Exception e);
}
