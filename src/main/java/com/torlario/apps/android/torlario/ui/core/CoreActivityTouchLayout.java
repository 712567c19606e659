/*
 * Lets the user drag the front panel (the child with id activity_front) sideways and then settles
 * it at one of three anchors. onInterceptTouchEvent watches a gesture that starts inside the panel
 * and claims it once horizontal travel passes the paging touch slop and exceeds vertical travel.
 * onTouchEvent then moves the panel on each MOVE through movePanel. On UP or CANCEL,
 * finalizePanelPosition picks an anchor and animates there with SmoothScrollRunnable on a Handler.
 * Both touch methods share the pointer and drag fields, and nothing happens until
 * setEnableTouch(true) and onFinishInflate have run.
 */
package com.torlario.apps.android.torlario.ui.core;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewConfigurationCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.torlario.apps.android.torlario.R;
import com.torlario.apps.android.torlario.ui.widget.ExAbsoluteLayout;

/**
 * Code du layout pour le "slide" de l'activité.<br/>
 * Touch, etc
 */
public class CoreActivityTouchLayout extends CoreActivityLayers {
	/**
	 * L'interface TouchLayoutListener, à implémenter si l'on veut être prévenu des événements touch
	 * 
	 * @see com.torlario.apps.android.torlario.ui.core.CoreActivityLayers
	 */
	public interface TouchLayoutListener {
		/**
		 * Appelé quand un nouvelle ancre est devenue active
		 * 
		 * @param anchor L'id de la nouvelle ancre active
		 */
		public void onAnchorChanged(int anchor);
		
		/**
		 * Appelé quand la droite de la page est visible
		 */
		public void onRightSideVisible();
		
		/**
		 * Appelé quand le gauche de la page est visible
		 */
		public void onLeftSideVisible();
	}
	
	/**
	 * The panel is moved by scrolling its content, so its left edge on screen is the negative of
	 * its scrollX.
	 */
	private CoreActivityLayout activityFront_ = null;
	
	/** True si l'on doit écouter les événements touch. */
	private boolean isTouchEnabled_ = false;

	/**
	 * Pointer steps that need a tracked pointer are skipped while activePointerId_ holds this
	 * value.
	 */
	private static final int INVALID_POINTER = -1;

	private float initialMotionX_;	
	private float lastMotionX_;
	private float lastMotionY_;

	/**
	 * Finger x minus the panel's left edge at ACTION_DOWN. For example, with scrollX -100 and a
	 * down at x 250 it is 150, so movePanel keeps the panel's left edge 150 px behind the finger.
	 */
	private int activityFrontDeltaX_;
	
	private int activePointerId_ = INVALID_POINTER;

	private boolean isBeingDragged_ = false;
	/**
	 * Set when vertical travel passed the slop first, so the rest of that gesture is left to the
	 * children.
	 */
	private boolean isUnableToDrag_ = false;
	private int touchSlop_;
	
	private TouchLayoutListener onTouchLayoutListener_ = null;
	/**
	 * Kept so that a new settle can stop an animation still running.
	 */
	private SmoothScrollRunnable smoothScroller_ = null;
	private Handler handler_ = new Handler();
	
	public CoreActivityTouchLayout(Context context) {
		this(context, null);
	}

	public CoreActivityTouchLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CoreActivityTouchLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		final ViewConfiguration configuration = ViewConfiguration.get(context);
		
