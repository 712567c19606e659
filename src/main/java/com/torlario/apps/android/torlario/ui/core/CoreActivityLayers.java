/*
 * Slides a front layer (a CoreActivityLayout) sideways by scrolling its content, uncovering a view
 * behind it on the left or right while a strip as wide as the action bar height stays on screen.
 * The toggle methods and setMainFragment choose a target scroll offset and an anchor, then hand
 * the target to smoothScrollTo. smoothScrollTo runs a SmoothScrollRunnable on the UI handler frame
 * by frame and calls a completion runnable at the end. The anchor, the back-visible flag and the
 * running flag are set before a slide starts; completion runnables clear the running flag and show
 * or hide the tap inhibitor strips, and TransitionListener callbacks bracket each slide.
 */
package com.torlario.apps.android.torlario.ui.core;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.torlario.apps.android.torlario.R;
import com.torlario.apps.android.torlario.ui.widget.ExAbsoluteLayout;

public class CoreActivityLayers extends ExAbsoluteLayout {

	/**
	 * Anchor values say where the front rests: CENTER at scroll 0, LEFT after toggleRightSide
	 * opens (content scrolled to width - w), RIGHT after toggleLeftSide opens (scrolled to w -
	 * width), and AT_LARGE while setMainFragment slides it back to centre.
	 */
	public static final int ANCHORED_CENTER = 0;
	public static final int ANCHORED_LEFT = 1;
	public static final int ANCHORED_RIGHT = 2;
	public static final int ANCHORED_AT_LARGE = 3;

	private CoreActivityLayout activityFront_;
	private View leftDropShadow_ = null;
	private View rightDropShadow_ = null;
	private int shadowWidth_ = 0;
	private int activityFrontAnchor_ = ANCHORED_CENTER;
	private boolean isActivityBackVisible_ = false;
	private boolean isAnimationRunning_ = false;
	private View leftTapInhibitor_ = null;
	private View rightTapInhibitor_ = null;
	/**
	 * At most one scroller drives activityFront_ at a time, because both places that create one
	 * stop the previous one first.
	 */
	private SmoothScrollRunnable smoothScroller_ = null;
	/**
	 * Bound to the looper of the thread that constructs this view, so every scroll frame and
	 * completion runnable runs on that thread.
	 */
	private Handler handler_ = new Handler();

	public CoreActivityLayers(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.initCoreActivityLayers();
	}

	public CoreActivityLayers(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		this.initCoreActivityLayers();
	}

	public CoreActivityLayers(final Context context) {
		super(context);
		this.initCoreActivityLayers();
	}

	private void initCoreActivityLayers() {
		// The layout only positions its children and paints nothing itself, so onDraw can be
		// skipped.
		this.setWillNotDraw(true);
	}

	public boolean isBackActivityVisible() {
		return this.isActivityBackVisible_;
	}

	public boolean isAnimationRunning() {
		return this.isAnimationRunning_;
	}

	public int getFrontActivityAnchor() {
		return this.activityFrontAnchor_;
	}

	/**
	 * Acts only when a side is open. It slides the front a further w pixels (scrollX - w) in 300
	 * ms, sets the anchor to AT_LARGE, then slides back to 0 in 300 ms and ends at CENTER.
	 * Listener order is openingStart, openingEnd, closingStart, closingEnd. Unlike the toggles, it
	 * does not consult isAnimationRunning_.
	 */
	public void setMainFragment(TransitionListener transitionListener) {
		final int w = this.getResources().getDimensionPixelOffset(R.dimen.actionbar_height);

		if (this.isActivityBackVisible_) {
			this.smoothScrollTo(this.activityFront_.getScrollX() - w, 300, new Runnable() {

				@Override
				public void run() {
					transitionListener.onTransitionOpeningEnd();
					// The back-visible flag is cleared only when the first leg ends, so
					// isBackActivityVisible() still reports true during that leg.
					CoreActivityLayers.this.isActivityBackVisible_ = false;
					CoreActivityLayers.this.activityFrontAnchor_ = CoreActivityLayers.ANCHORED_AT_LARGE;

					CoreActivityLayers.this.smoothScrollTo(0, 300, new Runnable() {

						@Override
						public void run() {
							CoreActivityLayers.this.rightTapInhibitor_.setVisibility(View.GONE);
							CoreActivityLayers.this.activityFrontAnchor_ = CoreActivityLayers.ANCHORED_CENTER;
							transitionListener.onTransitionClosingEnd();
						}

					});
					transitionListener.onTransitionClosingStart();
				}

			});
			transitionListener.onTransitionOpeningStart();
		}
	}

