/*
 * Abstract Runnable base for the SDK's tasks; subclasses supply run.
 */
package com.apptimize;

public abstract class BaseTask implements Runnable {
    static int counter;
    static int flag;

    @Override
    public abstract void run();
}
