/*
 * Stand-in for the pull-to-refresh library's
 * com.handmark.pulltorefresh.library.internal.EmptyViewMethodAccessor, written from this
 * project's callers.
 */
package com.handmark.pulltorefresh.library.internal;

import android.view.View;

/**
 * Implemented by a refreshable list: setEmptyView goes to the pull-to-refresh container, and
 * setEmptyViewInternal reaches the list's own AdapterView.setEmptyView.
 */
public interface EmptyViewMethodAccessor {

    void setEmptyView(View emptyView);

    void setEmptyViewInternal(View emptyView);
}
