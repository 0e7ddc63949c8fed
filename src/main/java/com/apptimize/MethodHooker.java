package com.apptimize;

import java.lang.reflect.Method;

/**
 * A backend that hooks methods for {@link MethodHooks}.
 */
public interface MethodHooker {

    boolean isSupported();

    boolean initialize(boolean enabled);

    void hook(Method method, int id, boolean enabled);
}
