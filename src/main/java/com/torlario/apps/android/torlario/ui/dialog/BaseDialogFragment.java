/*
 * Hosts a dialog built from a shared layout with an optional title bar, a row of title actions, an
 * inflated content layout and OK/Cancel buttons. Callers configure it through setters before it is
 * shown, and those setters mostly record values in fields. onCreateView binds the layout's views,
 * and onResume pushes the recorded title, icon, button and action state onto them. Actions queued
 * with addAction are turned into views the next time onResume runs, and then the queue is emptied.
 * The content layout id, title, icon id, display flags and token are written to the saved state
 * and read back in onCreate; listeners and actions are not saved.
 */
package com.torlario.apps.android.torlario.ui.dialog;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.torlario.apps.android.torlario.R;
import com.torlario.apps.android.torlario.ui.widget.SwitchButton;
import com.torlario.apps.android.torlario.utils.Logger;

import java.util.ArrayList;

public class BaseDialogFragment extends DialogFragment
{
    /**
     * Bundle keys for the state restored in onCreate; the two title keys are declared further down
     * with the title fields.
     */
    private static final String SAVED_DIALOG_TOKEN = "dialog:dialogToken"; //$NON-NLS-1$
    private static final String SAVED_CONTENT_VIEW_ID = "dialog:contentViewId"; //$NON-NLS-1$
    private static final String SAVED_DISPLAY_TITLE = "dialog:displayTitle"; //$NON-NLS-1$
    private static final String SAVED_DISPLAY_BUTTONS = "dialog:displayButtons"; //$NON-NLS-1$

    /**
     * An integer set by the caller that is only stored, returned and carried through saved state;
     * nothing here acts on its value.
     */
    private int dialogToken_;
    private Drawable drawableDivider_ = null;
    
    /**
     * An action in the action bar
     */
    public static interface Action
    {
        /**
         * Values returned by getType. prepareAction uses them to pick the layout to inflate and
         * requires the matching abstract class, so TYPE_SWITCH must come from an ActionSwitch.
         */
        public static final int TYPE_BUTTON = 1;
        public static final int TYPE_TOGGLE_BUTTON = 2;
        public static final int TYPE_SWITCH = 3;
        
        /**
         * @return the id of the action.
         */
        public int getId();

        /**
         * @return the icon representing the action.
         */
        public int getDrawable();
        
        /**
         * @return the type of the action.
         */
        public int getType();
    }
    
    /**
     * An abstract class describing a callback when an action button is clicked
     * 
     */
    public static abstract class ActionButton implements Action
    {
        /**
         * Bound by prepareAction to the inflated button; stays null until the dialog has resumed
         * with this action queued.
         */
        protected Button button_ = null;
        
        public abstract String getText();
        /**
         * Callback when the user clicks that action
         */
        public abstract void onActionClicked();

    }
    
    /**
     * An abstract class describing a callback when a toggle button's value has changed.
     *
     */
    public static abstract class ActionToggleButton implements Action
    {
        protected ToggleButton toggleButton_ = null;
        /**
         * When false, the checked listener installed by prepareAction skips onActionChecked, so
         * state changed through setChecked does not call back into the action.
         */
        protected boolean emitChange_ = true;

        public abstract CharSequence getTextOn();
        public abstract CharSequence getTextOff();
        /**
         * Callback when the toggle button's state has changed
         */
        public abstract void onActionChecked(boolean checked);
        /**
         * @return true is this button should be in a checked state, false otherwise
         */
        public boolean isDefaultChecked()
        {
            return false;
        }
        /**
         * Clears emitChange_ around the state change so that only user taps reach onActionChecked.
         * Like isChecked and setEnabled, it needs toggleButton_ bound by prepareAction and throws
         * a NullPointerException before that.
         */
        public final void setChecked(boolean checked)
        {
            emitChange_ = false;
            toggleButton_.setChecked(checked);
            emitChange_ = true;
        }
        public final boolean isChecked()
        {
            return toggleButton_.isChecked();
        }
        public final void setEnabled(boolean enabled)
        {
            toggleButton_.setEnabled(enabled);
        }
    }

    /**
     * Same pattern as ActionToggleButton, but for a SwitchButton and with drawable hooks; a value
     * of 0 or below from getBackgroundDrawable or getThumbDrawable keeps the layout's default.
     */
    public static abstract class ActionSwitch implements Action
    {
        protected SwitchButton switchButton_ = null;
        protected boolean emitChange_ = true;

        public abstract CharSequence getTextOn();
        public abstract CharSequence getTextOff();
        public abstract int getBackgroundDrawable();
        public abstract int getThumbDrawable();
        
