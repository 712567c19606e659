/*
 * Hosts a refresh header above a list or grid inside a vertical scroll, and turns a pull on the
 * header into a refresh request. Inflation finds the header and the embedded view. Measuring
 * stretches both so that scrolling to the header's bottom hides it. Touch interception decides for
 * each gesture whether the list or this container scrolls. The touch and scroll callbacks damp the
 * pull and move the header through the pull, release and refreshing states, and callers end a
 * refresh with onRefreshComplete.
 */
package com.torlario.apps.android.torlario.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import com.torlario.apps.android.torlario.R;
import com.torlario.apps.android.torlario.utils.Logger;

public class PullToRefreshContainer extends ScrollView {
	private static final String TAG = PullToRefreshContainer.class.getSimpleName();
	
	/**
	 * Milliseconds after attaching before timerTask_ hides the header, unless a refresh is running
	 * by then.
	 */
	private static final int AUTOHIDE_TIMEOUT = 500;
	
	public interface OnRefreshListener {
		void onRefresh();
	}	
	private OnRefreshListener onRefreshListener_ = null;

	private PullToRefresh pullToRefresh_ = null;
	private View viewPullToRefresh_ = null;

	private View embededView_ = null;
	private AbsListView embededAbsListView_ = null;
	
	private boolean scheduleHeaderHidding_ = false;
	/**
	 * Header height captured once at the first measure or layout; -1 means it has not been
	 * captured yet, and the header is later stretched by the container height on top of this
	 * value.
	 */
	private int originalHeight_ = -1;

