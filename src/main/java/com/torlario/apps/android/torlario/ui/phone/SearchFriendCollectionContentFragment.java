/*
 * Shows the items of one friend's collection in a grid, filtered by the current search text,
 * inside the search activity. On resume it starts a background sync of the collection content. The
 * sync reports back through onProgress, which schedules a content-provider query. That query's
 * result arrives in onQueryComplete, replaces the adapter cursor and picks a state screen. Every
 * search text change reruns both the collection query, which only feeds the search hint, and the
 * filtered content query. Pausing cancels the sync and both queries.
 */
package com.torlario.apps.android.torlario.ui.phone;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torlario.apps.android.torlario.R;
import com.torlario.apps.android.torlario.adapter.FriendCollectionItemsAdapter;
import com.torlario.apps.android.torlario.provider.ProviderContract;
import com.torlario.apps.android.torlario.sync.SyncReceiver;
import com.torlario.apps.android.torlario.sync.executors.SyncContract;
import com.torlario.apps.android.torlario.sync.executors.SyncFriendCollectionContent;
import com.torlario.apps.android.torlario.ui.BaseActivity;
import com.torlario.apps.android.torlario.ui.BaseFragment;
import com.torlario.apps.android.torlario.ui.FullscreenActivity;
import com.torlario.apps.android.torlario.ui.OpenLinkActivity;
import com.torlario.apps.android.torlario.ui.SearchActivity;
import com.torlario.apps.android.torlario.ui.widget.FlexGridFragment;
import com.torlario.apps.android.torlario.ui.widget.FlexGridView;
import com.torlario.apps.android.torlario.utils.Analytics;
import com.torlario.apps.android.torlario.utils.DetachableAsyncQueryHandler;

import java.net.URISyntaxException;

