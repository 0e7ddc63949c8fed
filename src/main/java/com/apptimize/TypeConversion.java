package com.apptimize;

/**
 * Whether a value is converted to the declared type.
 */
enum TypeConversion {
    NONE, CONVERT
}
