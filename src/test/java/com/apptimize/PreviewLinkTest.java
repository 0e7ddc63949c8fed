package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ActivityInfo;
import android.os.Build;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Properties;

/**
 * The live preview link to the remote editor (a stand-in on loopback, stubs/EditorStandIn.java).
 * Robolectric gives every test method a new Application, and the SDK keeps the first one: so the link's life is
 * one test, in the order an app lives it.
 */
@RunWith(RobolectricTestRunner.class)
public class PreviewLinkTest {
    private EditorStandIn editor;

    @After
    public void stopEditor() throws Exception {
        if (editor != null) {
            editor.stop(1000);
        }
    }

    @Test
    public void previewLinkFollowsTheAppAndTheEditor() throws Exception {
        // The process-name lookup is hidden, so no process is the main one and the session stays paused unless the
        // app declares an activity in a process of its own (then each process keeps its own session).
        Application app = RuntimeEnvironment.getApplication();
        ActivityInfo other = new ActivityInfo();
        other.processName = app.getPackageName() + ":other";
        other.applicationInfo = app.getApplicationInfo();
        Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).activities =
                new ActivityInfo[]{other};
        editor = new EditorStandIn(0);
        String url = editor.begin();
        ApptimizeManager manager = SdkTestSupport.start(SdkTestSupport.localOptions().setPreviewServerUrl(url),
                new Properties());
        ServerMessageHandler link = manager.getEventSink();
        assertEquals(url, link.transport.getUrl());

        // Setup starts the link, but there is no connection while the app is in the background (no activity yet).
        assertEquals(ConnectionState.STARTED, link.transport.state);
        assertNull(editor.next(1));

        // The app comes to the foreground: the link opens and the hello arrives first.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        ShadowLooper.idleMainLooper();
        assertEquals("open", editor.next(10));
        assertHello(editor.next(10));
        assertTrue(link.isConnected());
        // then the second fixed message, the variables and the attribute keys (their keys are hidden: "")
        assertEquals("", ((JSONObject) editor.next(5)).getString(""));
        assertEquals(0, ((JSONObject) editor.next(5)).getJSONArray("").length());
        assertTrue(((JSONObject) editor.next(5)).has(""));

        // A message from the editor is handled: its type (under the hidden key) is "", the new-session branch.
        long session = manager.getStore().sessionStore.getSession().getKey();
        editor.sendToDevice(new JSONObject().put("from", "editor"));
        for (int i = 0; i < 250 && manager.getStore().sessionStore.getSession().getKey() == session; i++) {
            Thread.sleep(20);
        }
        assertNotEquals(session, manager.getStore().sessionStore.getSession().getKey());
        assertTrue(link.isConnected());
        // The new session has the screen sent: the hierarchy message (under the hidden keys only the stream id is
        // left), then the shot, with the hierarchy (the background that setup registered) and the image.
        assertEquals(0, queued(link, "").get(""));
        JSONObject shot = queued(link, "image");
        assertEquals(1, shot.getJSONArray("hierarchy").getJSONObject(0).getJSONArray("").length());
        assertTrue(shot.getString("image").length() > 0);

        // A message of any other type is refused: the device drops the link, and reconnects after 3 s.
        editor.sendToDevice(new JSONObject().put("", "unknown"));
        assertEquals("close", editor.next(5));
        assertEquals("open", editor.next(10));
        assertHello(editor.next(5));
        drain(3);

        // The editor drops the link: the device reconnects after 3 s and says hello again, and the screen is sent
        // again.
        ShadowLooper.idleMainLooper();
        link.pendingQueue.drain();
        editor.drop();
        assertEquals("close", editor.next(5));
        long dropped = System.currentTimeMillis();
        assertEquals("open", editor.next(10));
        assertTrue(System.currentTimeMillis() - dropped >= 2500);
        assertHello(editor.next(5));
        drain(3);
        assertEquals(0, queued(link, "").get(""));

        // The app goes to the background: the link closes and stays closed.
        activity.pause().stop();
        ShadowLooper.idleMainLooper();
        assertEquals("close", editor.next(10));
        assertNull(editor.next(4));
        assertTrue(!link.isConnected());
    }

    private static void assertHello(Object message) throws Exception {
        // The hello's keys are hidden, so its last entry (the device info) is all that is left of it.
        JSONObject device = ((JSONObject) message).getJSONObject("");
        assertEquals(Build.MODEL, device.getString("model"));
        assertEquals(Build.VERSION.SDK_INT, device.getInt("sdkInt"));
    }

    /** A message that the link queued for the session under this key (the session's start is hidden: it stays). */
    private static JSONObject queued(ServerMessageHandler link, String key) throws Exception {
        for (int i = 0; i < 250; i++) {
            ShadowLooper.idleMainLooper();
            for (JSONObject message : link.pendingQueue.toList()) {
                if (message.has(key)) {
                    return message;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError(key);
    }

    private void drain(int messages) throws Exception {
        for (int i = 0; i < messages; i++) {
            assertTrue(editor.next(5) instanceof JSONObject);
        }
    }
}
