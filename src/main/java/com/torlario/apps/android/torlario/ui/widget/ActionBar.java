/*
 * Custom action bar view that, after inflation, wires up a title area, a row of action buttons, an
 * optional sliding search box and a side list that is revealed by sliding the main content
 * sideways. Callers add buttons through addAction, and each button carries its Action as a tag so
 * the shared onClick can dispatch to it; the search and extended-list buttons are internal actions
 * of the same kind. The navigation button and the extended action button each toggle one shared
 * list by translating the main content right or left, leaving a bar-height strip on screen that a
 * tap inhibitor view covers so a tap there closes the list again. The mode field records which
 * adapter is showing, so item taps reach either the navigation handler, which may swap in a
 * fragment, or the extended-action listener. onFinishInflate must have run before the other
 * methods, since it looks up the child views they use.
 */
package com.torlario.apps.android.torlario.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlario.apps.android.torlario.R;

public class ActionBar extends ExAbsoluteLayout implements View.OnClickListener {
	/**
	 * Ids returned by the two internal actions built in addSearchAction and addExtendedActionList.
	 */
	private static final int ACTIONBAR_INTERNAL_SEARCH_ACTION_ID = 0x1092;
	private static final int ACTIONBAR_INTERNAL_EXTENDED_ACTION_ID = 0x1093;

	/**
	 * Which adapter the shared list is currently showing; onExtendedActionListItemSelected uses it
	 * to choose how an item tap is handled.
	 */
	private static final int EXTENDED_ACTION_LIST_MODE_NONE = 0;
	private static final int EXTENDED_ACTION_LIST_MODE_NAVIGATION = 1;
	private static final int EXTENDED_ACTION_LIST_MODE_ACTIONS = 2;

	/**
	 * Needed for up navigation in onIconOrTitleClicked and for fragment replacement in
	 * onNavigationItemSelected; set through setActivity.
	 */
	private Activity activity_ = null;

	private Drawable drawableBackIndicator_ = null;
	private Drawable drawableDivider_ = null;
	private ListView extendedActionList_ = null;
	private View mainContent_ = null;
	private RelativeLayout actionbar_= null;
	private View navigationButtonContainer_ = null;
	private Button navigationButton_ = null;
	private ImageView backIndicator_ = null;
	private View actionbarContent_ = null;
	private ImageView icon_ = null;
	private View actionBarText_ = null;
	private TextView title_ = null;
	private TextView subTitle_ = null;
	private LinearLayout actionContainer_ = null;
	private FrameLayout activityContent_ = null;
	private View searchBox_ = null;
	private EditText searchQuery_ = null;

	private Animation slideInAnimation_ = null;
	private Animation slideOutAnimation_ = null;
	private Animation fadeInAnimation_ = null;
	private Animation fadeOutAnimation_ = null;

	private OnSearchBoxListener onSearchBoxListener_ = null;

	/**
	 * Set when a slide opens the list and reset to NONE when a close starts, not when the close
	 * animation ends.
	 */
	private int extendedActionListMode_ = EXTENDED_ACTION_LIST_MODE_NONE;

	/**
	 * Shared by the navigation and extended-action toggles, so whichever button is tapped next
	 * closes the list rather than opening another.
	 */
	private boolean isExtendedActionListVisible_ = false;

	/**
	 * Empty views the width of the bar height, shown only while the list is open, covering the
	 * strip of main content left on screen so a tap there closes the list.
	 */
	private View leftTapInhibitor_ = null;
	private View rightTapInhibitor_ = null;

	private OnExtendedActionItemClickListener onNavigationItemClickListener_ = null;
	private OnExtendedActionItemClickListener onExtendedActionItemClickListener_ = null;
	private OnActionBarClickListener onActionBarClickListener_ = null;

	private ListAdapter navigationListAdapter_ = null;
	private ListAdapter extendedActionsListAdapter_ = null;

	public interface OnSearchBoxListener {
		public void onSearchBoxVisible();
		public void onSearchBoxHidden();
		public void onSearchQueryChange(String query);
	}

	/**
	 * A list adapter may also implement this so each entry can be classified as a plain action or
	 * a fragment; item taps are handled only when the adapter does.
	 */
	public interface ExtendedActionListAdapter {
		public static final int ACTION_ENTRY_ACTION = 0;
		public static final int ACTION_ENTRY_FRAGMENT = 1;

		public int getActionType(int position);

		public Fragment getFragment(int position);
	}

