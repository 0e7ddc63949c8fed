package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A test set a live session sends for preview: the config's tests, plus the entries whose filters the app
 * evaluates for the session and reports back (see ServerMessageHandler.sendBatch).
 */
class WebSocketMessage extends TestSetState {
    // The message's keys (config, entries, entry id); hidden like the rest of the session's protocol.
    private static final String[] KEYS = {"", "", ""};

    private final List<JsonSource> entries;

    private WebSocketMessage(ExperimentConfig config, List<JsonSource> entries) {
        super(0, null, config, null);
        this.entries = Collections.unmodifiableList(entries);
    }

    static WebSocketMessage fromJson(JSONObject json, AppRuntime runtime) throws ApptimizeException, JSONException {
        if (!json.has(KEYS[0])) {
            throw new ApptimizeException(WebSocketMessage.class.getSimpleName());
        }
        ExperimentConfig config = ExperimentConfig.fromJson(json.getJSONObject(KEYS[0]), runtime);
        List<JsonSource> entries = new ArrayList<JsonSource>();
        JSONArray entriesJson = json.optJSONArray(KEYS[1]);
        if (entriesJson != null) {
            for (int i = 0; i < entriesJson.length(); i++) {
                JSONObject entryJson = entriesJson.getJSONObject(i);
                Long id = entryJson.has(KEYS[2]) ? Long.valueOf(entryJson.getLong(KEYS[2])) : null;
                entries.add(new Entry(id, ExperimentConfig.fromJson(entryJson, runtime)));
            }
        }
        return new WebSocketMessage(config, entries);
    }

    List<JsonSource> getEntries() {
        return entries;
    }

    /** One config of the message, with the id its results are reported under. */
    static class Entry implements JsonSource {
        private final Long id;
        private final ExperimentConfig config;

        Entry(Long id, ExperimentConfig config) {
            this.id = id;
            this.config = config;
        }

        @Override
        public Long getId() {
            return id;
        }

        @Override
        public List<FilterRule> getVariants() {
            return config.getVariants();
        }

        @Override
        public List<FilterRule> getFeatures() {
            return config.getFeatures();
        }

        private List<FilterRule> allRules() {
            List<FilterRule> rules = new ArrayList<FilterRule>(getVariants());
            rules.addAll(getFeatures());
            return rules;
        }

        /** The rules that apply in the context, with their values. */
        @Override
        public JSONArray getJsonArrayFor(EvalContext context) {
            return FilterRule.toJsonArrayFor(FilterRule.filterApplicable(allRules(), context), context);
        }

        /** The rules that do not apply in the context. */
        @Override
        public JSONArray getJsonArray(EvalContext context) {
            return FilterRule.toJsonArray(new ArrayList<FilterRule>(FilterRule.filterNotApplicable(allRules(), context)));
        }
    }
}
