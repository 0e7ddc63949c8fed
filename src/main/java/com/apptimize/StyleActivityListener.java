/*
 * Applies a StyleApplyTask's styles to its host's style store and then to each host record. This
 * happens only while the store still reports the task's style version; on a mismatch the callback
 * does nothing.
 */
package com.apptimize;

import android.app.Activity;

import java.util.Iterator;

class StyleActivityListener extends ActivityCallback {
    final StyleApplyTask owner;

    StyleActivityListener(StyleApplyTask owner) {
        this.owner = owner;
    }

    @Override
    public void onActivity(Activity activity) {
        int guard = ConnectionManager.loopGuard;
        if (SessionIds.equalsNullSafe(this.owner.host.styleStore.getVersion(), this.owner.styleVersion)) {
            this.owner.host.styleStore.setStyles(this.owner.styles);
            Iterator iterator = this.owner.host.records().iterator();

            while(iterator.hasNext()) {
                ObjectRecord record = (ObjectRecord)iterator.next();
                record.applyStyles(this.owner.host.styleStore);
                // The guard is read once before the loop, and a nonzero value stops the loop after
                // the first record.
                if (guard != 0) {
                    break;
                }
            }
        }

    }
}
