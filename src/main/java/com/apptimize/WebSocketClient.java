/*
 * Wraps one socket from the factory and drives it through ConnectionState, with every state check
 * made under the object lock. connect() moves INIT to STARTED and only starts the app state
 * monitor with an IdleStateListener; close() later opens the socket in CONNECTING, and
 * onConnected() moves to CONNECTED and tells the listener. scheduleReconnect() marks DISCONNECTED
 * and arms a ReconnectTask 3000 ms later. Messages go out and come in as JSON, gzip-compressed
 * when binary, and incoming ones reach the listener only while CONNECTED. Socket I/O, parsing and
 * listener calls mostly run outside the lock.
 */
package com.apptimize;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketClient {
  static final String TAG = WebSocketClient.class.getSimpleName();

  private final String url;
  private final SyncListener listener;
  private final TimerProvider timerProvider;
  /**
   * Registered with the timer provider during construction, with a SubscriptionListener bound to
   * this client.
   */
  final Subscription subscription;
  private final IdleCallback callback;
  /**
   * At most one reconnect timer is live; scheduleReconnect cancels the old one before creating the
   * next.
   */
  Timer reconnectTimer = null;

  /**
   * Connection state. The client starts out in INIT and returns to it on reset().
   */
  @SuppressWarnings("WeakerAccess")
  ConnectionState state = ConnectionState.INIT;
  /**
   * Stops repeated warnings while connection attempts keep failing; onConnected clears it so the
   * next drop warns again.
   */
  private boolean warnedDisconnected = false;

  private final WebSocket socket;
  private final AppRuntime runtime;

  public WebSocketClient(final String url,
                         final SocketFactory factory, final SyncListener listener,
                         AppRuntime runtime) {
    boolean alternate = FlowFlags.alternate;
    this.url = url;
    this.listener = listener;
    this.timerProvider = runtime.getTimerProvider();

    this.runtime = runtime;
    callback = new IdleStateListener(this);

    List<String> subprotocols = Collections.emptyList();
    SocketHandler socketHandler = new SocketHandler(this, null);
    // The socket is created here but opened only later, by close() calling socket.connect().
    this.socket = factory.createSocket(URI.create(url), socketHandler, subprotocols);
    subscription = this.runtime.getTimerProvider().register(new SubscriptionListener(this));
    if (BaseTask.flag != 0) {
      FlowFlags.alternate = !alternate;
    }
  }

  public synchronized boolean isConnected() {
    return state == ConnectionState.CONNECTED;
  }

  public String getUrl() {
    return url;
  }

  public synchronized void connect() {
    // Only one connect per INIT; a second call logs a warning and does nothing until reset()
    // restores INIT.
    if (state != ConnectionState.INIT) {
      ApptimizeLogger.warningSecondary(TAG, s[2]);
      return;
    }
    state = ConnectionState.STARTED;
    subscribe();
  }

  // Closes the connection
  public synchronized void disconnect() {
    boolean alternate = FlowFlags.alternate;
    if (state == ConnectionState.INIT) {
      return;
    }
    // While CONNECTING, the socket is not closed; the state becomes CLOSED and scheduleReconnect
    // then sets DISCONNECTED and arms the timer.
    if (state == ConnectionState.CONNECTING) {
      DebugTrace.markDisconnected();
      state = ConnectionState.CLOSED;
      scheduleReconnect(s[18]);
      if (!alternate) {
        return;
      }
    }
    // From CONNECTED, the socket is closed and the state stays CLOSED.
    if (state == ConnectionState.CONNECTED) {
      DebugTrace.markDisconnected();
      state = ConnectionState.CLOSED;
      socket.close();
      if (!alternate) {
        return;
      }
    }
    ApptimizeLogger.debugSecondary(TAG, s[19]);
  }

  /**
   * Back in INIT, stray callbacks are neutralised: onConnected closes the socket and
   * scheduleReconnect only unsubscribes.
   */
  public synchronized void reset() {
    DebugTrace.markDisconnected();
    socket.close();
    state = ConnectionState.INIT;
  }

  public void send(JSONObject message) {
    // Only the state check is locked; compression and sending happen after the lock is released.
    synchronized (this) {
      if (state != ConnectionState.CONNECTED) {
        ApptimizeLogger.warningSecondary(TAG, s[5] + message.toString());
        return;
      }
    }
    DebugTrace.log("", message);
    try {
      // The gzip payload matches what handleBinaryMessage expects on the way in.
      byte[] bytes = PayloadUtils.gzipCompress(message.toString());
      socket.send(bytes);
    } catch (IOException e) {
      ApptimizeLogger.errorSecondaryThrowable(TAG, s[6], e);
    }
  }

  final void subscribe() {
    runtime.getAppStateMonitor().setCallback(callback);
    runtime.getAppStateMonitor().start();
  }

  final void unsubscribe() {
    runtime.getAppStateMonitor().stop();
  }

  /**
   * Logs when entered from any state but DISCONNECTED, does nothing in INIT, and otherwise opens
   * the socket as CONNECTING.
   */
  final synchronized void close() {
    if (state != ConnectionState.DISCONNECTED) {
      ApptimizeLogger.warningSecondary(TAG, s[1] + state);
    }
    if (state == ConnectionState.INIT) {
      ApptimizeLogger.debugSecondary(TAG, s[0]);
      return;
    }

    state = ConnectionState.CONNECTING;
    socket.connect();
  }

  final void onConnected() {
    synchronized (this) {
      // reset() ran while the socket was opening, so the new connection is dropped at once.
      if (state == ConnectionState.INIT) {
        socket.close();
        return;
      }
      // disconnect() ran during the attempt, so the late success is ignored.
      if (state == ConnectionState.CLOSED) {
        return;
      }
      if (state != ConnectionState.CONNECTING) {
        ApptimizeLogger.warningSecondary(TAG, s[4] + state);
      }
      warnedDisconnected = false;
      state = ConnectionState.CONNECTED;
      DebugTrace.markConnected();
    }

    // Logging and the listener call run outside the lock.
    ApptimizeLogger.debugBoth(TAG, s[3]);
    listener.onConnected();
  }

  /**
   * listener.onDisconnected runs in the finally block, so it fires even on the INIT path or if
   * creating the timer throws.
   */
  final void scheduleReconnect(String reason) {
    try {
      synchronized (this) {
        if (state == ConnectionState.INIT) {
          unsubscribe();
          return;
        }

        // Must run before the state changes, since logDisconnected decides from the previous
        // state.
        logDisconnected();

        state = ConnectionState.DISCONNECTED;

        if (reconnectTimer != null) {
          reconnectTimer.cancel();
        }

        reconnectTimer = timerProvider.createTimer();
        reconnectTimer.schedule(new ReconnectTask(this), 3000L);
      }
    } finally {
      listener.onDisconnected();
    }
  }

  private synchronized void logDisconnected() {
    if (state == ConnectionState.CLOSED || state == ConnectionState.INIT) {
      return; // no reason to log disconnect for closed web sockets
    }
    if (warnedDisconnected && state == ConnectionState.CONNECTING) {
      return; // already logged
    }
    warnedDisconnected = true;
    String suffix = state == ConnectionState.CONNECTING ? (FlowFlags.alternate ? s[8] : s[9]) : s[8];
    ApptimizeLogger.warningBoth(TAG, suffix + s[7]);
  }

  /**
   * Only picks a log level: debug when CLOSED or INIT, one warning per failing CONNECTING series,
   * and an error otherwise; the state is left unchanged.
   */
  private synchronized void onError(Exception e) {
    if (state == ConnectionState.CLOSED || state == ConnectionState.INIT) {
      ApptimizeLogger.debugSecondaryThrowable(TAG, s[13], e);
    } else if (state == ConnectionState.CONNECTING) {
      if (warnedDisconnected) {
        return; // already logged
      }
      warnedDisconnected = true;
      ApptimizeLogger.warningBoth(TAG, s[14]);
    } else {
      ApptimizeLogger.errorBothThrowable(TAG, s[15], e);
    }
  }

  private void handleTextMessage(String message) {
    synchronized (this) {
      // Text arriving outside CONNECTED is dropped with a debug log.
      if (state != ConnectionState.CONNECTED) {
        ApptimizeLogger.debugSecondary(TAG, s[16] + message);
        return;
      }
    }

    try {
      JSONObject json = new JSONObject(message);
      DebugTrace.log("", json);
      listener.onMessage(json);
    } catch (JSONException e) {
      ApptimizeLogger.errorSecondaryThrowable(TAG, s[17], e);
    }
  }

  private void handleBinaryMessage(byte[] payload) {
    synchronized (this) {
      if (state != ConnectionState.CONNECTED) {
        ApptimizeLogger.debugSecondary(TAG, s[12]);
        return;
      }
    }
    try {
      String uncompressed = PayloadUtils.gzipDecompress(payload);
      JSONObject json = new JSONObject(uncompressed);
      DebugTrace.log("", json);
      listener.onMessage(json);
    } catch (IOException e) {
      ApptimizeLogger.errorSecondary(TAG, s[11]);
    } catch (JSONException e) {
      ApptimizeLogger.errorSecondaryThrowable(TAG, s[10], e);
    }
  }

  /**
   * Static bridges that let other classes, given the client, reach these private handlers.
   */
  static void handleTextMessage(WebSocketClient client, String message) {
    client.handleTextMessage(message);
  }

  static void handleBinaryMessage(WebSocketClient client, byte[] payload) {
    client.handleBinaryMessage(payload);
  }

  static void onError(WebSocketClient client, Exception e) {
    client.onError(e);
  }

  private static final String[] s;

  static {
    // Each entry is stored XOR-ed with a five-value rolling key
    String[] encoded = {
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", ""
    };
    int[] key = {103, 5, 5, 70, 60};
    s = new String[encoded.length];
    for (int n = 0; n < encoded.length; n++) {
      char[] chars = encoded[n].toCharArray();
      for (int i = 0; i < chars.length; i++) {
        chars[i] = (char) (chars[i] ^ key[i % key.length]);
      }
      s[n] = new String(chars).intern();
    }
  }
}
