/*
 * Parses rule objects from JSON into a tree of FilterRule nodes, evaluates them against an
 * EvalContext, and writes them back to JSON. fromJson reads an operator, maps it through typeMap
 * to a ValueType, and parses the expected value into the shape that type needs. evaluate then
 * dispatches on the same ValueType to scalar, list, set, map, compound or lookup comparison.
 * Results are TRUE, FALSE or null for undetermined, and compound operators pass null upward.
 * Static helpers filter rule lists by outcome, serialize rules together with their resolved
 * values, and expand URL templates for condition sources, all reading the strings, typeMap and
 * versionPattern tables that the static block fills at class initialization.
 */
package com.apptimize;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances are created only by fromJson, because the constructor is private.
 */
public class FilterRule {
    /**
     * Tag passed to every Logger call; the static block sets it to the simple class name.
     */
    static final String className;
    /**
     * Fixed table from each operator to the kind of expected value it takes; valueTypeOf gives
     * ValueType.INVALID to any operator without an entry.
     */
    private static final Map<Operator, ValueType> typeMap;
    /**
     * Compiled once in the static block; compareVersions treats each successive match as one
     * integer component, so every match must parse with Integer.parseInt.
     */
    private static final Pattern versionPattern;
    /**
     * Passed to AttributeSource when a rule is parsed and handed down to every child rule, so one
     * rule tree shares one sink.
     */
    private EventSink owner;
    /**
     * Derived from operator by valueTypeOf at parse time; it selects the branch taken in fromJson,
     * toJson and evaluate.
     */
    private ValueType valueType;
    /**
     * Operand that supplies the actual value at evaluation time; null when the JSON named no
     * source key, and then source-backed rules evaluate to null.
     */
    private RuleOperand source;
    private Operator operator;
    /**
     * Expected operand whose shape follows valueType: an unmodifiable List of child rules (nulls
     * allowed) for COMPOUND, a List of Strings, Numbers and nulls for LIST, a Set of Strings for
     * SET, a Map of Strings for MAP, and a String or Number for SCALAR and LOOKUP; null when the
     * JSON lacked it.
     */
    private Object value;
    /**
     * When true, most loops in this class stop after their first pass, so only the first child,
     * item, rule or version component is considered.
     */
    public static boolean debugMode;
    /**
     * Message texts and JSON keys, always read by fixed index; filled in the static block before
     * any method can run.
     */
    static final String[] strings;

    private FilterRule(ValueType valueType, RuleOperand source, Operator operator, Object value, EventSink owner) {
        this.valueType = valueType;
        this.source = source;
        this.operator = operator;
        this.value = value;
        this.owner = owner;
    }

