/*
 * Task whose run calls flush on the ConnectionManager given at construction.
 */
package com.apptimize;

class DeferredFlushTask extends BaseTask {

    final ConnectionManager owner;

    DeferredFlushTask(ConnectionManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.flush();
    }
}
