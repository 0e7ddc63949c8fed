/*
 * Builds two lookup tables, indexed by enum ordinal, that give each listed ChangeKind and
 * LifecycleState constant a case number starting at 1, so code can switch on plain ints; any
 * ordinal not assigned stays 0.
 */
package com.apptimize;

class EnumSwitchMap {
    static final int[] lifecycleStateMap;
    static final int[] changeKindMap = new int[ChangeKind.values().length];

    static {
        // Each assignment has its own try so that a constant missing from the enum at run time
        // skips only that entry and the rest of the table is still filled.
        try {
            changeKindMap[ChangeKind.ADDED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            changeKindMap[ChangeKind.REMOVED.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            changeKindMap[ChangeKind.UPDATED.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            changeKindMap[ChangeKind.MOVED.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }

        // This table is final with no initializer, so it must be created here before it is filled.
        lifecycleStateMap = new int[LifecycleState.values().length];
        try {
            lifecycleStateMap[LifecycleState.STARTED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            lifecycleStateMap[LifecycleState.PAUSED.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            lifecycleStateMap[LifecycleState.STOPPED.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
    }
}
