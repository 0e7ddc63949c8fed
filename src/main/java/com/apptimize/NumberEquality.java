/*
 * Compares two Numbers by value: whole-number boxes as longs, anything else as doubles, so Integer
 * 3 equals Long 3 and Double 3.0.
 */
package com.apptimize;

/**
 * Equality of numbers by value, whatever their boxed types.
 */
class NumberEquality {
    static boolean areEqual(Number x, Number y) {
        if (isIntegral(x) && isIntegral(y)) {
            // Comparing longs keeps large values exact; as doubles, values beyond 2^53 could round
            // to equal.
            return x.longValue() == y.longValue();
        }
        // Double.compare counts NaN equal to NaN but 0.0 unequal to -0.0.
        return Double.compare(x.doubleValue(), y.doubleValue()) == 0;
    }

    private static boolean isIntegral(Number n) {
        return n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte;
    }
}
