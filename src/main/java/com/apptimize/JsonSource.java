/*
 * Configurable source that exposes a Long id and JSON arrays computed for an evaluation context.
 */
package com.apptimize;

import org.json.JSONArray;

public interface JsonSource extends Configurable {
    Long getId();
    JSONArray getJsonArrayFor(EvalContext context);
    JSONArray getJsonArray(EvalContext context);
}