		// The paging slop is in pixels scaled for the device, and it is the distance a finger must
		// travel before a drag starts.
		this.touchSlop_ = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);
	}
	
	
	/**
	 * Set A listener that will be called when the panel is scrolled
	 * @param listener
	 */
	public void setTouchLayoutListener(TouchLayoutListener listener) {
		// May be null, and every callback site checks for that.
		this.onTouchLayoutListener_ = listener;
	}

	protected void setEnableTouch(boolean enable) {
		this.isTouchEnabled_ = enable;
	}
	
	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		
		// The touch code depends on this lookup, so the layout needs a CoreActivityLayout child
		// with this id, or the cast fails.
		this.activityFront_ = (CoreActivityLayout)findViewById(R.id.activity_front);
	}
	
	@Override
	public final boolean onTouchEvent(MotionEvent ev) {
		boolean handled = false;
		
		if (this.isTouchEnabled_ == false) {
			return super.onTouchEvent(ev);
		}
		
		// Edge touches on ACTION_DOWN are not handled.
		if (ev.getAction() == MotionEvent.ACTION_DOWN && ev.getEdgeFlags() != 0) {
			// A down on a screen edge is refused, so the rest of that gesture is not delivered
			// here.
			return false;
		}

		// Masking strips the pointer index bits, so that pointer down and up events match their
		// cases.
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN: {
			final float x = ev.getX();
			final float y = ev.getY();
			
			// A down outside the panel leaves the drag state untouched, but the event is still
			// reported handled below.
			if (!isPointerInPanel((int)x, (int)y)) {
				break;
			}

			initialMotionX_ = lastMotionX_ = x;
			activePointerId_ = MotionEventCompat.getPointerId(ev, 0);
			activityFrontDeltaX_ = (int)x + this.activityFront_.getScrollX();

			break;
		}
		case MotionEvent.ACTION_MOVE: {
			// A drag can also begin here, when the gesture reached this layout without
			// onInterceptTouchEvent claiming it.
			if (!this.isBeingDragged_ && this.activePointerId_ != INVALID_POINTER) {
				final int pointerIndex = MotionEventCompat.findPointerIndex(ev, this.activePointerId_);				
				final float x = MotionEventCompat.getX(ev, pointerIndex);
				final float dx = x - this.lastMotionX_;
				
				final float xDiff = Math.abs(dx);
				final float yDiff = Math.abs(MotionEventCompat.getY(ev, pointerIndex) - this.lastMotionY_);
								
				// With a slop of 16, a move of dx 20 and dy 10 starts a drag, while dx 20 and dy
				// 25 does not.
				if (xDiff > this.touchSlop_ && xDiff > yDiff) {
					if (dx >= 0.0001f || dx < 0.0001f) {
						this.lastMotionX_ = x;
						this.isBeingDragged_ = true;
						// The panel stays disabled for the whole drag and is enabled again on UP
						// or CANCEL.
						this.activityFront_.setEnabled(false);
						setScrollingCacheEnabled(true);
					}
					else {
						this.initialMotionX_ = this.lastMotionX_ = x;
						this.activePointerId_ = INVALID_POINTER;
						this.isBeingDragged_ = false;
					}
				}
			}
			
			if (this.isBeingDragged_ == true) {
				final int pointerIndex = MotionEventCompat.findPointerIndex(ev, this.activePointerId_);
				final float x = MotionEventCompat.getX(ev, pointerIndex);
				final float y = MotionEventCompat.getY(ev, pointerIndex);
				
				this.lastMotionX_ = x;
				// Each move follows the active pointer, which may have switched to another finger.
				movePanel((int)x, (int)y);
			}
			break;
		}
		case MotionEvent.ACTION_UP:
			if (this.isBeingDragged_ != true) {
				break;
			}
			
			// The drag state is released before settling, and finalizePanelPosition reads the
			// panel's current scroll to choose where to go.
			setScrollingCacheEnabled(false);
			
			this.activePointerId_ = INVALID_POINTER;
			this.isBeingDragged_ = false;
			this.isUnableToDrag_ = false;
			this.activityFront_.setEnabled(true);
			
			finalizePanelPosition();
			break;

		// A cancelled drag still settles on an anchor rather than stopping halfway.
		case MotionEvent.ACTION_CANCEL:
			if (this.isBeingDragged_ != true) {
				break;
			}			

			setScrollingCacheEnabled(false);
			this.activePointerId_ = INVALID_POINTER;
			this.isBeingDragged_ = false;
			this.isUnableToDrag_ = false;
			this.activityFront_.setEnabled(true);
			
			finalizePanelPosition();
			break;

		case MotionEventCompat.ACTION_POINTER_DOWN: {
			final int index = MotionEventCompat.getActionIndex(ev);
			final float x = MotionEventCompat.getX(ev, index);
			
			lastMotionX_ = x;
			// The new finger becomes the active pointer, and lastMotionX_ moves with it so the
			// next delta does not jump.
			activePointerId_ = MotionEventCompat.getPointerId(ev, index);
			
			break;
		}
		case MotionEventCompat.ACTION_POINTER_UP:
			onSecondaryPointerUp(ev);
			// Re-reads x after onSecondaryPointerUp may have switched the active pointer.
			this.lastMotionX_ = MotionEventCompat.getX(ev, MotionEventCompat.findPointerIndex(ev, this.activePointerId_));
			break;
		}
		// Every event handled while touch is enabled is reported consumed, except refused edge
		// downs.
		handled = true;
		
		return handled;
	}
	
    /**
     * When the lifted pointer is the active one, control passes to the other of the first two
     * pointers: lifting index 0 picks index 1, and any other index picks 0.
     */
    private void onSecondaryPointerUp(MotionEvent ev) {
        final int pointerIndex = MotionEventCompat.getActionIndex(ev);
        final int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);
        
        if (pointerId == activePointerId_) {
            // This was our active pointer going up. Choose a new
            // active pointer and adjust accordingly.
            final int newPointerIndex = pointerIndex == 0? 1 : 0;
            lastMotionX_ = MotionEventCompat.getX(ev, newPointerIndex);
            activePointerId_ = MotionEventCompat.getPointerId(ev, newPointerIndex);
        }
    }
	
	/**
	 * Here we determinate if the panel should be dragged.<br/>
	 * The pointer should be inside the panel, and the user should drag the panel horizontally
	 */
	@Override
	public final boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean handled = false;
		
		if (this.isTouchEnabled_ == false) {
			return super.onInterceptTouchEvent(ev);
		}

		final int action = ev.getAction() & MotionEvent.ACTION_MASK;

		// Always take care of the touch gesture being complete.
		if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
			// Release the drag.
			setScrollingCacheEnabled(false);
			this.isBeingDragged_ = false;
			this.isUnableToDrag_ = false;
			this.activePointerId_ = INVALID_POINTER;
			return false;
		}
		
		// Answers from the flags already set, so a gesture already judged is not tested again.
		if (action != MotionEvent.ACTION_DOWN) {
			if (this.isBeingDragged_) {
				return true;
			}
			if (this.isUnableToDrag_) {
				return false;
			}
		}
		
		switch (action) {
		case MotionEvent.ACTION_MOVE: {
			final int activePointerId = this.activePointerId_;
			// No tracked pointer means the down fell outside the panel, so the moves are never
			// claimed.
			if (activePointerId == INVALID_POINTER) {
				break;
			}
			
			final int pointerIndex = MotionEventCompat.findPointerIndex(ev, activePointerId);
			final float x = MotionEventCompat.getX(ev, pointerIndex);
			final float dx = x - this.lastMotionX_;
			final float xDiff = Math.abs(dx);
			final float y = MotionEventCompat.getY(ev, pointerIndex);
			final float dy = y - this.lastMotionY_;

			final float yDiff = Math.abs(dy);

			// The same test as in onTouchEvent, and if vertical travel reaches the slop first, the
			// gesture is given up for good.
			if (xDiff > touchSlop_ && xDiff > yDiff) {
				if (dx >= 0.0001f || dx < 0.0001f) {
					setScrollingCacheEnabled(true);

					this.lastMotionX_ = x;
					this.isBeingDragged_ = true;
					this.activityFront_.setEnabled(false);
				}
			}
			else if (yDiff > touchSlop_) {
				isUnableToDrag_ = true;
			}
			
			break;
		}
		case MotionEvent.ACTION_DOWN: {
			final float x = ev.getX();
			final float y = ev.getY();

			if (!isPointerInPanel((int)x, (int)y)) {
				break;
			}

			initialMotionX_ = lastMotionX_ = x;
			// Only this line records the y start, so vertical travel in both methods is measured
			// from the down position.
			lastMotionY_ = y;
			activePointerId_ = MotionEventCompat.getPointerId(ev, 0);
			isBeingDragged_ = false;

			activityFrontDeltaX_ = (int)x + this.activityFront_.getScrollX();
			
			break;
		}
		
		case MotionEventCompat.ACTION_POINTER_UP:
			onSecondaryPointerUp(ev);
			
			break;
		}
		// Returning true hands the rest of the gesture to onTouchEvent, and Android sends CANCEL
		// to the child that had it.
		handled = this.isBeingDragged_;
		
		return handled;
	}
	
	
	/**
	 * Turns the drawing cache of each child on during motion and off once it ends.
	 */
	private void setScrollingCacheEnabled(boolean enabled) {
		final int size = this.getChildCount();
		
		for (int i = 0; i < size; ++i) {
			final View child = getChildAt(i);
			
			if (child != null) {
				child.setDrawingCacheEnabled(enabled);
			}
		}
	}

	private boolean isPointerInPanel(final int x, final int y) {
		final ExAbsoluteLayout.LayoutParams lp = (ExAbsoluteLayout.LayoutParams)this.activityFront_.getLayoutParams();
		final int leftPos = -this.activityFront_.getScrollX();
		
		// Bounds are exclusive. With scrollX -200 and width 480, x must lie strictly between 200
		// and 680.
		return (x > leftPos && x < leftPos + this.activityFront_.getWidth() && y > lp.y && y < lp.y + this.activityFront_.getHeight());
	}

	/**
	 * Moves the panel.
	 * @param x The x coordinate, in the panel coordinate system
	 */
	private void movePanel(int x, int y) {
		// deltaX is the wanted left edge of the panel. With width 480, action bar 48 and shadow
		// 10, the allowed range is -442 to 422.
		final int deltaX = x - this.activityFrontDeltaX_;
		final int minLeft = -this.getWidth() + this.getResources().getDimensionPixelOffset(R.dimen.actionbar_height) - this.getShadowWidth();
		final int maxRight = this.getWidth() - this.getResources().getDimensionPixelOffset(R.dimen.actionbar_height) - this.getShadowWidth();
		
		// A move past either limit is ignored rather than clamped, so the panel stays where it
		// last was.
		if (deltaX < minLeft || deltaX > maxRight) {
			return;
		}
		
		if (onTouchLayoutListener_ != null) {
			// Fires on every accepted move, not only when the visible side changes.
			if (deltaX < -this.getShadowWidth()) {
				onTouchLayoutListener_.onRightSideVisible();
			}
			else {
				onTouchLayoutListener_.onLeftSideVisible();
			}
		}

		activityFront_.scrollTo(-deltaX, 0);
	}
	
	/**
	 * Splits the width into thirds. With width 900, leftEdge is 300 and rightEdge is 600. From
	 * CENTER the panel goes right at 300 or more, left at -300 or less, and back to center
	 * otherwise. From LEFT it needs less than -600 to stay left and 600 or more to go right. From
	 * RIGHT it needs more than 600 to stay right and -300 or less to go left. Every other case
	 * returns to center, and the side targets leave one action bar height showing.
	 */
	private void finalizePanelPosition() {
		final ExAbsoluteLayout.LayoutParams lp = (ExAbsoluteLayout.LayoutParams)this.activityFront_.getLayoutParams();
		final int width = this.getWidth();
		final int leftEdge = width / 3;
		final int rightEdge = width * 2 / 3;		
		final int currentX = -this.activityFront_.getScrollX();
		int targetDeltaX = currentX;
		int targetAnchor = getFrontActivityAnchor();

		switch (getFrontActivityAnchor()) {
		case ANCHORED_CENTER:
			if (currentX >= leftEdge) {
				targetDeltaX = width - getResources().getDimensionPixelOffset(R.dimen.actionbar_height);
				targetAnchor = ANCHORED_RIGHT;
			}
			else if (currentX <= -leftEdge) {
				targetDeltaX = -width + getResources().getDimensionPixelOffset(R.dimen.actionbar_height);
				targetAnchor = ANCHORED_LEFT;
			}
			else {
				targetDeltaX = 0;
				targetAnchor = ANCHORED_CENTER;
			}
			break;
		case ANCHORED_LEFT:
			if (currentX < -rightEdge) {
				targetDeltaX = -width + getResources().getDimensionPixelOffset(R.dimen.actionbar_height);
				targetAnchor = ANCHORED_LEFT;
			}
			else if (currentX >= rightEdge) {
				targetDeltaX = width - getResources().getDimensionPixelOffset(R.dimen.actionbar_height);
				targetAnchor = ANCHORED_RIGHT;
			}
			else {
				targetDeltaX = 0;
				targetAnchor = ANCHORED_CENTER;
			}
			break;
		case ANCHORED_RIGHT:
			if (currentX > rightEdge) {
				targetDeltaX = width - getResources().getDimensionPixelOffset(R.dimen.actionbar_height);
				targetAnchor = ANCHORED_RIGHT;
			}
			else if (currentX <= -leftEdge) {
				targetDeltaX = -width + getResources().getDimensionPixelOffset(R.dimen.actionbar_height);
				targetAnchor = ANCHORED_LEFT;
			}
			else {
				targetDeltaX = 0;
				targetAnchor = ANCHORED_CENTER;
			}
			break;
		}

		// When the panel already sits on the target, no animation runs and no anchor callback is
		// sent.
		if (currentX != targetDeltaX) {
			// Stopping the old animation keeps two runnables from scrolling the panel at once.
			if (this.smoothScroller_ != null) {
				this.smoothScroller_.stop();
			}

			// Left positions are negated here because the animation works in scrollX values.
			this.smoothScroller_ = new SmoothScrollRunnable(this.handler_, -currentX, -targetDeltaX, targetAnchor);
			this.handler_.post(this.smoothScroller_);
		}
	}
	
	/**
	 * Stores the anchor and then tells the listener, and it is called from the animation's last
	 * frame.
	 */
	private void setActivityFrontAnchor(int anchor) {
		setFrontActivityAnchor(anchor);
		
		if (this.onTouchLayoutListener_ != null) {
			onTouchLayoutListener_.onAnchorChanged(anchor);
		}
	}
	
	/**
	 * Reposts itself every ANIMATION_FPS milliseconds and eases scrollX from the start to the
	 * target over ANIMATION_DURATION_MS.
	 */
	private final class SmoothScrollRunnable implements Runnable {
		static final int ANIMATION_DURATION_MS = 150;
		static final int ANIMATION_FPS = 16;
		
		private final Interpolator interpolator_;
		private final int scrollToX_;
		private final int scrollFromX_;
		private final Handler handler_;
		
		private boolean continueRunning_ = true;
		private long startTime_ = -1;
		/**
		 * The first run only records the start time, and the frames after it compute positions.
		 */
		private int currentX_ = -1;
		
		private int nextAnchor_;
		 
		public SmoothScrollRunnable(Handler handler, int fromX, int toX, int nextAnchor) {
			this.handler_ = handler;
			this.scrollFromX_ = fromX;
			this.scrollToX_ = toX;
			this.nextAnchor_ = nextAnchor;
			this.interpolator_ = new AccelerateDecelerateInterpolator();
		}

		@Override
		public void run() {
			/**
			 * Only set startTime_ if this is the first time we're starting,
			 * else actually calculate the X delta
			 */
			if (startTime_ == -1) {
				startTime_ = System.currentTimeMillis();
			}
			else {
				/**
				 * We do do all calculations in long to reduce software float
				 * calculations. We use 1000 as it gives us good accuracy and
				 * small rounding errors
				 */
				long normalizedTime = (1000 * (System.currentTimeMillis() - startTime_)) / ANIMATION_DURATION_MS;				
				// Clamped to the range 0 to 1000. For example, 75 ms elapsed gives 500, and the
				// interpolator maps 0.5 to 0.5, so a slide from 0 to -852 lands at -426.
				normalizedTime = Math.max(Math.min(normalizedTime, 1000), 0);

				final int deltaX = Math.round((scrollFromX_ - scrollToX_) * interpolator_.getInterpolation(normalizedTime / 1000f));
				this.currentX_ = scrollFromX_ - deltaX;
				CoreActivityTouchLayout.this.activityFront_.scrollTo(currentX_, 0);
			}

			// If we're not at the target X, keep going...
			if (continueRunning_ && scrollToX_ != currentX_) {
				handler_.postDelayed(this, ANIMATION_FPS);
			}
			else {
				// The anchor is applied only when the animation finishes, since stop removes the
				// pending post first.
				setActivityFrontAnchor(nextAnchor_);
			}
		}
		
		public void stop() {
			continueRunning_ = false;
			handler_.removeCallbacks(this);
		}
	}

}
