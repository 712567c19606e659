/*
 * Shows the user's Facebook friends in a multi-select list and sends app requests to the checked
 * friends through the Facebook dialog. On resume it starts a connections sync and a query for a
 * stored Facebook connection. If no connection row exists, it opens the Facebook request dialog
 * directly. Otherwise it starts a friends sync and a friends query, and each sync progress report
 * triggers a new query. The displayingFacebookDialog_ flag is shared by the dialog callbacks and
 * the connections query path, so a second dialog cannot open while one is showing. Pausing cancels
 * every sync task and pending query.
 */
package com.torlario.apps.android.torlario.ui.phone;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.torlario.apps.android.torlario.R;
import com.torlario.apps.android.torlario.adapter.FacebookFriendsAdapter;
import com.torlario.apps.android.torlario.provider.ProviderContract;
import com.torlario.apps.android.torlario.sync.SyncReceiver;
import com.torlario.apps.android.torlario.sync.executors.SyncConnections;
import com.torlario.apps.android.torlario.sync.executors.SyncContract;
import com.torlario.apps.android.torlario.sync.executors.SyncFacebookFriends;
import com.torlario.apps.android.torlario.ui.BaseActivity;
import com.torlario.apps.android.torlario.ui.BaseFragment;
import com.torlario.apps.android.torlario.ui.core.ActionBar;
import com.torlario.apps.android.torlario.ui.core.CoreActivity;
import com.torlario.apps.android.torlario.utils.Analytics;
import com.torlario.apps.android.torlario.utils.DetachableAsyncQueryHandler;
import com.torlario.apps.android.torlario.utils.Metrics;

