/*
 * Runs a six-page introductory tour in a portrait-only, title-less activity. A ViewPager shows the
 * pages, and TourAdapter creates one fragment per layout. Page changes cross-fade a row of dot
 * indicators and show or hide a "next" action bar button. The last page repeatedly signs the user
 * in until the stored profile reports the account as activated, or until a cloud-ready broadcast
 * arrives, and then flips to a ready screen. Its "jump in" button records that the tour was seen
 * and opens HomeActivity. The activity forwards account-removal and connectivity events to that
 * last page through a weak reference, which is set only while the fragment is started.
 */
package com.torlario.apps.android.torlario.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.facebook.android.Facebook;
import com.torlario.apps.android.torlario.R;
import com.torlario.apps.android.torlario.api.Profile;
import com.torlario.apps.android.torlario.authenticator.AuthenticationTask;
import com.torlario.apps.android.torlario.ui.core.ActionBar;
import com.torlario.apps.android.torlario.ui.dialog.MessageDialog;

import java.lang.ref.WeakReference;

public class TourActivity extends BaseActivity {

    /**
     * Key inside a SharedPreferences file named after this class's simple name; all three static
     * helpers below use that same private file (mode 0).
     */
    private static final String PREF_TOUR_HAS_BEEN_DISPLAYED = "tour_has_been_displayed";

    /**
     * Returns false both when the flag was never written and after clearSettings has wiped the
     * file.
     */
    public static final boolean hasTourBeenDisplayed(Context context) {

        SharedPreferences preferences = context.getSharedPreferences(TourActivity.class.getSimpleName(), 0);

        return preferences.getBoolean(PREF_TOUR_HAS_BEEN_DISPLAYED, false);
    }

    /**
     * Clears every key in this class's preferences file, so hasTourBeenDisplayed returns false
     * again afterwards; commit writes synchronously.
     */
    public static final void clearSettings(Context context) {

        SharedPreferences preferences = context.getSharedPreferences(TourActivity.class.getSimpleName(), 0);

        preferences.edit().clear().commit();
    }

    /**
     * Called with true by the last page's jump-in button just before leaving the tour.
     */
    protected static final void setTourHasBeenDisplayed(Context context, boolean hasBeenDisplayed) {

        SharedPreferences preferences = context.getSharedPreferences(TourActivity.class.getSimpleName(), 0);

        preferences.edit().putBoolean(PREF_TOUR_HAS_BEEN_DISPLAYED, hasBeenDisplayed).commit();
    }

    /**
     * One layout per page, in display order. PAGE_TITLES and PAGE_INDICATOR_IDS are parallel
     * arrays read with the same position, so all three must keep the same length (six) when pages
     * are added or removed.
     */
    private static final int[] PAGES = new int[] {
        R.layout.tour_page_collect,
        R.layout.tour_page_search,
        R.layout.tour_page_explore,
        R.layout.tour_page_create,
        R.layout.tour_page_invite,
        R.layout.tour_page_last_page
    };

    /**
     * The last title is never applied by onPageSelected; the last page fragment sets its own ready
     * or building title when it becomes visible.
     */
    private static final int[] PAGE_TITLES = new int[] {
        R.string.tour_page_title_collect,
        R.string.tour_page_title_search,
        R.string.tour_page_title_explore,
        R.string.tour_page_title_create,
        R.string.tour_page_title_invite,
        R.string.tour_page_title_building
    };

    private static final int[] PAGE_INDICATOR_IDS = new int[] {
        R.id.tour_page_collect,
        R.id.tour_page_search,
        R.id.tour_page_explore,
        R.id.tour_page_create,
        R.id.tour_page_invite,
        R.id.tour_page_last_page
    };

    private ViewPager viewPager_;

    /**
     * Each indicator's tag holds a Boolean telling whether its dot currently shows as active.
     * onPageSelected casts this tag, so every tag must be set, as onCreate does, before the first
     * page change.
     */
    private ImageView[] PAGE_INDICATORS = new ImageView[PAGE_INDICATOR_IDS.length];

    /**
     * Held weakly so the activity does not keep the fragment alive. It is non-null only between
     * the fragment's onStart and onStop.
     */
    private WeakReference<TourLastPageFragment> tourLastPageFragment_ = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before any content is added, so this precedes
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        super.onCreate(savedInstanceState);

