/*
 * Wraps one Android view in a tree of wrappers: it derives the view's state from its parent's
 * state, runs that state's actions, and writes stored property values back onto the view. The view
 * is held weakly, so most operations first check that it still exists and return an empty result
 * if it does not. resume builds a state from the parent and applies it, which also resumes the
 * child wrappers already built; pause and flush rebuild that child list through the registry.
 * describe produces JSON for the view and its built children. propagateBindings walks the tree
 * re-applying stored values, and the updating flag and pending set stop bindMethod from
 * re-entering while values are written.
 */
package com.apptimize;

import android.graphics.Point;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewNode implements Session {
    // -----------------------------------------------------------------------------------------
    // Strings
    // -----------------------------------------------------------------------------------------
    static final String TAG = ViewNode.class.getSimpleName();

    /**
     * Filled by the static block below; call sites pick entries by position for log text, JSON
     * keys and binding event names.
     */
    static final String[] strings = new String[26];

    // Encoded string table, XOR-decoded once at class load.
    static {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "", ""
        };
        // Entries are decoded one by one, so each position in strings matches the same position in
        // encoded.
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
    }

    /**
     * XORs each char with a key chosen by its position modulo 5, so the key sequence repeats every
     * five chars; for example the char at position 7 falls in case 2 and uses 97. Because XOR
     * undoes itself, running the result through here again gives back the input.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 30;
                    break;
                case 1:
                    key = 111;
                    break;
                case 2:
                    key = 97;
                    break;
                case 3:
                    key = 112;
                    break;
                default:
                    key = 3;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }

    /**
     * Held weakly so the wrapper does not keep the view alive; once the view is collected, get
     * returns null and methods fall back to empty results.
     */
    private final WeakReference<View> viewRef;

    // Metadata for tracking the view
    private TreeNode source;
    /**
     * Together with source, index is the position among the parent's children; createNode uses it
     * to build this node's path component.
     */
    private Integer index;

    private final ViewWrapperRegistry nodeFactory;
    final WrapperConfig propertyReader;
    private final ActivityRunner dispatcher;
    private final WrapperSettings actionRunner;

    // State for the view node, if it exists.
    ViewState state;
    /**
     * Version of the state most recently applied by applyState.
     */
    private Integer lastVersion;
    private List<Binding> bindings;
    /**
     * Property values to force onto the view; applyChanges writes them, applyAttributes reports
     * them, and scheduleUpdate acts only on properties present here.
     */
    Map<Property<?, ?, ?>, Object> values;

    // Wrappers of this view's direct children which have already been built.
    private List<Session> children;

    /**
     * Set by retry; once true, onEvent stops replacing source and index, and propagateBindings
     * skips this node unless forced.
     */
    private boolean frozen = false;

    /**
     * True while applyChanges writes values, so that bindMethod returns early instead of reacting
     * to those writes.
     */
    boolean updating;
    /**
     * Properties whose bindMethod call is still running; a nested call for the same property
     * returns at once.
     */
    private Set<Property<?, ?, ?>> pending;

    /**
     * Takes its config, session and settings from the registry; state starts empty, so an early
     * applyState with another empty state does nothing.
     */
    public ViewNode(View node, TreeNode source, Integer index, ViewWrapperRegistry nodeFactory)  {
        boolean debug = ViewWrapperRegistry.debugEnabled;
        this.lastVersion = null;
        this.bindings = new ArrayList();
        this.updating = false;
        this.pending = new HashSet();
        this.viewRef = new WeakReference(node);
        this.source = source;
        this.index = index;
        this.values = new HashMap();
        this.nodeFactory = nodeFactory;
        this.propertyReader = nodeFactory.getConfig();
        this.dispatcher = nodeFactory.getSession();
        this.actionRunner = nodeFactory.getSettings();
        this.children = new ArrayList();
        this.state = ViewState.empty();

        if (debug) {
            BaseTask.counter++;
        }
    }

    @Override
    public void pause() {
        // State is applied to the current children first; the child list is rebuilt afterwards, so
        // new children only pick up state on a later resume.
        this.resume();
        this.children = this.collectChildren();
    }

    @Override
    public void onEvent(TreeNode source, Integer index) {
        try {
            // A frozen node keeps its old parent and position but still re-applies its state
            // below.
            if (!this.frozen) {
                this.source = source;
                this.index = index;
            }
        } catch (IllegalStateException e) {
            throw e;
        }

        this.resume();
    }

    @Override
    public void retry() {
        this.frozen = true;
    }

    // Builds this node's state from the parent's state. Returns an empty state when the view
    // is gone.
    private ViewState buildState() {
        View node = this.viewRef.get();

        try {
            if (node == null) {
                return ViewState.empty();
            }
        } catch (IllegalStateException e) {
            throw e;
        }

        ViewContext context = new ViewContext(this.propertyReader, node, this.values);
        // The parent's state decides this node's state through forChild, given a component built
        // from the view class and index and a context carrying the stored values.
        return this.source.getState().forChild(this.createNode(node), context);
    }

    @Override
    public void resume() {
        this.applyState(this.buildState());
    }

    private void applyState(ViewState newState) {
        boolean debug = ViewWrapperRegistry.debugEnabled;
        // Returning when both states are empty avoids running actions and posting listeners for
        // nodes that never had state.
        if (this.state.isEmpty() && newState.isEmpty()) {
            return;
        }

        // Logs the record count of the old state, since state is replaced only after this trace.
        DebugTrace.trace(strings[15] + this.index + strings[14] + this.state.getRecords().size(), this.viewRef.get());
        this.state = newState;

        // State is assigned before children are resumed, so a child reading this node's getState
        // sees the new state.
        for (Session child : this.children) {
            child.resume();
            if (debug) {
                break;
            }
        }

        for (ViewState.Record record : this.state.getRecords()) {
            DebugTrace.trace(strings[16], record);
            this.actionRunner.execute(record.getAction());
            if (debug) {
                break;
            }
        }

        // Bindings are replaced on every applied state; start and stop fire actions from this
        // list.
        this.bindings = this.state.getBindings();
        this.installListeners();
        this.lastVersion = newState.getVersion();
    }

    @Override
    public JSONObject toJson() {
        return this.describe();
    }

    /**
     * Returns an empty list when the view is gone or is not a ViewGroup; otherwise only children
     * that isUnsupportedView accepts get a wrapper.
     */
    protected List<Session> collectChildren() {
        boolean debug = ViewWrapperRegistry.debugEnabled;
        List<Session> ret = new ArrayList<>();
        View node = this.viewRef.get();

        try {
            if (node == null) {
                return ret;
            }
        } catch (IllegalStateException e) {
            throw e;
        }

        if (node instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) node;
            int childCount = parent.getChildCount();

            for (int i = 0; i < childCount; ++i) {
                try {
                    if (this.nodeFactory.isUnsupportedView(parent.getChildAt(i)) || debug) {
                        // The loop index is the child's position in the ViewGroup and becomes the
                        // wrapper's index.
                        ret.add(this.nodeFactory.getOrCreateWrapper(parent.getChildAt(i), this, i));
                    }
                } catch (IllegalStateException e) {
                    throw e;
                }

                if (debug) {
                    break;
                }
            }
        }

        return ret;
    }

    @Override
    public void flush() {
        boolean debug = ViewWrapperRegistry.debugEnabled;
        // Keeps the old child list so bindings can propagate through wrappers that existed before
        // the rebuild.
        List<Session> oldChildren = this.children;
        this.children = this.collectChildren();
        HashSet<TreeNode> visited = new HashSet<>();
        // visited gets every node under the new children, so in the loop below only old wrappers
        // no longer in the tree re-apply their values, though each still recurses into its own
        // children.
        this.collectNodes(visited);

        for (Session child : oldChildren) {
            child.propagateBindings(false, visited);
            if (debug) {
                break;
            }
        }
    }

    @Override
    public void collectNodes(Set<TreeNode> set) {
        boolean debug = ViewWrapperRegistry.debugEnabled;
        for (Session child : this.children) {
            set.add(child);
            child.collectNodes(set);
            if (debug) {
                break;
            }
        }
    }

    // Create the JSONObject representing the view node and all its properties, along with
    // children.
    @SneakyThrows
    private JSONObject describe() {
        boolean debug = ViewWrapperRegistry.debugEnabled;
        // The thread check runs before anything is read from the view.
        this.dispatcher.checkThread();
        View node = this.viewRef.get();

        try {
            if (node == null) {
                return new JSONObject();
            }
        } catch (IllegalStateException e) {
            throw e;
        }

        // Position, size and flags come from describeView; props are read fresh and then annotated
        // by applyAttributes.
        JSONObject obj = this.describeView(node);
        JSONArray props = this.propertyReader.readProperties(node);
        try {
            this.applyAttributes(node, props);
            if (props.length() == 0) {
                Logger.debug(TAG, strings[0] + node.getClass().getName());
            }
        } catch (IllegalStateException e) {
            throw e;
        }

        JSONArray children = new JSONArray();
        // Uses the children built by the last pause or flush, so views with no wrapper yet are
        // absent from the output.
        for (TreeNode child : this.children) {
            children.put(child.toJson());
            if (debug) {
                break;
            }
        }

        obj.put(strings[1], children);
        obj.put(strings[2], props);
        return obj;
    }

    @SneakyThrows
    private void applyAttributes(View node, JSONArray props) {
        boolean debug = ViewWrapperRegistry.debugEnabled;

        for (int i = 0; i < props.length(); ++i) {
            JSONObject item = props.getJSONObject(i);
            Property property = this.propertyReader.getProperty(node, item.getString(strings[19]));
            Object value;
            if (this.values.containsKey(property)) {
                value = this.values.get(property);
                if (debug) {
                    value = item.get(strings[20]);
                }
            } else {
                value = item.get(strings[20]);
            }

            item.put(strings[18], value);

            if (debug) {
                break;
            }
        }
    }

    // Accessors
    @Override
    public ViewState getState() {
        return this.state;
    }

    @Override
    public List<Component> getPath() {
        View node = this.viewRef.get();

        try {
            if (node == null) {
                return new ArrayList();
            }
        } catch (IllegalStateException e) {
            throw e;
        }

        // Appends this node's component to the list the parent returns, so the path runs from the
        // root down to this view.
        List<Component> path = this.source.getPath();
        path.add(this.createNode(node));
        return path;
    }

    protected Component createNode(View node) {
        // The component is keyed by view class, a fixed tag and index, and fetched through
        // EventCache.getOrCreate.
        return EventCache.getOrCreate(node.getClass(), strings[25], this.index);
    }

    // JSON generators
    @SneakyThrows
    private JSONObject describeView(View node) {
        Point delta = ViewMetrics.getOffset(node);
        JSONObject obj = new JSONObject();

        try {
            // The offset from ViewMetrics is added to left and top, so the reported position is
            // the offset-adjusted one, not the raw layout coordinate.
            obj.put(strings[4], node.getLeft() + delta.x);
            obj.put(strings[9], node.getClass().getName());
            obj.put(strings[6], Component.joinPath(this.getPath()));
            obj.put(strings[10], this.describeFlags(node));
            obj.put(strings[11], this.describeHandlers(node));
            obj.put(strings[3], node.getWidth());
            obj.put(strings[12], node.getTop() + delta.y);
            obj.put(strings[8], node.getHeight());
            obj.put(strings[5], ViewMetrics.measure(node));
            // ViewGroup.getClipChildren exists only from API 18, hence the version check before
            // reading the clip flag.
            if (node instanceof ViewGroup && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                obj.put(strings[7], ViewClipUtils.isClipChildren((ViewGroup) node));
            }
        } catch (IllegalStateException e) {
            throw e;
        }

        return obj;
    }

    private JSONObject describeHandlers(View node) {
        return new ViewHandlersJson(this, node);
    }

    /**
     * Only clickability is reported; a non-clickable view yields an empty array.
     */
    protected JSONArray describeFlags(View node) {
        JSONArray flags = new JSONArray();

        try {
            if (node.isClickable()) {
                flags.put(strings[17]);
            }
        } catch (IllegalStateException e) {
            throw e;
        }

        return flags;
    }

    // Re-applies stored values on this node unless it was already visited, then recurses
    // into the children. A frozen node is skipped unless forced.
    @Override
    public void propagateBindings(boolean force, Set<TreeNode> visited) {
        boolean debug = ViewWrapperRegistry.debugEnabled;
        // force affects only this node; children are always called with false, so frozen
        // descendants are still skipped.
        if (this.frozen && !force) {
            return;
        }

        try {
            if (!visited.contains(this)) {
                this.applyAllBindings();
            }
        } catch (IllegalStateException e) {
            throw e;
        }

        for (TreeNode child : this.children) {
            child.propagateBindings(false, visited);
            if (debug) {
                break;
            }
        }
    }

    // Applies all stored property values to the view.
    private void applyAllBindings() {
        // An empty exclude set means every stored value is considered.
        this.applyChanges((Collection) Collections.EMPTY_SET);
    }

    @SneakyThrows
    private void applyChanges(Collection<Property> exclude) {
        boolean debug = ViewWrapperRegistry.debugEnabled;
        this.dispatcher.assertRunning();
        View node = this.viewRef.get();

        if (node == null) {
            return;
        }

        // The previous flag is restored in finally, so a nested call does not clear it early and
        // an exception from setValue still resets it.
        boolean wasUpdating = this.updating;
        this.updating = true;

        try {
            if (!this.values.isEmpty()) {
                for (Map.Entry<Property<?, ?, ?>, Object> entry : this.values.entrySet()) {
                    Property key = entry.getKey();
                    if (exclude.contains(key) && !debug) {
                        continue;
                    }

                    // Write the value unless the view already holds an equal one.
                    boolean changed = true;

                    try {
                        // Writing only on inequality avoids needless setter calls on the view.
                        if (JsonUtil.valuesEqual(key.getValue(node), entry.getValue())) {
                            changed = false;
                        }
                    } catch (PropertyException e) {
                        Logger.warningThrowable(TAG, strings[24] + key.getName(), e);
                    } catch (JSONException e) {
                        Logger.warningThrowable(TAG, strings[23] + key.getName(), e);
                    }

                    if (changed) {
                        key.setValue(node, entry.getValue());
                    }

                    if (debug) {
                        return;
                    }
                }
            }
        } finally {
            this.updating = wasUpdating;
        }
    }

    /**
     * Schedules re-applying the stored value of a property. Must be called on the main thread.
     *
     * @param property The property of interest
     */
    private void scheduleUpdate(Property property) {
        // Throws when called off the main thread; a property with no stored value or a view that
        // is gone returns quietly.
        try {
            if (!ExternalStorageDirs.isOnMainThread()) {
                throw new IllegalStateException(strings[22]);
            }
        } catch (IllegalStateException e) {
            throw e;
        }

        try {
            if (!this.values.containsKey(property)) {
                return;
            }
        } catch (IllegalStateException e) {
            throw e;
        }

        View node = this.viewRef.get();

        try {
            if (node == null) {
                return;
            }
        } catch (IllegalStateException e) {
            throw e;
        }

        // The update runs as a PropertyUpdateTask through the session's runGuarded.
        this.dispatcher.runGuarded(new PropertyUpdateTask(this, property, node));
    }

    private void installListeners() {
        View node = this.viewRef.get();

        try {
            if (node == null) {
                return;
            }
        } catch (IllegalStateException e) {
            throw e;
        }

        // Installing listeners is posted to the view through the session, not done inline.
        this.dispatcher.postToView(node, new ListenerInstaller(this, node));
    }

    @Override
    public void bindMethod(Property property, Method method) {
        try {
            // Ignores calls made while applyChanges is writing values, or while a call for the
            // same property is already running.
            if (this.updating || this.pending.contains(property)) {
                return;
            }
        } catch (IllegalStateException e) {
            throw e;
        }

        try {
            try {
                this.pending.add(property);
                if (DebugConfig.traceBindings) {
                    DebugTrace.logMethod(property.getName(), method);
                }
            } catch (IllegalStateException e) {
                throw e;
            }
            // Schedules the value update, then rebuilds and applies state; finally clears pending
            // even if either step throws.
            this.scheduleUpdate(property);
            this.resume();
        } finally {
            this.pending.remove(property);
        }
    }

    protected WeakReference<View> getViewRef() {
        return this.viewRef;
    }

    @Override
    public void start() {
        boolean debug = ViewWrapperRegistry.debugEnabled;

        // Runs the action of each binding from the last applied state whose event matches entry
        // 13; stop does the same for entry 21.
        for (Binding binding : this.bindings) {
            try {
                if (binding.getEvent().equals(strings[13])) {
                    this.actionRunner.execute(binding.getAction());
                }
            } catch (IllegalStateException e) {
                throw e;
            }

            if (debug) {
                break;
            }
        }
    }

    @Override
    public void stop() {
        boolean debug = ViewWrapperRegistry.debugEnabled;

        for (Binding binding : this.bindings) {
            try {
                if (binding.getEvent().equals(strings[21])) {
                    this.actionRunner.execute(binding.getAction());
                }
            } catch (IllegalStateException e) {
                throw e;
            }

            if (debug) {
                break;
            }
        }
    }

}
