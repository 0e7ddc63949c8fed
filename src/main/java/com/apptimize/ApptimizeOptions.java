package com.apptimize;

public class ApptimizeOptions {
    private String deviceName;
    private LogLevel logLevel = LogLevel.VERBOSE;
    private String configServerUrl;
    private String resultsServerUrl;
    private String previewServerUrl;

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

    /** Base of the config server's address; the SDK key is appended. */
    public String getConfigServerUrl() {
        return configServerUrl;
    }

    public ApptimizeOptions setConfigServerUrl(String configServerUrl) {
        this.configServerUrl = configServerUrl;
        return this;
    }

    /** Address recorded results are uploaded to. */
    public String getResultsServerUrl() {
        return resultsServerUrl;
    }

    public ApptimizeOptions setResultsServerUrl(String resultsServerUrl) {
        this.resultsServerUrl = resultsServerUrl;
        return this;
    }

    /** WebSocket endpoint of the live preview (ws:// or wss://); none: no preview link. */
    public String getPreviewServerUrl() {
        return previewServerUrl;
    }

    public ApptimizeOptions setPreviewServerUrl(String previewServerUrl) {
        this.previewServerUrl = previewServerUrl;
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
