package com.apptimize;

import android.view.View;

/**
 * The node of a view placed under a tree node directly (not found by walking its parent's children). Its index is
 * given apart from its source, through {@link #setPostponeLimit}.
 */
public class InlineViewSession extends ViewNode {
    private TreeNode lastSource;

    public InlineViewSession(View view, TreeNode source, Integer index, ViewWrapperRegistry registry) {
        super(view, source, index, registry);
        this.lastSource = source;
    }

    @Override
    public void onEvent(TreeNode source, Integer index) {
        this.lastSource = source;
        super.onEvent(source, index);
    }

    public void setPostponeLimit(Integer index) {
        super.onEvent(lastSource, index);
    }
}
