/*
 * Shows one friend's public collections in a pull-to-refresh grid, with loading, empty and
 * no-connectivity screens over it. Local data comes from two asynchronous content-provider
 * queries: one for the friend's profile, one for their collections, filtered by the current search
 * text. A background sync task refreshes the collections and reports progress, and each report
 * triggers a new collections query. The friend id must be set through setUserID before the
 * fragment resumes, because onResume starts both queries and the sync with it; onPause cancels all
 * three again.
 */
package com.torlario.apps.android.torlario.ui.phone;

import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.torlario.apps.android.torlario.R;
import com.torlario.apps.android.torlario.adapter.FriendCollectionsAdapter;
import com.torlario.apps.android.torlario.provider.ProviderContract;
import com.torlario.apps.android.torlario.sync.SyncReceiver;
import com.torlario.apps.android.torlario.sync.executors.SyncContract;
import com.torlario.apps.android.torlario.sync.executors.SyncFriendCollections;
import com.torlario.apps.android.torlario.ui.BaseActivity;
import com.torlario.apps.android.torlario.ui.BaseFragment;
import com.torlario.apps.android.torlario.ui.FriendCollectionContentActivity;
import com.torlario.apps.android.torlario.ui.SearchActivity;
import com.torlario.apps.android.torlario.ui.core.GridFragment;
import com.torlario.apps.android.torlario.ui.widget.PullToRefreshExtendedGridView;
import com.torlario.apps.android.torlario.utils.Analytics;
import com.torlario.apps.android.torlario.utils.DetachableAsyncQueryHandler;

public class FriendPublicCollectionsFragment extends GridFragment implements BaseFragment, SyncReceiver.AsyncResultReceiver, DetachableAsyncQueryHandler.AsyncQueryListener, PullToRefreshBase.OnRefreshListener {

    /**
     * The sync token and the profile query token share the value 1 without clashing: sync progress
     * arrives in onProgress and query results in onQueryComplete, and each dispatches only on its
     * own tokens.
     */
    private static final int TASK_SYNC_FRIEND_COLLECTIONS_TOKEN = 1;
    private static final int QUERY_FRIEND_PROFILE_TOKEN = 1;
    private static final int QUERY_FRIEND_COLLECTIONS_TOKEN = 2;

    private PullToRefreshExtendedGridView pullToRefreshExtendedGridView_;
    private GridView gridView_;
    private View emptyScreen_ = null;
    private TextView emptyScreenTitle_ = null;
    private TextView emptyScreenDescription_ = null;
    private View noConnectivityScreen_ = null;
    private View loadingScreen_ = null;
    private FriendCollectionsAdapter publicCollectionsAdapter_ = null;
    private SyncReceiver.DetachableAsyncResultReceiver asyncResultReceiver_;
    private DetachableAsyncQueryHandler asyncQueryHandler_;
    private SyncFriendCollections syncFriendCollections_ = null;
    /**
     * Friend id used by every query, by the sync and by the analytics paths. Until the profile
     * query completes, the name and picture fields below stay null.
     */
    private String userId_ = null;
    private String name_ = null;
    private String firstname_ = null;
    private String lastname_ = null;
    private String picture_ = null;
    private String searchQuery_ = null;
    /**
     * Set on the first onResume so the friend page is tracked once per fragment instance, not on
     * every resume.
     */
    private boolean tracked_ = false;

