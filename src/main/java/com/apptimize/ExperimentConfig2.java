/*
 * Parses and validates one experiment configuration from JSON, holding its version, name, limit,
 * page names, variants and filters, and writes them back out with toJson. The constructor reads
 * every field inside one try block and rethrows any failure unchecked through sneakyThrow, so
 * fromJson can pass JSON errors on without declaring them. After construction the lists are only
 * read: the getters hand out unmodifiable views, and collectRequirements walks variants and
 * filters to gather their requests. Every JSON key and error message comes from the static strings
 * table, which decode builds when the class loads.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExperimentConfig2 extends ConfigNode {
    /**
     * Only 3 is accepted, and any other value fails construction.
     */
    private final int version;
    private final String name;
    private final int limit;
    /**
     * Filled once in the constructor and never changed afterwards, so the views from the getters
     * stay stable.
     */
    private final List<String> pageNames = new ArrayList<>();
    private final List<Variant> variants = new ArrayList<>();
    /**
     * Not initialized at its declaration because it is assigned inside the try block; the catch
     * always throws, so the field is still definitely assigned on every normal exit.
     */
    private final List<Filter> filters;

    protected ExperimentConfig2(JSONObject jsonObj, final AppRuntime runtime) {
        try {
            this.version = jsonObj.getInt(strings[0]);
            // The version is checked first, so no later key is read for an unsupported layout.
            if(this.version != 3) {
                throw new ApptimizeException(strings[10]);
            }

            this.name = jsonObj.getString(strings[11]);
            // getString already throws when the key is absent, so this check adds the rejection of
            // an empty name.
            if(this.name == null || "".equals(this.name)) {
                throw new ApptimizeException(strings[6]);
            }

            this.limit = jsonObj.getInt(strings[3]);

            JSONArray jsonPageNames = jsonObj.getJSONArray(strings[4]);
            // Each entry must be a non-empty string, and one bad entry aborts the whole config
            // rather than being skipped.
            for(int i = 0; i != jsonPageNames.length(); ++i) {
                final String pageName = jsonPageNames.getString(i);
                if(pageName == null || "".equals(pageName))
                    throw new ApptimizeException(strings[8]);
                this.pageNames.add(pageName);
            }
            // An empty page array is rejected, so a constructed instance never returns an empty
            // list from getPageNames.
            if(this.pageNames.size() == 0) {
                throw new ApptimizeException(strings[7]);
            }

            // variants
            addVariants(this.variants, jsonObj, strings[2], runtime);
            // A second, optional variant array is appended after the required one, so the required
            // array's variants come first in getVariants.
            if(jsonObj.has(strings[5])) {
                addVariants(this.variants, jsonObj, strings[9], runtime);
            }

            // Filters default to an empty list, so toJson and collectRequirements can iterate them
            // without a null check.
            this.filters = new ArrayList<>();
            if(jsonObj.has(strings[1])) {
                JSONArray jsonFilters = jsonObj.getJSONArray(strings[12]);
                for(int i = 0; i != jsonFilters.length(); ++i) {
                    this.filters.add(Filter.fromJson(jsonFilters.getJSONObject(i)));
                }
            }
        } catch(Throwable t) {
            // Every failure, including JSONException and ApptimizeException, leaves through here
            // unchanged. Writing throw in front of sneakyThrow tells Java that this path ends.
            throw sneakyThrow(t);
        }
    }

    /**
     * Appends in array order and stops at the first variant that fails. The constructor then
     * throws, so a partly filled list is never exposed.
     */
    private static void addVariants(List<Variant> variants, JSONObject jsonObj, String key, final AppRuntime runtime) throws org.json.JSONException {
        JSONArray jsonVariants = jsonObj.getJSONArray(key);
        for(int i = 0; i != jsonVariants.length(); ++i) {
            variants.add(com.apptimize.Variant.fromJson(jsonVariants.getJSONObject(i), runtime));
        }
    }

    public static ExperimentConfig2 fromJson(JSONObject json, final AppRuntime runtime) {
        return new ExperimentConfig2(json, runtime);
    }

    @Override
    public JSONObject toJson() throws org.json.JSONException {
        JSONObject json = new JSONObject();
        // Writes the same six values the constructor reads, and writes the filters array even when
        // it is empty.
        json.put(strings[14], version);

        json.put(strings[17], name);

        json.put(strings[18], limit);

        JSONArray pages = new JSONArray();
        for(String pageName : this.pageNames) {
            pages.put(pageName);
        }
        json.put(strings[13], pages);

        JSONArray variantsJson = new JSONArray();
        for(Variant variant : this.variants) {
            variantsJson.put(variant.toJson());
        }
        json.put(strings[15], variantsJson);

        JSONArray filtersJson = new JSONArray();
        for(Filter filter : this.filters) {
            filtersJson.put(filter.toJson());
        }
        json.put(strings[16], filtersJson);

        return json;
    }

    @Override
    public List<Request> collectRequirements() {
        // Requests are concatenated without removing duplicates. For each variant they come from
        // its rules, then from its main rule, and the filter conditions come after all variants.
        // Only rules that are RuleGroup instances contribute.
        List<Request> result = new ArrayList<>();
        for(Variant variant : this.getVariants()) {
            for(Rule rule : variant.getRules()) {
                if(rule instanceof RuleGroup) {
                    for(Action action : ((RuleGroup) rule).getActions()) {
                        result.addAll(action.target.requests);
                    }
                }
            }
            Rule rule = variant.getMainRule();
            if(rule instanceof RuleGroup) {
                for(Action action : ((RuleGroup) rule).getActions()) {
                    result.addAll(action.target.requests);
                }
            }
        }
        for(Filter filter : this.filters) {
            result.addAll(filter.condition.requests);
        }
        return result;
    }

    @Override
    public int getLimit() {
        return limit;
    }

    @Override
    public List<String> getPageNames() {
        // A read-only view of the internal list, not a copy.
        return Collections.unmodifiableList(pageNames);
    }

    public List<Variant> getVariants() {
        return Collections.unmodifiableList(variants);
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased, so the cast does nothing at run time and the original throwable is thrown
        // as is; the declared RuntimeException return is never produced.
        throw (T) thrown;
    }

    /**
     * Each character is XORed with a mask chosen by its position modulo 5, cycling through five
     * fixed values. XOR is its own inverse, so the same masks applied again would restore the
     * input.
     */
    private static String[] decode(String[] encoded) {
        String[] decoded = new String[encoded.length];
        for(int i = 0; i < encoded.length; ++i) {
            char[] chars = encoded[i].toCharArray();
            for(int j = 0; j < chars.length; ++j) {
                int mask;
                switch(j % 5) {
                    case 0:
                        mask = 109;
                        break;
                    case 1:
                        mask = 10;
                        break;
                    case 2:
                        mask = 97;
                        break;
                    case 3:
                        mask = 122;
                        break;
                    default:
                        mask = 53;
                        break;
                }
                chars[j] = (char) (chars[j] ^ mask);
            }
            // Interning makes each result the canonical String instance for its text.
            decoded[i] = new String(chars).intern();
        }
        return decoded;
    }

    /**
     * Built once at class initialization, before any constructor runs, because the constructor and
     * toJson index into it.
     */
    static private final String[] strings = decode(new String[] {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""});
}
