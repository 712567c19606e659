/*
 * Shows adapter items in N parallel lanes that scroll together, where lane j holds positions j,
 * j+N, j+2N and so on; lanes are columns in vertical mode and rows in horizontal mode. Each lane
 * keeps its shown views in mDisplayedView and its first and last shown positions in
 * mFirstItemPosition and mLastItemPosition. Touches reach a GestureDetector whose callbacks land
 * here: drags add to a pending delta and call requestLayout, and flings post a Scroller-driven
 * Runnable. Both paths end in the handler's trackMotionScroll, which clamps, recycles and refills
 * each lane. Views leaving the screen go to mCachedItemViews and come back as convertView in
 * getView, while adapter observer flags steer the next layout.
 */
package com.torlario.apps.android.torlario.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Scroller;

import com.torlario.apps.android.torlario.R;
import com.torlario.apps.android.torlario.utils.Logger;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Acts as its own gesture listener, so the detector built in initFlexGrid calls onDown, onScroll,
 * onFling, onSingleTapUp and onLongPress on this instance.
 */
public class FlexGridView extends AdapterView<Adapter> implements
		GestureDetector.OnGestureListener {
	private static final String TAG = FlexGridView.class.getSimpleName();
	/**
	 * Passed to addAndMeasureChild, where BELOW appends the child at the end of the child list and
	 * ABOVE inserts it at index 0.
	 */
	private static final int LAYOUT_MODE_BELOW = 0;
	private static final int LAYOUT_MODE_ABOVE = 1;

	private static final int TAG_COLUMN = 4242;

	/**
	 * Read by onTouchEvent; it stays false by default because initFlexGrid calls
	 * setItemsCanFocus(false), which also blocks descendant focus.
	 */
	private boolean mItemsCanFocus = false;
	private Adapter mAdapter = null;
	/**
	 * Cached adapter count, refreshed in setAdapter and by the observer; layoutChildren resets the
	 * grid whenever it is 0.
	 */
	private int mItemCount;
	/**
	 * Count before the latest update; onChanged compares it with mItemCount to spot data coming
	 * back after being empty.
	 */
	private int mOldItemCount;
	/**
	 * Pool of detached item views: recycling appends at the tail and getCachedView takes from the
	 * head. Views from every lane share it, so any pooled view may be handed to getView for any
	 * position.
	 */
	private final LinkedList<View> mCachedItemViews = new LinkedList<View>();
	/**
	 * Set by a size change, a state restore or invalidation; the next layoutChildren recycles
	 * every shown view and restarts each lane at its first position.
	 */
	private boolean mDataChanged = false;

	/**
	 * Set by onChanged; the next layout recycles the shown views but keeps each lane's scroll
	 * position, and trackMotionScroll clears it after that one pass.
	 */
	private boolean mForceSync = false;

	private FlexGridViewDataSetObserver mDataSetObserver = new FlexGridViewDataSetObserver();

	private GestureDetector mGestureDetector = null;

	/**
	 * Lets reportScrollStateChanged notify the listener only when the state actually changes.
	 */
	private int mLastScrollState = OnScrollListener.SCROLL_STATE_IDLE;
	private OnScrollListener mOnScrollListener = null;

	/**
	 * Per-lane adapter position of the first shown item; lane j starts at j and moves in steps of
	 * mNumDimensions.
	 */
	private int[] mFirstItemPosition;
	/**
	 * Per-lane adapter position of the last shown item; -1 means the lane has nothing laid out,
	 * and fill-down then starts at the lane index.
	 */
	private int[] mLastItemPosition;

	/**
	 * Number of lanes, read from the numDimensions attribute; 0 is turned into 1 in the
	 * constructor because the layout divides the view's width or height by it.
	 */
	private int mNumDimensions = 1;
	/**
	 * Gap in pixels between items across lanes and at the edges; the horizontal handler also uses
	 * it between items along a row.
	 */
	private int mHorizontalSpacing = 0;
	private int mVerticalSpacing = 0;

	/**
	 * One list per lane, ordered from the scroll-start edge, so index 0 is the view for
	 * mFirstItemPosition[j] and the last index is the view for mLastItemPosition[j].
	 */
	private ArrayList<LinkedList<View>> mDisplayedView = new ArrayList<LinkedList<View>>();

	/**
	 * Direction-specific engine, chosen once in the constructor; every scroll, fling and layout
	 * goes through it.
	 */
	private LayoutHandler mLayoutHandler = null;

	private View mEmptyView;

	/**
	 * Reads lane count, direction and spacing from the FlexGridView styleable, then picks the
	 * layout handler.
	 */
	public FlexGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray array = context.obtainStyledAttributes(attrs,
				R.styleable.FlexGridView);

		mNumDimensions = array.getInt(R.styleable.FlexGridView_numDimensions, 1);

		if (mNumDimensions == 0) {
			mNumDimensions = 1;
		}

		int layoutDirection = array.getInt(R.styleable.FlexGridView_layoutDirection,
				LayoutHandler.LAYOUT_DIRECTION_VERTICAL);

		mHorizontalSpacing = array.getDimensionPixelOffset(R.styleable.FlexGridView_horizontalSpacing, 0);

		mVerticalSpacing = array.getDimensionPixelOffset(R.styleable.FlexGridView_verticalSpacing, 0);

		array.recycle();

		// Only the vertical value picks VerticalLayoutHandler; any other direction value gives the
		// horizontal one.
		if (layoutDirection == LayoutHandler.LAYOUT_DIRECTION_VERTICAL) {
			mLayoutHandler = new VerticalLayoutHandler();
		} else {
			mLayoutHandler = new HorizontalLayoutHandler();
		}

		// Must run after mLayoutHandler is set, because resetFlexGrid calls
		// mLayoutHandler.reset().
		initFlexGrid();
	}

	public FlexGridView(Context context) {
		// Chains to the three-argument constructor with null attributes and style 0, so every
		// styled value takes its default.
		this(context, null);
	}

	public FlexGridView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Only false changes descendant focusability, setting it to block; true just stores the flag
	 * that onTouchEvent reads.
	 */
	public void setItemsCanFocus(boolean itemsCanFocus) {
		mItemsCanFocus = itemsCanFocus;

		if (!itemsCanFocus) {
			setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		}
	}

	public boolean getItemsCanFocus() {
		return mItemsCanFocus;
	}

	/**
	 * Drops the old adapter's observer and every laid-out view, takes the new count, registers the
	 * observer and asks for a layout; the views themselves are built in the next layout pass.
	 */
	@Override
	public void setAdapter(Adapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
		}

		// Clears lanes and positions first so no view built by the old adapter stays on screen.
		resetFlexGrid();
		// Emptied too, so a view from the old adapter is never passed as convertView to the new
		// one.
		mCachedItemViews.clear();

		mAdapter = adapter;

		if (mAdapter != null) {
			mOldItemCount = mItemCount;
			mItemCount = mAdapter.getCount();

			mAdapter.registerDataSetObserver(mDataSetObserver);
		}
		checkFocus();
		requestLayout();
	}

	@Override
	public Adapter getAdapter() {
		return mAdapter;
	}

	/**
	 * Only logs the requested position; the shown lanes do not move.
	 */
	@Override
	public void setSelection(int position) {
		Logger.error(TAG, "setSelection(position=" + position
				+ ") is not fully supported");
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = super.dispatchTouchEvent(ev);

		handled |= mGestureDetector.onTouchEvent(ev);

		return handled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;

		if (mItemsCanFocus && (event.getAction() == MotionEvent.ACTION_DOWN)
				&& (event.getEdgeFlags() != 0)) {
			handled = false;
		} else {
			handled = super.onTouchEvent(event);
		}

		return handled;
	}

	/**
	 * Calls onScroll on the new listener at once with the current positions, so it starts from the
	 * grid's present state.
	 */
	public void setOnScrollListener(OnScrollListener listener) {
		mOnScrollListener = listener;

		invokeOnScrollListener();
	}

	@Override
	public boolean onDown(MotionEvent e) {
		boolean handled = true;

		mLayoutHandler.endFling();
		return handled;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return mLayoutHandler.onFling(e1, e2, velocityX, velocityY);
	}

	@Override
	public void onLongPress(MotionEvent e) {
		// In vertical mode the hit test splits the width into N equal strips, and in horizontal
		// mode it splits the height the same way. For example, width 900 and N=3 give
		// 300-pixel strips, so x=450 picks column 1, whose items are 1, 4, 7 and so on, counted
		// from mFirstItemPosition[1]. An x on a boundary matches the left strip first.
		boolean horizontal = mLayoutHandler.mLayoutDirection == LayoutHandler.LAYOUT_DIRECTION_HORIZONTAL;
		// Coordinate across the lanes, used to pick a lane; touchedItem is the coordinate along
		// the scroll axis, used to pick a view within that lane.
		int touchedChild = (int) (horizontal ? e.getY() : e.getX());
		int touchedItem = (int) (horizontal ? e.getX() : e.getY());
		int integralWidth = (horizontal ? getHeight() : getWidth()) / mNumDimensions;
		int minChildPos = 0;
		int maxChildPos = integralWidth;

		for (int j = 0; j < mNumDimensions; j++) {
			// Starts at the lane's first position and steps by mNumDimensions per view, matching
			// the order of mDisplayedView.get(j).
			int position = mFirstItemPosition[j];

			if (touchedChild >= minChildPos && touchedChild <= maxChildPos) {
				for (int i = 0, childCount = mDisplayedView.get(j).size(); i < childCount; i++, position += mNumDimensions) {
					View child = mDisplayedView.get(j).get(i);

					if (touchedItem >= (horizontal ? child.getLeft() : child.getTop())
							&& touchedItem <= (horizontal ? child.getRight() : child.getBottom())) {
						long id = mAdapter.getItemId(position);
						performItemLongPress(child, position, id);
						break;
					}
				}

				// Leaves after the first lane whose strip holds the touch, even if the touch fell
				// in a gap between its items.
				break;
			}

			minChildPos = maxChildPos;
			maxChildPos += integralWidth;
		}
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return mLayoutHandler.onScroll(e1, e2, distanceX, distanceY);
	}

	@Override
	public void onShowPress(MotionEvent e) {
		// Do nothing
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// A tap ends any touch-scroll state that was reported.
		reportScrollStateChanged(OnScrollListener.SCROLL_STATE_IDLE);

		boolean handled = false;
		boolean horizontal = mLayoutHandler.mLayoutDirection == LayoutHandler.LAYOUT_DIRECTION_HORIZONTAL;
		int touchedChild = (int) (horizontal ? e.getY() : e.getX());
		int touchedItem = (int) (horizontal ? e.getX() : e.getY());
		int integralWidth = (horizontal ? getHeight() : getWidth()) / mNumDimensions;
		int minChildPos = 0;
		int maxChildPos = integralWidth;

		for (int j = 0; j < mNumDimensions; j++) {
			int position = mFirstItemPosition[j];

			if (touchedChild >= minChildPos && touchedChild <= maxChildPos) {
				for (int i = 0, childCount = mDisplayedView.get(j).size(); i < childCount; i++, position += mNumDimensions) {
					View child = mDisplayedView.get(j).get(i);

					if (touchedItem >= (horizontal ? child.getLeft() : child.getTop())
							&& touchedItem <= (horizontal ? child.getRight() : child.getBottom())) {
						long id = mAdapter.getItemId(position);
						performItemClick(child, position, id);
						handled = true;
						break;
					}
				}

				break;
			}

			minChildPos = maxChildPos;
			maxChildPos += integralWidth;
		}

		return handled;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// Pooled views are dropped on detach; the adapter builds fresh ones after the view is
		// attached again.
		mCachedItemViews.clear();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// Marks every child as needing layout when the bounds change, so fillListDownInColumn
		// measures each one again instead of reusing old sizes.
		if (changed) {
			for (int i = 0, c = getChildCount(); i < c; i += 1) {
				getChildAt(i).forceLayout();
			}
		}

		layoutChildren();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (getChildCount() > 0) {
			mDataChanged = true;
		}
	}

	private void initFlexGrid() {
		setClickable(true);
		setFocusableInTouchMode(true);
		setItemsCanFocus(false);

		// Detector callbacks come back to this view, which implements OnGestureListener.
		mGestureDetector = new GestureDetector(getContext(), this);

		resetFlexGrid();
	}

	/**
	 * Empties the grid: removes all children, drops the handler's pending delta and rebuilds the
	 * per-lane arrays and lists at the current lane count.
	 */
	private void resetFlexGrid() {
		removeAllViewsInLayout();
		mLayoutHandler.reset();

		mFirstItemPosition = new int[mNumDimensions];
		mLastItemPosition = new int[mNumDimensions];

		mDataChanged = false;

		mDisplayedView.clear();
		for (int i = 0; i < mNumDimensions; i++) {
			// Lane i restarts at item i with nothing laid out, the same start state layoutChildren
			// and onInvalidated use.
			mFirstItemPosition[i] = i;
			mLastItemPosition[i] = -1;
			mDisplayedView.add(new LinkedList<View>());
		}

		invalidate();
	}

	/**
	 * Runs on every onLayout: with no adapter nothing happens; with zero items the grid is reset
	 * and the listener is told. Otherwise any pending recycle is done and the handler applies the
	 * pending scroll and refills the lanes.
	 */
	private void layoutChildren() {
		if (mAdapter != null) {
			invalidate();

			if (mItemCount == 0) {
				resetFlexGrid();
				invokeOnScrollListener();
			} else {
				// A size change or restore sends all shown views to the cache and resets the
				// positions, so each lane refills from item j.
				if (mDataChanged) {
					for (int j = 0; j < mNumDimensions; j++) {
						for (int i = 0, childCount = mDisplayedView.get(j)
								.size(); i < childCount; i++) {

							View view = mDisplayedView.get(j).get(i);
							if (view != null) {
								mCachedItemViews.addLast(view);
							}
						}
						mDisplayedView.get(j).clear();
						mFirstItemPosition[j] = j;
						mLastItemPosition[j] = -1;
					}
					// Takes the recycled views out of the hierarchy; they stay only in the pool
					// until getView hands them back.
					removeAllViewsInLayout();
					// When mDataChanged was handled here, the lists are already empty, so the
					// mForceSync pass below only resets each last position from a first that is
					// back at j.
					mDataChanged = false;
				}

				// After an adapter change, every shown view is recycled. A column that had
				// scrolled resumes at its old first item: with N=3 and first 7, last becomes 4,
				// and the refill's first getView is for 7. An unscrolled column restarts at j.
				if (mForceSync) {
					for (int j = 0; j < mNumDimensions; j++) {
						for (int i = 0, maxi = mDisplayedView.get(j).size(); i < maxi; i++) {
							View view = mDisplayedView.get(j).get(i);

							if (view != null) {
								mCachedItemViews.addLast(view);
							}
						}

						if (mFirstItemPosition[j] != j) {
							mLastItemPosition[j] = mFirstItemPosition[j] - mNumDimensions;
						} else {
							mLastItemPosition[j] = -1;
						}

						mDisplayedView.get(j).clear();
					}
					removeAllViewsInLayout();
				}

				// Applies the pending drag delta, which may be 0, and refills every lane; this is
				// where mForceSync is used up and cleared.
				mLayoutHandler.layoutChildren();
			}
		}
	}

	/**
	 * Returns the oldest pooled view, or null when the pool is empty, in which case the adapter
	 * must create a new view.
	 */
	private View getCachedView() {
		if (mCachedItemViews.size() != 0) {
			return mCachedItemViews.removeFirst();
		}

		return null;
	}

	/**
	 * Passes the grid's own first and last arrays, indexed by lane, with the adapter's current
	 * count, or 0 when there is no adapter.
	 */
	private void invokeOnScrollListener() {
		if (mOnScrollListener != null) {
			mOnScrollListener.onScroll(this, mNumDimensions,
					mFirstItemPosition, mLastItemPosition,
					mAdapter == null ? 0 : mAdapter.getCount());
		}
	}

	private void reportScrollStateChanged(int scrollState) {
		if (scrollState != mLastScrollState) {
			mLastScrollState = scrollState;

			if (mOnScrollListener != null) {
				mOnScrollListener.onScrollStateChanged(this, scrollState);
			}
		}
	}

	/**
	 * Haptic feedback happens only when a long-click listener exists and returns true for the
	 * item.
	 */
	private void performItemLongPress(View view, int position, long id) {
		OnItemLongClickListener listener = getOnItemLongClickListener();

		if (listener != null) {
			if (listener.onItemLongClick(this, view, position, id)) {
				performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			}
		}
	}

	/**
	 * Moves every child along y by offset; used by the vertical handler after recycling.
	 */
	private void offsetChildrenTopAndBottom_2(int offset) {
		for (int i = 0, count = getChildCount(); i < count; i++) {
			final View v = getChildAt(i);
			v.offsetTopAndBottom(offset);
		}
	}

	/**
	 * Moves every child along x by offset; the horizontal counterpart of
	 * offsetChildrenTopAndBottom_2.
	 */
	private void offsetChildrenLeftAndRight(int offset) {
		for (int i = 0, count = getChildCount(); i < count; i++) {
			final View v = getChildAt(i);
			v.offsetLeftAndRight(offset);
		}
	}

	/**
	 * Moves only the given lane's views, used to line a lane up with item 0.
	 */
	private void offsetChildrenTopAndBottomInColumn(int column, int offset) {
		for (int i = 0, count = mDisplayedView.get(column).size(); i < count; i++) {
			final View v = mDisplayedView.get(column).get(i);
			v.offsetTopAndBottom(offset);
		}
	}

	private void offsetChildrenLeftAndRightInColumn(int column, int offset) {
		for (int i = 0, count = mDisplayedView.get(column).size(); i < count; i++) {
			final View v = mDisplayedView.get(column).get(i);
			v.offsetLeftAndRight(offset);
		}
	}

	@Override
	public Parcelable onSaveInstanceState() {
		return super.onSaveInstanceState();
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		super.onRestoreInstanceState(state);
		mDataChanged = true;
		requestLayout();
	}

	/**
	 * The view to show if the adapter is empty
	 */
	@Override
	public void setEmptyView(View emptyView) {
		mEmptyView = emptyView;

		// Show or hide the emptyView AND the list/gridview based on the
		// contents of the bound adapter
		final Adapter adapter = getAdapter();
		final boolean empty = ((adapter == null) || adapter.isEmpty());
		updateEmptyStatus(empty);
	}

	@Override
	public View getEmptyView() {
		return mEmptyView;
	}

	/**
	 * Update the status of the list based on the empty parameter. If empty is
	 * true and we have an empty view, display it. In all the other cases, make
	 * sure that the listview is VISIBLE and that the empty view is GONE (if
	 * it's not null).
	 */
	private void updateEmptyStatus(boolean empty) {
		// With no empty view attached the grid is always made visible, even when empty.
		if (empty) {
			if (mEmptyView != null) {
				mEmptyView.setVisibility(View.VISIBLE);
				setVisibility(View.GONE);
			} else {
				// If the caller just removed our empty view, make sure the list
				// view is visible
				setVisibility(View.VISIBLE);
			}
			// Lays out at once with the current bounds; with zero items layoutChildren then resets
			// every lane and clears mDataChanged.
			if (this.mDataChanged) {
				this.onLayout(false, this.getLeft(), this.getTop(),
						this.getRight(), this.getBottom());
			}
		} else {
			// We are no longer empty, hide the empty view
			if (mEmptyView != null) {
				mEmptyView.setVisibility(View.GONE);
			}
			// Not empty so show the list view
			setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The grid is focusable only while the adapter has items; the empty view is updated only when
	 * one has been set.
	 */
	void checkFocus() {
		final Adapter adapter = getAdapter();
		final boolean empty = (adapter == null || adapter.getCount() == 0);
		super.setFocusableInTouchMode(!empty);
		super.setFocusable(!empty);
		if (getEmptyView() != null) {
			updateEmptyStatus((adapter == null) || adapter.isEmpty());
		}
	}

	/**
	 * Turns adapter notifications into the flags layoutChildren reads, then asks for a layout;
	 * neither callback touches the views directly.
	 */
	private class FlexGridViewDataSetObserver extends DataSetObserver {
		private Parcelable mInstanceState = null;

		@Override
		public void onChanged() {
			mForceSync = true;

			mOldItemCount = mItemCount;
			mItemCount = getAdapter().getCount();

			// With stable ids, state saved by an earlier onInvalidated is replayed once the count
			// goes from 0 to above 0; that replay also raises mDataChanged, so the next layout
			// restarts every lane.
			if (getAdapter().hasStableIds() && mInstanceState != null
					&& mOldItemCount == 0 && mItemCount > 0) {
				onRestoreInstanceState(mInstanceState);
				mInstanceState = null;
			}

			checkFocus();

			requestLayout();
		}

		@Override
		public void onInvalidated() {
			// Together with mItemCount set to 0 below, this makes the next layoutChildren take its
			// empty branch and reset the grid.
			mDataChanged = true;

			if (getAdapter().hasStableIds()) {
				// Remember the current state
				mInstanceState = onSaveInstanceState();
			}

			// Data is invalid so we should reset our state
			mOldItemCount = mItemCount;
			mItemCount = 0;

			for (int i = 0; i < mNumDimensions; i++) {
				mFirstItemPosition[i] = i;
				mLastItemPosition[i] = -1;
			}

			checkFocus();

			requestLayout();
		}

		public void clearSavedState() {
			mInstanceState = null;
		}
	}

	/**
	 * One subclass per direction; mLayoutDirection is also read by the tap and long-press hit
	 * tests to choose which axis picks a lane.
	 */
	private abstract class LayoutHandler implements FlingRunnable {
		public static final int LAYOUT_DIRECTION_VERTICAL = 1;
		public static final int LAYOUT_DIRECTION_HORIZONTAL = 2;

		protected int mLayoutDirection;

		public abstract void layoutChildren();

		public abstract void reset();

		public abstract boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY);

		public abstract boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY);
	}

	/**
	 * Fling control that each handler implements with its own Scroller; endFling is also used to
	 * stop a fling when an edge is reached.
	 */
	private interface FlingRunnable {
		public void startWithVelocity(int initialVelocity);

		public void endFling();

		public boolean isRunning();
	}

	/**
	 * Scrolls along x: lanes are rows of equal height and each item keeps its own measured width.
	 */
	private class HorizontalLayoutHandler extends LayoutHandler implements
			Runnable {
		private Scroller mScroller = null;
		/**
		 * Scroller x from the previous step, so each run applies only the change since then.
		 */
		private int mLastFling = 0;
		/**
		 * Drag distance gathered between layouts; positive values move content right, toward
		 * earlier items.
		 */
		private int mDeltaX;

		public HorizontalLayoutHandler() {
			mLayoutDirection = LayoutHandler.LAYOUT_DIRECTION_HORIZONTAL;
			mScroller = new Scroller(getContext());
		}

		@Override
		public void startWithVelocity(int initialVelocity) {
			endFling();

			reportScrollStateChanged(OnScrollListener.SCROLL_STATE_FLING);

			// Starts at Integer.MAX_VALUE for negative velocity and at 0 otherwise; only
			// differences between successive getCurrX values move the content, so the absolute
			// start point does not shift the items.
			mLastFling = initialVelocity < 0 ? Integer.MAX_VALUE : 0;
			mScroller.fling(mLastFling, 0, initialVelocity, 0, -Integer.MAX_VALUE,
					Integer.MAX_VALUE, 0, 0);
			// The first step runs from the message queue, and run posts itself again until the
			// scroller finishes.
			post(this);
		}

		@Override
		public void endFling() {
			// Does nothing when no fling is running, so no extra idle state is reported.
			if (this.isRunning()) {
				reportScrollStateChanged(OnScrollListener.SCROLL_STATE_IDLE);
				removeCallbacks(this);
				mScroller.forceFinished(true);
			}
		}

		@Override
		public boolean isRunning() {
			return !mScroller.isFinished();
		}

		@Override
		public void run() {
			// Each step moves the content by the scroller's change; trackMotionScroll may itself
			// end the fling when it reaches an edge.
			boolean more = mScroller.computeScrollOffset();
			final int currentValue = mScroller.getCurrX();

			trackMotionScroll(currentValue - mLastFling);

			mLastFling = currentValue;

			invalidate();

			if (!more) {
				mScroller.forceFinished(true);
				reportScrollStateChanged(OnScrollListener.SCROLL_STATE_IDLE);
			} else {
				post(this);
			}
		}

		@Override
		public void reset() {
			mDeltaX = 0;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// Negative velocity means the content moves left, toward later items; the fling starts
			// only if isScrollable allows that direction, and the gesture is consumed either way.
			boolean toLeft = ((int) velocityX) < 0;

			if (isScrollable(toLeft)) {
				startWithVelocity((int) velocityX);
			}

			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			ViewParent parent = getParent();
			// distanceX is the previous minus the current x, so the content moves by -distanceX; a
			// negative result means moving toward later items.
			boolean toLeft = ((int) -distanceX) < 0;

			if (isScrollable(toLeft)) {
				// Only stored here; the requestLayout below makes onLayout apply it once through
				// layoutChildren.
				mDeltaX -= (int) distanceX;

				if (parent != null) {
					// Stops a scrolling parent from taking over the gesture once this grid has
					// started moving.
					parent.requestDisallowInterceptTouchEvent(true);
				}

				reportScrollStateChanged(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
				requestLayout();

				return true;
			} else {
				return true;
			}
		}

		@Override
		public void layoutChildren() {
			// The pending delta is taken and zeroed before use so it is applied exactly once, even
			// when trackMotionScroll triggers more layouts.
			int deltaX = mDeltaX;
			mDeltaX = 0;
			trackMotionScroll(deltaX);
		}

		private void addAndMeasureChild(final View child, final int layoutMode) {
			ViewGroup.LayoutParams params = child.getLayoutParams();

			if (params == null) {
				params = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
			}

			// The final true adds the child without asking for another layout pass, since the view
			// is mid-layout.
			addViewInLayout(child,
					layoutMode == LAYOUT_MODE_ABOVE ? 0 : -1, params, true);

			// Row height is getHeight()/N minus one and a half spacings; for height 600, N=3 and
			// spacing 10 this gives 200-10-5=185.
			int integralHeight = (getHeight() / mNumDimensions - mVerticalSpacing - (mVerticalSpacing / 2));
			int heightSpec = getChildMeasureSpec(MeasureSpec.makeMeasureSpec(
					integralHeight, MeasureSpec.EXACTLY), 0, params.height);
			// Width is exact only for a positive layout width; otherwise it is UNSPECIFIED, so the
			// item picks its own width.
			int widthSpec = (params.width > 0 ? MeasureSpec.makeMeasureSpec(
					params.width, MeasureSpec.EXACTLY) : MeasureSpec
					.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

			child.measure(widthSpec, heightSpec);
		}

		/**
		 * Moving toward later items is allowed until the final adapter item is shown and its row
		 * end sits at or inside width minus spacing. Moving toward earlier items is blocked only
		 * when item 0 sits exactly at the start spacing.
		 */
		private boolean isScrollable(boolean toLeft) {
			if (mAdapter == null || mAdapter.getCount() == 0) {
				return false;
			}

			if (toLeft) {
				View bottomChild = null;
				View lastChild = null;

				for (int j = 0; j < mNumDimensions; j++) {
					if (mDisplayedView.get(j).size() > 0) {
						View child = mDisplayedView.get(j).get(
								mDisplayedView.get(j).size() - 1);

						// Keeps the lane tail that reaches farthest right; it replaces lastChild
						// below when it extends past the final item's view.
						if (bottomChild == null
								|| bottomChild.getRight() < child.getRight()) {
							bottomChild = child;
						}
					}

					if (mLastItemPosition[j] == mAdapter.getCount() - 1
							&& mDisplayedView.get(j).size() > 0) {
						lastChild = mDisplayedView.get(j).get(
								mDisplayedView.get(j).size() - 1);
					}
				}

				if (bottomChild != null && lastChild != null
						&& bottomChild.getRight() > lastChild.getRight()) {
					lastChild = bottomChild;
				}

				// With width 1000 and spacing 10, movement stays allowed while that end view's
				// right edge is past 990, or while the final item is not shown at all.
				return (lastChild == null || lastChild.getRight() > getWidth()
						- mHorizontalSpacing);
			} else {
				if (mFirstItemPosition[0] == 0
						&& mDisplayedView.get(0).size() > 0) {
					View topChild = mDisplayedView.get(0).get(0);

					if (topChild.getLeft() == mHorizontalSpacing) {
						return false;
					}
				}

				return true;
			}
		}

		/**
		 * Clamps the delta so item 0 cannot pass the start spacing and the farthest end cannot
		 * pass width minus spacing. It then recycles views leaving the screen, shifts every child,
		 * and refills each lane, lining lanes up on item 0 when it is shown.
		 */
		private void trackMotionScroll(int deltaPixels) {
			boolean correctTooHigh = false;

			if (mDisplayedView.get(0).size() > 0
					&& mFirstItemPosition[0] == 0) {
				View topmostChild = mDisplayedView.get(0).get(0);
				int neededPixels = topmostChild.getLeft() + deltaPixels;

				// With spacing 10, item 0 at left 4 and a delta of +20, needed is 24, so the delta
				// becomes 20-14=6 and item 0 lands exactly at 10.
				if (neededPixels >= mHorizontalSpacing) {
					deltaPixels -= neededPixels - mHorizontalSpacing;
					correctTooHigh = true;
					endFling();
				}
			}

			if (!correctTooHigh) {
				View bottomChild = null;
				View lastChild = null;

				for (int j = 0; j < mNumDimensions; j++) {
					if (mDisplayedView.get(j).size() > 0) {
						View child = mDisplayedView.get(j).get(
								mDisplayedView.get(j).size() - 1);

						if (bottomChild == null
								|| bottomChild.getRight() < child.getRight()) {
							bottomChild = child;
						}
					}

					if (mLastItemPosition[j] == mAdapter.getCount() - 1
							&& mDisplayedView.get(j).size() > 0) {
						lastChild = mDisplayedView.get(j).get(
								mDisplayedView.get(j).size() - 1);
					}
				}

				if (bottomChild != null && lastChild != null
						&& bottomChild.getRight() > lastChild.getRight()) {
					lastChild = bottomChild;
				}

				// With width 1000, spacing 10, end view right at 1005 and a delta of -30, the sum
				// 975 is below 990, so 15 is added and the delta becomes -15, putting the edge at
				// 990.
				if (lastChild != null
						&& lastChild.getRight() + deltaPixels < getWidth()
								- mHorizontalSpacing) {
					deltaPixels += getWidth()
							- mHorizontalSpacing
							- (lastChild.getRight() + deltaPixels);
					endFling();
				}
			}

			// Recycling tests each view's position with the delta added, so it runs before the
			// offset is actually applied.
			for (int j = 0; j < mNumDimensions; j++) {
				trackMotionScrollInColumn(j, deltaPixels);
			}

			offsetChildrenLeftAndRight(deltaPixels);

			// Once the very first item is shown, the other columns are aligned
			// on it
			boolean weWentTooLow = false;
			int topOffset = 0;

			for (int j = 0; j < mNumDimensions; j++) {
				// Counted before this lane is refilled, so a lane emptied by recycling or by the
				// alignment step gets a fresh fill from a start offset.
				int countInColumn = mDisplayedView.get(j).size();
				int offsetHorizontalCountColumn = mHorizontalSpacing;

				if (weWentTooLow) {
					if (countInColumn > 0) {
						// A lane scrolled past its own first item cannot line up with item 0, so
						// all its views are recycled and it restarts at position j, at item 0's
						// left.
						if (mFirstItemPosition[j] != j) {

							for (int i = 0; i < countInColumn; i++) {
								View view = mDisplayedView.get(j).get(i);
								removeViewInLayout(view);
								mCachedItemViews.addLast(view);
							}

							mDisplayedView.get(j).clear();
							mFirstItemPosition[j] = j;
							mLastItemPosition[j] = -1;
							offsetHorizontalCountColumn = topOffset;
						} else {
							View view = mDisplayedView.get(j).get(0);

							// A lane already at its first item is shifted as a block so its first
							// view starts where item 0 starts.
							if (topOffset != view.getLeft()) {
								offsetChildrenLeftAndRightInColumn(j, topOffset
										- view.getLeft());
							}
						}
					} else {
						offsetHorizontalCountColumn = topOffset;
					}
				}

				if (countInColumn == 0) {
					// Under mForceSync, layoutChildren set last to first minus N, so keeping it
					// here makes the refill resume at the lane's old first item.
					if (!mForceSync) {
						mLastItemPosition[j] = -1;
					}
					fillListDownInColumn(j, offsetHorizontalCountColumn);
				} else {
					// Lays out the lane's views again and adds items at both ends as space allows.
					fillListInColumn(j);
				}

				// Only lane 0 can set the alignment, so the check takes effect from lane 1 onward.
				if (mFirstItemPosition[0] == 0
						&& mDisplayedView.get(0).size() > 0) {
					View v = mDisplayedView.get(0).get(0);
					weWentTooLow = true;
					topOffset = v.getLeft();
				}
			}

			// Cleared after a single pass so only the layout right after onChanged keeps the old
			// lane positions.
			mForceSync = false;
			invokeOnScrollListener();
		}

		/**
		 * Drops head views whose right edge would be below 0 after the delta, which moves first
		 * forward by N each time. It then drops tail views whose left would be past the width,
		 * moving last back by N with a floor of -1. Each pass keeps at least one view in the lane.
		 */
		private void trackMotionScrollInColumn(int column, int deltaPixels) {
			View child;

			int childs = mDisplayedView.get(column).size();

			// No head recycling while the lane shows the final adapter item.
			if (mLastItemPosition[column] != mAdapter.getCount() - 1
					&& childs > 1) {
				child = mDisplayedView.get(column).get(0);

				while (child != null && child.getRight() + deltaPixels < 0) {

					removeViewInLayout(child);
					childs--;
					mCachedItemViews.addLast(child);
					mFirstItemPosition[column] += mNumDimensions;
					mDisplayedView.get(column).removeFirst();

					if (childs > 1) {
						child = mDisplayedView.get(column).get(0);
					} else {
						child = null;
					}
				}
			}

			// Skipped when first is 0, which only lane 0 can reach, since lane j never starts
			// below j.
			if (mFirstItemPosition[column] != 0 && childs > 1) {
				child = mDisplayedView.get(column).get(childs - 1);

				while (child != null
						&& child.getLeft() + deltaPixels > getWidth()) {

					removeViewInLayout(child);
					childs--;
					mCachedItemViews.addLast(child);
					mLastItemPosition[column] -= mNumDimensions;

					if (mLastItemPosition[column] < 0) {
						mLastItemPosition[column] = -1;
					}

					mDisplayedView.get(column).removeLast();

					if (childs > 1) {
						child = mDisplayedView.get(column).get(childs - 1);
					} else {
						child = null;
					}
				}
			}
		}

		private void fillListInColumn(int column) {
			// The spacing argument matters only for an empty lane; a lane that already has views
			// starts from its first view's current left.
			fillListDownInColumn(column, mHorizontalSpacing);
			fillListUpInColumn(column);
		}

		/**
		 * Lays the lane's current views back to back from the first view's left with one spacing
		 * between them, measuring again only views that asked for layout. It then adds later items
		 * while the next left is still inside the width.
		 */
		private void fillListDownInColumn(int column, int columnLeft) {

			boolean rightUpdated = false;

			int columnViewCount;
			int columnChildLeft = columnLeft;
			int columnChildTop;
			int columnChildBottom;

			View columnChild;
			ViewGroup.LayoutParams params;

			int integralHeight;
			int widthSpec;
			int heightSpec;

			int previousChildWidth;

			// Same row height as addAndMeasureChild; for height 600, N=3 and spacing 10 the rows
			// span 10..195, 205..390 and 400..585.
			int childHeight = getHeight() / mNumDimensions
					- (mVerticalSpacing + (mVerticalSpacing / 2));

			columnChildTop = column * childHeight + (column + 1) * mVerticalSpacing;
			columnChildBottom = columnChildTop + childHeight;

			columnViewCount = mDisplayedView.get(column).size();

			for (int i = 0; i < columnViewCount; i++) {
				columnChild = mDisplayedView.get(column).get(i);

				if (columnChild.isLayoutRequested()) {
					params = columnChild.getLayoutParams();

					if (params == null) {
						params = new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
					}

					integralHeight = (getHeight()
							/ mNumDimensions - mVerticalSpacing - (mVerticalSpacing / 2));
					heightSpec = getChildMeasureSpec(MeasureSpec.makeMeasureSpec(
							integralHeight, MeasureSpec.EXACTLY), 0,
							params.height);
					widthSpec = (params.width > 0 ? MeasureSpec.makeMeasureSpec(
							params.width, MeasureSpec.EXACTLY) : MeasureSpec
							.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

					columnChild.measure(widthSpec, heightSpec);
				} else {
					cleanupLayoutState(columnChild);
				}

				previousChildWidth = columnChild.getMeasuredWidth();

				if (!rightUpdated) {
					rightUpdated = true;
					columnChildLeft = columnChild.getLeft();
				}

				// Views are repacked from the first view's left, so a view whose width changed
				// pushes the ones after it.
				columnChild.layout(columnChildLeft, columnChildTop,
						columnChildLeft + previousChildWidth, columnChildBottom);

				columnChildLeft += mHorizontalSpacing + previousChildWidth;

			}

			while (columnChildLeft < getWidth()
					&& mLastItemPosition[column] < mAdapter.getCount() - 1) {
				if (mLastItemPosition[column] == -1) {
					// A lane index at or past the count has no items at all; for example 2 items
					// with N=3 leave lane 2 empty.
					if (column >= mAdapter.getCount()) {
						return;
					}

					mLastItemPosition[column] = column;
				} else if (mLastItemPosition[column] + mNumDimensions >= mAdapter
						.getCount()) {
					return;
				} else {
					mLastItemPosition[column] += mNumDimensions;
				}

				columnChild = mAdapter
						.getView(mLastItemPosition[column], getCachedView(),
								FlexGridView.this);
				addAndMeasureChild(columnChild, LAYOUT_MODE_BELOW);
				previousChildWidth = columnChild.getMeasuredWidth();

				columnChild.layout(columnChildLeft, columnChildTop,
						columnChildLeft + previousChildWidth, columnChildBottom);

				columnChildLeft += mHorizontalSpacing + previousChildWidth;
				mDisplayedView.get(column).addLast(columnChild);
			}
		}

		/**
		 * Needs at least one view in the lane. It adds earlier items before the first view while
		 * its left edge, minus spacing, is above 0; with N=3, lane 1 and first 7 it adds 4 and
		 * then 1, and stops because 1-3 is below 1.
		 */
		private void fillListUpInColumn(int column) {
			int columnChildLeft = mDisplayedView.get(column).get(0).getLeft()
					- mHorizontalSpacing;

			int columnChildTop;
			int columnChildBottom;

			View columnChild;

			int currentChildWidth;

			int childHeight = getHeight() / mNumDimensions
					- (mVerticalSpacing + (mVerticalSpacing / 2));

			columnChildTop = column * childHeight + (column + 1) * mVerticalSpacing;
			columnChildBottom = columnChildTop + childHeight;

			while ((columnChildLeft > 0 && mFirstItemPosition[column] > 0)
					&& mFirstItemPosition[column] - mNumDimensions >= column
					&& mFirstItemPosition[column] - mNumDimensions < mAdapter
							.getCount()) {
				mFirstItemPosition[column] -= mNumDimensions;

				columnChild = mAdapter
						.getView(mFirstItemPosition[column], getCachedView(),
								FlexGridView.this);
				addAndMeasureChild(columnChild, LAYOUT_MODE_ABOVE);
				currentChildWidth = columnChild.getMeasuredWidth();
				// Each new view ends one spacing before the view it is placed in front of.
				columnChildLeft -= currentChildWidth;
				columnChild.layout(columnChildLeft, columnChildTop,
						columnChildLeft + currentChildWidth, columnChildBottom);

				columnChildLeft -= mHorizontalSpacing;
				mDisplayedView.get(column).addFirst(columnChild);
			}
		}
	}

	/**
	 * Runs the same lane algorithm along y: lanes are columns of equal width and each item keeps
	 * its own measured height.
	 */
	private class VerticalLayoutHandler extends LayoutHandler implements
			Runnable {
		private Scroller mScroller = null;
		private int mLastFling = 0;
		/**
		 * Pending vertical drag; positive values move content down, toward earlier items.
		 */
		private int mDeltaY;

		public VerticalLayoutHandler() {
			mLayoutDirection = LayoutHandler.LAYOUT_DIRECTION_VERTICAL;
			mScroller = new Scroller(getContext());
		}

		@Override
		public void startWithVelocity(int initialVelocity) {
			endFling();

			reportScrollStateChanged(OnScrollListener.SCROLL_STATE_FLING);

			// Only differences between successive getCurrY values move the content, so the start
			// value does not shift the items.
			mLastFling = initialVelocity < 0 ? Integer.MAX_VALUE : 0;
			mScroller.fling(0, mLastFling, 0, initialVelocity, 0, 0,
					-Integer.MAX_VALUE, Integer.MAX_VALUE);
			post(this);
		}

		@Override
		public void endFling() {
			if (this.isRunning()) {
				reportScrollStateChanged(OnScrollListener.SCROLL_STATE_IDLE);
				removeCallbacks(this);
				mScroller.forceFinished(true);
			}
		}

		@Override
		public boolean isRunning() {
			return !mScroller.isFinished();
		}

		@Override
		public void run() {
			boolean more = mScroller.computeScrollOffset();
			// Scroller y this step; trackMotionScroll gets the change since the previous step.
			final int currentValue = mScroller.getCurrY();

			trackMotionScroll(currentValue - mLastFling);

			mLastFling = currentValue;

			invalidate();

			if (!more) {
				mScroller.forceFinished(true);
				reportScrollStateChanged(OnScrollListener.SCROLL_STATE_IDLE);
			} else {
				post(this);
			}
		}

		@Override
		public void reset() {
			mDeltaY = 0;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// Negative velocity moves content up, toward later items; the gesture is consumed even
			// when no fling starts.
			boolean toTop = ((int) velocityY) < 0;

			if (isScrollable(toTop)) {
				startWithVelocity((int) velocityY);
			}

			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			ViewParent parent = getParent();
			// distanceY is the previous minus the current y, so content moves by -distanceY, and a
			// negative result heads toward later items.
			boolean toTop = ((int) -distanceY) < 0;

			if (isScrollable(toTop)) {
				mDeltaY -= (int) distanceY;

				if (parent != null) {
					parent.requestDisallowInterceptTouchEvent(true);
				}

				reportScrollStateChanged(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
				requestLayout();

				return true;
			} else {
				return true;
			}
		}

		@Override
		public void layoutChildren() {
			// Taken and zeroed before use so a drag step is applied exactly once.
			int deltaY = mDeltaY;
			mDeltaY = 0;
			trackMotionScroll(deltaY);
		}

		private void addAndMeasureChild(final View child, final int layoutMode) {
			ViewGroup.LayoutParams params = child.getLayoutParams();

			if (params == null) {
				params = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
			}

			addViewInLayout(child,
					layoutMode == LAYOUT_MODE_ABOVE ? 0 : -1, params, true);

			// Column width is getWidth()/N minus one and a half spacings; width 900, N=3 and
			// spacing 12 gives 300-12-6=282.
			int integralWidth = (getWidth() / mNumDimensions
					- mHorizontalSpacing - (mHorizontalSpacing / 2));
			int widthSpec = getChildMeasureSpec(MeasureSpec.makeMeasureSpec(
					integralWidth, MeasureSpec.EXACTLY), 0, params.width);
			// Height is exact only for a positive layout height; otherwise the item measures its
			// own height.
			int heightSpec = (params.height > 0 ? MeasureSpec.makeMeasureSpec(
					params.height, MeasureSpec.EXACTLY) : MeasureSpec
					.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

			child.measure(widthSpec, heightSpec);
		}

		private boolean isScrollable(boolean toTop) {
			if (mAdapter == null || mAdapter.getCount() == 0) {
				return false;
			}

			if (toTop) {
				View bottomChild = null;
				View lastChild = null;

				for (int j = 0; j < mNumDimensions; j++) {
					if (mDisplayedView.get(j).size() > 0) {
						View child = mDisplayedView.get(j).get(
								mDisplayedView.get(j).size() - 1);

						if (bottomChild == null
								|| bottomChild.getBottom() < child.getBottom()) {
							bottomChild = child;
						}
					}

					if (mLastItemPosition[j] == mAdapter.getCount() - 1
							&& mDisplayedView.get(j).size() > 0) {
						lastChild = mDisplayedView.get(j).get(
								mDisplayedView.get(j).size() - 1);
					}
				}

				if (bottomChild != null && lastChild != null
						&& bottomChild.getBottom() > lastChild.getBottom()) {
					lastChild = bottomChild;
				}

				// With height 1200 and spacing 10, scrolling toward later items stays allowed
				// while the farthest tail's bottom is below 1190, or until the final item is
				// shown.
				return (lastChild == null || lastChild.getBottom() > getHeight()
						- mVerticalSpacing);
			} else {
				if (mFirstItemPosition[0] == 0
						&& mDisplayedView.get(0).size() > 0) {
					View topChild = mDisplayedView.get(0).get(0);

					// Blocked only when item 0 is shown and its top equals the spacing exactly.
					if (topChild.getTop() == mVerticalSpacing) {
						return false;
					}
				}

				return true;
			}
		}

		private void trackMotionScroll(int deltaPixels) {
			boolean correctTooHigh = false;

			if (mDisplayedView.get(0).size() > 0
					&& mFirstItemPosition[0] == 0) {
				View topmostChild = mDisplayedView.get(0).get(0);
				int neededPixels = topmostChild.getTop() + deltaPixels;

				// With spacing 10, item 0 top at 4 and a delta of +20, the delta becomes 6 so item
				// 0 stops at 10.
				if (neededPixels >= mVerticalSpacing) {
					deltaPixels -= neededPixels - mVerticalSpacing;
					correctTooHigh = true;
					endFling();
				}
			}

			if (!correctTooHigh) {
				View bottomChild = null;
				View lastChild = null;

				for (int j = 0; j < mNumDimensions; j++) {
					if (mDisplayedView.get(j).size() > 0) {
						View child = mDisplayedView.get(j).get(
								mDisplayedView.get(j).size() - 1);

						if (bottomChild == null
								|| bottomChild.getBottom() < child.getBottom()) {
							bottomChild = child;
						}
					}

					if (mLastItemPosition[j] == mAdapter.getCount() - 1
							&& mDisplayedView.get(j).size() > 0) {
						lastChild = mDisplayedView.get(j).get(
								mDisplayedView.get(j).size() - 1);
					}
				}

				if (bottomChild != null && lastChild != null
						&& bottomChild.getBottom() > lastChild.getBottom()) {
					lastChild = bottomChild;
				}

				// With height 1200, spacing 10, bottom 1205 and a delta of -30, the delta becomes
				// -15 so the bottom stops at 1190.
				if (lastChild != null
						&& lastChild.getBottom() + deltaPixels < getHeight()
								- mVerticalSpacing) {
					deltaPixels += getHeight()
							- mVerticalSpacing
							- (lastChild.getBottom() + deltaPixels);
					endFling();
				}
			}

			// Each lane recycles using the delta first, and the shared offset follows.
			for (int j = 0; j < mNumDimensions; j++) {
				trackMotionScrollInColumn(j, deltaPixels);
			}

			offsetChildrenTopAndBottom_2(deltaPixels);

			// Once the very first item is shown, the other columns are aligned
			// on it
			boolean weWentTooLow = false;
			int topOffset = 0;

			for (int j = 0; j < mNumDimensions; j++) {
				int countInColumn = mDisplayedView.get(j).size();
				int offsetVerticalCountColumn = mVerticalSpacing;

				if (weWentTooLow) {
					if (countInColumn > 0) {
						// A column scrolled past its first item is recycled and restarted at
						// position j from item 0's top.
						if (mFirstItemPosition[j] != j) {

							for (int i = 0; i < countInColumn; i++) {
								View view = mDisplayedView.get(j).get(i);
								removeViewInLayout(view);
								mCachedItemViews.addLast(view);
							}

							mDisplayedView.get(j).clear();
							mFirstItemPosition[j] = j;
							mLastItemPosition[j] = -1;
							offsetVerticalCountColumn = topOffset;
						} else {
							View view = mDisplayedView.get(j).get(0);

							// A column at its first item is shifted so its first view's top
							// matches item 0's.
							if (topOffset != view.getTop()) {
								offsetChildrenTopAndBottomInColumn(j, topOffset
										- view.getTop());
							}
						}
					} else {
						offsetVerticalCountColumn = topOffset;
					}
				}

				if (countInColumn == 0) {
					// Under mForceSync the last position set by layoutChildren is kept, so the
					// refill resumes at the old first item.
					if (!mForceSync) {
						mLastItemPosition[j] = -1;
					}
					fillListDownInColumn(j, offsetVerticalCountColumn);
				} else {
					fillListInColumn(j);
				}

				if (mFirstItemPosition[0] == 0
						&& mDisplayedView.get(0).size() > 0) {
					View v = mDisplayedView.get(0).get(0);
					weWentTooLow = true;
					topOffset = v.getTop();
				}
			}

			mForceSync = false;
			invokeOnScrollListener();
		}

		/**
		 * Recycles column views whose bottom would go above 0 or whose top would go below the
		 * height after the delta, always keeping at least one view.
		 */
		private void trackMotionScrollInColumn(int column, int deltaPixels) {
			View child;

			int childs = mDisplayedView.get(column).size();

			if (mLastItemPosition[column] != mAdapter.getCount() - 1
					&& childs > 1) {
				child = mDisplayedView.get(column).get(0);

				while (child != null && child.getBottom() + deltaPixels < 0) {

					removeViewInLayout(child);
					childs--;
					mCachedItemViews.addLast(child);
					mFirstItemPosition[column] += mNumDimensions;
					mDisplayedView.get(column).removeFirst();

					if (childs > 1) {
						child = mDisplayedView.get(column).get(0);
					} else {
						child = null;
					}
				}
			}

			// Only lane 0 can have first position 0, so only it can skip tail recycling.
			if (mFirstItemPosition[column] != 0 && childs > 1) {
				child = mDisplayedView.get(column).get(childs - 1);

				while (child != null
						&& child.getTop() + deltaPixels > getHeight()) {

					removeViewInLayout(child);
					childs--;
					mCachedItemViews.addLast(child);
					mLastItemPosition[column] -= mNumDimensions;

					if (mLastItemPosition[column] < 0) {
						mLastItemPosition[column] = -1;
					}

					mDisplayedView.get(column).removeLast();

					if (childs > 1) {
						child = mDisplayedView.get(column).get(childs - 1);
					} else {
						child = null;
					}
				}
			}
		}

		private void fillListInColumn(int column) {
			fillListDownInColumn(column, mVerticalSpacing);
			fillListUpInColumn(column);
		}

		/**
		 * Column lefts are j*childWidth+(j+1)*spacing; with width 900, N=3 and spacing 12 the
		 * columns span 12..294, 306..588 and 600..882.
		 */
		private void fillListDownInColumn(int column, int columnTop) {

			boolean bottomUpdated = false;

			int columnViewCount;
			int columnChildTop = columnTop;
			int columnChildLeft;
			int columnChildRight;

			View columnChild;
			ViewGroup.LayoutParams params;

			int integralWidth;
			int widthSpec;
			int heightSpec;

			int previousChildHeight;

			int childWidth = getWidth() / mNumDimensions
					- (mHorizontalSpacing + (mHorizontalSpacing / 2));

			columnChildLeft = column * childWidth + (column + 1) * mHorizontalSpacing;
			columnChildRight = columnChildLeft + childWidth;

			columnViewCount = mDisplayedView.get(column).size();

			for (int i = 0; i < columnViewCount; i++) {
				columnChild = mDisplayedView.get(column).get(i);

				if (columnChild.isLayoutRequested()) {
					params = columnChild.getLayoutParams();

					if (params == null) {
						params = new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
					}

					integralWidth = (getWidth()
							/ mNumDimensions - mHorizontalSpacing - (mHorizontalSpacing / 2));
					widthSpec = getChildMeasureSpec(MeasureSpec.makeMeasureSpec(
							integralWidth, MeasureSpec.EXACTLY), 0,
							params.width);
					heightSpec = (params.height > 0 ? MeasureSpec.makeMeasureSpec(
							params.height, MeasureSpec.EXACTLY) : MeasureSpec
							.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

					columnChild.measure(widthSpec, heightSpec);
				} else {
					cleanupLayoutState(columnChild);
				}

				previousChildHeight = columnChild.getMeasuredHeight();

				if (!bottomUpdated) {
					bottomUpdated = true;
					// Existing views are restacked from the first view's current top, one spacing
					// apart.
					columnChildTop = columnChild.getTop();
				}

				columnChild.layout(columnChildLeft, columnChildTop,
						columnChildRight, columnChildTop + previousChildHeight);

				columnChildTop += mVerticalSpacing + previousChildHeight;

			}

			// New views are added while the next top is above the view's height and the lane still
			// has later positions.
			while (columnChildTop < getHeight()
					&& mLastItemPosition[column] < mAdapter.getCount() - 1) {
				if (mLastItemPosition[column] == -1) {
					if (column >= mAdapter.getCount()) {
						return;
					}

					mLastItemPosition[column] = column;
				} else if (mLastItemPosition[column] + mNumDimensions >= mAdapter
						.getCount()) {
					return;
				} else {
					mLastItemPosition[column] += mNumDimensions;
				}

				columnChild = mAdapter
						.getView(mLastItemPosition[column], getCachedView(),
								FlexGridView.this);
				addAndMeasureChild(columnChild, LAYOUT_MODE_BELOW);
				previousChildHeight = columnChild.getMeasuredHeight();

				columnChild.layout(columnChildLeft, columnChildTop,
						columnChildRight, columnChildTop + previousChildHeight);

				columnChildTop += mVerticalSpacing + previousChildHeight;
				mDisplayedView.get(column).addLast(columnChild);
			}
		}

		/**
		 * Needs a non-empty column. It adds earlier items above the first view while there is room
		 * above 0 and first minus N is still at least the lane index.
		 */
		private void fillListUpInColumn(int column) {
			int columnChildTop = mDisplayedView.get(column).get(0).getTop()
					- mVerticalSpacing;

			int columnChildLeft;
			int columnChildRight;

			View columnChild;

			int currentChildHeight;

			int childWidth = getWidth() / mNumDimensions
					- (mHorizontalSpacing + (mHorizontalSpacing / 2));

			columnChildLeft = column * childWidth + (column + 1) * mHorizontalSpacing;
			columnChildRight = columnChildLeft + childWidth;

			while ((columnChildTop > 0 && mFirstItemPosition[column] > 0)
					&& mFirstItemPosition[column] - mNumDimensions >= column
					&& mFirstItemPosition[column] - mNumDimensions < mAdapter
							.getCount()) {
				mFirstItemPosition[column] -= mNumDimensions;

				columnChild = mAdapter
						.getView(mFirstItemPosition[column], getCachedView(),
								FlexGridView.this);
				addAndMeasureChild(columnChild, LAYOUT_MODE_ABOVE);
				currentChildHeight = columnChild.getMeasuredHeight();
				columnChildTop -= currentChildHeight;
				columnChild.layout(columnChildLeft, columnChildTop,
						columnChildRight, columnChildTop + currentChildHeight);

				// The next earlier item ends one spacing above the view just added.
				columnChildTop -= mVerticalSpacing;
				mDisplayedView.get(column).addFirst(columnChild);
			}
		}
	}

	/**
	 * Receives state changes from reportScrollStateChanged, and onScroll after every
	 * trackMotionScroll, reset or listener change, with arrays indexed by lane.
	 */
	public interface OnScrollListener {
		public static final int SCROLL_STATE_IDLE = 0;
		public static final int SCROLL_STATE_TOUCH_SCROLL = 1;
		public static final int SCROLL_STATE_FLING = 2;

		public void onScrollStateChanged(FlexGridView view, int scrollState);

		public void onScroll(FlexGridView view, int numColumn,
				int[] firstVisibleItem, int[] lastVisibleItem, int totalItemCount);
	}

	/**
	 * Parcel layout is the lane count followed by three arrays, and each array must have exactly
	 * that many entries, because the reader allocates that size before reading into it.
	 */
	static class SavedState extends BaseSavedState {
		int[] viewsTop;
		int column;
		long[] firstIds;
		int[] positions;

		SavedState(Parcelable superState) {
			super(superState);
		}

		private SavedState(Parcel in) {
			super(in);
			// Reading follows writeToParcel's order exactly; changing either side alone breaks
			// unparceling.
			column = in.readInt();
			firstIds = new long[column];
			in.readLongArray(firstIds);
			viewsTop = new int[column];
			in.readIntArray(viewsTop);
			positions = new int[column];
			in.readIntArray(positions);

		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(column);
			out.writeLongArray(firstIds);
			out.writeIntArray(viewsTop);
			out.writeIntArray(positions);
		}

		@Override
		public String toString() {
			return "FlexGridView.SavedState{"
					+ Integer.toHexString(System.identityHashCode(this))
					+ " firstIds=" + firstIds + " viewsTop=" + viewsTop
					+ " positions=" + positions + "}";
		}

		/**
		 * Required by Parcelable so the framework can rebuild the state from a parcel.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}
