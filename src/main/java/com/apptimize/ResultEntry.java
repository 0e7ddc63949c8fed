package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One evaluated result as sent to the live session: its id and its values for the context.
 */
class ResultEntry extends JSONObject {
    static final String ID_KEY = "id";
    static final String VALUES_KEY = "values";

    ResultEntry(ServerMessageHandler owner, Long id, JsonSource source, EvalContext context) throws JSONException {
        put(ID_KEY, id);
        put(VALUES_KEY, source.getJsonArrayFor(context));
    }
}
