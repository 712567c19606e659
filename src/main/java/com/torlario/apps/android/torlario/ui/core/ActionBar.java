/*
 * A custom RelativeLayout that works as an action bar: once inflated it looks up its child views
 * by id, adds a back indicator image and wires the click, key and text listeners. Callers add
 * Action objects; addAction inflates a view for each, tags it with the Action and may put a
 * String-tagged divider in front of it, and removeAction later finds the view by action id. The
 * search box slides in and out while the icon, title and subtitle fade, and the wasXVisible_ flags
 * carry their earlier state from showSearchBox to hideSearchBox or resetSearchBox. Most methods
 * use view fields that stay null until onFinishInflate has run.
 */
package com.torlario.apps.android.torlario.ui.core;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.torlario.apps.android.torlario.R;
import com.torlario.apps.android.torlario.ui.widget.SwitchButton;
import com.torlario.apps.android.torlario.utils.Logger;

public class ActionBar extends RelativeLayout {
	/**
	 * Reserved ids for the search action and the extended right action. addAction refuses a second
	 * action with an id already present, so a caller action with either value collides with these.
	 * New actions are placed in front of the extended one.
	 */
	private static final int ACTIONBAR_INTERNAL_SEARCH_ACTION_ID = 4242;
	private static final int ACTIONBAR_INTERNAL_EXTENDED_ACTION_ID = 4243;
	
	
	public interface OnActionBarClickListener {
		public void onActionBarClicked();
	}

	public interface OnSearchBoxListener {
		public void onSearchBoxVisible();
		public void onSearchBoxHidden();
		public void onSearchQueryChanged(String query);
		public void onSearchQueryChanging(String query);
	}
	
	public interface OnExtendedActionButtonClickListener {
		public void onExtendedActionButtonClicked();
	}
	
	/**
	 * getType decides which abstract subclass addAction requires (TYPE_BUTTON needs ActionButton,
	 * and so on), and getDrawable returns a drawable resource id, not a Drawable.
	 */
	public interface Action {
		public static final int TYPE_BUTTON = 0x0001;
		public static final int TYPE_TOGGLE_BUTTON = 0x0002;
		public static final int TYPE_SWITCH = 0x0003;
		
		public int getId();
		public int getType();
		public int getDrawable();
	}
	/**
	 * toggleButton_ is assigned only inside addAction, so every method here needs the action to
	 * have been added first.
	 */
	public static abstract class ActionToggleButton implements Action {
		/**
		 * The change listener installed by addAction calls onActionChecked only while this is
		 * true.
		 */
		protected boolean emitChange_;
		protected ToggleButton toggleButton_ = null;
		
		public abstract void onActionChecked(boolean isChecked);
		public abstract CharSequence getTextOn();
		public abstract CharSequence getTextOff();
		
		public final void setChecked(boolean isChecked) {
			// The flag is cleared around the call so that changing the state in code does not
			// report back through onActionChecked; only user toggles are reported.
			emitChange_ = false;
			toggleButton_.setChecked(isChecked);
			emitChange_ = true;
		}
		
		public final boolean isChecked() {
			return toggleButton_.isChecked();
		}
		
		public final void setEnabled(boolean enabled) {
			toggleButton_.setEnabled(enabled);
		}
		
		public boolean isEnabled() {
			return toggleButton_.isEnabled();
		}
	}
	
	/**
	 * button_ is assigned only inside addAction. updateText reads getText again, so a subclass can
	 * return new text and then call this to refresh the button.
	 */
	public static abstract class ActionButton implements Action {
		protected Button button_ = null;
		
		public abstract void onActionClicked();
		public abstract CharSequence getText();
		public void updateText() {
			button_.setText(getText());
		}
		
		public void setEnabled(boolean enabled) {
			button_.setEnabled(enabled);
		}
		
		public boolean isEnabled() {
			return button_.isEnabled();
		}
	}
	
	/**
	 * switchButton_ is assigned only inside addAction. A background or thumb id of 0 or less keeps
	 * the drawable from the inflated layout.
	 */
	public static abstract class ActionSwitch implements Action {
		protected boolean emitChange_;
		protected SwitchButton switchButton_ = null;
		
		public abstract void onActionSwitched(boolean isChecked);
		
		public abstract CharSequence getTextOn();
		public abstract CharSequence getTextOff();
		