        /**
         * Callback when the toggle button's state has changed
         */
        public abstract void onActionSwitched(boolean checked);
        /**
         * @return true is this button should be in a checked state, false otherwise
         */
        public boolean isDefaultChecked()
        {
            return false;
        }
        public final void setChecked(boolean checked)
        {
            emitChange_ = false;
            switchButton_.setChecked(checked);
            emitChange_ = true;
        }
        public final boolean isChecked()
        {
            return switchButton_.isChecked();
        }
        public final void setEnabled(boolean enabled)
        {
            switchButton_.setEnabled(enabled);
        }
    }

    /**
     * Both flags decide visibility in onResume. displayTitle_ is also set by setTitle, and
     * displayButtons_ is turned on by any button listener setter and never turned off except by
     * restored state.
     */
    private boolean displayTitle_ = false;
    private boolean displayButtons_ = false;
    
    /**
     * Layout resource inflated into the content area by onCreateView; 0 means no content, and
     * onSaveInstanceState then stores nothing.
     */
    private int contentViewId_ = 0;
    private View contentView_ = null;
    
    private View titleContainer_ = null;
    private View titleDivider_ = null;
    private int iconId_ = 0;
    private Drawable icon_ = null;
    private ImageView titleIcon_ = null;
    private CharSequence title_ = null;
    private TextView viewTitle_ = null;
    
    private LinearLayout actionContainer_ = null;
    
    private View buttonContainer_ = null;
    private Button buttonOk_ = null;
    private View buttonSeparator_ = null;
    private Button buttonCancel_ = null;
    
    private OnClickListener buttonOkListener_ = null;
    private OnClickListener buttonCancelListener_ = null;
    private CharSequence buttonOkText_ = null;
    private CharSequence buttonCancelText_ = null;
    
    private OnCancelListener onCancelListener_ = null;
    
    /**
     * Pending actions, filled by addAction and drained by prepareActions in onResume, so each
     * queued action is built once.
     */
    private ArrayList<Action> actions_ = new ArrayList<Action>();
    
    private static final String SAVED_TITLE = "display:title"; //$NON-NLS-1$
    private static final String SAVED_TITLE_ICON_ID = "display:titleIconId"; //$NON-NLS-1$
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
        {
            // Missing keys read back as 0, false or null. That happens when the previous instance
            // had no content layout and therefore saved nothing.
            dialogToken_ = savedInstanceState.getInt(SAVED_DIALOG_TOKEN);
            contentViewId_ = savedInstanceState.getInt(SAVED_CONTENT_VIEW_ID);
            displayTitle_ = savedInstanceState.getBoolean(SAVED_DISPLAY_TITLE);
            displayButtons_ = savedInstanceState.getBoolean(SAVED_DISPLAY_BUTTONS);
            title_ = savedInstanceState.getCharSequence(SAVED_TITLE);
            iconId_ = savedInstanceState.getInt(SAVED_TITLE_ICON_ID);
        }
        setCancelable(true);
        // Drops the platform title bar; the title is drawn by the title container of the dialog
        // layout instead.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Dialog);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflates the shared frame and binds its views; onResume later uses every bound field
        // without null checks.
        View view = inflater.inflate(R.layout.dialog_base, container, false);
        
        titleContainer_ = view.findViewById(R.id.dialog_title_container);
        titleIcon_ = (ImageView) view.findViewById(R.id.dialog_title_icon);
        viewTitle_ = (TextView) view.findViewById(R.id.dialog_title);
        actionContainer_ = (LinearLayout) view.findViewById(R.id.dialog_title_actions);
        titleDivider_ = view.findViewById(R.id.dialog_divider);
        
