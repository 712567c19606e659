/*
 * Shows the items of one collection in a grid, narrowed by the current search text, and opens an
 * item when it is tapped. The collection id comes from the fragment arguments. Each resume starts
 * a background sync of that collection, and its progress callbacks trigger a fresh database query
 * of the content. Two asynchronous provider queries share one handler and are told apart by token:
 * one reads the collection name for the search hint, the other reads the content rows that are
 * swapped into the adapter. Results and sync progress that arrive while the fragment is not
 * resumed are dropped, and pausing cancels the sync and both queries.
 */
package com.torlario.apps.android.torlario.ui.phone;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torlario.apps.android.torlario.R;
import com.torlario.apps.android.torlario.adapter.CollectionItemsAdapter;
import com.torlario.apps.android.torlario.provider.ProviderContract;
import com.torlario.apps.android.torlario.sync.SyncReceiver;
import com.torlario.apps.android.torlario.sync.executors.SyncCollectionContent;
import com.torlario.apps.android.torlario.sync.executors.SyncContract;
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

/**
 * Presents result items when searching for collection.
 * 
 */
public class SearchCollectionContentFragment extends FlexGridFragment implements BaseFragment,
        DetachableAsyncQueryHandler.AsyncQueryListener, SyncReceiver.AsyncResultReceiver {

    /**
     * Argument key read in setArguments. The same literal is also put as an extra when an image is
     * opened fullscreen.
     */
    public static final String EXTRA_COLLECTION_ID = "com.torlario.apps.android.torlario.extra.COLLECTION_ID";

    /**
     * Set once from the arguments. Used for the sync, both provider queries, the analytics path
     * and the extras passed to opened items.
     */
    private String collectionId_;

    /**
     * Handed to each sync task. It shares the value 1 with QUERY_COLLECTION_TOKEN, but the two
     * never mix because sync progress arrives through the result receiver, not the query handler.
     */
    private static final int SYNC_COLLECTION_CONTENT_TOKEN = 1;
    /**
     * Null until the first resume and again after a running sync is cancelled. An AsyncTask
     * executes only once, so a finished instance is replaced rather than restarted.
     */
    private SyncCollectionContent syncCollectionContent_ = null;

    private FlexGridView flexGridView_;
    private CollectionItemsAdapter collectionItemsAdapter_ = null;

    /**
     * The four state views below are switched by the prepare methods, and each of those methods
     * leaves exactly one of them visible.
     */
    private View emptyScreen_ = null;
    private TextView emptyScreenTitle_ = null;
    private TextView emptyScreenDescription_ = null;
    private View noConnectivityScreen_ = null;
    private View loadingScreen_ = null;
    private View noSearchResultScreen_ = null;

    /**
     * The two tokens below let onQueryComplete route a result and let each cancel method target
     * only its own query.
     */
    private DetachableAsyncQueryHandler asyncQueryHandler_;
    private static final int QUERY_COLLECTION_TOKEN = 1;
    private static final int QUERY_COLLECTION_CONTENT_TOKEN = 2;

    /**
     * Created in onCreate with this fragment as the listener and passed to every sync task, so
     * sync status reaches onProgress.
     */
    private SyncReceiver.DetachableAsyncResultReceiver asyncResultReceiver_;
    private SyncReceiver.DetachableAsyncResultReceiver asyncCollectionResultReceiver_;

    /**
     * Null or empty means the content query runs without a filter.
     */
    private String searchQuery_ = null;

    /**
     * Keeps the analytics page view to one hit per fragment instance, although onResume runs on
     * every return to the screen.
     */
    private boolean tracked_ = false;

    /**
     * {@inheritDoc}
     */
    @Override
    public void setArguments(Bundle arguments) {
        super.setArguments(arguments);

        // The arguments bundle must not be null here, because it is read right away instead of
        // later in the lifecycle.
        collectionId_ = arguments.getString(EXTRA_COLLECTION_ID);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The handler posts query results back to onQueryComplete on this fragment, so it must
        // exist before any query is scheduled from onResume or a search callback.
        Activity activity = getActivity();

        // Prepare the loader.
        asyncQueryHandler_ = new DetachableAsyncQueryHandler(activity.getContentResolver(), this);

        // Prepare the receiver for sync result.
        asyncResultReceiver_ = new SyncReceiver.DetachableAsyncResultReceiver();
        asyncResultReceiver_.setReceiver(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_collection_content_search_result,
                container, false);

        flexGridView_ = (FlexGridView) rootView.findViewById(R.id.grid);
        emptyScreen_ = rootView.findViewById(R.id.empty_screen);
        emptyScreenTitle_ = (TextView) rootView.findViewById(R.id.empty_screen_title);
        emptyScreenDescription_ = (TextView) rootView
                .findViewById(R.id.empty_screen_description);
        noConnectivityScreen_ = rootView.findViewById(R.id.no_connectivity_screen);
        loadingScreen_ = rootView.findViewById(R.id.loading_screen);
        noSearchResultScreen_ = rootView.findViewById(R.id.no_search_result_screen);

        // Prepare navigation feature.
        collectionItemsAdapter_ = new CollectionItemsAdapter(getActivity());
        // The adapter starts without a cursor and is filled by onQueryCollectionContentComplete.
        flexGridView_.setAdapter(collectionItemsAdapter_);

        return rootView;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onSearchRequested() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void searchQueryChanging(String query) {
        // The query is stored first because scheduleQueryCollectionContent builds its filter from
        // this field. The collection query is also re-run, which refreshes the search hint.
        searchQuery_ = query;

        // Reloads collections with given query.
        scheduleQueryCollection();
        scheduleQueryCollectionContent();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void searchQueryChanged(String query) {
        // A submitted query is handled exactly like text that is still being typed.
        searchQueryChanging(query);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        // The cast below assumes the host activity is a SearchActivity.
        super.onResume();

        // Sync collection content
        scheduleSyncCollectionContent();

        // Notify the activity that the search is now ready to work
        ((SearchActivity) getActivity()).searchIsReady();

        // With collection id "42", for example, the tracked path is "/search/collections/42".
        if (!tracked_) {
            tracked_ = true;
            Analytics.getInstance(getActivity()).track(
                    "/search/collections/" + collectionId_);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause() {
        super.onPause();

        // Cancelling matches the guards in onQueryComplete and onProgress, which already ignore
        // anything that arrives while the fragment is not resumed.
        cancelIO();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onFlexGridItemClick(FlexGridView flexGridView, View view, int position, long id) {
        // While the adapter shows remove buttons, taps are ignored so that they do not open items.
        if (collectionItemsAdapter_.isRemoveButtonDisplayed()) {
            return;
        }

        CollectionItemsAdapter.ViewHolder holder = (CollectionItemsAdapter.ViewHolder) view
                .getTag(R.id.itemview_tag);

        // The tap is dispatched on the item kind. An image opens fullscreen by collection and item
        // id, a link opens through its ref, a stack does nothing, and any other kind treats its
        // url as an intent URI.
        if (holder.kind.equals("image")) {
            // Open the image fullscreen
            Intent intent = new Intent(getActivity(), FullscreenActivity.class);
            intent.putExtra("com.torlario.apps.android.torlario.extra.COLLECTION_ID", collectionId_);
            intent.putExtra("com.torlario.apps.android.torlario.extra.ITEM_ID", holder.baseID);
            startActivity(intent);
        } else if (holder.kind.equals("link")) {
            // Open the link
            Intent intent = new Intent(getActivity(), OpenLinkActivity.class);
            intent.putExtra("com.torlario.apps.android.torlario.extra.ITEM_REF", holder.ref);
            intent.putExtra("com.torlario.apps.android.torlario.extra.ITEM_COLLECTION_ID",
                    collectionId_);
            startActivity(intent);
        } else if (!holder.kind.equals("stack")) {
            // open the application
            Intent externalIntent;
            try {
                // An unparsable URI quietly ends the tap with no feedback.
                externalIntent = Intent.parseUri(holder.url, 0);
                // The external activity is launched in its own task instead of on top of this
                // app's task.
                externalIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } catch (URISyntaxException e) {
                return;
            }

            try {
                // A missing target activity or a denied launch is swallowed, so the tap simply has
                // no effect.
                startActivity(externalIntent);
            } catch (ActivityNotFoundException e) {
            } catch (SecurityException e) {
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onConnectivityChange(boolean connected) {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {
        // A cursor that arrives after detach or pause is never given to the adapter, so it is
        // closed here to avoid leaking it.
        if (getActivity() == null || !isResumed()) {
            if (cursor != null) {
                cursor.close();
            }

            return;
        }

        // Tokens are not recorded anywhere else, so an unknown token falls through and its cursor
        // is neither used nor closed.
        switch (token) {
            case QUERY_COLLECTION_TOKEN:
                onQueryCollectionComplete(cursor);
                break;
            case QUERY_COLLECTION_CONTENT_TOKEN:
                onQueryCollectionContentComplete(cursor);
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onProgress(int resultCode, Bundle resultData) {
        if (getActivity() == null || !isResumed()) {
            return;
        }

        switch (resultCode) {
            // A finished sync has written new rows to the provider, so the grid is refreshed by
            // querying again.
            case SyncContract.STATUS_FINISHED:
                // Requery the collection content.
                scheduleQueryCollectionContent();
                break;
            case SyncContract.STATUS_ERROR:
                // Only a 404 is treated as a missing collection; every other error code leaves the
                // current screen as it is.
                if (resultData.getInt("com.torlario.apps.android.torlario.extra.meta.ERROR_CODE") == 404) {
                    BaseActivity activity = (BaseActivity) getActivity();

                    prepareEmptyScreen(R.string.empty_screen_title_collection_not_found,
                            R.string.empty_screen_description_collection_not_found);

                    // Clear the adapter content.
                    if (collectionItemsAdapter_.getCursor() != null) {
                        // changeCursor closes the old cursor, so the activity stops managing it
                        // first and never touches a closed cursor.
                        getActivity().stopManagingCursor(collectionItemsAdapter_.getCursor());
                    }
                    collectionItemsAdapter_.changeCursor(null);
                }
                break;
            // Items added during the sync are shown by running the same content query again.
            case SyncContract.STATUS_NEW_ITEMS_ADDED:
                // Requery the collection content.
                scheduleQueryCollectionContent();
                break;
        }
    }

    /**
     * Launch the synchronisation of the collection content.
     */
    private void scheduleSyncCollectionContent() {
        // This prevents a second sync of the same collection while one is still running.
        if (isSyncCollectionContentRunning()) {
            return;
        }

        // The AsyncTask can only be run once. One has to create a new
        // instance when the previous instance finished running.
        if (syncCollectionContent_ == null
                || syncCollectionContent_.getStatus() == AsyncTask.Status.FINISHED) {
            syncCollectionContent_ = new SyncCollectionContent(getActivity(),
                    SYNC_COLLECTION_CONTENT_TOKEN, asyncResultReceiver_);
        }

        // A task that was created but is still pending is reused here rather than replaced.
        syncCollectionContent_.sync(collectionId_);
    }

    /**
     * Cancel the synchronisation of the collection content if it is running.
     */
    private void cancelSyncCollectionContent() {
        if (syncCollectionContent_ != null
                && syncCollectionContent_.getStatus() == AsyncTask.Status.RUNNING) {
            // Only a running task is cancelled. Nulling the field makes the next
            // scheduleSyncCollectionContent build a new instance.
            syncCollectionContent_.cancel(true);
            syncCollectionContent_ = null;
        }
    }

    /**
     * Check if the synchronisation of the collection content is running or not.
     * 
     * @return True if the synchronisation of the collection content is running.
     */
    private boolean isSyncCollectionContentRunning() {
        // A pending or finished task counts as not running.
        return syncCollectionContent_ != null
                && syncCollectionContent_.getStatus() == AsyncTask.Status.RUNNING;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onTorlarioAccountDestroyed() {
        // Both the adapter and the activity are checked for null, because this can run before the
        // view exists or after the fragment is detached.
        onScrollToTop();
        cancelIO();

        if (collectionItemsAdapter_ != null) {
            if (getActivity() != null) {
                getActivity().stopManagingCursor(collectionItemsAdapter_.getCursor());
            }
            collectionItemsAdapter_.changeCursor(null);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onScrollToTop() {
    }

    /**
     * Cancel all running input and output operations.
     */
    private void cancelIO() {
        // Network work is stopped before the provider queries, so a sync that is ending cannot
        // schedule a content query after it has been cancelled.
        cancelNetworkRequest();
        cancelContentProviderRequest();
    }

    /**
     * Cancel all running network requests.
     */
    private void cancelNetworkRequest() {
        cancelSyncCollectionContent();
    }

    /**
     * Cancel all running content provider (database) requests.
     */
    private void cancelContentProviderRequest() {
        cancelQueryCollection();
        cancelQueryCollectionContent();
    }

    /**
     * Query asynchronously the content of the collection.
     */
    private void scheduleQueryCollectionContent() {
        // Filter by search query if any.
        String whereClause = null;

        // Both null and empty text mean no filter, so every row of the collection is returned.
        if (searchQuery_ == null || searchQuery_.length() == 0) {
            whereClause = null;
        } else {
            // For the query ab, sqlEscapeString produces the quoted literal '%ab%' (with any
            // single quotes doubled), and both the name and the description are matched against
            // it. A % or _ typed by the user keeps its LIKE meaning.
            String parameterValue = DatabaseUtils.sqlEscapeString("%" + searchQuery_ + "%");
            whereClause = "(collection_content_name LIKE " + parameterValue
                    + " OR collection_contentdescription LIKE " + parameterValue + ")";
        }

        // Execute the query asynchronously.
        asyncQueryHandler_.startQuery(QUERY_COLLECTION_CONTENT_TOKEN, Integer.valueOf(0),
                ProviderContract.Collection.buildCollectionUri(collectionId_), null, whereClause,
                null, "collection_content.collection_content_item_update_date DESC");
    }

    /**
     * Cancel the running query of the collection content.
     */
    private void cancelQueryCollectionContent() {
        asyncQueryHandler_.cancelOperation(QUERY_COLLECTION_CONTENT_TOKEN);
    }

    /**
     * Handle the query collection content result.
     */
    private void onQueryCollectionContentComplete(Cursor cursor) {
        // When the result is empty, the screen shown depends on the state. If a sync is running,
        // the loading screen is shown because the sync's completion triggers another query.
        // Otherwise, an online device shows the empty-collection screen or the no-result screen,
        // depending on the search text, and an offline device shows the no-connectivity screen.
        BaseActivity baseActivity = (BaseActivity) getActivity();

        if (cursor == null || cursor.getCount() == 0) {
            // If a sync is running, it should trigger another collection content
            // query when finished
            if (!isSyncCollectionContentRunning()) {
                // Display the appropriate message according to connectivity
                // status.
                if (baseActivity != null && baseActivity.isOnline()) {
                    if (searchQuery_ == null || searchQuery_.length() == 0) {
                        prepareEmptyScreen(R.string.empty_screen_title_empty_collections,
                                R.string.empty_screen_description_empty_collections);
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

        // Swap the new cursor in.
        if (collectionItemsAdapter_.getCursor() != null) {
            // The old cursor is unmanaged before changeCursor closes it, and the new one is then
            // handed to the activity so that it follows the activity lifecycle. A null cursor
            // empties the grid.
            getActivity().stopManagingCursor(collectionItemsAdapter_.getCursor());
        }

        collectionItemsAdapter_.changeCursor(cursor);

        if (cursor != null) {
            getActivity().startManagingCursor(cursor);
        }
    }

    /**
     * Query asynchronously the collection.
     */
    private void scheduleQueryCollection() {
        // Selects the single collection row by id as an escaped SQL literal. Its cursor is closed
        // by onQueryCollectionComplete, not by the adapter.
        asyncQueryHandler_.startQuery(QUERY_COLLECTION_TOKEN, Integer.valueOf(0),
                ProviderContract.Collection.CONTENT_URI, null,
                "collection_id = " + DatabaseUtils.sqlEscapeString(String.valueOf(collectionId_)),
                null, null);
    }

    /**
     * Cancel the running query of the collection.
     */
    private void cancelQueryCollection() {
        asyncQueryHandler_.cancelOperation(QUERY_COLLECTION_TOKEN);
    }

    /**
     * Set the search hint according to the collection name.
     */
    private void onQueryCollectionComplete(Cursor cursor) {
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Throws if the provider row lacks a collection_name column. Only the first row is
                // read.
                int idxCollectionName = cursor.getColumnIndexOrThrow("collection_name");
                String collectionName = cursor.getString(idxCollectionName);

                SearchActivity activity = (SearchActivity) getActivity();

                if (activity != null) {
                    // The collection name is formatted into the hint string resource.
                    activity.updateSearchHint(getResources().getString(
                            R.string.search_collection_content_hint, collectionName));
                }
            }

            // The cursor is closed whether or not a row was found, because this cursor is never
            // handed to the adapter.
            cursor.close();
        }
    }

    /**
     * Show the loading screen.
     */
    private void prepareLoadingScreen() {
        // This method and the other prepare methods each set all four state views, so exactly one
        // of them stays visible.
        loadingScreen_.setVisibility(View.VISIBLE);
        noConnectivityScreen_.setVisibility(View.GONE);
        emptyScreen_.setVisibility(View.GONE);
        noSearchResultScreen_.setVisibility(View.GONE);
    }

    /**
     * Show the empty screen with the title and description passed in argument.
     */
    private void prepareEmptyScreen(int resourceTitleId, int resourceDescriptionId) {
        Resources resources = getResources();

        loadingScreen_.setVisibility(View.GONE);
        noConnectivityScreen_.setVisibility(View.GONE);
        noSearchResultScreen_.setVisibility(View.GONE);
        emptyScreen_.setVisibility(View.VISIBLE);

        // Both resource ids are resolved to text at the moment the screen is shown.
        emptyScreenTitle_.setText(resources.getString(resourceTitleId));
        emptyScreenDescription_.setText(resources.getString(resourceDescriptionId));
    }

    /**
     * Show the no-connectivity screen.
     */
    private void prepareNoConnectivityScreen() {
        loadingScreen_.setVisibility(View.GONE);
        noConnectivityScreen_.setVisibility(View.VISIBLE);
        emptyScreen_.setVisibility(View.GONE);
        noSearchResultScreen_.setVisibility(View.GONE);
    }

    /**
     * Show the no-search result screen.
     */
    private void prepareNoSearchResultScreen() {
        loadingScreen_.setVisibility(View.GONE);
        noConnectivityScreen_.setVisibility(View.GONE);
        emptyScreen_.setVisibility(View.GONE);
        noSearchResultScreen_.setVisibility(View.VISIBLE);
    }

}
