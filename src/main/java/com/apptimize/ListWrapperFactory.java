/*
 * Hooks AbsListView.setAdapter at construction; after each call, the list's adapter-view node
 * watches the new adapter and flushes so its item views are collected again.
 */
package com.apptimize;

import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * Hooks the setting of a list's adapter: the list's node then watches the new adapter and collects its item views
 * again.
 */
public class ListWrapperFactory {
    private static final String TAG = ListWrapperFactory.class.getSimpleName();

    final ViewWrapperRegistry registry;

    public ListWrapperFactory(ViewWrapperRegistry registry) {
        this.registry = registry;
        try {
            // getMethod finds the public setAdapter(ListAdapter); the hook then gets the list as
            // self.
            MethodHooks.addCallbackIfMissing(AbsListView.class.getMethod("setAdapter", ListAdapter.class),
                    new MethodHooks.Hook() {
                        @Override
                        void onCall(Object self, Object[] args, Object result) {
                            Session node = ListWrapperFactory.this.registry.getWrapper((AdapterView) self);
                            // Other node kinds, or no node at all (null fails instanceof), are
                            // left alone.
                            if (node instanceof AdapterViewSession) {
                                ((AdapterViewSession) node).watchAgain();
                                node.flush();
                            }
                        }
                    });
        } catch (NoSuchMethodException e) {
            // Without the method no hook is installed, but construction still completes and only a
            // warning is logged.
            Logger.warningThrowable(TAG, AbsListView.class.getName(), e);
        }
    }
}