    public void setUserID (String userID) {
        userId_ = userID;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler delivers results to onQueryComplete and the receiver delivers sync reports
        // to onProgress, so both exist before onResume schedules any work.
        asyncQueryHandler_ = new DetachableAsyncQueryHandler(getActivity().getContentResolver(), this);
        asyncResultReceiver_ = new SyncReceiver.DetachableAsyncResultReceiver();
        asyncResultReceiver_.setReceiver(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter is created only in onCreateView, so it can still be null if no view was ever
        // built.
        if(publicCollectionsAdapter_ != null)
            publicCollectionsAdapter_.cleanup();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false/*attachToRoot*/);

        emptyScreen_ = view.findViewById(R.id.empty_screen);
        emptyScreen_.setOnClickListener (new View.OnClickListener () {
            public void onClick(View view) {
                // Tapping the empty screen retries the sync, but only when none is running, so
                // repeated taps start at most one sync.
                if (isSyncFriendCollectionsRunning() == false) {
                    prepareLoadingScreen();
                    scheduleSyncFriendCollections();
                }
            }
        });
        emptyScreenTitle_ = (TextView) view.findViewById(R.id.empty_screen_title);
        emptyScreenDescription_ = (TextView) view.findViewById(R.id.empty_screen_description);
        noConnectivityScreen_ = view.findViewById(R.id.no_connectivity_screen);
        loadingScreen_ = view.findViewById(R.id.loading_screen);

        pullToRefreshExtendedGridView_ = (PullToRefreshExtendedGridView) view.findViewById(R.id.pulltorefresh_view);
        pullToRefreshExtendedGridView_.setDisableScrollingWhileRefreshing(false);
        pullToRefreshExtendedGridView_.setOnRefreshListener(this);

        gridView_ = pullToRefreshExtendedGridView_.getRefreshableView();
        publicCollectionsAdapter_ = new FriendCollectionsAdapter (getActivity(), gridView_);
        gridView_.setAdapter(publicCollectionsAdapter_);

        // 0 is a fully transparent color hint for the grid's scroll cache.
        gridView_.setCacheColorHint(0);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering and cancelling here pairs with onResume, so no results or change callbacks
        // are processed while paused.
        getActivity().getContentResolver().unregisterContentObserver(ContentChangeListener_);
        cancelIO();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The observer is registered with descendants set to true, so changes under any URI below
        // the friend content URI re-run the profile query.
        getActivity().getContentResolver().registerContentObserver(ProviderContract.Friend.CONTENT_URI, true, ContentChangeListener_);
        scheduleQueryFriendProfile();
        scheduleQueryFriendCollections();
        scheduleSyncFriendCollections();
        if(tracked_ == false) {
            tracked_ = true;
            Analytics.getInstance(getActivity()).track("/friends/" + userId_);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Tracked on every change to visible, unlike the one-time page tracking in onResume.
            Analytics.getInstance(getActivity()).track("/friends/" + userId_ + "/collections");
        }
    }

    public void onScrollToTop() {
        gridView_.setSelection(0);
    }

    @Override
    public boolean onSearchRequested() {
        // The friend id travels in a nested bundle of provider arguments, while the search scope
        // is a top-level extra. Returning true reports the request as handled.
        Bundle appData = new Bundle ();
        appData.putString("com.torlario.apps.android.torlario.extra.USER_ID", userId_);
        Intent intent = new Intent (getActivity(), SearchActivity.class);
        intent.putExtra("com.torlario.apps.android.torlario.extra.SEARCH_IN", SearchActivity.SEARCH_IN_FRIEND_COLLECTIONS);
        intent.putExtra("com.torlario.apps.android.torlario.extra.SEARCH_PROVIDER_ARGUMENTS", appData);
        startActivity(intent);

        return true;
    }

    @Override
    public void searchQueryChanging(String query) {
        // Each keystroke re-runs the collections query with the new text. A null or empty query
        // removes the name filter.
        searchQuery_ = query;
        scheduleQueryFriendCollections();
    }

    @Override
    public void searchQueryChanged(String query) {
        searchQueryChanging(query);
    }

