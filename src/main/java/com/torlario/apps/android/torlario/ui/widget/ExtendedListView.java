package com.torlario.apps.android.torlario.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * A ListView that draws a pinned section header over its top. The header shows the section of
 * the first visible row and is pushed up when the next section reaches it. The work is done in
 * layout and drawing, so callers are free to replace the list's OnScrollListener.
 */
public class ExtendedListView extends ListView {
    private View sectionHeader_ = null;
    private int sectionHeaderAlpha_ = 255;
    private ExtendedListViewBaseAdapter extendedAdapter_ = null;
    /** Position the header text was last written for; -1 forces a rewrite. */
    private int sectionHeaderPosition_ = -1;

    public ExtendedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the view pinned at the top of the list, drawn with the given alpha (0 to 255).
     */
    public void setSectionHeader(View header, int alpha) {
        sectionHeader_ = header;
        sectionHeaderAlpha_ = alpha;
        sectionHeaderPosition_ = -1;
        invalidate();
    }

    public void setExtendedAdapter(ExtendedListViewBaseAdapter adapter) {
        extendedAdapter_ = adapter;
        sectionHeaderPosition_ = -1;
        setAdapter(adapter);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Rows or sizes may have changed, so the header is written and laid out again.
        sectionHeaderPosition_ = -1;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if (sectionHeader_ == null || extendedAdapter_ == null || getAdapter() == null) {
            return;
        }

        final ExtendedListViewBaseAdapter.AbstractBaseAdapter adapter = extendedAdapter_.getWrappedAdapter();
        final int firstVisible = getFirstVisiblePosition();
        final int position = firstVisible - getHeaderViewsCount();

        if (position < 0 || position >= adapter.getCount()) {
            return;
        }

        final int section = adapter.getSectionForPosition(position);

        if (section < 0) {
            return;
        }

        if (section != sectionHeaderPosition_) {
            // The text is written before the header is measured, so the header fits it. It is
            // written again after the layout, since adapters size the text background directly.
            adapter.updateSectionHeader(sectionHeader_, position);
            layoutSectionHeader();
            adapter.updateSectionHeader(sectionHeader_, position);
            sectionHeaderPosition_ = section;
        }

        final int headerHeight = sectionHeader_.getHeight();
        int offset = 0;
        final int nextSection = adapter.getNextSection(section);

        if (nextSection >= 0) {
            final View nextRow = getChildAt(nextSection + getHeaderViewsCount() - firstVisible);

            if (nextRow != null && nextRow.getTop() < headerHeight) {
                offset = nextRow.getTop() - headerHeight;
            }
        }

        final int saveCount = canvas.save();
        canvas.translate(0, offset);
        canvas.saveLayerAlpha(0, 0, sectionHeader_.getWidth(), headerHeight, sectionHeaderAlpha_);
        sectionHeader_.draw(canvas);
        canvas.restoreToCount(saveCount);
    }

    private void layoutSectionHeader() {
        final ViewGroup.LayoutParams lp = sectionHeader_.getLayoutParams();
        final int width = lp != null ? lp.width : ViewGroup.LayoutParams.MATCH_PARENT;
        final int height = lp != null ? lp.height : ViewGroup.LayoutParams.WRAP_CONTENT;

        // Measured as the list measures its rows, so a wrap_content header is as tall as its text.
        sectionHeader_.measure(
                getChildMeasureSpec(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), 0, width),
                height >= 0 ? MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
                        : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        sectionHeader_.layout(0, 0, sectionHeader_.getMeasuredWidth(), sectionHeader_.getMeasuredHeight());
    }
}
