/*
 * Lays out every item of a ListAdapter left to right, shifted by a horizontal scroll offset, and
 * scrolls it by touch and fling. Touches reach a GestureDetector whose callbacks on this class
 * change xPosition_ and request a layout. A fling is driven by FlingRunnable, which reposts itself
 * each frame while its Scroller runs. Each layout pass removes all children and rebuilds the
 * visible ones from the adapter, reusing off-screen views for later positions. A data change sets
 * a flag that the next onLayout reads to rebuild the scroll objects while keeping the offset; an
 * invalidation resets the offset as well.
 */
package com.torlario.apps.android.torlario.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import com.torlario.apps.android.torlario.R;

import java.util.LinkedList;
import java.util.Queue;

@SuppressWarnings({"UnusedDeclaration"}) public class HorizontalListView extends AdapterView<ListAdapter> implements GestureDetector.OnGestureListener {
    // Called with each child as it is removed from or detached with this view.
    private AbsListView.RecyclerListener recyclerListener_ = null;

    private FlingRunnable flingRunnable_ = null;
    private GestureDetector gestureDetector_ = null;

    // Pixel gap placed between two neighbouring items, never after the last one.
    private int spacing_ = 0;
    private int heightMeasureSpec_ = 0;

    private int firstPosition_ = 0;

    // Scroll offset in pixels; layoutChildren clamps it to the range 0 to maxXPosition_ once that
    // is known.
    private int xPosition_ = 0;
    // -1 means the total content width is not measured yet.
    private int maxXPosition_ = -1;