    /**
     * Builds one rule, recursing into compound children. The source keys are checked in a fixed
     * order and each one found replaces the previous source, so when several are present the
     * condition key wins, then attribute, constant, context and literal. Any failure, checked or
     * not, leaves the method unchanged through rethrow.
     */
    public static FilterRule fromJson(JSONObject json, EventSink owner) {
        try {
            RuleOperand source = null;
            String literalKey = json.optString(strings[59], null);
            if (literalKey != null) {
                source = new LiteralSource(literalKey);
            }
            String contextKey = json.optString(strings[66], null);
            if (contextKey != null) {
                source = new ContextSource(contextKey);
            }
            String constantKey = json.optString(strings[56], null);
            if (constantKey != null) {
                source = new ConstantSource(constantKey);
            }
            String attributeKey = json.optString(strings[60], null);
            if (attributeKey != null) {
                source = new AttributeSource(attributeKey, owner);
            }
            String conditionKey = json.optString(strings[70], null);
            if (conditionKey != null) {
                source = new FilterCondition(conditionKey);
            }
            Object otherKey = null;
            // The operator decides valueType; an operator with no typeMap entry yields INVALID and
            // falls to the final else branch below.
            Operator operator = operatorFromString(json.optString(strings[58]));
            ValueType valueType = valueTypeOf(operator);
            Object value = null;
            if (valueType == ValueType.COMPOUND) {
                JSONArray jsonArray = json.optJSONArray(strings[69]);
                if (jsonArray != null) {
                    List<FilterRule> list = new ArrayList<FilterRule>();
                    for (int i = 0; i != jsonArray.length(); ++i) {
                        // A child that fails to parse becomes a null entry instead of failing the
                        // parent, so positions are kept; evaluateList treats a null child as
                        // undetermined.
                        try {
                            list.add(fromJson(jsonArray.getJSONObject(i), owner));
                        } catch (Exception ex) {
                            list.add(null);
                        }
                        if (debugMode) {
                            break;
                        }
                    }
                    // Wrapping the list keeps callers from editing the parsed tree through value.
                    value = Collections.unmodifiableList(list);
                }
            } else if (valueType == ValueType.LIST) {
                JSONArray jsonArray = json.optJSONArray(strings[68]);
                if (jsonArray != null) {
                    List<Object> list = new ArrayList<Object>();
                    for (int i = 0; i != jsonArray.length(); ++i) {
                        if (jsonArray.isNull(i)) {
                            list.add(null);
                        } else {
                            Object itemValue = jsonArray.get(i);
                            // Only strings and numbers are kept; booleans, arrays and objects
                            // become null entries, which evaluateListContains reads as
                            // undetermined.
                            if ((itemValue instanceof String) || (itemValue instanceof Number)) {
                                list.add(jsonArray.get(i));
                            } else {
                                list.add(null);
                            }
                        }
                        if (debugMode) {
                            break;
                        }
                    }
                    value = Collections.unmodifiableList(list);
                }
            } else if (valueType == ValueType.SET && operator == Operator.INTERSECTS) {
                JSONArray jsonArray = json.optJSONArray(strings[64]);
                if (jsonArray != null) {
                    Set<String> set = new HashSet<String>();
                    for (int i = 0; i != jsonArray.length(); ++i) {
                        if (jsonArray.isNull(i)) {
                            set.add(null);
                        } else {
                            Object itemValue = jsonArray.get(i);
                            if (itemValue instanceof String) {
                                set.add((String) jsonArray.get(i));
                            } else if ((itemValue instanceof Integer) || (itemValue instanceof Number)) {
                                set.add(jsonArray.get(i).toString());
                            } else {
                                set.add(null);
                            }
                        }
                        if (debugMode) {
                            break;
                        }
                    }
                    value = Collections.unmodifiableSet(set);
                }
            } else if (valueType == ValueType.MAP && operator == Operator.MATCHES_ANY_MAP) {
                JSONObject mapJson = json.optJSONObject(strings[65]);
                if (mapJson == null) {
                    value = null;
                } else {
                    // The object is converted to a map and passed through SessionIds.filterByType
                    // with String.class, matching the Map<String, String> cast that toJson and
                    // evaluateMapList apply to value.
                    value = Collections.unmodifiableMap(SessionIds.filterByType(JsonUtil.toMap(mapJson), String.class));
                }
            } else if (valueType == ValueType.SCALAR || valueType == ValueType.LOOKUP) {
                if (!json.isNull(strings[62])) {
                    value = json.get(strings[61]);
                    // A literal that is neither text nor a number, such as true or a nested
                    // object, is dropped to null.
                    if (!(value instanceof String) && !(value instanceof Number)) {
                        value = null;
                    }
                }
            } else {
                // Reached when the operator has no typeMap entry; the raw value is stored without
                // any type check.
                Logger.info(className, strings[57]);
                value = json.opt(strings[67]);
            }
            // Checked after the source and value are parsed; a count above one among the literal,
            // context and attribute keys and otherKey rejects the whole object with a
            // JSONException.
            if (SessionIds.countNonNull(literalKey, contextKey, attributeKey, otherKey) > 1) {
                throw new JSONException(strings[63]);
            }
            return new FilterRule(valueType, source, operator, value, owner);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Writes the source through its own writeTo, then the operator name, then value under a key
     * chosen by valueType; a null value writes only source and operator.
     */
    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            JSONArray jsonArray;
            if (source != null) {
                source.writeTo(json);
            }
            json.put(strings[5], operatorToString(operator));
            if (value == null) {
            } else if (valueType == ValueType.COMPOUND) {
                @SuppressWarnings("unchecked")
                List<FilterRule> childrenList = (List<FilterRule>) value;
                jsonArray = new JSONArray();
                for (FilterRule child : childrenList) {
                    if (child == null) {
                        // A child that failed to parse is kept as JSON null so array positions
                        // still line up with the list.
                        jsonArray.put(JSONObject.NULL);
                    } else {
                        jsonArray.put(child.toJson());
                    }
                    if (debugMode) {
                        break;
                    }
                }
                json.put(strings[8], jsonArray);
            } else if (valueType == ValueType.LIST) {
                @SuppressWarnings("unchecked")
                List<Object> list = (List<Object>) value;
                jsonArray = new JSONArray();
                for (Object item : list) {
                    jsonArray.put(item);
                    if (debugMode) {
                        break;
                    }
                }
                json.put(strings[3], jsonArray);
            } else if (valueType == ValueType.SET) {
                @SuppressWarnings("unchecked")
                Set<Object> set = (Set<Object>) value;
                jsonArray = new JSONArray();
                for (Object item : set) {
                    jsonArray.put(item);
                    if (debugMode) {
                        break;
                    }
                }
                json.put(strings[6], jsonArray);
            } else if (valueType == ValueType.MAP && operator == Operator.MATCHES_ANY_MAP) {
                @SuppressWarnings("unchecked")
                Map<String, String> map = (Map<String, String>) value;
                // The map is copied into a new JSONObject, so the JSON can be changed without
                // touching the rule.
                json.put(strings[4], new JSONObject(map));
            } else {
                // SCALAR and LOOKUP values are written as the raw String or Number.
                json.put(strings[7], value);
            }
            return json;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Serializes the rules in list order; a null element makes rule.toJson() throw
     * NullPointerException.
     */
    public static JSONArray toJsonArray(List<FilterRule> rules) {
        JSONArray jsonArray = new JSONArray();
        for (FilterRule rule : rules) {
            jsonArray.put(rule.toJson());
            if (debugMode) {
                break;
            }
        }
        return jsonArray;
    }

    /**
     * Only SCALAR and LIST rules are reported, with the actual value resolved from the context
     * added to the rule's own JSON; other types return null, which toJsonArrayFor skips. Resolving
     * calls source.evaluate and resets the source when it yields null.
     */
    public JSONObject toJsonIfApplicable(EvalContext context) {
        if (valueType != ValueType.SCALAR && valueType != ValueType.LIST) {
            return null;
        }
        try {
            JSONObject json = toJson();
            // org.json removes a key when put is given null, so an unresolved actual value leaves
            // the key absent.
            json.put(strings[29], resolveValue(context));
            return json;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Keeps only rules that evaluate to TRUE; FALSE and undetermined both drop out. Each rule is
     * evaluated once, in list order.
     */
    public static Set<FilterRule> filterApplicable(List<FilterRule> rules, EvalContext context) {
        Set<FilterRule> applicable = new HashSet<FilterRule>();
        for (FilterRule rule : rules) {
            Boolean match = rule.evaluate(context);
            if (match != null && match) {
                applicable.add(rule);
            }
            if (debugMode) {
                break;
            }
        }
        return applicable;
    }

    public static Set<FilterRule> filterNotApplicable(List<FilterRule> allRules, EvalContext context) {
        // Starts from every rule and removes the TRUE ones, so the result holds rules that
        // evaluated FALSE or null.
        Set<FilterRule> notApplicable = new HashSet<FilterRule>(allRules);
        notApplicable.removeAll(filterApplicable(allRules, context));
        return notApplicable;
    }

    /**
     * Rules of types other than SCALAR or LIST add nothing, so the array can be shorter than the
     * collection.
     */
    public static JSONArray toJsonArrayFor(Collection<FilterRule> rules, EvalContext context) {
        JSONArray jsonArray = new JSONArray();
        for (FilterRule rule : rules) {
            JSONObject ruleJson = rule.toJsonIfApplicable(context);
            if (ruleJson != null) {
                jsonArray.put(ruleJson);
            }
            if (debugMode) {
                break;
            }
        }
        return jsonArray;
    }

    /**
     * Returns TRUE, FALSE or null for undetermined. For source-backed types the source's
     * matches(context) answer is read first and passed on as asVersions, which switches string
     * comparisons to version ordering; then the actual value is resolved, and a null actual value
     * returns null before any operator logic.
     */
    public Boolean evaluate(EvalContext context) {
        if (valueType == ValueType.INVALID) {
            Logger.info(className, strings[10]);
            return null;
        }
        if (valueType == ValueType.SCALAR || valueType == ValueType.LIST ||
                valueType == ValueType.MAP || valueType == ValueType.SET) {
            if (source == null) {
                Logger.warningGated(className, strings[9]);
                return null;
            }
            boolean asVersions = source.matches(context);
            Object resolved = resolveValue(context);
            if (resolved == null) {
                return null;
            }
            if (valueType == ValueType.SCALAR) {
                return evaluateValue(resolved, asVersions);
            } else if (valueType == ValueType.LIST) {
                return evaluateListContains(resolved, asVersions);
            } else if (valueType == ValueType.SET) {
                return evaluateSetIntersects(resolved);
            } else {
                return evaluateMapList(resolved);
            }
        } else if (valueType == ValueType.COMPOUND) {
            return evaluateList(context);
        } else if (valueType == ValueType.LOOKUP) {
            // Lookup rules read no source; their value is a key looked up in the context's
            // ValueLookup.
            return evaluateWithLookup(context.getValueLookup());
        } else {
            Logger.error(className, strings[11] + valueType);
            return null;
        }
    }

    /**
     * The null check repeats evaluate's guard so a direct call also answers null rather than
     * failing.
     */
    private Boolean evaluateValue(Object resolved, boolean asVersions) {
        if (valueType != ValueType.SCALAR) {
            throw new IllegalStateException();
        }
        if (resolved == null) {
            Logger.info(className, strings[0]);
            return null;
        }
        return compareValues(resolved, operator, value, asVersions);
    }

    /**
     * Coerces between text and numbers, then compares by the resulting types. A number against
     * numeric text compares as doubles, e.g. 3 against "3.0" gives 3.0 against 3.0. Text that
     * fails to parse keeps its type and then fails the type check with a warning and null. A
     * Boolean actual value supports IS_TRUE with no expected value, or a String mapped to TRUE or
     * FALSE through two fixed texts; any other pairing returns null.
     */
    private static Boolean compareValues(Object comp, Operator operator, Object val, boolean asVersions) {
        if (comp == null) {
            return null;
        }
        if ((comp instanceof Number) && (val instanceof String)) {
            try {
                val = Double.valueOf((String) val);
            } catch (NumberFormatException e) {
            }
        }
        if ((comp instanceof String) && (val instanceof Number)) {
            try {
                comp = Double.valueOf((String) comp);
            } catch (NumberFormatException e) {
            }
        }

        if (comp instanceof String) {
            if (val == null) {
                Logger.warning(className, strings[46]);
                return null;
            }
            if (!(val instanceof String)) {
                Logger.warning(className, strings[51] + val + strings[41] + val.getClass() + strings[45]);
                return null;
            }
            return compareStrings((String) comp, operator, (String) val, asVersions);
        } else if (comp instanceof Number) {
            if (val == null) {
                Logger.warning(className, strings[50]);
                return null;
            }
            if (!(val instanceof Number)) {
                Logger.warning(className, strings[43] + val + strings[47] + val.getClass() + strings[49]);
                return null;
            }
            return compareDoubles(((Number) comp).doubleValue(), operator, ((Number) val).doubleValue());
        } else if (comp instanceof Boolean && val == null && operator == Operator.IS_TRUE) {
            return (Boolean) comp;
        } else if ((comp instanceof Boolean) && (val instanceof String)) {
            Boolean value;
            String s = (String) val;
            if (s.equals(strings[44])) {
                value = Boolean.TRUE;
            } else if (s.equals(strings[48])) {
                value = Boolean.FALSE;
            } else {
                Logger.warning(className, strings[42] + s);
                return null;
            }
            return compareBooleans(((Boolean) comp).booleanValue(), operator, value.booleanValue());
        } else {
            return null;
        }
    }

    /**
     * Only EQUALS is defined for booleans; any other operator is logged and yields null.
     */
    private static Boolean compareBooleans(boolean actual, Operator operator, boolean expected) {
        Logger.verboseGated(className, strings[12] + operatorToString(operator) + strings[14] + actual + strings[15] + expected);
        if (operator != Operator.EQUALS) {
            Logger.warning(className, strings[13] + operator);
            return null;
        }
        return actual == expected;
    }

    /**
     * Comparisons use a tolerance of 1e-8 on the difference. For actual 3.0 and expected
     * 3.000000001 (diff -1e-9), EQUALS, GREATER_THAN_OR_EQUAL and LESS_THAN_OR_EQUAL are true
     * while NOT_EQUALS, GREATER_THAN and LESS_THAN are false. When the absolute difference equals
     * the tolerance, neither EQUALS nor NOT_EQUALS holds, and a NaN difference makes every
     * comparison false.
     */
    private static Boolean compareDoubles(double actual, Operator operator, double expected) {
        Logger.verboseGated(className, strings[78] + operatorToString(operator) + strings[79] + actual + strings[80] + expected);
        double diff = actual - expected;
        double epsilon = 1.0e-08;
        if (operator == Operator.EQUALS) {
            return Math.abs(diff) < epsilon;
        } else if (operator == Operator.NOT_EQUALS) {
            return Math.abs(diff) > epsilon;
        } else if (operator == Operator.GREATER_THAN) {
            return diff > epsilon;
        } else if (operator == Operator.GREATER_THAN_OR_EQUAL) {
            return diff > -epsilon;
        } else if (operator == Operator.LESS_THAN) {
            return diff < -epsilon;
        } else if (operator == Operator.LESS_THAN_OR_EQUAL) {
            return diff < epsilon;
        } else {
            return null;
        }
    }

    /**
     * Regex operators apply to all strings; the rest depend on asVersions. Without version
     * ordering only EQUALS and NOT_EQUALS are answered, case-insensitively through toLowerCase, so
     * "ABC" equals "abc" and GREATER_THAN gives null. With version ordering all six comparisons go
     * through compareVersions, and a component that fails Integer.parseInt makes the result null.
     */
    private static Boolean compareStrings(String actual, Operator operator, String expected, boolean asVersions) {
        Logger.verboseGated(className, strings[76] + operatorToString(operator) + strings[74] + actual + strings[75] + expected);
        if (operator == Operator.MATCHES) {
            return matchesRegex(actual, expected);
        } else if (operator == Operator.NOT_MATCHES) {
            Boolean result = matchesRegex(actual, expected);
            // An invalid pattern keeps NOT_MATCHES undetermined instead of turning it into TRUE.
            return (result == null) ? null : !result;
        } else {
            if (!asVersions) {
                if (operator == Operator.EQUALS) {
                    return actual.toLowerCase().equals(expected.toLowerCase());
                } else if (operator == Operator.NOT_EQUALS) {
                    return !actual.toLowerCase().equals(expected.toLowerCase());
                }
            } else {
                try {
                    if (operator == Operator.EQUALS) {
                        return compareVersions(actual, expected) == 0;
                    } else if (operator == Operator.NOT_EQUALS) {
                        return compareVersions(actual, expected) != 0;
                    } else if (operator == Operator.GREATER_THAN) {
                        return compareVersions(actual, expected) > 0;
                    } else if (operator == Operator.GREATER_THAN_OR_EQUAL) {
                        return compareVersions(actual, expected) >= 0;
                    } else if (operator == Operator.LESS_THAN) {
                        return compareVersions(actual, expected) < 0;
                    } else if (operator == Operator.LESS_THAN_OR_EQUAL) {
                        return compareVersions(actual, expected) <= 0;
                    }
                }
                catch (NumberFormatException e) {
                    Logger.errorBothThrowable(className, strings[77], e);
                    return null;
                }
            }
            // Operators with no meaning for text, such as GREATER_THAN without version ordering,
            // end here with null.
            return null;
        }
    }

    /**
     * The expected text is the pattern and must match the whole actual string, because
     * Matcher.matches is used rather than find; case is ignored for ASCII letters only, and the
     * pattern is compiled on every call. A syntax error is logged and yields null.
     */
    private static Boolean matchesRegex(String actual, String expected) {
        try {
            return Pattern.compile(expected, Pattern.CASE_INSENSITIVE).matcher(actual).matches();
        }
        catch (PatternSyntaxException e) {
            Logger.errorGated(className, strings[89] + expected);
            return null;
        }
    }

    /**
     * Walks the rule tree depth-first, skipping null children; each leaf adds its resolved URL
     * when its source is a FilterCondition, and null or empty results are not added. Duplicate
     * URLs merge in the set.
     */
    private void addValueKeys(Set<String> keys, EvalContext context) {
        if (value != null && valueType == ValueType.COMPOUND) {
            @SuppressWarnings("unchecked")
            List<FilterRule> childrenList = (List<FilterRule>) value;
            for (FilterRule child : childrenList) {
                if (child != null) child.addValueKeys(keys, context);
                if (debugMode) {
                    break;
                }
            }
        } else {
            String sourceValue = resolveSource(context);
            if (sourceValue != null && "".compareTo(sourceValue) != 0) {
                keys.add(sourceValue);
            }
        }
    }

    /**
     * Non-condition sources give null. For a condition, its host filter key picks a template from
     * the config's URL templates; a missing key or template throws ApptimizeException, which
     * rethrow passes on unchanged. The template is then filled from the context params and given
     * the user level.
     */
    private String resolveSource(EvalContext context) {
        try {
            if (!(source instanceof FilterCondition)) {
                return null;
            }
            FilterCondition filterCondition = (FilterCondition) source;
            String urlTemplate = null;
            String sourceKey = FilterCondition.getHostFilter(filterCondition);
            if (sourceKey != null) {
                urlTemplate = (String) context.getConfig().getUrlTemplates().get(sourceKey);
            }
            if (urlTemplate == null) {
                throw new ApptimizeException(strings[31]);
            }
            return resolveUrl(urlTemplate, context.getParams(), context.getUserLevel());
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Placeholders are filled first, and if any of them has no parameter the result is null rather
     * than a partial URL. The filled text must parse as a URL or MalformedURLException propagates;
     * the user level is appended as decimal text, e.g. 3 becomes "3".
     */
    public static String resolveUrl(String urlString, Map<String, Object> params, int userLevel) throws java.net.MalformedURLException, java.io.UnsupportedEncodingException {
        try {
            String target = substitutePlaceholders(urlString, params);
            if (target == null) {
                return null;
            }
            return appendQuery(new URL(target), strings[30], Integer.toString(userLevel)).toString();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    static String substitutePlaceholders(String target, Map<String, Object> params) {
        try {
            Pattern p = Pattern.compile(strings[54]);
            Matcher m = p.matcher(target);
            while (m.find()) {
                // Capture group 1 of the placeholder pattern is the parameter name looked up in
                // params.
                String key = m.group(1);
                Object paramValue = params.get(key);
                if (paramValue == null) {
                    // One missing parameter aborts the whole substitution with null.
                    return null;
                }
                // URLEncoder output holds only letters, digits, '.', '-', '*', '_', '+' and '%'
                // escapes, so no '$' or '\' reaches replaceFirst as replacement syntax.
                String escaped = URLEncoder.encode(paramValue.toString(), strings[55]);
                target = m.replaceFirst(escaped);
                // The next search uses a fresh matcher on the updated text, limited to start just
                // after the inserted value, so find does not scan substituted text again; e.g. a
                // value "a b" is inserted as "a+b" and searching resumes right after it.
                int start = m.start(0) + escaped.length();
                m = p.matcher(target);
                m.region(start, target.length());
                if (debugMode) {
                    break;
                }
            }
            return target;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Appends the URL-encoded name and value to the URL's text and parses the result again; a
     * MalformedURLException from the new URL propagates unchanged.
     */
    static URL appendQuery(URL url, String param, String value) {
        try {
            String query = url.getQuery();
            String delimiter = "";
            if (query == null || query.length() == 0) {
                delimiter = "";
            }
            String addition = delimiter + URLEncoder.encode(param.toString(), strings[53]) +
                    "" + URLEncoder.encode(value.toString(), strings[52]);
            return new URL(url.toString() + addition);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Public entry to addValueKeys: gathers into a new set the resolved URLs of every condition
     * source in this rule tree; resolving throws when a condition's template is missing.
     */
    public Set<String> getValueKeys(EvalContext context) {
        Set<String> keys = new HashSet<String>();
        addValueKeys(keys, context);
        return keys;
    }

    /**
     * Compares component by component: each round takes the next pattern match from each string,
     * counts a missing one as 0, and returns -1 or 1 at the first difference. If a splits into 1,
     * 2 and b into 1, 10, the second round gives 2 < 10 and returns -1; against 1, 2, 0 the extra
     * 0 ties and the result is 0. The loop ends after the round in which both strings run out.
     */
    static int compareVersions(String a, String b) {
        Matcher m1 = versionPattern.matcher(a);
        Matcher m2 = versionPattern.matcher(b);
        boolean found1 = true;
        boolean found2 = true;
        while (found1 || found2) {
            int v1 = 0;
            found1 = m1.find();
            if (found1) {
                // A component beyond Integer.MAX_VALUE throws NumberFormatException, which
                // compareStrings turns into null.
                v1 = Integer.parseInt(m1.group());
            }
            int v2 = 0;
            found2 = m2.find();
            if (found2) {
                v2 = Integer.parseInt(m2.group());
            }
            if (v1 < v2) {
                return -1;
            }
            if (v1 > v2) {
                return 1;
            }
            if (debugMode) {
                break;
            }
        }
        return 0;
    }

    /**
     * Starts from FALSE: a matching element gives TRUE and stops the scan, while a null element or
     * an undetermined comparison marks the result null but lets a later match still win. For
     * actual "a" and list ["b", null, "A"] without version ordering, "b" leaves FALSE, null sets
     * null, and "A" matches case-insensitively, so IN_LIST gives TRUE and NOT_IN_LIST FALSE;
     * without "A" both give null.
     */
    private Boolean evaluateListContains(Object resolved, boolean asVersions) {
        if (valueType != ValueType.LIST) {
            throw new IllegalStateException();
        }
        if (value == null) {
            return null;
        }
        @SuppressWarnings("unchecked")
        List<Object> list = (List<Object>) value;
        if (resolved == null) {
            Logger.info(className, strings[88]);
            return null;
        }
        Logger.verboseGated(className, strings[82] + operatorToString(operator) + strings[81] + resolved + strings[83] + list);
        Boolean result = Boolean.FALSE;
        for (Object element : list) {
            if (element == null) {
                result = null;
                Logger.verboseGated(className, strings[87] + resolved + strings[86]);
                continue;
            }
            if (resolved.equals(element)) {
                result = Boolean.TRUE;
                Logger.verboseGated(className, strings[85] + resolved + strings[84] + element);
                if (!debugMode) {
                    break;
                }
            }
            // compareValues applies the same coercion as scalar rules, so an actual number 3
            // matches the item "3" and text matches ignoring case unless version ordering is on.
            Boolean compared = compareValues(resolved, Operator.EQUALS, element, asVersions);
            if (compared == null) {
                result = null;
                continue;
            }
            if (compared.booleanValue()) {
                result = Boolean.TRUE;
                if (!debugMode) {
                    break;
                }
            }
            if (debugMode) {
                break;
            }
        }
        if (result == null) {
            return null;
        }
        // Only a definite result is negated; null stays undetermined for both operators.
        if (operator == Operator.NOT_IN_LIST) {
            return !result;
        } else if (operator == Operator.IN_LIST) {
            return result;
        }
        return null;
    }

    /**
     * TRUE when the expected set and the resolved set share at least one element; the expected set
     * is copied so retainAll leaves value untouched. Expected {"a", "b"} and actual {"b", "c"}
     * share "b" and give TRUE, while an empty actual set gives FALSE. The resolved value must be a
     * Set, or the cast throws ClassCastException.
     */
    private Boolean evaluateSetIntersects(Object resolved) {
        if (valueType != ValueType.SET) {
            throw new IllegalStateException();
        }
        if (value == null) {
            return null;
        }
        @SuppressWarnings("unchecked")
        Set<String> includeSet = (Set<String>) value;
        if (resolved == null) {
            Logger.info(className, strings[34]);
            return null;
        }
        Logger.verboseGated(className, strings[33] + operatorToString(operator) + strings[36] + resolved + strings[35] + includeSet);
        @SuppressWarnings("unchecked")
        Set<String> resolvedSet = (Set<String>) resolved;
        Set<String> set = new HashSet<String>(includeSet);
        set.retainAll(resolvedSet);
        boolean retainedAny = set.isEmpty() == false;
        return new Boolean(retainedAny);
    }

    /**
     * Returns TRUE for the first tag map against which a MapComponent built from the expected map
     * compares at or above zero under default ComparisonOptions, and FALSE when no tag does,
     * including when the tag list is empty.
     */
    private Boolean evaluateMapList(Object resolved) {
        if (valueType != ValueType.MAP) {
            throw new IllegalStateException();
        }
        if (operator != Operator.MATCHES_ANY_MAP) {
            Logger.warningGated(className, strings[19] + operator);
            return null;
        }
        if (value == null) {
            return null;
        }
        @SuppressWarnings("unchecked")
        Map<String, String> schedule = (Map<String, String>) value;
        @SuppressWarnings("unchecked")
        List<Map<String, String>> tags = (List<Map<String, String>>) resolved;
        if (resolved == null) {
            Logger.info(className, strings[18]);
            return null;
        }
        Logger.verboseGated(className, strings[17] + operatorToString(operator) + strings[16] + resolved + strings[20] + schedule);
        MapComponent scheduleComponent = new MapComponent(schedule);
        for (Map<String, String> tag : tags) {
            if (scheduleComponent.compare(new MapComponent(tag), new ComparisonOptions()) >= 0) {
                return true;
            }
            if (debugMode) {
                break;
            }
        }
        return false;
    }

    /**
     * An empty child list is undetermined rather than TRUE for AND or FALSE for OR.
     */
    private Boolean evaluateList(EvalContext context) {
        if (valueType != ValueType.COMPOUND) {
            throw new IllegalStateException();
        }
        if (value == null) {
            return null;
        }
        @SuppressWarnings("unchecked")
        List<FilterRule> children = (List<FilterRule>) value;
        if (children.size() < 1) {
            Logger.debugGated(className, strings[28]);
            return null;
        }
        // AND: any FALSE returns FALSE at once; otherwise a missing child or null result makes the
        // whole null, and only all TRUE gives TRUE. So [TRUE, null, FALSE] gives FALSE and [TRUE,
        // null] gives null.
        if (operator == Operator.AND) {
            Boolean result = Boolean.TRUE;
            for (FilterRule child : children) {
                if (child == null) {
                    result = null;
                    continue;
                }
                Boolean evaluated = child.evaluate(context);
                if (evaluated == null) {
                    result = null;
                    continue;
                }
                if (!evaluated) {
                    result = Boolean.FALSE;
                    if (!debugMode) {
                        return result;
                    }
                }
                if (debugMode) {
                    return result;
                }
            }
            return result;
        }
        // OR mirrors AND: any TRUE returns TRUE at once, so [FALSE, null, TRUE] gives TRUE, while
        // [FALSE, null] gives null and all FALSE gives FALSE.
        if (operator == Operator.OR) {
            Boolean result = Boolean.FALSE;
            for (FilterRule child : children) {
                if (child == null) {
                    result = null;
                    continue;
                }
                Boolean evaluated = child.evaluate(context);
                if (evaluated == null) {
                    result = null;
                    continue;
                }
                if (evaluated) {
                    result = Boolean.TRUE;
                    if (!debugMode) {
                        return result;
                    }
                }
                if (debugMode) {
                    return result;
                }
            }
            return result;
        }
        FilterRule child;
        // NOT needs exactly one child and negates only a definite result; a missing child or null
        // result stays null.
        if (operator == Operator.NOT) {
            if (children.size() != 1) {
                Logger.error(className, strings[27]);
                return null;
            }
            child = children.get(0);
            if (child == null) {
                return null;
            }
            Boolean evaluated = child.evaluate(context);
            if (evaluated == null) {
                return null;
            }
            return !evaluated;
        }
        // These turn undetermined into a definite answer: a missing child or null result gives
        // IS_UNDETERMINED TRUE and IS_DETERMINED FALSE, and either TRUE or FALSE from the child
        // gives the opposite.
        if (operator == Operator.IS_UNDETERMINED || operator == Operator.IS_DETERMINED) {
            if (children.size() != 1) {
                Logger.error(className, strings[25] + operatorToString(operator) + strings[26]);
                return null;
            }
            child = children.get(0);
            if (child == null) {
                return operator == Operator.IS_UNDETERMINED;
            }
            Boolean evaluated = child.evaluate(context);
            if (evaluated == null) {
                return operator == Operator.IS_UNDETERMINED;
            }
            return operator != Operator.IS_UNDETERMINED;
        }
        return null;
    }

    /**
     * The rule's value is the lookup key. VALUE operators test whether lookupValue finds a
     * non-null value, KEY operators test only contains, so a key whose get returns null is
     * KEY_PRESENT yet VALUE_ABSENT. The IS_OPERATOR pair checks instead whether the value text
     * names a recognized operator.
     */
    private Boolean evaluateWithLookup(ValueLookup lookup) {
        // A null or non-String value skips every branch and reaches the fallback below; any String
        // value returns from within this chain.
        if (value == null || !(value instanceof String)) {
        } else if (operator == Operator.VALUE_ABSENT) {
            return lookupValue((String) value, lookup) == null;
        } else if (operator == Operator.VALUE_PRESENT) {
            return lookupValue((String) value, lookup) != null;
        } else if (operator == Operator.KEY_PRESENT) {
            return hasValue((String) value, lookup);
        } else if (operator == Operator.KEY_ABSENT) {
            return !hasValue((String) value, lookup);
        } else if (operator == Operator.IS_OPERATOR) {
            // Parsing the text logs a warning whenever it names no operator, so each TRUE from
            // IS_NOT_OPERATOR also logs one.
            return operatorFromString((String) value) != Operator.UNRECOGNIZED;
        } else if (operator == Operator.IS_NOT_OPERATOR) {
            return operatorFromString((String) value) == Operator.UNRECOGNIZED;
        } else {
            Logger.warning(className, strings[1] + operatorToString(operator));
            return null;
        }
        // Without a usable key, only the "absent" style operators hold
        if (operator == Operator.VALUE_ABSENT || operator == Operator.KEY_ABSENT || operator == Operator.IS_NOT_OPERATOR) {
            return Boolean.TRUE;
        } else if (operator == Operator.VALUE_PRESENT || operator == Operator.KEY_PRESENT ||
                operator == Operator.IS_OPERATOR) {
            return Boolean.FALSE;
        } else {
            Logger.warning(className, strings[2] + operatorToString(operator));
            return null;
        }
    }

    /**
     * Asks the source for the actual value and calls source.reset() when the answer is null,
     * before returning it. Only source-backed types may call this; COMPOUND, LOOKUP and INVALID
     * throw IllegalStateException.
     */
    private Object resolveValue(EvalContext context) {
        Object result;
        if (valueType == ValueType.SCALAR || valueType == ValueType.LIST ||
                valueType == ValueType.MAP || valueType == ValueType.SET) {
            result = source.evaluate(context);
            if (result == null) {
                source.reset();
            }
            return result;
        } else {
            throw new IllegalStateException(strings[32]);
        }
    }

    /**
     * Returns null for an absent key, a null stored value, or a RuntimeException from lookup.get,
     * which is logged rather than propagated; contains is asked first, so get is never called for
     * an absent key.
     */
    private static Object lookupValue(String propKey, ValueLookup lookup) {
        if (!hasValue(propKey, lookup)) {
            return null;
        }
        Object value = null;
        try {
            value = lookup.get(propKey);
            if (value == null) {
                Logger.debugGated(className, strings[72] + propKey);
            }
        }
        catch (RuntimeException e) {
            Logger.errorBothThrowable(className, strings[73] + propKey, e);
            Logger.debugGated(className, strings[71] + propKey);
            return null;
        }
        return value;
    }

    /**
     * Answers by contains alone and logs absent keys.
     */
    private static boolean hasValue(String propKey, ValueLookup lookup) {
        boolean result = lookup.contains(propKey);
        if (!result) {
            Logger.debugGated(className, strings[38] + propKey + strings[37]);
        }
        return result;
    }

    /**
     * Passes the answer of Operator.fromString through unchanged, only logging when it is
     * UNRECOGNIZED.
     */
    static Operator operatorFromString(String name) {
        Operator operator = Operator.fromString(name);
        if (operator == Operator.UNRECOGNIZED) {
            Logger.warningGated(className, strings[22] + name + strings[21]);
        }
        return operator;
    }

    /**
     * The text of UNRECOGNIZED is still returned after the warning, so serialization goes on.
     */
    static String operatorToString(Operator operator) {
        if (operator == Operator.UNRECOGNIZED) {
            Logger.warning(className, strings[23] + operator + strings[24]);
        }
        return operator.toString();
    }

    /**
     * A missing entry, e.g. for UNRECOGNIZED, which the static block never adds, gives INVALID,
     * and evaluate answers INVALID rules with null.
     */
    static ValueType valueTypeOf(Operator operator) {
        ValueType valueType;
        if (typeMap.containsKey(operator)) {
            valueType = typeMap.get(operator);
        } else {
            Logger.warning(className, strings[40] + operator + strings[39]);
            valueType = ValueType.INVALID;
        }
        return valueType;
    }

    /**
     * Package-level entry to lookupValue, with the same null rules.
     */
    static Object lookupProperty(String propKey, ValueLookup lookup) {
        return lookupValue(propKey, lookup);
    }

    // Rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable itself is thrown; the
        // RuntimeException return type only lets callers write throw rethrow(t), so the compiler
        // sees every path end.
        throw (T) thrown;
    }

    // XOR-decodes an obfuscated string literal
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            // The key cycles through five fixed values by position, so the same character maps
            // differently at different offsets.
            switch (index % 5) {
                case 0:
                    key = 126;
                    break;
                case 1:
                    key = 25;
                    break;
                case 2:
                    key = 53;
                    break;
                case 3:
                    key = 13;
                    break;
                default:
                    key = 73;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning makes equal results share one String instance.
        return new String(chars).intern();
    }

    static {
        String[] encoded = new String[] {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", ""
        };
        // The loop reads the first 90 encoded entries, and indexes up to 89 are used elsewhere, so
        // both arrays must keep at least that length.
        String[] strings_ = new String[90];
        for (int index = 0; index < strings_.length; index++) {
            strings_[index] = decode(encoded[index]);
        }
        // The table is published only after every entry is filled.
        strings = strings_;

        className = FilterRule.class.getSimpleName();
        // 24 operators are mapped: nine to SCALAR, two to LIST, one each to MAP and SET, five to
        // COMPOUND and six to LOOKUP.
        typeMap = new HashMap<Operator, ValueType>();
        typeMap.put(Operator.EQUALS, ValueType.SCALAR);
        typeMap.put(Operator.NOT_EQUALS, ValueType.SCALAR);
        typeMap.put(Operator.MATCHES, ValueType.SCALAR);
        typeMap.put(Operator.NOT_MATCHES, ValueType.SCALAR);
        typeMap.put(Operator.GREATER_THAN, ValueType.SCALAR);
        typeMap.put(Operator.GREATER_THAN_OR_EQUAL, ValueType.SCALAR);
        typeMap.put(Operator.LESS_THAN, ValueType.SCALAR);
        typeMap.put(Operator.LESS_THAN_OR_EQUAL, ValueType.SCALAR);
        typeMap.put(Operator.IS_TRUE, ValueType.SCALAR);
        typeMap.put(Operator.MATCHES_ANY_MAP, ValueType.MAP);
        typeMap.put(Operator.IN_LIST, ValueType.LIST);
        typeMap.put(Operator.NOT_IN_LIST, ValueType.LIST);
        typeMap.put(Operator.INTERSECTS, ValueType.SET);
        typeMap.put(Operator.AND, ValueType.COMPOUND);
        typeMap.put(Operator.OR, ValueType.COMPOUND);
        typeMap.put(Operator.NOT, ValueType.COMPOUND);
        typeMap.put(Operator.IS_UNDETERMINED, ValueType.COMPOUND);
        typeMap.put(Operator.IS_DETERMINED, ValueType.COMPOUND);
        typeMap.put(Operator.VALUE_ABSENT, ValueType.LOOKUP);
        typeMap.put(Operator.VALUE_PRESENT, ValueType.LOOKUP);
        typeMap.put(Operator.KEY_PRESENT, ValueType.LOOKUP);
        typeMap.put(Operator.KEY_ABSENT, ValueType.LOOKUP);
        typeMap.put(Operator.IS_OPERATOR, ValueType.LOOKUP);
        typeMap.put(Operator.IS_NOT_OPERATOR, ValueType.LOOKUP);

        // Compiled last, after decode's helper tables are ready; compareVersions is the only
        // reader.
        versionPattern = Pattern.compile(decode(""));
    }
}
