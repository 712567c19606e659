/*
 * Runs the main screen. A single swappable main fragment sits between a navigation panel and a
 * friends panel, and action bar taps, search box events, account-destroyed events and connectivity
 * changes are passed to that main fragment when it extends BaseFragment. The main fragment's
 * navigation id and a pending navigation reset are saved and restored across recreation. Each
 * resume with an account either redirects once to the tour or starts a background profile sync,
 * and that sync is cancelled on every pause. Back presses first return to the stream fragment
 * before the activity may be left.
 */
package com.torlario.apps.android.torlario.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Window;

import com.torlario.apps.android.torlario.R;
import com.torlario.apps.android.torlario.sync.SyncReceiver;
import com.torlario.apps.android.torlario.sync.executors.SyncProfile;
import com.torlario.apps.android.torlario.ui.core.ActionBar;
import com.torlario.apps.android.torlario.ui.phone.CollectionsListFragment;
import com.torlario.apps.android.torlario.ui.phone.FriendsListFragment;
import com.torlario.apps.android.torlario.ui.phone.NavigationFragment;
import com.torlario.apps.android.torlario.ui.phone.NotificationsFragment;
import com.torlario.apps.android.torlario.ui.phone.StreamFragment;

public class HomeActivity extends BaseActivity implements SyncReceiver.AsyncResultReceiver {

	/**
	 * Passed to SyncProfile and compared in onProgress against the TOKEN extra, so progress from
	 * any other sender is dropped.
	 */
	private static final int SYNC_PROFILE_TOKEN = 1;

	public static final int TOKEN_COLLECTION_SELECTION_ACTIVITY = 1;
	/**
	 * Request code for SearchActivity; onActivityResult consumes results with this code instead of
	 * passing them to the base class.
	 */
	public static final int ACTIVITY_SEARCH						= 4242;

	private static final String SAVED_MAIN_FRAGMENT_ID		= "HomeActivity:mainFragmentId";
	private static final String SAVED_RESET_NAVIGATION		= "HomeActivity:resetNavigation";	

	// Variables
	private SyncReceiver.DetachableAsyncResultReceiver asyncResultReceiver_;
	/**
	 * Set when the account is destroyed and applied by the next onResume that finds an account,
	 * which puts the stream back as main fragment; it is saved in the instance state so the reset
	 * survives recreation.
	 */
	private boolean scheduleResetNavigation_	= false;
	/**
	 * Kept so the running task can be checked and cancelled; an AsyncTask runs only once, so
	 * scheduleSyncProfile replaces a finished one.
	 */
	private SyncProfile syncProfile_			= null;
	/**
	 * Navigation id of the main fragment; restored in onCreate, refreshed in onSaveInstanceState,
	 * and used by canLeaveActivity to return from the notifications fragment.
	 */
	private int mainFragmentId_					= NavigationFragment.NAVIGATION_TRAIL;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// Window features must be requested before any content view is set, so this comes before
		// the base class setup.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);

		// Progress from the sync task reaches onProgress through this receiver, which forwards to
		// this activity.
		asyncResultReceiver_ = new SyncReceiver.DetachableAsyncResultReceiver();
		asyncResultReceiver_.setReceiver(this);

		setupHomeActivity();

		// Create action buttons frags
		setLeftActionButtonFragment(R.drawable.navigation_list_phone_button_selector, new NavigationFragment());
		setRightActionButtonFragment(R.drawable.friends_phone_button_selector, new FriendsListFragment());

