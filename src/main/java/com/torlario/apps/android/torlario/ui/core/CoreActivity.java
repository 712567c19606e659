package com.torlario.apps.android.torlario.ui.core;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.torlario.apps.android.torlario.R;
import com.torlario.apps.android.torlario.utils.OSHelper;

/**
 * Base activity with a sliding front layer and optional left/right side fragments
 * 
 */
public class CoreActivity extends FragmentActivity {

	private static final String TAG = CoreActivity.class.getSimpleName();
	
	/**
	 * Is the current displayed activity is the home activity or not
	 */
	private boolean isHomeActivity_ = false;
	
	/**
	 * Activity's root layout used to control the extended menu movement
	 */
	private CoreActivityTouchLayout rootLayout_ = null;

    /**
     * Layout is visible when no left/right actions are visible
     */
    protected CoreActivityLayout activityFront_= null;
    /**
     * Activity fixed behind the front/center layout
     */
    protected FrameLayout activityBack_ = null;
    
    /**
     * Left fragment pushed in the back activity to be displayed
     */
    private Fragment leftFragment_ = null;
    /**
     * Right fragment pushed in the back activity to be displayed
     */
    private Fragment rightFragment_ = null;

    /**
     * No side view is visible
     */
    private static final int BACK_STATE_EMPTY = 0;

    /**
     * Is left view is visible
     */
    private static final int BACK_STATE_LEFT = 1;

    /**
     * Is right view is visible
     */
    private static final int BACK_STATE_RIGHT = 2;

    /**
     * Current back activity state
     */
    private int backState_ = BACK_STATE_EMPTY;
    
	/**
	 * Whether releasing the menu key should toggle the left menu
	 * (set on a non-repeated menu key press)
	 */
	private boolean menuKeyDisplayMenu_ = false;

    /**
     * Newer platforms hand the layout's fragment tags to their own fragment manager: give them
     * to the support one instead.
     */
    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        if ("fragment".equals(name)) {
            return super.onCreateView(name, context, attrs);
        }
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This requests a 32-bit window surface instead of the device's default format.
        getWindow().setFormat(PixelFormat.RGBA_8888);

        // Call the superclass directly: this class overrides setContentView to inflate into the
        // front layer, and activityFront_ is still null at this point.
        super.setContentView(R.layout.core_activity);

        rootLayout_ 		= (CoreActivityTouchLayout) findViewById(R.id.root_layout);
        activityFront_		= (CoreActivityLayout)findViewById(R.id.activity_front);
        activityBack_		= (FrameLayout)findViewById(R.id.activity_backeuh);

        // Complete the setup of the action bar
        activityFront_.getActionBar().setActivity(this);

        // Wait for the extended menu to be displayed
        rootLayout_.setTouchLayoutListener(new CoreActivityTouchLayout.TouchLayoutListener() {
			@Override
			public void onRightSideVisible() {
				// The guard keeps repeated callbacks during one drag from hiding and showing the
				// fragments again.
				if (backState_ != BACK_STATE_RIGHT) {
		        	backState_ = BACK_STATE_RIGHT;
				
		        	hideFragment(leftFragment_);
		        	showFragment(rightFragment_);
				}
			}
			
			@Override
			public void onLeftSideVisible() {
				if (backState_ != BACK_STATE_LEFT) {
		        	backState_ = BACK_STATE_LEFT;
				
		        	hideFragment(rightFragment_);
		        	showFragment(leftFragment_);
				}
			}

			@Override
			public void onAnchorChanged(int anchor) {
				// The side fragments keep their current visibility when the front layer is
				// centered again; only the state is cleared.
				if (anchor == CoreActivityLayers.ANCHORED_CENTER) {
					if (backState_ != BACK_STATE_EMPTY) {
			        	backState_ = BACK_STATE_EMPTY;
					}
				}
			}
        });
        
