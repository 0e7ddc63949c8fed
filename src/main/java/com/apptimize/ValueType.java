package com.apptimize;

/**
 * Kind of operand a filter rule's operator works on.
 */
enum ValueType {
    SCALAR,
    LIST,
    SET,
    MAP,
    COMPOUND,
    LOOKUP,
    INVALID
}
