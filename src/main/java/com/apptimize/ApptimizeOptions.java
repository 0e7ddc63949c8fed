package com.apptimize;

public class ApptimizeOptions {
    private String deviceName;
    private LogLevel logLevel = LogLevel.VERBOSE;

    public String getDeviceName() {
        return deviceName;
    }

    public ApptimizeOptions setDeviceName(String deviceName) {
        this.deviceName = deviceName;
        return this;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public ApptimizeOptions setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
        return this;
    }

    // Declared from least to most severe: Logger filters by ordinal.
    public enum LogLevel {
        VERBOSE,
        DEBUG,
        INFO,
        WARNING,
        ERROR;

        public String getTag() {
            return name();
        }
    }
}
