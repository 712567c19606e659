/*
 * Shows a search screen made of a query field and a result fragment placed in R.id.search_result.
 * The search scope comes from the EXTRA_SEARCH_IN intent value, and a scope saved on recreation
 * replaces it. Scopes 0 and 1 show a pair of toggles that swap between a trail fragment and a
 * collections fragment. Higher scopes load one fixed fragment and pass it the
 * EXTRA_SEARCH_PROVIDER_ARGUMENTS bundle. The fragment that switchSearchTo last installed is
 * stored in baseFragment_ and receives every query event, either as live text through
 * searchQueryChanging or as a committed query through searchQueryChanged.
 */
package com.torlario.apps.android.torlario.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.torlario.apps.android.torlario.R;
import com.torlario.apps.android.torlario.ui.phone.SearchCollectionContentFragment;
import com.torlario.apps.android.torlario.ui.phone.SearchCollectionsFragment;
import com.torlario.apps.android.torlario.ui.phone.SearchFriendCollectionContentFragment;
import com.torlario.apps.android.torlario.ui.phone.SearchFriendCollectionsFragment;
import com.torlario.apps.android.torlario.ui.phone.SearchTrailFragment;

public class SearchActivity extends BaseActivity {
	
	/**
	 * Intent key for one of the SEARCH_IN_* codes below; the codes are ordered so that any value
	 * up to SEARCH_IN_COLLECTIONS selects the tabbed layout.
	 */
	public static final String EXTRA_SEARCH_IN = "com.torlario.apps.android.torlario.extra.SEARCH_IN";
	public static final int SEARCH_IN_TRAIL = 0;
	public static final int SEARCH_IN_COLLECTIONS = 1;
	public static final int SEARCH_IN_PUBLIC_COLLECTIONS = 2;
	public static final int SEARCH_IN_COLLECTION_CONTENT = 3;
	public static final int SEARCH_IN_FRIEND_COLLECTIONS = 4;
	public static final int SEARCH_IN_FRIEND_COLLECTION_CONTENT = 5;
	
	/**
	 * Intent key for a Bundle that is handed as arguments to the fragments of the scopes that have
	 * no tabs.
	 */
	public static final String EXTRA_SEARCH_PROVIDER_ARGUMENTS = "com.torlario.apps.android.torlario.extra.SEARCH_PROVIDER_ARGUMENTS";
	
	/**
	 * Bundle key that keeps searchIn_ across recreation, because the toggles can change it after
	 * launch.
	 */
	private static final String SAVED_SEARCH_IN = "SearchActivity:searchIn";
	
	private EditText searchQuery_ = null;
	/**
	 * Target of all query callbacks; only switchSearchTo sets it, and it stays null for the
	 * public-collections scope, so every use in the listeners checks for null first.
	 */
	private BaseFragment baseFragment_ = null;
	private int searchIn_;
	/**
	 * Records which toggle is active, so that each unchecked-listener can re-check its own button
	 * and one toggle always stays on.
	 */
	private boolean wasTrailSelected_ = false;

	public SearchActivity() {
		super();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before super.onCreate and setContentView, or the
		// platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		if (intent == null) {
			finish();
		}
		
		// -1 marks an intent that carries no scope.
		searchIn_ = intent.getIntExtra(EXTRA_SEARCH_IN, -1);
		if (searchIn_ == -1) {
			finish();
		}
		
		// On recreation the saved scope replaces the intent's, so a tab the user picked (for
		// example collections after a launch with SEARCH_IN_TRAIL) is restored.
		if (savedInstanceState != null) {
			int storedSearchIn = savedInstanceState.getInt(SAVED_SEARCH_IN);
			if (storedSearchIn >= 0) {
				searchIn_ = storedSearchIn;
			}
		}
		
		// Scopes 0 and 1 get the layout that has the trail/collections toggles, and every other
		// scope gets the layout without them.
		setContentView(searchIn_ <= SEARCH_IN_COLLECTIONS ? R.layout.activity_search : R.layout.activity_search_no_tabs);
		
		setupSubActivity();
		
		setActionBarOverlayContent(true);
		// The shared action bar is hidden, because this layout supplies its own close button and
		// query field.
		getTheActionBar().setVisibility(View.GONE);
		
		View closeButton = findViewById(com.torlario.apps.android.torlario.R.id.button_close);
		
		closeButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		searchQuery_ = (EditText) findViewById(com.torlario.apps.android.torlario.R.id.search_query);
		// Each edit sends the whole current text, not just the changed span, to the active
		// fragment as a live update.
		searchQuery_.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (baseFragment_ != null) {
					baseFragment_.searchQueryChanging(searchQuery_.getText().toString());
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		searchQuery_.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
				// Only a real ENTER or SEARCH key event commits a search, and an editor action
				// that arrives with a null event is ignored. Returning false leaves the default
				// handling in place.
				if (baseFragment_ != null && event != null) {
					
					if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
						// Need to do a search
						String searchQuery = null;
						
						CharSequence char_seq = searchQuery_.getText();
						// Empty text is sent as null, which asks the fragment for an unfiltered
						// search.
						if (char_seq != null && char_seq.length() > 0) {
							searchQuery = char_seq.toString();
						}
						
						baseFragment_.searchQueryChanged(searchQuery);
						
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(searchQuery_.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
				
				return false;
			}
		});
		
