package com.apptimize;

/**
 * Where {@link ApiClient} sends its requests.
 */
public class ApiConfig {
    private final String userDataUrl;
    private final String variantsUrl;
    private final String resultsUrl;

    /**
     * @param userDataUrl base of the user data address; the SDK key is appended
     * @param variantsUrl address the variants are requested from
     * @param resultsUrl address recorded events are uploaded to
     */
    public ApiConfig(String userDataUrl, String variantsUrl, String resultsUrl) {
        this.userDataUrl = userDataUrl;
        this.variantsUrl = variantsUrl;
        this.resultsUrl = resultsUrl;
    }

    String getUserDataUrl(String sdkKey) {
        return userDataUrl + sdkKey;
    }

    String getVariantsUrl() {
        return variantsUrl;
    }

    String getResultsUrl() {
        return resultsUrl;
    }
}
