package com.apptimize;

/**
 * The test whose nodes the config walk is visiting.
 */
class ExperimentHolder {
    private ExperimentRun current;

    ExperimentRun getCurrent() {
        return current;
    }

    void setCurrent(ExperimentRun current) {
        this.current = current;
    }
}
