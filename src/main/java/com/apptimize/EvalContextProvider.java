package com.apptimize;

/**
 * Gives the current targeting context.
 */
interface EvalContextProvider {
    EvalContext provide();
}
