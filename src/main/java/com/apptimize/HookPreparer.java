package com.apptimize;

import java.lang.reflect.Method;

/**
 * Readies a hook context once before the first method is hooked: the stub that hooked calls are bound to must be
 * resolved and callable.
 */
final class HookPreparer {

    private HookPreparer() {
    }

    static void prepare(HookContext context) throws NoSuchFieldException, IllegalAccessException {
        if (context.prepared) {
            return;
        }
        for (Method method : aaa.class.getDeclaredMethods()) {
            method.setAccessible(true);
        }
        context.prepared = true;
    }
}
