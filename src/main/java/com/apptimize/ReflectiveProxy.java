package com.apptimize;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * Calls the named methods of an object for another process: an {@link EventLogger} records a call, the
 * other processes replay it through this proxy (registered by {@link ProxyBuilder}).
 */
class ReflectiveProxy {
    private final Object target;

    ReflectiveProxy(Object target, Map<String, Method> methods) {
        this.target = target;
    }

    /** The proxy's checksum: the same for its target class in every process. */
    long getId() {
        return target.getClass().getName().hashCode();
    }
}
