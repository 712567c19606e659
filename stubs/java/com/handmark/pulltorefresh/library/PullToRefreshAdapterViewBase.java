/*
 * Stand-in for the pull-to-refresh library's
 * com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase, written from this project's
 * callers (ui/widget/PullToRefreshExtended*View).
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.FrameLayout;

import com.handmark.pulltorefresh.library.internal.EmptyViewMethodAccessor;

/**
 * Pull-to-refresh over a list or grid. The list sits in a frame that also holds its empty view,
 * so the empty screen can be pulled too.
 */
public abstract class PullToRefreshAdapterViewBase<T extends AbsListView> extends PullToRefreshBase<T> {

    private FrameLayout frame_;

    public PullToRefreshAdapterViewBase(Context context) {
        super(context);
    }

    public PullToRefreshAdapterViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void addRefreshableView(Context context, T refreshableView) {
        frame_ = new FrameLayout(context);
        frame_.addView(refreshableView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(frame_, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
    }

    /** Moves the empty view into the list's frame and lets the list show or hide it. */
    public void setEmptyView(View emptyView) {
        if (emptyView != null && emptyView.getParent() != frame_) {
            if (emptyView.getParent() instanceof ViewGroup) {
                ((ViewGroup) emptyView.getParent()).removeView(emptyView);
            }
            frame_.addView(emptyView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        T view = getRefreshableView();
        if (view instanceof EmptyViewMethodAccessor) {
            ((EmptyViewMethodAccessor) view).setEmptyViewInternal(emptyView);
        }
    }

    /** True when the list is empty or its first row is fully shown at the top. */
    @Override
    protected boolean isReadyForPull() {
        T view = getRefreshableView();
        Adapter adapter = view.getAdapter();
        if (adapter == null || adapter.isEmpty()) {
            return true;
        }
        if (view.getFirstVisiblePosition() > 0) {
            return false;
        }
        View first = view.getChildAt(0);
        return first == null || first.getTop() >= view.getPaddingTop();
    }
}
