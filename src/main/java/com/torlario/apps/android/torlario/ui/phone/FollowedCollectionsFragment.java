/*
 * Shows the user's followed collections in a pull-to-refresh grid, filled from the content
 * provider and refreshed by a background sync task. onResume starts both a provider query and a
 * sync. The sync reports through asyncResultReceiver_ into onProgress, which runs the query again,
 * and every query result lands in onQueryComplete. That method swaps the adapter's cursor and,
 * when the result is empty, picks one of four overlay screens. Search text is kept in searchQuery_
 * and applied as a LIKE filter on every query, and onPause cancels both the sync and the pending
 * query.
 */
package com.torlario.apps.android.torlario.ui.phone;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.torlario.apps.android.torlario.R;
import com.torlario.apps.android.torlario.adapter.FollowedCollectionsAdapter;
import com.torlario.apps.android.torlario.provider.ProviderContract;
import com.torlario.apps.android.torlario.sync.SyncReceiver;
import com.torlario.apps.android.torlario.sync.executors.SyncContract;
import com.torlario.apps.android.torlario.sync.executors.SyncFollowedCollections;
import com.torlario.apps.android.torlario.ui.BaseActivity;
import com.torlario.apps.android.torlario.ui.BaseFragment;
import com.torlario.apps.android.torlario.ui.FriendCollectionContentActivity;
import com.torlario.apps.android.torlario.ui.PublicProfileActivity;
import com.torlario.apps.android.torlario.ui.core.CoreActivity;
import com.torlario.apps.android.torlario.ui.core.GridFragment;
import com.torlario.apps.android.torlario.ui.widget.PullToRefreshExtendedGridView;
import com.torlario.apps.android.torlario.utils.Analytics;
import com.torlario.apps.android.torlario.utils.DetachableAsyncQueryHandler;
import com.torlario.apps.android.torlario.utils.Logger;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class FollowedCollectionsFragment extends
        GridFragment implements BaseFragment, DetachableAsyncQueryHandler.AsyncQueryListener,
        SyncReceiver.AsyncResultReceiver, PullToRefreshBase.OnRefreshListener {
    private static final String TAG = FollowedCollectionsFragment.class.getSimpleName();

    private static final int TASK_SYNC_FOLLOWED_COLLECTIONS_TOKEN = 1;

    /**
     * The same token goes to startQuery and cancelOperation, so a cancel matches whichever query
     * was last started with it.
     */
    private static final int QUERY_FOLLOWED_COLLECTIONS_TOKEN = 1;

    /**
     * Built in onCreate with this fragment as listener, so every query result is delivered to
     * onQueryComplete.
     */
    private DetachableAsyncQueryHandler asyncQueryHandler_;

    /**
     * Handed to each new SyncFollowedCollections task; its status callbacks reach onProgress.
     */
    private SyncReceiver.DetachableAsyncResultReceiver asyncResultReceiver_;

    private PullToRefreshExtendedGridView pullToRefreshExtendedGridView_;
    
    private GridView gridView_;
    
    /**
     * The current sync task, or null before the first sync and after a cancel.
     * isSyncFollowedCollectionsRunning reads it to avoid starting a second sync.
     */
    private SyncFollowedCollections syncFollowedCollections_ = null;

    private FollowedCollectionsAdapter followedCollectionsAdapter_ = null;
    
    private View emptyScreen_ = null;
    
    private TextView emptyScreenTitle_ = null;
    
    private TextView emptyScreenDescription_ = null;
    
    private View noConnectivityScreen_ = null;
    
    private View loadingScreen_ = null;
    
    private View noSearchResultScreen_ = null;
    
    /**
     * Filter for the provider query; null or empty means every followed collection is listed.
     */
    private String searchQuery_ = null;
    
    /**
     * Kept in a field so onResume can put the label back on the header after the view is rebuilt.
     */
    private String lastUpdate_ = null;

    /**
     * Set when the account is destroyed, so the next non-empty query result scrolls the grid back
     * to the first item.
     */
    private boolean scheduleScrollToTop_ = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Activity activity = getActivity();

        Analytics.getInstance(activity).track("/collections/followed");

        asyncQueryHandler_ = new DetachableAsyncQueryHandler(activity.getContentResolver(), this);

        asyncResultReceiver_ = new SyncReceiver.DetachableAsyncResultReceiver();
        // Routes sync progress from the receiver to this fragment's onProgress.
        asyncResultReceiver_.setReceiver(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The adapter is only created in onCreateView, so it can still be null here if no view was
        // ever built.
        if (followedCollectionsAdapter_ != null) {
            followedCollectionsAdapter_.cleanup();
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_followed_collections,
                container, false);
        
        pullToRefreshExtendedGridView_ = (PullToRefreshExtendedGridView) root.findViewById(R.id.pulltorefresh_view);
        gridView_ = pullToRefreshExtendedGridView_.getRefreshableView();
        
        emptyScreen_ = root.findViewById(R.id.empty_screen);
        emptyScreenTitle_ = (TextView) root.findViewById(R.id.empty_screen_title);
        emptyScreenDescription_ = (TextView) root.findViewById(R.id.empty_screen_description);
        // Tapping the empty screen retries the sync, showing the loading screen first; the tap is
        // ignored while a sync is already running.
        emptyScreen_.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isSyncFollowedCollectionsRunning()) {
                    prepareLoadingScreen();
                    scheduleSyncFollowedCollections();
                }
            }
        });
        noConnectivityScreen_ = root.findViewById(R.id.no_connectivity_screen);
        
        loadingScreen_ = root.findViewById(R.id.loading_screen);
        
        noSearchResultScreen_ = root.findViewById(R.id.no_search_result_screen);
        
        // Passing false keeps the grid scrollable while the refresh header is showing.
        pullToRefreshExtendedGridView_.setDisableScrollingWhileRefreshing(false);
        pullToRefreshExtendedGridView_.setOnRefreshListener(this);
        
        // 0x00000000 is a fully transparent cache colour hint, so the grid does not paint a solid
        // colour behind cells while scrolling.
        gridView_.setCacheColorHint(0x00000000);
        
        followedCollectionsAdapter_ = new FollowedCollectionsAdapter(getActivity(), gridView_);
        followedCollectionsAdapter_.setCollectionOwnerClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCollectionOwnerClicked(view);
            }
        });
        gridView_.setAdapter(followedCollectionsAdapter_);
        gridView_.setCacheColorHint(0x00000000);
        
        return root;
    }
    
    @Override
    public boolean onSearchRequested() {
        return false;
    }

    /**
     * Every change of the search text starts a fresh filtered query at once; the text is stored
     * first because scheduleQueryFollowedCollections reads searchQuery_.
     */
    @Override
    public void searchQueryChanging(String newQuery) {
        searchQuery_ = newQuery;
        
        scheduleQueryFollowedCollections();
    }

    /**
     * The final query is handled the same way as each intermediate one.
     */
    @Override
    public void searchQueryChanged(String query) {
        searchQueryChanging(query);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // The cast requires the host activity to be a CoreActivity.
        CoreActivity coreActivity = (CoreActivity) getActivity();
        coreActivity.getTheActionBar().enableSearch();
        coreActivity.getTheActionBar().setTitle(getResources().getText(R.string.title_followed_collections));
        coreActivity.getTheActionBar().showTitle();
        coreActivity.getTheActionBar().hideIcon();
        coreActivity.getTheActionBar().hideSubTitle();

        pullToRefreshExtendedGridView_.setLastUpdateText(lastUpdate_);
        
        // The query shows stored rows straight away while the sync fetches fresh data; the sync is
        // skipped if one is already running.
        scheduleQueryFollowedCollections();
        scheduleSyncFollowedCollections();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        // Stops the sync and the pending query; a result that still arrives after this is dropped
        // by the resume check in onQueryComplete.
        cancelIO();
    }

    @Override
    public void onGridItemClick(GridView gridView, View view, int position, long id) {
        // Only cells whose tag holds a CollectionViewHolder open the collection; a view without
        // that tag is ignored.
        FollowedCollectionsAdapter.CollectionViewHolder collectionViewHolder = (FollowedCollectionsAdapter.CollectionViewHolder) view.getTag(R.id.itemview_tag);
        
        if (collectionViewHolder != null) {
            Intent intent = new Intent(getActivity(), FriendCollectionContentActivity.class);
            intent.putExtra("com.torlario.apps.android.torlario.extra.SELECTED_COLLECTION_NAME", collectionViewHolder.collectionName);
            intent.putExtra("com.torlario.apps.android.torlario.extra.SELECTED_COLLECTION_TOTAL_ITEM", collectionViewHolder.collectionTotalItems);
            intent.putExtra("com.torlario.apps.android.torlario.extra.SELECTED_FRIEND_ID", collectionViewHolder.collectionOwner.ownerId);
            intent.putExtra("com.torlario.apps.android.torlario.extra.SELECTED_FRIEND_NAME", collectionViewHolder.collectionOwner.ownerName);
            intent.putExtra("com.torlario.apps.android.torlario.extra.SELECTED_FRIEND_PICTURE", collectionViewHolder.collectionOwner.ownerPicture);
            intent.putExtra("com.torlario.apps.android.torlario.extra.SELECTED_COLLECTION_ID", collectionViewHolder.collectionId);
            intent.putExtra("com.torlario.apps.android.torlario.extra.SELECTED_COLLECTION_FOLLOWED", collectionViewHolder.isCollectionFollowed);
            startActivity(intent);
        }
    }
    
    @Override
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {
        // A result that arrives after pause or detach has no adapter to take it, so its cursor is
        // closed here to avoid leaking it.
        if (getActivity() == null || !isResumed()) {
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        
        BaseActivity activity = (BaseActivity) getActivity();
        
        // The overlay is chosen only for an empty result. For example, with no sync running, the
        // device online and searchQuery_ set to "abc", the no-search-result screen is shown. With
        // the same state but offline, the no-connectivity screen is shown, and while a sync runs
        // the loading screen is shown.
        if (cursor == null || cursor.getCount() == 0) {
            if (!isSyncFollowedCollectionsRunning()) {
                if (activity != null && activity.isOnline()) {
                    if (searchQuery_ == null || searchQuery_.length() == 0) {
                        prepareEmptyScreen(R.string.empty_screen_title_followed_collection, R.string.empty_screen_description_followed_collection);
                    } else {
                        prepareNoSearchResultScreen();
                    }
                } else {
                    prepareNoConnectivityScreen();
                }
            } else {
                prepareLoadingScreen();
            }
        }

        // The old cursor is released from the activity before changeCursor, since
        // CursorAdapter.changeCursor closes the cursor it replaces. The new cursor is then handed
        // to the activity so its lifecycle follows the activity.
        if (followedCollectionsAdapter_.getCursor() != null) {
            activity.stopManagingCursor(followedCollectionsAdapter_.getCursor());
        }
        followedCollectionsAdapter_.changeCursor(cursor);
        if (cursor != null) {
            activity.startManagingCursor(cursor);
        }

        // Scrolling waits for real rows, because selecting position 0 in an empty grid does
        // nothing.
        if (cursor != null && cursor.getCount() > 0) {
            if (scheduleScrollToTop_) {
                scheduleScrollToTop_ = false;
                onScrollToTop();
            }
        }
    }

    @Override
    public void onProgress(int status, Bundle resultData) {
        // Sync callbacks can arrive after the fragment has left its activity, and the code below
        // needs it for date formatting.
        if (getActivity() == null) {
            Logger.info(TAG, "no activity found");
            return;
        }

        switch (status) {
            // On error, the rows already stored are queried again and the refresh header is
            // closed.
            case SyncContract.STATUS_ERROR:
                scheduleQueryFollowedCollections();
                pullToRefreshExtendedGridView_.onRefreshComplete();
                break;
            
            case SyncContract.STATUS_FINISHED: {
                // Build the "last updated" label shown by the pull-to-refresh header
                Calendar cal = GregorianCalendar.getInstance();
                boolean is24hours = DateFormat.is24HourFormat(getActivity());
                
                StringBuilder sb = new StringBuilder();
                sb.append("Last Updated: ");
                sb.append(DateFormat.getDateFormat(getActivity()).format(cal.getTime()));
                sb.append(" ");
                
                // Calendar.HOUR runs from 0 to 11, so 0 is shown as 12. For example, 14:05 becomes
                // "2:05 pm", and 00:07 becomes "12:07 am".
                if (!is24hours) {
                    int hour = cal.get(Calendar.HOUR);
                    sb.append(hour == 0 ? 12 : hour);
                    sb.append(":");
                    int minute = cal.get(Calendar.MINUTE);
                    sb.append((minute < 10 ? "0" : "") + minute);
                    sb.append((cal.get(Calendar.AM_PM) == Calendar.AM ? " am" : " pm"));
                } else {
                    // HOUR_OF_DAY is not zero-padded, so 09:05 shows as "9:05", while minutes
                    // below 10 get a leading zero.
                    sb.append(cal.get(Calendar.HOUR_OF_DAY));
                    sb.append(":");
                    int minute = cal.get(Calendar.MINUTE);
                    sb.append((minute < 10 ? "0" : "") + minute);
                }

                lastUpdate_ = sb.toString();
                pullToRefreshExtendedGridView_.setLastUpdateText(lastUpdate_);
                scheduleQueryFollowedCollections();
                pullToRefreshExtendedGridView_.onRefreshComplete();
                break;
            }
                
            // New rows were stored mid-sync, so the grid is re-queried without closing the refresh
            // header.
            case SyncContract.STATUS_NEW_ITEMS_ADDED:
                scheduleQueryFollowedCollections();
                break;
        }
    }
    
    private void onCollectionOwnerClicked(View view) {
        // The owner view's tag must hold a CollectionOwnerViewHolder set by the adapter; its
        // ownerId is sent to the profile screen.
        FollowedCollectionsAdapter.CollectionOwnerViewHolder collectionOwnerViewHolder = (FollowedCollectionsAdapter.CollectionOwnerViewHolder) view.getTag(R.id.itemview_tag);

        Intent intent = new Intent(getActivity(), PublicProfileActivity.class);
        intent.putExtra("com.torlario.apps.android.torlario.extra.USER_ID", collectionOwnerViewHolder.ownerId);
        startActivity(intent);
    }
    
    private void cancelIO() {
        cancelNetworkRequest();
        cancelContentProviderRequest();
    }
    
    private void cancelNetworkRequest() {
        cancelSyncFollowedCollections();
    }
    
    private void cancelContentProviderRequest() {
        cancelQueryFollowedCollections();
    }
    
    /**
     * The search text is wrapped in % and quoted by sqlEscapeString, so "ab" gives
     * (friend_collection_name LIKE '%ab%' OR friend_name LIKE '%ab%'). Any % or _ typed by the
     * user still act as LIKE wildcards.
     */
    private void scheduleQueryFollowedCollections() {
        String where = null;
        if (searchQuery_ != null && searchQuery_.length() != 0) {
            where = "(friend_collection_name LIKE " + DatabaseUtils.sqlEscapeString("%" + searchQuery_ + "%") + " OR " +
                    "friend_name LIKE " + DatabaseUtils.sqlEscapeString("%" + searchQuery_ + "%") + ")";
        }
        
        // Rows are sorted case-insensitively by collection name. The Integer cookie is not read
        // back by onQueryComplete.
        asyncQueryHandler_.startQuery(QUERY_FOLLOWED_COLLECTIONS_TOKEN, 
                Integer.valueOf(0), ProviderContract.FollowedCollections.CONTENT_URI,
                null, where, null, "LOWER(friend_collection_name)");
    }
    
    private void cancelQueryFollowedCollections() {
        asyncQueryHandler_.cancelOperation(QUERY_FOLLOWED_COLLECTIONS_TOKEN);
    }
    
    private void scheduleSyncFollowedCollections() {
        if (!isSyncFollowedCollectionsRunning()) {
            // An AsyncTask can be executed only once, so a finished task is replaced with a new
            // instance. A task that was created but never run (PENDING) is reused.
            if (syncFollowedCollections_ == null || syncFollowedCollections_.getStatus() == AsyncTask.Status.FINISHED) {
                syncFollowedCollections_ = new SyncFollowedCollections(getActivity(), 0, asyncResultReceiver_);
            }
            syncFollowedCollections_.execute();
        }
    }
    
    private void cancelSyncFollowedCollections() {
        // Only a running task is cancelled. Clearing the field makes the next schedule build a new
        // task, and the refresh header is closed because its refresh was abandoned.
        if (syncFollowedCollections_ != null && syncFollowedCollections_.getStatus() == AsyncTask.Status.RUNNING) {
            syncFollowedCollections_.cancel(true);
            syncFollowedCollections_ = null;
            pullToRefreshExtendedGridView_.onRefreshComplete();
        }
    }

    private boolean isSyncFollowedCollectionsRunning() {
        // A PENDING or FINISHED task counts as not running.
        return syncFollowedCollections_ != null && syncFollowedCollections_.getStatus() == AsyncTask.Status.RUNNING;
    }

    /**
     * Each prepare method makes exactly one of the four overlay views visible and hides the other
     * three.
     */
    private void prepareLoadingScreen() {
        loadingScreen_.setVisibility(View.VISIBLE);
        noConnectivityScreen_.setVisibility(View.GONE);
        emptyScreen_.setVisibility(View.GONE);
        noSearchResultScreen_.setVisibility(View.GONE);
    }
    
    private void prepareEmptyScreen(int titleStringId, int descriptionStringId) {
        Resources resources = getResources();
        
        loadingScreen_.setVisibility(View.GONE);
        noConnectivityScreen_.setVisibility(View.GONE);
        noSearchResultScreen_.setVisibility(View.GONE);
        emptyScreen_.setVisibility(View.VISIBLE);
        emptyScreenTitle_.setText(resources.getString(titleStringId));
        emptyScreenDescription_.setText(resources.getString(descriptionStringId));
    }

    private void prepareNoConnectivityScreen() {
        loadingScreen_.setVisibility(View.GONE);
        noConnectivityScreen_.setVisibility(View.VISIBLE);
        emptyScreen_.setVisibility(View.GONE);
        noSearchResultScreen_.setVisibility(View.GONE);
    }

    private void prepareNoSearchResultScreen() {
        loadingScreen_.setVisibility(View.GONE);
        noConnectivityScreen_.setVisibility(View.GONE);
        emptyScreen_.setVisibility(View.GONE);
        noSearchResultScreen_.setVisibility(View.VISIBLE);
    }
    
    @Override
    public void onScrollToTop() {
        gridView_.setSelection(0);
    }
    
    /**
     * After the account is removed, IO is stopped and the adapter's cursor is set to null, which
     * empties the grid. The flag makes the next non-empty result start at the top.
     */
    @Override
    public void onTorlarioAccountDestroyed() {
        scheduleScrollToTop_ = true;
        onScrollToTop();
        cancelIO();
        if (followedCollectionsAdapter_ != null) {
            if (getActivity() != null) {
                getActivity().stopManagingCursor(followedCollectionsAdapter_.getCursor());
            }
            followedCollectionsAdapter_.changeCursor(null);
        }
    }

    /**
     * When the device comes online, the loading screen is shown and a sync starts unless one is
     * running. When it goes offline, the no-connectivity screen replaces the grid only if the grid
     * is empty, and only that case returns true.
     */
    @Override
    public boolean onConnectivityChange(boolean isOnline) {
        if (isOnline) {
            if (!isSyncFollowedCollectionsRunning()) {
                prepareLoadingScreen();
                scheduleSyncFollowedCollections();
            }
        } else {
            if (followedCollectionsAdapter_.getCount() == 0) {
                prepareNoConnectivityScreen();
                return true;
            }
        }
        return false;
    }

    /**
     * A pull started while a sync runs starts nothing new; the header stays open until the running
     * sync reports finished or error through onProgress.
     */
    @Override
    public void onRefresh() {
        scheduleSyncFollowedCollections();
    }
}
