/*
 * Lays children out at fixed pixel offsets inside the padding, or pins a child to the left or
 * right edge in place of its x. onMeasure sizes the group to the farthest right and bottom edges
 * of the visible children, and onLayout places each child from the same LayoutParams, so both
 * passes must treat pinned children alike. The nested LayoutParams carries x, y and the two pin
 * flags, read from XML or set in code.
 */
package com.torlario.apps.android.torlario.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.torlario.apps.android.torlario.R;

/**
 * Places each child at its (x, y) like AbsoluteLayout. A child whose params have alignParentLeft
 * or alignParentRight is pinned to that edge of the parent and its x is ignored.
 */
public class ExAbsoluteLayout extends ViewGroup {

    public ExAbsoluteLayout(Context context) {
        super(context);
    }

    public ExAbsoluteLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExAbsoluteLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Width counts a pinned child as starting at 0, since its real left depends on the final
     * width. For example, x=40 and width 100 give 140, plus 8+8 padding gives 156, which
     * resolveSize cuts to 150 under an AT_MOST 150 spec. GONE children take no space.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int count = getChildCount();
        int maxRight = 0;
        int maxBottom = 0;

        measureChildren(widthMeasureSpec, heightMeasureSpec);

        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);

            if (child.getVisibility() != GONE) {
                final LayoutParams lp = (LayoutParams) child.getLayoutParams();
                final int left = (lp.alignParentLeft || lp.alignParentRight) ? 0 : lp.x;

                maxRight = Math.max(maxRight, left + child.getMeasuredWidth());
                maxBottom = Math.max(maxBottom, lp.y + child.getMeasuredHeight());
            }
        }

        maxRight += getPaddingLeft() + getPaddingRight();
        maxBottom += getPaddingTop() + getPaddingBottom();
        maxRight = Math.max(maxRight, getSuggestedMinimumWidth());
        maxBottom = Math.max(maxBottom, getSuggestedMinimumHeight());

        setMeasuredDimension(resolveSize(maxRight, widthMeasureSpec), resolveSize(maxBottom, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int count = getChildCount();
        final int width = r - l;

        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);

            if (child.getVisibility() != GONE) {
                final LayoutParams lp = (LayoutParams) child.getLayoutParams();
                final int childWidth = child.getMeasuredWidth();
                int left;

                // alignParentLeft is checked first, so it wins when both flags are set. A
                // right-pinned child ends at the right padding: width 300, right padding 10 and a
                // child 80 wide give left 210.
                if (lp.alignParentLeft) {
                    left = getPaddingLeft();
                } else if (lp.alignParentRight) {
                    left = width - getPaddingRight() - childWidth;
                } else {
                    left = getPaddingLeft() + lp.x;
                }

                final int top = getPaddingTop() + lp.y;
                child.layout(left, top, left + childWidth, top + child.getMeasuredHeight());
            }
        }
    }

    /**
     * Params for children added without any: wrap_content at (0, 0), not pinned.
     */
    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    /**
     * Returning false for other params makes ViewGroup convert them through
     * generateLayoutParams(p), so the casts in onMeasure and onLayout hold.
     */
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public int x;
        public int y;
        public boolean alignParentLeft;
        public boolean alignParentRight;

        public LayoutParams(int width, int height, int x, int y) {
            super(width, height);
            this.x = x;
            this.y = y;
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);

            // Missing attributes give offset 0 and no pinning; the offsets are dimensions
            // converted to whole pixels.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExAbsoluteLayout);
            x = a.getDimensionPixelOffset(R.styleable.ExAbsoluteLayout_layout_x, 0);
            y = a.getDimensionPixelOffset(R.styleable.ExAbsoluteLayout_layout_y, 0);
            alignParentLeft = a.getBoolean(R.styleable.ExAbsoluteLayout_layout_alignParentLeft, false);
            alignParentRight = a.getBoolean(R.styleable.ExAbsoluteLayout_layout_alignParentRight, false);
            a.recycle();
        }

        /**
         * Copies only width and height; x, y and the pin flags start at 0 and false.
         */
        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }
}