        // Set the content for this activity
        setContentView(R.layout.activity_tour);

        setupHomeActivity();

        // Get the action bar for this activity
        final ActionBar actionBar = getTheActionBar();
        // The pager starts on page 0, so the title and the next button are set to match that page
        // here.
        actionBar.setTitle(getResources().getText(PAGE_TITLES[0]));
        actionBar.showTitle();
        actionBar.addAction(goNextPageAction_);

        for (int i = 0; i < PAGE_INDICATOR_IDS.length; i++) {
            PAGE_INDICATORS[i] = (ImageView) findViewById(PAGE_INDICATOR_IDS[i]);
            // Only the first dot starts marked active, matching the initial page.
            PAGE_INDICATORS[i].setTag(i == 0);
        }

        viewPager_ = (ViewPager) findViewById(R.id.tour_pages);
        viewPager_.setAdapter(new TourAdapter(this));
        viewPager_.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // Ignore
            }
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Ignore
            }
            @Override
            public void onPageSelected(int position) {
                // Example, moving from page 0 to page 1: dot 0 has tag true and is not the new
                // position, so it cross-fades from the active dot to transparent over 350 ms. Dot
                // 1 has tag false and equals the position, so it fades in. The other dots are left
                // untouched. The tags are then rewritten so that only the new position is true.
                for (int i = 0; i < PAGE_INDICATOR_IDS.length; i++) {
                    boolean wasActive = (Boolean) PAGE_INDICATORS[i].getTag();
                    if (wasActive) {
                        if (position != i) {
                            Drawable[] dots = new Drawable[] {
                                getResources().getDrawable(R.drawable.phone_tour_dot_active),
                                getResources().getDrawable(R.color.transparent)
                            };
                            TransitionDrawable transitionDrawable = new TransitionDrawable(dots);
                            transitionDrawable.setCrossFadeEnabled(true);
                            PAGE_INDICATORS[i].setImageDrawable(transitionDrawable);
                            transitionDrawable.startTransition(350);
                        }
                    } else {
                        if (position == i) {
                            Drawable[] dots = new Drawable[] {
                                getResources().getDrawable(R.color.transparent),
                                getResources().getDrawable(R.drawable.phone_tour_dot_active)
                            };
                            TransitionDrawable transitionDrawable = new TransitionDrawable(dots);
                            transitionDrawable.setCrossFadeEnabled(true);
                            PAGE_INDICATORS[i].setImageDrawable(transitionDrawable);
                            transitionDrawable.startTransition(350);
                        }
                    }
                    PAGE_INDICATORS[i].setTag(i == position);
                }

                // Positions 0 to 4 take their title from PAGE_TITLES; position 5, the last page,
                // is skipped here because its fragment chooses between the ready and building
                // titles itself.
                if (position < PAGES.length - 1) {
                    actionBar.setTitle(getResources().getText(PAGE_TITLES[position]));
                }
                // Removing the button on the last page means onActionClicked is never reachable
                // there, so it cannot advance past the final index.
                if (position == PAGES.length - 1) {
                    actionBar.removeAction(goNextPageAction_);
                } else {
                    actionBar.addAction(goNextPageAction_);
                }
            }
        });
    }

    @Override
    protected void onTorlarioAccountDestroyed() {

        // Forwards the event only to a last page fragment that is still referenced, attached and
        // not being removed, then runs the base class handling.
        TourLastPageFragment fragment;

        if (tourLastPageFragment_ == null) {
            fragment = null;
        } else {
            fragment = tourLastPageFragment_.get();
        }

        if (fragment != null && !fragment.isRemoving() && !fragment.isDetached()) {
            fragment.onTorlarioAccountDestroyed();
        }

        super.onTorlarioAccountDestroyed();
    }

    @Override
    protected boolean onConnectivityChange(boolean isOnline) {

        // The shown fragment's onConnectivityChange always returns false, and false is also
        // returned when no fragment is registered, so this result is false in every shown case.
        boolean consumed = false;

        TourLastPageFragment fragment;

        if (tourLastPageFragment_ == null) {
            fragment = null;
        } else {
            fragment = tourLastPageFragment_.get();
        }

        if (fragment != null && !fragment.isRemoving() && !fragment.isDetached()) {
            consumed = fragment.onConnectivityChange(isOnline);
        }

        return consumed;
    }

    /**
     * Passing null drops the reference; this is how the fragment unregisters itself in onStop.
     */
    protected void setTourLastPageFragment(TourLastPageFragment tourLastPageFragment) {
        if (tourLastPageFragment == null) {
            tourLastPageFragment_ = null;
        } else {
            tourLastPageFragment_ = new WeakReference<TourActivity.TourLastPageFragment>(tourLastPageFragment);
        }
    }

    /**
     * Compares against the last index, 5. PAGE_INDICATOR_IDS has the same length as PAGES.
     */
    protected boolean isLastPageVisible() {
        return viewPager_.getCurrentItem() == PAGE_INDICATOR_IDS.length - 1;
    }

    /**
     * FragmentPagerAdapter keeps each created page fragment in the activity's fragment manager, so
     * getItem runs only for a position that has no fragment yet.
     */
    public static class TourAdapter extends FragmentPagerAdapter {

        private TourActivity tourActivity_;

        public TourAdapter(TourActivity tourActivity) {
            super(tourActivity.getSupportFragmentManager());
            tourActivity_ = tourActivity;
        }

        @Override
        public Fragment getItem(int position) {
            // newInstance picks the fragment subclass from the layout id.
            return TourPageFragment.newInstance(tourActivity_, PAGES[position]);
        }

        @Override
        public int getCount() {
            return PAGES.length;
        }
    }

    /**
     * The forward arrow in the action bar. It has no text, and its id is 0.
     */
    private ActionBar.ActionButton goNextPageAction_ = new ActionBar.ActionButton() {

        @Override
        public int getType() {
            return TYPE_BUTTON;
        }

        @Override
        public int getId() {
            return 0;
        }

        @Override
        public int getDrawable() {
            return R.drawable.tour_next_phone_button_selector;
        }

        @Override
        public void onActionClicked() {
            // Smooth-scrolls one page forward; this triggers onPageSelected, which updates the
            // dots, the title and this button.
            viewPager_.setCurrentItem(viewPager_.getCurrentItem() + 1, true);
        }

        @Override
        public CharSequence getText() {
            return null;
        }
    };

    /**
     * Plain tour page that only inflates the layout stored in pageResID_.
     */
    public static class TourPageFragment extends Fragment {

        private static final String SAVED_PAGE_RES_ID = "TourPageFragment:pageResID";

        protected TourActivity tourActivity_;

        private int pageResID_;

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            // Fragments that the framework recreates do not go through newInstance, so the
            // activity reference is re-established here on every attach.
            tourActivity_ = (TourActivity) activity;
        }

        public static Fragment newInstance(TourActivity tourActivity, int pageResID) {

            TourPageFragment f;

            // Example: tour_page_invite yields TourPageInvite, tour_page_last_page yields
            // TourLastPageFragment, and the other four layouts yield a plain TourPageFragment.
            switch (pageResID) {
                case R.layout.tour_page_invite:
                    f = new TourPageInvite();
                    break;
                case R.layout.tour_page_last_page:
                    f = new TourLastPageFragment();
                    break;
                default:
                    f = new TourPageFragment();
                    break;
            }

            // These fields are assigned directly rather than passed as arguments, so pageResID_
            // has to be written to and read back from the saved state to survive recreation.
            f.tourActivity_ = tourActivity;
            f.pageResID_ = pageResID;

            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            if (savedInstanceState != null) {
                // On recreation, restores the layout id from the saved state.
                pageResID_ = savedInstanceState.getInt(SAVED_PAGE_RES_ID);
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);

            outState.putInt(SAVED_PAGE_RES_ID, pageResID_);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(pageResID_, container, false);
        }
    }

    public static class TourPageInvite extends TourPageFragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View v = super.onCreateView(inflater, container, savedInstanceState);

            Button buttonFacebook = (Button) v.findViewById(R.id.button_facebook);
            buttonFacebook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Ignores taps once the host is finishing or the fragment is no longer
                    // resumed.
                    if (getActivity() != null && !getActivity().isFinishing() && isResumed()) {
                        startActivity(new Intent(getActivity(), FacebookFriendsActivity.class));
                    }
                }
            });

            return v;
        }
    };

    /**
     * Last page. It holds a ViewFlipper whose child 0 is the building screen and child 1 is the
     * ready screen. While resumed, it runs sign-ins through AuthenticationTask until the profile
     * reports activation.
     */
    public static class TourLastPageFragment extends TourPageFragment implements AuthenticationTask.AuthenticationTaskCallback, BaseFragment {

        private static final String SAVED_READY_STATE = "TourLastPageFragment:readyState";

        /**
         * 30 * 1000 = 30000 ms between repeated sign-ins while the account is not yet activated.
         * Both values are compile-time constants, so their declaration order does not matter.
         */
        private static final int REFRESH_TIMEOUT = 30 * TourLastPageFragment.SECOND_IN_MILLIS;

        private static final int SECOND_IN_MILLIS = 1000;

        /**
         * Created on the thread that constructs the fragment (the UI thread), so timerTask_ and
         * the sign-in it starts run there.
         */
        Handler timerHandler_ = new Handler();

        Runnable timerTask_ = new Runnable() {
            @Override
            public void run() {
                scheduleSignIn();
            }
        };

        private ViewFlipper viewFlipper_;

        private AuthenticationTask authenticationTask_ = null;

        /**
         * Receiver for the cloud-ready broadcast, registered in onResume and unregistered in
         * onPause.
         */
        private BroadcastReceiver cloudReadyReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                // Stops an ordered broadcast from reaching lower-priority receivers once this
                // fragment has handled it.
                abortBroadcast();

                // If a sign in is already running, do not do anything
                if (!isSignInRunning()) {
                    // Drops any pending refresh so that the sign-in started now is not repeated
                    // when the timer fires.
                    timerHandler_.removeCallbacks(timerTask_);
                    scheduleSignIn();
                }
            }
        };

        /**
         * True once child 1 (the ready screen) is shown. It is saved in the instance state so a
         * recreated view opens on the same child.
         */
        private boolean displayingReadyScreen_ = false;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            if (savedInstanceState != null) {
                displayingReadyScreen_ = savedInstanceState.getBoolean(SAVED_READY_STATE);
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);

            outState.putBoolean(SAVED_READY_STATE, displayingReadyScreen_);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View v = super.onCreateView(inflater, container, savedInstanceState);

            viewFlipper_ = (ViewFlipper) v.findViewById(R.id.last_pages);

            if (displayingReadyScreen_) {
                viewFlipper_.setDisplayedChild(1);
            }

            Button buttonJumpIn = (Button) v.findViewById(R.id.button_jump_in);
            buttonJumpIn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Records completion so hasTourBeenDisplayed returns true from now on.
                    setTourHasBeenDisplayed(tourActivity_.getApplicationContext(), true);

                    Intent intent = new Intent(getActivity().getApplicationContext(), HomeActivity.class);

                    // CLEAR_TOP removes any activities above an existing HomeActivity in the task;
                    // the tour itself is then finished.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    startActivity(intent);

                    getActivity().finish();
                }
            });

            return v;
        }

        @Override
        public void onStart() {
            super.onStart();

            // Registers with the activity so account and connectivity events reach this fragment
            // only while it is started.
            tourActivity_.setTourLastPageFragment(this);
        }

        @Override
        public void onStop() {
            super.onStop();

            tourActivity_.setTourLastPageFragment(null);
        }

        @Override
        public void onResume() {

            super.onResume();

            // Register for the cloud ready intent with a raised priority so this
            // fragment is called first to display the ready screen
            IntentFilter intentFilter = new IntentFilter("com.torlario.apps.android.torlario.intent.CLOUD_READY");
            // The raised priority orders this receiver ahead of lower-priority ones for the
            // ordered broadcast, which it then aborts.
            intentFilter.setPriority(2);

            // Only broadcasters holding the given permission are delivered here. The registration
            // must be paired with the unregisterReceiver in onPause.
            getActivity().registerReceiver(cloudReadyReceiver, intentFilter, "com.torlario.apps.android.torlario.permission.CLOUD_READY", null);

            final boolean isUserActivated = isUserActivated();

            // A user who is not activated starts the sign-in polling; an activated user is moved
            // straight to the ready screen.
            if (!isUserActivated) {

                scheduleSignIn();
            }
            else if (!displayingReadyScreen_) {
                displayingReadyScreen_ = true;

                viewFlipper_.setDisplayedChild(1);
            }
        }

        @Override
        public void onPause() {
            super.onPause();

            // Unregister the cloud ready intent receiver
            getActivity().unregisterReceiver(cloudReadyReceiver);

            // Cancel a potential sign in task
            cancelSignIn();

            // Cancel the refresh timer task
            timerHandler_.removeCallbacks(timerTask_);
        }

        @Override
        public void setUserVisibleHint(boolean isVisibleToUser) {
            // The ViewPager calls this with true when this page becomes the current one. The
            // activity leaves the last page's title to this method.
            super.setUserVisibleHint(isVisibleToUser);

            if (isVisibleToUser) {
                final boolean isUserActivated = isUserActivated();

                if (isUserActivated) {
                    if (!displayingReadyScreen_) {
                        displayingReadyScreen_ = true;

                        viewFlipper_.setDisplayedChild(1);
                    }
                    tourActivity_.getTheActionBar().setTitle(getResources().getText(R.string.tour_page_title_ready));
                } else {
                    tourActivity_.getTheActionBar().setTitle(getResources().getText(R.string.tour_page_title_building));
                }
            }
        }


        /**
         * Single entry point for a sign-in, used by onResume, the refresh timer, the broadcast and
         * a regained connection. It returns early when a sign-in is already running or when the
         * fragment is not resumed in a live activity.
         */
        final void scheduleSignIn() {

            if (isSignInRunning() || getActivity() == null || getActivity().isFinishing() || !isResumed()) {
                // Do not reschedule a sign in if one is already running
                return;
            }

            final AccountManager accountManager = AccountManager.get(getActivity().getApplicationContext());

            final Account[] accounts = accountManager.getAccountsByType("com.torlario.apps.android");

            // With no account of this type, the sign-in is cancelled and polling stops instead of
            // authenticating.
            if (accounts.length == 0) {
                onTorlarioAccountDestroyed();
            } else {

                SharedPreferences preferences = getActivity().getSharedPreferences("authenticator_facebook", 0);

                String accessToken = preferences.getString("facebook_access_token", null);

                // A non-empty stored token selects the token-based sign-in; otherwise the first
                // account's name and stored password are used.
                if (accessToken != null && accessToken.length() != 0) {

                    // user is connected with facebook

                    long accessTokenExpirationDate = preferences.getLong("facebook_access_token_expiration", 0L);

                    final Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
                    facebook.setAccessToken(accessToken);
                    facebook.setAccessExpires(accessTokenExpirationDate);

                    // An invalid session shows the expired-token error with needAuthentication
                    // set, so confirming the dialog signs the user out.
                    if (!facebook.isSessionValid()) {
                        // The facebook token is not valid anymore, we must sign out the user here
                        onFacebookTokenExpired();
                        return;
                    }

                    // An AsyncTask can be executed only once, so a new task is built when there is
                    // none or the previous one has finished; otherwise the existing task object is
                    // kept.
                    if (authenticationTask_ == null || authenticationTask_.getStatus() == AsyncTask.Status.FINISHED) {
                        authenticationTask_ = new AuthenticationTask(getActivity().getApplicationContext(), accessToken, this);
                    }

                } else {

                    // user is connected with CD

                    final String username = accounts[0].name;
                    final String password = accountManager.getPassword(accounts[0]);

                    if (authenticationTask_ == null || authenticationTask_.getStatus() == AsyncTask.Status.FINISHED) {
                        authenticationTask_ = new AuthenticationTask(getActivity().getApplicationContext(), username, password, this);
                    }
                }

                if (authenticationTask_ != null) {
                    authenticationTask_.execute();
                }
            }
        }

        private void cancelSignIn() {

            // Only a RUNNING task is cancelled (with interruption) and forgotten; a task in any
            // other state is left as it is.
            if (authenticationTask_ != null && authenticationTask_.getStatus() == AsyncTask.Status.RUNNING) {
                authenticationTask_.cancel(true);
                authenticationTask_ = null;
            }
        }

        final boolean isSignInRunning() {
            return authenticationTask_ != null && authenticationTask_.getStatus() == AsyncTask.Status.RUNNING;
        }

        /**
         * Reads the activation flag that onAuthenticationSuccess stores from the profile; it
         * defaults to false.
         */
        private boolean isUserActivated() {
            final SharedPreferences preferences = getActivity().getSharedPreferences("authenticator_facebook", 0);

            return preferences.getBoolean("torlario_user_is_activated", false);
        }

        @Override
        public void onAuthenticationSuccess(Profile profile, String authenticationToken) {

            // Drops results that arrive after the fragment is paused or the activity is finishing.
            if (getActivity() == null || getActivity().isFinishing() || !isResumed()) {
                return;
            }

            final AccountManager accountManager = AccountManager.get(getActivity().getApplicationContext());

            final Account[] accounts = accountManager.getAccountsByType("com.torlario.apps.android");

            // The account was removed while the request was running, so the activity signs the
            // user out instead of storing the profile.
            if (accounts.length == 0) {
                tourActivity_.doSignOut();
            } else {

                SharedPreferences preferences = getActivity().getSharedPreferences("authenticator_facebook", 0);
                SharedPreferences.Editor editor = preferences.edit();
                // Caches the profile fields in the same preferences file that isUserActivated
                // reads.
                editor.putString("torlario_user_id", profile.getUserId());
                editor.putString("torlario_user_firstname", profile.getFirstname());
                editor.putString("torlario_user_lastname", profile.getLastname());
                editor.putString("torlario_user_name", profile.getFullName());
                editor.putString("torlario_user_username", profile.getUsername());
                editor.putString("torlario_user_picture", profile.getPicture());
                editor.putInt("torlario_user_unread_items", profile.getUnreadItems());
                editor.putInt("torlario_user_total_items", profile.getTotalItems());
                editor.putInt("torlario_user_total_collections", profile.getTotalCollections());
                editor.putInt("torlario_user_total_followed_collections", profile.getTotalFollowedCollections());
                editor.putBoolean("torlario_user_is_activated", profile.isActivated());
                editor.putString("torlario_user_registration_date", profile.getRegistrationDate());
                editor.commit();

                // Stores the returned token on the first account under the token type string given
                // here.
                accountManager.setAuthToken(accounts[0], "com.torlario.apps.android.cd", authenticationToken);

                // An activated profile shows the ready screen once. Otherwise another sign-in is
                // posted for 30000 ms later, and this repeats on each success until activation.
                if (profile.isActivated()) {

                    if (!displayingReadyScreen_) {
                        displayingReadyScreen_ = true;
                        tourActivity_.getTheActionBar().setTitle(getResources().getText(R.string.tour_page_title_ready));
                        viewFlipper_.setDisplayedChild(1);
                    }
                } else {
                    // Keep refreshing the sign in every REFRESH_TIMEOUT milliseconds
                    timerHandler_.postDelayed(timerTask_, REFRESH_TIMEOUT);
                }
            }
        }

        @Override
        public void onAuthenticationFailed(int errorReason, CharSequence errorMessage) {

            if (getActivity() == null || getActivity().isFinishing() || !isResumed()) {
                return;
            }

            // When online with a non-zero reason, 400 shows the invalid-credentials text and any
            // other code shows the server message; both request sign-out. When offline or the
            // reason is 0, a connectivity error is shown without signing out.
            if (tourActivity_.isOnline() && errorReason != 0) {

                if (errorReason == 400) {

                    showErrorMessage(R.string.authentication_invalid, true);

                } else {

                    showErrorMessage(errorMessage, true);
                }

            } else {

                showErrorMessage(R.string.no_connectivity_title, R.string.no_connectivity_message, false);
            }
        }

        private void onFacebookTokenExpired() {
            showErrorMessage(getResources().getString(R.string.facebook_token_expired), true);
        }

        /**
         * All the overloads lead to the four-argument version; the ones without a title use the
         * app name.
         */
        private void showErrorMessage(int errorMessageTitleResourceId, int errorMessageResourceId, boolean needAuthentication) {

            final Resources resources = getResources();

            showErrorMessage(resources.getText(errorMessageTitleResourceId), resources.getText(errorMessageResourceId), needAuthentication);
        }

        private void showErrorMessage(int errorMessageResourceId, boolean needAuthentication) {
            showErrorMessage(R.string.app_name, errorMessageResourceId, needAuthentication);
        }

        private void showErrorMessage(CharSequence errorMessage, boolean needAuthentication) {
            showErrorMessage(getResources().getText(R.string.app_name), errorMessage, needAuthentication);
        }

        private static final String DIALOG_ERROR_TAG = "error_dialog";

        private void showErrorMessage(CharSequence errorMessageTitle, CharSequence errorMessage, boolean needAuthentication) {

            // At most one error dialog is shown at a time; errors raised while one is showing are
            // discarded.
            Fragment f = getFragmentManager().findFragmentByTag(DIALOG_ERROR_TAG);

            if (f == null) {
                final ErrorDialog errorDialog = new ErrorDialog();
                errorDialog.setNeedAuthentication(needAuthentication);
                // The title is assigned directly and also saved in onSaveInstanceState, so it
                // survives recreation.
                errorDialog.title_ = errorMessageTitle;
                errorDialog.setMessage(errorMessage);
                errorDialog.show(getFragmentManager(), DIALOG_ERROR_TAG);
            }
        }

        /**
         * Error dialog whose positive button can also sign the user out.
         */
        public static class ErrorDialog extends MessageDialog {

            private static final String SAVED_NEED_AUTHENTICATION = "errorDialog:needAuthentication";

            private static final String SAVED_TITLE = "errorDialog:title";

            private CharSequence title_ = null;

            private boolean needAuthentication_ = false;

            @Override
            public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);

                if (savedInstanceState != null) {
                    // When recreated, the saved title replaces the field; the app name is used
                    // when there is none.
                    title_ = savedInstanceState.getCharSequence(SAVED_TITLE);
                }
                setTitle(title_ != null ? title_.toString() : getResources().getString(R.string.app_name));
                setTitleIcon(R.drawable.phone_dialog_icon_information);

                if (savedInstanceState != null) {
                    needAuthentication_ = savedInstanceState.getBoolean(SAVED_NEED_AUTHENTICATION);
                }

                setPositiveButtonListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();

                        final BaseActivity activity = (BaseActivity) getActivity();

                        // Signs out only when the error requires it and the host activity is still
                        // alive.
                        if (needAuthentication_ && activity != null && !activity.isFinishing()) {
                            activity.doSignOut();
                        }
                    }
                });
            }

            @Override
            public void onSaveInstanceState(Bundle outState) {
                super.onSaveInstanceState(outState);

                outState.putBoolean(SAVED_NEED_AUTHENTICATION, needAuthentication_);
                outState.putCharSequence(SAVED_TITLE, title_);
            }

            public void setNeedAuthentication(boolean needAuthentication) {
                needAuthentication_  = needAuthentication;
            }
        }

        @Override
        public void onScrollToTop() {
            // Ignore
        }

        /**
         * Stops any running sign-in and any pending refresh. Called by the activity when the
         * account is destroyed and by scheduleSignIn when no account exists.
         */
        @Override
        public void onTorlarioAccountDestroyed() {

            // Cancel a potential sign in task
            cancelSignIn();

            // Cancel the refresh timer task
            timerHandler_.removeCallbacks(timerTask_);
        }

        @Override
        public boolean onConnectivityChange(boolean isOnline) {

            // Regaining a connection retries the sign-in at once; losing it stops both the task
            // and the polling.
            if (isOnline) {
                scheduleSignIn();
            } else {

                // Cancel a potential sign in task
                cancelSignIn();

                // Cancel the refresh timer task
                timerHandler_.removeCallbacks(timerTask_);
            }

            // Do not consume the event
            return false;
        }

        /**
         * Returns false, reporting the search request as not handled by this page.
         */
        @Override
        public boolean onSearchRequested() {
            return false;
        }

        @Override
        public void searchQueryChanging(String query) {
            // Ignore
        }

        @Override
        public void searchQueryChanged(String query) {
            // Ignore
        }
    }
}