	/**
	 * Calls are ignored while a slide runs. If a side is open and the anchor is RIGHT or AT_LARGE,
	 * it slides back to 0. Otherwise it opens the left side by scrolling to -(width - w); for
	 * example, width 480 and w 56 give -424, leaving a 56-pixel strip of the front at the right
	 * edge.
	 */
	public void toggleLeftSide(final TransitionListener transitionLeftListener,
			final TransitionListener transitionRightListener) {
		if (!this.isAnimationRunning_) {
			final int width = this.getWidth();
			final int w = this.getResources().getDimensionPixelOffset(R.dimen.actionbar_height);

			if (this.isActivityBackVisible_ && this.activityFrontAnchor_ != CoreActivityLayers.ANCHORED_LEFT) {
				this.isActivityBackVisible_ = false;
				this.isAnimationRunning_ = true;
				this.activityFrontAnchor_ = CoreActivityLayers.ANCHORED_CENTER;

				this.smoothScrollTo(0, 300, new Runnable() {

					@Override
					public void run() {
						CoreActivityLayers.this.rightTapInhibitor_.setVisibility(View.GONE);
						transitionLeftListener.onTransitionClosingEnd();
						CoreActivityLayers.this.isAnimationRunning_ = false;
					}

				});
				transitionLeftListener.onTransitionClosingStart();
			} else {
				this.isActivityBackVisible_ = true;
				this.isAnimationRunning_ = true;
				// When the right side is open, the front sits at a positive offset. One 400 ms
				// scroll then crosses zero, and at the crossing the listeners switch from the
				// right side's close to the left side's open.
				final boolean wasAnchoredLeft = this.activityFrontAnchor_ == CoreActivityLayers.ANCHORED_LEFT ? true
						: false;
				this.activityFrontAnchor_ = CoreActivityLayers.ANCHORED_RIGHT;

				if (wasAnchoredLeft) {
					if (this.smoothScroller_ != null) {
						this.smoothScroller_.stop();
					}

					// Built here instead of through smoothScrollTo because this slide needs the
					// zero-position runnable.
					this.smoothScroller_ = new SmoothScrollRunnable(this.handler_, this.activityFront_.getScrollX(),
							-(width - w), new Runnable() {

								@Override
								public void run() {
									CoreActivityLayers.this.leftTapInhibitor_.setVisibility(View.GONE);
									transitionRightListener.onTransitionClosingEnd();
									transitionLeftListener.onTransitionOpeningStart();
								}

							}, new Runnable() {

								@Override
								public void run() {
									CoreActivityLayers.this.rightTapInhibitor_.setVisibility(View.VISIBLE);
									transitionLeftListener.onTransitionOpeningEnd();
									CoreActivityLayers.this.isAnimationRunning_ = false;
								}

							}, 400);
					this.handler_.post(this.smoothScroller_);
					// Because the scroller is posted rather than run directly, this closing-start
					// callback fires before the first frame.
					transitionRightListener.onTransitionClosingStart();
				} else {
					this.smoothScrollTo(-(width - w), 300, new Runnable() {

						@Override
						public void run() {
							CoreActivityLayers.this.rightTapInhibitor_.setVisibility(View.VISIBLE);
							transitionLeftListener.onTransitionOpeningEnd();
							CoreActivityLayers.this.isAnimationRunning_ = false;
						}

					});
					transitionLeftListener.onTransitionOpeningStart();
				}

			}
		}
	}

