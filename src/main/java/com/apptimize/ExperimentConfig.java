/*
 * Holds one parsed configuration, fixed at construction: a rule list, Targeting and Triggers
 * condition sets, experiment variants, events and optional ConfigOptions. fromJson builds it from
 * a JSON object, and toJson writes it back while leaving out empty lists and absent options. As a
 * TargetNode it hands itself to a visitor in matches and exposes its variants and events as
 * children. getVariants and getFeatures forward the condition lists of its Targeting and Triggers
 * parts.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExperimentConfig implements Configurable, TargetNode {
    private final ExperimentList targeting;
    private final Targeting variants;
    private final Triggers features;
    private final List<ExperimentVariant> experiments;
    private final List<Event> items;
    private final ConfigOptions extras;
    private static final String[] strings;

    static {
        // Decodes the obfuscated string table.
        String[] encoded = { "", "", "", "", "", "", "", "" };
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int i = 0;
            while (i < chars.length) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 30;
                        break;
                    case 1:
                        key = 32;
                        break;
                    case 2:
                        key = 115;
                        break;
                    case 3:
                        key = 47;
                        break;
                    default:
                        key = 70;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
                i++;
            }
            decoded[n] = new String(chars).intern();
        }
        strings = decoded;
    }

    private ExperimentConfig(ExperimentList rules, Targeting variants, Triggers features, List<ExperimentVariant> experiments, List<Event> triggers, ConfigOptions options) {
        this.targeting = rules;
        this.variants = variants;
        this.features = features;
        this.experiments = experiments;
        this.items = triggers;
        this.extras = options;
    }

    /**
     * When a key is absent, the rule list defaults to ExperimentList.empty(), the variant and
     * event lists stay empty and the options stay null. Targeting and Triggers read from the whole
     * top-level object, and errorSink is passed to each child parser.
     */
    public static ExperimentConfig fromJson(JSONObject json, EventSink errorSink) throws org.json.JSONException {
        boolean flag = SelectedVariant.flag;
        ExperimentList experimentList = ExperimentList.empty();
        JSONArray rulesJson = json.optJSONArray(strings[1]);
        if (rulesJson != null) {
            experimentList = ExperimentList.fromJson(rulesJson);
        }
        Targeting variants = Targeting.fromJson(json, errorSink);
        Triggers features = Triggers.fromJson(json, errorSink);
        List<ExperimentVariant> experiments = new ArrayList();
        JSONArray experimentsJson = json.optJSONArray(strings[0]);
        if (experimentsJson != null) {
            // Each array element must be a JSON object, because getJSONObject throws JSONException
            // otherwise and that aborts the whole parse.
            for (int i = 0; i != experimentsJson.length(); i++) {
                experiments.add(ExperimentVariant.fromJson(experimentsJson.getJSONObject(i), errorSink));
                if (flag) {
                    break;
                }
            }
        }
        List<Event> triggers = new ArrayList();
        JSONArray triggersJson = json.optJSONArray(strings[3]);
        if (triggersJson != null) {
            for (int i = 0; i != triggersJson.length(); i++) {
                triggers.add(Event.fromJson(triggersJson.getJSONObject(i), errorSink));
                if (flag) {
                    break;
                }
            }
        }
        // Stays null when the key is missing, so getExtras can return null and toJson then skips
        // the key.
        ConfigOptions options = null;
        JSONObject optionsJson = json.optJSONObject(strings[2]);
        if (optionsJson != null) {
            options = ConfigOptions.fromJson(optionsJson);
        }
        return new ExperimentConfig(experimentList, variants, features, experiments, triggers, options);
    }

    public JSONObject toJson() throws org.json.JSONException {
        boolean flag = SelectedVariant.flag;
        JSONObject json = new JSONObject();
        // The rule array is written only when the list holds at least one experiment, so an empty
        // rule list produces no key at all.
        if (!this.targeting.getExperiments().isEmpty()) {
            JSONArray rulesJson = this.targeting.toJson();
            json.put(strings[5], rulesJson);
        }
        // Targeting and Triggers add their own entries directly into this same top-level object
        // rather than under a nested key.
        this.variants.writeTo(json);
        this.features.writeTo(json);
        if (!this.experiments.isEmpty()) {
            JSONArray experimentsJson = new JSONArray();
            for (ExperimentVariant experiment : this.experiments) {
                experimentsJson.put(experiment.toJson());
                if (flag) {
                    break;
                }
            }
            json.put(strings[7], experimentsJson);
        }
        if (!this.items.isEmpty()) {
            JSONArray triggersJson = new JSONArray();
            for (Event trigger : this.items) {
                triggersJson.put(trigger.toJson());
                if (flag) {
                    break;
                }
            }
            json.put(strings[4], triggersJson);
        }
        if (this.extras != null) {
            json.put(strings[6], this.extras.toJson());
        }
        return json;
    }

    @Override
    public List<FilterRule> getVariants() {
        return this.variants.getConditions();
    }

    @Override
    public List<FilterRule> getFeatures() {
        return this.features.getConditions();
    }

    public ExperimentList getTargeting() {
        return this.targeting;
    }

    public List<ExperimentVariant> getExperiments() {
        return this.experiments;
    }

    public List<Event> getItems() {
        return this.items;
    }

    public ConfigOptions getExtras() {
        return this.extras;
    }

    /**
     * Uses double dispatch: the visitor's visitExperimentConfig decides the result, so the
     * matching logic lives in the visitor.
     */
    @Override
    public boolean matches(TargetNodeVisitor visitor) {
        return visitor.visitExperimentConfig(this);
    }

    @Override
    public List<TargetNode> getChildren() {
        // Children are the experiment variants followed by the events, copied into a new list and
        // wrapped read-only. The rule list, Targeting, Triggers and options are not part of the
        // tree walk.
        List<TargetNode> nodes = new ArrayList();
        nodes.addAll(getExperiments());
        nodes.addAll(getItems());
        return Collections.unmodifiableList(nodes);
    }
}