		if (searchIn_ <= SEARCH_IN_COLLECTIONS) {
        
	        final ToggleButton searchTrail = (ToggleButton) findViewById(com.torlario.apps.android.torlario.R.id.search_trail);
	        final ToggleButton searchCollections = (ToggleButton) findViewById(com.torlario.apps.android.torlario.R.id.search_collections);
	        
	        // When this toggle is checked, the flag is set to true before the other toggle is
	        // unchecked. The other toggle's unchecked-callback then sees the new value and does
	        // not switch itself back on.
	        searchTrail.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						searchIn_ = SEARCH_IN_TRAIL;
						wasTrailSelected_ = true;
						searchCollections.setChecked(false);
						searchQuery_.setHint(getResources().getText(com.torlario.apps.android.torlario.R.string.search_your_trail));
					}
					else {
						// Tapping the toggle that is already active unchecks it, and this line
						// turns it straight back on, so the pair behaves like radio buttons.
						if (wasTrailSelected_) {
							searchTrail.setChecked(true);
						}
					}
				}
			});
	        
	        searchCollections.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						searchIn_ = SEARCH_IN_COLLECTIONS;
						wasTrailSelected_ = false;
						searchTrail.setChecked(false);
						searchQuery_.setHint(getResources().getText(com.torlario.apps.android.torlario.R.string.search_your_collections));
					}
					else {
						if (!wasTrailSelected_) {
							searchCollections.setChecked(true);
						}
					}
				}
			});
	        
	        // Click listeners run on every tap, including a tap on the toggle that is already
	        // active. Each tap installs a fresh fragment, which restarts that search.
	        searchTrail.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					switchSearchTo(new SearchTrailFragment());
				}
			});
	        
	        searchCollections.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					switchSearchTo(new SearchCollectionsFragment());
				}
			});
	        
	        // setChecked fires only the check listener (scope, flag and hint), not the click
	        // listener, so the first fragment has to be installed here directly.
	        if (searchIn_ == SEARCH_IN_TRAIL) {
	        	searchTrail.setChecked(true);
	        	
	        	switchSearchTo(new SearchTrailFragment());
	        }
	        else {
	        	searchCollections.setChecked(true);
	        	
	        	switchSearchTo(new SearchCollectionsFragment());
	        }
		}
		else {
			
			Fragment fragment = null;
			
			// This scope leaves baseFragment_ null, so typing and submitting reach no fragment.
			if (searchIn_ == SEARCH_IN_PUBLIC_COLLECTIONS) {
				// No search fragment for public collections
			}
			else if (searchIn_ == SEARCH_IN_COLLECTION_CONTENT) {
				fragment = new SearchCollectionContentFragment();
			}
			else if (searchIn_ == SEARCH_IN_FRIEND_COLLECTIONS) {
				fragment = new SearchFriendCollectionsFragment();
			}
			else if (searchIn_ == SEARCH_IN_FRIEND_COLLECTION_CONTENT) {
				fragment = new SearchFriendCollectionContentFragment();
			}
			else {
				finish();
			}
			
			if (fragment != null) {
				
				// getBundleExtra gives null when the extra is absent, and the fragment then gets
				// no arguments.
				fragment.setArguments(intent.getBundleExtra(EXTRA_SEARCH_PROVIDER_ARGUMENTS));
				
				switchSearchTo(fragment);
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putInt(SAVED_SEARCH_IN, searchIn_);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
    public void onResume() {
		super.onResume();
    }
	
	@Override
    public void onPause() {
    	super.onPause();
    }
	
	/**
	 * Sends the current text as a committed query, with empty text sent as null. It expects
	 * switchSearchTo to have installed a fragment first.
	 */
	public void searchIsReady() {
		CharSequence charSequence = searchQuery_.getText();
		if (charSequence != null && charSequence.length() > 0) {
			baseFragment_.searchQueryChanged(charSequence.toString());
		}
		else {
			baseFragment_.searchQueryChanged(null);
		}
	}
	
	public void updateSearchHint(CharSequence searchHint) {
		searchQuery_.setHint(searchHint);
	}

	@Override
	protected void onTorlarioAccountDestroyed() {
		super.onTorlarioAccountDestroyed();
	}
	
	/**
	 * Returns false, so connectivity changes are reported as not handled on this screen.
	 */
	@Override
	protected boolean onConnectivityChange(boolean activeNetworkState) {
		return false;
	}
	
	/**
	 * The cast requires every fragment passed in to extend BaseFragment. The field is set before
	 * the transaction commits, so query events go to the new fragment straight away.
	 */
	private void switchSearchTo(Fragment fragment) {
		baseFragment_ = (BaseFragment) fragment;
		
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.search_result, fragment);
		// The replacement is kept off the back stack, so Back leaves the activity instead of
		// stepping through earlier result fragments.
		ft.disallowAddToBackStack();
		ft.commit();
	}
}
