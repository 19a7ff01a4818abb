/*
 * Sends SDK events over a connection held by EventTransport and routes the typed messages that
 * come back to the experiment manager, the state handler or a registered ReportListener.
 * Connecting is gated by four flags (stopped, opted out, active, upload enabled), and each
 * synchronized setter either disconnects or retries connectIfAllowed. Incoming messages go through
 * send, which reads a type field and branches on it; unknown or failed types hand control to the
 * transport's failure handling. Outgoing events are wrapped by logMessage and sent at once, or
 * passed to sendMessage, which holds them in a small queue until a streaming-start message
 * arrives. Message keys, type values and log texts are looked up by index in a string table built
 * once when the class loads.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventReporter {

    static final String logTag = EventReporter.class.getSimpleName();

    /**
     * Filled once in the static initializer with one decoded entry per encoded literal, so valid
     * indexes run from 0 to 70; every key and log text in the class reads from it.
     */
    private static final String[] strings;

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                ""
        };
        strings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            strings[index] = decode(encoded[index]);
        }
    }

    // Reverses the XOR masking applied to the string literals of this class.
    private static String decode(String encoded) {
        // Each character is XORed with one of five masks picked by its position modulo 5, so index
        // 7 gives 7 % 5 = 2 and mask 11, and the cycle restarts every five characters. Applying
        // the same XOR twice restores the input, which is why one routine serves for decoding.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 52;
                    break;
                case 1:
                    mask = 60;
                    break;
                case 2:
                    mask = 11;
                    break;
                case 3:
                    mask = 101;
                    break;
                default:
                    mask = 100;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        // Interning lets equal decoded entries share one String instance.
        return new String(chars).intern();
    }

    final String apiKey;
    final String sessionId;
    final String environment;
    /**
     * Passed to the transport and printed in the debug log on the first connection attempt.
     */
    private final String token;
    private final ExperimentManager2 experimentManager;
    private final StateHandler stateHandler;
    /**
     * May be null; send then logs a remote warning for listener-bound message types and drops
     * them.
     */
    ReportListener eventListener;

    ApptimizeConfig config;
    /**
     * Holds messages given to sendMessage before streaming starts, with room for ten;
     * sendPendingQueue replays them.
     */
    private final BoundedQueue<JSONObject> pendingQueue = new BoundedQueue<>(10);
    /**
     * Only the streaming-start message sets this, and nothing in this class sets it back to false.
     */
    private boolean streaming = false;
    /**
     * Starts true, and connectIfAllowed refuses while it is true, so no connection is made until
     * setActive(false).
     */
    private boolean active = true;
    private boolean optedOut;
    private boolean uploadEnabled;
    /**
     * Nothing in this class clears this, so after stop no setter or restart can reconnect.
     */
    private boolean stopped = false;
    private boolean startLogged = false;
    final EventTransport transport;
    private boolean verbose;

    public EventReporter(
            String apiKey,
            String sessionId,
            String environment,
            String token,
            RequestFactory requestFactory,
            ExperimentManager2 experimentManager,
            StateHandler stateHandler,
            ApptimizeConfig config,
            boolean optedOut,
            boolean uploadEnabled,
            boolean verbose) {
        this.apiKey = apiKey;
        this.sessionId = sessionId;
        this.environment = environment;
        this.token = token;
        // The transport gets a TransportListener wrapping this reporter, so transport callbacks
        // can reach it.
        this.transport = new EventTransport(token, requestFactory, new TransportListener(this), config);
        this.experimentManager = experimentManager;
        this.stateHandler = stateHandler;
        this.config = config;
        this.optedOut = optedOut;
        this.uploadEnabled = uploadEnabled;
        this.verbose = verbose;
        // Registers with the experiment manager before the constructor returns, so dispatcher
        // callbacks can arrive at once.
        experimentManager.addEventListener(new DispatcherListener(this));
        // Static field: the most recently constructed reporter is the one LogSink holds.
        LogSink.reporter = this;
    }

    @SuppressWarnings("unused")
    public synchronized void restart() {
        // Reconnects only if all gates in connectIfAllowed pass; otherwise nothing happens.
        connectIfAllowed();
    }

    private synchronized void setStreaming(boolean streaming) {
        this.streaming = streaming;
    }


    private synchronized boolean isStreaming() {
        return streaming;
    }

    public void setEventListener(ReportListener eventListener) {
        this.eventListener = eventListener;
    }

    public void addListener(ListenerRegistry registry) {
        registry.addListener(new ForegroundListener(this));
    }

    /**
     * true disconnects; false only attempts a connection, which still needs the other three gates
     * to pass.
     */
    synchronized void setActive(boolean active) {
        this.active = active;
        if (active) {
            disconnect();
        } else {
            connectIfAllowed();
        }
    }

    public synchronized void setOptedOut(boolean optedOut) {
        // Acts only on a change, so repeating the same value neither disconnects nor reconnects
        // again.
        if (this.optedOut != optedOut) {
            this.optedOut = optedOut;
            if (optedOut) {
                disconnect();
            } else {
                connectIfAllowed();
            }
        }
    }

    public synchronized void setUploadEnabled(boolean uploadEnabled) {
        if (this.uploadEnabled == uploadEnabled)
            return;

        this.uploadEnabled = uploadEnabled;
        if (uploadEnabled) {
            connectIfAllowed();
        } else {
            disconnect();
        }
    }

    public synchronized void stop() {
        // Sets the flag before disconnecting, and the flag alone keeps later connect attempts from
        // succeeding.
        this.stopped = true;
        disconnect();
    }

    private void disconnect() {
        transport.disconnect();
    }

    private synchronized void connectIfAllowed() {
        // Connects only when not stopped, not opted out, not active and upload enabled; any one
        // failing condition returns silently.
        if (stopped || optedOut || active || !uploadEnabled)
            return;

        // The start log runs once, on the first call that passes the gates, even if that
        // connection later drops. The verbose named event goes through sendMessage, so it waits in
        // the queue until streaming begins.
        if (!startLogged) {
            Logger.infoTagged(logTag, String.format(strings[42], environment));
            if (verbose)
                sendNamedEvent(strings[41]);

            Logger.debug(logTag, strings[40] + token);
            startLogged = true;
        }

        transport.connect();
    }

    public void send(JSONObject message, ApptimizeConfig sdkConfig) {
        // The type is compared against table entries in the order below; the first match handles
        // the message and returns.
        String type = message.optString(strings[5]);
        if (type == null) {
            Logger.error(logTag, strings[28]);
            transport.handleFailure();
            return;
        }

        if (type.equals(strings[31])) {
            experimentManager.flushEvents();

            if (eventListener == null)
                return;

            eventListener.onChanged();
            return;
        }

        if (type.equals(strings[13])) {
            logTaggedMessage(message);
            return;
        }

        // notSupported throws UnsupportedOperationException, which leaves send and reaches its
        // caller.
        if (type.equals(strings[23])) {
            notSupported(message);
            return;
        }

        if (type.equals(strings[33])) {
            flushDispatch();
            return;
        }

        if (type.equals(strings[27])) {

            return;
        }

        if (type.equals(strings[9])) {
            stateHandler.reset();
            return;
        }

        if (type.equals(strings[4])) {
            // Listener-bound types share this pattern: with no listener, a remote warning is
            // logged and the message is dropped without transport failure handling.
            if (eventListener == null) {
                Logger.warningRemote(logTag, strings[8]);
                return;
            }
            eventListener.processEvent(message);

            return;
        }
        if (type.equals(strings[12])) {
            if (eventListener == null) {
                Logger.warningRemote(logTag, strings[14]);
                return;
            }
            eventListener.processRecord(message);

            return;
        }
        if (type.equals(strings[30])) {
            if (eventListener == null) {
                Logger.warningRemote(logTag, strings[21]);
                return;
            }
            eventListener.processReport(message);

            return;
        }
        if (type.equals(strings[10])) {
            if (eventListener == null) {
                Logger.warningRemote(logTag, strings[24]);
                return;
            }
            eventListener.processEntry(message);

            return;
        }
        if (type.equals(strings[19])) {
            if (eventListener == null) {
                Logger.warningRemote(logTag, strings[35]);
                return;
            }
            eventListener.processItem(message);

            return;
        }

        if (type.equals(strings[25])) {
            if (eventListener == null) {
                Logger.warningRemote(logTag, strings[22]);
                return;
            }
            // State is applied before onChanged so the listener sees the new state when notified.
            eventListener.applyState(message);
            eventListener.onChanged();
            return;
        }

        if (type.equals(strings[32])) {
            // Marking streaming first makes any sendMessage call from here on go straight to
            // logMessage instead of the queue; the LogSink flush and the queue replay follow.
            setStreaming(true);
            LogSink.flush();
            sendPendingQueue();
            return;
        }

        if (type.equals(strings[16])) {
            EventConfig config;
            try {
                // Parses the nested config object, loads it into the experiment manager, then
                // reports assignments for its triggers evaluated against the manager's current
                // properties, attributes and flags.
                config = EventConfig.fromJson(message.getJSONObject(strings[20]), sdkConfig);
                experimentManager.loadConfig(config.config);
                sendAssignments(config.getTriggers(),
                        new EvalContext(
                                experimentManager.getPropertyStore(),
                                experimentManager.getAttributes(),
                                experimentManager.getBaseAttributes(),
                                experimentManager.getFeatureFlags(),
                                experimentManager.getAttributeSets(),
                                RuntimeInfo.current(),
                                -1
                        ));
            } catch (RuleException e) {
                // A rule or JSON failure is logged remotely and the message is otherwise ignored;
                // the transport's failure handling is not called here.
                Logger.warningRemoteWithThrowable(logTag, strings[7], e);
            } catch (JSONException e) {
                Logger.warningRemoteWithThrowable(logTag, strings[3], e);
            }
            return;
        }

        if (type.equals(strings[17])) {
            sendVariableKeys();
            return;
        }

        if (type.equals(strings[15])) {
            // Code 8 stops the reporter for good and logs an error that includes the server URL
            // only when it differs from the default. Any other code, or none, logs the whole
            // message as a warning and calls handleFailure.
            if (message.optInt(strings[26]) == 8) {
                stop();
                String apiUrl = "";
                if(!ServerUrls.getDefault().equals(transport.getServerUrl())){
                    apiUrl = strings[11] + transport.getServerUrl();
                }
                Logger.errorTaggedRemote(logTag, strings[34] + apiUrl + strings[29]);
            } else {
                Logger.warningTaggedRemote(logTag, strings[18] + message);
                transport.handleFailure();
            }
            return;
        }

        // Unrecognized types are logged with the full message and treated as a transport failure.
        Logger.warningTaggedRemote(logTag, strings[6] + message);
        transport.handleFailure();
    }

    public boolean isReady() {
        return transport.isConnected();
    }

    public void logMessage(JSONObject message) {
        // Wraps the message in an envelope with a fixed type value and sends it at once,
        // regardless of the streaming flag. JSON errors are logged locally and not rethrown.
        JSONObject data = new JSONObject();
        try {
            data.put(strings[66], strings[63]);
            data.put(strings[65], message);

            transport.send(data);
        } catch (JSONException e) {
            Logger.errorWithThrowable(logTag, strings[64], e);
        }
    }

    public void logTaggedMessage(JSONObject message) {
        try {
            String tag = message.getString(strings[2]);
            Logger.infoTaggedRemote(logTag, strings[1] + tag);
        } catch (JSONException e) {
            Logger.errorWithThrowable(logTag, strings[0], e);
        }
    }

    /**
     * Synchronized with setStreaming, so a message is either queued before streaming starts or
     * sent directly after, never both.
     */
    public synchronized void sendMessage(JSONObject message) {
        if (isStreaming()) {
            logMessage(message);
            return;
        }
        pendingQueue.add(message);
    }

    private void sendPendingQueue() {
        // Replays queued messages in the order getAll returns them, each through logMessage.
        for (JSONObject message : pendingQueue.getAll()) {
            logMessage(message);
        }
    }

    private void notSupported(JSONObject message) {
        throw new UnsupportedOperationException(strings[43]);
    }

    private void flushDispatch() {
        experimentManager.flushEvents();
    }

    public void sendCustomEvent(String event, ExperimentType test, Map<String, Object> data) {
        try {
            JSONObject metric = new JSONObject();
            // Goes straight to logMessage, so custom events are sent even before streaming starts;
            // the data map becomes a nested JSON object and the test type supplies a prefix value.
            metric.put(strings[61], strings[62]);
            metric.put(strings[60], event);
            metric.put(strings[59], test.getV3Prefix());
            JSONObject info = new JSONObject(data);
            metric.put(strings[58], info);

            logMessage(metric);
        } catch (JSONException e) {
            Logger.error(logTag, strings[57]);
        }
    }

    public void sendNamedEvent(String name) {
        try {
            // Routed through sendMessage, so a named event is queued until streaming starts.
            JSONObject event = new JSONObject();
            event.put(strings[51], strings[48]);
            event.put(strings[50], name);
            sendMessage(event);
        } catch (JSONException e) {
            Logger.error(logTag, strings[49]);
        }
    }

    public void sendElapsed(long elapsed){
        try {
            JSONObject event = new JSONObject();
            // Also routed through sendMessage; the EventLogger entry is written whether the event
            // is queued or sent.
            event.put(strings[52], strings[56]);
            event.put(strings[54], elapsed);
            sendMessage(event);
            EventLogger.logMessage(strings[53]);
        } catch (JSONException e) {
            Logger.error(logTag, strings[55]);
        }
    }

    public void sendAssignments(List<Assignment> assignments, EvalContext context) {
        try {
            JSONObject event = new JSONObject();
            event.put(strings[39], strings[38]);
            JSONArray events = new JSONArray();
            // Assignments without a user level are skipped: three assignments with one null level
            // give an array of two. An empty list still sends the event with an empty array.
            for (Assignment assignment : assignments) {
                Long userLevel = assignment.getUserLevel();
                if (userLevel == null) continue;
                events.put(new AssignmentEvent(this, userLevel, assignment,
                        context));
            }
            event.put(strings[37], events);
            logMessage(event);
        } catch (JSONException e) {
            Logger.error(logTag, strings[36]);
        }
    }

    public void sendVariableKeys() {
        try {
            // Sent directly through the transport, neither wrapped by logMessage nor queued.
            JSONObject message = new JSONObject();
            message.put(strings[68], strings[67]);
            JSONArray array = new JSONArray();
            // Only the names pass; the keys come from settings selected by UnqualifiedKeyFilter.
            Map<String, ?> variants = experimentManager.getSettingsFor(new UnqualifiedKeyFilter());
            for (String variantName : variants.keySet()) {
                array.put(variantName);
            }
            message.put(strings[69], array);
            transport.send(message);
        } catch (JSONException e) {
            Logger.error(logTag, strings[70]);
        }
    }

    public void sendVariableValues() {
        try {
            JSONObject message = new JSONObject();
            message.put(strings[46], strings[45]);
            JSONArray array = new JSONArray();
            // Flattens every registry list into one array, reading each variable's name and
            // current value at send time.
            Map<String, List<ApptimizeVar>> variables = VariableRegistry.getVariables();
            for(List<ApptimizeVar> var : variables.values()){
                for (ApptimizeVar v : var) {
                    String name = v.getName();
                    Object value = v.value();
                    array.put(new VariableValue(this, v, name, value));
                }
            }
            message.put(strings[44], array);
            transport.send(message);
        } catch (JSONException e) {
            Logger.error(logTag, strings[47]);
        }
    }
}
