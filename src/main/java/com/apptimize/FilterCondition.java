/*
 * Rule operand that resolves a URL from the template registered under its host filter, then
 * returns the cached value stored for that URL. When the cache is absent or empty, or the URL
 * cannot be built, evaluate returns null. writeTo serialises the host filter under a fixed key,
 * and reset does nothing.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;

import org.json.JSONObject;

class FilterCondition extends RuleOperand {
    private String hostFilter;
    private static final String[] strings;

    public FilterCondition(String host) {
        this.hostFilter = host;
    }

    @Override
    public Object evaluate(EvalContext context) {
        // An empty cache short-circuits before any URL is resolved.
        if (context.getCache() == null || context.getCache().isEmpty())
            return null;

        try {
            // The template comes from the config's URL template map, keyed by hostFilter, and is
            // resolved with the context's params and user level. Only the two checked exceptions
            // below are caught.
            String url = FilterRule.resolveUrl((String) context.getConfig().getUrlTemplates().get(hostFilter), context.getParams(), context.getUserLevel());

            return context.getCache().get(url);
        } catch (MalformedURLException ex) {
            Logger.warningThrowable(FilterRule.className, strings[1], ex);
        } catch (UnsupportedEncodingException ex) {
            Logger.warningThrowable(FilterRule.className, strings[0], ex);
        }

        // Reached only after a URL failure has been logged as a warning.
        return null;
    }

    @Override
    public void reset() {

    }

    @Override
    public void writeTo(JSONObject object) throws org.json.JSONException {
        // A null or empty filter is left out of the JSON rather than written.
        if (hostFilter != null && !"".equals(hostFilter))
            object.put(strings[2], hostFilter);
    }

    static String getHostFilter(FilterCondition condition) {
        return condition.hostFilter;
    }

    static {
        // Decodes the obfuscated string table.
        String[] encoded = {"", "", ""};
        String[] tmp = new String[encoded.length];

        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int idx = 0;
            // The key for each character follows its index modulo 5, so index 6 uses 6 % 5 = 1,
            // which selects 100.
            while (idx < chars.length) {
                int key;
                switch (idx % 5) {
                case 0:
                    key = 4;
                    break;

                case 1:
                    key = 100;
                    break;

                case 2:
                    key = 2;
                    break;

                case 3:
                    key = 17;
                    break;

                default:
                    key = 116;
                    break;
                }
                chars[idx] = (char) (chars[idx] ^ key);
                idx++;
            }
            tmp[n] = new String(chars).intern();
        }

        strings = tmp;
    }
}