	/**
	 * Describes one bar button; the type chooses the layout inflated in addAction and
	 * onActionClicked runs when the button is tapped.
	 */
	public interface Action {
		public static final int TYPE_BUTTON = 1;
		public static final int TYPE_TOGGLE_BUTTON = 2;

		public int getId();
		public int getType();
		public int getDrawable();
		public String getText();
		public void onActionClicked();
	}

	/**
	 * Receives the tapped entry's list position as entryId.
	 */
	public interface OnExtendedActionItemClickListener {
		public void onExtendedActionItemClicked(int entryId);
	}

	public interface OnActionBarClickListener {
		public void onActionBarClicked();
	}

	public ActionBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// A missing divider means no dividers are drawn between actions.
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ActionBarCompat);
		drawableBackIndicator_ = typedArray.getDrawable(R.styleable.ActionBarCompat_actionBackIndicatorDrawable);
		drawableDivider_ = typedArray.getDrawable(R.styleable.ActionBarCompat_actionDividerDrawable);
		typedArray.recycle();
	}

	/**
	 * Both shorter constructors funnel into the three-argument one, so the styled attributes are
	 * read in every case.
	 */
	public ActionBar(Context context) {
		this(context, null);
	}

	public ActionBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public void setActivity(Activity activity) {
		activity_ = activity;
	}

	public void setOnSearchBoxListener(OnSearchBoxListener onSearchBoxListener) {
		onSearchBoxListener_ = onSearchBoxListener;
	}

	/**
	 * Lets the hosting activity give the search box first claim on a back press; returns true only
	 * when an open box was closed.
	 */
	public boolean onBackPressed() {
		boolean handled = false;

		if (isSearchBoxVisible()) {
			hideSearchBox();
			handled = true;
		}

		return handled;
	}

	/**
	 * The first request opens the box; a request while it is already open re-sends the current
	 * query, so it acts as a submit. Returns false when the layout has no search box.
	 */
	public boolean onSearchRequested() {
		boolean handled = false;

		if (searchBox_ != null) {
			if (!isSearchBoxVisible()) {
				showSearchBox();
			} else {
				if (onSearchBoxListener_ != null) {
					onSearchBoxListener_.onSearchQueryChange(searchQuery_.getText().toString());
				}
			}
			handled = true;
		}

		return handled;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Extended Action List
		extendedActionList_ = (ListView)findViewById(R.id.actionbar_extended_action_list);
		extendedActionList_.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// A cache colour hint of 0 is transparent, so the list's background shows through while it
		// scrolls.
		extendedActionList_.setCacheColorHint(0);
		extendedActionList_.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onExtendedActionListItemSelected(position);
			}
		});

		// Main Content
		mainContent_ = findViewById(R.id.main_content);
		// Registering a listener makes the content view clickable, so taps on it are consumed here
		// instead of reaching views behind it.
		mainContent_.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});

		// Activity Content
		activityContent_ = (FrameLayout)findViewById(R.id.activity_content);

		// ActionBar
		actionbar_ = (RelativeLayout)findViewById(R.id.actionbar);

		// Navigation Button
		navigationButtonContainer_ = findViewById(R.id.actionbar_navigation_list_button_container);
		navigationButton_ = (Button)findViewById(R.id.actionbar_navigation_list_button);

		// Actionbar Content
		actionbarContent_ = findViewById(R.id.actionbar_content);
		icon_ = (ImageView)findViewById(R.id.actionbar_icon);
		actionBarText_ = findViewById(R.id.actionbar_text);
		title_ = (TextView)findViewById(R.id.actionbar_title);
		subTitle_ = (TextView)findViewById(R.id.actionbar_subtitle);

		// Action Container
		actionContainer_ = (LinearLayout)findViewById(R.id.actionbar_action_container);

		// Search Box
		searchBox_ = findViewById(R.id.actionbar_search_box);
		if (searchBox_ != null) {
			searchQuery_ = (EditText)searchBox_.findViewById(R.id.actionbar_search_query);
			if (searchQuery_ != null) {
				// Keeps the query field above its siblings inside the search box for drawing and
				// touch order.
				searchQuery_.bringToFront();
				// Reports every edit, including the clearing done in showSearchBox, which sends an
				// empty query.
				searchQuery_.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						if (onSearchBoxListener_ != null) {
							onSearchBoxListener_.onSearchQueryChange(searchQuery_.getText().toString());
						}
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {

					}

					@Override
					public void afterTextChanged(Editable s) {

					}
				});
			}
		}

		// Animations
		slideInAnimation_ = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_from_top);
		slideOutAnimation_ = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_to_top);
		// Fill-after keeps the icon and title text at the end alpha, so they stay invisible while
		// the search box is shown and visible again after it hides.
		fadeInAnimation_ = new AlphaAnimation(0, 1);
		fadeInAnimation_.setDuration(300);
		fadeInAnimation_.setFillAfter(true);
		fadeOutAnimation_ = new AlphaAnimation(1, 0);
		fadeOutAnimation_.setDuration(300);
		fadeOutAnimation_.setFillAfter(true);

		// The listener is told the box is visible only once the slide-in finishes.
		slideInAnimation_.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (onSearchBoxListener_ != null) {
					onSearchBoxListener_.onSearchBoxVisible();
				}
			}
		});

		slideOutAnimation_.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			// The box stays VISIBLE during the slide-out, so isSearchBoxVisible keeps returning
			// true until this runs.
			@Override
			public void onAnimationEnd(Animation animation) {
				searchBox_.setVisibility(View.GONE);

				if (onSearchBoxListener_ != null) {
					onSearchBoxListener_.onSearchBoxHidden();
				}
			}
		});

		// The back indicator is built in code and pinned to the bar's top-left corner with a
		// 3-pixel margin; it stays hidden until showIconAsUp(true).
		backIndicator_ = new ImageView(getContext());
		backIndicator_.setImageDrawable(drawableBackIndicator_);
		backIndicator_.setVisibility(View.GONE);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp.setMargins(3, 3, 0, 0);
		actionbar_.addView(backIndicator_, lp);

		// Taps on the bar content are reported only while the search box is closed.
		actionbarContent_.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isSearchBoxVisible()) {
					if (onActionBarClickListener_ != null) {
						onActionBarClickListener_.onActionBarClicked();
					}
				}
			}
		});

		if (icon_ != null) {
			icon_.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// With a navigation adapter set, the icon acts like the rest of the bar;
					// otherwise it triggers up navigation.
					if (navigationListAdapter_ != null) {
						if (onActionBarClickListener_ != null) {
							onActionBarClickListener_.onActionBarClicked();
						}
					} else {
						if (!isSearchBoxVisible()) {
							onIconOrTitleClicked();
						}
					}
				}
			});
		}

		if (title_ != null) {
			title_.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (navigationListAdapter_ != null) {
						if (onActionBarClickListener_ != null) {
							onActionBarClickListener_.onActionBarClicked();
						}
					} else {
						if (!isSearchBoxVisible()) {
							// When the icon is showing, the title behaves like the rest of the bar
							// and up navigation is left to the icon.
							if (icon_.getVisibility() == View.VISIBLE) {
								if (onActionBarClickListener_ != null) {
									onActionBarClickListener_.onActionBarClicked();
								}
							} else {
								onIconOrTitleClicked();
							}
						}
					}
				}
			});
		}

		if (navigationButton_ != null) {
			navigationButton_.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onNavigationButtonClicked();
				}
			});
		}

		// LeftTapInhibitor
		int barHeight = getContext().getResources().getDimensionPixelOffset(R.dimen.actionbar_height);
		leftTapInhibitor_ = new FrameLayout(getContext());
		leftTapInhibitor_.setVisibility(View.GONE);
		LayoutParams layoutParams = new LayoutParams(barHeight, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0);
		layoutParams.alignParentLeft = true;
		// Shown only while the extended action list is open, when the content strip sits at the
		// left edge; tapping it toggles that list closed.
		leftTapInhibitor_.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onExtendedActionButtonClicked();
			}
		});
		addView(leftTapInhibitor_, layoutParams);

		// RightTabInhibitor
		rightTapInhibitor_ = new FrameLayout(getContext());
		rightTapInhibitor_.setVisibility(View.GONE);
		layoutParams = new LayoutParams(barHeight, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0);
		layoutParams.alignParentRight = true;
		// Mirror of the left inhibitor for the navigation list, which leaves the content strip at
		// the right edge.
		rightTapInhibitor_.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onNavigationButtonClicked();
			}
		});
		addView(rightTapInhibitor_, layoutParams);
	}

	/**
	 * Appends a divider, when a divider drawable is set, and then the button, so the first action
	 * is also preceded by a divider.
	 */
	public void addAction(Action action) {
		if (extendedActionsListAdapter_ != null) {
			int layoutIndex = actionContainer_.getChildCount() - 1;

			// Do we need a second divider?
			if (drawableDivider_ != null) {
				int i = layoutIndex - 1;
			}
		}

		// Add divider to separate buttons
		if (drawableDivider_ != null) {
			ImageView divider = new ImageView(getContext());
			divider.setImageDrawable(drawableDivider_);
			divider.setAdjustViewBounds(true);
			actionContainer_.addView(divider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
		}

		LayoutInflater layoutInflater = LayoutInflater.from(getContext());
		View view = null;

		switch (action.getType()) {
			case Action.TYPE_BUTTON: {
				// A button without text shows its drawable as the whole background; with text the
				// drawable is a left compound drawable and horizontal padding from resources makes
				// room for the label.
				view = layoutInflater.inflate(R.layout.actionbar_actionbutton, this, false);
				Button button = (Button)view;
				if (action.getText() == null) {
					button.setBackgroundResource(action.getDrawable());
				} else {
					button.setText(action.getText());
					button.setCompoundDrawablesWithIntrinsicBounds(action.getDrawable(), 0, 0, 0);
					int padding = getContext().getResources().getDimensionPixelSize(R.dimen.actionbar_button_padding);
					button.setPadding(padding, 0, padding, 0);
				}
			}
				break;
			case Action.TYPE_TOGGLE_BUTTON: {
				view = layoutInflater.inflate(R.layout.actionbar_actiontogglebutton, this, false);
				view.setBackgroundResource(action.getDrawable());
			}
				break;
			// Unknown types add no button.
			default:
				// Do nothing
				return;
		}

		// The tag is how the shared onClick finds the action to run.
		view.setTag(action);
		view.setOnClickListener(this);

		actionContainer_.addView(view);
	}

	/**
	 * Icon-only button that routes taps through onSearchRequested, so a first tap opens the box
	 * and later taps resubmit the query.
	 */
	public void addSearchAction() {
		addAction(new Action() {
			@Override
			public int getId() {
				return ACTIONBAR_INTERNAL_SEARCH_ACTION_ID;
			}

			@Override
			public int getType() {
				return TYPE_BUTTON;
			}

			@Override
			public int getDrawable() {
				return R.drawable.search_phone_button_selector;
			}

			@Override
			public String getText() {
				return null;
			}

			@Override
			public void onActionClicked() {
				onSearchRequested();
			}
		});
	}

	public void setOnActionBarClickListener(OnActionBarClickListener onActionBarClickListener) {
		onActionBarClickListener_ = onActionBarClickListener;
	}

	public void setOnNavigationItemClickListener(OnExtendedActionItemClickListener onNavigationItemClickListener) {
		onNavigationItemClickListener_ = onNavigationItemClickListener;
	}

	public void setOnExtendedActionItemClickLIstener(OnExtendedActionItemClickListener onExtendedActionItemClickListener) {
		onExtendedActionItemClickListener_ = onExtendedActionItemClickListener;
	}

	/**
	 * Also changes icon and title taps: once an adapter is set they report a bar click instead of
	 * triggering up navigation. The icon is centred by clearing its left margin.
	 */
	public void setNavigationAdapter(ListAdapter adapter) {
		navigationButtonContainer_.setVisibility(View.VISIBLE);

		navigationListAdapter_ = adapter;

		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)icon_.getLayoutParams();
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp.leftMargin = 0;
		icon_.setLayoutParams(lp);
	}

	/**
	 * The button toggles the list open with this adapter; the adapter is kept for item
	 * classification in onExtendedActionListItemSelected.
	 */
	public void addExtendedActionList(final int drawableId, ListAdapter adapter) {
		extendedActionsListAdapter_ = adapter;

		addAction(new Action() {
			@Override
			public int getId() {
				return ACTIONBAR_INTERNAL_EXTENDED_ACTION_ID;
			}

			@Override
			public int getType() {
				return TYPE_BUTTON;
			}

			@Override
			public int getDrawable() {
				return drawableId;
			}

			@Override
			public String getText() {
				return null;
			}

			@Override
			public void onActionClicked() {
				onExtendedActionButtonClicked();
			}
		});
	}

	// Selects a navigation item on the active navigation list.
	// This should only be called after calling setNavigationAdapter
	public void setNavigationSelection(int selection) {
		onNavigationItemSelected(selection);
	}

	/**
	 * The bar content container may be GONE, so it is made visible first; hideIcon does not hide
	 * the container.
	 */
	public void showIcon() {
		if (actionbarContent_.getVisibility() == View.GONE) {
			actionbarContent_.setVisibility(View.VISIBLE);
		}
		icon_.setVisibility(View.VISIBLE);
	}

	public void hideIcon() {
		icon_.setVisibility(View.GONE);
	}

	/**
	 * The indicator's visibility also decides whether icon or title taps perform up navigation.
	 */
	public void showIconAsUp(boolean state) {
		backIndicator_.setVisibility((!state ? View.GONE : View.VISIBLE));
	}

	public void showTitle() {
		if (actionbarContent_.getVisibility() == View.GONE) {
			actionbarContent_.setVisibility(View.VISIBLE);
		}
		title_.setVisibility(View.VISIBLE);
	}

	public void hideTitle() {
		title_.setVisibility(View.GONE);
	}

	public void showSubTitle() {
		if (actionbarContent_.getVisibility() == View.GONE) {
			actionbarContent_.setVisibility(View.VISIBLE);
		}
		subTitle_.setVisibility(View.VISIBLE);
	}

	public void hideSubTitle() {
		subTitle_.setVisibility(View.GONE);
	}

	public void setIconDrawable(Drawable iconDrawable) {
		icon_.setImageDrawable(iconDrawable);
	}

	public void setIconResource(int resource) {
		icon_.setImageResource(resource);
	}

	public void setTitle(String title) {
		title_.setText(title);
	}

	public void setSubTitle(String title) {
		subTitle_.setText(title);
	}

	@Override
	public void onClick(View v) {
		Object obj = v.getTag();
		if (obj instanceof Action) {
			Action action = (Action)obj;
			action.onActionClicked();
		}
	}

	private void showSearchBox() {
		if (searchBox_ != null) {
			// Clearing the field first fires the text watcher, so the listener receives an empty
			// query as the box opens.
			searchQuery_.setText(null);
			searchQuery_.requestFocusFromTouch();
			searchBox_.setVisibility(View.VISIBLE);
			searchBox_.startAnimation(slideInAnimation_);
			icon_.startAnimation(fadeOutAnimation_);
			actionBarText_.startAnimation(fadeOutAnimation_);
		}
	}

	/**
	 * Only starts the animations; the box becomes GONE and the listener hears of it in the
	 * slide-out animation's end callback.
	 */
	public void hideSearchBox() {
		if (searchBox_ != null) {
			searchBox_.startAnimation(slideOutAnimation_);
			icon_.startAnimation(fadeInAnimation_);
			actionBarText_.startAnimation(fadeInAnimation_);
		}
	}

	public boolean isSearchBoxVisible() {
		return (searchBox_ != null && searchBox_.getVisibility() == View.VISIBLE);
	}

	/**
	 * Acts only while the back indicator is shown. A FragmentActivity gets a back press so its
	 * fragment back stack is honoured; any other activity is finished. Requires setActivity to
	 * have been called.
	 */
	private void onIconOrTitleClicked() {
		if (backIndicator_.getVisibility() != View.GONE) {
			if (activity_ instanceof FragmentActivity) {
				FragmentActivity fragmentActivity = (FragmentActivity)activity_;
				fragmentActivity.onBackPressed();
			} else {
				activity_.finish();
			}
		}
	}

	/**
	 * Toggles the navigation list by sliding the main content right. Example: width 480 and bar
	 * height 48 translate the content by 432, and the end callback moves its x to 432 so the
	 * position sticks after the animation; closing translates by -432 and resets x to 0.
	 */
	private void onNavigationButtonClicked() {
		final int activityWidth = getWidth();
		final int barHeight = getContext().getResources().getDimensionPixelOffset(R.dimen.actionbar_height);

		// Clears any left padding left behind by the extended action mode.
		extendedActionList_.setPadding(0, 0, 0, 0);

		// The content view must be an ActionBarRelativeLayout, which holds the animation listener
		// used below.
		final ActionBarRelativeLayout mainContent = (ActionBarRelativeLayout)mainContent_;

		if (!isExtendedActionListVisible_) {
			isExtendedActionListVisible_ = true;
			extendedActionListMode_ = EXTENDED_ACTION_LIST_MODE_NAVIGATION;
			// The adapter is attached before the slide so the list is populated as it is revealed.
			extendedActionList_.setAdapter(navigationListAdapter_);
			TranslateAnimation slideRightAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, activityWidth - barHeight, TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, 0.0f);
			slideRightAnimation.setDuration(300);
			slideRightAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
			mainContent.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					LayoutParams lp = (LayoutParams)mainContent_.getLayoutParams();
					lp.x = activityWidth - barHeight;
					mainContent_.setLayoutParams(lp);

					rightTapInhibitor_.setVisibility(View.VISIBLE);
				}
			});
			mainContent_.startAnimation(slideRightAnimation);
		} else {
			isExtendedActionListVisible_ = false;
			extendedActionListMode_ = EXTENDED_ACTION_LIST_MODE_NONE;

			TranslateAnimation slideLeftAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, barHeight - activityWidth, TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, 0.0f);
			slideLeftAnimation.setDuration(300);
			slideLeftAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
			mainContent.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The adapter is detached only after the content covers the list again.
					extendedActionList_.setAdapter(null);
					LayoutParams layoutParams = (LayoutParams)mainContent_.getLayoutParams();
					layoutParams.x = 0;
					mainContent_.setLayoutParams(layoutParams);

					rightTapInhibitor_.setVisibility(View.GONE);
				}
			});
			mainContent_.startAnimation(slideLeftAnimation);
		}
	}

	/**
	 * Toggles the extended action list by sliding the main content left, the mirror of
	 * onNavigationButtonClicked. Example: width 480 and bar height 48 translate by -432 and set x
	 * to -432, leaving a 48-pixel strip at the left edge.
	 */
	private void onExtendedActionButtonClicked() {
		final int activityWidth = getWidth();
		final int barHeight = getContext().getResources().getDimensionPixelOffset(R.dimen.actionbar_height);

		final ActionBarRelativeLayout mainContent = (ActionBarRelativeLayout)mainContent_;

		if (!isExtendedActionListVisible_) {
			isExtendedActionListVisible_ = true;
			extendedActionListMode_ = EXTENDED_ACTION_LIST_MODE_ACTIONS;
			// Left padding equal to the bar height keeps list entries out from under the content
			// strip that stays at the left edge.
			extendedActionList_.setPadding(barHeight, 0, 0, 0);
			extendedActionList_.setAdapter(extendedActionsListAdapter_);
			TranslateAnimation slideLeftAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, barHeight - activityWidth, TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, 0.0f);
			slideLeftAnimation.setDuration(300);
			slideLeftAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
			mainContent.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					LayoutParams lp = (LayoutParams)mainContent_.getLayoutParams();
					lp.x = barHeight - activityWidth;
					mainContent_.setLayoutParams(lp);

					leftTapInhibitor_.setVisibility(View.VISIBLE);
				}
			});
			mainContent_.startAnimation(slideLeftAnimation);
		} else {
			isExtendedActionListVisible_ = false;
			extendedActionListMode_ = EXTENDED_ACTION_LIST_MODE_NONE;

			// This local is not used; the end callback fetches the layout params itself.
			LayoutParams layoutParams = (LayoutParams)mainContent_.getLayoutParams();
			TranslateAnimation slideRightAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, activityWidth - barHeight, TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, 0.0f);
			slideRightAnimation.setDuration(300);
			slideRightAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
			mainContent.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					LayoutParams layoutParams = (LayoutParams)mainContent_.getLayoutParams();
					layoutParams.x = 0;
					mainContent_.setLayoutParams(layoutParams);

					leftTapInhibitor_.setVisibility(View.GONE);
					// Adapter and padding are cleared only after the content has slid back over
					// the list.
					extendedActionList_.setAdapter(null);
					extendedActionList_.setPadding(0, 0, 0, 0);
				}
			});
			mainContent_.startAnimation(slideRightAnimation);
		}
	}

	/**
	 * Ignores adapters that do not implement ExtendedActionListAdapter. Action entries notify the
	 * listener and then toggle the navigation list, which closes it when reached from an open
	 * list; a fragment entry with no fragment just toggles.
	 */
	private void onNavigationItemSelected(final int position) {
		if (navigationListAdapter_ != null && navigationListAdapter_ instanceof ExtendedActionListAdapter) {
			ExtendedActionListAdapter navigationAdapter = (ExtendedActionListAdapter)navigationListAdapter_;
			int navigationType = navigationAdapter.getActionType(position);
			if (navigationType == ExtendedActionListAdapter.ACTION_ENTRY_ACTION) {
				if (onNavigationItemClickListener_ != null) {
					onNavigationItemClickListener_.onExtendedActionItemClicked(position);
				}

				onNavigationButtonClicked();
			} else {
				final int activityWidth = getWidth();
				final int barHeight = getContext().getResources().getDimensionPixelOffset(R.dimen.actionbar_height);

				final ActionBarRelativeLayout mainContent = (ActionBarRelativeLayout)mainContent_;

				final Fragment fragment = ((ExtendedActionListAdapter) navigationListAdapter_).getFragment(position);
				if (fragment != null) {
					final FragmentActivity fragmentActivity = (FragmentActivity)activity_;
					if (fragmentActivity != null) {
						// With the list open, the content first slides off the right edge, the
						// fragment is swapped while it is hidden, and it then slides back to 0.
						// Example: width 480 and bar height 48: from x 432 it moves 48 to 480, x
						// is set to 480, then it moves -480 back to 0.
						if (isExtendedActionListVisible_) {
							TranslateAnimation slideOutAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, barHeight, TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, 0.0f);
							slideOutAnimation.setDuration(300);
							slideOutAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
							mainContent.setAnimationListener(new Animation.AnimationListener() {
								@Override
								public void onAnimationStart(Animation animation) {

								}

								@Override
								public void onAnimationRepeat(Animation animation) {

								}

								@Override
								public void onAnimationEnd(Animation animation) {
									LayoutParams lp = (LayoutParams)mainContent_.getLayoutParams();
									lp.x = getWidth();
									mainContent_.setLayoutParams(lp);

									FragmentTransaction ft = fragmentActivity.getSupportFragmentManager().beginTransaction();
									ft.replace(R.id.activity_content, fragment);
									// Each navigation choice replaces the content without adding
									// to the back stack.
									ft.disallowAddToBackStack();
									ft.commit();

									// Slide closed
									isExtendedActionListVisible_ = false;
									extendedActionListMode_ = EXTENDED_ACTION_LIST_MODE_NONE;

									TranslateAnimation slideLeftAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, -activityWidth, TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, 0.0f);
									slideLeftAnimation.setDuration(300);
									slideLeftAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
									mainContent.setAnimationListener(new Animation.AnimationListener() {
										@Override
										public void onAnimationStart(Animation animation) {

										}

										@Override
										public void onAnimationRepeat(Animation animation) {

										}

										@Override
										public void onAnimationEnd(Animation animation) {
											extendedActionList_.setAdapter(null);
											LayoutParams layoutParams = (LayoutParams)mainContent_.getLayoutParams();
											layoutParams.x = 0;
											mainContent_.setLayoutParams(layoutParams);

											// Only the right inhibitor is hidden, since this path
											// starts from the navigation list.
											rightTapInhibitor_.setVisibility(View.GONE);
										}
									});
									mainContent_.startAnimation(slideLeftAnimation);
								}
							});
							mainContent_.startAnimation(slideOutAnimation);
						} else {
							// With the list closed, as when called through setNavigationSelection,
							// the fragment is swapped at once without animation.
							FragmentTransaction ft = fragmentActivity.getSupportFragmentManager().beginTransaction();
							ft.replace(R.id.activity_content, fragment);
							ft.disallowAddToBackStack();
							ft.commit();
						}
					}
				} else {
					onNavigationButtonClicked();
				}
			}
		}
	}

	/**
	 * Navigation mode defers to onNavigationItemSelected; any other mode, including NONE, uses the
	 * extended action adapter. Here only action entries are reported, fragment entries do nothing,
	 * and the list stays open.
	 */
	private void onExtendedActionListItemSelected(int position) {
		if (extendedActionListMode_ == EXTENDED_ACTION_LIST_MODE_NAVIGATION) {
			onNavigationItemSelected(position);
		} else {
			if (extendedActionsListAdapter_ != null &&  extendedActionsListAdapter_ instanceof ExtendedActionListAdapter) {
				ExtendedActionListAdapter actionAdapter = (ExtendedActionListAdapter) extendedActionsListAdapter_;
				int actionType = actionAdapter.getActionType(position);
				if (actionType == ExtendedActionListAdapter.ACTION_ENTRY_ACTION) {
					if (onExtendedActionItemClickListener_ != null) {
						onExtendedActionItemClickListener_.onExtendedActionItemClicked(position);
					}
				}
			}
		}
	}
}
