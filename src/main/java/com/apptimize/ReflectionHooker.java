/*
 * Installs method hooks through static methods looked up reflectively on a supplied target class.
 * initialize resolves the hook entry point, a static method taking (Class, int, Object, int). It
 * then calls a second static method with two descriptions, one of the aaa class and one of the
 * owner, and returns that method's Boolean answer. hook then prepares the owner and passes the
 * entry point each method's declaring class, an int field read from the Method object, the method
 * and its id. Checked reflection failures are logged through the owner's logger under this class's
 * simple name instead of being thrown.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectionHooker implements MethodHooker {
    private static final String[] lookupTable;

    static {
        String[] labels = new String[14];
        // Each entry is stored XOR-encoded and decoded once when the class loads.
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        for (int i = 0; i < labels.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int k;
                switch (pos % 5) {
                    case 0:
                        k = 4;
                        break;
                    case 1:
                        k = 127;
                        break;
                    case 2:
                        k = 115;
                        break;
                    case 3:
                        k = 90;
                        break;
                    default:
                        k = 80;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ k);
            }
            labels[i] = new String(chars).intern();
        }
        lookupTable = labels;
        className = ReflectionHooker.class.getSimpleName();
    }

    private static final String className;
    private Class<?> targetClass;
    private HookContext owner;
    private Method hookMethod;
    public ReflectionHooker(Class<?> targetClass, HookContext owner) {
        this.targetClass = targetClass;
        this.owner = owner;
    }

    @Override
    public boolean initialize(boolean enabled) {
        try {
            // hook uses the method stored here, so hook should run only after initialize has
            // returned true.
            this.hookMethod = this.targetClass.getMethod(lookupTable[7], Class.class, int.class, Object.class, int.class);
        } catch (NoSuchMethodException e) {
            this.owner.getLogger().log(className, lookupTable[6], Logger.stackTraceOf(e));
            return false;
        }

        try {
            aaa.aaa(null, null, null, null, null, null, null, null, null, null);
            String stubInfo = ReflectionUtil.describe(aaa.class);
            String ownerInfo = ReflectionUtil.describe(this.owner, aaa.class);
            // A null owner description makes it log twice and return false without calling the
            // second target-class method.
            if (ownerInfo == null) {
                this.owner.getLogger().log(lookupTable[5]);
                this.owner.getLogger().log(className, lookupTable[10], "");
                return false;
            }

            // The returned Object is cast and unboxed, so this call must yield a non-null Boolean.
            return (Boolean) this.targetClass.getMethod(lookupTable[3], String.class, String.class).invoke(null, stubInfo, ownerInfo);
        } catch (NoSuchMethodException e) {
            this.owner.getLogger().log(className, lookupTable[4], Logger.stackTraceOf(e));
            return false;
        } catch (IllegalAccessException e) {
            this.owner.getLogger().log(className, lookupTable[8], Logger.stackTraceOf(e));
            return false;
        } catch (InvocationTargetException e) {
            this.owner.getLogger().log(className, lookupTable[9], Logger.stackTraceOf(e));
            return false;
        }
    }

    // A NoSuchMethodException raised inside the hook is passed on to the caller.
    private void invokeHook(Class<?> declaringClass, int flags, Method method, int id) throws NoSuchMethodException {
        // IllegalAccessException and any cause other than NoSuchMethodException are logged and
        // swallowed, so hook returns normally for them.
        try {
            this.hookMethod.invoke(null, declaringClass, flags, method, id);
        } catch (IllegalAccessException e) {
            this.owner.getLogger().log(className, lookupTable[2], Logger.stackTraceOf(e));
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof NoSuchMethodException) {
                throw (NoSuchMethodException) cause;
            }

            this.owner.getLogger().log(className, lookupTable[1], Logger.stackTraceOf(e));
        }
    }

    @Override
    public void hook(Method method, int id, boolean enabled) {
        try {
            // The NoSuchFieldException and IllegalAccessException caught below can come only from
            // this call. invokeHook handles its own IllegalAccessException and declares only
            // NoSuchMethodException.
            HookPreparer.prepare(this.owner);
            this.invokeHook(method.getDeclaringClass(), getHookFlags(method), method, id);
        } catch (NoSuchMethodException e) {
            this.owner.getLogger().log(className, lookupTable[11], Logger.stackTraceOf(e));
        } catch (NoSuchFieldException e) {
            this.owner.getLogger().log(className, lookupTable[13], Logger.stackTraceOf(e));
        } catch (IllegalAccessException e) {
            this.owner.getLogger().log(className, lookupTable[12], Logger.stackTraceOf(e));
        }

    }

    private static int getHookFlags(Method method) {
        // Reads an int field, named by lookupTable[0], from the Method object itself.
        return ReflectionUtil.getInt(method, lookupTable[0]);
    }

    @Override
    public boolean isSupported() {
        // Reports support unconditionally; whether hooking works is decided in initialize.
        return true;
    }
}
