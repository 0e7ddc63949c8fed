package com.apptimize;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {

    public static boolean disableRetries = false;
    static final String logTag = ApiClient.class.getSimpleName();

    final ApiConfig config;
    final Random random;

    private final KeyValue settings;

    /** The application key sent with each request. */
    final String appKey;
    private final ConnectivityChecker connectivity;
    private final AppRuntime runtime;

    private static final String[] strings;

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            // each character is XORed with a repeating five-value key
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 87;
                        break;
                    case 1:
                        key = 53;
                        break;
                    case 2:
                        key = 7;
                        break;
                    case 3:
                        key = 57;
                        break;
                    default:
                        key = 8;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }

    public ApiClient(ApiConfig config, Random random, KeyValue settings, String appKey, AppRuntime runtime, ConnectivityChecker connectivity) {
        this.config = config;
        this.random = random;
        this.settings = settings;
        this.appKey = appKey;
        this.runtime = runtime;
        this.connectivity = connectivity;
    }

    /**
     * Returns a JSONObject parsed from an InputStream containing a JSON
     * string, or null if the content is not valid JSON.
     * @param inputStream InputStream to parse JSONObject from.
     * @return A JSONObject parsed from inputStream, or null if the
     * content is not valid JSON
     */
    JSONObject parseResponse(InputStream inputStream) throws IOException {
        // Grab the full response from the input stream
        // and get a JSONObject out of it.
        try {
            final byte[] payloadBytes = PayloadUtils.readAll(inputStream);
            final String payloadString = new String(payloadBytes, strings[15]);
            return new JSONObject(payloadString);
        } catch (JSONException e) {
            ApptimizeLogger.debugThrowable(ApiClient.logTag, strings[16], e);
            return null;
        }
    }

    /**
     * Add Apptimize-specific headers to an HTTP request.
     * @param conn Connection to add headers to
     */
    private void applyHeaders(HttpURLConnection conn, String userID) {
        final String system = strings[17] + this.settings.value + strings[25] + CommonUtils.getLabel();
        conn.setRequestProperty(strings[20], system);
        conn.setRequestProperty(strings[22], this.appKey);
        conn.setRequestProperty(strings[23], strings[19]);
        conn.setRequestProperty(strings[18], strings[21]);
        if (userID != null) {
            conn.setRequestProperty(strings[24], userID);
        }
    }

    /**
     * A generic method to do the brains of executing a typed Request.
     * <p/>
     * Connection errors and unexpected response codes are reported with {@link ResponseHandler#onFailure()};
     * a successful response is parsed and passed to {@link ResponseHandler#onSuccess(Object, HttpURLConnection)}.
     */
    private synchronized <T> void executeRequest(ApiRequest<T> request, ResponseHandler<T> responseHandler) {
        if (this.connectivity.checkConnectivity()) {
            responseHandler.onSkipped();
            return;
        }

        ApptimizeLogger.debug(ApiClient.logTag, strings[1] + request.name + strings[8] + request.url);
        DebugLog.log(strings[6] + request.name + strings[13] + request.url);

        HttpURLConnection conn = null;
        try {
            conn = openConnection(new URL(request.url));
            this.applyHeaders(conn, request.userId);
            conn.setRequestMethod(strings[12]);

            // execute the request
            if (request.body != null) {
                conn.setDoOutput(true);
                conn.setRequestMethod(strings[4]);
                conn.setRequestProperty(strings[2], strings[7]);
                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                byte[] packed = PayloadUtils.gzipCompress(request.body);
                // report an empty request body
                if (packed.length == 0) {
                    runtime.getErrorTracker().report(ErrorCode.EMPTY_PAYLOAD);
                }

                wr.write(packed);

                wr.flush();
                wr.close();
            }

            // parse the response
            final int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                ApptimizeLogger.debugGated(ApiClient.logTag, strings[14] + request.name);
                responseHandler.onNotModified();
            } else if (responseCode == HttpURLConnection.HTTP_OK) {
                final BufferedInputStream inputStream = new BufferedInputStream(conn.getInputStream());
                T response = request.parse(inputStream);
                responseHandler.onSuccess(response, conn);
            } else {
                // handle any other response code.
                ApptimizeLogger.warningGated(ApiClient.logTag, strings[3] + request.name + strings[9] + responseCode);
                responseHandler.onFailure();
            }
        } catch (MalformedURLException e) {
            ApptimizeLogger.warningThrowable(ApiClient.logTag, strings[5] + request.name + strings[11], e);
            responseHandler.onFailure();
        } catch (IOException e) {
            ApptimizeLogger.warningThrowable(ApiClient.logTag, strings[0] + request.name + strings[10], e);
            responseHandler.onFailure();
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    public HttpURLConnection openConnection(URL url) throws IOException {
        return (HttpURLConnection) url.openConnection();
    }

    public synchronized HttpURLConnection requestSync(String url, final String userID, String body) {
        final AtomicReference<HttpURLConnection> responseRef = new AtomicReference<HttpURLConnection>();

        executeRequest(new ConnectionRequest(this, url, userID, body), new ConnectionResponseHandler(this, responseRef));

        return responseRef.get();
    }

    public synchronized void fetchKeys(String url, ResponseHandler<Set<String>> responseHandler) {
        this.executeRequest(new KeysRequest(this, url), responseHandler);
    }

    public synchronized void fetchUserData(String userID, String url, ResponseHandler<JSONObject> responseHandler) {
        this.executeRequest(new UserDataRequest(this, userID, url), responseHandler);
    }

    public synchronized void fetchVariants(String userID, String userAttributes, ResponseHandler<JSONObject> responseHandler) {
        this.executeRequest(new VariantsRequest(this, userID, userAttributes), responseHandler);
    }
}
