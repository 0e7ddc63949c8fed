package com.apptimize;

/**
 * Whether a variable has been set.
 */
enum VariableType {
    UNSET, SET
}
