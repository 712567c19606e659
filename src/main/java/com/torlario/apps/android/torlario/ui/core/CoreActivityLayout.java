/*
 * Wraps an inflated core_activity_layout tree (action bar container, action bar, its drop shadow
 * and a content frame) in a FrameLayout and styles it from XML attributes. The constructor reads
 * the attributes and inflates the tree without attaching it. onFinishInflate then adds the tree
 * after any children declared in XML and shows or hides the action bar container. Callers reach
 * the action bar and content frame through getters, can shrink or hide the action bar shadow, and
 * can observe this view's animations through a listener.
 */
package com.torlario.apps.android.torlario.ui.core;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.torlario.apps.android.torlario.R;

public class CoreActivityLayout extends FrameLayout {

	private Animation.AnimationListener animationListener_ = null;
	private boolean isActionBarEnabled_ = false;
	private View viewRoot_ = null;
	private View actionBarContainer_ = null;
	private ActionBar actionBar_ = null;
	private View actionBarDropShadow_ = null;
	private int actionBarDropShadowHeight_ = -1;
	private FrameLayout coreActivityContent_ = null;

	public CoreActivityLayout(final Context context) {
		this(context, null);
	}

	public CoreActivityLayout(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CoreActivityLayout(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		// Every attribute is copied out before recycle(), since the TypedArray must not be read
		// afterwards.
		final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.CoreActivityLayout);
		this.isActionBarEnabled_ = attributes.getBoolean(R.styleable.CoreActivityLayout_actionBarEnabled, false);
		final Drawable drawableActionBarBackground = attributes.getDrawable(R.styleable.CoreActivityLayout_actionBarBackgroundDrawable);
		final Drawable drawableActionBarBackIndicator = attributes.getDrawable(R.styleable.CoreActivityLayout_actionBarBackIndicatorDrawable);
		final Drawable drawableActionBarDivider = attributes.getDrawable(R.styleable.CoreActivityLayout_actionBarDividerDrawable);
		final ColorStateList colorActionBarTitle = attributes.getColorStateList(R.styleable.CoreActivityLayout_actionBarTitleColor);
		final ColorStateList colorActionBarSubTitle = attributes.getColorStateList(R.styleable.CoreActivityLayout_actionBarSubTitleColor);
		final Drawable drawableCoreActivityContentBackground = attributes.getDrawable(R.styleable.CoreActivityLayout_coreActivityContentBackgroundDrawable);
		attributes.recycle();

		// With attachToRoot false, the tree takes layout params from this view but is added only
		// in onFinishInflate.
		this.viewRoot_ = LayoutInflater.from(context).inflate(R.layout.core_activity_layout, this, false);
		this.actionBarContainer_ = this.viewRoot_.findViewById(R.id.actionbar_container);
		this.actionBar_ = (ActionBar) this.viewRoot_.findViewById(R.id.actionbar);
		this.actionBarDropShadow_ = this.viewRoot_.findViewById(R.id.actionbar_shadow);
		this.actionBarContainer_ = this.viewRoot_.findViewById(R.id.actionbar_container);
		this.coreActivityContent_ = (FrameLayout) this.viewRoot_.findViewById(R.id.core_activity_content);

		this.actionBar_.setBackgroundDrawable(drawableActionBarBackground);
		this.actionBar_.setBackIndicatorDrawable(drawableActionBarBackIndicator);
		this.actionBar_.setActionDividerDrawable(drawableActionBarDivider);

		// The colours are applied only when set, while the drawables above are passed on even when
		// null.
		if (colorActionBarTitle != null) {
			this.actionBar_.setTitleColor(colorActionBarTitle);
		}
		if (colorActionBarSubTitle != null) {
			this.actionBar_.setSubTitleColor(colorActionBarSubTitle);
		}

		if (drawableCoreActivityContentBackground != null) {
			this.coreActivityContent_.setBackgroundDrawable(drawableCoreActivityContentBackground);
		}

		/*
		 * Disable clicks on the content view
		 */
		this.coreActivityContent_.setOnClickListener(new OnClickListener() {

			// Registering a listener makes the content frame clickable, so taps on it are consumed
			// there and do not reach the views below it.
			@Override
			public void onClick(View v) {
			}

		});
	}

	public void setAnimationListener(final Animation.AnimationListener animationListener) {
		this.animationListener_ = animationListener;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Adding the tree here places it after the children declared in XML; bringToFront then
		// lifts the action bar container above its siblings inside the tree.
		this.addView(this.viewRoot_);
		this.actionBarContainer_.bringToFront();

		if (this.isActionBarEnabled_ == false) {
			this.actionBarContainer_.setVisibility(View.GONE);
		} else {
			this.actionBarContainer_.setVisibility(View.VISIBLE);
		}
	}

	public ActionBar getActionBar() {
		return this.actionBar_;
	}

	public FrameLayout getCoreActivityContent() {
		return this.coreActivityContent_;
	}

	public void showActionBarDropShadow() {
		this.actionBarDropShadow_.setVisibility(View.VISIBLE);
	};

	public void hideActionBarDropShadow() {
		this.actionBarDropShadow_.setVisibility(View.GONE);
	};

	/**
	 * Reads the shadow's layout height once and caches it, with -1 meaning not yet read; the cast
	 * requires the shadow's parent to be a LinearLayout.
	 */
	public int getActionBarDropShadowHeight() {
		if (this.actionBarDropShadowHeight_ == -1) {
			final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) this.actionBarDropShadow_
					.getLayoutParams();
			this.actionBarDropShadowHeight_ = layoutParams.height;
		}

		return this.actionBarDropShadowHeight_;
	}

	/**
	 * The getter runs first so the cap is the original height, not a height set earlier. The
	 * request is then clamped to 0..cap; for example, with cap 6, a request of 10 becomes 6 and a
	 * request of -3 becomes 0, which also hides the shadow.
	 */
	public void setActionBarDropShadowHeight(int height) {
		this.getActionBarDropShadowHeight();

		if (height > this.actionBarDropShadowHeight_) {
			height = this.actionBarDropShadowHeight_;
		} else if (height < 0) {
			height = 0;
		}

		if (height == 0) {
			this.hideActionBarDropShadow();
		} else {
			this.showActionBarDropShadow();
		}

		final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) this.actionBarDropShadow_
				.getLayoutParams();
		layoutParams.height = height;
		this.actionBarDropShadow_.setLayoutParams(layoutParams);
	}

	@Override
	protected void onAnimationStart() {
		super.onAnimationStart();

		// Passes the animation now attached to this view, so the listener receives the same object
		// that is running.
		if (this.animationListener_ != null) {
			this.animationListener_.onAnimationStart(this.getAnimation());
		}
	}

	@Override
	protected void onAnimationEnd() {
		super.onAnimationEnd();

		if (this.animationListener_ != null) {
			this.animationListener_.onAnimationEnd(this.getAnimation());
		}
	}

}
