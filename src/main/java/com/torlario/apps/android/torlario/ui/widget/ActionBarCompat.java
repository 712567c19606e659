/*
 * Provides a custom action bar whose icon, title, subtitle, action container and optional search
 * box come from inflated child views, located once in onFinishInflate. A back indicator image is
 * added in code at the top left. Actions are appended to the container, each preceded by a divider
 * when a divider drawable is set, and one shared click handler dispatches through the view's tag.
 * The search box slides in and out, and OnSearchBoxListener hears about it only when each
 * animation ends. The host activity must forward its back and search key events to onBackPressed
 * and onSearchRequested, and must call setActivity before the icon or title can navigate up.
 */
package com.torlario.apps.android.torlario.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlario.apps.android.torlario.R;

public class ActionBarCompat extends RelativeLayout implements View.OnClickListener {
    public interface OnSearchBoxListener {
        void onSearchQueryChange(String query);
        void onSearchBoxVisible();
        void onSearchBoxHidden();
    }

    /**
     * An action supplies its own click behaviour, a type that picks the inflated layout, a
     * drawable resource id, and optional text.
     */
    public interface Action {
        int TYPE_BUTTON = 1;
        int TYPE_TOGGLE_BUTTON = 2;
        void onActionClicked();
        int getType();
        int getDrawable();
        String getText();
    }

    /**
     * Read only when the icon or title is clicked while the back indicator is showing.
     */
    private Activity activity_ = null;
    private Drawable drawableBackIndicator_ = null;
    private Drawable drawableDivider_ = null;
    private ImageView backIndicator_ = null;
    private ImageView icon_ = null;
    private TextView title_ = null;
    private TextView subTitle_ = null;
    private LinearLayout actionContainer_ = null;
    private View searchBox_ = null;
    private EditText searchQuery_ = null;
    private Animation slideInAnimation_ = null;
    private Animation slideOutAnimation_ = null;
    private OnSearchBoxListener onSearchBoxListener_ = null;

