package com.apptimize;

/**
 * A place the enrollment controller can take a config from when it has none.
 */
interface ConfigDataSource {
    ConfigState getState();
}