	/**
	 * Ignored while a slide runs. When the back is hidden, it opens the right side by scrolling
	 * the front's content to width - w; when any side is open, it slides back to 0.
	 */
	public void toggleRightSide(final TransitionListener transitionListener) {
		if (!this.isAnimationRunning_) {
			final int width = this.getWidth();
			final int w = this.getResources().getDimensionPixelOffset(R.dimen.actionbar_height);

			if (!this.isActivityBackVisible_) {
				this.isActivityBackVisible_ = true;
				this.isAnimationRunning_ = true;
				this.activityFrontAnchor_ = CoreActivityLayers.ANCHORED_LEFT;

				this.smoothScrollTo(-(w - width), 300, new Runnable() {

					@Override
					public void run() {
						// The front now keeps a w-wide strip at the left edge of the screen, and
						// the left inhibitor covers that strip.
						CoreActivityLayers.this.leftTapInhibitor_.setVisibility(View.VISIBLE);
						transitionListener.onTransitionOpeningEnd();
						CoreActivityLayers.this.isAnimationRunning_ = false;
					}

				});

				transitionListener.onTransitionOpeningStart();
			} else {
				this.isActivityBackVisible_ = false;
				this.isAnimationRunning_ = true;
				this.activityFrontAnchor_ = CoreActivityLayers.ANCHORED_CENTER;

				this.smoothScrollTo(0, 300, new Runnable() {

					@Override
					public void run() {
						CoreActivityLayers.this.leftTapInhibitor_.setVisibility(View.GONE);
						transitionListener.onTransitionClosingEnd();
						CoreActivityLayers.this.isAnimationRunning_ = false;
					}

				});
				transitionListener.onTransitionClosingStart();
			}
		}
	}

	/**
	 * Each slide starts from the front's current scrollX, so an interrupted slide continues from
	 * where it stopped instead of jumping.
	 */
	private void smoothScrollTo(final int xPosition, final int duration, final Runnable postRunnable) {
		if (this.smoothScroller_ != null) {
			this.smoothScroller_.stop();
		}

		this.smoothScroller_ = new SmoothScrollRunnable(this.handler_, this.activityFront_.getScrollX(), xPosition,
				postRunnable, duration);
		this.handler_.post(this.smoothScroller_);
	}