		// Setup the global action bar and its buttons
		getTheActionBar().setOnActionBarClickListener(new ActionBar.OnActionBarClickListener(){
			@Override
			public void onActionBarClicked() {
				Fragment mainFragment = getMainFragment();
				// Fragments that don't extend BaseFragment ignore action bar taps.
				if ((mainFragment != null) && (mainFragment instanceof BaseFragment)) {
					((BaseFragment)mainFragment).onScrollToTop();
				}
			}
		});
		getTheActionBar().setOnSearchBoxListener(new ActionBar.OnSearchBoxListener() {
			@Override
			public void onSearchQueryChanging(String query) {
				// Update query in the main fragment
				Fragment mainFragment = getMainFragment();
				if ((mainFragment != null) && (mainFragment instanceof BaseFragment)) {
					((BaseFragment)mainFragment).searchQueryChanging(query);
				}
			}
			@Override
			public void onSearchQueryChanged(String query) {
				// Update query in the main fragment
				Fragment mainFragment = getMainFragment();
				if ((mainFragment != null) && (mainFragment instanceof BaseFragment)) {
					((BaseFragment)mainFragment).searchQueryChanged(query);
				}
			}
			@Override
			public void onSearchBoxVisible() {
				// Nothing to do
			}
			@Override
			public void onSearchBoxHidden() {
				// Reset search query in the main fragment
				Fragment mainFragment = getMainFragment();
				if ((mainFragment != null) && (mainFragment instanceof BaseFragment)) {
					((BaseFragment)mainFragment).searchQueryChanged(null);
				}
			}
		});

		// Restore activity state
		if (savedInstanceState != null) {
			// Bundle.getInt gives 0 when the key is absent.
			mainFragmentId_ = savedInstanceState.getInt(SAVED_MAIN_FRAGMENT_ID);
			scheduleResetNavigation_ = savedInstanceState.getBoolean(SAVED_RESET_NAVIGATION);
		}

