package com.apptimize;

/**
 * A value node of a test's variant in the config tree (see {@link Experiment}, {@link RequestVariant}), and the
 * helpers that build and quote the keys under which such values are looked up.
 */
public abstract class MessageFormatter extends SelectedVariant {
    static boolean earlyExit;

    private static final char SEPARATOR = ':';

    /** Lets the visitor see this node. */
    boolean accept(Visitor visitor) {
        return visitor.visit(this);
    }

    /** The lookup key of a value: its type, its nested (container element) type and its name; empty parts left out. */
    public static String formatKey(String type, String nestedType, String name) {
        StringBuilder key = new StringBuilder();
        append(key, type);
        append(key, nestedType);
        append(key, name);
        return key.toString();
    }

    public static String format(String type, Object nestedType, String name) {
        return formatKey(type, nestedType == null ? null : nestedType.toString(), name);
    }

    private static void append(StringBuilder key, String part) {
        if (part == null || part.length() == 0) {
            return;
        }
        if (key.length() > 0) {
            key.append(SEPARATOR);
        }
        key.append(part);
    }

    /** A key as shown in a log line. */
    public static String format(String key) {
        return quote(key);
    }

    public static String display(String key) {
        return quote(key);
    }

    public static String quote(String key) {
        return key == null ? String.valueOf((Object) null) : '"' + key + '"';
    }
}
