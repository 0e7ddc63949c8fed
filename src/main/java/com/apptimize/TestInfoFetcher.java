package com.apptimize;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A class that can be used to fetch the current Apptimize test info.
 */
final class TestInfoFetcher extends ValueFetcher<Map<String, ApptimizeTestInfo>> {

    final ApptimizeOptions options;

    TestInfoFetcher(ApptimizeOptions options) {
        this.options = options;
    }

    /**
     * Runs a task through the dispatcher and returns the test info it stores in the result reference.
     */
    @Override public Map<String, ApptimizeTestInfo> fetchTestInfo()
    {
        final AtomicReference<Map<String, ApptimizeTestInfo>> result = new AtomicReference<Map<String, ApptimizeTestInfo>>(null);

        ThreadDispatcher.runInline(new TestInfoCopyTask(this, result));

        return result.get();

    }
}
