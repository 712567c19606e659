package com.torlario.apps.android.torlario.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.torlario.apps.android.torlario.R;

/**
 * ExtendedViewPager extends {@link ViewPager} in order to leave
 * the touch events to the stack list views shown in the stream.
 */
public class ExtendedViewPager extends ViewPager {
    /**
     * Constructs a new ExtendedViewPager.
     * @param context Context.
     */
    public ExtendedViewPager(Context context) {
        super(context);
    }

    /**
     * Constructs a new ExtendedViewPager.
     * @param context Context.
     * @param attrs Attributes.
     */
    public ExtendedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Container containing stack children views
        View streamRoot;
        // Container containing stacks
        ListView listView;
        // Current absciss in screen space
        int x;
        // Current ordinate in screen space
        int y;
        // Number of stacks in the list
        int count;

        // Retrieve (absciss, ordinate) from event in view space
        x = (int)event.getX();
        y = (int)event.getY();

        // Retrieve (absciss, ordinate) of view's upper-left corner
        // in screen space
        int[] xys = new int[2];
        // getX() and getY() are relative to this pager, but the stack lists report screen
        // positions, so the touch is moved into screen space before comparing. For example, a
        // pager at (0, 120) touched at (40, 30) gives (40, 150).
        getLocationOnScreen(xys);

        // Convert (absciss, ordinate) from view space to screen space
        x = xys[0] + x;
        y = xys[1] + y;

        // Retrieve the stack children container
        streamRoot = findViewById(R.id.stream_root);

        // Returning false below keeps the pager from taking the gesture, so horizontal drags that
        // start inside a stack list reach that list instead of turning the page.
        if(streamRoot != null && streamRoot.getVisibility() == View.VISIBLE) {
            // Retrieve the stack list view
            listView = (ListView)streamRoot.findViewById(android.R.id.list);

            if(listView != null && listView.getVisibility() == View.VISIBLE) {
                // Retrieve the number of stack
                count = listView.getCount();

                // Array containing (absciss, ordinate)
                int[] location = new int[2];

                // For each stack, get the stack layout which contains
                // the list view and check whether the touch lies within it
                View stackItem;
                View stackList;
                // count comes from the adapter, but getChildAt only returns attached rows, so
                // indices past the visible rows give null and are skipped.
                for(int i=0; i<count; i++) {
                    stackItem = listView.getChildAt(i);

                    if(stackItem != null) {
                        stackItem = stackItem.findViewById(R.id.item_stack);

                        if(stackItem != null) {
                            stackList = stackItem.findViewById(R.id.stack_listview);
                            if(stackList != null && stackList.getVisibility() == VISIBLE) {
                                // Retrieve (absciss, ordinate) of view's upper-left corner
                                // in screen space
                                stackList.getLocationOnScreen(location);
                                // Get the stack list width
                                int width = stackList.getWidth();
                                // Get the stack list height
                                int height = stackList.getHeight();
                                // Return false (do not intercept) if touch event site is within
                                // the stack list area
                                if(isPointInRect(x, y, location[0], location[1], width, height))
                                    return false;
                            }
                        }
                    }
                }
            }
        }

        // Otherwise, let the pager decide
        return super.onInterceptTouchEvent(event);
    }

    /**
     * Determines if touch event site is within the specified rectangle.
     *
     * @param px Point absciss in screen space.
     * @param py Point ordinate in screen space.
     * @param sx Rectangle absciss in screen space.
     * @param sy Rectangle ordinate in screen space.
     * @param w Rectangle width.
     * @param h Rectangle height.
     * @return True if point lies within the rectangle, false otherwise.
     */
    private boolean isPointInRect(int px, int py, int sx, int sy, int w, int h) {
        // All four edges are exclusive: a touch exactly on a border is outside, and a list with
        // zero width or height never matches.
        return (px>sx && px<sx+w && py>sy && py<sy+h);
    }
}
