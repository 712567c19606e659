/*
 * Provides a Gallery of zoomable images where touches go first to the selected page's
 * ExtendedImageView and the gallery scrolls only while that image sits at scale 1.0. A private
 * listener installed in the constructor tracks the selected image and position, then forwards
 * every selection event to the listener the caller sets. Flinging is turned off, so pages move
 * only by drag scrolling.
 */
package com.torlario.apps.android.torlario.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.Gallery;

import com.torlario.apps.android.torlario.R;

public class ExtendedGallery extends Gallery {
    private AdapterView.OnItemSelectedListener onItemSelectedListener_ = null;
    private ExtendedImageView selectedImage_ = null;
    private int currentPosition_ = -1;
    private int touchSlop_ = 0;
    private int maxFlingVelocity_ = 0;
    private int minFlingVelocity_ = 0;

    public ExtendedGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The private listener is installed on the base class here. The override below stores the
        // caller's listener instead of replacing this one, so selection tracking keeps working.
        super.setOnItemSelectedListener(new ItemSelectedListener());
        ViewConfiguration viewConfiguration = ViewConfiguration.get(getContext());
        touchSlop_ = viewConfiguration.getScaledTouchSlop();
        maxFlingVelocity_ = viewConfiguration.getScaledMaximumFlingVelocity();
        minFlingVelocity_ = viewConfiguration.getScaledMinimumFlingVelocity();
    }

    public ExtendedGallery(Context context) {
        this(context, null);
    }

    public ExtendedGallery(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener onItemSelectedListener) {
        onItemSelectedListener_ = onItemSelectedListener;
    }

    // Dirty hack to allow gallery swipe when images are not zoomed
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no selected image, every touch is swallowed and the gallery never scrolls.
        if (selectedImage_ != null) {
            if (selectedImage_.getVisibility() == View.VISIBLE) {
                selectedImage_.handleTouchEvent(event);
            }

            // Scrolling is allowed only at exactly 1.0, so any zoom, even slight, keeps the
            // gallery still while the image takes the gesture.
            if (selectedImage_.getCurrentScale() == 1.0f) {
                super.onTouchEvent(event);
            }
        }

        // Always reports the event as consumed, so the gallery keeps getting the rest of each
        // gesture.
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Skipping super means the Gallery's fling scroll never starts.
        return false;
    }

    private class ItemSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (view != null) {
                // The selected page must contain an ExtendedImageView with the fullscreen_image id
                // for touches to reach it.
                selectedImage_ = (ExtendedImageView)view.findViewById(R.id.fullscreen_image);
                currentPosition_ = position;
            } else {
                selectedImage_ = null;
                // A null view clears the tracked selection; -1 means nothing is selected.
                currentPosition_ = -1;
            }

            if (onItemSelectedListener_ != null) {
                onItemSelectedListener_.onItemSelected(parent, view, position, id);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            selectedImage_ = null;
            currentPosition_ = -1;

            if (onItemSelectedListener_ != null) {
                onItemSelectedListener_.onNothingSelected(parent);
            }
        }
    }
}
