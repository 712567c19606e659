/*
 * Stand-in for the pull-to-refresh library's com.handmark.pulltorefresh.library.PullToRefreshBase,
 * written from this project's callers (ui/widget/PullToRefreshExtended*View and the fragments).
 */
package com.handmark.pulltorefresh.library;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A vertical container: a header (arrow, label, progress, last-update text) hidden above the
 * refreshable view. Pulling down while the view is at its top scrolls the header in; releasing
 * once the header is fully shown calls OnRefreshListener.onRefresh and keeps the header shown
 * until onRefreshComplete.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    /** Told the container's vertical scroll: 0 when the header is hidden, negative while shown. */
    public interface OnHeaderScrollListener {
        void onHeaderScrolled(int y);
    }

    private static final float FRICTION = 2.0f;
    private static final int SCROLL_DURATION = 200;

    private static final int STATE_RESET = 0;
    private static final int STATE_PULL = 1;
    private static final int STATE_RELEASE = 2;
    private static final int STATE_REFRESHING = 3;

    private T refreshableView_;
    private View header_;
    private TextView headerText_;
    private TextView lastUpdateText_;
    private View headerProgress_;
    private ImageView headerImage_;
    private int headerHeight_;
    private int touchSlop_;
    private float initialX_;
    private float initialY_;
    private boolean isBeingDragged_;
    private int state_;
    private boolean pullToRefreshEnabled_;
    private boolean disableScrollingWhileRefreshing_;
    private OnRefreshListener onRefreshListener_;
    private OnHeaderScrollListener onHeaderScrollListener_;
    private ValueAnimator scrollAnimator_;

    public PullToRefreshBase(Context context) {
        super(context);
        init(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** True when a pull down should bring in the header. */
    protected abstract boolean isReadyForPull();

    protected void addRefreshableView(Context context, T refreshableView) {
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
    }

    private void init(Context context, AttributeSet attrs) {
        setOrientation(VERTICAL);
        touchSlop_ = ViewConfiguration.get(context).getScaledTouchSlop();
        pullToRefreshEnabled_ = true;
        disableScrollingWhileRefreshing_ = true;

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PullToRefresh);
        int headerLayout = a.getResourceId(R.styleable.PullToRefresh_headerLayout, R.layout.pull_to_refresh_header);
        header_ = LayoutInflater.from(context).inflate(headerLayout, this, false);
        headerText_ = (TextView) header_.findViewById(R.id.pull_to_refresh_text);
        lastUpdateText_ = (TextView) header_.findViewById(R.id.pull_to_refresh_last_update);
        headerProgress_ = header_.findViewById(R.id.pull_to_refresh_progress);
        headerImage_ = (ImageView) header_.findViewById(R.id.pull_to_refresh_image);
        if (a.hasValue(R.styleable.PullToRefresh_headerBackground)) {
            header_.setBackground(a.getDrawable(R.styleable.PullToRefresh_headerBackground));
        }
        if (a.hasValue(R.styleable.PullToRefresh_headerTextColor)) {
            ColorStateList color = a.getColorStateList(R.styleable.PullToRefresh_headerTextColor);
            headerText_.setTextColor(color);
            lastUpdateText_.setTextColor(color);
        }
        if (a.hasValue(R.styleable.PullToRefresh_headerPullDownDrawable)) {
            headerImage_.setImageDrawable(a.getDrawable(R.styleable.PullToRefresh_headerPullDownDrawable));
        }
        // This stub adds only a top header for pulling down; the real library can also add a
        // bottom footer for pulling up, depending on its mode.
        addView(header_, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        refreshableView_ = createRefreshableView(context, attrs);
        if (a.hasValue(R.styleable.PullToRefresh_adapterViewBackground)) {
            refreshableView_.setBackground(a.getDrawable(R.styleable.PullToRefresh_adapterViewBackground));
        }
        addRefreshableView(context, refreshableView_);
        a.recycle();

        setLastUpdateText(null);
        setState(STATE_RESET);
        header_.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        hideHeader(header_.getMeasuredHeight());
    }

    /** A negative top padding puts the header just above the visible area. */
    private void hideHeader(int headerHeight) {
        headerHeight_ = headerHeight;
        setPadding(getPaddingLeft(), -headerHeight_, getPaddingRight(), getPaddingBottom());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The header's height changes when the last-update line is shown or hidden.
        if (header_.getHeight() != headerHeight_) {
            hideHeader(header_.getHeight());
        }
    }

    public final T getRefreshableView() {
        return refreshableView_;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        onRefreshListener_ = listener;
    }

    public void setOnHeaderScrollListener(OnHeaderScrollListener listener) {
        onHeaderScrollListener_ = listener;
    }

    public void setDisableScrollingWhileRefreshing(boolean disable) {
        disableScrollingWhileRefreshing_ = disable;
    }

    /** Turning it off also hides the header. */
    public void setPullToRefreshEnabled(boolean enable) {
        pullToRefreshEnabled_ = enable;
        if (!enable) {
            onRefreshComplete();
        }
    }

    /** Shows the text under the label; null hides the line. */
    public void setLastUpdateText(String text) {
        lastUpdateText_.setText(text);
        lastUpdateText_.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    public void onRefreshComplete() {
        isBeingDragged_ = false;
        if (state_ != STATE_RESET) {
            setState(STATE_RESET);
        }
        smoothScrollTo(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!pullToRefreshEnabled_) {
            return false;
        }
        if (state_ == STATE_REFRESHING) {
            return disableScrollingWhileRefreshing_;
        }
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            initialX_ = event.getX();
            initialY_ = event.getY();
            isBeingDragged_ = false;
            break;
        case MotionEvent.ACTION_MOVE:
            checkStartDrag(event);
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            isBeingDragged_ = false;
            break;
        }
        return isBeingDragged_;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!pullToRefreshEnabled_) {
            return false;
        }
        if (state_ == STATE_REFRESHING) {
            return disableScrollingWhileRefreshing_;
        }
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            // Reached only when no child took the touch, e.g. over the header or an empty list.
            if (!isReadyForPull()) {
                return false;
            }
            initialX_ = event.getX();
            initialY_ = event.getY();
            return true;
        case MotionEvent.ACTION_MOVE:
            checkStartDrag(event);
            if (isBeingDragged_) {
                pullTo(event.getY());
            }
            return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (isBeingDragged_) {
                isBeingDragged_ = false;
                if (state_ == STATE_RELEASE) {
                    startRefreshing();
                } else {
                    onRefreshComplete();
                }
            }
            return true;
        }
        return false;
    }

    /** A drag starts on a mainly downward move past the touch slop while the view is at its top. */
    private void checkStartDrag(MotionEvent event) {
        float dy = event.getY() - initialY_;
        if (!isBeingDragged_ && dy > touchSlop_ && dy > Math.abs(event.getX() - initialX_) && isReadyForPull()) {
            isBeingDragged_ = true;
        }
    }

    private void pullTo(float y) {
        int scroll = Math.round(Math.min(initialY_ - y, 0) / FRICTION);
        if (scrollAnimator_ != null) {
            scrollAnimator_.cancel();
        }
        scrollTo(0, scroll);
        if (scroll == 0) {
            setState(STATE_RESET);
        } else {
            setState(-scroll >= headerHeight_ ? STATE_RELEASE : STATE_PULL);
        }
    }

    private void startRefreshing() {
        setState(STATE_REFRESHING);
        smoothScrollTo(-headerHeight_);
        if (onRefreshListener_ != null) {
            onRefreshListener_.onRefresh();
        }
    }

    private void setState(int state) {
        state_ = state;
        switch (state) {
        case STATE_RELEASE:
            headerText_.setText(R.string.pull_to_refresh_release_label);
            headerImage_.setRotation(180);
            break;
        case STATE_REFRESHING:
            headerText_.setText(R.string.pull_to_refresh_refreshing_label);
            break;
        default:
            headerText_.setText(R.string.pull_to_refresh_pull_label);
            headerImage_.setRotation(0);
            break;
        }
        headerImage_.setVisibility(state == STATE_REFRESHING ? View.INVISIBLE : View.VISIBLE);
        headerProgress_.setVisibility(state == STATE_REFRESHING ? View.VISIBLE : View.GONE);
    }

    private void smoothScrollTo(int y) {
        if (scrollAnimator_ != null) {
            scrollAnimator_.cancel();
        }
        if (getScrollY() == y) {
            return;
        }
        scrollAnimator_ = ValueAnimator.ofInt(getScrollY(), y);
        scrollAnimator_.setDuration(SCROLL_DURATION);
        scrollAnimator_.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                scrollTo(0, (Integer) animator.getAnimatedValue());
            }
        });
        scrollAnimator_.start();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onHeaderScrollListener_ != null) {
            onHeaderScrollListener_.onHeaderScrolled(t);
        }
    }
}