        buttonContainer_ = view.findViewById(R.id.dialog_buttons_container);
        buttonSeparator_ = view.findViewById(R.id.dialog_button_separator);
        buttonCancel_ = (Button) view.findViewById(R.id.dialog_button_cancel);
        // The wrapper reads the listener field at click time, so listeners set after the view
        // exists still take effect, and a null listener makes the click do nothing.
        buttonCancel_.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v)
            {
                if (buttonCancelListener_ != null)
                    buttonCancelListener_.onClick(v);
            }
        });
        buttonOk_ = (Button) view.findViewById(R.id.dialog_button_ok);
        buttonOk_.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v)
            {
                if (buttonOkListener_ != null)
                    buttonOkListener_.onClick(v);
            }
        });
        
        if (contentViewId_ != 0)
        {
            LinearLayout contentViewParent = (LinearLayout) view.findViewById(R.id.dialog_content);
            
            // Inflated against the parent so that its layout params come from the LinearLayout,
            // then attached explicitly.
            contentView_ = inflater.inflate(contentViewId_, contentViewParent, false);
            contentViewParent.addView(contentView_);
        }
        return view;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Nothing is saved without a content layout, not even the title or the token.
        if (contentViewId_ != 0)
        {
            outState.putInt(SAVED_DIALOG_TOKEN, dialogToken_);
            outState.putInt(SAVED_CONTENT_VIEW_ID, contentViewId_);
            outState.putBoolean(SAVED_DISPLAY_TITLE, displayTitle_);
            outState.putBoolean(SAVED_DISPLAY_BUTTONS, displayButtons_);
            outState.putCharSequence(SAVED_TITLE, title_);
            outState.putInt(SAVED_TITLE_ICON_ID, iconId_);
        }
    }
    
    public void setDialogToken(int token)
    {
        dialogToken_ = token;
    }
    
    public int getDialogToken()
    {
        return dialogToken_;
    }
    
    /**
     * Show / hide the title from the view
     */
    public void setTitleVisible(boolean visible)
    {
        displayTitle_ = visible;
        // Before onCreateView the view is null, so only the flag is kept, and onResume applies it.
        if (titleContainer_ != null)
            titleContainer_.setVisibility(displayTitle_ ? View.VISIBLE : View.GONE);
    }
    
    /**
     * Sets the layout to inflate as the content of this dialog.
     * @param viewId the layout id
     */
    public void setContentView(int viewId)
    {
        contentViewId_ = viewId;
    }
    
    public View findViewById(int viewId)
    {
        // Searches only the inflated content layout. It returns null before onCreateView and for
        // dialogs without a content layout, and ids in the title or button bar are not found.
        return contentView_ == null ? null : contentView_.findViewById(viewId);
    }
    
    /**
     * Sets the title of the dialog
     * @param title the tile for the dialog
     */
    public void setTitle(CharSequence title)
    {
        title_ = title;
        // A null title also hides the title bar, and a non-null title shows it. The text view is
        // updated at once only when it is already bound.
        displayTitle_ = (title_ != null);
        
        if (displayTitle_ && viewTitle_ != null)
            viewTitle_.setText(title);
    }
    
    /**
     * Stored only and applied in onResume, where a Drawable set through the other overload takes
     * precedence over this id.
     */
    public void setTitleIcon(int iconId)
    {
        iconId_ = iconId;
    }
    
    public void setTitleIcon(Drawable drawable)
    {
        icon_ = drawable;
    }
    
    /**
     * Set the listener to be called when the user presses the positive button (OK)
     * @param listener the listener
     */
    public void setPositiveButtonListener(OnClickListener listener)
    {
        // Setting a listener also makes the button bar visible; onResume then shows this button
        // because its listener is non-null.
        buttonOkListener_ = listener;
        displayButtons_ = true;
    }
    
    public void setPositiveButtonListener(CharSequence text, OnClickListener listener)
    {
        buttonOkListener_ = listener;
        displayButtons_ = true;
        buttonOkText_ = text;
    }
    
    /**
     * Set the listener to be called when the user presses the negative button (CANCEL)
     * @param listener the listener
     */
    public void setNegativeButtonListener(OnClickListener listener)
    {
        buttonCancelListener_ = listener;
        displayButtons_ = true;
    }
    
    public void setNegativeButtonListener(CharSequence text, OnClickListener listener)
    {
        buttonCancelListener_ = listener;
        displayButtons_ = true;
        buttonCancelText_ = text;
    }
    
    public void setOnCancelListener(OnCancelListener listener)
    {
        onCancelListener_ = listener;
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        // Visibility and text are applied from the fields on every resume, so setters called while
        // paused show up the next time the dialog resumes.
        titleContainer_.setVisibility(displayTitle_ ? View.VISIBLE : View.GONE);
        titleDivider_.setVisibility(displayTitle_ ? View.VISIBLE : View.GONE);
        // Builds the queued actions before the rest of the bar is refreshed.
        prepareActions();

        // Icon management
        if (icon_ != null)
        {
            // A Drawable wins over a resource id. With neither set, the icon view keeps the
            // visibility it has in the layout.
            titleIcon_.setVisibility(View.VISIBLE);
            titleIcon_.setImageDrawable(icon_);
        }
        else if (iconId_ != 0)
        {
            titleIcon_.setVisibility(View.VISIBLE);
            titleIcon_.setImageResource(iconId_);
        }
        
        // Title management
        if (title_ != null)
            viewTitle_.setText(title_);
        
        // Buttons management
        buttonContainer_.setVisibility(displayButtons_ ? View.VISIBLE : View.GONE);
        // Each button shows only when its listener is set, and the separator only when both are.
        // Example: with only a cancel listener the bar is visible, OK and the separator are gone,
        // and Cancel is shown.
        buttonOk_.setVisibility(buttonOkListener_ == null ? View.GONE : View.VISIBLE);
        buttonSeparator_.setVisibility((buttonCancelListener_ == null || buttonOkListener_ == null) ? View.GONE : View.VISIBLE);
        buttonCancel_.setVisibility(buttonCancelListener_ == null ? View.GONE : View.VISIBLE);
        
        // Without custom text, the buttons keep the labels from the layout.
        if (buttonOkText_ != null)
            buttonOk_.setText(buttonOkText_);
        if (buttonCancelText_ != null)
            buttonCancel_.setText(buttonCancelText_);
    }
    
    @Override
    public void onCancel(DialogInterface dialog)
    {
        // Runs when the dialog is cancelled, such as by the back key, which setCancelable(true)
        // allows. The Cancel button's click listener is separate and does not go through here.
        super.onCancel(dialog);
        if (onCancelListener_ != null)
            onCancelListener_.onDialogCancelled();
    }
    
    /**
     * Interface callback when the dialog is cancelled
     *
     */
    public interface OnCancelListener
    {
        public void onDialogCancelled();
    }
    
    /**
     * Adds an action item to the action bar.
     * @param action the action item to add to this bar.
     */
    public void addAction(Action action)
    {
        // Queued only; the view is created at the next onResume, so an action added while resumed
        // waits until the dialog resumes again.
        actions_.add(action);
    }

    /**
     * Prepares actions to be added to the action bar.
     */
    private void prepareActions()
    {
        if (actions_.size() == 0)
            return;
        for (Action action : actions_)
            prepareAction(action);
        // Clearing keeps later resumes from building views again for actions already in the bar.
        actions_.clear();
    }
    
    /**
     * Prepare an action to be added to the action bar.
     * @param action the action to prepare.
     */
    private void prepareAction(final Action action)
    {
        // Get the number of items to avoid inserting items that already exists.
        int count = actionContainer_.getChildCount();
        for (int i = 0 ; i < count ; i++)
        {
            View view = actionContainer_.getChildAt(i);
            if (view == null)
                continue ;
            Object object = view.getTag();
            // Divider views carry a String tag and are skipped here; only children tagged with an
            // Action are compared.
            if (object == null || !(object instanceof Action))
                continue ;
            Action preparedAction = (Action) view.getTag();
            // A second action with the same id is logged and dropped, so ids must be unique within
            // one dialog.
            if (preparedAction.getId() == action.getId())
            {
                Logger.error("ActionBar", "addAction(actionId=" + action.getId() + "): Unable to add action");
                return ;
            }
        }
        View childItem = null;
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        switch (action.getType())
        {
        case Action.TYPE_BUTTON:
            // When the type does not match the action's class, the mismatch is logged and nothing
            // is added.
            if (!(action instanceof ActionButton))
            {
                Logger.error("ActionBar", "addAction: Please use ActionButton for actions using TYPE_BUTTON");
                return ;
            }
            ActionButton actionButton = (ActionButton) action;
            childItem = inflater.inflate(R.layout.actionbar_actionbutton, actionContainer_, false);
            actionButton.button_ = (Button) childItem;
            actionButton.button_.setTag(action);
            // With text, the drawable becomes a left compound icon and horizontal padding is
            // applied; with null text, the drawable becomes the whole button background.
            if (actionButton.getText() != null)
            {
                actionButton.button_.setText(actionButton.getText());
                actionButton.button_.setCompoundDrawablesWithIntrinsicBounds(action.getDrawable(), 0, 0, 0);
                int buttonPadding = getResources().getDimensionPixelSize(R.dimen.actionbar_button_padding);
                actionButton.button_.setPadding(buttonPadding, 0, buttonPadding, 0);
            }
            else
            {
                actionButton.button_.setBackgroundResource(action.getDrawable());
            }
            actionButton.button_.setOnClickListener(new OnClickListener()
            {
                
                @Override
                public void onClick(View v)
                {
                    // The action is read back from the view tag set just above rather than
                    // captured.
                    ActionButton action = (ActionButton) v.getTag();
                    if (action != null)
                        action.onActionClicked();
                }
            });
            break ;
        case Action.TYPE_TOGGLE_BUTTON:
            if (!(action instanceof ActionToggleButton))
            {
                Logger.error("ActionBar", "addAction: Please use ActionToggle for actions using TYPE_TOGGLE_BUTTON");
                return ;
            }
                ActionToggleButton actionToggleButton = (ActionToggleButton) action;
                childItem = inflater.inflate(R.layout.actionbar_actiontogglebutton, actionContainer_, false);
                actionToggleButton.toggleButton_ = (ToggleButton) childItem;
                childItem.setBackgroundResource(action.getDrawable());
                actionToggleButton.toggleButton_.setTextOn(actionToggleButton.getTextOn());
                actionToggleButton.toggleButton_.setTextOff(actionToggleButton.getTextOff());
                int buttonPadding = getResources().getDimensionPixelSize(R.dimen.actionbar_button_padding);
                actionToggleButton.toggleButton_.setPadding(buttonPadding, 0, buttonPadding, 0);
                // The initial state is set before the listener is attached, so isDefaultChecked
                // never triggers onActionChecked.
                actionToggleButton.toggleButton_.setChecked(actionToggleButton.isDefaultChecked());
                actionToggleButton.toggleButton_.setTag(action);
                actionToggleButton.toggleButton_.setOnCheckedChangeListener(new OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        ActionToggleButton action;

                        action = (ActionToggleButton) buttonView.getTag();
                        // Changes made through setChecked arrive with emitChange_ false and are
                        // swallowed.
                        if (action != null && action.emitChange_ == true)
                            action.onActionChecked(isChecked);
                    }
                });
            break ;

        case Action.TYPE_SWITCH:
            if (!(action instanceof ActionSwitch))
            {
                Logger.error("ActionBar", "addAction: Please use ActionSwitch for actions using TYPE_SWITCH");
                return ;
            }
            ActionSwitch actionSwitch = (ActionSwitch) action;
            childItem = inflater.inflate(R.layout.actionbar_actionswitchbutton, actionContainer_, false);
            // The layout wraps the switch, so the switch is looked up by id, while the wrapper
            // becomes the child added to the bar.
            actionSwitch.switchButton_ = (SwitchButton) childItem.findViewById(R.id.actionbar_compat_action_button);
            
            int backgroundDrawable = actionSwitch.getBackgroundDrawable();
            int thumbDrawable = actionSwitch.getThumbDrawable();
            // The switch's left padding is applied to all four sides; for example, 8px on the left
            // gives 8px everywhere.
            int padding = actionSwitch.switchButton_.getPaddingLeft();
            if (backgroundDrawable > 0)
                actionSwitch.switchButton_.setBackgroundResource(backgroundDrawable);
            if (thumbDrawable > 0)
                actionSwitch.switchButton_.setThumbResource(thumbDrawable);
            actionSwitch.switchButton_.setPadding(padding, padding, padding, padding);
            actionSwitch.switchButton_.setTextOn(actionSwitch.getTextOn());
            actionSwitch.switchButton_.setTextOff(actionSwitch.getTextOff());
            // As with the toggle, the default state is applied before the listener exists, so it
            // triggers no callback.
            actionSwitch.switchButton_.setChecked(actionSwitch.isDefaultChecked());
            actionSwitch.switchButton_.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(SwitchButton buttonView, boolean isChecked)
                {
                    ActionSwitch action;

                    action = (ActionSwitch) buttonView.getTag();
                    if (action != null && action.emitChange_ == true)
                        action.onActionSwitched(isChecked);
                }
            });
            // The listener finds the action through this tag. childItem gets the same tag below,
            // and that is the tag the duplicate check inspects.
            actionSwitch.switchButton_.setTag(action);
            break ;
        // Unknown types are dropped without logging.
        default:
            return ;
        }
		/* Switch actions are added without a divider */
        if (drawableDivider_ != null && action.getType() != Action.TYPE_SWITCH)
        {
            // When a divider drawable is set, each non-switch action is preceded by a divider
            // stretched to the action bar height.
            ImageView view;

            view = new ImageView(getActivity());
            view.setImageDrawable(drawableDivider_);
            view.setAdjustViewBounds(false);
            view.setScaleType(ScaleType.FIT_XY);
            // The String tag lets the duplicate scan above tell dividers apart from actions.
            view.setTag("ACTION_DIVIDER");
            actionContainer_.addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, getResources().getDimensionPixelOffset(R.dimen.actionbar_height)));
        }
        // The tag on the outer view is what later duplicate checks compare against.
        childItem.setTag(action);
        actionContainer_.addView(childItem);
    }
}
