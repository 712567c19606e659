/*
 * Shows the user's friends in a pull-to-refresh list that is filled from a content provider query
 * and refreshed by a network sync task. A sync starts on resume, on a pull gesture, or on a tap on
 * the empty screen. When the sync reports finished or error, the refresh indicator stops and the
 * provider is queried again. Query results reach onFriendsQueryComplete, which picks the empty,
 * no-connectivity or loading screen when there are no rows, then hands the cursor to the adapter.
 * The query runs only while the fragment is visible to the user, and onPause cancels both the sync
 * and the query.
 */
package com.torlario.apps.android.torlario.ui.phone;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.torlario.apps.android.torlario.R;
import com.torlario.apps.android.torlario.adapter.FriendsAdapter;
import com.torlario.apps.android.torlario.provider.ProviderContract;
import com.torlario.apps.android.torlario.sync.SyncReceiver;
import com.torlario.apps.android.torlario.sync.executors.SyncContract;
import com.torlario.apps.android.torlario.sync.executors.SyncFriends;
import com.torlario.apps.android.torlario.ui.BaseActivity;
import com.torlario.apps.android.torlario.ui.FacebookFriendsActivity;
import com.torlario.apps.android.torlario.ui.PublicProfileActivity;
import com.torlario.apps.android.torlario.ui.core.CoreActivity;
import com.torlario.apps.android.torlario.ui.widget.ExtendedListView;
import com.torlario.apps.android.torlario.ui.widget.PullToRefreshExtendedListView;
import com.torlario.apps.android.torlario.utils.DetachableAsyncQueryHandler;

