package com.apptimize;

import java.util.Map;

final class UnqualifiedKeyFilter implements EntryFilter {

    @Override
    public boolean matches(Map.Entry<String, Object> e) {
        return AttributeScope.DEFAULT.getUnqualifiedKey(e.getKey()) == null;
    }
}
