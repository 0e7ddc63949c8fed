package com.apptimize;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The attribute scopes a reader sees, first to last (a later scope wins on a key).
 */
class AttributeContext {
    private final List<AttributeScope> scopes;

    AttributeContext(AttributeScope... scopes) {
        this.scopes = Collections.unmodifiableList(Arrays.asList(scopes));
    }

    List<AttributeScope> getScopes() {
        return scopes;
    }
}
