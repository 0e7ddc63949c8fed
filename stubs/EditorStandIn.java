// A plain stand-in for the remote editor (the server side of the live preview link), for tests and local runs.
// It accepts the SDK's WebSocket link on loopback, keeps every frame it receives as JSON (binary frames are
// gunzipped, as the SDK sends them) and can send a message back or drop the link. The WebSocket protocol is
// handled by org.java-websocket:Java-WebSocket. Run alone: java EditorStandIn [port] (prints what arrives).
package com.apptimize;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

public class EditorStandIn extends WebSocketServer {
    /** Everything that happened, in order: "open", "close" or a received JSON message. */
    public final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    private volatile WebSocket link;

    public EditorStandIn(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    /** Starts listening on a free loopback port and returns the link URL to give the SDK. */
    public String begin() throws InterruptedException {
        start();
        for (int i = 0; i < 500 && getPort() <= 0; i++) {
            Thread.sleep(10);
        }
        return "ws://127.0.0.1:" + getPort() + "/";
    }

    /** The next event within the timeout, or null. */
    public Object next(long seconds) throws InterruptedException {
        return events.poll(seconds, TimeUnit.SECONDS);
    }

    /** Sends a message to the device as a text frame. */
    public void sendToDevice(JSONObject message) {
        link.send(message.toString());
    }

    /** Drops the link from the editor's side. */
    public void drop() {
        link.close();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        link = conn;
        events.add("open");
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        events.add("close");
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        events.add(parse(message));
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
        try {
            byte[] bytes = new byte[message.remaining()];
            message.get(bytes);
            InputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            events.add(parse(out.toString("UTF-8")));
        } catch (Exception e) {
            events.add(e);
        }
    }

    private static Object parse(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            return e;
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        events.add(ex);
    }

    @Override
    public void onStart() {
    }

    public static void main(String[] args) throws Exception {
        EditorStandIn editor = new EditorStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8887);
        System.out.println(editor.begin());
        while (true) {
            System.out.println(editor.next(3600));
        }
    }
}
