/*
 * Records the id of idTask under ApptimizeManager.buildKey, unless callGuard blocks the call at
 * VERBOSE level. The id goes into the attribute store's INTERNAL scope when a store exists, and
 * otherwise into Apptimize.pendingAttributes.
 */
package com.apptimize;

class LogEventTask extends BaseTask {
    final IdTask idTask;


    private static final String logTag;
   
    static {
        char[] chars = "".toCharArray();
        byte keyIndex = 0;
        for (int o = 0; o < chars.length; o++) {
            chars[o] = (char) (((int) chars[o]) ^ (new int[]{106, 85, 36, 81, 90})[keyIndex]);
            keyIndex = (byte) (((keyIndex + 1) % (new int[]{106, 85, 36, 81, 90}).length));
        }
        logTag = new String(chars).intern();
    }

    LogEventTask(IdTask idTask) {
        this.idTask = idTask;
    }

    @Override public void run()
    {
        if (Apptimize.callGuard != null && Apptimize.callGuard.blocks(com.apptimize.ApptimizeOptions.LogLevel.VERBOSE, Apptimize.guardTarget, logTag)) {
            return;
        }
        if (Apptimize.attributeStore != null) {
            Apptimize.attributeStore.setAttribute(com.apptimize.AttributeScope.INTERNAL, ApptimizeManager.buildKey, idTask.id);
            // With debugFlag set, the id is written to both the store and pendingAttributes.
            if (!Apptimize.debugFlag) {
                return;
            }
        }

        // Reached when there is no attribute store, or when debugFlag is set.
        Apptimize.pendingAttributes.put(ApptimizeManager.buildKey, idTask.id);
    }
}