public class FriendsListFragment extends ListFragment implements DetachableAsyncQueryHandler.AsyncQueryListener,
        SyncReceiver.AsyncResultReceiver, PullToRefreshBase.OnRefreshListener {
    /**
     * Token carried in the sync's progress bundle; onProgress ignores any result whose token
     * differs.
     */
    private static final int SYNC_FRIENDS_TOKEN = 1;
    /**
     * Shares the value 1 with the sync token, but each token is only checked in its own callback
     * (onQueryComplete versus onProgress), so the two never clash.
     */
    private static final int QUERY_FRIENDS_TOKEN = 1;

    private DetachableAsyncQueryHandler asyncQueryHandler_ = null;
    private SyncReceiver.DetachableAsyncResultReceiver asyncResultReceiver_ = null;
    private View emptyScreen_ = null;
    private TextView emptyScreenTitle_ = null;
    private TextView emptyScreenDescription_ = null;
    private View noConnectivityScreen_ = null;
    private View loadingScreen_ = null;
    private PullToRefreshExtendedListView pullToRefreshExtendedListView_ = null;
    private ExtendedListView extendedListView_ = null;
    /**
     * Current sync task; set to null when it is cancelled, and replaced by scheduleSyncFriends
     * once it has finished, since an AsyncTask can execute only once.
     */
    private SyncFriends syncFriends_ = null;
    private FriendsAdapter friendsAdapter_ = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Query results come back to this fragment through onQueryComplete; scheduleQueryFriends
        // and cancelQueryFriends rely on this handler existing.
        asyncQueryHandler_ = new DetachableAsyncQueryHandler(getActivity().getContentResolver(), this);
        asyncResultReceiver_ = new SyncReceiver.DetachableAsyncResultReceiver();
        // Routes sync results the receiver gets to this fragment's onProgress.
        asyncResultReceiver_.setReceiver(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // friendsAdapter_ is only assigned in onCreateView, so this assumes the view was created.
        friendsAdapter_.cleanup();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_friends_list, container, false);

        pullToRefreshExtendedListView_ = (PullToRefreshExtendedListView) view.findViewById(R.id.pulltorefresh_view);
        extendedListView_ = pullToRefreshExtendedListView_.getRefreshableView();
        emptyScreen_ = view.findViewById(R.id.empty_screen);
        emptyScreen_.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps while a sync is already running; otherwise it switches to the
                // loading screen before starting a new sync.
                if (!isSyncFriendsRunning()) {
                    prepareLoadingScreen();
                    scheduleSyncFriends();
                }
            }
        });
        emptyScreenTitle_ = (TextView) view.findViewById(R.id.empty_screen_title);
        emptyScreenDescription_ = (TextView) view.findViewById(R.id.empty_screen_description);
        noConnectivityScreen_ = view.findViewById(R.id.no_connectivity_screen);
        loadingScreen_ = view.findViewById(R.id.loading_screen);

        // Keeps the list scrollable while a refresh is in progress.
        pullToRefreshExtendedListView_.setDisableScrollingWhileRefreshing(false);
        pullToRefreshExtendedListView_.setOnRefreshListener(this);
        extendedListView_.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        extendedListView_.setCacheColorHint(0);

        // Append a footer
        View footer = inflater.inflate(R.layout.friends_list_item_footer, extendedListView_, false);
        // The footer is added before setAdapter, because older ListView versions reject
        // addFooterView once an adapter is set.
        extendedListView_.addFooterView(footer);

        // Bind data
        friendsAdapter_ = new FriendsAdapter(getActivity(), extendedListView_);
        extendedListView_.setAdapter(friendsAdapter_);

        // Tapping the header scrolls back to the top of the list
        View friendsHeader = view.findViewById(R.id.friends_header);
        friendsHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                extendedListView_.setSelection(0);
            }
        });

        Button buttonInviteFriends = (Button) view.findViewById(R.id.button_invite);
        buttonInviteFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onInviteFriendsClicked();
            }
        });

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops both the network sync and any pending query. onResume restarts the sync, and the
        // query as well while the fragment is visible; setUserVisibleHint also restarts the query.
        cancelIO();
    }

    @Override
    public void onResume() {
        super.onResume();

        CoreActivity activity = (CoreActivity) getActivity();
        scheduleSyncFriends();
        // The sync restarts on every resume, but the query runs only while the user can see the
        // fragment, because hidden pages hold no cursor.
        if (getUserVisibleHint()) {
            scheduleQueryFriends();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            scheduleQueryFriends();
        } else {
            cancelQueryFriends();
            // Drops the adapter's data while hidden; the next visible hint queries again.
            friendsAdapter_.changeCursor(null);
        }
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // A clicked view with no ViewHolder under this tag starts nothing.
        FriendsAdapter.ViewHolder viewHolder = (FriendsAdapter.ViewHolder) view.getTag(R.id.itemview_tag);
        if (viewHolder != null) {
            Intent intent = new Intent(getActivity(), PublicProfileActivity.class);
            intent.putExtra("com.torlario.apps.android.torlario.extra.USER_ID", viewHolder.id);
            startActivity(intent);
        }
    }

    private void cancelIO() {
        cancelNetworkRequest();
        cancelContentProviderRequest();
    }

    private void cancelNetworkRequest() {
        cancelSyncFriends();
    }

    private void cancelContentProviderRequest() {
        cancelQueryFriends();
    }

    @Override
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {
        // Only the friends query is handled here; a cursor for any other token is closed, because
        // nothing else takes it.
        if (token == QUERY_FRIENDS_TOKEN) {
            onFriendsQueryComplete(cursor);
        } else if (null != cursor) {
            cursor.close();
        }
    }

    @Override
    public void onProgress(int resultCode, Bundle resultData) {
        // Progress that arrives after the fragment has left its activity or paused is dropped, so
        // no query is scheduled then.
        if (getActivity() != null && isResumed()) {
            int token = resultData.getInt("com.torlario.apps.android.torlario.extra.TOKEN");
            if (token == SYNC_FRIENDS_TOKEN) {
                onFriendsSyncProgress(resultCode, resultData);
            }
        }
    }

    private void onInviteFriendsClicked() {
        if (getActivity() != null && isResumed()) {
            startActivity(new Intent(getActivity(), FacebookFriendsActivity.class));
        }
    }

    private void scheduleSyncFriends() {
        if (!isSyncFriendsRunning()) {
            // A finished task cannot be executed again, so a new one is built; a task still
            // PENDING is reused as-is. For example, after the first sync completes its status is
            // FINISHED, and the next pull creates a fresh SyncFriends.
            if (syncFriends_ == null || syncFriends_.getStatus() == AsyncTask.Status.FINISHED) {
                syncFriends_ = new SyncFriends(getActivity(), SYNC_FRIENDS_TOKEN, this);
            }
            syncFriends_.execute();
        }
    }

    private void cancelSyncFriends() {
        // Only a RUNNING task is cancelled. Clearing the field lets the next schedule build a
        // fresh task, and the refresh indicator is ended here directly instead of waiting for a
        // sync status.
        if (syncFriends_ != null && syncFriends_.getStatus() == AsyncTask.Status.RUNNING) {
            syncFriends_.cancel(true);
            syncFriends_ = null;

            pullToRefreshExtendedListView_.onRefreshComplete();
        }
    }

    private boolean isSyncFriendsRunning() {
        return syncFriends_ != null && syncFriends_.getStatus() == AsyncTask.Status.RUNNING;
    }

    private void onFriendsSyncProgress(int resultCode, Bundle resultData) {
        // Codes 2 and 3 both end the refresh indicator and show the stored rows; every other code
        // is ignored.
        switch (resultCode) {
            case SyncContract.STATUS_ERROR:
                pullToRefreshExtendedListView_.onRefreshComplete();
                scheduleQueryFriends();
                break;

            case SyncContract.STATUS_FINISHED:
                pullToRefreshExtendedListView_.onRefreshComplete();
                scheduleQueryFriends();
                break;

            default:
                break;
        }
    }

    private void scheduleQueryFriends() {
        // Fetches every friend row (no projection or selection) sorted case-insensitively by name,
        // so "bob" comes before "Carol".
        asyncQueryHandler_.startQuery(QUERY_FRIENDS_TOKEN, 0, ProviderContract.Friend.CONTENT_URI, null, null, null, "LOWER(friend.friend_name)");
    }

    private void cancelQueryFriends() {
        asyncQueryHandler_.cancelOperation(QUERY_FRIENDS_TOKEN);
    }

    private void onFriendsQueryComplete(Cursor cursor) {
        BaseActivity baseActivity = (BaseActivity) getActivity();

        // With no rows, the loading screen stays while a sync runs. Otherwise an online activity
        // shows the "no friends" empty screen, and an offline or missing activity shows the
        // no-connectivity screen.
        if (cursor == null || cursor.getCount() == 0) {
            if (!isSyncFriendsRunning()) {
                if (baseActivity != null && baseActivity.isOnline()) {
                    prepareEmptyScreen(R.string.empty_screen_title_no_friends, R.string.empty_screen_description_no_friends);
                } else {
                    prepareNoConnectivityScreen();
                }
            } else {
                prepareLoadingScreen();
            }
        }
        // The cursor goes to the adapter in every case, including null or empty.
        friendsAdapter_.changeCursor(cursor);
    }

    /**
     * Each of the three screen helpers makes exactly one screen visible and sets the other two to
     * GONE.
     */
    private void prepareLoadingScreen() {
        loadingScreen_.setVisibility(View.VISIBLE);
        noConnectivityScreen_.setVisibility(View.GONE);
        emptyScreen_.setVisibility(View.GONE);
    }

    private void prepareEmptyScreen(int resourceTitleId, int resourceDescriptionId) {
        Resources resources = getResources();

        loadingScreen_.setVisibility(View.GONE);
        noConnectivityScreen_.setVisibility(View.GONE);
        emptyScreen_.setVisibility(View.VISIBLE);
        // Title and description are looked up from the resource ids the caller passes.
        emptyScreenTitle_.setText(resources.getString(resourceTitleId));
        emptyScreenDescription_.setText(resources.getString(resourceDescriptionId));
    }

    private void prepareNoConnectivityScreen() {
        loadingScreen_.setVisibility(View.GONE);
        noConnectivityScreen_.setVisibility(View.VISIBLE);
        emptyScreen_.setVisibility(View.GONE);
    }

    @Override
    public void onRefresh() {
        // Does nothing new while a sync is running; the indicator then ends when that sync reports
        // finished or error.
        scheduleSyncFriends();
    }
}
