package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class ProxyBuilder {
    private Map<String, Method> methods = new HashMap<String, Method>();
    private Object target;

    public ProxyBuilder(Object o) {
        target = o;
    }

    public ProxyBuilder addMethod(String name, Method m) {
        m.setAccessible(true);
        methods.put(name, m);
        return this;
    }

    public EventLogger build(ApptimizeCore service) {
        try {
            ReflectiveProxy tgt = new ReflectiveProxy(target, methods);
            ReplicatedState vl =
                new LookupBuilder(tgt)
                .named(target.getClass().getName() + strings[2])
                .register(strings[1], ReflectiveProxy.class.getDeclaredMethod("", String.class, Object[].class))
                .build(service);
            EventLogger t = new EventLogger(tgt, vl);
            return t;
        } catch(NoSuchMethodException ex) {
            Logger.errorGatedThrowable(EventLogger.tag, strings[0], ex);
        }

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
