package com.apptimize;

import org.json.JSONArray;

public interface JsonSource extends Configurable {
    Long getId();
    JSONArray getJsonArrayFor(EvalContext args);
    JSONArray getJsonArray(EvalContext args);
}
