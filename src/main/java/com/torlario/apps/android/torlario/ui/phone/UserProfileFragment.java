/*
 * Shows a user's public profile as a two-page pager, with one page for public items and one for
 * public collections. Two toggle buttons act as tabs, and the pager, the toggles and their top
 * indicator views are kept in step. On resume, a SyncProfile task refreshes the profile, and the
 * pager adapter is attached on a later message. Profile fields are read from shared preferences
 * and pushed into the action bar title and the collections button labels. Sync results return
 * through a detachable receiver and are routed by token; pausing cancels the running sync.
 */
package com.torlario.apps.android.torlario.ui.phone;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.torlario.apps.android.torlario.R;
import com.torlario.apps.android.torlario.sync.SyncReceiver;
import com.torlario.apps.android.torlario.sync.executors.SyncContract;
import com.torlario.apps.android.torlario.sync.executors.SyncProfile;
import com.torlario.apps.android.torlario.ui.BaseActivity;
import com.torlario.apps.android.torlario.ui.BaseFragment;
import com.torlario.apps.android.torlario.ui.core.ActionBar;
import com.torlario.apps.android.torlario.ui.core.CoreActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

public class UserProfileFragment extends Fragment
		implements BaseFragment, SyncReceiver.AsyncResultReceiver {
	/**
	 * Token passed to SyncProfile; onProgress uses it to recognise that task's results in the
	 * returned bundle.
	 */
	private static final int SYNC_PROFILE_TOKEN = 1;
	
	/**
	 * Page classes indexed by pager position: 0 is items and 1 is collections. Each is created
	 * reflectively, so each needs a public no-argument constructor and must implement BaseFragment
	 * for the cast in getFragment.
	 */
	private static final Class[] FRAGMENTS = new Class[] {
		UserPublicItemsFragment.class,
		UserPublicCollectionFragment.class
	};
	
	/**
	 * Handler used to post the deferred adapter setup from onResume.
	 */
	private Handler handler_ = new Handler();
	
	private ViewPager fragmentPager_;
	private ToggleButton buttonLibrary_;
	private ToggleButton buttonCollections_;
	 
	/**
	 * Receives SyncProfile progress and forwards it to onProgress; created in onCreate.
	 */
	private SyncReceiver.DetachableAsyncResultReceiver asyncResultReceiver_;
	/**
	 * The current profile sync task. It is replaced once FINISHED and set back to null when
	 * cancelled.
	 */
	private SyncProfile syncProfile_ = null;
	
	/**
	 * Profile values cached by onProfileInformationUpdated and read by updateProfile.
	 */
	private String name_ = null;
	private String firstname_ = null;
	private String lastname_ = null;
	private int totalPublicCollections_ = 0;
	

	/**
	 * Pager adapter that keeps weak references to the pages it creates, so onScrollToTop can reach
	 * the visible page without keeping it alive.
	 */
	private class NavigationPagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Starts with one null weak reference per page (two slots), so get and set by position
		 * work before any page exists.
		 */
		private ArrayList<WeakReference<Fragment>> fragments_ =
				new ArrayList<WeakReference<Fragment>>(
						Collections.nCopies(FRAGMENTS.length,
								new WeakReference<Fragment>(null)));

		public NavigationPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		/**
		 * Returns null when the slot is empty or its page has been garbage collected; callers must
		 * check for this.
		 */
		public BaseFragment getFragment(int position) {
			WeakReference<Fragment> weakReference = fragments_.get(position);
			if (weakReference == null
					|| weakReference.get() == null) {
				return null;
			} else {
				return (BaseFragment)weakReference.get();
			}
		}
		
		@Override
		public int getCount() {
			// Fixed at two, matching the number of entries in FRAGMENTS and the two toggle
			// buttons.
			return 2;
		}

		@Override
		public Fragment getItem(int position) {
			WeakReference<Fragment> weakReference = fragments_.get(position);
			// Reuse the cached fragment when it is still alive
			Fragment fragment = (weakReference == null ?
							null : weakReference.get());
			if (fragment == null) {
				try {
					// Reflective creation; if it throws, the exception is swallowed and null is
					// returned for this position.
					fragment = (Fragment)FRAGMENTS[position].newInstance();
					fragments_.set(position, new WeakReference<Fragment>(fragment));
				} catch (java.lang.InstantiationException e) {
					// Nothing to handle.
				} catch (IllegalAccessException e) {
					// Nothing to handle.
				}
			}
			return(fragment);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);  
        
        // Created in onCreate so the same receiver outlives view recreation; every SyncProfile
        // instance is given it.
        asyncResultReceiver_ = new SyncReceiver.DetachableAsyncResultReceiver();
        asyncResultReceiver_.setReceiver(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.activity_public_profile, container, false);			
		
		// Retrieve the views
		buttonLibrary_ = (ToggleButton)v.findViewById(R.id.button_library);
		buttonCollections_ = (ToggleButton)v.findViewById(R.id.button_collections);
		final View buttonLibraryTop = v.findViewById(R.id.button_library_top);
		final View buttonCollectionsTop = v.findViewById(R.id.button_collections_top);
		fragmentPager_ = (ViewPager)v.findViewById(R.id.fragment_pager);		
		
		// Add listener on the body page for the navigation
		fragmentPager_.setOnPageChangeListener(
				new ViewPager.OnPageChangeListener() {
					public void onPageScrollStateChanged(int state) {}
					
					public void onPageScrolled(int position, float positionOffset,
							int positionOffsetPixels) {
					}
					
					// Keeps exactly one toggle checked. The library button is updated before the
					// collections button, so the collections listener runs last.
					public void onPageSelected(int position) {
						if (position == 0) {
							buttonLibrary_.setChecked(true);
						} else {
							buttonLibrary_.setChecked(false);
						}
						
						if (position == 1) {
							buttonCollections_.setChecked(true);
						} else {
							buttonCollections_.setChecked(false);
						}
						
						updateProfile();
					}
				});
		
		buttonLibrary_.setOnCheckedChangeListener(
				new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// A tap on the toggle of the page already shown would uncheck it; this
						// checks it again so the active tab stays checked.
						if (fragmentPager_.getCurrentItem() == 0
								&& !isChecked) {
							buttonLibrary_.setChecked(true);
						}
						// Only the checked button changes the indicators, showing its own top view
						// and hiding the other one.
						if (isChecked) {
							buttonLibraryTop.setVisibility(View.VISIBLE);
							buttonCollectionsTop.setVisibility(View.GONE);
						}
					}
				});
		
		buttonCollections_.setOnCheckedChangeListener(
				new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Same rule as the library button, applied to page 1.
						if (fragmentPager_.getCurrentItem() == 1
								&& !isChecked) {
							buttonCollections_.setChecked(true);
						}
						if (isChecked) {
							buttonLibraryTop.setVisibility(View.GONE);
							buttonCollectionsTop.setVisibility(View.VISIBLE);
						}
					}
				});
		
		buttonLibrary_.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Moves the pager with animation; onPageSelected then updates both toggles.
				fragmentPager_.setCurrentItem(0, true);
			}
		});
		
		buttonCollections_.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				fragmentPager_.setCurrentItem(1, true);
			}
		});
		
		// Set before any adapter exists. Checking the library toggle runs its listener, which
		// shows the library indicator from the start.
		fragmentPager_.setCurrentItem(0);  
		buttonLibrary_.setChecked(true);
		
		// Assumes the host activity is a CoreActivity. The title is cleared here and later filled
		// in by updateProfile.
		CoreActivity coreActivity = ((CoreActivity)getActivity());
		ActionBar actionBar = coreActivity.getTheActionBar();
        actionBar.hideIcon();
        actionBar.setTitle("");
        actionBar.showTitle();
        coreActivity.hideActionBarDropShadow();
		
		return(v);
	}
	
	@Override
    public void onPause() {
        super.onPause();      
        // Stops the running profile sync so no result arrives while paused; onProgress also drops
        // results when not resumed.
        cancelIO();
    }
	
	@Override
    public void onResume() {
        super.onResume();
        
        // Starts a sync and shows the values already stored, so the title appears before the
        // network result.
        scheduleSyncProfile();
        onProfileInformationUpdated();
        
        // The adapter is attached only once. It is posted to the handler, and the runnable holds
        // weak references and checks that the activity is not finishing and the fragment is still
        // resumed, so a page that was left meanwhile gets no adapter.
        if (fragmentPager_.getAdapter() == null) {
        	WeakReference<BaseActivity> baseActivity = 
        			new WeakReference<BaseActivity>((BaseActivity)getActivity());
        	WeakReference<Fragment> fragment = 
        			new WeakReference<Fragment>(this);
        	WeakReference<ViewPager> viewPager = 
        			new WeakReference<ViewPager>(fragmentPager_);
        	handler_.post(
        			new Runnable() {
        				public void run() {
        					BaseActivity ba = baseActivity.get();
        					if (ba != null && !ba.isFinishing()) {
        						Fragment f = fragment.get();
            					if (f != null && f.isResumed()) {
            						ViewPager vp = viewPager.get();
            						if (vp != null) {
            							vp.setAdapter(new NavigationPagerAdapter(f.getFragmentManager()));
            						}
            					}
        					}
        				}
        			});
        }
    }
	
	private void cancelIO() {
		cancelNetworkRequest();
	}
	
	private void cancelNetworkRequest() {
		cancelSyncProfile();
	}
	
	public void onProgress(int resultCode, Bundle resultData) {
    	// Ignore results once the fragment is no longer active
    	if (getActivity() != null && isResumed()) {
    		// Tokens other than SYNC_PROFILE_TOKEN are ignored.
    		int token = resultData.getInt("com.torlario.apps.android.torlario.extra.TOKEN");
    		switch (token) {
    		case SYNC_PROFILE_TOKEN:
    			onProfileSyncProgress(resultCode, resultData);
    			break;
    		}
    	}
    }
	
	private void scheduleSyncProfile() {
    	// A running task is left alone. A PENDING task is executed as it is, and a FINISHED one is
    	// replaced, because an AsyncTask can execute only once.
    	if (isSyncProfileRunning() == false) {
    		if (syncProfile_ == null
    				|| syncProfile_.getStatus() == AsyncTask.Status.FINISHED) {
    			syncProfile_ = new SyncProfile(
    					getActivity(), SYNC_PROFILE_TOKEN, asyncResultReceiver_);
    		}
    		syncProfile_.execute();
    	}
    }
	
	private void cancelSyncProfile() {
		if (syncProfile_ != null
				&& syncProfile_.getStatus() == AsyncTask.Status.RUNNING) {
			// Dropping the reference means the next schedule builds a fresh task.
			syncProfile_.cancel(true);
			syncProfile_ = null;
		}
	}
	
	private boolean isSyncProfileRunning() {
		return (syncProfile_ != null
				&& syncProfile_.getStatus() == AsyncTask.Status.RUNNING);
	}
	
	private void onProfileSyncProgress(int resultCode, Bundle resultData) {
		// Both error and finish reload the stored profile; any other status code is ignored.
		switch (resultCode) {
		case SyncContract.STATUS_ERROR: {
			onProfileInformationUpdated();
		}
			break;
		case SyncContract.STATUS_FINISHED: {
			onProfileInformationUpdated();
		}
			break;
		}
	}
	@Override
	public void onScrollToTop() {
		// Forwards the scroll-to-top to the visible page if the adapter is attached and that page
		// is still alive.
		NavigationPagerAdapter adapter =
				(NavigationPagerAdapter)fragmentPager_.getAdapter();
		if (adapter != null) {
			BaseFragment baseFragment =
					adapter.getFragment(fragmentPager_.getCurrentItem());
			if (baseFragment != null) {
				baseFragment.onScrollToTop();
			}
		}
	}

	@Override
	public boolean onSearchRequested() {
		return(false);
	}

	@Override
	public void searchQueryChanging(String query) {
		// Nothing to do
	}

	@Override
	public void searchQueryChanged(String query) {
		// Nothing to do
	}

	@Override
	public void onTorlarioAccountDestroyed() {
		// Nothing to do
	}

	@Override
	public boolean onConnectivityChange(boolean isOnline) {
		return(false);
	}

	private void onProfileInformationUpdated() {
		// Needs an attached activity. It is called only from onResume and from onProgress, which
		// checks getActivity first.
		SharedPreferences preferences =
				getActivity().getSharedPreferences("authenticator_facebook",
						Context.MODE_PRIVATE);
		name_ = preferences.getString("torlario_user_name", null);
		firstname_ = preferences.getString("torlario_user_firstname", null);
		lastname_ = preferences.getString("torlario_user_lastname", null);
		totalPublicCollections_ =
				preferences.getInt("torlario_user_total_public_collections", 0);
		
		// updateProfile itself returns early unless the fragment is resumed and the activity is
		// still alive.
		updateProfile();
	}
	
	private void updateProfile() {
		CoreActivity coreActivity = (CoreActivity)getActivity();
		
        if (coreActivity != null && !coreActivity.isFinishing() && isResumed()) {			
			CharSequence profileName = null;
			// The title prefers first and last name when both are non-empty. Each is HTML-escaped,
			// and the first name is bold. For example, "Ann" and "Lee" become a bold "Ann"
			// followed by " Lee". Otherwise the full name is used, and if that is also empty the
			// title is null.
			if (firstname_ != null && lastname_ != null
					&& firstname_.length() != 0 && lastname_.length() != 0) {
				profileName = Html.fromHtml("<b>" + TextUtils.htmlEncode(firstname_) + "</b> " + TextUtils.htmlEncode(lastname_));
			} 
			if (profileName == null && name_ != null && name_.length() != 0) {
				profileName = name_;
			}
			coreActivity.getTheActionBar().setTitle(
					profileName);
			coreActivity.getTheActionBar().showTitle();
			
			// Update buttons labels
			CharSequence t = null;
			// The checked label is bold and the unchecked one plain. Both use the same string and
			// add the count only when it is positive. With 3 public collections, the text is the
			// label followed by " (3)"; with 0, it is the label alone.
			StringBuilder b = new StringBuilder();
			b.append("<b>")
				.append(getResources().getText(R.string.collections_off))
				.append("</b>");
			if (totalPublicCollections_ > 0) {
				b.append(" (")
					.append(totalPublicCollections_)
					.append(")");
			}
			t = Html.fromHtml(b.toString());
			buttonCollections_.setTextOn(t);
			
			b = new StringBuilder();
			b.append(getResources().getText(R.string.collections_off));
			if (totalPublicCollections_ > 0) {
				b.append(" (")
					.append(totalPublicCollections_)
					.append(")");
			}
			t = Html.fromHtml(b.toString());
			buttonCollections_.setTextOff(t);
			
			// Setting the current state again makes ToggleButton redisplay its text from the new
			// on/off labels.
			buttonCollections_.setChecked(
					buttonCollections_.isChecked());
        }
	}
}
