/*
 * Provides a grid view that tiles an optional bitmap behind its children, anchoring the tiles to
 * the top of the first visible child so the pattern moves with the scroll. The constructor decodes
 * the bitmap once and records its size; dispatchDraw paints the tiles and then lets the grid draw
 * its children over them. It also reads verticalSpacing and horizontalSpacing itself from the raw
 * layout attributes and returns those values from its spacing getters.
 */
package com.torlario.apps.android.torlario.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;

import com.torlario.apps.android.torlario.R;
import com.torlario.apps.android.torlario.utils.Logger;

/**
 * A simple GridView subclass that displays a given
 * background if any
 */
public class ExtendedGridView extends GridView {
    /**
     * Null when the attribute is absent or decoding fails, and in that case no tiles are drawn.
     */
    private Bitmap scrollableBackground_ = null;
    private int scrollableBackgroundWidth_ = 0;
    private int scrollableBackgroundHeight_ = 0;
    private int verticalSpacing_ = 0;
    private int horizontalSpacing_ = 0;

    public ExtendedGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ExtendedGridView);
        // -1 is the default that marks the attribute as missing.
        int resource = typedArray.getResourceId(R.styleable.ExtendedGridView_scrollableBackground, -1);

        if (resource != -1) {
            scrollableBackground_ = BitmapFactory.decodeResource(getResources(), resource);
            if (scrollableBackground_ != null) {
                scrollableBackgroundWidth_ = scrollableBackground_.getWidth();
                scrollableBackgroundHeight_ = scrollableBackground_.getHeight();
            }
        }

        typedArray.recycle();

        // Spacing is parsed from the raw strings because the getters below return these fields,
        // not the platform's values. A dimension resource reference is resolved through the
        // resources; any other value must end in "dip". For example, "8.0dip" gives 8, which is
        // 16 px at density 2.0. A fraction is dropped, so "4.5dip" gives 4.
        if (attrs != null) {
            int size = attrs.getAttributeCount();

            // Manually compute verticalSpacing and horizontalSpacing in pixels
            // from the raw attribute values

            Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);

            for (int i = 0; i < size; i++) {
                // Names are compared without a namespace, so any attribute called verticalSpacing
                // matches here.
                if (attrs.getAttributeName(i).equals("verticalSpacing")) {
                    String stringDimension = attrs.getAttributeValue(i);
                    // 0 means the value is a literal rather than a resource reference.
                    int resourceId = attrs.getAttributeResourceValue(i, 0);
                    if (resourceId != 0) {
                        verticalSpacing_ = getResources().getDimensionPixelOffset(resourceId);
                        continue;
                    }
                    // Keeps the text before the first character that is not a digit or minus sign,
                    // so "12dip" parses as 12.
                    int dimension = Integer.parseInt(stringDimension.split("[^0-9-]", 2)[0]);
                    verticalSpacing_ = (int)TypedValue.applyDimension(stringUnitToUnit(stringDimension), dimension, displayMetrics);
                }
                else if (attrs.getAttributeName(i).equals("horizontalSpacing")) {
                    String stringDimension = attrs.getAttributeValue(i);
                    int resourceId = attrs.getAttributeResourceValue(i, 0);
                    if (resourceId != 0) {
                        horizontalSpacing_ = getResources().getDimensionPixelOffset(resourceId);
                        continue;
                    }
                    int dimension = Integer.parseInt(stringDimension.split("[^0-9-]", 2)[0]);
                    horizontalSpacing_ = (int)TypedValue.applyDimension(stringUnitToUnit(stringDimension), dimension, displayMetrics);
                }
            }
        }
    }

    public ExtendedGridView(Context context) {
        this(context, null);
    }

    public ExtendedGridView(Context context, AttributeSet attrs) {
        // The platform grid style is used as the default style when none is given.
        this(context, attrs, android.R.attr.gridViewStyle);
    }

    /**
     * Maps a dimension string to a TypedValue unit constant. Only the dip suffix is recognised;
     * any other string is logged and gives -1.
     */
    private int stringUnitToUnit(String stringDimension) {
        int unit = -1;

        if (stringDimension.endsWith("dip")) {
            unit = TypedValue.COMPLEX_UNIT_DIP;
        } else {
            Logger.error("ExtendedGridView", "Unsupported dimension yet: '" + stringDimension + "'");
        }

        return unit;
    }

    @Override
    public int getVerticalSpacing() {
        // This is 0 when the layout did not set verticalSpacing.
        return verticalSpacing_;
    }

    @Override
    public int getHorizontalSpacing() {
        return horizontalSpacing_;
    }

    public void scrollToTop() {
        // Selecting the first item scrolls the grid back to its top.
        this.setSelection(0);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (scrollableBackground_ != null) {
            // The tiles start at the first visible child's top, or at 0 for an empty grid. For
            // example, with 100x100 tiles, a height of 250 and that child's top at -30, rows are
            // drawn at -30, 70 and 170, and 270 stops the loop.
            int offset = 0;
            int childCount = getChildCount();

            if (childCount > 0) {
                View child = getChildAt(0);
                offset = child.getTop();
            }

            int width = getWidth();
            int height = getHeight();

            // Draw background
            for (int i = 0; i < width; i += scrollableBackgroundWidth_) {
                for (int j = offset; j < height; j += scrollableBackgroundHeight_) {
                    canvas.drawBitmap(scrollableBackground_, i, j, null);
                }
            }
        }

        // The children are drawn after the tiles so they appear on top.
        super.dispatchDraw(canvas);
    }
}
