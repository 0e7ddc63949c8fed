/*
 * Splits a query string on '&', splits each piece at its first '=', and URL-decodes both halves as
 * UTF-8 into an insertion-ordered map.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parses a URL query string ("a=1&b=2") into a map of decoded names and values.
 */
final class QueryStringParser {
    private QueryStringParser() {
    }

    static Map<String, Object> parse(String query) {
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        for (String pair : query.split("&")) {
            // Doubled or leading '&' give empty pieces, which are skipped rather than stored as
            // empty names.
            if (pair.isEmpty()) {
                continue;
            }
            int equals = pair.indexOf('=');
            // A piece without '=' becomes a name with an empty value, so "a&b=2" gives a="" and
            // b="2"; only the first '=' splits, so "x=1=2" gives x="1=2".
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            // A repeated name keeps its first position in the map but takes its last value.
            values.put(decode(name), decode(value));
        }
        return values;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java runtime must support, so this branch only returns the
            // text undecoded.
            return text;
        }
    }
}
