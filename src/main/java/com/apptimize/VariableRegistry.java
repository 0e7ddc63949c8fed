package com.apptimize;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The dynamic variables the app has declared, by qualified name (the live session lists them).
 */
final class VariableRegistry {
    private static final Map<String, List<ApptimizeVar>> variables = new LinkedHashMap<String, List<ApptimizeVar>>();

    private VariableRegistry() {
    }

    /** Adds a variable unless one of the same name, type and default is known already. */
    static synchronized void register(ApptimizeVar<?> variable) {
        String key = ApptimizeVarAccessor.getQualifiedName(variable);
        List<ApptimizeVar> list = variables.get(key);
        if (list == null) {
            list = new ArrayList<ApptimizeVar>();
            variables.put(key, list);
        }
        for (ApptimizeVar known : list) {
            if (CommonUtils.equalsNullSafe(ApptimizeVarAccessor.getDefaultValue(known), ApptimizeVarAccessor.getDefaultValue(variable))) {
                return;
            }
        }
        list.add(variable);
    }

    /** A copy of the registry. */
    static synchronized Map<String, List<ApptimizeVar>> getAll() {
        Map<String, List<ApptimizeVar>> copy = new LinkedHashMap<String, List<ApptimizeVar>>();
        for (Map.Entry<String, List<ApptimizeVar>> entry : variables.entrySet()) {
            copy.put(entry.getKey(), new ArrayList<ApptimizeVar>(entry.getValue()));
        }
        return copy;
    }
}
