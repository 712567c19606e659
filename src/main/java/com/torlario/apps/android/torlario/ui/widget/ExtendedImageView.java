package com.torlario.apps.android.torlario.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that zooms with a pinch or a double tap and pans while zoomed. It gets its touch
 * events through handleTouchEvent from its gallery. A scale of exactly 1 means not zoomed.
 */
public class ExtendedImageView extends ImageView {
    private static final float MAX_SCALE = 4.0f;
    private static final float DOUBLE_TAP_SCALE = 2.0f;
    /** A pinch that ends below this scale snaps back to 1. */
    private static final float SNAP_SCALE = 1.05f;

    private float scale_ = 1.0f;
    private final ScaleGestureDetector scaleDetector_;
    private final GestureDetector gestureDetector_;

    public ExtendedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        scaleDetector_ = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                setZoom(scale_ * detector.getScaleFactor(), getTranslationX(), getTranslationY());
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                if (scale_ < SNAP_SCALE) {
                    setZoom(1.0f, 0, 0);
                }
            }
        });

        gestureDetector_ = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                setZoom(scale_ > 1.0f ? 1.0f : DOUBLE_TAP_SCALE, 0, 0);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (scale_ > 1.0f) {
                    setZoom(scale_, getTranslationX() - distanceX, getTranslationY() - distanceY);
                }
                return true;
            }
        });
    }

    public boolean handleTouchEvent(MotionEvent event) {
        scaleDetector_.onTouchEvent(event);
        gestureDetector_.onTouchEvent(event);
        return true;
    }

    public float getCurrentScale() {
        return scale_;
    }

    /**
     * Scales around the view's centre and keeps the zoomed image covering the view.
     */
    private void setZoom(float scale, float translationX, float translationY) {
        scale_ = Math.max(1.0f, Math.min(MAX_SCALE, scale));

        final float maxX = (scale_ - 1.0f) * getWidth() / 2;
        final float maxY = (scale_ - 1.0f) * getHeight() / 2;

        setScaleX(scale_);
        setScaleY(scale_);
        setTranslationX(Math.max(-maxX, Math.min(maxX, translationX)));
        setTranslationY(Math.max(-maxY, Math.min(maxY, translationY)));
    }
}