		public abstract int getBackgroundDrawable();
		public abstract int getThumbDrawable();
		
		public final void setChecked(boolean isChecked) {
			// As in ActionToggleButton, the flag is cleared so that setting the state in code does
			// not call onActionSwitched.
			emitChange_ = false;
			switchButton_.setChecked(isChecked);
			emitChange_ = true;
		}
		
		public final boolean isChecked() {
			return switchButton_.isChecked();
		}
		
		public final void setEnabled(boolean enabled) {
			switchButton_.setEnabled(enabled);
		}
		
		public boolean isEnabled() {
			return switchButton_.isEnabled();
		}
	}
	
	/**
	 * Used only by onIconOrTitleClicked to go back; setActivity must be called before the back
	 * indicator is clicked.
	 */
	private Activity activity_ = null;
	/**
	 * Read from the styled attributes in the constructor and given to backIndicator_ when it is
	 * built in onFinishInflate; the setters replace it later.
	 */
	private Drawable drawableBackIndicator_ = null;
	/**
	 * When this is non-null, addAction places a divider in front of each non-switch action;
	 * setActionDividerDrawable swaps it.
	 */
	private Drawable drawableDivider_ = null;
	private int backIndicatorMargin_ = 0;
	
	private RelativeLayout actionbar_ = null;
	private View leftActionButtonContainer_ = null;
	private Button leftActionButton_ = null;
	private ImageView backIndicator_ = null;
	private View actionbarContent_ = null;
	private ImageView icon_ = null;
	private View actionBarText_ = null;
	private TextView title_ = null;
	private TextView subTitle_ = null;
	private LinearLayout actionContainer_ = null;
	private View searchBox_ = null;
	private EditText searchQuery_ = null;
	/**
	 * Set by showSearchBox to the state before the search box opened, and read by hideSearchBox
	 * and resetSearchBox to decide which views to bring back.
	 */
	private boolean wasIconVisible_ = false;
	private boolean wasTitleVisible_ = false;
	private boolean wasSubTitleVisible_ = false;
	private Animation slideInAnimation_ = null;
	private Animation slideOutAnimation_ = null;
	
	private boolean isSearchEnabled_ = false;
	private OnSearchBoxListener onSearchBoxListener_ = null;
	
	private OnActionBarClickListener onActionBarClickListener_ = null;
	private OnExtendedActionButtonClickListener onLeftActionButtonClickListener_ = null;
	private OnExtendedActionButtonClickListener onRightActionButtonClickListener_ = null;
	
