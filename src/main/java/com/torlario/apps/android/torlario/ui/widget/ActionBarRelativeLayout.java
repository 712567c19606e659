/*
 * Relays this layout's own animation start and end hooks to one optional listener, passing the
 * animation currently attached to the view, so a caller can watch any animation run on this layout
 * without holding the Animation object.
 */
package com.torlario.apps.android.torlario.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

public class ActionBarRelativeLayout extends RelativeLayout{
    private Animation.AnimationListener animationListener_ = null;

    public ActionBarRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ActionBarRelativeLayout(Context context) {
        this(context, null);
    }

    public ActionBarRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Only one listener is kept; a later call replaces it, and null stops the relaying.
     */
    public void setAnimationListener(Animation.AnimationListener animationListener) {
        animationListener_ = animationListener;
    }

    @Override
    protected void onAnimationStart() {
        super.onAnimationStart();
        if (animationListener_ != null) {
            animationListener_.onAnimationStart(this.getAnimation());
        }
    }

    @Override
    protected void onAnimationEnd() {
        // The base handler runs before the listener is told.
        super.onAnimationEnd();
        if (animationListener_ != null) {
            animationListener_.onAnimationEnd(this.getAnimation());
        }
    }
}
