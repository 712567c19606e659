/*
 * Lays out children as horizontal panels side by side, each sized by its weight, and lets the user
 * drag them left and right. Panels pushed past the left edge pile into a stack whose edges sit
 * STACK_WIDTH pixels apart, up to STACK_LEVEL deep. onInterceptTouchEvent takes over a gesture
 * once a horizontal move passes the touch slop. onTouchEvent then picks the touched child through
 * initDragging and moves it, and every other panel, through updateLayout. On release it starts a
 * ValueAnimator whose Animator listener keeps calling updateLayout until the decelerating fling
 * ends. Each child's measured width includes a shadow band of STACK_SHADOW_WIDTH on both sides,
 * and the getChild helpers strip it to get the visible bounds.
 */
package com.torlario.apps.android.torlario.ui.tablet;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.torlario.apps.android.torlario.R;

public class StackedScrollView extends ViewGroup {

	private static final String TAG = StackedScrollView.class.getSimpleName();

	/**
	 * Pixel offset of the first panel's visible left edge. Left positions subtract
	 * STACK_SHADOW_WIDTH so that the shadow band sits left of this edge.
	 */
	private static int MARGIN_LEFT = 10;

	/**
	 * How many preceding panels can show as offset edges in the left stack.
	 */
	private static int STACK_LEVEL = 3;

	/**
	 * Pixel gap between stacked panel edges. initScrollView replaces it from resources, and
	 * because the field is static, every instance writes the shared value.
	 */
	private static int STACK_WIDTH = 5;

	/**
	 * Width of the shadow band on each side of every child; initScrollView also loads it from
	 * resources.
	 */
	private static int STACK_SHADOW_WIDTH = 15;

	/**
	 * The touch slop used by the Scroller.
	 */
	private int touchSlop_ = 0;

	/**
	 * The minimum and maximum velocities.
	 */
	private int velocityMaximum_ = 0;
	private int velocityMinimum_ = 0;

	/**
	 * Gravity of the Scroller
	 */
	private float gravity_ = 0.0f;

	/**
	 * True if the scroller is being dragged
	 */
	private boolean isBeingDragged_  = false;

	/**
	 * Current touch pointer id
	 */
	private int activePointerId_ = -1;

	/**
	 * Last touch point, follows the move of the scroller. This variable is
	 * valid only when the scroller is being dragged.
	 */
	private float lastTouchPoint_ = 0;

	/**
	 * The moving view is the last touched one
	 */
	private int movingViewId_ = -1;

	/**
	 * The moving view is the last touched one
	 */
	private View movingView_ = null;

	/**
	 * Horizontal position of the touch point, relative to movingView_. It
	 * should be declared as class member to avoid init it each time the
	 * touch action is split into several event
	 */
	private int dx_ = 0;

	/**
	 * Vertical position of the touch point, relative to movingView_. It
	 * should be declared as class member to avoid init it each time the
	 * touch action is split into several event
	 */
	private int dy_ = 0;

	/**
	 * Animator created in order to move (decceleratly) the moving view
	 * follwoing the user touch event (up-> after a move)
	 */
	private ValueAnimator anim_ = null;

	/**
	 * Velocity tracchker to be notified from user touch events
	 */
	private VelocityTracker velocityTracker_ = null;

	/**
	 * When false, touch events are handled by the default ViewGroup
	 * behaviour and the views can't be dragged.
	 */
	private boolean isReactive_ = true;

	/**
	 * Every constructor ends in initScrollView, so the slop, velocity limit, gravity and stack
	 * sizes are set however the view is created.
	 */
	public StackedScrollView(Context context) {
		super(context);
		initScrollView();
	}