    @Override
    public void onGridItemClick(GridView gridview, View view, int position, long id) {
        // Only views that carry an adapter ViewHolder under itemview_tag open the collection, and
        // all collection extras come from that holder.
        FriendCollectionsAdapter.ViewHolder viewHolder = (FriendCollectionsAdapter.ViewHolder)view.getTag(R.id.itemview_tag);
        if (viewHolder != null) {
            CharSequence friendName = null;
            // The display name is "first last" only when both parts are non-empty. Otherwise name_
            // is used if it is non-empty, else the extra is null. For example, a first name with
            // an empty last name falls back to name_.
            if (firstname_ != null && lastname_ != null && firstname_.length() != 0 && lastname_.length() != 0)
                friendName = firstname_ + " " + lastname_;
            if (friendName == null && name_ != null && name_.length() != 0)
                friendName = name_;

            Intent intent = new Intent (getActivity(), FriendCollectionContentActivity.class);
            intent.putExtra("com.torlario.apps.android.torlario.extra.SELECTED_COLLECTION_NAME", viewHolder.name);
            intent.putExtra("com.torlario.apps.android.torlario.extra.SELECTED_COLLECTION_TOTAL_ITEM", viewHolder.total);
            intent.putExtra("com.torlario.apps.android.torlario.extra.SELECTED_FRIEND_ID", userId_);
            intent.putExtra("com.torlario.apps.android.torlario.extra.SELECTED_FRIEND_NAME", friendName);
            intent.putExtra("com.torlario.apps.android.torlario.extra.SELECTED_FRIEND_PICTURE", picture_);
            intent.putExtra("com.torlario.apps.android.torlario.extra.SELECTED_COLLECTION_ID", viewHolder.id);
            intent.putExtra("com.torlario.apps.android.torlario.extra.SELECTED_COLLECTION_FOLLOWED", viewHolder.isFollowed);
            startActivity(intent);
        }
    }

    public void onTorlarioAccountDestroyed() {
        // Stops all I/O and detaches the grid from its cursor. The activity may already be gone,
        // so it stops managing the cursor only when still attached.
        cancelIO();
        if (publicCollectionsAdapter_ != null) {
            if (getActivity() != null)
                getActivity().stopManagingCursor(publicCollectionsAdapter_.getCursor());
            publicCollectionsAdapter_.changeCursor(null);

        }
    }

    private void cancelIO() {
        // Cancelling the sync also ends the pull-to-refresh indicator if a sync was running.
        cancelSyncFriendCollections();
        cancelQueryFriendProfile();
        cancelQueryFriendCollections();
    }

    public boolean onConnectivityChange(boolean isOnline) {
        // Going online shows the loading screen and starts a sync unless one is already running.
        // Going offline switches to the no-connectivity screen only when the grid has no items,
        // and only that case returns true.
        if (isOnline) {
            if (!isSyncFriendCollectionsRunning()) {
                prepareLoadingScreen();
                scheduleSyncFriendCollections();
            }
        } else {
            if (publicCollectionsAdapter_.getCount() == 0) {
                prepareNoConnectivityScreen();
                return true;
            }
        }

        return false;
    }

    public void onProgress(int resultCode, Bundle resultData) {
        // Reports arriving after the fragment is detached or paused are dropped, since the views
        // they would update may be gone.
        if (getActivity() == null || isResumed() == false)
            return;

        int token = resultData.getInt("com.torlario.apps.android.torlario.extra.TOKEN");
        switch (token) {
            case TASK_SYNC_FRIEND_COLLECTIONS_TOKEN:
                onFriendCollectionsSyncProgress (resultCode, resultData);
                break;
            default:
                break;
        }
    }

    public void onQueryComplete(int token, Object cookie, Cursor cursor) {
        // A result arriving after pause or detach is closed here, because nothing else would take
        // ownership of the cursor. Unknown tokens are closed the same way.
        if (getActivity() == null || isResumed() == false) {
            if (cursor != null)
                cursor.close();
            return;
        }

        switch (token) {
            case QUERY_FRIEND_PROFILE_TOKEN:
                onFriendProfileQueryComplete (cursor);
                break;
            case QUERY_FRIEND_COLLECTIONS_TOKEN:
                onFriendCollectionsQueryComplete(cursor);
                break;
            default:
                if (cursor != null)
                    cursor.close();
                break;
        }
    }