public class FacebookFriendsFragment extends ListFragment
    implements BaseFragment, DetachableAsyncQueryHandler.AsyncQueryListener, SyncReceiver.AsyncResultReceiver {
    /*
     * Loaders' token
     */
    private static final int QUERY_CONNECTIONS_TOKEN = 1;
    /**
     * Query tokens are passed to asyncQueryHandler_ and come back in onQueryComplete to pick the
     * handler for each cursor.
     */
    private static final int QUERY_FACEBOOK_FRIENDS_TOKEN = 2;

    /*
     * Synchronizers' token
     */
    private static final int SYNC_CONNECTIONS_TOKEN = 1;
    /**
     * Sync tokens are a separate set from the query tokens, so reusing 1 and 2 does not clash;
     * they come back under the TOKEN extra of the progress bundle.
     */
    private static final int SYNC_FACEBOOK_FRIENDS_TOKEN = 2;


    /*
     * Actions
     */
    private static final int ACTION_BUTTON_INVITE_FACEBOOK_FRIENDS = 2024;

    /*
     * Attributes.
     */
    private ListView listView_ = null;
    /**
     * Created in onCreateView; onDestroy, onConnectivityChange and onTorlarioAccountDestroyed
     * check it for null because they can run before any view exists.
     */
    private FacebookFriendsAdapter facebookFriendsAdapter_ = null;

    private View emptyScreen_ = null;
    private TextView emptyScreenTitle_ = null;
    private TextView emptyScreenDescription_ = null;
    private View noConnectivityScreen_ = null;
    private View loadingScreen_ = null;

    private SyncConnections syncConnections_ = null;
    /**
     * Each holds the last AsyncTask started for its sync, or null after a cancel; a FINISHED task
     * is replaced before the next run.
     */
    private SyncFacebookFriends syncFacebookFriends_ = null;

    /**
     * True from the moment a Facebook dialog is opened until one of its callbacks clears it; while
     * true, connection queries are neither started nor acted on.
     */
    private boolean displayingFacebookDialog_ = false;

    private DetachableAsyncQueryHandler asyncQueryHandler_;
    private SyncReceiver.DetachableAsyncResultReceiver asyncResultReceiver_;

    private Facebook facebook_ = null;


    /**************************************************************************
     * Life-cycle redefinition
     *************************************************************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both helpers report back to this fragment: query results arrive in onQueryComplete and
        // sync reports in onProgress.
        asyncQueryHandler_ = new DetachableAsyncQueryHandler(getActivity().getContentResolver(), this);
        asyncResultReceiver_ = new SyncReceiver.DetachableAsyncResultReceiver();
        asyncResultReceiver_.setReceiver(this);

        // The host must be a CoreActivity, or this cast throws; the invite button is added to its
        // action bar once per fragment creation.
        CoreActivity coreActivity = (CoreActivity) getActivity();
        ActionBar actionBar = coreActivity.getTheActionBar();
        actionBar.addAction(actionInvite_);


        Analytics.getInstance(getActivity()).track("/friends/invite");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The adapter is released here rather than in onDestroyView, so it lives as long as the
        // fragment.
        if (facebookFriendsAdapter_ != null) facebookFriendsAdapter_.cleanup();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_facebook_friends, container, false);

        listView_ = (ListView) view.findViewById(android.R.id.list);
        emptyScreen_ = view.findViewById(R.id.empty_screen);
        // Tapping the empty screen restarts the chain at the connections query, but only when no
        // friends sync is already running.
        emptyScreen_.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isSyncFacebookFriendsRunning()) {
                    prepareLoadingScreen();
                    scheduleQueryConnections();
                }
            }
        });
        emptyScreenTitle_ = (TextView) view.findViewById(R.id.empty_screen_title);
        emptyScreenDescription_ = (TextView) view.findViewById(R.id.empty_screen_description);
        noConnectivityScreen_ = view.findViewById(R.id.no_connectivity_screen);
        loadingScreen_ = view.findViewById(R.id.loading_screen);

        facebookFriendsAdapter_ = new FacebookFriendsAdapter(getActivity(), listView_);
        listView_.setAdapter(facebookFriendsAdapter_);
        // Multiple choice mode lets several friends be checked at once; the checked item ids are
        // what the invite button counts and sends.
        listView_.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView_.setCacheColorHint(Color.TRANSPARENT);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops both syncs and both queries so that no result is delivered to a paused fragment;
        // onResume starts them again.
        cancelIO();
    }

    @Override
    public void onResume() {
        super.onResume();

        scheduleSyncConnections();
        scheduleQueryConnections();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Refreshes the button label after every check or uncheck, so the count in the label
        // matches the list.
        actionInvite_.updateText();
    }


    /**************************************************************************
     * Custom Action Bar Action definition and behavior
     *************************************************************************/
    private ActionBar.ActionButton actionInvite_ = new ActionBar.ActionButton() {
        @Override
        public int getType() {
            return TYPE_BUTTON;
        }

        @Override
        public int getId() {
            return ACTION_BUTTON_INVITE_FACEBOOK_FRIENDS;
        }

        @Override
        public int getDrawable() {
            return 0;
        }

        @Override
        public void onActionClicked() {
            onInviteFacebookFriends();
        }

        // Counts the checked item ids and builds a bold label from the invite string; when 3 rows
        // are checked the label reads "Invite (3)" and the button is enabled, and with 0 it has no
        // count and is disabled.
        @Override
        public CharSequence getText() {
            int selectedCount = 0;
            long[] checkedItemIds = null;

            if (listView_ != null) {
                // Before Froyo the list only offers getCheckItemIds, so the API level picks which
                // method reads the checked ids.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
                    checkedItemIds = listView_.getCheckedItemIds();
                }
                else {
                    checkedItemIds = listView_.getCheckItemIds();
                }
                selectedCount = checkedItemIds != null ? checkedItemIds.length : 0;
            }

            StringBuilder tmp = new StringBuilder();
            tmp.append("<b>")
               .append(getResources().getText(R.string.invite))
               .append("</b>");

            if (selectedCount > 0) {
                tmp.append(" (").append(selectedCount).append(")");

                // Calling getText also sets the enabled state, so the label and the state are
                // always updated together.
                actionInvite_.setEnabled(true);
            }
            else {
                actionInvite_.setEnabled(false);
            }

            return Html.fromHtml(tmp.toString());
        }
    };

    /**
     * Turns the checked rows into Facebook ids and opens the apprequests dialog addressed to them;
     * if no row is checked, it shows a notice asking for a selection instead.
     */
    private void onInviteFacebookFriends() {
        long[] checkedItemIds = null;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
            checkedItemIds = listView_.getCheckedItemIds();
        }
        else {
            checkedItemIds = listView_.getCheckItemIds();
        }

        if (checkedItemIds != null && checkedItemIds.length != 0) {
            // The adapter maps row ids to Facebook ids; if none of them map, the method returns
            // silently without a dialog.
            String[] friendsFacebookIds = facebookFriendsAdapter_.getFacebookIds(checkedItemIds);
            if (friendsFacebookIds == null || friendsFacebookIds.length == 0) {
                return;
            }

            Bundle params = new Bundle();
                   params.putString("message", getResources().getString(R.string.invite_facebook_friends_base_line));
                   params.putString("frictionlessRequests", "true");
                   // The recipients are sent as one comma separated list; for example, ids 11 and
                   // 22 become "11,22".
                   params.putString("to", TextUtils.join(",", friendsFacebookIds));

            facebook_ = new Facebook("YOUR_FACEBOOK_APP_ID");
            Analytics.getInstance(getActivity()).track("/friends/invite/facebook");

            // A saved token from the Facebook authenticator preferences is reused so the dialog
            // can post without a new login; if no token is stored, none is set, and a missing
            // expiration reads as 0.
            SharedPreferences preferences = getActivity().getSharedPreferences("authenticator_facebook", Context.MODE_PRIVATE);
            String fbAccessToken = preferences.getString("facebook_access_token", null);
            if (fbAccessToken != null) {
                long fbAccessTokenExpiration =  preferences.getLong("facebook_access_token_expiration", 0);
                facebook_.setAccessToken(fbAccessToken);
                facebook_.setAccessExpires(fbAccessTokenExpiration);
            }

            // Counts the checked rows, not the mapped Facebook ids, and is captured as final so
            // the dialog callback can report it.
            final int invitedFriendsCount = checkedItemIds.length;
            this.displayingFacebookDialog_ = true;
            facebook_.dialog(getActivity(), "apprequests", params, new Facebook.DialogListener() {
                @Override
                public void onFacebookError(FacebookError e) {
                    displayingFacebookDialog_ = false;
                }

                @Override
                public void onError(DialogError e) {
                    displayingFacebookDialog_ = false;
                }

                @Override
                public void onComplete(Bundle values) {
                    // A result that arrives after the activity is finishing or the fragment is no
                    // longer resumed is ignored.
                    if (getActivity() == null || getActivity().isFinishing() || !isResumed()) return;

                    if (null != values) {
                        String request = values.getString("request");
                        // An invite is recorded only when the dialog returns a non-empty request
                        // id; closing the dialog without sending gives no request id, so nothing
                        // is tracked.
                        if (null != request && request.length() > 0) {
                            Metrics.getInstance().track("Friend Invited",
                                                        new Metrics.PropertyPair("Invites count", invitedFriendsCount));
                            Analytics.getInstance(getActivity()).trackEvent("Friends", "Friend Invited", "Invites count", invitedFriendsCount);
                        }
                    }

                    displayingFacebookDialog_ = false;

                    // Closes the invite screen whenever the dialog completes in a resumed
                    // fragment, whether or not a request was sent.
                    getActivity().finish();
                }

                @Override
                public void onCancel() {
                    displayingFacebookDialog_ = false;
                }
            });
        }
        else {
            NoticeDialog dialog = new NoticeDialog();
                         dialog.setTitle(getResources().getText(R.string.app_name));
                         dialog.setMessage("You need to select at least one facebook friend in the list below to proceed with the invitation.");
                         dialog.setPositiveButtonText(R.string.button_ok);
                         dialog.show(getFragmentManager(), "NOTICE_DIALOG");
        }
    }


    /**************************************************************************
     * I/O scheduling / cancellation
     *************************************************************************/
    private void cancelIO() {
        cancelNetworkRequest();
        cancelContentProviderRequest();
    }

    private void cancelNetworkRequest() {
        cancelSyncConnections();
        cancelSyncFacebookFriends();
    }

    private void cancelContentProviderRequest() {
        cancelQueryConnections();
        cancelQueryFacebookFriends();
    }


    /**************************************************************************
     * Loaders and Synchronizers management
     *************************************************************************/
    public void onQueryComplete(int token, Object cookie, Cursor c) {
        // A cursor is handed to its handler only while the activity is live and the fragment is
        // resumed; otherwise, or for an unknown token, it is closed here so it does not leak.
        if (getActivity() != null && !getActivity().isFinishing() && isResumed()) {
            switch (token) {
                case QUERY_CONNECTIONS_TOKEN:
                    onConnectionsQueryComplete(c);
                break;

                case QUERY_FACEBOOK_FRIENDS_TOKEN:
                    onFacebookFriendsQueryComplete(c);
                break;

                default:
                    if (c != null) c.close();
                break;
            }
        }
        else {
            if (c != null) c.close();
        }
    }

    @Override
    public void onProgress(int resultCode, Bundle resultData) {
        // The bundle must not be null, because the token is read from it without a check.
        if (getActivity() == null || getActivity().isFinishing() || !isResumed()) return;

        int token = resultData.getInt("com.torlario.apps.android.torlario.extra.TOKEN");
        switch (token) {
            case SYNC_CONNECTIONS_TOKEN:
                onConnectionsSyncProgress(resultCode, resultData);
            break;

            case SYNC_FACEBOOK_FRIENDS_TOKEN:
                onFacebookFriendsSyncProgress(resultCode, resultData);
            break;
        }
    }

    /**
     * Facebook friends synchronization.
     */
    private void scheduleSyncFacebookFriends() {
        // An AsyncTask can run only once, so a new task is built when there is none or the last
        // one has FINISHED; a PENDING task is reused as is.
        if (isSyncFacebookFriendsRunning()) return;

        if (syncFacebookFriends_ == null || syncFacebookFriends_.getStatus() == AsyncTask.Status.FINISHED) {
            // Unlike the connections sync, this task is given the fragment itself as its receiver.
            syncFacebookFriends_ = new SyncFacebookFriends(getActivity(), SYNC_FACEBOOK_FRIENDS_TOKEN, this);
        }

        syncFacebookFriends_.execute();
    }

    private void cancelSyncFacebookFriends() {
        // Only a RUNNING task is cancelled and dropped; a PENDING or FINISHED task keeps its
        // reference until the next schedule replaces it.
        if (syncFacebookFriends_ != null && syncFacebookFriends_.getStatus() == AsyncTask.Status.RUNNING) {
            syncFacebookFriends_.cancel(true);
            syncFacebookFriends_ = null;
        }
    }

    private boolean isSyncFacebookFriendsRunning() {
        return (syncFacebookFriends_ != null && syncFacebookFriends_.getStatus() == AsyncTask.Status.RUNNING);
    }

    /**
     * Check the current synchronization status to allow views to update themself accordingly.
     */
    private void onFacebookFriendsSyncProgress(int resultCode, Bundle resultData) {
        switch (resultCode) {
            case SyncContract.STATUS_ERROR:
            case SyncContract.STATUS_FINISHED:
            // Error, finish and each batch of new items all trigger a new friends query, so the
            // list grows as the sync stores rows and is redrawn even after a failure.
            case SyncContract.STATUS_NEW_ITEMS_ADDED:
                scheduleQueryFacebookFriends();
            break;
        }
    }

    /**
     * Connections synchronization.
     */
    private void scheduleSyncConnections() {
        // A connections sync is skipped while a friends sync runs, so the two never run at once
        // from this fragment.
        if (isSyncConnectionsRunning() || isSyncFacebookFriendsRunning()) return;

        if (syncConnections_ == null || syncConnections_.getStatus() == AsyncTask.Status.FINISHED) {
            // Results come through the detachable receiver set up in onCreate, which forwards them
            // to onProgress.
            syncConnections_ = new SyncConnections(getActivity(), SYNC_CONNECTIONS_TOKEN, asyncResultReceiver_);
        }

        syncConnections_.execute();
    }

    private void cancelSyncConnections() {
        if (syncConnections_ != null && syncConnections_.getStatus() == AsyncTask.Status.RUNNING) {
            syncConnections_.cancel(true);
            syncConnections_ = null;
        }
    }

    private boolean isSyncConnectionsRunning() {
        return syncConnections_ != null && syncConnections_.getStatus() == AsyncTask.Status.RUNNING;
    }

    /**
     * Check the current synchronization status to allow views to update themself accordingly.
     */
    private void onConnectionsSyncProgress(int resultCode, Bundle resultData) {
        switch (resultCode) {
            case SyncContract.STATUS_ERROR:
            case SyncContract.STATUS_FINISHED:
                // After the connections sync ends, with or without an error, the connection row is
                // queried again to decide between showing friends and showing the dialog.
                scheduleQueryConnections();
            break;
        }
    }


    /**************************************************************************
     * Connections loader
     *************************************************************************/
    private void scheduleQueryConnections() {
        // While a Facebook dialog is open no query is started; a resume during the dialog
        // therefore cannot lead to a second dialog.
        if (!this.displayingFacebookDialog_)
        asyncQueryHandler_.startQuery(QUERY_CONNECTIONS_TOKEN, Integer.valueOf(0), ProviderContract.Connection.CONTENT_URI,
                                      null, "service_id = 'facebook'", null, null);
    }

    private void cancelQueryConnections() {
        asyncQueryHandler_.cancelOperation(QUERY_CONNECTIONS_TOKEN);
    }

    private void onConnectionsQueryComplete(Cursor connections) {
        if (!this.displayingFacebookDialog_) {
            // Check if user is connected with Facebook account
            boolean isFBConnected = connections != null && connections.getCount() > 0;

            if (connections != null) connections.close();

            if (!isFBConnected) {
              // With no connection row, the dialog opens only once the connections sync has
              // stopped, because a running sync may still add the row and then triggers another
              // query.
              if (!isSyncConnectionsRunning()) displayFacebookLoginAndInvite();
            }
            else {
              scheduleSyncFacebookFriends();
              scheduleQueryFacebookFriends();
            }
        }
        else {
            if (connections != null) connections.close();
        }
    }


    /**************************************************************************
     * Facebook Friends loader
     *************************************************************************/
    private void scheduleQueryFacebookFriends() {
        // The sort order uses the lowercased friend name, so "adam" and "Bob" sort as a, b rather
        // than by case.
        asyncQueryHandler_.startQuery(QUERY_FACEBOOK_FRIENDS_TOKEN, Integer.valueOf(0), ProviderContract.FacebookFriend.CONTENT_URI,
                                      null, null, null, "LOWER(facebook_friend.facebook_friend_name)");
    }

    private void cancelQueryFacebookFriends() {
        asyncQueryHandler_.cancelOperation(QUERY_FACEBOOK_FRIENDS_TOKEN);
    }

    private void onFacebookFriendsQueryComplete(Cursor cursor) {
        // Check if any facebook friends are available
        BaseActivity baseActivity = (BaseActivity) getActivity();
        // An empty result shows the loading screen while a sync may still fill the table; with no
        // sync running, it opens the Facebook dialog when online and the offline screen otherwise.
        // A non-empty result leaves the screens unchanged.
        if (cursor == null || cursor.getCount() == 0) {
            if (!isSyncFacebookFriendsRunning()) {
                // The host must be a BaseActivity for this cast; a null activity is treated as
                // offline.
                if (baseActivity != null && baseActivity.isOnline()) displayFacebookLoginAndInvite();
                else prepareNoConnectivityScreen();
            }
            else {
                prepareLoadingScreen();
            }
        }

        // The adapter takes the cursor in every case, including null or empty, so the list always
        // shows the latest query.
        facebookFriendsAdapter_.changeCursor(cursor);
    }


    /**************************************************************************
     * Layout Management
     */
    private void prepareLoadingScreen() {
        loadingScreen_.setVisibility(View.VISIBLE);
        noConnectivityScreen_.setVisibility(View.GONE);
        emptyScreen_.setVisibility(View.GONE);
    }

    /**
     * Takes string resource ids for the title and the description, not text.
     */
    private void prepareEmptyScreen(int resourceTitleId, int resourceDescriptionId) {
        Resources resources = getResources();

        loadingScreen_.setVisibility(View.GONE);
        noConnectivityScreen_.setVisibility(View.GONE);
        emptyScreen_.setVisibility(View.VISIBLE);

        emptyScreenTitle_.setText(resources.getString(resourceTitleId));
        emptyScreenDescription_.setText(resources.getString(resourceDescriptionId));
    }

    private void prepareNoConnectivityScreen() {
        loadingScreen_.setVisibility(View.GONE);
        noConnectivityScreen_.setVisibility(View.VISIBLE);
        emptyScreen_.setVisibility(View.GONE);
    }

    /**************************************************************************
     * Logout handler
     =============================================================================*/
    public void onTorlarioAccountDestroyed() {
        cancelIO();

        if (facebookFriendsAdapter_ != null) {
            if (getActivity() != null) getActivity().stopManagingCursor(facebookFriendsAdapter_.getCursor());
            facebookFriendsAdapter_.changeCursor(null);
        }
    }

    public void onScrollToTop() {
        // Scrolls to the first row; listView_ is set only in onCreateView, so this needs a created
        // view.
        listView_.setSelection(0);
    }

    /**
     * Returns false to handle no search for this screen; the two search callbacks below do
     * nothing.
     */
    public boolean onSearchRequested() { return false; }

    public void searchQueryChanging(String newText) {}

    public void searchQueryChanged(String newText) {}

    /**
     * Handle connectivity changes
     */
    public boolean onConnectivityChange(boolean isOnline) {
        if (isOnline) {
            if (!isSyncFacebookFriendsRunning()) {
                // Coming back online shows the loading screen and restarts the chain at the
                // connections sync, unless a friends sync is already running.
                prepareLoadingScreen();
                scheduleSyncConnections();
            }

            return false;
        }
        else {
            if (facebookFriendsAdapter_ != null && facebookFriendsAdapter_.getCount() == 0) {
                prepareNoConnectivityScreen();

                return true;
            }
        }
        return false;
    }


    /**************************************************************************
     * Display Facebook login dialog
     *************************************************************************/
    private void displayFacebookLoginAndInvite() {
        Bundle params = new Bundle();
               params.putString("message", getResources().getString(R.string.invite_facebook_friends_base_line));

        Analytics.getInstance(getActivity()).track("/friends/invite/facebook");

        facebook_ = new Facebook("YOUR_FACEBOOK_APP_ID");

        SharedPreferences preferences = getActivity().getSharedPreferences("authenticator_facebook", Context.MODE_PRIVATE);
        String fbAccessToken = preferences.getString("facebook_access_token", null);
        if (fbAccessToken != null) {
            long fbAccessTokenExpiration =  preferences.getLong("facebook_access_token_expiration", 0);
            facebook_.setAccessToken(fbAccessToken);
            facebook_.setAccessExpires(fbAccessTokenExpiration);
        }

        this.displayingFacebookDialog_ = true;
        facebook_.dialog(getActivity(), "apprequests", params, new Facebook.DialogListener() {
            @Override
            public void onFacebookError(FacebookError e) {
                displayingFacebookDialog_ = false;
            }

            @Override
            public void onError(DialogError e) {
                displayingFacebookDialog_ = false;
            }

            @Override
            public void onComplete(Bundle values) {
                // Here the flag is cleared before the lifecycle check, so it is reset even when
                // the result is ignored.
                displayingFacebookDialog_ = false;

                if (getActivity() == null || getActivity().isFinishing() || !isResumed()) return;

                if (null != values) {
                    String request = values.getString("request");
                    if (null != request && request.length() > 0) {
                        Metrics.getInstance().track("Friend Invited",
                                                    new Metrics.PropertyPair("Invites count", 0));
                        Analytics.getInstance(getActivity()).trackEvent("Friends", "Friend Invited", "invites count", 0);
                    }
                }

                getActivity().finish();
            }

            @Override
            public void onCancel() {
                // Cancelling this dialog also closes the screen, since without a friend list there
                // is nothing else to show.
                displayingFacebookDialog_ = false;
                getActivity().finish();
            }
        });
    }
}
