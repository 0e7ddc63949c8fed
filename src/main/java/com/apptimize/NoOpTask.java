/*
 * Task whose run does nothing. It only holds a reference to an ImageCache.
 */
package com.apptimize;

class NoOpTask extends BaseTask {
    final ImageCache owner;

    NoOpTask(ImageCache owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
    }
}
