package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;

import org.json.JSONObject;

class FilterCondition extends Condition3 {
    private String hostFilter;
    private static final String[] strings;

    public FilterCondition(String host) {
        this.hostFilter = host;
    }

    @Override
    public Object evaluate(EvaluationContext context) {
        if (context.getCache() == null || context.getCache().isEmpty())
            return null;

        try {
            String url = Condition2.resolveUrl((String) context.getConfig().getUrls().get(hostFilter), context.getName(), context.getParameters());

            return context.getCache().get(url);
        } catch (MalformedURLException ex) {
            Logger.warningThrowable(Condition2.tag, strings[1], ex);
        } catch (UnsupportedEncodingException ex) {
            Logger.warningThrowable(Condition2.tag, strings[0], ex);
        }

        return null;
    }

    @Override
    public void reset() {

    }

    @Override
    public void writeTo(JSONObject object) {
        if (hostFilter != null && !"".equals(hostFilter))
            object.put(strings[2], hostFilter);
    }

    static String _access$300(FilterCondition condition) {
        return condition.hostFilter;
    }

    static {
        // Decodes the obfuscated string table.
        String[] encoded = {"", "", ""};
        String[] tmp = new String[encoded.length];

        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int idx = 0;
            do {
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
            } while (idx < chars.length);
            tmp[n] = new String(chars).intern();
        }

        strings = tmp;
    }
}