    private void scheduleSyncFriendCollections() {
        if (isSyncFriendCollectionsRunning() == true)
            return;

        // A task that is still pending is reused. A finished one is replaced, since an AsyncTask
        // instance can execute only once.
        if (syncFriendCollections_ == null || syncFriendCollections_.getStatus() == AsyncTask.Status.FINISHED)
            syncFriendCollections_ = new SyncFriendCollections (getActivity(), TASK_SYNC_FRIEND_COLLECTIONS_TOKEN, asyncResultReceiver_);
        syncFriendCollections_.syncCollections(userId_);
    }

    private void cancelSyncFriendCollections() {
        // Only a running task is cancelled. Its reference is cleared so the next schedule creates
        // a new task.
        if (syncFriendCollections_ != null && syncFriendCollections_.getStatus() == AsyncTask.Status.RUNNING) {
            syncFriendCollections_.cancel(true);
            syncFriendCollections_ = null;
            pullToRefreshExtendedGridView_.onRefreshComplete();
        }
    }

    private boolean isSyncFriendCollectionsRunning() {
        // A pending or finished task counts as not running, so the retry paths may schedule again.
        if (syncFriendCollections_ != null && syncFriendCollections_.getStatus() == AsyncTask.Status.RUNNING)
            return true;

        return false;
    }

    private void onFriendCollectionsSyncProgress(int resultCode, Bundle resultData) {
        switch (resultCode) {
            // Error and finish both end the refresh indicator and re-query, so whatever was stored
            // locally is shown either way.
            case SyncContract.STATUS_ERROR:
                pullToRefreshExtendedGridView_.onRefreshComplete();
                scheduleQueryFriendCollections();
                break;
            case SyncContract.STATUS_FINISHED:
                pullToRefreshExtendedGridView_.onRefreshComplete();
                scheduleQueryFriendCollections();
                break;
            // New items are shown as they arrive, while the indicator keeps spinning until the
            // sync finishes or fails.
            case SyncContract.STATUS_NEW_ITEMS_ADDED:
                scheduleQueryFriendCollections();
                break;
            default:
                break;
        }
    }

    private void scheduleQueryFriendCollections() {
        String selection = null;

        // sqlEscapeString quotes the pattern and doubles any single quote. For example, the query
        // ab becomes friend_collection_name LIKE '%ab%', a substring match. Results are sorted
        // case-insensitively by name.
        if (searchQuery_ != null && searchQuery_.length() > 0)
            selection = "friend_collection_name LIKE " + DatabaseUtils.sqlEscapeString("%" + searchQuery_ + "%");

        asyncQueryHandler_.startQuery(QUERY_FRIEND_COLLECTIONS_TOKEN, 0/*cookie*/, ProviderContract.Friend.buildFriendCollectionUri(userId_), null /*projection*/, selection, null/*selectionArgs*/, "LOWER(friend_collection_name)");
    }

    private void cancelQueryFriendCollections() {
        asyncQueryHandler_.cancelOperation(QUERY_FRIEND_COLLECTIONS_TOKEN);
    }

    private void onFriendCollectionsQueryComplete(Cursor cursor) {
        BaseActivity baseActivity = (BaseActivity) getActivity();

        // An empty result picks one of three screens. A running sync means more may come, so
        // loading is shown; otherwise the empty message is shown when online, else the
        // no-connectivity screen. A non-empty result changes no screen here.
        if (cursor == null || cursor.getCount() == 0) {
            if (isSyncFriendCollectionsRunning() == false) {
                if (baseActivity != null && baseActivity.isOnline() == true)
                    prepareEmptyScreen(R.string.empty_screen_title_no_public_collections, R.string.empty_screen_description_no_friend_public_collections);
                else
                    prepareNoConnectivityScreen();
            }
            else
                prepareLoadingScreen();
        }

        // The old cursor is handed back from the activity before the swap, and the new one is put
        // under activity management. The adapter may receive null.
        if (publicCollectionsAdapter_.getCursor() != null)
            getActivity().stopManagingCursor(publicCollectionsAdapter_.getCursor());
        publicCollectionsAdapter_.changeCursor(cursor);
        if (cursor != null)
            getActivity().startManagingCursor(cursor);
    }