	/**
	 * Jumps straight to centre with no animation and hides both inhibitors. It does nothing
	 * mid-slide, so it never competes with a running scroller.
	 */
	public void resetToCenter() {
		if (!this.isAnimationRunning_) {
			this.isActivityBackVisible_ = false;
			this.isAnimationRunning_ = false;
			this.activityFrontAnchor_ = CoreActivityLayers.ANCHORED_CENTER;
			this.activityFront_.scrollTo(0, 0);
			this.leftTapInhibitor_.setVisibility(View.GONE);
			this.rightTapInhibitor_.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets the resting state without scrolling the front. AT_LARGE and unknown values only store
	 * the anchor, and LEFT or RIGHT shows one inhibitor without hiding the other.
	 */
	protected void setFrontActivityAnchor(int anchor) {
		switch (anchor) {
		case CoreActivityLayers.ANCHORED_CENTER:
			this.isActivityBackVisible_ = false;
			this.leftTapInhibitor_.setVisibility(View.GONE);
			this.rightTapInhibitor_.setVisibility(View.GONE);
			break;

		case CoreActivityLayers.ANCHORED_LEFT:
			this.isActivityBackVisible_ = true;
			this.leftTapInhibitor_.setVisibility(View.VISIBLE);
			break;

		case CoreActivityLayers.ANCHORED_RIGHT:
			this.isActivityBackVisible_ = true;
			this.rightTapInhibitor_.setVisibility(View.VISIBLE);
			break;
		}

		this.activityFrontAnchor_ = anchor;
	}

	protected int getShadowWidth() {
		return this.shadowWidth_;
	}

	/**
	 * Runs after the XML children exist, so activity_front can be found. The inhibitors are added
	 * last, which places them above the front in drawing order and first in touch dispatch.
	 */
	@Override
	public void onFinishInflate() {
		super.onFinishInflate();

		this.activityFront_ = (CoreActivityLayout) this.findViewById(R.id.activity_front);

		final int w = this.getResources().getDimensionPixelOffset(R.dimen.actionbar_height);

		// Scroll tap inhibitor
		this.leftTapInhibitor_ = new FrameLayout(this.getContext());
		this.leftTapInhibitor_.setId(R.id.core_activity_left_tap_inhibitor);
		this.leftTapInhibitor_.setVisibility(View.GONE);
		LayoutParams layoutParams = new LayoutParams(w, LayoutParams.MATCH_PARENT, 0, 0);
		layoutParams.alignParentLeft = true;
		this.addView(this.leftTapInhibitor_, layoutParams);

		this.rightTapInhibitor_ = new FrameLayout(this.getContext());
		this.rightTapInhibitor_.setId(R.id.core_activity_right_tap_inhibitor);
		this.rightTapInhibitor_.setVisibility(View.GONE);
		layoutParams = new LayoutParams(w, LayoutParams.MATCH_PARENT, 0, 0);
		layoutParams.alignParentRight = true;
		this.addView(this.rightTapInhibitor_, layoutParams);

	}

	/**
	 * Does its work only on the first size change (while leftDropShadow_ is still null), once the
	 * width is known. It adds a shadow strip at each edge of the front's inner RelativeLayout,
	 * fits the action bar and content between them, then widens the front by one shadow on each
	 * side and shifts it left by one shadow. For example, width 480 and shadow 12 give x -12 and
	 * width 504, so the content spans 0..480 and both shadows sit just off-screen at rest.
	 */
	@Override
	public void onSizeChanged(final int width, final int height, final int oldWidth, final int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);

		if (this.leftDropShadow_ == null) {
			final RelativeLayout activityLayout = (RelativeLayout) this.activityFront_
					.findViewById(R.id.core_activity_layout);
			final View actionBar = activityLayout.findViewById(R.id.actionbar_container);
			final View activityContent = activityLayout.findViewById(R.id.core_activity_content);
			final Drawable leftDrawable = this.getResources().getDrawable(R.drawable.dropshadow_phone_left);
			final Drawable rightDrawable = this.getResources().getDrawable(R.drawable.dropshadow_phone_right);

			// Both shadows take the left drawable's intrinsic width.
			this.shadowWidth_ = leftDrawable.getIntrinsicWidth();

			this.leftDropShadow_ = new FrameLayout(this.getContext());
			this.leftDropShadow_.setVisibility(View.VISIBLE);
			this.leftDropShadow_.setBackgroundDrawable(leftDrawable);
			// Fixed ids let the RIGHT_OF and LEFT_OF rules below refer to the two shadow views.
			this.leftDropShadow_.setId(4242);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(this.shadowWidth_, RelativeLayout.LayoutParams.MATCH_PARENT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			activityLayout.addView(this.leftDropShadow_, layoutParams);

			this.rightDropShadow_ = new FrameLayout(this.getContext());
			this.rightDropShadow_.setVisibility(View.VISIBLE);
			this.rightDropShadow_.setBackgroundDrawable(rightDrawable);
			this.rightDropShadow_.setId(5151);
			layoutParams = new RelativeLayout.LayoutParams(this.shadowWidth_, RelativeLayout.LayoutParams.MATCH_PARENT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			activityLayout.addView(this.rightDropShadow_, layoutParams);

			layoutParams = (RelativeLayout.LayoutParams) actionBar.getLayoutParams();
			layoutParams.addRule(RelativeLayout.RIGHT_OF, 4242);
			layoutParams.addRule(RelativeLayout.LEFT_OF, 5151);
			actionBar.setLayoutParams(layoutParams);

			layoutParams = (RelativeLayout.LayoutParams) activityContent.getLayoutParams();
			layoutParams.addRule(RelativeLayout.RIGHT_OF, 4242);
			layoutParams.addRule(RelativeLayout.LEFT_OF, 5151);
			activityContent.setLayoutParams(layoutParams);

			final ExAbsoluteLayout.LayoutParams frontLayoutParams = (ExAbsoluteLayout.LayoutParams) this.activityFront_
					.getLayoutParams();
			frontLayoutParams.x = -this.shadowWidth_;
			frontLayoutParams.width = this.shadowWidth_ * 2 + width;
			this.activityFront_.setLayoutParams(frontLayoutParams);
		}
	}

	/**
	 * Moves activityFront_'s scrollX from fromX to toX along an accelerate-decelerate curve,
	 * reposting itself until it lands on toX and then running postRunnable once.
	 */
	private final class SmoothScrollRunnable implements Runnable {

		/**
		 * Integer division gives 16, the delay in milliseconds between frames.
		 */
		static final int ANIMATION_FPS = 1000 / 60;
		private boolean continueRunning_ = true;
		/**
		 * A start time of -1 means not yet started; the currentX_ of -1 is only a placeholder
		 * until the first frame is computed.
		 */
		private long startTime_ = -1;
		private int currentX_ = -1;
		private final int animationDuration_;
		private final Handler handler_;
		private final int scrollFromX_;
		private final int scrollToX_;
		private final Runnable zeroPositionRunnable_;
		private final Runnable postRunnable_;
		private final Interpolator interpolator_;

		public SmoothScrollRunnable(final Handler handler, final int fromX, final int toX, final Runnable runnable,
				final int animationDuration) {
			this.animationDuration_ = animationDuration;
			this.handler_ = handler;
			this.scrollFromX_ = fromX;
			this.scrollToX_ = toX;
			this.zeroPositionRunnable_ = null;
			this.postRunnable_ = runnable;
			this.interpolator_ = new AccelerateDecelerateInterpolator();
		}

		/**
		 * zeroPositionRunnable runs when a frame moves the scroll from a positive offset to zero
		 * or below.
		 */
		public SmoothScrollRunnable(final Handler handler, final int fromX, final int toX,
				final Runnable zeroPositionRunnable, final Runnable postRunnable, final int animationDuration) {
			this.animationDuration_ = animationDuration;
			this.handler_ = handler;
			this.scrollFromX_ = fromX;
			this.scrollToX_ = toX;
			this.zeroPositionRunnable_ = zeroPositionRunnable;
			this.postRunnable_ = postRunnable;
			this.interpolator_ = new AccelerateDecelerateInterpolator();
		}

		@Override
		public void run() {
			/**
			 * Only set the start time if this is the first time we're starting
			 * a run
			 */
			if (this.startTime_ == -1) {
				// The first run records the start time and moves nothing, so the first visible
				// step comes about 16 ms later.
				this.startTime_ = System.currentTimeMillis();
			} else {

				// Elapsed time is scaled to 0..1000 and clamped. For example, with duration 300
				// and 150 ms elapsed, the value is 500 and the curve gives 0.5, so a slide from 0
				// to -424 has deltaX 212 and currentX_ -212. Once elapsed time reaches the
				// duration, the fraction is 1 and currentX_ equals scrollToX_, which ends the
				// loop.
				final long normalizedTime = (1000 * (System.currentTimeMillis() - this.startTime_))
						/ this.animationDuration_;
				final long normalizedTimeOver1000 = Math.max(Math.min(normalizedTime, 1000), 0);

				final int deltaX = Math.round((this.scrollFromX_ - this.scrollToX_)
						* this.interpolator_.getInterpolation(normalizedTimeOver1000 / 1000f));

				// A crossing is judged against the previous frame. Because currentX_ starts at -1,
				// a first frame already at or below zero does not count as a crossing.
				final boolean wasPositive = this.currentX_ > 0;
				this.currentX_ = this.scrollFromX_ - deltaX;
				final boolean isPositive = this.currentX_ > 0;

				if (wasPositive && !isPositive && this.zeroPositionRunnable_ != null) {
					this.zeroPositionRunnable_.run();
				}

				CoreActivityLayers.this.activityFront_.scrollTo(this.currentX_, 0);
			}

			// If we're not at the target, schedule another run
			if (this.continueRunning_ && this.scrollToX_ != this.currentX_) {
				this.handler_.postDelayed(this, SmoothScrollRunnable.ANIMATION_FPS);
			} else {
				// Otherwise, call the post-run handler
				if (this.postRunnable_ != null) {
					this.postRunnable_.run();
				}
			}
		}

		/**
		 * Clears the running flag and removes the pending frame, so this scroller makes no further
		 * frames and does not reach its completion runnable.
		 */
		public void stop() {
			this.continueRunning_ = false;
			this.handler_.removeCallbacks(this);
		}
	}

	/**
	 * The Start callbacks fire just after a slide is posted; the End callbacks fire from the
	 * completion runnable or, in toggleLeftSide, the zero-crossing runnable.
	 */
	public interface TransitionListener {

		public void onTransitionOpeningStart();

		public void onTransitionOpeningEnd();

		public void onTransitionClosingStart();

		public void onTransitionClosingEnd();

	}

}
