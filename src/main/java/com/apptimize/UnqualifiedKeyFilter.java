package com.apptimize;

import java.util.Map;

final class UnqualifiedKeyFilter implements EntryFilter {

    @Override
    public boolean matches(Map.Entry<String, Object> entry) {
        return AttributeScope.DEFAULT.getUnqualifiedKey(entry.getKey()) == null;
    }
}
