/*
 * Checks how the SDK applies visual changes to a live activity whose only child is a TextView with
 * ORIGINAL_BG as its background. Each test calls startScreen first, which starts the SDK, keeps
 * Apptimize.connections and shows the activity. change builds a ViewState aimed at the title's
 * place in the tree, sets it on the activity's ObjectRecord, marks the updater dirty and idles the
 * main looper so that the change is applied. The tests then check the applied background and, by
 * identity, how the original comes back: when the view is removed, when the state is cleared or
 * when the activity is destroyed. They also check that a state list is merged over the original.
 */
package com.apptimize;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Visual changes applied to the app's screens, as the start sets them going. */
@RunWith(RobolectricTestRunner.class)
public class VisualChangesTest {
    /**
     * The drawables are distinct instances, so assertSame can tell the original, pressed and
     * changed backgrounds apart.
     */
    private static final int[] PRESSED = {android.R.attr.state_pressed};
    private static final ColorDrawable ORIGINAL_BG = new ColorDrawable(0xff0000ff);
    private static final ColorDrawable PRESSED_BG = new ColorDrawable(0xffff0000);
    private static final ColorDrawable CHANGED_BG = new ColorDrawable(0xff00ff00);

    public static class ScreenActivity extends Activity {
        LinearLayout layout;
        TextView title;

        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            layout = new LinearLayout(this);
            title = new TextView(this);
            title.setText("A");
            title.setBackground(ORIGINAL_BG);
            layout.addView(title);
            setContentView(layout);
        }
    }

    private ConnectionManager connections;
    private ActivityController<ScreenActivity> controller;

    /** Starts the SDK and shows the activity. */
    private ScreenActivity startScreen() {
        SdkTestSupport.start();
        connections = Apptimize.connections;
        controller = Robolectric.buildActivity(ScreenActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** Gives the activity's record a state that changes the background of the view at the title's place. */
    private ObjectRecord change(ScreenActivity activity, Object value) {
        List<String> steps = new ArrayList<String>();
        // The wrapper's path to the title, turned into strings; the change below uses it without
        // its first step.
        for (Component step : connections.nodeContext.getWrapper(activity.title).getPath()) {
            steps.add(step.toString());
        }
        ObjectRecord record = connections.objectTracker.getValue(activity);
        record.state = new ViewState(1, Collections.singletonList(
                new ViewState.Change(steps.subList(1, steps.size()), null, Apptimize.BACKGROUND_PROPERTY, value)));
        // Marking dirty alone applies nothing until the main looper runs the updater.
        connections.nodeUpdater.markDirty();
        ShadowLooper.idleMainLooper();
        return record;
    }

    @Test
    public void changeReadFromJsonAppliedWithTheImageCachesImage() throws Exception {
        ScreenActivity activity = startScreen();
        // The activity's root layout gets a ListenerViewSession wrapper once the activity is
        // shown.
        assertTrue(connections.nodeContext.getWrapper(activity.layout) instanceof ListenerViewSession);
        // An image that the image cache loaded, then a change's value naming it.
        URI uri = new URI("image.png");
        // Puts a 1×1 bitmap in the image cache under this URI, so the loader below finds it
        // without any network access.
        Apptimize.images.onBitmapLoaded(uri, Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), 0);
        Drawable image = Apptimize.images.newLoader().getDrawable(uri);
        assertNotNull(image);

        // fromJson turns the URI string into the background value that names the cached image.
        change(activity, connections.nodeContext.getConfig().fromJson(Apptimize.BACKGROUND_PROPERTY, uri.toString()));

        // The same drawable instance as the cache's, so the change reused the cached image and did
        // not load a new one.
        assertSame(image, activity.title.getBackground());
    }

    @Test
    public void originalRestoredChildAddedLaterWrappedRecordDisposed() {
        ScreenActivity activity = startScreen();
        TextView title = activity.title;
        change(activity, new ImageComponent(null, CHANGED_BG));
        assertSame(CHANGED_BG, title.getBackground());

        // The view leaves the tree: its parent re-collects its children and the original value comes back.
        activity.layout.removeView(title);
        ShadowLooper.idleMainLooper();
        // The removal makes the layout collect its children again, and the removed view gets its
        // original background back.
        assertSame(ORIGINAL_BG, title.getBackground());

        // A child added later at the same place is wrapped and gets the change.
        TextView later = new TextView(activity);
        // Index 0 is where the title was, so the new child matches the change's path.
        activity.layout.addView(later, 0);
        ShadowLooper.idleMainLooper();
        assertNotNull(connections.nodeContext.getWrapper(later));
        assertSame(CHANGED_BG, later.getBackground());

        // The activity goes: its record is disposed.
        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        // Destroying the activity drops its record, and no other record is left.
        assertNull(connections.objectTracker.getValue(activity));
        assertTrue(connections.records().isEmpty());
    }

    @Test
    public void drawableStateListMergedOverTheOriginalAndRestored() throws Exception {
        ScreenActivity activity = startScreen();
        StateListDrawable pressed = new StateListDrawable();
        pressed.addState(PRESSED, PRESSED_BG);
        // The default state keeps the view's own drawable.
        DrawableStateList value = new DrawableStateList(null, pressed, Arrays.asList(new int[0]));

        change(activity, value);

        StateListDrawable merged = (StateListDrawable) activity.title.getBackground();
        // The default entry (an empty state set) comes first and holds the view's own drawable;
        // the pressed entry comes second.
        assertEquals(2, merged.getStateCount());
        assertEquals(0, merged.getStateSet(0).length);
        assertSame(ORIGINAL_BG, merged.getStateDrawable(0));
        assertArrayEquals(PRESSED, merged.getStateSet(1));
        assertSame(PRESSED_BG, merged.getStateDrawable(1));

        activity.layout.removeView(activity.title);
        ShadowLooper.idleMainLooper();
        // Removing the view restores the plain original and not the merged list.
        assertSame(ORIGINAL_BG, activity.title.getBackground());

        // The editor's JSON form of a state list: its keys are hidden (empty), so reading it fails.
        JSONObject json = new JSONObject().put("", new JSONArray().put(new JSONObject().put("", new JSONArray().put(1))));
        try {
            connections.nodeContext.getConfig().fromJson(Apptimize.BACKGROUND_PROPERTY, json);
            // Reached only if fromJson accepts the JSON; the test expects a JSONException.
            fail();
        } catch (JSONException expected) {
        }
    }

    @Test
    public void editorsUpdateOnHiddenKeysChangesNothingAndClearRestoresTheOriginal() throws Exception {
        ScreenActivity activity = startScreen();
        ObjectRecord record = change(activity, new ImageComponent(null, CHANGED_BG));
        ViewState state = record.state;

        // The state's keys are hidden: the update's state can't be read, the failed read is logged.
        JSONObject update = new JSONObject().put("", new JSONObject().put("", 1));
        connections.update(update);
        ShadowLooper.idleMainLooper();
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Looks for a log entry that carries a JSONException and has the update's JSON text as
            // its message.
            logged |= item.throwable instanceof JSONException && update.toString().equals(item.msg);
        }
        assertTrue(logged);
        // The failed update leaves the record's state object and the applied background as they
        // were.
        assertSame(state, record.state);
        assertSame(CHANGED_BG, activity.title.getBackground());

        // An empty clear request empties the state and puts the original background back.
        connections.clear(new JSONObject());
        ShadowLooper.idleMainLooper();
        assertTrue(record.state.isEmpty());
        assertSame(ORIGINAL_BG, activity.title.getBackground());
    }
}