	private Handler timerHandler_ = new Handler();
	private Runnable timerTask_ = new Runnable() {
		@Override
		public void run() {
			if (!isLoading()) {
				hidePullToRefresh();
			}
		}
	};
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Hides the header shortly after attach, so the view first shows the list with the header
		// scrolled off.
		timerHandler_.postDelayed(timerTask_, AUTOHIDE_TIMEOUT);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Removing the pending task stops it from scrolling a view that has left the window.
		timerHandler_.removeCallbacks(timerTask_);
	}
	
    public PullToRefreshContainer(Context context) {
    	this(context, null);
    }
    
    public PullToRefreshContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public PullToRefreshContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// Pixels per inch from density: density 1.5 gives 240, so friction_ is the platform scroll
		// friction scaled by 240.
		float dpi = context.getResources().getDisplayMetrics().density * 160.0f;
	    friction_ = ViewConfiguration.getScrollFriction() * dpi;
	    
		setVerticalFadingEdgeEnabled(false);
		setVerticalScrollBarEnabled(false);
		setFadingEdgeLength(0);
	}

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
    	onRefreshListener_ = onRefreshListener;
    }
    
    /**
     * Needs onFinishInflate to have found the header; the header is scrolled into view only when
     * the list is at its top.
     */
    public void showLoadingState() {
    	pullToRefresh_.switchState(PullToRefresh.STATE_REFRESHING);
    	showPullToRefresh();
    }
    
    public boolean isLoading() {
    	return (pullToRefresh_.getState() == PullToRefresh.STATE_REFRESHING);
    }
    
    public void setLastUpdate(String lastUpdate) {
    	pullToRefresh_.setLastUpdate(lastUpdate);
    }
    
    public void onRefreshComplete() {
		// Goes back to the pull state before hiding, so the next pull can again reach
		// release-to-refresh.
		pullToRefresh_.switchState(PullToRefresh.STATE_PULL_TO_REFRESH);
		hidePullToRefresh();
    }
	
    private void showPullToRefresh() {
		if (isAtTop()) {
			// Scrolling to the refresh view's top leaves that view visible while the rest of the
			// stretched header stays above it.
			smoothScrollTo(0, viewPullToRefresh_.getTop());
		}
    }
    
    private void hidePullToRefresh() {
		smoothScrollTo(0, pullToRefresh_.getBottom());
		requestLayout();
    }
	
	private boolean isAtTop() {
		// Without a touch handler, because no list or grid was found, the content counts as being
		// at its top.
		return (touchHandler_ == null ? true : touchHandler_.isAtTop());
	}
	
    @Override
    protected void onFinishInflate() {
    	super.onFinishInflate();
    	
    	pullToRefresh_ = (PullToRefresh)findViewById(R.id.pull_to_refresh);
    	viewPullToRefresh_ = findViewById(R.id.pull_to_refresh_view);
    	
    	// These are the ids that PullToRefreshExtendedListView and PullToRefreshExtendedGridView
    	// give their inner views; the list id is tried first.
    	embededView_ = findViewById(android.R.id.list);
    	if (embededView_ == null) {
	    	embededView_ = findViewById(R.id.grid);
	    }
    	if (embededView_ instanceof ListView) {
    		embededAbsListView_ = (AbsListView)embededView_;
    		touchHandler_ = new ListViewTouchHandler();
    
    		embededAbsListView_.requestFocus();
    	} else if (embededView_ instanceof GridView) {
    		embededAbsListView_ = (AbsListView)embededView_;
    		touchHandler_ = new GridViewTouchHandler();
    	} else {
    		// Here touchHandler_ stays null, so isAtTop reports true and interception takes the
    		// fall-through path.
    		Logger.error(TAG, "onFinishInflate: no idea of the guest type");
    		embededAbsListView_ = null;
    	}
    }

    /**
     * Y of the last event seen by onInterceptTouchEvent; the handlers compare it with the previous
     * Y to tell the pull direction.
     */
    private float interceptY_;
    /**
     * Set once a move is handed to the list; while it is true, later moves keep going to the list
     * and ACTION_UP is not intercepted.
     */
    private boolean scrollingList_;
    
    /**
     * Checks for each type of embedded view; a true result from onTouchDown or onTouchMove makes
     * the container leave the event to the list instead of asking ScrollView.
     */
    private interface ViewTouchHandler {
    	boolean onTouchDown();
    	boolean onTouchMove(float oldLastY);
    	boolean isAtTop();
    }
    private ViewTouchHandler touchHandler_ = null;
    
    private class ListViewTouchHandler implements ViewTouchHandler {
		@Override
		public boolean onTouchDown() {
			// True unless the list is at its top: first item visible, header not scrolled further
			// than its bottom, and first child at or below the top padding.
			return !((embededAbsListView_.getFirstVisiblePosition() == 0) &&
	                (getScrollY() <= pullToRefresh_.getBottom()) && 
	                (embededAbsListView_.getChildCount() == 0 || (embededAbsListView_.getChildAt(0).getTop() - embededAbsListView_.getPaddingTop() >= 0)));
		}
		@Override
		public boolean onTouchMove(float oldLastY) {
			boolean intercept = false;
			if ((embededAbsListView_.getFirstVisiblePosition() == 0) &&
                (getScrollY() >= pullToRefresh_.getBottom()) &&
                (embededAbsListView_.getChildCount() == 0 || (embededAbsListView_.getChildAt(0).getTop() - embededAbsListView_.getPaddingTop() >= 0))) {
	            // A larger new Y means the finger moved down, so the pull goes to ScrollView and
	            // the header can be revealed; any other move scrolls the list.
	            if (interceptY_ > oldLastY) {
	            	scrollingList_ = false;
	            } else {
	            	scrollingList_ = true;
	            	intercept = true;
	            } 
	        } else if (scrollingList_) {
	            intercept = true;
	        }
			return intercept;
		}
		@Override
		public boolean isAtTop() {
			return ((embededAbsListView_.getFirstVisiblePosition() == 0) &&
					(getScrollY() <= pullToRefresh_.getBottom()) && 
					(embededAbsListView_.getChildCount() == 0 || (embededAbsListView_.getChildAt(0).getTop() - embededAbsListView_.getPaddingTop() >= 0)));
		}
    }
    
    private class GridViewTouchHandler implements ViewTouchHandler {
    	/**
    	 * Scans children from last to first and keeps the smallest top; with <= a tie goes to the
    	 * earlier child, so in a row of three cells at top 0 the cell at index 0 wins. Returns
    	 * null unless item 0 is visible and some child starts within the grid height.
    	 */
    	private View getFirstVisibleView() {
    		View firstYView = null;
    		if (embededAbsListView_.getFirstVisiblePosition() == 0) {
	    		final int nVisibleCount = embededAbsListView_.getChildCount();
	    		if (nVisibleCount != 0) {
	    			int nMinY = embededAbsListView_.getHeight();
	    			for (int nItem = nVisibleCount - 1; nItem >= 0; --nItem) {
	    				final View itemView = embededAbsListView_.getChildAt(nItem);
	    				if (itemView != null && itemView.getTop() <= nMinY) {
	    					nMinY = itemView.getTop();
	    					firstYView = itemView;
	    				}
	    			}
	    		}
    		}
    		return firstYView;
    	}
		@Override
		public boolean onTouchDown() {
    		View firstYView = getFirstVisibleView();

			// in case of ExtendedGridView, don't forget the spacing which is added on the border
			int nVerticalSpacing = 0;
			if (embededAbsListView_ instanceof ExtendedGridView) {
				final ExtendedGridView egv = (ExtendedGridView)embededAbsListView_;
				nVerticalSpacing = egv.getVerticalSpacing();
			}

			return !((embededAbsListView_.getFirstVisiblePosition() == 0) && 
	                (getScrollY() <= pullToRefresh_.getBottom()) && 
	                (embededAbsListView_.getChildCount() == 0 || firstYView == null || firstYView.getTop() - nVerticalSpacing >= 0));
		}
		@Override
		public boolean onTouchMove(float oldLastY) {
			boolean intercept = false;

    		View firstYView = getFirstVisibleView();
    		
			// in case of ExtendedGridView, don't forget the spacing which is added on the border
			int nVerticalSpacing = 0;
			if (embededAbsListView_ instanceof ExtendedGridView) {
				final ExtendedGridView egv = (ExtendedGridView)embededAbsListView_;
				nVerticalSpacing = egv.getVerticalSpacing();
			}
			
			// Same decision as the list handler, measured from the topmost cell minus the border
			// spacing.
			if ((embededAbsListView_.getFirstVisiblePosition() == 0) &&
                (getScrollY() >= pullToRefresh_.getBottom()) &&
                (embededAbsListView_.getChildCount() == 0 || firstYView == null || firstYView.getTop() - nVerticalSpacing >= 0)) {
	            if (interceptY_ > oldLastY) {
	            	scrollingList_ = false;
	            } else {
	            	scrollingList_ = true;
	            	intercept = true;
	            } 
	        } else if (scrollingList_) {
	            intercept = true;
	        }
			return intercept;
		}
		@Override
		public boolean isAtTop() {
    		View firstYView = getFirstVisibleView();

			// in case of ExtendedGridView, don't forget the spacing which is added on the border
			int nVerticalSpacing = 0;
			if (embededAbsListView_ instanceof ExtendedGridView) {
				final ExtendedGridView egv = (ExtendedGridView)embededAbsListView_;
				nVerticalSpacing = egv.getVerticalSpacing();
			}

			return ((embededAbsListView_.getFirstVisiblePosition() == 0) &&
					(getScrollY() <= pullToRefresh_.getBottom()) && 
					(embededAbsListView_.getChildCount() == 0 || (firstYView.getTop() - nVerticalSpacing >= 0)));
		}
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
    	boolean intercept = false;
        // Keeps the previous Y before overwriting it, so onTouchMove can compare the two.
        final float oldLastY = interceptY_;
        interceptY_ = ev.getY();
        // without a touch handler, down and move fall through to the up handling
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
            	if (touchHandler_ != null) {
            		if (!touchHandler_.onTouchDown()) {
            			// Only when the content is at its top may ScrollView take the gesture;
            			// otherwise the list keeps it.
            			intercept = super.onInterceptTouchEvent(ev);
            		}
            		break;
            	}
            }
            case MotionEvent.ACTION_MOVE: {
            	if (touchHandler_ != null) {
            		if (!touchHandler_.onTouchMove(oldLastY)) {
            			intercept = super.onInterceptTouchEvent(ev);
            		}
            		break;
            	}
            }
            case MotionEvent.ACTION_UP: {
            	// With the header partly shown and no list scroll under way, the up event is taken
            	// so onTouchEvent can refresh or hide the header.
            	if (!scrollingList_ && getScrollY() < pullToRefresh_.getBottom()) {
            		// Intercept the remaining touch up events
            		intercept = true;
            	}
            	break;
            }
            default: {
            	intercept = super.onInterceptTouchEvent(ev);
                break;
            }
        }
        return intercept;
    }

    private float friction_;
    private boolean applyFriction_;
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
    	boolean processed = true;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
		        // Still refreshing and pulled past the refresh view, the scroll settles on that
		        // view; released past the threshold, a refresh starts and the listener is told;
		        // anything else scrolls the header back out.
		        if (pullToRefresh_.getState() == PullToRefresh.STATE_REFRESHING &&
                        getScrollY() <= viewPullToRefresh_.getTop()) {
		            showPullToRefresh();
		        } else if (pullToRefresh_.getState() == PullToRefresh.STATE_RELEASE_TO_REFRESH) {
		        	showPullToRefresh();
	            	pullToRefresh_.switchState(PullToRefresh.STATE_REFRESHING);
		            if (onRefreshListener_ != null) {
		            	onRefreshListener_.onRefresh();
		            }
		        } else {
		            hidePullToRefresh();
		        }
	            break;
            }
            case MotionEvent.ACTION_MOVE: {
                /**
                 * Damp the next scroll change caused by this drag
                 */
            	applyFriction_ = true;
                
                /**
                 * check if we are 'pulling' a good amount to trigger a refresh
                 */
                if (pullToRefresh_.getState() == PullToRefresh.STATE_PULL_TO_REFRESH &&
                        getScrollY() <= viewPullToRefresh_.getTop()) {
                	// Example: with the refresh view top at 400, scrollY 390 switches to release,
                	// and moving back to 410 reverts to pull.
                	pullToRefresh_.switchState(PullToRefresh.STATE_RELEASE_TO_REFRESH);
                } else if (pullToRefresh_.getState() == PullToRefresh.STATE_RELEASE_TO_REFRESH &&
                        (getScrollY() > viewPullToRefresh_.getTop())) {
                	pullToRefresh_.switchState(PullToRefresh.STATE_PULL_TO_REFRESH);
                }
            	processed = super.onTouchEvent(ev);
	            break;
            }
            default: {
            	processed = super.onTouchEvent(ev);
            }
        }
        return processed;
    }
    
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
    	super.onScrollChanged(l, t, oldl, oldt);
    	
        if (applyFriction_) {
        	// Only the scroll change of a drag is damped, not the ones that follow
        	applyFriction_ = false;
        	
        	// Example with friction_ 2, header bottom 1000, t 500 and a 40 px change: the factor
        	// is 1 + 2*500/1000 = 2, so the step becomes 40/4 = 10 px. When t equals the header
        	// bottom the factor is 1 and nothing is damped.
        	final int changeY = t - oldt;
        	final int headerBottom = pullToRefresh_.getBottom();
        	final float frictionFactor = 1.0f + friction_ * (headerBottom - t) / headerBottom;
        	final int newChangeY = (int) (changeY / (frictionFactor * frictionFactor));
        	final int newt = oldt + newChangeY;
        	// scrollTo calls onScrollChanged again; the flag is already cleared, so the corrected
        	// position is not damped a second time.
        	scrollTo(0, newt);
        }
    }

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		updateChildrenSize();
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		updateChildrenSize();

		// Set by updateChildrenSize when the list was resized; hiding waits for this layout so the
		// scroll uses the new header bottom.
		if (scheduleHeaderHidding_) {
			scheduleHeaderHidding_ = false;
			hidePullToRefresh();
		}
	}

	private void updateChildrenSize() {
		// setLayoutParams will trigger a new layout
		if (embededView_.getHeight() != getHeight()) {
			// The embedded view is kept at the container height, so once the header is scrolled
			// off the list fills the view; these params suit a LinearLayout parent.
			scheduleHeaderHidding_ = true;
			embededView_.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, getHeight()));
		}
		
		if (originalHeight_ == -1) {
			originalHeight_ = pullToRefresh_.getHeight();
		}
		
		// The header only grows, to the container height plus its captured height: an 800 px
		// container and a 120 px header give 920 px, which leaves room to pull well past the
		// refresh view.
		if (pullToRefresh_.getHeight() < getHeight() + originalHeight_) {
			pullToRefresh_.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, getHeight() + originalHeight_));
		}
	}
	
}