    private ListAdapter adapter_ = null;
    private HorizontalListViewDataSetObserver dataSetObserver_ = new HorizontalListViewDataSetObserver();
    // Set by the data set observer and cleared by the next onLayout.
    private boolean dataSetChanged_ = false;

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.horizontalScrollViewStyle);
    }

    public HorizontalListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        int spacing;

        // Spacing is read in pixels and defaults to 0 when the attribute is absent.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.HorizontalListView);
        spacing = typedArray.getDimensionPixelOffset(R.styleable.HorizontalListView_spacing, 0);
        typedArray.recycle();

        // Must run here because dispatchTouchEvent and the gesture callbacks use the detector and
        // fling runnable without null checks.
        initScrollView();
        setSpacing(spacing);
    }

    public void setRecyclerListener(AbsListView.RecyclerListener listener) {
        recyclerListener_ = listener;
    }

    public void setSpacing(int spacing) {
        spacing_ = spacing;
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter_;
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The old adapter must no longer trigger layouts of this view once replaced.
        if(adapter_!=null)
            adapter_.unregisterDataSetObserver(dataSetObserver_);

        adapter_ = adapter;

        resetList();

        if(adapter_!=null)
            adapter_.registerDataSetObserver(dataSetObserver_);

        requestLayout();
    }

    @Override
    public void setSelection(int i) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        heightMeasureSpec_ = heightMeasureSpec;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Creates a new runnable and detector and resets maxXPosition_ to -1 so the content width
        // is measured again, but restores the offset; for example an offset of 300 stays 300 and
        // is clamped in layoutChildren if the content shrank.
        if(dataSetChanged_) {
            int xPositionSave = xPosition_;

            // Removes pending frames of the old runnable before it is replaced, or it would keep
            // reposting itself.
            flingRunnable_.stop();
            initScrollView();
            xPosition_ = xPositionSave;

            dataSetChanged_ = false;
        }

        layoutChildren();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Children are not removed here; the listener only learns that each one is leaving.
        View view;
        int count = getChildCount();
        for(int i=0; i<count; i++) {
            view = getChildAt(i);
            if(recyclerListener_!=null)
                recyclerListener_.onMovedToScrapHeap(view);
        }
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        // The gesture detector sees every event even when a child handled it, so dragging over a
        // child still scrolls.
        boolean handled = super.dispatchTouchEvent(motionEvent);
        handled |= gestureDetector_.onTouchEvent(motionEvent);
        return handled;
    }

    public boolean onDown(MotionEvent motionEvent) {
        // Stops a fling when the finger lands; returning true keeps the detector receiving the
        // rest of the gesture.
        flingRunnable_.stop();
        return true;
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Velocity is negated because a leftward swipe has negative velocity but must increase the
        // offset.
        flingRunnable_.startWithVelocity((int)velocityX);
        requestLayout();
        return true;
    }

    public void onLongPress(MotionEvent motionEvent) {
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        ViewParent parent = getParent();
        xPosition_ += (int)distanceX;

        // Keeps the parent, such as a pager, from taking over the rest of this horizontal drag.
        if(parent!=null)
            parent.requestDisallowInterceptTouchEvent(true);

        requestLayout();

        return true;
    }

    public void onShowPress(MotionEvent motionEvent) {
    }

    public boolean onSingleTapUp(MotionEvent motionEvent) {
        return false;
    }

    private void resetList() {
        View view;
        int count = getChildCount();
        for(int i=0; i<count; i++) {
            view = getChildAt(i);
            if(recyclerListener_!=null)
                recyclerListener_.onMovedToScrapHeap(view);
        }
        // Removes children without requesting another layout.
        removeAllViewsInLayout();
        dataSetChanged_ = false;
        firstPosition_ = 0;

        invalidate();
    }

    private void initScrollView() {
        flingRunnable_ = new FlingRunnable();

        gestureDetector_ = new GestureDetector(getContext(), this);
        xPosition_ = 0;
        maxXPosition_ = -1;
    }

    private void layoutChildren() {
        View view;
        Queue<View> viewPool = new LinkedList<View>();

        int usedWidth = 0;
        int width = getWidth();
        int count;

        int viewWidth;
        int viewHeight;

        int minX;
        int maxX;

        invalidate();

        if(adapter_!=null) {
            // Clamp the scroll position to the scrollable range
            if(xPosition_<0) {
                flingRunnable_.stop();
                xPosition_ = 0;
            } else if(maxXPosition_!=-1 && xPosition_>=maxXPosition_) {
                flingRunnable_.stop();
                xPosition_ = maxXPosition_;
            }

            // Every pass drops all children and rebuilds them, so a child view never survives
            // between layouts.
            int childCount = getChildCount();
            for(int i=0; i<childCount; i++) {
                view = getChildAt(i);
                if(recyclerListener_!=null)
                    recyclerListener_.onMovedToScrapHeap(view);
            }

            removeAllViewsInLayout();

            count = adapter_.getCount();
            // For example, with offset 150, items 100 wide and spacing 10, item 0 spans -150 to
            // -50 and is recycled while item 1 spans -40 to 60 and is kept.
            usedWidth = -xPosition_;

            for(int i=0; i<count; i++) {
                // poll returns null when the pool is empty, so the adapter creates a new view;
                // otherwise it reuses a recycled one.
                view = adapter_.getView(i, viewPool.poll(), this);

                addChildView(view);

                viewWidth = view.getMeasuredWidth();
                viewHeight = view.getMeasuredHeight();

                minX = usedWidth;
                maxX = usedWidth + viewWidth;

                // Keep only the views that are at least partially visible,
                // the others are recycled for the next positions
                if((minX>=0 && maxX<=width) || (maxX>=0 && maxX<=width) || (minX<=width && maxX>width)) {
                    view.layout(usedWidth, 0, usedWidth + viewWidth, viewHeight);
                } else {
                    viewPool.offer(view);
                    if(recyclerListener_!=null)
                        recyclerListener_.onMovedToScrapHeap(view);
                    removeViewInLayout(view);
                }

                usedWidth += viewWidth;

                // Total content width is the sum of item widths plus spacing times one less than
                // the item count.
                if(i+1<count)
                    usedWidth += spacing_;

                // An item starting past the right edge means no later item is visible, but the
                // loop only stops once the full width has been measured.
                if(minX>width && maxXPosition_!=-1) {
                    break;
                }
            }

            // The full content width is only known after the first complete pass
            if(maxXPosition_ == -1)
                maxXPosition_ = Math.max(0, xPosition_ + usedWidth - getWidth());
        } else
            resetList();
    }

    private void addChildView(View view) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

        if(layoutParams==null)
            layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

        // Adding during layout without requesting another layout avoids a layout loop.
        addViewInLayout(view, -1, layoutParams, true);

        // Each child is measured at most as large as this view.
        view.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
    }

    private class FlingRunnable implements Runnable {
        private Scroller scroller_ = null;

        public FlingRunnable() {
            scroller_ = new Scroller(getContext());
        }

        public boolean isRunning() {
            return scroller_.isFinished();
        }

        public void startWithVelocity(int velocity) {
            stop();
            // The upper bound is unlimited here; layoutChildren stops the fling when it reaches
            // maxXPosition_.
            scroller_.fling(xPosition_, 0, -velocity, 0, 0, Integer.MAX_VALUE, 0, 0);
            post(this);
        }

        public void stop() {
            // Only cancels the next posted frame; the scroller itself keeps its state.
            removeCallbacks(this);
        }

        @Override
        public void run() {
            // Each frame applies the scroller position and requests a layout, then reposts until
            // the scroller has no more movement.
            boolean more = scroller_.computeScrollOffset();
            xPosition_ = scroller_.getCurrX();
            requestLayout();
            if(!more)
                scroller_.forceFinished(true);
            else
                post(this);
        }
    }

    private class HorizontalListViewDataSetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            dataSetChanged_ = true;
            invalidate();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            flingRunnable_.stop();
            // Unlike onChanged, this resets the offset to 0 and the measured maximum to -1.
            initScrollView();
            View view;

            int count = getChildCount();
            for(int i=0; i<count; i++) {
                view = getChildAt(i);
                if(recyclerListener_!=null)
                    recyclerListener_.onMovedToScrapHeap(view);
            }
            removeAllViewsInLayout();
            invalidate();
            requestLayout();
        }
    }
}
