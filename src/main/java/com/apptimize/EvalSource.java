package com.apptimize;

/**
 * Where an evaluation was asked for.
 */
enum EvalSource {
    APP,
    SESSION
}
