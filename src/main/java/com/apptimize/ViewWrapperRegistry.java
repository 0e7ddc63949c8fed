/*
 * Keeps one Session per View in a weak map and chooses which kind of session to create.
 * getOrCreateWrapper attaches listener support to the view first. It then reuses a stored session
 * by passing it the new source and index, or builds a new one, checking in order for
 * AdapterViewSession (also watched by adapterWatcher), ChildViewCollector, ListenerViewSession and
 * finally ViewNode. getOrCreateInlineWrapper does the same for InlineViewSession. Every new
 * session is stored before it is paused.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.Map;
import java.util.WeakHashMap;

public class ViewWrapperRegistry {

    private final static String TAG;
    private final ListenerSupport listeners;
    private final ViewGroupSupport groupSupport;
    private final AdapterWatcher adapterWatcher;
    private final ListWrapperFactory listFactory;
    private final WrapperConfig config;
    private final ViewWrapperFactory viewFactory;
    private final AppRuntime runtime;
    /**
     * Weak keys let an entry drop once its View is garbage-collected. WeakHashMap is not
     * thread-safe, so access here goes through the synchronized putWrapper and getWrapper.
     */
    final private Map<View, Session> wrappers;

    private final WrapperSettings settings;
    private final ActivityRunner session;

    private static final String[] keys;

    static {
        keys = new String[] {
                decode(""), decode("")
        };
        TAG = ViewWrapperRegistry.class.getSimpleName();
    }

    public ViewWrapperRegistry(ClassLoader loader, WrapperConfig config, ActivityRunner session, WrapperSettings settings,
                               AppRuntime runtime) {
        // The static flag is read before construction, so the toggle below inverts the value seen
        // on entry.
        boolean enabled = debugEnabled;
        wrappers = new WeakHashMap<View, Session>();
        this.config = config;
        this.session = session;
        this.settings = settings;
        adapterWatcher = new AdapterWatcher(this, runtime);
        groupSupport = new ViewGroupSupport(runtime);
        viewFactory = new ViewWrapperFactory(this);
        listFactory = new ListWrapperFactory(this);
        listeners = new ListenerSupport(this, loader, runtime);
        this.runtime = runtime;

        // When ConfigFlags.value is nonzero, building a registry inverts the static debugEnabled,
        // which changes how getOrCreateWrapper behaves in every registry.
        if (ConfigFlags.value != 0) {
            debugEnabled = !enabled;
        }
    }

    public static boolean debugEnabled;

    public boolean isUnsupportedView(View v) {
        try {
            // The class is looked up by name on every call; a view that is not an instance of it,
            // null included, counts as unsupported.
            Class<?> cls = Class.forName(keys[0]);
            return !cls.isInstance(v);
        } catch (ClassNotFoundException e) {
            // If the class cannot be loaded, the failure is logged as a warning and every view is
            // treated as unsupported.
            Logger.warningThrowable(TAG, keys[1], e);
            return true;
        }
    }

    public Session getOrCreateWrapper(View targetView, TreeNode source,
                                      Integer index) {
        boolean debug = debugEnabled;
        Session wrapper = null;
        // Runs before the lookup, so listener support is attached even when a session already
        // exists.
        listeners.attach(targetView);
        wrapper = getWrapper(targetView);
        if (wrapper == null) {
            // With debug false, the first matching branch stores, pauses and returns its session,
            // so an AdapterView that is also a supported group still gets an AdapterViewSession.
            if (targetView instanceof AdapterView) {
                wrapper = new AdapterViewSession((AdapterView) targetView, source,
                        index, this);
                adapterWatcher.watch((AdapterView) targetView,
                        (AdapterViewSession) wrapper);
                if(!debug) {
                    putWrapper(targetView, wrapper);
                    wrapper.pause();
                    return wrapper;
                }
            }
            if (ViewGroupSupport.isSupported(targetView)) {
                wrapper = new ChildViewCollector((ViewGroup) targetView, source,
                        index, this);
                if(!debug) {
                    putWrapper(targetView, wrapper);
                    wrapper.pause();
                    return wrapper;
                }
            }
            if(ListenerSupport.isSupported(targetView)) {
                wrapper = new ListenerViewSession(targetView, source, index, this);
                if(!debug) {
                    putWrapper(targetView, wrapper);
                    wrapper.pause();
                    return wrapper;
                }
            }
            // This is the fallback when no branch has returned; with debug true, every matching
            // constructor above has still run, and this ViewNode is the session that gets stored.
            wrapper = new ViewNode(targetView, source, index, this);
            putWrapper(targetView, wrapper);
            wrapper.pause();
        } else {
            // An existing session is not replaced; it only receives the new source and index.
            wrapper.onEvent(source, index);
        }

        return wrapper;
    }

    public Session getOrCreateInlineWrapper(View targetView, TreeNode source,
                                            Integer index) {

        Session wrapper = getWrapper(targetView);
        // Only an existing InlineViewSession is reused, with its postpone limit set to the index;
        // any other stored session is replaced by a new inline one.
        if (wrapper != null && wrapper instanceof InlineViewSession) {
            wrapper.onEvent(source, null);
            ((InlineViewSession) wrapper).setPostponeLimit(index);
        } else {
            // These kinds are reported as INLINE_UNSUPPORTED, but an inline session is still
            // created for them.
            if (targetView instanceof AdapterView
                    || ViewGroupSupport.isSupported(targetView))
                runtime.getErrorReporter().report(ErrorCode.INLINE_UNSUPPORTED);
            wrapper = new InlineViewSession(targetView, source,
                    index, this);
            putWrapper(targetView, wrapper);
            wrapper.pause();
        }
        return wrapper;
    }

    synchronized public void putWrapper(View view, Session session) {
        wrappers.put(view, session);
    }

    synchronized public Session getWrapper(View view) {
        return wrappers.get(view);
    }

    public WrapperConfig getConfig() {
        return config;
    }

    public ActivityRunner getSession() {
        return session;
    }

    public WrapperSettings getSettings() {
        return settings;
    }

    public ListenerSupport getListeners() {
        return listeners;
    }

    // Undoes the XOR masking of the string constants.
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 115;
                    break;
                case 1:
                    key = 48;
                    break;
                case 2:
                    key = 30;
                    break;
                case 3:
                    key = 81;
                    break;
                default:
                    key = 29;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }
}
