package com.apptimize;

/**
 * Operators of a targeting filter rule; the wire name of each is its constant name.
 */
enum Operator {
    EQUALS,
    NOT_EQUALS,
    MATCHES,
    NOT_MATCHES,
    GREATER_THAN,
    GREATER_THAN_OR_EQUAL,
    LESS_THAN,
    LESS_THAN_OR_EQUAL,
    IS_TRUE,
    MATCHES_ANY_MAP,
    IN_LIST,
    NOT_IN_LIST,
    INTERSECTS,
    AND,
    OR,
    NOT,
    IS_UNDETERMINED,
    IS_DETERMINED,
    VALUE_ABSENT,
    VALUE_PRESENT,
    KEY_PRESENT,
    KEY_ABSENT,
    IS_OPERATOR,
    IS_NOT_OPERATOR,
    UNRECOGNIZED;

    /**
     * Returns the operator with the given wire name, or UNRECOGNIZED.
     */
    static Operator fromString(String name) {
        for (Operator operator : values()) {
            if (operator != UNRECOGNIZED && operator.name().equals(name)) {
                return operator;
            }
        }
        return UNRECOGNIZED;
    }
}
