package com.apptimize;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Copies the running SDK's test infos into the fetcher's result (null while the SDK is not started).
 */
class TestInfoCopyTask extends BaseTask {
    final TestInfoFetcher fetcher;
    final AtomicReference<Map<String, ApptimizeTestInfo>> result;

    TestInfoCopyTask(TestInfoFetcher fetcher, AtomicReference<Map<String, ApptimizeTestInfo>> result) {
        this.fetcher = fetcher;
        this.result = result;
    }

    @Override
    public void run() {
        ApptimizeManager manager = Apptimize.attributeStore;
        if (manager != null) {
            result.set(manager.getTestInfos());
        }
    }
}
