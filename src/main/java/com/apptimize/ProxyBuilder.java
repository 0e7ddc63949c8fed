/*
 * Collects named, accessible Method objects for one target object. build wraps the target and
 * those methods in a ReflectiveProxy and registers a lookup for it with the core. The lookup is
 * named after the target's class plus a suffix and maps one entry to a ReflectiveProxy method
 * taking a String and an Object[]. The result pairs the proxy with that lookup in an EventLogger.
 * When that method cannot be found, the failure is logged and build returns null.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class ProxyBuilder {
    private Map<String, Method> methods = new HashMap<String, Method>();
    private Object target;

    public ProxyBuilder(Object target) {
        this.target = target;
    }

    public ProxyBuilder addMethod(String name, Method method) {
        // Made accessible here so that non-public methods can be invoked reflectively later.
        method.setAccessible(true);
        // Adding the same name twice keeps only the later method.
        methods.put(name, method);
        return this;
    }

    public EventLogger build(ApptimizeCore core) {
        try {
            ReflectiveProxy proxy = new ReflectiveProxy(target, methods);
            ReplicatedState lookup =
                new LookupBuilder(proxy)
                .named(target.getClass().getName() + strings[2])
                .register(strings[1], ReflectiveProxy.class.getDeclaredMethod("", String.class, Object[].class))
                .build(core);
            return new EventLogger(proxy, lookup);
        } catch(NoSuchMethodException e) {
            Logger.errorGatedThrowable(EventLogger.tag, strings[0], e);
        }

        // Reached only after a NoSuchMethodException, so callers must handle a null result.
        return null;
    }

    private static final String[] strings;
    static {
        // Decodes the obfuscated string table.
        String[] encoded = {"", "", ""};
        String _a[] = new String[encoded.length];

        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int idx = 0;
            // Each character is XORed with a key chosen by its index modulo 5; index 4 uses 99.
            while (idx < chars.length) {
                int key;
                switch (idx % 5) {
                    case 0:
                        key = 19;
                        break;
                    case 1:
                        key = 110;
                        break;
                    case 2:
                        key = 79;
                        break;
                    case 3:
                        key = 95;
                        break;
                    default:
                        key = 99;
                        break;
                }
                chars[idx] = (char) (chars[idx] ^ key);
                idx++;
            }
            _a[n] = new String(chars).intern();
        }

        strings = _a;
    }
}