    /**
     * The two shorter constructors both end here with defStyle 0.
     */
    public ActionBarCompat(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Either drawable may be null when the attribute is absent.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ActionBarCompat);
        drawableBackIndicator_ = typedArray.getDrawable(R.styleable.ActionBarCompat_actionBackIndicatorDrawable);
        // When no divider drawable is set, addAction adds no dividers at all.
        drawableDivider_ = typedArray.getDrawable(R.styleable.ActionBarCompat_actionDividerDrawable);
        typedArray.recycle();
    }

    public ActionBarCompat(Context context) {
        this(context, null);
    }

    public ActionBarCompat(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setActivity(Activity activity) {
        activity_ = activity;
    }

    public void setOnSearchBoxListener(OnSearchBoxListener onSearchBoxListener) {
        onSearchBoxListener_ = onSearchBoxListener;
    }

    /**
     * Returns true only when the search box counted as visible and a hide was started. The box
     * stays VISIBLE until the slide-out ends, so a second back press during the animation starts
     * the slide-out again and also returns true.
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
     * Returns false only when the layout has no search box. The first request shows the box. A
     * request while the box is visible resends the current query to the listener, so the search
     * key acts like a submit.
     */
    public boolean onSearchRequested() {
        boolean handled = false;

        if (searchBox_ == null) {
            handled = false;
        } else {
            if (! isSearchBoxVisible()) {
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

        // Find main elements
        icon_ = (ImageView)this.findViewById(R.id.actionbar_compat_icon);
        title_ = (TextView)this.findViewById(R.id.actionbar_compat_title);
        subTitle_ = (TextView)this.findViewById(R.id.actionbar_compat_subtitle);
        actionContainer_ = (LinearLayout)this.findViewById(R.id.actionbar_compat_action_container);
        searchBox_ = this.findViewById(R.id.actionbar_compat_search_box);
        if (searchBox_ != null) {
            searchQuery_ = (EditText)searchBox_.findViewById(R.id.actionbar_compat_search_query);
            if (searchQuery_ != null) {
                // Raises the query field above its siblings inside the search box, so they are
                // drawn beneath it.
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
                        // The listener gets the whole current text on every edit, not just the
                        // changed range.
                        if (onSearchBoxListener_ != null) {
                            onSearchBoxListener_.onSearchQueryChange(searchQuery_.getText().toString());
                        }
                    }
                });
            }
        }

        // Each animation is loaded once and reused for every show and hide.
        slideInAnimation_ = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_from_top);
        slideOutAnimation_ = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_to_top);

        slideInAnimation_.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Visibility is set before the slide-in starts, so this callback marks the end of
                // the animation rather than the moment the box appears.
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

            @Override
            public void onAnimationEnd(Animation animation) {
                // The box is hidden only here, so it stays on screen while it slides out and
                // isSearchBoxVisible reports true until then.
                searchBox_.setVisibility(View.GONE);
                if (onSearchBoxListener_ != null) {
                    onSearchBoxListener_.onSearchBoxHidden();
                }
            }
        });

        // Manually add a back indicator at the top left of this view
        backIndicator_ = new ImageView(getContext());
        // A null drawable from the attributes leaves this image empty.
        backIndicator_.setImageDrawable(drawableBackIndicator_);
        // Stays hidden until showIconAsUp(true). Its visibility also decides whether icon and
        // title clicks navigate.
        backIndicator_.setVisibility(View.GONE);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // These margins are raw pixels, not density-scaled.
        lp.setMargins(3, 3, 0, 0);
        // Added after the inflated children, so it is drawn above them at the top left.
        this.addView(backIndicator_, lp);

        // Clicks on the icon and on the title go to the same handler.
        if (icon_ != null) {
            icon_.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onIconOrTitleClicked();
                }
            });
        }

        if (title_ != null) {
            title_.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onIconOrTitleClicked();
                }
            });
        }
    }

    /**
     * Each call adds a divider first, including for the first action. For example, two actions
     * with a divider drawable produce divider, action, divider, action.
     */
    public void addAction(Action action) {
        // Add a divider to separate previous action if needed
        if (drawableDivider_ != null) {
            ImageView divider = new ImageView(getContext());
            divider.setImageDrawable(drawableDivider_);
            divider.setAdjustViewBounds(true);
            actionContainer_.addView(divider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }

        // Add a new action view
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        View view = null;

        switch (action.getType()) {
            case Action.TYPE_BUTTON:
                // Inflated against this view for layout parameters but not attached; the view is
                // added to the action container at the end.
                view = layoutInflater.inflate(R.layout.actionbar_actionbutton, this, false);
                Button button = (Button)view;
                // With text, the drawable sits left of the label and horizontal padding is
                // applied. Without text, the drawable becomes the whole button background.
                if (action.getText() != null) {
                    button.setText(action.getText());
                    button.setCompoundDrawablesWithIntrinsicBounds(action.getDrawable(), 0, 0, 0);

                    int padding = getContext().getResources().getDimensionPixelSize(R.dimen.actionbar_button_padding);
                    button.setPadding(padding, 0, padding, 0);
                } else {
                    button.setBackgroundResource(action.getDrawable());
                }
                break;
            case Action.TYPE_TOGGLE_BUTTON:
                view = layoutInflater.inflate(R.layout.actionbar_actiontogglebutton, this, false);
                view.setBackgroundResource(action.getDrawable());
                break;
            // A type other than the two constants returns before any action view is created or
            // added.
            default:
                return;
        }

        // The tag carries the action so the shared onClick can find it again.
        view.setTag(action);
        view.setOnClickListener(this);
        actionContainer_.addView(view);
    }

    /**
     * Adds an icon-only button that calls onSearchRequested, so a tap behaves like the search key:
     * it shows the box, or resends the query when the box is already open.
     */
    public void addSearchAction() {
        this.addAction(new Action() {
            @Override
            public void onActionClicked() {
                onSearchRequested();
            }

            @Override
            public int getType() {
                return Action.TYPE_BUTTON;
            }

            @Override
            public int getDrawable() {
                return R.drawable.search_phone_button_selector;
            }

            @Override
            public String getText() {
                return null;
            }
        });
    }

    public void showIcon() {
        this.icon_.setVisibility(View.VISIBLE);
    }

    public void hideIcon() {
        this.icon_.setVisibility(View.GONE);
    }

    /**
     * Besides showing the arrow, this turns icon and title clicks into up navigation, because
     * onIconOrTitleClicked checks this visibility.
     */
    public void showIconAsUp(boolean visible) {
        this.backIndicator_.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void showTitle() {
        this.title_.setVisibility(View.VISIBLE);
    }

    public void hideTitle() {
        this.title_.setVisibility(View.GONE);
    }

    public void showSubTitle() {
        this.subTitle_.setVisibility(View.VISIBLE);
    }

    public void hideSubTitle() {
        this.subTitle_.setVisibility(View.GONE);
    }

    public void setIconDrawable(Drawable iconDrawable) {
        this.icon_.setImageDrawable(iconDrawable);
    }

    public void setIconResource(int resource) {
        this.icon_.setImageResource(resource);
    }

    public void setTitle(String title) {
        this.title_.setText(title);
    }

    public void setSubTitle(String title) {
        this.subTitle_.setText(title);
    }

    /**
     * The one click handler for every action view. Views whose tag is not an Action are ignored.
     */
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
            // Clearing the text runs the text watcher, so the listener can receive an empty query
            // before the box slides in.
            searchQuery_.setText(null);
            // Focus goes to the query field so typing can start at once.
            searchQuery_.requestFocusFromTouch();

            searchBox_.setVisibility(View.VISIBLE);
            searchBox_.startAnimation(slideInAnimation_);
        }
    }

    /**
     * Does not check whether the box is showing. Calling it while hidden runs the slide-out again,
     * and the end callback reports the box hidden again.
     */
    public void hideSearchBox() {
        if (searchBox_ != null) {
            searchBox_.startAnimation(slideOutAnimation_);
        }
    }

    /**
     * A box that is sliding out still counts as visible.
     */
    public boolean isSearchBoxVisible() {
        return searchBox_ != null && searchBox_.getVisibility() == View.VISIBLE;
    }

    /**
     * Acts only while the back indicator is shown. A FragmentActivity gets onBackPressed, which
     * lets its fragment back stack pop first. Any other activity is finished.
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
}
