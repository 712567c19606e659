/*
 * Wraps an ExtendedListView in the library's pull-to-refresh adapter view base.
 * createRefreshableView builds an inner list with the id android.R.id.list, the first id
 * PullToRefreshContainer tries. The inner list's setEmptyView is routed to the wrapper, and
 * setEmptyViewInternal is the path that sets the list's own empty view.
 */
package com.torlario.apps.android.torlario.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.handmark.pulltorefresh.library.internal.EmptyViewMethodAccessor;

public class PullToRefreshExtendedListView extends PullToRefreshAdapterViewBase<ExtendedListView> {

    public PullToRefreshExtendedListView(Context context) {
	    super(context);
	}

    public PullToRefreshExtendedListView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	}

    @Override
	protected final ExtendedListView createRefreshableView(Context context, AttributeSet attrs) {
    	ExtendedListView elv = new InternalListView(context, attrs);
    	elv.setId(android.R.id.list);
        return elv;
    }

    class InternalListView extends ExtendedListView implements EmptyViewMethodAccessor {
		public InternalListView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}
		@Override
		public void setEmptyView(View emptyView) {
			PullToRefreshExtendedListView.this.setEmptyView(emptyView);
		}
		@Override
		public void setEmptyViewInternal(View emptyView) {
			super.setEmptyView(emptyView);
		}
	}
    
}
