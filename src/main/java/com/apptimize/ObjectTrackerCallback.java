/*
 * For each result, looks up the object in the manager's objectTracker. When a record exists, it
 * queues a FragmentNodeTask with the object, position and record, then marks the node updater
 * dirty; untracked objects are ignored.
 */
package com.apptimize;

class ObjectTrackerCallback implements ValueCallback {

    final ConnectionManager manager;

    private ObjectTrackerCallback(ConnectionManager manager) {
        this.manager = manager;
    }

    @Override
    public void onResult(Object fragment, int position) {
        ObjectRecord fragmentRecord = manager.objectTracker.getValue(fragment);
        if (fragmentRecord != null) {
            manager.taskQueue.post(new FragmentNodeTask(this, fragment, position, fragmentRecord));
            manager.nodeUpdater.markDirty();
        }
    }
}
