package com.apptimize;

/**
 * A source of the app's foreground/background state.
 */
interface AppStateSource {
}
