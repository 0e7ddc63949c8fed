package com.apptimize;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflection helpers.
 */
final class ReflectionUtil {
    private static final String TAG = ReflectionUtil.class.getSimpleName();

    private ReflectionUtil() {
    }

    /** @return the method declared by the class or by one of its superclasses */
    static Method findMethod(Class<?> cls, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        for (Class<?> current = cls; current != null; current = current.getSuperclass()) {
            try {
                Method method = current.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        throw new NoSuchMethodException(cls.getName() + "." + name);
    }

    /** @return the class's type descriptor, e.g. Lcom/example/Name; */
    static String describe(Class<?> cls) {
        return "L" + cls.getName().replace('.', '/') + ";";
    }

    /** @return the path of the app code that holds the class, or null if the context has none */
    static String describe(HookContext owner, Class<?> cls) {
        if (owner.getContext() == null || owner.getContext().getApplicationInfo() == null) {
            return null;
        }
        if (cls.getClassLoader() != owner.getContext().getClassLoader()) {
            return null;
        }
        return owner.getContext().getApplicationInfo().sourceDir;
    }

    /** @return the value of an int field declared by the object's class or a superclass, 0 if there is none */
    static int getInt(Object object, String fieldName) {
        for (Class<?> current = object.getClass(); current != null; current = current.getSuperclass()) {
            try {
                Field field = current.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.getInt(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException | IllegalArgumentException e) {
                Logger.debugThrowable(TAG, fieldName, e);
                return 0;
            }
        }
        return 0;
    }
}
