/*
 * One test as assigned to the user: its identifying names and ids, the variant, the variant's
 * values and its targeting rules, readable from and writable to JSON. Values and rules are copied
 * into unmodifiable lists at construction, so the object doesn't change afterward. As a leaf of
 * the targeting tree, it offers each value to a visitor in turn, and filtersHold decides
 * enrollment by checking the rules against an evaluation context.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One test of the config as assigned to this user: the experiment, the variant and the values the variant gives.
 */
public class ExperimentVariant implements TargetNode {
    private final Long testId;
    private final String testName;
    private final long experimentId;
    private final String experimentName;
    private final String variantName;
    private final int variantId;
    private final long cycle;
    private final Long startTime;
    private final String testType;
    private final List<Experiment> values;
    private final List<FilterRule> filters;

    public ExperimentVariant(Long testId, String testName, long experimentId, String experimentName, String variantName,
                             int variantId, long cycle, Long startTime, String testType, List<Experiment> values) {
        this(testId, testName, experimentId, experimentName, variantName, variantId, cycle, startTime, testType, values,
                Collections.<FilterRule>emptyList());
    }

    /** A test whose targeting rules must all hold for the user to be enrolled. */
    public ExperimentVariant(Long testId, String testName, long experimentId, String experimentName, String variantName,
                             int variantId, long cycle, Long startTime, String testType, List<Experiment> values,
                             List<FilterRule> filters) {
        this.testId = testId;
        this.testName = testName;
        this.experimentId = experimentId;
        this.experimentName = experimentName;
        this.variantName = variantName;
        this.variantId = variantId;
        this.cycle = cycle;
        this.startTime = startTime;
        this.testType = testType;
        // The copies separate the variant from the caller's lists; a null list fails here with an
        // exception from the ArrayList constructor.
        this.values = Collections.unmodifiableList(new ArrayList<Experiment>(values));
        this.filters = Collections.unmodifiableList(new ArrayList<FilterRule>(filters));
    }

    public Long getTestId() { return testId; }
    /**
     * Returns the same value as getTestId.
     */
    public Long getId() { return testId; }
    public String getTestName() { return testName; }
    public long getExperimentId() { return experimentId; }
    public String getExperimentName() { return experimentName; }
    public String getVariantName() { return variantName; }
    /** -1 when the user is in no variant of the test. */
    public int getVariantId() { return variantId; }
    public long getCycle() { return cycle; }
    public Long getStartTime() { return startTime; }
    public String getTestType() { return testType; }
    public List<Experiment> getValues() { return values; }

    /** Whether every targeting rule holds in the context; one that fails or can't be decided keeps the user out. */
    public boolean filtersHold(EvalContext context) {
        for (FilterRule filter : filters) {
            // A rule passes only when it evaluates to Boolean.TRUE; FALSE, null or any other value
            // fails. With no rules the result is true even for a null context, but with at least
            // one rule a null context fails.
            if (context == null || !Boolean.TRUE.equals(filter.evaluate(context))) {
                return false;
            }
        }
        return true;
    }

    public static ExperimentVariant fromJson(JSONObject json, EventSink errorSink) throws JSONException {
        JSONArray valuesJson = json.optJSONArray("values");
        // A missing values or filters array reads as an empty list rather than failing.
        List<Experiment> values = valuesJson == null ? new ArrayList<Experiment>()
                : ExperimentList.fromJson(valuesJson).getExperiments();
        List<FilterRule> filters = new ArrayList<FilterRule>();
        JSONArray filtersJson = json.optJSONArray("filters");
        for (int i = 0; filtersJson != null && i != filtersJson.length(); i++) {
            filters.add(FilterRule.fromJson(filtersJson.getJSONObject(i), errorSink));
        }
        // The testId is required, and getLong throws if it is absent. variantId defaults to -1,
        // experimentId and cycle default to 0, the names default to null, and startTime stays null
        // when its key is missing.
        return new ExperimentVariant(json.getLong("testId"), json.optString("testName", null), json.optLong("experimentId"),
                json.optString("experimentName", null), json.optString("variantName", null), json.optInt("variantId", -1),
                json.optLong("cycle"), json.has("startTime") ? Long.valueOf(json.getLong("startTime")) : null,
                json.optString("testType", null), values, filters);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("testId", testId);
        json.put("testName", testName);
        json.put("experimentId", experimentId);
        json.put("experimentName", experimentName);
        json.put("variantName", variantName);
        json.put("variantId", variantId);
        json.put("cycle", cycle);
        // A null start time is left out, and fromJson reads that back as null, so the round trip
        // keeps it.
        if (startTime != null) {
            json.put("startTime", startTime.longValue());
        }
        json.put("testType", testType);
        JSONArray valuesJson = new JSONArray();
        for (Experiment value : values) {
            valuesJson.put(value.toJson());
        }
        json.put("values", valuesJson);
        json.put("filters", FilterRule.toJsonArray(filters));
        return json;
    }

    @Override
    public boolean matches(TargetNodeVisitor visitor) {
        // Offers the values in list order and stops at the first one the visitor rejects; an empty
        // list matches.
        for (Experiment value : values) {
            if (!visitor.visitMessageFormatter(value)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public List<TargetNode> getChildren() {
        // Has no children, so the tree walk ends at this node.
        return Collections.emptyList();
    }
}
