/*
 * Connects to the collaboration server through a WebSocket client and dispatches each incoming
 * JSON message by a type field, calling the experiment manager, the pipeline, a listener or the
 * transport. Connecting is gated by three flags: start and tryStart connect only when the handler
 * is not shut down, not suspended and enabled, while disabling, suspending or stopping resets the
 * transport. Outgoing payloads pass through sendMessage, which wraps them in an envelope.
 * enqueueMessage holds payloads in a ring buffer until one server message type sets the started
 * flag and flushQueue sends what the buffer holds. Every message type, key and log text comes from
 * the string table the static block fills when the class loads.
 */
package com.apptimize;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//
// Manages the life cycle of the collaboration session, receiving and handling messages from the server
//
public class ServerMessageHandler {
    /**
     * Filled by the static block with 69 interned strings that every method reads by index, so
     * each index used below must stay matched to its table entry.
     */
    private static final String[] strings;
    /**
     * When true, most dispatch branches in handleMessage skip their early return, and the loops in
     * flushQueue, sendBatch, sendKeys and sendVariables stop after one item.
     */
    public static boolean debugLogging = false;
    final String appKey;
    final String appVersion;
    final WebSocketClient transport;
    final String instanceId;
    AppRuntime config;
    private boolean enabled;
    private boolean shutDown;
    private boolean started;
    private boolean suspended;
    static final String logTag;
    /**
     * May be null; handleMessage tests it before each listener call and logs a warning when it is
     * missing.
     */
    CollabListener listener;
    private final ExperimentManager manager;

    private final Pipeline pipeline;
    /**
     * Created with a size argument of 10, it buffers payloads that enqueueMessage receives before
     * the session is marked started.
     */
    final RingBuffer<JSONObject> pendingQueue = new RingBuffer<>(10);

    /**
     * Builds the transport with a ConfigSyncTask bound to this handler and registers a
     * SessionEventRelay with the manager, but does not connect; start must be called for that.
     * debugLogging is read once at entry, so the counter step at the end uses that value.
     */
    public ServerMessageHandler(String appKey, String appVersion, String instanceId, String endpoint, SocketFactory connectionFactory, ExperimentManager manager, Pipeline pipeline, AppRuntime config, boolean suspended) {
        this.started = false;
        this.enabled = true;
        this.shutDown = false;
        boolean flag = debugLogging;
        this.appKey = appKey;
        this.appVersion = appVersion;
        this.instanceId = instanceId;
        this.transport = new WebSocketClient(endpoint, connectionFactory, new ConfigSyncTask(this), config);
        this.manager = manager;
        this.pipeline = pipeline;
        this.config = config;

        this.suspended = suspended;
        manager.addSessionListener(new SessionEventRelay(this, null));

        if (flag) {
            int count = ConfigFlags.counter;

            ConfigFlags.counter = count + 1;
        }
    }

// --- Lifecycle ---

    /// <summary>
    /// Starts this instance.
    /// </summary>
    public synchronized void start() {
        // The same three guards as tryStart. Nothing in this class clears shutDown, so once stop
        // has run, start never connects again.
        if(shutDown) return;
        if(suspended) return;
        if(!enabled) return;

        transport.connect();
    }

    /**
     * Set true only by the server's start message and read by enqueueMessage; the lock keeps both
     * sides consistent.
     */
    private synchronized void setStarted(boolean started) {
        this.started = started;
    }

    private synchronized boolean isStarted() {
        return this.started;
    }

    public void registerCallback(CallbackRegistry registry) {
        registry.register(new BooleanCallbackWrapper(this, null));
    }

    public void setListener(CollabListener listener) {
        this.listener = listener;
    }