    private void scheduleQueryFriendProfile() {
        // String.valueOf turns a null id into the text null, which is then quoted, so the query
        // still runs and matches on that literal.
        asyncQueryHandler_.startQuery(QUERY_FRIEND_PROFILE_TOKEN, 0/*cookie*/, ProviderContract.Friend.CONTENT_URI, null /*projection*/, "friend.friend_id = " + DatabaseUtils.sqlEscapeString(String.valueOf(userId_)), null/*selectionArgs*/, null/*sortOrder*/);
    }

    private void cancelQueryFriendProfile() {
        asyncQueryHandler_.cancelOperation(QUERY_FRIEND_PROFILE_TOKEN);
    }

    private void onFriendProfileQueryComplete(Cursor cursor) {
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                // Each getColumnIndexOrThrow throws IllegalArgumentException when its column is
                // absent, so all six expected profile columns must be present in the result. This
                // holds for the two whose indexes are not read as well.
                final int nameIndex = cursor.getColumnIndexOrThrow("friend_name");
                final int firstnameIndex = cursor.getColumnIndexOrThrow("friend_firstname");
                final int lastnameIndex = cursor.getColumnIndexOrThrow("friend_lastname");
                cursor.getColumnIndexOrThrow("friend_username");
                final int pictureIndex = cursor.getColumnIndexOrThrow("friend_picture");
                cursor.getColumnIndexOrThrow("friend_total_public_collections");

                // Only the first row is read, and the fields keep their previous values when there
                // are no rows.
                if (cursor.moveToFirst()) {
                    name_ = cursor.getString(nameIndex);
                    firstname_ = cursor.getString(firstnameIndex);
                    lastname_ = cursor.getString(lastnameIndex);
                    picture_ = cursor.getString(pictureIndex);
                }
            }

            // This cursor is never handed to the adapter, so it is closed here after its values
            // are copied.
            cursor.close();
        }
    }

    /**
     * These three helpers each set exactly one of the loading, no-connectivity and empty overlays
     * visible and hide the other two.
     */
    private void prepareLoadingScreen() {
        loadingScreen_.setVisibility(View.VISIBLE);
        noConnectivityScreen_.setVisibility(View.GONE);
        emptyScreen_.setVisibility(View.GONE);
    }

    private void prepareEmptyScreen(int resourceTitleId, int resourceDescriptionId) {
        Resources res = getResources();
        loadingScreen_.setVisibility(View.GONE);
        noConnectivityScreen_.setVisibility(View.GONE);
        emptyScreen_.setVisibility(View.VISIBLE);
        // The title and description are resource ids, so the same empty screen serves whatever
        // message the caller passes.
        emptyScreenTitle_.setText(res.getString(resourceTitleId));
        emptyScreenDescription_.setText(res.getString(resourceDescriptionId));
    }

    private void prepareNoConnectivityScreen() {
        loadingScreen_.setVisibility(View.GONE);
        noConnectivityScreen_.setVisibility(View.VISIBLE);
        emptyScreen_.setVisibility(View.GONE);
    }

    /**
     * The Handler is created when the fragment is constructed, so change callbacks run on the
     * thread that created the fragment. Only the profile is re-queried; collection updates come
     * through the sync reports instead.
     */
    private ContentObserver ContentChangeListener_ = new ContentObserver (new Handler()){
        public void onChange(boolean selfChange) {
            scheduleQueryFriendProfile();
        }
    };

    public void onRefresh() {
        // A pull during a running sync does not start a second one. The indicator then stays until
        // the running sync reports an error or its finish.
        scheduleSyncFriendCollections();
    }
}
