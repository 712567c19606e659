package com.torlario.apps.android.torlario.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.torlario.apps.android.torlario.R;

/**
 * A horizontal loading bar. The progress drawable fills the given share (0 to 100) of the width
 * from the left, over the view's background.
 */
public class ProgressBar extends View {
    private final Drawable progressDrawable_;
    private int progress_ = 0;

    public ProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (getBackground() == null) {
            setBackgroundResource(R.drawable.progressbar_phone_background);
        }
        progressDrawable_ = getResources().getDrawable(R.drawable.progressbar_phone_progress);
    }

    public void setProgress(int progress) {
        progress_ = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        progressDrawable_.setBounds(0, 0, getWidth() * progress_ / 100, getHeight());
        progressDrawable_.draw(canvas);
    }
}