public class SearchFriendCollectionContentFragment extends FlexGridFragment implements BaseFragment,
        DetachableAsyncQueryHandler.AsyncQueryListener,
        SyncReceiver.AsyncResultReceiver {

    private static final String TAG = SearchFriendCollectionContentFragment.class.getSimpleName();
    /**
     * Query tokens tell onQueryComplete which result it got and let cancelOperation target one
     * pending query.
     */
    private static final int QUERY_FRIEND_COLLECTION_TOKEN = 1;
    private static final int QUERY_FRIEND_COLLECTION_CONTENT_TOKEN = 2;
    public static final String EXTRA_USER_ID = "com.torlario.apps.android.torlario.extra.USER_ID";
    public static final String EXTRA_COLLECTION_ID = "com.torlario.apps.android.torlario.extra.COLLECTION_ID";

    /**
     * Passed to the sync task; onProgress never reads a token, so sharing the value 1 with a query
     * token causes no mix-up here.
     */
    private static final int SYNC_FRIEND_COLLECTION_CONTENT_TOKEN = 1;
    /**
     * Null until the first onResume, replaced once finished, and reset to null when a running sync
     * is cancelled.
     */
    private SyncFriendCollectionContent syncFriendCollectionContent_ = null;

    /**
     * Set only in setArguments and used in every URI, intent and analytics path below.
     */
    private String friendId_;
    private String collectionId_;

    private FriendCollectionItemsAdapter collectionItemsAdapter_ = null;
    private FlexGridView flexGridView_;
    private View emptyScreen_ = null;
    private TextView emptyScreenTitle_ = null;
    private TextView emptyScreenDescription_ = null;
    private View noConnectivityScreen_ = null;
    private View loadingScreen_ = null;
    private View noSearchResultScreen_ = null;
    /**
     * Null or empty means the content query runs without a filter.
     */
    private String searchQuery_ = null;
    /**
     * Keeps the analytics page view to one per fragment instance, even across repeated resumes.
     */
    private boolean tracked_ = false;


    private DetachableAsyncQueryHandler asyncQueryHandler_;
    private SyncReceiver.DetachableAsyncResultReceiver asyncResultReceiver_;

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        friendId_ = args.getString(SearchFriendCollectionContentFragment.EXTRA_USER_ID);
        collectionId_ = args.getString(SearchFriendCollectionContentFragment.EXTRA_COLLECTION_ID);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity activity = getActivity();
        // Results of startQuery are delivered back to onQueryComplete.
        asyncQueryHandler_ = new DetachableAsyncQueryHandler(activity.getContentResolver(), this);

        // Set up receiver for background service
        asyncResultReceiver_ = new SyncReceiver.DetachableAsyncResultReceiver();
        // Sync status updates are routed to onProgress.
        asyncResultReceiver_.setReceiver(this);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the caller adds the returned view to the container.
        View root = inflater.inflate(R.layout.fragment_collection_content_search_result, container, false);
        flexGridView_ = (FlexGridView) root.findViewById(R.id.grid);
        emptyScreen_ = root.findViewById(R.id.empty_screen);
        emptyScreenTitle_ = (TextView) root.findViewById(R.id.empty_screen_title);
        emptyScreenDescription_ = (TextView) root.findViewById(R.id.empty_screen_description);
        noConnectivityScreen_ = root.findViewById(R.id.no_connectivity_screen);
        loadingScreen_ = root.findViewById(R.id.loading_screen);
        noSearchResultScreen_ = root.findViewById(R.id.no_search_result_screen);


        // The adapter starts without a cursor and is filled in
        // onQueryFriendCollectionContentComplete.
        collectionItemsAdapter_ = new FriendCollectionItemsAdapter(getActivity());
        flexGridView_.setAdapter(collectionItemsAdapter_);

        return root;
    }

    @Override
    public boolean onSearchRequested() {
        return false;
    }

    @Override
    public void searchQueryChanging(String newText) {
        // The text must be stored first because scheduleQueryFriendCollectionContent builds its
        // filter from searchQuery_.
        searchQuery_ = newText;
        scheduleQueryFriendCollection();
        scheduleQueryFriendCollectionContent();
    }

    @Override
    public void searchQueryChanged(String newText) {
        // Committed and in-progress text are handled the same way, so both rerun the queries.
        searchQueryChanging(newText);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only the sync is started here. The grid is queried when the sync reports FINISHED or
        // NEW_ITEMS_ADDED, or when the search text changes.
        scheduleSyncFriendCollectionContent();

        ((SearchActivity) getActivity()).searchIsReady();

        // For friend 7 and collection 3 this tracks "/search/friends/7/collections/3", once per
        // instance.
        if (!tracked_) {
            tracked_ = true;
            Analytics.getInstance(getActivity()).track("/search/friends/" + friendId_ + "/collections/" + collectionId_);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the running sync and pending queries. onResume starts the sync again.
        cancelIO();
    }

    @Override
    public void onFlexGridItemClick(FlexGridView flexGridView, View itemView, int position, long id) {
        // The ViewHolder is read from the item view's tag and decides the action by its kind. A
        // null kind would throw here.
        FriendCollectionItemsAdapter.ViewHolder holder = (FriendCollectionItemsAdapter.ViewHolder) itemView.getTag(R.id.itemview_tag);
        if (holder.kind.equals("image")) {
            Intent intent = new Intent(getActivity(), FullscreenActivity.class);
            intent.putExtra("com.torlario.apps.android.torlario.extra.FRIEND_ID", friendId_);
            intent.putExtra("com.torlario.apps.android.torlario.extra.COLLECTION_ID", collectionId_);
            // Images open full screen, identified by friend, collection and item id.
            intent.putExtra("com.torlario.apps.android.torlario.extra.ITEM_ID", holder.baseID);
            startActivity(intent);
        }
        else if (holder.kind.equals("link")) {
            Intent intent = new Intent(getActivity(), OpenLinkActivity.class);
            intent.putExtra("com.torlario.apps.android.torlario.extra.FRIEND_ID", friendId_);
            // Links open by their reference rather than by a URL.
            intent.putExtra("com.torlario.apps.android.torlario.extra.ITEM_REF", holder.ref);
            intent.putExtra("com.torlario.apps.android.torlario.extra.ITEM_COLLECTION_ID", collectionId_);
            startActivity(intent);
        }
        else if (holder.kind.equals("stack")) {
            // Nothing to do
        }
        else {
            Intent intent;
            try {
                // Any other kind treats holder.url as an intent URI.
                intent = Intent.parseUri(holder.url, Intent.URI_INTENT_SCHEME);
                // The category, the cleared component and selector, and the reset flags make the
                // activity resolve through normal browsable matching. A component, selector or
                // flags written into the URI are ignored; only NEW_TASK is added back.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                // setSelector exists only from API 15.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    intent.setSelector(null);
                }
                intent.setFlags(0);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } catch (URISyntaxException e) {
                // An unparsable URL makes the click do nothing.
                return;
            }
            try {
                // A missing handler or a permission failure is swallowed, so the click silently
                // does nothing.
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
            } catch (SecurityException e) {
            }
        }
    }

    @Override
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {
        // A result that arrives after detach or pause is not handed to the adapter, so the cursor
        // is closed here to avoid leaking it.
        if (getActivity() == null || !isResumed()) {
            if (cursor != null)
                cursor.close();
            return;
        }
        switch (token) {
            case QUERY_FRIEND_COLLECTION_CONTENT_TOKEN:
                onQueryFriendCollectionContentComplete(cursor);
                break;

            case QUERY_FRIEND_COLLECTION_TOKEN:
                onQueryFriendCollectionComplete(cursor);
                break;
            // Unknown tokens still own a cursor, so it is closed.
            default:
                if (cursor != null)
                    cursor.close();
                break;
        }
    }

    @Override
    public void onProgress(int resultCode, Bundle resultData) {
        // Updates while not resumed are dropped, not queued. The next onResume restarts the sync.
        if (getActivity() == null || !isResumed()) {
            return;
        }

        switch (resultCode) {
            case SyncContract.STATUS_FINISHED: {
                // After a finished sync the local data is requeried with the current search
                // filter.
                scheduleQueryFriendCollectionContent();
                break;
            }
            case SyncContract.STATUS_ERROR: {
                // Only 404 is handled. It shows the not-found screen and empties the grid. Other
                // error codes leave the screen and grid as they are.
                int errorCode = resultData.getInt("com.torlario.apps.android.torlario.extra.meta.ERROR_CODE");
                switch (errorCode) {
                    case 404:
                        BaseActivity baseActivity = (BaseActivity) getActivity();
                        prepareEmptyScreen(R.string.empty_screen_title_collection_not_found, R.string.empty_screen_description_collection_not_found);
                        if (collectionItemsAdapter_.getCursor() != null) {
                            // The activity stops managing the old cursor before the adapter lets
                            // go of it.
                            getActivity().stopManagingCursor(collectionItemsAdapter_.getCursor());
                        }
                        collectionItemsAdapter_.changeCursor(null);
                        break;
                }
                break;
            }
            case SyncContract.STATUS_NEW_ITEMS_ADDED: {
                // New items re-run the same filtered query, so the grid updates while the sync
                // continues.
                scheduleQueryFriendCollectionContent();
                break;
            }
        }
    }


    /**
     * Cancels network work first, then both content-provider queries.
     */
    private void cancelIO() {
        cancelNetworkRequest();
        cancelContentProviderRequest();
    }

    private void cancelNetworkRequest() {
        cancelSyncFriendCollectionContent();
    }

    private void cancelContentProviderRequest() {
        cancelQueryFriendCollection();
        cancelQueryFriendCollectionContent();
    }

    /**
     * A running sync is left alone. A missing or finished task is replaced by a new one, and a
     * pending one is reused before sync is called.
     */
    private void scheduleSyncFriendCollectionContent() {
        // Already running
        if (isSyncFriendCollectionContentRunning())
            return;

        if (syncFriendCollectionContent_ == null || syncFriendCollectionContent_.getStatus() == AsyncTask.Status.FINISHED)
            syncFriendCollectionContent_ = new SyncFriendCollectionContent(getActivity(), SYNC_FRIEND_COLLECTION_CONTENT_TOKEN, asyncResultReceiver_);
        syncFriendCollectionContent_.sync(friendId_, collectionId_);
    }

    private void cancelSyncFriendCollectionContent() {
        // Only a running task is cancelled and dropped. A pending one is kept.
        if (syncFriendCollectionContent_ != null && syncFriendCollectionContent_.getStatus() == AsyncTask.Status.RUNNING) {
            syncFriendCollectionContent_.cancel(true);
            syncFriendCollectionContent_ = null;
        }
    }


    private boolean isSyncFriendCollectionContentRunning() {
        return (syncFriendCollectionContent_ != null && syncFriendCollectionContent_.getStatus() == AsyncTask.Status.RUNNING);
    }

    private void scheduleQueryFriendCollectionContent() {
        String filter = null;
        if (searchQuery_ != null && searchQuery_.length() != 0) {
            // For the text "cat", both columns are matched with LIKE '%cat%'. sqlEscapeString
            // quotes the value and doubles single quotes. A % or _ typed by the user still acts as
            // a LIKE wildcard.
            filter = "(friend_collection_content_name LIKE " + DatabaseUtils.sqlEscapeString("%" + searchQuery_ + "%") + " OR " +
                     "friend_collection_contentdescription LIKE " + DatabaseUtils.sqlEscapeString("%" + searchQuery_ + "%") + ")";
        }

        // The cookie is not used by onQueryComplete. Rows come newest first by item update date.
        asyncQueryHandler_.startQuery(QUERY_FRIEND_COLLECTION_CONTENT_TOKEN, Integer.valueOf(0),
                ProviderContract.FriendCollection.buildCollectionUri(friendId_, collectionId_),
                null,
                filter,
                null,
                "friend_collection_content.friend_collection_content_item_update_date DESC");
    }

    private void cancelQueryFriendCollectionContent() {
        asyncQueryHandler_.cancelOperation(QUERY_FRIEND_COLLECTION_CONTENT_TOKEN);
    }


    private void onQueryFriendCollectionContentComplete(Cursor cursor) {
        BaseActivity baseActivity = (BaseActivity) getActivity();
        // With no rows, the screen depends on connectivity and search. Online with a search shows
        // no-results, online without a search shows the empty-collection screen, and offline shows
        // no-connectivity.
        if (cursor == null || cursor.getCount() == 0) {
            if (baseActivity != null && baseActivity.isOnline()) {
                if (searchQuery_ != null && searchQuery_.length() != 0) {
                    prepareNoSearchResultScreen();
                }
                else {
                    prepareEmptyScreen(R.string.empty_screen_title_empty_collections, R.string.empty_screen_description_friend_empty_collections);
                }
            } else {
                prepareNoConnectivityScreen();
            }
        }

        // The previous cursor is released from activity management before the swap, and the new
        // one is managed so it follows the activity lifecycle. baseActivity is non-null here
        // because onQueryComplete already checked getActivity.
        if (collectionItemsAdapter_.getCursor() != null) {
            baseActivity.stopManagingCursor(collectionItemsAdapter_.getCursor());
        }
        collectionItemsAdapter_.changeCursor(cursor);
        if (cursor != null) {
            baseActivity.startManagingCursor(cursor);
        }
    }


    private void scheduleQueryFriendCollection() {
        // This query only fetches the collection row, whose name becomes the search hint.
        asyncQueryHandler_.startQuery(QUERY_FRIEND_COLLECTION_TOKEN,
                Integer.valueOf(0),
                ProviderContract.Friend.buildFriendCollectionUri(friendId_),
                null,
                "friend_collection_id = " + DatabaseUtils.sqlEscapeString(String.valueOf(collectionId_)),
                null, null);
    }


    private void cancelQueryFriendCollection() {
        asyncQueryHandler_.cancelOperation(QUERY_FRIEND_COLLECTION_TOKEN);
    }


    private void onQueryFriendCollectionComplete(Cursor cursor) {
        if (cursor != null) {
            // Only the first row is used. Its name is formatted into the hint string.
            if (cursor.moveToFirst()) {
                int indexCollectionName = cursor.getColumnIndexOrThrow("friend_collection_name");
                String collectionName = cursor.getString(indexCollectionName);

                SearchActivity searchActivity = (SearchActivity) getActivity();
                if (searchActivity != null) {
                    searchActivity.updateSearchHint(getResources().getString(R.string.search_collection_content_hint, collectionName));
                }
            }
            // Closed here because this cursor never goes to the adapter.
            cursor.close();
        }
    }

    @Override
    public boolean onConnectivityChange(boolean connected) {
        return false;
    }

    @Override
    public void onScrollToTop() {
    }

    private void prepareLoadingScreen() {
        loadingScreen_.setVisibility(View.VISIBLE);
        noConnectivityScreen_.setVisibility(View.GONE);
        emptyScreen_.setVisibility(View.GONE);
        noSearchResultScreen_.setVisibility(View.GONE);
    }

    /**
     * Each screen helper shows exactly one of the four overlays and hides the other three. This
     * one also sets the title and description from string resources.
     */
    private void prepareEmptyScreen(int titleId, int descriptionId) {
        Resources resources = getResources();
        loadingScreen_.setVisibility(View.GONE);
        noConnectivityScreen_.setVisibility(View.GONE);
        noSearchResultScreen_.setVisibility(View.GONE);
        emptyScreen_.setVisibility(View.VISIBLE);

        emptyScreenTitle_.setText(resources.getString(titleId));
        emptyScreenDescription_.setText(resources.getString(descriptionId));
    }

    /**
     * Shown when no rows came back and the activity reports it is offline.
     */
    private void prepareNoConnectivityScreen() {
        loadingScreen_.setVisibility(View.GONE);
        noConnectivityScreen_.setVisibility(View.VISIBLE);
        emptyScreen_.setVisibility(View.GONE);
        noSearchResultScreen_.setVisibility(View.GONE);
    }

    /**
     * Shown when no rows matched a non-empty search while online.
     */
    private void prepareNoSearchResultScreen() {
        loadingScreen_.setVisibility(View.GONE);
        noConnectivityScreen_.setVisibility(View.GONE);
        emptyScreen_.setVisibility(View.GONE);
        noSearchResultScreen_.setVisibility(View.VISIBLE);
    }

    @Override
    public void onTorlarioAccountDestroyed() {
        // When the account is gone, account-bound I/O is cancelled and the grid is emptied.
        onScrollToTop();

        // Cancel all I/O to access resources where a Torlario account is required
        cancelIO();

        // Reset Adapters
        if (collectionItemsAdapter_ != null) {
            if (getActivity() != null) {
                // The cursor is released from activity management only while attached, then
                // removed from the adapter either way.
                getActivity().stopManagingCursor(collectionItemsAdapter_.getCursor());
            }
            collectionItemsAdapter_.changeCursor(null);
        }
    }
}