	/*
	 * private AnimationListener
	 */
	private Animation.AnimationListener fadeInIconListener_ = new Animation.AnimationListener() {
		@Override
		public void onAnimationEnd(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
			icon_.setVisibility(View.VISIBLE);
		}
	};
	private Animation.AnimationListener fadeOutIconListener_ = new Animation.AnimationListener() {
		@Override
		public void onAnimationEnd(Animation animation) {
			icon_.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	};
	private Animation.AnimationListener fadeInTitleListener_ = new Animation.AnimationListener() {
		@Override
		public void onAnimationEnd(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
			title_.setVisibility(View.VISIBLE);
		}
	};
	private Animation.AnimationListener fadeOutTitleListener_ = new Animation.AnimationListener() {
		@Override
		public void onAnimationEnd(Animation animation) {
			title_.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	};
	private Animation.AnimationListener fadeInSubTitleListener_ = new Animation.AnimationListener() {
		@Override
		public void onAnimationEnd(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
			subTitle_.setVisibility(View.VISIBLE);
		}
	};
	private Animation.AnimationListener fadeOutSubTitleListener_ = new Animation.AnimationListener() {
		@Override
		public void onAnimationEnd(Animation animation) {
			subTitle_.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	};
	
	/*
	 * Constructors
	 */
	public ActionBar(Context context) {
		this(context, null);
	}

	public ActionBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Only the attributes and the margin are read here; child views do not exist until
	 * onFinishInflate, which builds the back indicator from drawableBackIndicator_.
	 */
	public ActionBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// The TypedArray is recycled as soon as both drawables have been read.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ActionBarCompat);
		
		drawableBackIndicator_ = a.getDrawable(R.styleable.ActionBarCompat_actionBackIndicatorDrawable);
		drawableDivider_ = a.getDrawable(R.styleable.ActionBarCompat_actionDividerDrawable);
		
		a.recycle();
		
		backIndicatorMargin_ = getResources().getDimensionPixelOffset(R.dimen.actionbar_back_indicator_margin);
	}
	
	public void setActivity(Activity activity) {
		activity_ = activity;
	}
	
	/*
	 * Search box
	 */
	public void enableSearch() {
		isSearchEnabled_ = true;
	}
	
	public void disableSearch() {
		// If the search box is open, it is closed with the slide-out animation, so
		// onSearchBoxHidden fires once that animation ends.
		isSearchEnabled_ = false;
		if(isSearchBoxVisible() == true)
			hideSearchBox();
	}
	
	public boolean isSearchEnabled() {
		return isSearchEnabled_;
	}
	
	public void setOnSearchBoxListener(OnSearchBoxListener onSearchBoxListener) {
		onSearchBoxListener_ = onSearchBoxListener;
	}
	
	/*
	 * Back indicator
	 */
	public void setBackIndicatorResource(int resID) {
		setBackIndicatorDrawable(getResources().getDrawable(resID));
	}
	
	/**
	 * Needs backIndicator_, which onFinishInflate creates. The old drawable's callback is cleared
	 * so it no longer points at a view once it is replaced.
	 */
	public void setBackIndicatorDrawable(Drawable backIndicatorDrawable) {
		backIndicator_.setImageDrawable(backIndicatorDrawable);
		if(drawableBackIndicator_ != null)
			drawableBackIndicator_.setCallback(null);
		drawableBackIndicator_ = backIndicatorDrawable;
	}
	
	/*
	 * Action divider
	 */
	public void setActionDividerResource(int resID) {
		setActionDividerDrawable(getResources().getDrawable(resID));
	}
	
	/**
	 * Every child whose tag is not an Action is treated as a divider ImageView and gets the new
	 * drawable. If there was no divider before, none is inserted between existing actions; only
	 * later addAction calls create them.
	 */
	public void setActionDividerDrawable(Drawable actionDividerDrawable) {
		int count = actionContainer_.getChildCount();
		
		for(int i = 0; i < count; i++) {
			View v = actionContainer_.getChildAt(i);
			Object o = v.getTag();
			if(o instanceof Action == false) {
				ImageView iv = (ImageView) v;
				iv.setImageDrawable(actionDividerDrawable);
			}
		}
		
		if(drawableDivider_ != null)
			drawableDivider_.setCallback(null);
		drawableDivider_ = actionDividerDrawable;
	}

	/*
	 * Style
	 */
	public void setTitleColor(int color) {
		title_.setTextColor(color);
	}
	
	public void setTitleColor(ColorStateList colorState) {
		title_.setTextColor(colorState);
	}
	
	public void setTitleShadowColor(int color) {
		// Blur radius 0.1, no horizontal offset and 1 pixel down, giving a thin shadow under the
		// text.
		title_.setShadowLayer(0.1f, 0.0f, 1.0f, color);
	}
	
	public void setSubTitleColor(int color) {
		subTitle_.setTextColor(color);
	}
	
	public void setSubTitleColor(ColorStateList colorState) {
		subTitle_.setTextColor(colorState);
	}
	
	public void setSubTitleShadowColor(int color) {
		subTitle_.setShadowLayer(0.1f, 0.0f, 1.0f, color);
	}
	
	/*
	 * Left action
	 */
	public void centerContent() {
		RelativeLayout.LayoutParams lp;
		
		lp = (LayoutParams) icon_.getLayoutParams();
		lp.addRule(CENTER_HORIZONTAL);
		lp.leftMargin = 0;
		icon_.setLayoutParams(lp);
		
		title_.setGravity(Gravity.CENTER_HORIZONTAL);
		subTitle_.setGravity(Gravity.CENTER_HORIZONTAL);
		
		lp = (LayoutParams) actionBarText_.getLayoutParams();
		lp.leftMargin = 0;
		actionBarText_.setLayoutParams(lp);
	}
	
	/**
	 * A later call replaces both the background and the listener. hasLeftAction depends only on
	 * the listener, so passing null makes it false while the button stays visible.
	 */
	public void addLeftActionButton(final int drawableResourceId, OnExtendedActionButtonClickListener onExtendedActionButtonClickListener) {
		leftActionButton_.setBackgroundResource(drawableResourceId);
		
		onLeftActionButtonClickListener_ = onExtendedActionButtonClickListener;
		
		leftActionButtonContainer_.setVisibility(View.VISIBLE);
		centerContent();
	}
	
	public boolean hasLeftAction() {
		return onLeftActionButtonClickListener_ != null;
	}
	
	/*
	 * Right action
	 */
	public void addRightActionButton(final int drawableResourceId, OnExtendedActionButtonClickListener onExtendedActionButtonClickListener) {
		// The action reads this field when clicked, so the latest listener is used. A second call
		// still adds nothing, because addAction rejects the duplicate internal id, and the first
		// drawable stays.
		onRightActionButtonClickListener_ = onExtendedActionButtonClickListener;
		
		addAction(new ActionButton() {
			@Override
			public void onActionClicked() {
				if(onRightActionButtonClickListener_ != null)
					onRightActionButtonClickListener_.onExtendedActionButtonClicked();
			}
			
			@Override
			public int getType() {
				return TYPE_BUTTON;
			}
			
			@Override
			public int getId() {
				return ACTIONBAR_INTERNAL_EXTENDED_ACTION_ID;
			}
			
			@Override
			public int getDrawable() {
				return drawableResourceId;
			}
			
			@Override
			public CharSequence getText() {
				return null;
			}
		});
	}
	
	/**
	 * @return True if the back press was handled.
	 */
	public boolean onBackPressed() {
		// Returns true only when the search box was open; it starts the slide-out and consumes the
		// press.
		boolean result = false;
		
		if(isSearchBoxVisible() == true) {
			hideSearchBox();
			result = true;
		}
		
		return result;
	}
	
	public boolean onSearchRequested() {
		boolean result = false;
		
		// Returns false while search is disabled, so the caller can fall back to its own handling.
		if(isSearchEnabled_ == false)
			return result;
		
		if(isSearchBoxVisible() == false)
			showSearchBox();
		else {
			// If the box is already open, the current query is sent again as changing instead of
			// reopening the box.
			if(onSearchBoxListener_ != null)
				onSearchBoxListener_.onSearchQueryChanging(searchQuery_.getText().toString());
		}
		
		result = true;
		
		return result;
	}
	
	/**
	 * The inflated layout must contain every id looked up here. searchBox_ is used right away to
	 * find the query field, so it must exist.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		actionbar_ = (RelativeLayout) findViewById(R.id.actionbar);
		
		leftActionButtonContainer_ = findViewById(R.id.actionbar_left_action_button_container);
		leftActionButton_ = (Button) findViewById(R.id.actionbar_left_action_button);
		
		actionbarContent_ = findViewById(R.id.actionbar_content);
		icon_ = (ImageView) findViewById(R.id.actionbar_icon);
		
		actionBarText_ = findViewById(R.id.actionbar_text);
		title_ = (TextView) findViewById(R.id.actionbar_title);
		subTitle_ = (TextView) findViewById(R.id.actionbar_subtitle);
		
		actionContainer_ = (LinearLayout) findViewById(R.id.actionbar_action_container);
		
		searchBox_ = findViewById(R.id.actionbar_search_box);
		searchQuery_ = (EditText) searchBox_.findViewById(R.id.actionbar_search_query);
		// Raises the query field above its siblings inside the search box.
		searchQuery_.bringToFront();
		searchQuery_.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(onSearchBoxListener_ != null)
					onSearchBoxListener_.onSearchQueryChanging(searchQuery_.getText().toString());
			}
		});
		searchQuery_.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean result = false;
				
				// Acts only on the key-up of Search or Enter, and consumes those keys even with no
				// listener. An empty query is not reported as changed. Key-down events are not
				// consumed.
				if(event.getAction() == KeyEvent.ACTION_UP && (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_ENTER)) {
					result = true;
					
					if(onSearchBoxListener_ != null) {
						if(isTextViewEmpty(searchQuery_) == false)
							onSearchBoxListener_.onSearchQueryChanged(searchQuery_.getText().toString());
					}
				}
				
				return result;
			}
		});
		
		slideInAnimation_ = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_from_top);
		slideOutAnimation_ = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_to_top);
		slideInAnimation_.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationStart(Animation animation) {
				// The query is cleared and the box made VISIBLE when the slide starts, so
				// isSearchBoxVisible is already true while it slides in; the listener hears
				// onSearchBoxVisible only at the end.
				searchQuery_.setText(null);
				searchQuery_.requestFocusFromTouch();
				searchBox_.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				if(onSearchBoxListener_ != null)
					onSearchBoxListener_.onSearchBoxVisible();
			}
		});
		slideOutAnimation_.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// The box becomes GONE only when the slide ends, so isSearchBoxVisible stays true,
				// and show/hide calls stay blocked, until then.
				searchBox_.setVisibility(View.GONE);
				if(onSearchBoxListener_ != null)
					onSearchBoxListener_.onSearchBoxHidden();
			}
		});
		
		// Created in code rather than in the layout, pinned to the top-left of actionbar_ with the
		// same top and left margin. It starts GONE until showIconAsUp(true).
		backIndicator_ = new ImageView(getContext());
		backIndicator_.setImageDrawable(drawableBackIndicator_);
		backIndicator_.setVisibility(View.GONE);
		backIndicator_.setAdjustViewBounds(true);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp.setMargins(backIndicatorMargin_, backIndicatorMargin_, 0, 0);
		actionbar_.addView(backIndicator_, lp);
		
		// Clicks on the content area are ignored while the search box is open.
		actionbarContent_.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isSearchBoxVisible() == false) {
					if(onActionBarClickListener_ != null)
						onActionBarClickListener_.onActionBarClicked();
				}
			}
		});
		if(icon_ != null) {
			icon_.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// With a left action set, the icon always reports an action bar click.
					// Otherwise, while search is closed, it reports the click when the back
					// indicator is hidden and navigates back when it is shown.
					if(onLeftActionButtonClickListener_ != null) {
						if(onActionBarClickListener_ != null)
							onActionBarClickListener_.onActionBarClicked();
					}
					else {
						if(isSearchBoxVisible() == false) {
							if(backIndicator_.getVisibility() == View.GONE) {
								if(onActionBarClickListener_ != null)
									onActionBarClickListener_.onActionBarClicked();
							}
							else
								onIconOrTitleClicked();
						}
					}
				}
			});
		}
		if(title_ != null) {
			title_.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(onLeftActionButtonClickListener_ != null) {
						if(onActionBarClickListener_ != null)
							onActionBarClickListener_.onActionBarClicked();
					}
					else {
						if(isSearchBoxVisible() == false) {
							// Unlike the icon, the title reports an action bar click whenever the
							// icon is visible, even if the back indicator is shown. So when both
							// are visible, only the icon navigates back.
							if(icon_.getVisibility() == View.VISIBLE) {
								if(onActionBarClickListener_ != null)
									onActionBarClickListener_.onActionBarClicked();
							}
							else {
								if(backIndicator_.getVisibility() == View.GONE) {
									if(onActionBarClickListener_ != null)
										onActionBarClickListener_.onActionBarClicked();
								}
								else
									onIconOrTitleClicked();
							}
						}
					}
				}
			});
		}
		
		leftActionButton_.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(onLeftActionButtonClickListener_ != null)
					onLeftActionButtonClickListener_.onExtendedActionButtonClicked();
			}
		});
	}
	
	/*
	 * Action handling
	 */
	public void removeAction(Action action) {
		int count = actionContainer_.getChildCount();
		View v;
		Action a;
		Object o;
		
		for(int i = 0; i < count; i++) {
			v = actionContainer_.getChildAt(i);
			if(v != null) {
				o = v.getTag();
				if((o != null) && (o instanceof Action)) {
					a = (Action) v.getTag();
					if(a.getId() == action.getId()) {
						View actionView = v;
						// Only the String-tagged view (the divider addAction creates) directly
						// before the action is removed. The method returns right after, so the
						// outer loop never resumes.
						if(i > 0) {
							v = actionContainer_.getChildAt(i - 1);
							if((v != null) && (v.getTag() instanceof String))
								actionContainer_.removeView(v);
						}
						
						actionContainer_.removeView(actionView);
						
						return;
					}
				}
			}
		}
	}
	
	/**
	 * Fails with a logged error if the id is already present or if the subclass does not match
	 * getType. An unknown type returns without logging. Either way nothing is added.
	 */
	public void addAction(Action action) {
		int index = -1;
		int count = actionContainer_.getChildCount();
		View v;
		Action a;
		Object o;
		
		for(int i = 0; i < count; i++) {
			v = actionContainer_.getChildAt(i);
			if(v != null) {
				o = v.getTag();
				if((o != null) && (o instanceof Action)) {
					a = (Action) v.getTag();
					if(a.getId() == action.getId()) {
						Logger.error("ActionBar", "addAction(actionId=" + action.getId() + "): Unable to add action");
						return;
					}
				}
			}
		}
		
		LayoutInflater li = LayoutInflater.from(getContext());
		
		switch(action.getType()) {
			case Action.TYPE_BUTTON:
				if(action instanceof ActionButton == false) {
					Logger.error("ActionBar", "addAction: Please use ActionButton for actions using TYPE_BUTTON");
					return;
				}
				
				ActionButton aab = (ActionButton) action;
				v = li.inflate(R.layout.actionbar_actionbutton, this, false);
				aab.button_ = (Button) v;
				aab.button_.setTag(action);
				// With text, the drawable sits to the left of the label and horizontal padding is
				// applied. With null text, the drawable becomes the whole button background.
				if(aab.getText() != null) {
					aab.button_.setText(aab.getText());
					aab.button_.setCompoundDrawablesWithIntrinsicBounds(action.getDrawable(), 0, 0, 0);
					int padding = getContext().getResources().getDimensionPixelSize(R.dimen.actionbar_button_padding);
					aab.button_.setPadding(padding, 0, padding, 0);
				}
				else
					aab.button_.setBackgroundResource(action.getDrawable());
				aab.button_.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ActionButton aab = (ActionButton) v.getTag();
						if(aab != null)
							aab.onActionClicked();
					}
				});
				break;
			case Action.TYPE_TOGGLE_BUTTON:
				if(action instanceof ActionToggleButton == false) {
					Logger.error("ActionBar", "addAction: Please use ActionToggle for actions using TYPE_TOGGLE_BUTTON");
					return;
				}
				
				ActionToggleButton atb = (ActionToggleButton) action;
				v = li.inflate(R.layout.actionbar_actiontogglebutton, this, false);
				atb.toggleButton_ = (ToggleButton) v;
				v.setBackgroundResource(action.getDrawable());
				atb.toggleButton_.setTextOn(atb.getTextOn());
				atb.toggleButton_.setTextOff(atb.getTextOff());
				int padding = getContext().getResources().getDimensionPixelSize(R.dimen.actionbar_button_padding);
				atb.toggleButton_.setPadding(padding, 0, padding, 0);
				
				// The state is reset before the tag and listener are attached, so no callback
				// fires for it.
				atb.toggleButton_.setChecked(false);
				atb.toggleButton_.setTag(action);
				atb.toggleButton_.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						ActionToggleButton atb = (ActionToggleButton) buttonView.getTag();
						if((atb != null) && (atb.emitChange_ == true))
							atb.onActionChecked(isChecked);
					}
				});
				break;
			case Action.TYPE_SWITCH:
				if(action instanceof ActionSwitch == false) {
					Logger.error("ActionBar", "addAction: Please use ActionSwitch for actions using TYPE_SWITCH");
					return;
				}
				
				ActionSwitch as = (ActionSwitch) action;
				v = li.inflate(R.layout.actionbar_actionswitchbutton, this, false);
				// The switch is a child of the inflated layout; the outer view v is what is tagged
				// and added to the container.
				as.switchButton_ = (SwitchButton) v.findViewById(R.id.actionbar_compat_action_button);
				
				int bg = as.getBackgroundDrawable();
				int thumb = as.getThumbDrawable();
				int p = as.switchButton_.getPaddingLeft();
				
				if(bg > 0)
					as.switchButton_.setBackgroundResource(bg);
				if(thumb > 0)
					as.switchButton_.setThumbResource(thumb);
				// All four sides get the layout's left padding, read before the background was
				// replaced.
				as.switchButton_.setPadding(p, p, p, p);
				
				as.switchButton_.setTextOn(as.getTextOn());
				as.switchButton_.setTextOff(as.getTextOff());
				
				as.switchButton_.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(SwitchButton switchButton, boolean isChecked) {
						ActionSwitch as = (ActionSwitch) switchButton.getTag();
						if((as != null) && (as.emitChange_ == true))
							as.onActionSwitched(isChecked);
					}
				});
				
				as.switchButton_.setTag(action);
				break;
			default:
				return;
		}
		
		count = actionContainer_.getChildCount();
		// The insertion index is worked out from the child count before this action's divider is
		// added. If the last child is the extended right action, the new view goes in front of
		// it, and one further back when dividers exist. For example, with [divider, extended] the
		// count is 2, so the index becomes 1 and then 0. The divider goes at that index and the
		// view right after it; when the index stays -1 both are appended.
		if((count > 0) && (action.getId() != ACTIONBAR_INTERNAL_EXTENDED_ACTION_ID)) {
			// The last child always holds an Action tag here, since each insertion adds the
			// divider before its action view and removeAction takes out the pair.
			a = (Action) actionContainer_.getChildAt(count - 1).getTag();
			
			if((a != null) && (a.getId() == ACTIONBAR_INTERNAL_EXTENDED_ACTION_ID)) {
				index = count - 1;
				
				if(drawableDivider_ != null)
					index--;
			}
		}
		
		// Switch actions never get a divider.
		if((drawableDivider_ != null) && (action.getType() != Action.TYPE_SWITCH)) {
			ImageView iv = new ImageView(getContext());
			iv.setImageDrawable(drawableDivider_);
			iv.setAdjustViewBounds(false);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			iv.setTag("ACTION_DIVIDER");
			
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, getResources().getDimensionPixelOffset(R.dimen.actionbar_height));
			// An index of -1 appends; otherwise the divider goes at the computed slot and the
			// index is moved past it for the action view.
			actionContainer_.addView(iv, index, lp);
			if(index >= 0)
				index++;
		}
		
		v.setTag(action);
		actionContainer_.addView(v, index);
	}

	/**
	 * Clicking the search button does nothing while search is disabled, because onSearchRequested
	 * returns early.
	 */
	public void addSearchAction() {
		addAction(new ActionButton() {
			@Override
			public void onActionClicked() {
				onSearchRequested();
			}
			
			@Override
			public int getType() {
				return TYPE_BUTTON;
			}
			
			@Override
			public CharSequence getText() {
				return null;
			}
			
			@Override
			public int getId() {
				return ACTIONBAR_INTERNAL_SEARCH_ACTION_ID;
			}
			
			@Override
			public int getDrawable() {
				return R.drawable.search_phone_button_selector;
			}
		});
	}
	
	public void setOnActionBarClickListener(OnActionBarClickListener onActionBarClickListener) {
		onActionBarClickListener_ = onActionBarClickListener;
	}
	
	/**
	 * The show and hide methods for the icon, title and subtitle do nothing while the search box
	 * is open, so they do not change the state that hideSearchBox restores. The show methods also
	 * make the content container visible again if it was GONE.
	 */
	public void showIcon() {
		if(isSearchBoxVisible() == false) {
			if(actionbarContent_.getVisibility() == View.GONE)
				actionbarContent_.setVisibility(View.VISIBLE);
			icon_.setVisibility(View.VISIBLE);
		}
	}
	
	public void hideIcon() {
		if(isSearchBoxVisible() == false)
			icon_.setVisibility(View.GONE);
	}
	
	/**
	 * Not blocked by the search box. This visibility also decides whether icon and title clicks
	 * navigate back.
	 */
	public void showIconAsUp(boolean show) {
		backIndicator_.setVisibility(show == true ? View.VISIBLE : View.GONE);
	}
	
	public void showTitle() {
		if(isSearchBoxVisible() == false) {
			if(actionbarContent_.getVisibility() == View.GONE)
				actionbarContent_.setVisibility(View.VISIBLE);
			title_.setVisibility(View.VISIBLE);
		}
	}
	
	public void hideTitle() {
		if(isSearchBoxVisible() == false)
			title_.setVisibility(View.GONE);
	}
	
	public void showSubTitle() {
		if(isSearchBoxVisible() == false) {
			if(actionbarContent_.getVisibility() == View.GONE)
				actionbarContent_.setVisibility(View.VISIBLE);
			subTitle_.setVisibility(View.VISIBLE);
		}
	}
	
	public void hideSubTitle() {
		if(isSearchBoxVisible() == false)
			subTitle_.setVisibility(View.GONE);
	}
	
	public void setIconDrawable(Drawable iconDrawable) {
		icon_.setImageDrawable(iconDrawable);
	}
	
	public void setIconResource(int resource) {
		icon_.setImageResource(resource);
	}
	
	public void setTitle(CharSequence title) {
		title_.setText(title);
	}
	
	public void setTitleRightDrawable(int resId) {
		title_.setCompoundDrawablesWithIntrinsicBounds(0, 0, resId, 0);
	}
	
	public void setSubTitle(CharSequence title) {
		subTitle_.setText(title);
	}
	
	/**
	 * Returns true for null text or text of length zero.
	 */
	private boolean isTextViewEmpty(TextView textView) {
		CharSequence query = textView.getText();
		return (query == null || query.length() == 0);
	}
	
	/**
	 * The title and subtitle count as visible only when they have text. For example, a VISIBLE
	 * title with empty text gives wasTitleVisible_ = false, so it is not faded and hideSearchBox
	 * does not fade it back in.
	 */
	private void showSearchBox() {
		if(!isSearchBoxVisible()) {
			searchBox_.startAnimation(slideInAnimation_);
			
			wasIconVisible_ = icon_.getVisibility() == View.VISIBLE;
			wasTitleVisible_ = title_.getVisibility() == View.VISIBLE && isTextViewEmpty(title_) == false;
			wasSubTitleVisible_ = subTitle_.getVisibility() == View.VISIBLE && isTextViewEmpty(subTitle_) == false;
			
			Animation anim;
			
			if(wasIconVisible_) {
				anim = new AlphaAnimation(1.0f, 0.0f);
				// Each fade lasts 300 ms, and its listener sets the view GONE when it ends.
				anim.setDuration(300);
				anim.setAnimationListener(fadeOutIconListener_);
				icon_.startAnimation(anim);
			}
			if(wasTitleVisible_) {
				anim = new AlphaAnimation(1.0f, 0.0f);
				anim.setDuration(300);
				anim.setAnimationListener(fadeOutTitleListener_);
				title_.startAnimation(anim);
			}
			if(wasSubTitleVisible_) {
				anim = new AlphaAnimation(1.0f, 0.0f);
				anim.setDuration(300);
				anim.setAnimationListener(fadeOutSubTitleListener_);
				subTitle_.startAnimation(anim);
			}
		}
	}
	
	/**
	 * Only views recorded as visible by the last showSearchBox are faded back in, each over 300
	 * ms.
	 */
	public void hideSearchBox() {
		if(isSearchBoxVisible() == true) {
			searchBox_.startAnimation(slideOutAnimation_);
			
			Animation anim;
			
			if(wasIconVisible_) {
				anim = new AlphaAnimation(0.0f, 1.0f);
				anim.setDuration(300);
				anim.setAnimationListener(fadeInIconListener_);
				icon_.startAnimation(anim);
			}
			if(wasTitleVisible_) {
				anim = new AlphaAnimation(0.0f, 1.0f);
				anim.setDuration(300);
				anim.setAnimationListener(fadeInTitleListener_);
				title_.startAnimation(anim);
			}
			if(wasSubTitleVisible_) {
				anim = new AlphaAnimation(0.0f, 1.0f);
				anim.setDuration(300);
				anim.setAnimationListener(fadeInSubTitleListener_);
				subTitle_.startAnimation(anim);
			}
		}
	}
	
	/**
	 * Restores the saved state at once, with no animation and no OnSearchBoxListener callbacks.
	 */
	public void resetSearchBox() {
		if(isSearchBoxVisible()) {
			searchBox_.setVisibility(View.GONE);

			if(wasIconVisible_)
				icon_.setVisibility(View.VISIBLE);
			if(wasTitleVisible_)
				title_.setVisibility(View.VISIBLE);
			if(wasSubTitleVisible_)
				subTitle_.setVisibility(View.VISIBLE);
		}
	}
	
	public boolean isSearchBoxVisible() {
		// The null check makes calls made before onFinishInflate return false.
		return (searchBox_ != null) && (searchBox_.getVisibility() == View.VISIBLE);
	}
	
	/**
	 * With the back indicator shown, a FragmentActivity gets onBackPressed; any other activity is
	 * finished. A null activity_ here means setActivity was never called.
	 */
	private void onIconOrTitleClicked() {
		if(backIndicator_.getVisibility() != View.GONE) {
			if(activity_ instanceof FragmentActivity) {
				FragmentActivity fa = (FragmentActivity) activity_;
				fa.onBackPressed();
			}
			else
				activity_.finish();
		}
	}
}
