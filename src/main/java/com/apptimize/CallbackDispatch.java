/*
 * The generation's list is taken out of the owner before it runs, so it runs once, and a later
 * dispatch of the same id finds nothing and returns.
 */
package com.apptimize;

import java.util.List;

// Runs the completion callbacks of one load generation.
class CallbackDispatch extends BaseTask {
    final ImageCache owner;
    final int id;

    CallbackDispatch(ImageCache owner, int id) {
        this.owner = owner;
        this.id = id;
    }

    @Override
    public void run() {
        List<BaseTask> list = owner.callbacks.remove(id);
        if (list == null) {
            return;
        }
        for (BaseTask callback : list) {
            callback.run();
        }
    }
}