    /**
     * Disabling resets the transport and returns. Enabling goes through tryStart, which still
     * honours shutDown and suspended, so setEnabled(true) while suspended leaves the transport
     * untouched.
     */
    synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            restartTransport();
            if(!debugLogging)
                return;
        }
        tryStart();
    }

    public synchronized void setSuspended(boolean suspended) {
        // Repeating the current value returns at once, so a second suspend does not reset the
        // transport again; setEnabled has no such check.
        if (this.suspended == suspended) {
            return;
        }
        this.suspended = suspended;
        if (suspended) {
            restartTransport();
            if(!debugLogging)
                return;

        }
        tryStart();
    }

    public synchronized void stop() {
        // shutDown is set before the reset, so no later start, setEnabled(true) or
        // setSuspended(false) can reconnect.
        this.shutDown = true;
        restartTransport();
    }

    /**
     * Only resets; reconnecting happens in tryStart. The method is not synchronized itself, but
     * every caller holds the handler lock.
     */
    private void restartTransport() {
        this.transport.reset();
    }

    private synchronized void tryStart() {
        if(shutDown) return;
        if(suspended) return;
        if(!enabled) return;

        this.transport.connect();
    }
// --- Message handling ---

    /// <summary>
    /// Handles a message received from the server.
    /// </summary>
    public void handleMessage(JSONObject message, AppRuntime messageConfig) {
        boolean debug = debugLogging;
        // Each if below compares the type with one table entry, and a match normally returns. A
        // type that matches none reaches the final warning and disconnects.
        String type = message.optString(strings[48]);
        if (type == null) {
            Logger.error(logTag, strings[37]);
            this.transport.disconnect();
            if(!debug) return;

        }
        // Starts a new session in the manager, then refreshes the listener if one is set.
        if (type.equals(strings[42])) {
            this.manager.newSession();
            if (this.listener == null) {
                return;
            }
            this.listener.refresh();
            if(!debug) return;
        }
        if (type.equals(strings[44])) {
            logMessage(message);
            if(!debug) return;
        }
        // notSupported always throws UnsupportedOperationException, which propagates out of
        // handleMessage to its caller.
        if (type.equals(strings[49])) {
            notSupported(message);
            if(!debug) return;
        }
        if (type.equals(strings[55])) {
            clearSession();
            if(!debug) return;
        }
        // This type is accepted silently, with no action and no disconnect.
        if (type.equals(strings[54])) {
            return;
        }
        if (type.equals(strings[47])) {
            this.pipeline.onPause();
            if(!debug) return;
        }
        if (type.equals(strings[27])) {

            if(this.listener == null) {
                Logger.warningSecondary(logTag, strings[40]);
                if(!debug)
                    return;

            }
            this.listener.update(message);
            if(!debug) return;
        }
        if (type.equals(strings[53])) {

            if(this.listener == null) {
                Logger.warningSecondary(logTag, strings[26]);
                if(!debug)
                    return;

            }
            this.listener.show(message);
            if(!debug) return;
        }
        if (type.equals(strings[25])) {

            if(this.listener == null) {
                Logger.warningSecondary(logTag, strings[45]);

                if(!debug)
                    return;

            }
            this.listener.start(message);
            if(!debug) return;
        }
        if (type.equals(strings[35])) {

            if(this.listener == null) {
                Logger.warningSecondary(logTag, strings[52]);

                if(!debug)
                    return;

            }
            this.listener.stop(message);
            if(!debug) return;
        }
        if (type.equals(strings[30])) {

            if(this.listener == null) {
                Logger.warningSecondary(logTag, strings[56]);
                if(!debug)
                    return;

            }
            // The clear is followed by a refresh, so the listener redraws after the clear.
            this.listener.clear(message);
            this.listener.refresh();
            if(!debug) return;
        }
        // Marks the session started. The flag is set first so that enqueueMessage sends directly
        // from now on, and then the buffered payloads are flushed.
        if (type.equals(strings[32])) {
            this.setStarted(true);
            Reporter.start();

            this.flushQueue();
            if(!debug) return;
        }
        if (type.equals(strings[43])) {

            if(this.listener == null) {
                Logger.warningSecondary(logTag, strings[36]);
                if(!debug)
                    return;

            }
            this.listener.record(message);
            if(!debug) return;
        }
        // Parses the nested object with messageConfig, hands the record to the manager and answers
        // with results for its entries. The EvalContext is built from the manager's current user,
        // instance, attributes, overrides and settings, with source SESSION and -1. Either
        // exception is logged; neither disconnects.
        if (type.equals(strings[31])) {
            try {
                WebSocketMessage record = WebSocketMessage.fromJson(message.getJSONObject(strings[41]), messageConfig);
                this.manager.submitRecord(record);
                sendBatch(record.getEntries(),
                        new EvalContext(this.manager.getUserId(), this.manager.getInstanceId(), this.manager.getAttributes(), this.manager.getDeviceAttributes(),
                                this.manager.getOverrides(), this.manager.getSettings(), EvalSource.SESSION, -1));
                return;
            } catch (ApptimizeException e) {

                Logger.warningSecondaryThrowable(logTag, strings[34], e);
                return;
            } catch (JSONException e) {
                Logger.warningSecondaryThrowable(logTag, strings[51], e);
                if(!debug) return;
            }
        }
        if (type.equals(strings[39])) {
            sendKeys();
            if(!debug) return;
        }
        if (type.equals(strings[33])) {
            // An integer field equal to 8 calls stop(), which sets shutDown, so this handler never
            // reconnects. Any other value only logs the message and disconnects.
            if (message.optInt(strings[50]) == 8) {
                stop();
                String endpoint = "";
                // The URL is added to the error text unless it equals one fixed table entry.
                if (!strings[28].equals(this.transport.getUrl())) {
                    endpoint = strings[23] + this.transport.getUrl();
                }
                Logger.errorBoth(logTag, strings[38] + endpoint + strings[46]);
                if(!debug)
                    return;
            }
            Logger.warningBoth(logTag, strings[29] + message);
            this.transport.disconnect();
            if(!debug)
                return;

        }

        // Fallback for unmatched types: log the whole message and drop the connection.
        Logger.warningBoth(logTag, strings[24] + message);
        this.transport.disconnect();
    }