	public StackedScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initScrollView();
	}

	public StackedScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initScrollView();
	}

	/**
	 * When false, both touch methods defer to ViewGroup, so no drag or fling starts.
	 */
	public void setReactive(boolean isReactive) {
		isReactive_ = isReactive;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		boolean intercept = true;
		if (!isReactive_) {
			intercept = super.onInterceptTouchEvent(event);
		} else {
			int motionAction = event.getAction();
			// While a drag is running, moves are intercepted without checking again; every other
			// event goes through the switch, and the result follows isBeingDragged_.
			if ((motionAction != MotionEvent.ACTION_MOVE) || !isBeingDragged_) {
				switch (motionAction & MotionEvent.ACTION_MASK) {
		
				case MotionEvent.ACTION_DOWN:
				{
					final float x = event.getX();
					final float y = event.getY();
		
					// A new touch halts any running fling so the panel stops under the finger.
					if (anim_ != null && anim_.isRunning()) {
						anim_.cancel();
					}
					
					// A touch outside every child clears the state. A touch inside one records the
					// pointer and x, but dragging waits until the slop is passed.
					if (!isPointInChild((int)x, (int)y)) {
						isBeingDragged_ = false;
						movingView_ = null;
					} else {
						activePointerId_ = event.getPointerId(0);
						isBeingDragged_ = false;
						lastTouchPoint_ = x;
					}
					
					break;
				}
		
				case MotionEvent.ACTION_MOVE:
				{
					final int activePointerId = activePointerId_;
					if (activePointerId != -1) {
						// Start dragging once the move exceeds the touch slop
						final int pointerIndex = event.findPointerIndex(activePointerId);
						if (pointerIndex >= 0) {
							final float x = event.getX(pointerIndex);
		
							// Example: with touchSlop_ 16 and lastTouchPoint_ 100, a move to x 117
							// gives xDiff 17, starts dragging and takes the gesture from the
							// child.
							final int xDiff = (int) Math.abs(x - lastTouchPoint_);
							if (xDiff > touchSlop_) {
								isBeingDragged_ = true;
								lastTouchPoint_ = x;
							}
						}
					}
					break;
				}
		
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					isBeingDragged_ = false;
					activePointerId_ = -1;
					movingView_ = null;
					break;
		
				}
		
				// Returns true only while dragging, so taps and small moves still reach the
				// children.
				intercept = isBeingDragged_;
			}
		}

		return intercept;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean consumed;

		if (!isReactive_) {
			consumed = super.onTouchEvent(event);
		} else {
			// A down event flagged as touching a screen edge is refused.
			if (event.getAction() == MotionEvent.ACTION_DOWN
					&& event.getEdgeFlags() != 0) {
				consumed = false;
			} else {

				// The tracker is obtained once and reused; it is cleared after each gesture ends.
				if (velocityTracker_ == null) {
					velocityTracker_ = VelocityTracker.obtain();
				}
				velocityTracker_.addMovement(event);

				final int action = event.getAction();
				switch (action & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					// Remember where the motion event started
					initDragging(event);
					break;
				case MotionEvent.ACTION_MOVE:
					// initDragging selects the panel on the first move if none is held yet. The
					// panel's left edge then follows the finger minus dx_, so the grabbed point
					// stays under the finger.
					if (initDragging(event)) {
						updateLayout(movingView_,
								movingViewId_,
								(int) event.getX() - dx_);
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					if (isBeingDragged_ && movingView_ != null) {
						final VelocityTracker velocityTracker = velocityTracker_;
						// Units of 1000 give pixels per second, capped at velocityMaximum_.
						velocityTracker.computeCurrentVelocity(1000,
								velocityMaximum_);

						final int xVelocity = (int) velocityTracker
								.getXVelocity(activePointerId_);

						final int maxPosition = getMaximumChildIdPosition(movingViewId_);
						final int minPosition = getMinimumChildIdPosition(movingViewId_);
						final int startPosition = movingView_.getLeft();

						// Deceleration has the opposite sign to the velocity, so the fling slows
						// down. Duration is -1000·v/a ms and travel is v²/2a. Example: gravity_
						// 2000 and v 1000 give a of -2000, 500 ms, and finalPosition = start +
						// 250.
						float deceleration;
						if (xVelocity > 0) {
							deceleration = -gravity_;
						} else {
							deceleration = gravity_;
						}

						int duration = (int) (-1000.0f * xVelocity / deceleration);
						int finalPosition = startPosition
								- Math.round((xVelocity * xVelocity) / (2.0f * deceleration));

						// A fling past the panel's allowed range is cut off at the bound, and
						// computeDuration gives the time needed to reach that bound.
						if (finalPosition < minPosition) {
							finalPosition = minPosition;
							duration = computeDuration(startPosition, finalPosition, xVelocity, deceleration);
						} else if (finalPosition > maxPosition) {
							finalPosition = maxPosition;
							duration = computeDuration(startPosition, finalPosition, xVelocity, deceleration);
						}

						final int count = getChildCount();
						// When there are several panels and the last one was flung, its visible
						// right edge always ends flush with the view's right edge, whatever the
						// fling's direction.
						if (count > 1 && movingViewId_ == (count - 1)) {
							finalPosition = getMeasuredWidth() - getChildWidth(movingView_) - STACK_SHADOW_WIDTH;
							duration = computeDuration(startPosition, finalPosition, xVelocity, deceleration);
						}

						// Depending on the signs of velocity and deceleration, the computed
						// durations can be negative.
						duration = Math.abs(duration);

						// Stops the previous fling before replacing it, so two animators never
						// drive the panels together.
						if (anim_ != null && anim_.isRunning()) {
							anim_.cancel();
						}
						anim_ = ValueAnimator.ofInt(startPosition, finalPosition);
						anim_.setDuration(duration);
						anim_.addUpdateListener(new Animator(this,
								movingView_, movingViewId_));
						anim_.start();
					}
					// Runs for every up or cancel, even with no fling, so the next gesture starts
					// from a clean state.
					isBeingDragged_ = false;
					movingView_ = null;
					velocityTracker_.clear();
					break;
				}

				consumed = true;
			}
		}

		return consumed;
	}

	/**
	 * Returns the time in ms to reach finalPosition from a start velocity under constant
	 * deceleration, as the earlier root of final = start + v·t + a·t²/2. If the target can't be
	 * reached (negative discriminant), it returns 0. Example: v -1000, a 2000 and distance 100
	 * give sqrt(600000) ≈ 774.6, so (1000 - 774.6) / 2000 s ≈ 112 ms.
	 */
	private int computeDuration(int startPosition, int finalPosition, int velocity, float deceleration) {
		final int distance = startPosition - finalPosition;
		int duration;
		final float discriminant = (velocity * velocity) - (2.0f * deceleration * distance);
		if (discriminant >= 0) {
			float time = (float) Math.sqrt(discriminant);
			if (deceleration < 0) {
				time = -time;
			}
			duration = (int) ((1000 * (-velocity - time)) / deceleration);
		} else {
			duration = 0;
		}

		return duration;
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Only the last child is placed here; updateLayout positions every other panel relative to
		// it. A single child sits at the left margin. Otherwise the last panel's visible right
		// edge meets the view's right edge, since x + STACK_SHADOW_WIDTH + visible width =
		// measured width.
		final int count = getChildCount();
		if (count != 0) {
			final View lastView = getChildAt(count - 1);
			if (count == 1) {
				updateLayout(lastView,
						(count - 1),
						MARGIN_LEFT - STACK_SHADOW_WIDTH);
			} else {
				updateLayout(lastView,
						(count - 1),
						getMeasuredWidth() - getChildWidth(lastView) - STACK_SHADOW_WIDTH);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Each child gets weight × (width minus margin) plus a shadow band on both sides, and the
		// full height. Example: width 1010, weight 0.5 and shadow 15 give 500 + 30 = 530.
		int width = getMeasuredWidth() - MARGIN_LEFT;
		int height = getMeasuredHeight();

		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View view = getChildAt(i);
			LayoutParams lp = (LayoutParams) view.getLayoutParams();
			lp.width = (int) (width * lp.weight) + STACK_SHADOW_WIDTH * 2;
			lp.height = height;
			measureChildWithMargins(view,
					lp.width, 0,
					lp.height, 0);
		}
	}

	private void initScrollView() {
		final ViewConfiguration configuration = ViewConfiguration.get(getContext());
		touchSlop_ = configuration.getScaledTouchSlop();
		velocityMaximum_ = configuration.getScaledMaximumFlingVelocity();
		velocityMinimum_ = configuration.getScaledMinimumFlingVelocity();

		// Pixels per inch come from density against the 160 dpi baseline, so gravity_ is in pixels
		// per second squared, scaled by scroll friction.
		float ppi = getContext().getResources().getDisplayMetrics().density * 160.0f;
		// Earth gravity in inches per second squared
		gravity_ = 386.0878f
				* ppi
				* ViewConfiguration.getScrollFriction();

		STACK_WIDTH = this.getResources().getDimensionPixelSize(R.dimen.stack_width);
		STACK_SHADOW_WIDTH = this.getResources().getDimensionPixelSize(R.dimen.stack_shadow_width);
	}

	/**
	 * Visible bounds leave out the shadow band on each side of the child's measured box.
	 */
	private int getChildLeft(View view) {
		return view.getLeft() + STACK_SHADOW_WIDTH;
	}

	private int getChildTop(View view) {
		return view.getTop();
	}

	private int getChildWidth(View view) {
		return view.getMeasuredWidth() - STACK_SHADOW_WIDTH * 2;
	}

	private int getChildHeight(View view) {
		return view.getMeasuredHeight();
	}

	private int getChildRight(View view) {
		return getChildLeft(view) + getChildWidth(view);
	}

	private int getChildBottom(View view) {
		return getChildTop(view) + getChildHeight(view);
	}

	/**
	 * Scans from the last child to the first, so later panels, drawn on top, win where panels
	 * overlap. The comparisons are strict, so a point exactly on an edge misses. The scan stops
	 * early at a null child.
	 */
	private boolean isPointInChild(int x, int y) {
		boolean found = false;

		int count = getChildCount();
		if (count != 0) {
			for (int i = count - 1; i >= 0; i--) {
				View view = getChildAt(i);

				if (view == null) {
					break;
				}

				if (x > getChildLeft(view) && x < getChildRight(view)
						&& y > getChildTop(view) && y < getChildBottom(view)) {
					found = true;
					break;
				}
			}
		}

		return found;
	}

	/**
	 * Same scan order as isPointInChild, but it returns the hit child's index, or -1 on a miss.
	 */
	private int getChildFromPoint(int x, int y) {
		int result = -1;

		int count = getChildCount();
		if (count != 0) {
			for (int i = count - 1; i >= 0; i--) {
				View view = getChildAt(i);
				if (x > getChildLeft(view) && x < getChildRight(view)
						&& y > getChildTop(view) && y < getChildBottom(view)) {
					result = i;
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Returns true if a drag is already running with a held view, or starts one now. Starting
	 * records the pointer and x, picks the touched child and stores the finger's offset from its
	 * left and top. It returns false with no children or on a miss.
	 */
	private boolean initDragging(MotionEvent event) {
		boolean result = true;

		if (!isBeingDragged_ || movingView_ == null) {
			if (getChildCount() == 0) {
				isBeingDragged_ = false;
				movingView_ = null;
				result = false;
			} else {

				// The current point represent the last gesture point of the user
				lastTouchPoint_ = event.getX();
				activePointerId_ = event.getPointerId(0);

				// Retreive the touched child view id
				// NOTE: resulting id may be -1 if no children has been touched
				movingViewId_ = getChildFromPoint((int) event.getX(), (int) event.getY());
				if (movingViewId_ == -1) {
					result = false;
				} else {
					// Retreive the touched view from its id
					movingView_ = getChildAt(movingViewId_);
					if (movingView_ == null) {
						movingViewId_ = -1;
						result = false;
					} else {
						// Compute touch point/view gap. This value must not change during all move
						// operations as long as the moving view hasn't changed
						dx_ = (int) event.getX() - movingView_.getLeft();
						dy_ = (int) event.getY() - movingView_.getTop();
						isBeingDragged_ = true;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Keeps the view's top and measured size and moves only its left edge to x.
	 */
	private void moveView(int id, View view, int x) {
		view.layout(x,
				view.getTop(),
				x + view.getMeasuredWidth(), view.getTop() + view.getMeasuredHeight());
	}

	/**
	 * Leftmost position for a child: the margin edge plus one STACK_WIDTH for each panel before
	 * it, capped at STACK_LEVEL. Example: margin 10, shadow 15, width 5, childId 5 gives -5 + 15 =
	 * 10.
	 */
	private int getMinimumChildIdPosition(int childId) {
		int minimumLeft = MARGIN_LEFT - STACK_SHADOW_WIDTH;

		int count = this.getChildCount();

		for (int i = 0; i < childId
				&& i < count
				&& i < STACK_LEVEL; i++) {
			minimumLeft += STACK_WIDTH;
		}

		return minimumLeft;
	}

	/**
	 * Rightmost position for a child: every panel before it laid out in full, so its left edge
	 * falls after all of their visible widths.
	 */
	private int getMaximumChildIdPosition(int childId) {
		int maximumLeft = MARGIN_LEFT - STACK_SHADOW_WIDTH;

		int count = this.getChildCount();

		for (int i = 0; i < childId && i < count; i++) {
			maximumLeft += getChildWidth(getChildAt(i));
		}

		return maximumLeft;
	}

	/**
	 * Places keyView at projectedKeyViewX, lays out the panels before it, then lays out the panels
	 * after it.
	 */
	private void updateLayout(View keyView, int keyViewId, int projectedKeyViewX) {
		boolean viewWouldBeStacked = false;
		int stackLevel = 0;

		// First, check if the moving view is part of the stacked views. In
		// that case, and in order to avoid overlapied rendering, move all
		// the previous views as well.
		int firstStackedId;
		int i;
		// A key position inside the stack zone (STACK_LEVEL·STACK_WIDTH pixels past the margin
		// edge) is clamped to its stack slot, one STACK_WIDTH for each preceding panel up to
		// STACK_LEVEL. Example: margin 10, shadow 15, level 3, width 5 give a zone limit of 10;
		// keyViewId 1 gives slot 0.
		if (projectedKeyViewX < (MARGIN_LEFT - STACK_SHADOW_WIDTH + STACK_LEVEL * STACK_WIDTH)) {
			firstStackedId = keyViewId - STACK_LEVEL;

			if (firstStackedId < 0) {
				firstStackedId = 0;
			}

			int projectedStackX = MARGIN_LEFT - STACK_SHADOW_WIDTH;

			for (i = firstStackedId; i < keyViewId; i++) {
				projectedStackX += STACK_WIDTH;
				stackLevel++;
			}

			if (projectedKeyViewX < projectedStackX) {
				projectedKeyViewX = projectedStackX;
			}

			viewWouldBeStacked = true;
		} else {
			stackLevel = STACK_LEVEL;
		}

		int previousX = projectedKeyViewX;

		if (viewWouldBeStacked) {

			// Preceding panels fill lower slots going down: for key 4, panel 3 takes base +
			// 2·width, panel 2 takes base + width, and panels 1 and 0 share the base.
			if (stackLevel > 0) {
				stackLevel--;
			}

			for (i = keyViewId - 1; i >= 0; i--) {
				View previousView = getChildAt(i);

				previousX = MARGIN_LEFT - STACK_SHADOW_WIDTH + STACK_WIDTH * stackLevel;
				if (stackLevel > 0) {
					stackLevel--;
				}

				moveView(i, previousView, previousX);
			}
		} else {
			// Otherwise each preceding panel abuts the one after it on its left. If that would put
			// it inside the stack zone, it is held at its stack slot counted from firstStackedId.
			// Panels more than STACK_LEVEL before the key go to the margin edge.
			for (i = keyViewId - 1; i >= 0; i--) {
				View previousView = this.getChildAt(i);
				previousX -= getChildWidth(previousView);

				if (previousX < (MARGIN_LEFT - STACK_SHADOW_WIDTH + STACK_LEVEL * STACK_WIDTH)) {
					firstStackedId = keyViewId - STACK_LEVEL;

					if (firstStackedId < 0) {
						firstStackedId = 0;
					}

					int projectedStackX;

					if (i >= firstStackedId && i < keyViewId) {
						projectedStackX = MARGIN_LEFT - STACK_SHADOW_WIDTH;

						for (int j = firstStackedId; j < i; j++) {
							projectedStackX += STACK_WIDTH;
						}
					} else {
						projectedStackX = MARGIN_LEFT - STACK_SHADOW_WIDTH;
					}

					if (previousX < projectedStackX) {
						previousX = projectedStackX;
					}
				}
				moveView(i, previousView, previousX);
			}
		}

		moveView(keyViewId, keyView, projectedKeyViewX);

		// Now move all the following views as well
		int count = getChildCount();
		// Following panels abut by visible width, so their shadow bands overlap the panel before
		// them.
		int followingX = projectedKeyViewX + getChildWidth(keyView);
		for (i = keyViewId + 1; i < count; i++) {
			View followingView = getChildAt(i);
			moveView(i, followingView, followingX);
			followingX += getChildWidth(followingView);
		}
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		// Children carry StackedScrollView.LayoutParams, so the cast in onMeasure holds.
		return new StackedScrollView.LayoutParams(getContext(), attrs);
	}

	@Override
	protected StackedScrollView.LayoutParams generateDefaultLayoutParams() {
		return new StackedScrollView.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected StackedScrollView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new StackedScrollView.LayoutParams(p);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		// Rejecting other params makes ViewGroup convert them through generateLayoutParams(p).
		return p instanceof StackedScrollView.LayoutParams;
	}

	public static class LayoutParams extends MarginLayoutParams {
		/**
		 * Fraction of the available width. The AttributeSet constructor reads no weight, so it
		 * stays 0, and the child is then only as wide as its shadow bands.
		 */
		public float weight;

		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
		}

		public LayoutParams(int width, int height) {
			super(width, height);
			weight = 0;
		}

		public LayoutParams(int width, int height, float weight) {
			super(width, height);
			this.weight = weight;
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}

		public LayoutParams(ViewGroup.MarginLayoutParams source) {
			super(source);
		}
	}

	/**
	 * On each animation frame, passes the animated left position to updateLayout for the panel
	 * captured at release, so the whole row follows the fling.
	 */
	private static class Animator implements ValueAnimator.AnimatorUpdateListener {

		private StackedScrollView stackedScrollView_;

		private View animatedView_;

		private int animatedViewId_;

		public Animator(StackedScrollView stackedScrollView, View animatedView, int animatedViewId) {
			stackedScrollView_ = stackedScrollView;
			animatedView_ = animatedView;
			animatedViewId_ = animatedViewId;
		}

		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
			Integer value = (Integer) animation.getAnimatedValue();
			int newX = value;

			stackedScrollView_.updateLayout(animatedView_, animatedViewId_, newX);
		}

	}

}
