package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Calls the named methods of an object for another process: an {@link EventLogger} records a call, the
 * other processes replay it through this proxy (registered by {@link ProxyBuilder}).
 */
class ReflectiveProxy {
    private static final String TAG = ReflectiveProxy.class.getSimpleName();

    private final Object target;
    private final Map<String, Method> methods;

    ReflectiveProxy(Object target, Map<String, Method> methods) {
        this.target = target;
        this.methods = new HashMap<String, Method>(methods);
    }

    /** The proxy's checksum: the same for its target class in every process. */
    long getId() {
        return target.getClass().getName().hashCode();
    }

    /** Runs the named method of the target with the arguments. */
    Object call(String methodName, Object[] args) {
        Method method = methods.get(methodName);
        if (method == null) {
            Logger.errorGated(TAG, String.valueOf(methodName));
            return null;
        }
        try {
            return method.invoke(target, args);
        } catch (IllegalAccessException e) {
            Logger.errorGatedThrowable(TAG, methodName, e);
        } catch (InvocationTargetException e) {
            Logger.errorGatedThrowable(TAG, methodName, e.getCause());
        }
        return null;
    }
}