		// Set the default main fragment
		Fragment fragment = NavigationFragment.instanceFromId(mainFragmentId_);
		// An id that yields no fragment falls back to the stream under NAVIGATION_TRAIL, so a main
		// fragment is always set.
		if (fragment == null) {
			mainFragmentId_ = NavigationFragment.NAVIGATION_TRAIL;
			fragment = new StreamFragment();
		}
		setMainFragment(fragment, false);
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Recomputed from the live fragment, since navigation may have swapped it after onCreate.
		mainFragmentId_ = NavigationFragment.idFromInstance(getMainFragment());
		outState.putInt(SAVED_MAIN_FRAGMENT_ID, mainFragmentId_);
		outState.putBoolean(SAVED_RESET_NAVIGATION, scheduleResetNavigation_);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the profile sync; the next onResume starts it again.
		cancelIO();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Do we have account ?
		if (getTorlarioAccount() != null) {

			// Need to go to the tour screen ?
			if (TourActivity.hasTourBeenDisplayed(getApplicationContext()) == false) {
				// Start the TourActivity and destroy the current activity
				Intent tourActivity = new Intent(getApplicationContext(), TourActivity.class);
				tourActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(tourActivity);
				// Finishing keeps this screen from being returned to before the tour has been
				// shown.
				finish();
			}
			else {
				// Start the background profile sync
				scheduleSyncProfile();

				// Reset the navigation
				if (scheduleResetNavigation_) {
					// Cleared before the swap so the reset happens only once.
					scheduleResetNavigation_ = false;
					mainFragmentId_ = NavigationFragment.NAVIGATION_TRAIL;
					setMainFragment(new StreamFragment(), false);
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ACTIVITY_SEARCH) {
			// Any search result, whatever its resultCode, only cancels the extended action.
			cancelExtentedAction();
		}
		else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onSearchRequested() {
		boolean res = false;
		// Returning false reports the request as not handled when search is disabled.
		if (getTheActionBar().isSearchEnabled()) {
			// Start the search activity
			Intent searchActivity = new Intent(this, SearchActivity.class);
			Fragment mainFragment = getMainFragment();
			// Collections are searched when the collections list is shown, the trail for any other
			// main fragment.
			boolean searchCollections = ((mainFragment != null) && (mainFragment instanceof CollectionsListFragment)) ? true : false;
			searchActivity.putExtra("com.torlario.apps.android.torlario.extra.SEARCH_IN", searchCollections ? SearchActivity.SEARCH_IN_COLLECTIONS : SearchActivity.SEARCH_IN_TRAIL);
			startActivityForResult(searchActivity, ACTIVITY_SEARCH);
			res = true;
		}
		return res;
	}

	@Override
	public boolean canLeaveActivity() {
		// Do we display the default frag ?
		Fragment mainFragment = getMainFragment();
		// Parsed as (mainFragment != null) && !(mainFragment instanceof StreamFragment). From any
		// other fragment, Back goes to the stream, or for NotificationsFragment to the fragment
		// for mainFragmentId_, and returns false so the activity stays. On the stream, or with no
		// main fragment, it returns true.
		if ((mainFragment != null) && (mainFragment instanceof StreamFragment) == false) {
			// Go to the previous frag
			Fragment fragment = null;
			if (mainFragment instanceof NotificationsFragment) {
				fragment = NavigationFragment.instanceFromId(mainFragmentId_);
			}
			if (fragment == null) {
				mainFragmentId_ = NavigationFragment.NAVIGATION_TRAIL;
				fragment = new StreamFragment();
			}
			setMainFragment(fragment, true);
			return false;
		}
		return true;
	}

	@Override
	protected void onTorlarioAccountDestroyed() {
		// Reset the navigation
		scheduleResetNavigation_ = true;
		// Forward event
		Fragment mainFragment = getMainFragment();
		// The fragment hears about the lost account before the base class handles it.
		if ((mainFragment != null) && (mainFragment instanceof BaseFragment)) {
			((BaseFragment)mainFragment).onTorlarioAccountDestroyed();
		}
		super.onTorlarioAccountDestroyed();
	}

	@Override
	protected boolean onConnectivityChange(boolean isConnected) {
		// Forward event
		Fragment mainFragment = getMainFragment();
		// Only a resumed fragment that is neither detached nor being removed gets the event;
		// otherwise false is returned.
		if ((mainFragment != null) && (mainFragment instanceof BaseFragment) && mainFragment.isResumed() && (mainFragment.isDetached() == false) && (mainFragment.isRemoving() == false)) {
			return ((BaseFragment)mainFragment).onConnectivityChange(isConnected);
		}
		return false;
	}

	/**
	 * Chains to cancelNetworkRequest and then cancelSyncProfile.
	 */
	private void cancelIO() {
		cancelNetworkRequest();
	}

	private void cancelNetworkRequest() {
		cancelSyncProfile();
	}

	//***************************************************************************************************************************************
	// AsyncResultReceiver
	//***************************************************************************************************************************************

	@Override
	public void onProgress(int resultCode, Bundle resultData) {
		// Ignore the event ?
		if (isFinishing() || ((resultData.getInt("com.torlario.apps.android.torlario.extra.TOKEN")) != SYNC_PROFILE_TOKEN)) {
			return;
		}

		onProfileSyncProgress(resultCode, resultData);
	}

	//***************************************************************************************************************************************
	// Sync profile
	//***************************************************************************************************************************************

	private void scheduleSyncProfile() {
		// A null task is created; a FINISHED one is replaced; a PENDING one is reused and
		// executed; a RUNNING one is left alone.
		if (isSyncProfileRunning() == false) {
			if ((syncProfile_ == null) || (syncProfile_.getStatus() == AsyncTask.Status.FINISHED)) {
				syncProfile_ = new SyncProfile(this, SYNC_PROFILE_TOKEN, this);
			}
			syncProfile_.execute();
		}
	}

	private void cancelSyncProfile() {
		if ((syncProfile_ != null) && (syncProfile_.getStatus() == AsyncTask.Status.RUNNING)) {
			// The reference is dropped after cancelling so the next schedule builds a fresh task.
			syncProfile_.cancel(true);
			syncProfile_ = null;
		}
	}

	private boolean isSyncProfileRunning() {
		return (syncProfile_ != null) && (syncProfile_.getStatus() == AsyncTask.Status.RUNNING);
	}

	private void onProfileSyncProgress(final int resultCode, final Bundle resultData) {
		switch (resultCode)
		{
			default:
				break;
		}

	}

}