// --- Transport ---

    public boolean isConnected() {
        return this.transport.isConnected();
    }

    /**
     * Puts a fixed type entry and the payload under a second key, then sends at once whether or
     * not the session is started. On a JSON error it logs and sends nothing.
     */
    public void sendMessage(JSONObject payload) {
        JSONObject wrapper = new JSONObject();
        try {
            wrapper.put(strings[5], strings[6]);
            wrapper.put(strings[8], payload);
            this.transport.send(wrapper);
        } catch (JSONException e) {
            Logger.errorBothThrowable(logTag, strings[7], e);
        }
    }

    /**
     * Holds the handler lock while it checks the started flag and then either sends or buffers.
     */
    public synchronized void enqueueMessage(JSONObject payload) {
        if (isStarted()) {
            sendMessage(payload);
            if(!debugLogging)
                return;

        }
        this.pendingQueue.add(payload);
    }

    private synchronized void flushQueue() {
        boolean debug = debugLogging;
        // Sends each payload that drain returns, in the order returned, through the same envelope
        // as direct sends.
        for (JSONObject jsonObject : this.pendingQueue.drain()) {
            sendMessage(jsonObject);
            if(debug)
                break;
        }
    }

// --- Messages ---

    public void logMessage(JSONObject message) {
        try {
            // If the key is absent, getString throws and the catch logs an error instead of the
            // text.
            String value = message.getString(strings[63]);
            Logger.debugBoth(logTag, strings[64] + value);
        } catch (JSONException e) {
            Logger.errorBothThrowable(logTag, strings[62], e);
        }
    }

    /**
     * The message argument is ignored; the method always throws.
     */
    private void notSupported(JSONObject message) {
        throw new UnsupportedOperationException(strings[0]);
    }

    /**
     * Same manager call as the new-session branch, but without refreshing the listener.
     */
    private void clearSession() {
        this.manager.newSession();
    }

    /**
     * Built from the map as a JSONObject and sent with sendMessage, so it bypasses the buffer and
     * goes out even before the session starts.
     */
    public void sendEvent(String name, EventLevel level, Map<String, Object> map) {
        try {
            JSONObject event = new JSONObject();

            event.put(strings[13], strings[18]);
            event.put(strings[16], name);
            event.put(strings[14], level.getKey());
            event.put(strings[15], new JSONObject(map));
            sendMessage(event);
        } catch (JSONException e) {
            Logger.error(logTag, strings[17]);
        }

    }

    /**
     * Uses enqueueMessage, so the notice waits in the buffer until the session starts.
     */
    public void sendNotice(String text) {
        try {
            JSONObject notice = new JSONObject();
            notice.put(strings[21], strings[20]);
            notice.put(strings[19], text);
            enqueueMessage(notice);
        } catch (JSONException e) {
            Logger.error(logTag, strings[22]);
        }
    }

    /**
     * The trace line is written only after the heartbeat was sent or buffered without a JSON
     * error.
     */
    public void sendHeartbeat(long timestamp) {
        try {
            JSONObject heartbeat = new JSONObject();

            heartbeat.put(strings[59], strings[57]);
            heartbeat.put(strings[61], timestamp);
            enqueueMessage(heartbeat);
            DebugTrace.log(strings[58]);
        } catch (JSONException e) {
            Logger.error(logTag, strings[60]);
        }
    }

    /**
     * Entries whose id is null are skipped, and each other entry becomes a ResultEntry with the
     * shared context. For ids 5, null and 7 the array gets two results; an empty list still sends
     * a batch with an empty array.
     */
    public void sendBatch(List<JsonSource> list, EvalContext context) {
        boolean debug = debugLogging;
        try {
            JSONObject batch = new JSONObject();
            batch.put(strings[10], strings[9]);
            JSONArray results = new JSONArray();
            for (JsonSource jsonSource : list) {
                Long id = jsonSource.getId();
                if(id == null && !debug) {
                    continue;
                }
                results.put(new ResultEntry(this, id, jsonSource, context));

                if(debug)
                    break;
            }
            batch.put(strings[12], results);
            sendMessage(batch);
        } catch (JSONException e) {
            Logger.error(logTag, strings[11]);
        }
    }

    /**
     * Sends only the attribute names that pass the default filter, not their values, and uses
     * transport.send directly, without the sendMessage envelope.
     */
    public void sendKeys() {
        boolean debug = debugLogging;
        try {
            JSONObject request = new JSONObject();
            request.put(strings[68], strings[65]);
            JSONArray keys = new JSONArray();
            for (String key : this.manager.getValues(AttributeMap.newDefaultFilter()).keySet()) {
                keys.put(key);

                if(debug)
                    break;
            }
            request.put(strings[67], keys);
            this.transport.send(request);
        } catch (JSONException e) {
            Logger.error(logTag, strings[66]);
        }
    }

    /**
     * Each registry value is a list of variables, flattened here into one array of entries holding
     * the name and current value. Like sendKeys, it skips the envelope.
     */
    public void sendVariables() {
        boolean debug = debugLogging;
        try {
            JSONObject request = new JSONObject();
            request.put(strings[4], strings[1]);
            JSONArray variables = new JSONArray();
            Iterator values = VariableRegistry.getAll().values().iterator();
            while (values.hasNext()) {
                Iterator<ApptimizeVar> it = ((List) values.next()).iterator();

                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    ApptimizeVar apptimizeVar = it.next();
                    String name = ApptimizeVarAccessor.getName(apptimizeVar);
                    Object value = ApptimizeVarAccessor.getValue(apptimizeVar);
                    variables.put(new VariableEntry(this, apptimizeVar, name, value));
                    if(debug)
                        break;
                }
                if(debug)
                    break;
            }
            request.put(strings[2], variables);
            this.transport.send(request);
        } catch (JSONException e) {
            Logger.error(logTag, strings[3]);
        }
    }

    // Lets the helper classes of this handler set the started flag
    static void setStarted(ServerMessageHandler handler, boolean started) {
        // Delegates to the synchronized instance method, so the flag is written under the
        // handler's lock.
        handler.setStarted(started);
    }

    // Decodes the XOR-encoded string table
    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[69];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                int key;
                // The key cycles by position with period five; for example, position 7 gives 7 % 5
                // = 2 and uses key 115.
                switch (position % 5) {
                    case 0:
                        key = 29;
                        break;
                    case 1:
                        key = 28;
                        break;
                    case 2:
                        key = 115;
                        break;
                    case 3:
                        key = 94;
                        break;
                    default:
                        key = 35;
                        break;
                }
                chars[position] = (char) (chars[position] ^ key);
            }
            // Interning makes equal texts share one instance; the type checks still compare with
            // equals.
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
        // Set after the table, from the class's simple name; every log call in this class uses it.
        logTag = ServerMessageHandler.class.getSimpleName();
    }

}
