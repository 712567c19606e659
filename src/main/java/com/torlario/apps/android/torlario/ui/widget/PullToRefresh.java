package com.torlario.apps.android.torlario.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlario.apps.android.torlario.R;

/**
 * PullToRefresh defines an headline for a refreshable list
 * which is concerned about refresh action, i.e notices, last update...
 */
public class PullToRefresh extends RelativeLayout {
    /**
     * Define idle state (Label: Pull to refresh).
     */
    public static final int STATE_PULL_TO_REFRESH = 0x00;
    /**
     * Define releasing user finger state (Label: Release to refresh).
     */
    public static final int STATE_RELEASE_TO_REFRESH = 0x01;
    /**
     * Define refreshing state (Label: Refreshing).
     */
    public static final int STATE_REFRESHING = 0x02;

    // Current state
    private int state_ = STATE_PULL_TO_REFRESH;

    // Rotate 0° animation
    private Animation rotate0_ = null;
    // Rotate 180° animation
    private Animation rotate180_ = null;

    // Notice TextView
    private TextView text_ = null;
    // Last Update TextView
    private TextView lastUpdate_ = null;
    // Spinner
    private View loading_ = null;
    // Arrow ImageView
    private ImageView arrow_ = null;

    /**
     * Constructs a new PullToRefresh with a context.
     * @param context Context.
     */
    public PullToRefresh(Context context) {
        this(context, null);
    }

    /**
     * Constructs a new PullToRefresh with a context and some attributes.
     * @param context Context.
     * @param attrs Attributes.
     */
    public PullToRefresh(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Constructs a new PullToRefresh with a context, a set of attributes
     * and a default style that should be applied.
     * @param context Context.
     * @param attrs Attributes.
     * @param defStyle Default style.
     */
    public PullToRefresh(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
    }

    /**
     * Set last update label text.
     * @param lastUpdate Label.
     */
    public void setLastUpdate(String lastUpdate) {
        // lastUpdate_ is only assigned in onFinishInflate, so this must be called after inflation.
        lastUpdate_.setText(lastUpdate);
    }

    /**
     * Switch state.
     * @param state New state.
     */
    public void switchState(int state) {
        // Repeating the current state returns early, so animations are not restarted on every move
        // event.
        if(state_==state)
            return;

        // The previous state is captured before it is overwritten, because the views to change
        // depend on both the old and the new state.
        boolean isOldPullToRefresh = (state_==PullToRefresh.STATE_PULL_TO_REFRESH),
                isOldReleaseToRefresh = (state_ == PullToRefresh.STATE_RELEASE_TO_REFRESH),
                isOldRefreshing = (state_ == PullToRefresh.STATE_REFRESHING);

        state_ = state;
        
        switch(state_) {
            // Switch state to pull to refresh
            case STATE_PULL_TO_REFRESH:
                text_.setText(R.string.pull_to_refresh);
                // The arrow was flipped by rotate180_ in the release state, so it is turned back.
                if(isOldReleaseToRefresh) {
                    arrow_.clearAnimation();
                    arrow_.startAnimation(rotate0_);
                } else if(isOldRefreshing) {
                    // Leaving refreshing hides the spinner and brings the arrow back in its
                    // unrotated position.
                    loading_.setVisibility(View.GONE);
                    arrow_.clearAnimation();
                    arrow_.startAnimation(rotate0_);
                    arrow_.setVisibility(View.VISIBLE);
                }
                break;
            // Switch state to release to refresh
            case STATE_RELEASE_TO_REFRESH:
                text_.setText(R.string.release_to_refresh);
                if(isOldPullToRefresh) {
                    arrow_.clearAnimation();
                    arrow_.startAnimation(rotate180_);
                }
                break;
            // Switch state to refreshing
            case STATE_REFRESHING:
                text_.setText(R.string.refreshing);
                // The arrow is swapped for the spinner only when coming from one of the two pull
                // states.
                if(isOldReleaseToRefresh || isOldPullToRefresh) {
                    arrow_.clearAnimation();
                    arrow_.setVisibility(View.GONE);
                    loading_.setVisibility(VISIBLE);
                }
                break;
            // An unrecognized value is still stored as the state, but no view is changed.
            default:
                break;
        }
    }

    /**
     * Retrieve current state.
     * @return Current state.
     */
    public int getState() {
        return state_;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // attachToRoot is true, so the inflated views become children of this layout and the
        // lookups below find them.
        LayoutInflater.from(getContext()).inflate(R.layout.pull_to_refresh, this, true);

        rotate0_ = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_0);
        rotate180_ = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_180);

        text_ = (TextView)findViewById(R.id.pull_to_refresh_notice);
        lastUpdate_ = (TextView)findViewById(R.id.pull_to_refresh_last_update);
        loading_ = findViewById(R.id.pull_to_refresh_loading);
        arrow_ = (ImageView)findViewById(R.id.pull_to_refresh_arrow);
    }
}
