package com.apptimize;

import org.json.JSONArray;

public interface JsonSource extends Configurable {
    Long getId();
    JSONArray getJsonArrayFor(EvaluationContext args);
    JSONArray getJsonArray(EvaluationContext args);
}
