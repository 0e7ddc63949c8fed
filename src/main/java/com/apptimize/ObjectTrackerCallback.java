package com.apptimize;

class ObjectTrackerCallback implements ValueCallback {

    final ConnectionManager manager;

    private ObjectTrackerCallback(ConnectionManager manager) {
        this.manager = manager;
    }

    @Override
    public void onResult(Object obj, int result) {
        ObjectRecord fragmentRecord = manager.objectTracker.getValue(obj);
        if (fragmentRecord != null) {
            manager.taskQueue.post(new FragmentNodeTask(this, obj, result, fragmentRecord));
            manager.nodeUpdater.markDirty();
        }
    }
}
