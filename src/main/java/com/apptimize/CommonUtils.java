package com.apptimize;

/**
 * The shared static helpers (see {@link SessionIds}), plus the app's context helper once configured.
 */
class CommonUtils extends SessionIds {
    static volatile ContextHelper contextHelper;

    static void configure(ContextHelper helper) {
        contextHelper = helper;
    }
}
