/*
 * Publishes chosen methods of one target object as a named handler: register collects
 * key-to-method pairs, named overrides the default name (the target's class name), and build wraps
 * the target, name and methods in a ReplicatedState that it adds to the core under that name.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

// Publishes named methods of an object as a handler on the cross-process hub.
public class LookupBuilder {
    private final Object target;
    private final Map<String, Method> methods = new HashMap<String, Method>();
    private String name;

    public LookupBuilder(Object target) {
        this.target = target;
        this.name = target.getClass().getName();
    }

    public LookupBuilder register(String key, Method method) {
        // Makes non-public methods callable later; a key registered twice keeps only the later
        // method.
        method.setAccessible(true);
        methods.put(key, method);
        return this;
    }

    public LookupBuilder named(String name) {
        this.name = name;
        return this;
    }

    public ReplicatedState build(ApptimizeCore core) {
        ReplicatedState lookup = new ReplicatedState(core, name, target, methods);
        core.addHandler(name, lookup);
        return lookup;
    }
}
