package com.apptimize;

import android.view.View;

/**
 * After a child has been added to or removed from a view group: flushes the group's node, so that its children
 * are collected again and those that left are restored.
 */
class ViewHookCallback extends MethodHooks.Hook {
    final ViewWrapperFactory owner;

    ViewHookCallback(ViewWrapperFactory owner, Object marker) {
        this.owner = owner;
    }

    @Override
    void onCall(Object self, Object[] args, Object result) {
        Session node = owner.hostConfig.getWrapper((View) self);
        if (node != null) {
            node.flush();
        }
    }
}
