/*
 * Wraps an ExtendedGridView in the library's pull-to-refresh adapter view base.
 * createRefreshableView builds an inner grid with the id R.id.grid, which PullToRefreshContainer
 * also looks up. The inner grid's setEmptyView is routed to the wrapper, and setEmptyViewInternal
 * is the path that sets the grid's own empty view.
 */
package com.torlario.apps.android.torlario.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.handmark.pulltorefresh.library.internal.EmptyViewMethodAccessor;
import com.torlario.apps.android.torlario.R;

public class PullToRefreshExtendedGridView extends PullToRefreshAdapterViewBase<ExtendedGridView> {

    public PullToRefreshExtendedGridView(Context context) {
	    super(context);
	}

    public PullToRefreshExtendedGridView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	}

    @Override
	protected final ExtendedGridView createRefreshableView(Context context, AttributeSet attrs) {
    	ExtendedGridView egv = new InternalGridView(context, attrs);
    	egv.setId(R.id.grid);
        return egv;
    }

    class InternalGridView extends ExtendedGridView implements EmptyViewMethodAccessor {
		public InternalGridView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}
		@Override
		public void setEmptyView(View emptyView) {
			PullToRefreshExtendedGridView.this.setEmptyView(emptyView);
		}
		@Override
		public void setEmptyViewInternal(View emptyView) {
			super.setEmptyView(emptyView);
		}
	}
    
}