        // Tap handlers to quickly change the front layer state
		View leftInhibitor = findViewById(R.id.core_activity_left_tap_inhibitor);
		// The pairing is crossed: the left tap area toggles the right side and the right tap area
		// toggles the left side.
		leftInhibitor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onToggleRightSide();
			}
		});

		View rightInhibitor = findViewById(R.id.core_activity_right_tap_inhibitor);
		rightInhibitor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onToggleLeftSide();
			}
		});
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // Make sure the front layer is reset to the center before resuming
        if (rootLayout_.isBackActivityVisible()) {
        	// Only ANCHORED_LEFT (the one closed by toggling the right side) is reset on resume;
        	// ANCHORED_RIGHT stays open.
        	if (rootLayout_.getFrontActivityAnchor() == CoreActivityLayers.ANCHORED_LEFT)
        		resetToCenter(true);
        }
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
    	if (keyCode == KeyEvent.KEYCODE_MENU) {
    		// Only the first press arms the toggle. Holding the key sends repeats with repeatCount
    		// 1, 2, …, which disarm it, so a long press releases without toggling.
    		menuKeyDisplayMenu_ = keyEvent.getRepeatCount() == 0;    	
    	}

    	return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
    	// Menu key releases are always reported as handled, even when nothing toggles, so the
    	// default menu handling never sees them.
    	boolean result = true;
    	
    	if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (menuKeyDisplayMenu_){
				// Display the menu if necessary
				if (getTheActionBar().hasLeftAction())
	                onToggleLeftSide();
				
				// Make sure handled only once
				menuKeyDisplayMenu_= false;
			}
    	} else {
    		// Other keys are handled by the default implementation
    		result = super.onKeyUp(keyCode, keyEvent);
        }
		
		return result;
    }
    
    /**
     * Add a way to prevent leaving from the activity with the click on the
     * back button.
     * 
     * @return	True by default.
     * 			Override this method and return false to prevent
     * 			the activity from leaving.
     */
    public boolean canLeaveActivity() {
    	return true; 
    }
    
    @Override
    public void onBackPressed() {
    	// With a side visible, back closes it instead of leaving. Any other anchor consumes the
    	// press without doing anything.
    	if (rootLayout_.isBackActivityVisible()) {
    		switch (rootLayout_.getFrontActivityAnchor()) {
    			case CoreActivityLayers.ANCHORED_LEFT :
    	            onToggleRightSide();
    				break;

    			case CoreActivityLayers.ANCHORED_RIGHT :
    				onToggleLeftSide();
    				break;

				default:
					break;
    		}
    	} else {
    		// The action bar gets the press first; canLeaveActivity is consulted only if the
    		// action bar did not use it.
    		if (activityFront_.getActionBar().onBackPressed() == true) {
    			return ;
    		} else if (canLeaveActivity()) {
	        	super.onBackPressed();
        	}
    	}
    }

    @Override
    public boolean onSearchRequested() {
    	boolean result = false;
    	
    	// The action bar's search is offered only when no side is visible. Otherwise, or if it
    	// declines, the system search runs.
    	if (rootLayout_.isBackActivityVisible() == false) {
    		result = activityFront_.getActionBar().onSearchRequested();
    	} 
    	
    	if (result == false){
    		result = super.onSearchRequested();
    	}

    	return result;
    }

    @Override
    public void setContentView(int layoutResID) {
        // Subclass layouts go inside the front layer's content frame, not the window, so this only
        // works after CoreActivity.onCreate has run.
        FrameLayout content = activityFront_.getCoreActivityContent();

    	// Inflating against the content frame without attaching applies its layout params; addView
    	// then attaches the result once.
    	View layout = LayoutInflater.from(this)
    	.inflate(layoutResID, content, false);
     	
     	content.addView(layout);
    }
    
    /**
     * Clarify if the activity is the home activity or not
     * 
     * @return True if the activity is the home activity
     */
    protected boolean isHomeActivity() { return isHomeActivity_; }
    
    /**
     * Do we want to display the action bar overlayed over the activity
     * 
     * @param overlay Is the action bar does overlay the activity content
     */
    public void setActionBarOverlayContent(boolean overlay) {
        if (overlay) {
	        // The cast requires the content frame to sit in a RelativeLayout. A top margin of 0
	        // puts the content under the action bar.
	        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) activityFront_.getCoreActivityContent().getLayoutParams();
	        params.topMargin = 0;
	        activityFront_.getCoreActivityContent().setLayoutParams(params);
        } else {
	        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) activityFront_.getCoreActivityContent().getLayoutParams();
	        // Without overlay, the content starts one actionbar_height below the top.
	        params.topMargin = getResources().getDimensionPixelOffset(R.dimen.actionbar_height);
	        activityFront_.getCoreActivityContent().setLayoutParams(params);
        }
    }

    /**
     * Set the left fragment to be displayed in the back activity
     * 
     * @param resourceId Resource id of the action button
     * @param fragment Fragment to be shown to the user when the action button is clicked
     */
    protected void setLeftActionButtonFragment(int resourceId, Fragment fragment) {
    	leftFragment_ = fragment;

    	// Setup the action buttons to show the action item
		getTheActionBar().addLeftActionButton(resourceId,
				new ActionBar.OnExtendedActionButtonClickListener() {
			@Override
			public void onExtendedActionButtonClicked() {
        		onToggleLeftSide();
        	}
		});
		
		// Swiping is enabled only once a side fragment exists; before that, the side menus open
		// only through code.
		rootLayout_.setEnableTouch(true);
		
		// Add a fragment to the activity backactivity
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The tag and container are fixed, and the transaction is kept off the back stack, so Back
        // never removes the side fragment.
        ft.add(R.id.activity_backeuh, leftFragment_, "left_fragment");
        ft.disallowAddToBackStack();
        ft.commit();
    }

    /**
     * Set the right fragment to be displayed in the back activity
     * 
     * @param resourceId Resource id of the action button
     * @param fragment Fragment to be shown to the user when the action button is clicked
     */
    protected void setRightActionButtonFragment(int resourceId, Fragment fragment) {
    	rightFragment_ = fragment;
    	
    	// Setup the action buttons to show the action item
		getTheActionBar().addRightActionButton(resourceId,
				new ActionBar.OnExtendedActionButtonClickListener() {
			@Override
			public void onExtendedActionButtonClicked() {
				onToggleRightSide();
        	}
		});
		
		rootLayout_.setEnableTouch(true);
		
		// Add a fragment to the activity backactivity
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.activity_backeuh, rightFragment_, "right_fragment");
        ft.disallowAddToBackStack();
        ft.commit();
    }

    /**
     * Setup the current displayed activity as the home activity
     */
    protected void setupHomeActivity() { isHomeActivity_= true;	}

    /**
     * Setup the current displayed activity as a sub activity (not the home activity)
     */
    protected void setupSubActivity() { isHomeActivity_ = false; }
    
    /**
     * Return the core activity's actionbar
     */
    public ActionBar getTheActionBar() {
    	return activityFront_.getActionBar();
    }
    
    /**
     * Show the drop shadow under the action bar
     */
    public void showActionBarDropShadow() {
    	activityFront_.showActionBarDropShadow();
    }

    /**
     * Hide the drop shadow under the action bar
     */
    public void hideActionBarDropShadow() {
    	activityFront_.hideActionBarDropShadow();
    }
    
    /**
     * @return Height of the activity dropshadow
     */
    public int getActionBarDropShadowHeight() {
    	return activityFront_.getActionBarDropShadowHeight();
    }
    
    /**
     * Set the height of the activity dropshadow
     * 
     * @param height Height of the activity dropshadow
     */
    public void setActionBarDropShadowHeight(int height) {
    	activityFront_.setActionBarDropShadowHeight(height);
    }
    
    /**
     * @return The main fragment of that activity
     */
    public Fragment getMainFragment() {
    	// This returns null until a fragment has been placed in core_activity_content.
    	return getSupportFragmentManager()
    	.findFragmentById(R.id.core_activity_content);
    }

    /**
     * Cancel the current extended menu, display the activity's center layer.
     */
    public void cancelExtentedAction() {
    	resetToCenter(true);
    }
    
    /**
     * Set the main fragment of that activity. The fragment will not be stored
     * in the "back stack".
     * 
     * @param fragment The new main fragment
     * @param doAnimation Do we want to add a smooth transition while changing the fragment
     */
    public void setMainFragment(final Fragment fragment, boolean doAnimation) {
    	// A null fragment toggles the left menu instead of replacing anything.
    	if (fragment == null) {
    		// No fragment given: toggle the left menu instead
        	onToggleLeftSide();
    	} else if (rootLayout_.isBackActivityVisible()) {
            // With a side open, the replacement is committed only when the layers' opening
            // transition ends. doAnimation is ignored on this path.
            rootLayout_.setMainFragment(new CoreActivityLayers.TransitionListener() {
			@Override
			public void onTransitionOpeningStart() {
			}
			@Override
			public void onTransitionOpeningEnd() {
			    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			    // This is the same container getMainFragment reads, so it returns the new fragment
			    // once the commit has run.
			    ft.replace(R.id.core_activity_content, fragment);
			    ft.disallowAddToBackStack();
			    ft.commit();
		        getTheActionBar().resetSearchBox();
		    	showActionBarDropShadow();
			}
			@Override
			public void onTransitionClosingStart() {
			}
			@Override
			public void onTransitionClosingEnd() {
	        	// The state is cleared only when the closing transition ends, not when the
	        	// fragment is swapped.
	        	backState_= BACK_STATE_EMPTY;
			}});
			
    	} else {
	        getTheActionBar().resetSearchBox();
	    	showActionBarDropShadow();
	    	
	    	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	    	if (doAnimation) {
		    	ft.setCustomAnimations(
					R.anim.slide_in_from_left,
					R.anim.slide_out_to_right,
					R.anim.slide_in_from_left,
					R.anim.slide_out_to_right);
	    	}
	        ft.replace(R.id.core_activity_content, fragment);
	        ft.disallowAddToBackStack();
	        ft.commit();
        }
    }

    protected void setupFullscreenedActivity() {
    }
    
    /**
     * Hide the system status bar (only when OSHelper reports Honeycomb)
     */
    public void hideSystemStatusBar() {
        // SYSTEM_UI_FLAG_LOW_PROFILE dims the system bar rather than removing it. Nothing happens
        // unless OSHelper reports Honeycomb.
        if(OSHelper.isHoneycomb()) {
            findViewById(R.id.root_layout).setSystemUiVisibility(
            		View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }

    /**
     * Show the system status bar (only when OSHelper reports Honeycomb)
     */
    public void showSystemStatusBar() {
        if(OSHelper.isHoneycomb()) {
            findViewById(R.id.root_layout).setSystemUiVisibility(
            		View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    /****************************************************************************************
     * Internal methods
     ***************************************************************************************/

    /**
     * Toggle the left side menu
     */
    private void onToggleLeftSide() {
    	// toggleLeftSide takes a second listener that records the right side as open. Each opening
    	// start swaps the fragments before the slide reveals them.
    	rootLayout_.toggleLeftSide(new CoreActivityLayers.TransitionListener() {
			@Override
			public void onTransitionOpeningStart() {
	        	// The state is set at opening start, so key and back handling already see the side
	        	// as open during the animation.
	        	backState_ = BACK_STATE_LEFT;

	        	hideFragment(rightFragment_);
	        	showFragment(leftFragment_);
			}
			@Override
			public void onTransitionOpeningEnd() {
			}
			@Override
			public void onTransitionClosingStart() {
			}
			@Override
			public void onTransitionClosingEnd() {
	        	backState_= BACK_STATE_EMPTY;
			}
    	}, new CoreActivityLayers.TransitionListener() {
			@Override
			public void onTransitionOpeningStart() {
	        	backState_ = BACK_STATE_RIGHT;

	        	hideFragment(leftFragment_);
	        	showFragment(rightFragment_);
			}
			@Override
			public void onTransitionOpeningEnd() {
			}
			@Override
			public void onTransitionClosingStart() {
			}
			@Override
			public void onTransitionClosingEnd() {
	        	backState_= BACK_STATE_EMPTY;
			}
    	});
    }

    /**
     * Toggle the right side menu
     */
    private void onToggleRightSide() {
    	rootLayout_.toggleRightSide(new CoreActivityLayers.TransitionListener() {
			@Override
			public void onTransitionOpeningStart() {
	        	backState_ = BACK_STATE_RIGHT;

	        	hideFragment(leftFragment_);
	        	showFragment(rightFragment_);
			}
			@Override
			public void onTransitionOpeningEnd() {
			}
			@Override
			public void onTransitionClosingStart() {
			}
			@Override
			public void onTransitionClosingEnd() {
	        	backState_= BACK_STATE_EMPTY;
			}
    	});
    }

    /**
     * Reset the front layer to its center position, unless an animation is running
     * 
     * @param allowStateLoss Currently unused
     */
    private void resetToCenter(boolean allowStateLoss) {
    	// While an animation is running, the call does nothing and backState_ keeps its value.
    	// allowStateLoss is ignored.
    	if (rootLayout_.isAnimationRunning() == false) {
        	backState_ = BACK_STATE_EMPTY;
			rootLayout_.resetToCenter();
		}
    }
    
    /**
     * Set a fragment visible in it's activity (only if it has a view)
     * 
     * @param fragment The fragment to be displayed
     */
    private void showFragment(Fragment fragment) {
		// Nothing happens while the fragment has no view, for example right after an asynchronous
		// commit, so its visibility is not updated then.
		if (fragment != null) {
			View content = fragment.getView();
	    	if (content != null) {
	    		content.setVisibility(View.VISIBLE);
	    		// The user-visible hint follows the view's visibility, so the fragment can tell
	    		// whether its side is showing.
	    		fragment.setUserVisibleHint(true);
	    	}
        }
    }

    /**
     * Hide a fragment in it's activity (only if it has a view)
     * 
     * @param fragment The fragment to be hidden
     */
    private void hideFragment(Fragment fragment) {
		if (fragment != null) {
			View content = fragment.getView();
	    	if (content != null) {
	    		// GONE, not INVISIBLE, so the hidden side fragment takes no space in the shared
	    		// back container.
	    		content.setVisibility(View.GONE);
	    		fragment.setUserVisibleHint(false);
	    	}
		}
    }
}
