/*
 * Shows the user's collections in a grid, filtered by the search text from the hosting search
 * activity, and lets the user open, rename or delete them. On resume it starts a cloud sync and
 * registers a content observer. Sync progress, provider changes, query text changes and rename or
 * delete results all lead to scheduleQueryCollections, which runs an asynchronous provider query;
 * its cursor arrives in onQueryComplete and replaces the adapter's cursor. When that cursor is
 * empty, one of four overlay screens is chosen from sync state, connectivity and the query text.
 * Rename and delete end in a TaskCollection pushed to SyncService with a token that the collection
 * result receiver reads back.
 */
package com.torlario.apps.android.torlario.ui.phone;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.torlario.apps.android.torlario.R;
import com.torlario.apps.android.torlario.adapter.CollectionsAdapter;
import com.torlario.apps.android.torlario.provider.ProviderContract;
import com.torlario.apps.android.torlario.sync.SyncReceiver;
import com.torlario.apps.android.torlario.sync.SyncService;
import com.torlario.apps.android.torlario.sync.executors.SyncCollections;
import com.torlario.apps.android.torlario.sync.executors.SyncContract;
import com.torlario.apps.android.torlario.sync.workers.TaskCollection;
import com.torlario.apps.android.torlario.ui.BaseActivity;
import com.torlario.apps.android.torlario.ui.BaseFragment;
import com.torlario.apps.android.torlario.ui.CollectionContentActivity;
import com.torlario.apps.android.torlario.ui.SearchActivity;
import com.torlario.apps.android.torlario.ui.core.GridFragment;
import com.torlario.apps.android.torlario.ui.widget.PullToRefreshExtendedGridView;
import com.torlario.apps.android.torlario.utils.Analytics;
import com.torlario.apps.android.torlario.utils.DetachableAsyncQueryHandler;
import com.torlario.apps.android.torlario.utils.Logger;

/**
 * Search collections UI
 */
public class SearchCollectionsFragment extends GridFragment implements BaseFragment, DetachableAsyncQueryHandler.AsyncQueryListener, SyncReceiver.AsyncResultReceiver, PullToRefreshBase.OnRefreshListener, ChoiceDialogRenameDelete.ActionRenameDeleteHandler, InputDialogRenameOrCreateCollection.ActionRenameOrCreateHandler, NoticeDialog.ActionPositiveNegativeHandler {

    /**
     * Tags under which the three dialogs are shown, so that onResume can find them again in the
     * fragment manager and reattach this fragment as their handler.
     */
    private static final String DIALOG_FRAGMENT_RENAME_DELETE_TAG = "DIALOG_RENAME_DELETE";
    private static final String DIALOG_FRAGMENT_RENAME_TAG = "DIALOG_RENAME";
    private static final String DIALOG_FRAGMENT_DELETE_NOTICE_TAG = "DIALOG_DELETE_NOTICE";
    
    /**
     * Dialog token set on the delete confirmation notice and checked in
     * onNoticePositiveButtonClicked before a deletion task is pushed.
     */
    private static final int NOTICE_DELETION_TOKEN = 1;
    /**
     * Bundle key that carries the id of the collection to delete from doCollectionDeletion,
     * through the notice's custom data, to the positive-button callback.
     */
    private static final String NOTICE_DELETION_DATA_COLLECTION_ID = "noticeDeletion:Data:collectionId";

    /**
     * Token pushed with a deletion task; the collection result receiver shows the "deleted" toast
     * only when the result carries this value.
     */
    private static final int TOKEN_DELETE_COLLECTION = 1;

    /**
     * Token pushed with a rename task. It differs from TOKEN_DELETE_COLLECTION, so a finished
     * rename only triggers a requery.
     */
    private static final int TOKEN_RENAME_COLLECTION = 2;

    private static final String TAG = SearchCollectionsFragment.class.getSimpleName();

    /**
     * Created in onCreateView and fed new cursors in onQueryComplete; it is released in onDestroy.
     */
    private CollectionsAdapter collectionsAdapter_ = null;

    /**
     * Runs the provider queries off the main thread and reports back through onQueryComplete;
     * query token 0 is used both to start and to cancel.
     */
    private DetachableAsyncQueryHandler asyncQueryHandler_ = null;

    /**
     * The current sync task. It is replaced only when null or FINISHED, and it is set back to null
     * when it is cancelled while running.
     */
    private SyncCollections syncCollections_;

    /**
     * Receives progress from the collections sync and routes it to this fragment's own onProgress.
     */
    private SyncReceiver.DetachableAsyncResultReceiver asyncResultReceiver_ = null;

    /**
     * Receives results of rename and delete tasks; its handler is the anonymous receiver built in
     * onCreate.
     */
    private SyncReceiver.DetachableAsyncResultReceiver asyncCollectionResultReceiver_ = null;

    private GridView gridView_;

    private PullToRefreshExtendedGridView pullToRefreshExtendedGridView_;

    private View emptyScreen_ = null;

    private TextView emptyScreenTitle_ = null;

    private TextView emptyScreenDescription_ = null;

    private View noConnectivityScreen_ = null;

    private View loadingScreen_ = null;

    private View noSearchResultScreen_ = null;

    /**
     * Current search text; null or empty means no filter is applied and every collection is
     * listed.
     */
    private String searchQuery_ = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Activity activity = this.getActivity();

        // Records a page view for this screen once per fragment creation.
        Analytics.getInstance(activity).track("/search/collections");

        this.asyncQueryHandler_ = new DetachableAsyncQueryHandler(activity.getContentResolver(), this);

        this.asyncResultReceiver_ = new SyncReceiver.DetachableAsyncResultReceiver();
        // The sync receiver reports straight to this fragment's onProgress, which requeries on
        // error, finish or new items.
        this.asyncResultReceiver_.setReceiver(this);
        this.asyncCollectionResultReceiver_ = new SyncReceiver.DetachableAsyncResultReceiver();
        // Rename and delete results use a separate receiver, so that only they can trigger the
        // deletion toast.
        this.asyncCollectionResultReceiver_.setReceiver(new SyncReceiver.AsyncResultReceiver() {

            @Override
            public void onProgress(int resultCode, Bundle resultData) {
                // A result can arrive after the fragment is detached; then there is no context for
                // resources or toasts, so it is only logged.
                if (SearchCollectionsFragment.this.getActivity() == null) {
                    Logger.info(TAG, "no activity found");
                } else {
                    // The token is read from the result bundle and compared with the value pushed
                    // with the task, to tell a deletion from a rename.
                    final int token = resultData.getInt("com.torlario.apps.android.torlario.extra.TOKEN");

                    switch (resultCode) {
                        case SyncContract.STATUS_FINISHED:
                            if (token == TOKEN_DELETE_COLLECTION) {
                                String message = SearchCollectionsFragment.this.getResources().getString(R.string.collection_has_been_deleted);
                                Toast toast = Toast.makeText(SearchCollectionsFragment.this.getActivity(), message, Toast.LENGTH_SHORT);
                                toast.show();
                            }
                            // Any finished collection task requeries the local cache, whatever its
                            // token, so the grid shows the renamed or removed entry.
                            scheduleQueryCollections();
                            break;

                        default:
                            break;
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter exists only once onCreateView has run, so the null check covers a fragment
        // destroyed without a view.
        if (this.collectionsAdapter_ != null) {
            this.collectionsAdapter_.cleanup();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // the content
        View v = inflater.inflate(R.layout.fragment_collections_search_result, container, false);

        this.pullToRefreshExtendedGridView_ = (PullToRefreshExtendedGridView) v.findViewById(R.id.pulltorefresh_view);
        this.gridView_ = this.pullToRefreshExtendedGridView_.getRefreshableView();
        // Manual pull to refresh is turned off; onRefresh is empty to match.
        this.pullToRefreshExtendedGridView_.setPullToRefreshEnabled(false);

        this.emptyScreen_ = v.findViewById(R.id.empty_screen);
        this.emptyScreenTitle_ = (TextView) v.findViewById(R.id.empty_screen_title);
        this.emptyScreenDescription_ = (TextView) v.findViewById(R.id.empty_screen_description);
        this.noConnectivityScreen_ = v.findViewById(R.id.no_connectivity_screen);
        this.loadingScreen_ = v.findViewById(R.id.loading_screen);
        this.noSearchResultScreen_ = v.findViewById(R.id.no_search_result_screen);

        // keep scrolling enabled while refreshing
        this.pullToRefreshExtendedGridView_.setDisableScrollingWhileRefreshing(false);
        this.pullToRefreshExtendedGridView_.setOnRefreshListener(this);

        // A cache color hint of 0 makes the scrolling cache transparent, so the grid's background
        // shows while scrolling.
        this.gridView_.setCacheColorHint(0);

        // collections
        this.collectionsAdapter_ = new CollectionsAdapter(this.getActivity(), this.gridView_);
        this.gridView_.setAdapter(this.collectionsAdapter_);

        this.gridView_.setCacheColorHint(0);
        this.gridView_.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returns true, consuming the long press, only when the dialog is shown. It
                // returns false when detached, offline or when the tag is not a ViewHolder.
                boolean result = false;
                if (SearchCollectionsFragment.this.getActivity() != null) {
                    BaseActivity baseActivity = ((BaseActivity) SearchCollectionsFragment.this.getActivity());
                    if (baseActivity.isOnline()) {
                        CollectionsAdapter.ViewHolder viewHolder;
                        try {
                            viewHolder = (CollectionsAdapter.ViewHolder) view.getTag(R.id.itemview_tag);
                        } catch (ClassCastException e) {
                            // A view whose tag is not a CollectionsAdapter.ViewHolder is not
                            // treated as a collection item.
                            return result;
                        }
                        final String collectionId = viewHolder.id;
                        final String collectionName = viewHolder.name;
                        final ChoiceDialogRenameDelete dialogRenameDelete = new ChoiceDialogRenameDelete();
                        dialogRenameDelete.setTitle(viewHolder.name);
                        dialogRenameDelete.setActionHandler(SearchCollectionsFragment.this);
                        dialogRenameDelete.setCollectionInformation(collectionId, collectionName);
                        // The tag is what onResume uses to give a restored copy of this dialog its
                        // handler again.
                        dialogRenameDelete.show(SearchCollectionsFragment.this.getFragmentManager(), DIALOG_FRAGMENT_RENAME_DELETE_TAG);
                        result = true;
                    }
                }
                return result;
            }
        });

        return v;
    }

    @Override
    public boolean onSearchRequested() {
        // Returning false reports that this fragment does not handle the search request itself.
        return false;
    }

    @Override
    public void searchQueryChanging(String searchQuery) {
        // Each change of the text requeries the cache at once, so results follow typing with no
        // sync involved.
        this.searchQuery_ = searchQuery;
        this.scheduleQueryCollections();
    }

    @Override
    public void searchQueryChanged(String searchQuery) {
        // A committed query behaves exactly like a query still being typed.
        this.searchQueryChanging(searchQuery);
    }

    @Override
    public void onResume() {
        // onResume and onPause are paired: the observer registered here and the sync started here
        // are undone in onPause.
        super.onResume();

        // sync collections with the cloud
        this.scheduleSyncCollections();

        // notify search activity is ready
        ((SearchActivity) this.getActivity()).searchIsReady();

        // register content observer
        this.getActivity().getContentResolver().registerContentObserver(ProviderContract.Collection.CONTENT_URI, true, CollectionChangeListener_);

        // register fragment callbacks
        Fragment dialogRenameDelete = this.getFragmentManager().findFragmentByTag(DIALOG_FRAGMENT_RENAME_DELETE_TAG);
        // Dialogs restored by the fragment manager are found by their tags and given this fragment
        // as their action handler again. An instanceof check guards against another fragment under
        // the same tag.
        if (dialogRenameDelete != null && dialogRenameDelete instanceof ChoiceDialogRenameDelete) {
            ((ChoiceDialogRenameDelete) dialogRenameDelete).setActionHandler(this);
        }
        Fragment dialogCollection = this.getFragmentManager().findFragmentByTag(DIALOG_FRAGMENT_RENAME_TAG);
        if (dialogCollection != null && dialogCollection instanceof InputDialogRenameOrCreateCollection) {
            ((InputDialogRenameOrCreateCollection) dialogCollection).setActionHandler(this);
        }
        Fragment noticeDeletion = this.getFragmentManager().findFragmentByTag(DIALOG_FRAGMENT_DELETE_NOTICE_TAG);
        if (noticeDeletion != null && noticeDeletion instanceof NoticeDialog) {
            ((NoticeDialog) noticeDeletion).setActionHandler(this);
        }
    }

    @Override
    public void onPause() {
        // Unregistering and cancelling here stops requeries and sync callbacks while the fragment
        // is not in the foreground.
        super.onPause();
        // unregister content observer
        this.getActivity().getContentResolver().unregisterContentObserver(CollectionChangeListener_);
        // cancel delayed IO operations
        this.cancelIO();
    }

    @Override
    public void onGridItemClick(GridView gridView, View view, int position, long id) {
        // The holder attached by the adapter carries the id, update date and shared flag passed to
        // the content screen.
        CollectionsAdapter.ViewHolder viewHolder = (CollectionsAdapter.ViewHolder) view.getTag(R.id.itemview_tag);

        if (viewHolder == null) {
            // the item view has no holder attached
            Logger.notify(TAG, "onItemClick no tag");
        } else {
            Intent intent = new Intent(this.getActivity(), CollectionContentActivity.class);
            intent.putExtra("com.torlario.apps.android.torlario.extra.SELECTED_COLLECTION_ID", viewHolder.id);
            intent.putExtra("com.torlario.apps.android.torlario.extra.SELECTED_COLLECTION_LAST_UPDATE_DATE", viewHolder.updateDate);
            intent.putExtra("com.torlario.apps.android.torlario.extra.SELECTED_COLLECTION_IS_SHARED", viewHolder.isShared);
            this.startActivity(intent);
        }
    }

    @Override
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {
        // A result that arrives while detached or paused is dropped. Its cursor is closed here,
        // since nothing else will own it.
        if (this.getActivity() == null || !this.isResumed()) {
            if (cursor != null) {
                cursor.close();
            }
            return;
        }

        BaseActivity baseActivity = (BaseActivity) this.getActivity();

        // For an empty or null result, a running sync shows the loading screen. Otherwise, when
        // online, a non-empty query shows "no search result" and no query shows the empty screen;
        // offline shows the no connectivity screen.
        if (cursor == null || cursor.getCount() == 0) {
            if (!this.isSyncCollectionsRunning()) {
                if (baseActivity != null && baseActivity.isOnline()) {
                    if (this.searchQuery_ != null && this.searchQuery_.length() != 0) {
                        this.prepareNoSearchResultScreen();
                    } else {
                        this.prepareEmptyScreen(R.string.empty_screen_title_collection, R.string.empty_screen_description_collection);
                    }
                } else {
                    this.prepareNoConnectivityScreen();
                }
            } else {
                this.prepareLoadingScreen();
            }
        }

        // The old cursor is handed back from the activity's management before the swap, so the
        // activity keeps no cursor the adapter has replaced.
        if (this.collectionsAdapter_.getCursor() != null) {
            baseActivity.stopManagingCursor(this.collectionsAdapter_.getCursor());
        }

        // changeCursor also accepts null, which clears the grid; only a non-null cursor is handed
        // to the activity to manage.
        this.collectionsAdapter_.changeCursor(cursor);
        if (cursor != null) {
            baseActivity.startManagingCursor(cursor);
        }
    }

    @Override
    public void onProgress(int resultCode, Bundle resultData) {
        if (this.getActivity() == null) {
            Logger.info(TAG, "no activity found");
        } else {
            // Error, finish and new items all requery the cache, so the empty-screen choice in
            // onQueryComplete is made again from the current sync state.
            switch (resultCode) {

                case SyncContract.STATUS_ERROR:
                    scheduleQueryCollections();
                    break;

                case SyncContract.STATUS_FINISHED:
                    scheduleQueryCollections();
                    break;

                case SyncContract.STATUS_NEW_ITEMS_ADDED:
                    scheduleQueryCollections();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Cancels both the running sync task and the pending provider query with token 0.
     */
    private void cancelIO() {
        this.cancelNetworkRequest();
        this.cancelContentProviderRequest();
    }

    private void cancelNetworkRequest() {
        this.cancelSyncCollections();
    }

    private void cancelContentProviderRequest() {
        this.cancelQueryCollections();
    }

    /**
     * Sync with the cloud
     */
    private void scheduleSyncCollections() {
        // Does nothing while a sync is running. A PENDING task is reused, and a new task is built
        // only when there is none or the last one has FINISHED.
        if (!this.isSyncCollectionsRunning()) {
            if (this.syncCollections_ == null || this.syncCollections_.getStatus() == AsyncTask.Status.FINISHED) {
                this.syncCollections_ = new SyncCollections(this.getActivity(), 0, this.asyncResultReceiver_);
            }
            this.syncCollections_.syncCollections();
        }
    }

    private void cancelSyncCollections() {
        // Only a RUNNING task is cancelled and dropped. A pending or finished task stays and is
        // reused or replaced by scheduleSyncCollections.
        if (this.syncCollections_ != null && this.syncCollections_.getStatus() == AsyncTask.Status.RUNNING) {
            this.syncCollections_.cancel(true);
            this.syncCollections_ = null;
        }
    }

    private boolean isSyncCollectionsRunning() {
        return this.syncCollections_ != null && this.syncCollections_.getStatus() == AsyncTask.Status.RUNNING;
    }

    /**
     * Query local cache
     */
    private void scheduleQueryCollections() {
        // local
        String queryFilter = null;
        // For the query "ab" the filter becomes collection_name LIKE '%ab%'. sqlEscapeString
        // quotes the whole pattern, so quotes in the text cannot end the SQL literal.
        if (this.searchQuery_ != null && this.searchQuery_.length() != 0) {
            queryFilter = "collection_name LIKE " + DatabaseUtils.sqlEscapeString("%" + this.searchQuery_ + "%");
        }
        // Sorting by LOWER(collection_name) orders names without regard to case, for example
        // "apple" before "Banana".
        this.asyncQueryHandler_.startQuery(0, 0, ProviderContract.Collection.CONTENT_URI, null, queryFilter, null, "LOWER(collection_name)");
    }

    private void cancelQueryCollections() {
        // Cancels a query started with token 0 that has not yet completed.
        this.asyncQueryHandler_.cancelOperation(0);
    }

    /**
     * Content observers
     */
    private ContentObserver CollectionChangeListener_ = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            // Registered with descendants included, so a change on any URI under the collection
            // content URI requeries the grid.
            scheduleQueryCollections();
        }
    };

    /**
     * Screen preparers
     */
    private void prepareLoadingScreen() {
        // Exactly one of the four overlay screens is made visible by each preparer, and the other
        // three are hidden.
        this.loadingScreen_.setVisibility(View.VISIBLE);
        this.noConnectivityScreen_.setVisibility(View.GONE);
        this.emptyScreen_.setVisibility(View.GONE);
        this.noSearchResultScreen_.setVisibility(View.GONE);
    }

    private void prepareEmptyScreen(int resourceTitleId, int resourceDescriptionId) {
        Resources resources = this.getResources();

        this.loadingScreen_.setVisibility(View.GONE);
        this.noConnectivityScreen_.setVisibility(View.GONE);
        this.noSearchResultScreen_.setVisibility(View.GONE);

        this.emptyScreen_.setVisibility(View.VISIBLE);
        // The title and description come from resource ids, so the same empty screen can show
        // different texts.
        this.emptyScreenTitle_.setText(resources.getString(resourceTitleId));
        this.emptyScreenDescription_.setText(resources.getString(resourceDescriptionId));
    }

    private void prepareNoConnectivityScreen() {
        this.loadingScreen_.setVisibility(View.GONE);
        this.noConnectivityScreen_.setVisibility(View.VISIBLE);
        this.emptyScreen_.setVisibility(View.GONE);
        this.noSearchResultScreen_.setVisibility(View.GONE);
    }

    private void prepareNoSearchResultScreen() {
        this.loadingScreen_.setVisibility(View.GONE);
        this.noConnectivityScreen_.setVisibility(View.GONE);
        this.emptyScreen_.setVisibility(View.GONE);
        this.noSearchResultScreen_.setVisibility(View.VISIBLE);
    }

    /**
     * Fragment events
     */
    @Override
    public void onScrollToTop() {
        // Selecting position 0 moves the grid back to its first item.
        this.gridView_.setSelection(0);
    }

    @Override
    public void onTorlarioAccountDestroyed() {
        // Clears everything tied to the account: the sync and query are cancelled, and the cursor
        // is released from the activity and dropped from the adapter.
        this.onScrollToTop();
        this.cancelIO();
        if (this.collectionsAdapter_ != null) {
            if (this.getActivity() != null) {
                this.getActivity().stopManagingCursor(this.collectionsAdapter_.getCursor());
            }
            this.collectionsAdapter_.changeCursor(null);
        }
    }

    @Override
    public boolean onConnectivityChange(boolean isConnected) {
        // Returning false reports that connectivity changes are not handled here.
        return false;
    }

    /**
     * Pull to refresh
     */
    @Override
    public void onRefresh() {
        // do not refresh manually
    }

    @Override
    public void doCollectionRename(String collectionId, String collectionName) {
        // Renaming goes through a second, input dialog, shown only while online, prefilled with
        // the current name and carrying the collection id.
        if (this.getActivity() != null && ((BaseActivity) this.getActivity()).isOnline()) {
            BaseActivity baseActivity = ((BaseActivity) this.getActivity());
            Resources resources = baseActivity.getResources();
            InputDialogRenameOrCreateCollection dialogRenameCollection = new InputDialogRenameOrCreateCollection();
            dialogRenameCollection.setTitle(resources.getString(R.string.collection_rename_title));
            dialogRenameCollection.setInput(collectionName);
            dialogRenameCollection.setInputHint(resources.getString(R.string.collection_rename_hint));
            dialogRenameCollection.setActionHandler(this);
            dialogRenameCollection.setCollectionId(collectionId);
            dialogRenameCollection.show(this.getFragmentManager(), DIALOG_FRAGMENT_RENAME_TAG);
        }
    }

    @Override
    public boolean onCollectionRenameOrCreate(int dialogToken, String collectionId, String collectionName) {
        // The result reports whether the dialog may close. It is false for an empty name or a
        // duplicate, and true otherwise, including when offline and nothing is done.
        boolean done = true;

        if (this.getActivity() != null && ((BaseActivity) this.getActivity()).isOnline()) {

            if (collectionName != null) {
                // Surrounding spaces are removed first, so "  Trip " is stored as "Trip", and a
                // name of only spaces counts as empty.
                collectionName = collectionName.trim();
            }

            BaseActivity baseActivity = ((BaseActivity) this.getActivity());

            Resources resources = this.getResources();

            if (collectionName != null && collectionName.length() != 0) {

                // ensure it does not exist
                Cursor c = baseActivity.getContentResolver().query(ProviderContract.Collection.CONTENT_URI, null, "collection_name = " + DatabaseUtils.sqlEscapeString(collectionName), null, null);
                boolean alreadyExist = false;
                if (c != null) {
                    // Only a count of exactly one marks the name as already taken.
                    if (c.getCount() == 1) {
                        alreadyExist = true;
                    }
                    c.close();
                    c = null;
                }

                if (alreadyExist) {
                    Toast toast = Toast.makeText(baseActivity, resources.getString(R.string.collection_already_exists), Toast.LENGTH_SHORT);
                    toast.show();
                    done = false;
                } else {
                    // rename the collection
                    TaskCollection taskCollection = new TaskCollection(this.getActivity(), this.asyncCollectionResultReceiver_);
                    taskCollection.renameCollection(collectionId, collectionName);
                    // Rename is pushed with TOKEN_RENAME_COLLECTION, so the result handler shows no
                    // deletion toast.
                    SyncService.getInstance().pushTask(this.getActivity(), TOKEN_RENAME_COLLECTION, taskCollection);
                }
            } else {
                Toast toast = Toast.makeText(this.getActivity(), resources.getString(R.string.collection_input_empty), Toast.LENGTH_SHORT);
                toast.show();
                done = false;
            }
        }
        return done;
    }

    @Override
    public void doCollectionDeletion(String collectionId, String collectionName) {
        // Deletion needs a confirmation, so only a notice dialog is shown here. The collection id
        // travels in its custom data, because the callback receives only the token and that
        // bundle.
        if (this.getActivity() != null && ((BaseActivity) this.getActivity()).isOnline()) {
            Resources resources = this.getResources();
    		NoticeDialog noticeDialog = new NoticeDialog();
    		String message = resources.getString(R.string.delete_collection_message, collectionName);
    		noticeDialog.setTitle(resources.getString(R.string.delete_collection_title));
    		noticeDialog.setTitleIcon(R.drawable.phone_dialog_icon_information);
    		noticeDialog.setMessage(message);
    		noticeDialog.setDialogToken(NOTICE_DELETION_TOKEN);
    		noticeDialog.setActionHandler(this);
    		Bundle customData = new Bundle();
    		customData.putString(NOTICE_DELETION_DATA_COLLECTION_ID, collectionId);
    		noticeDialog.setCustomData(customData);
    		noticeDialog.setPositiveButtonText(R.string.delete_collection_button_ok);
    		noticeDialog.setNegativeButtonText(R.string.delete_collection_button_cancel);
    		noticeDialog.show(this.getFragmentManager(), DIALOG_FRAGMENT_DELETE_NOTICE_TAG);
        }
    }

	@Override
	public void onNoticePositiveButtonClicked(int dialogToken,
			Bundle customData) {
		// The token keeps the callback from acting on a notice other than the deletion
		// confirmation.
		if (dialogToken == NOTICE_DELETION_TOKEN) {
			// -> delete the collection
			TaskCollection taskCollection = new TaskCollection(this.getActivity(), this.asyncCollectionResultReceiver_);
			// The id put into the custom data in doCollectionDeletion is read back to name the
			// collection to remove.
			String collectionId = customData.getString(NOTICE_DELETION_DATA_COLLECTION_ID); 
			taskCollection.removeCollection(collectionId);
			// Deletion is pushed with TOKEN_DELETE_COLLECTION, which is compared with when the
			// result arrives.
			SyncService.getInstance().pushTask(this.getActivity(), TOKEN_DELETE_COLLECTION, taskCollection);
		}
	}

	/**
	 * Cancelling the confirmation leaves the collection untouched.
	 */
	@Override
	public void onNoticeNegativeButtonClicked(int dialogToken, Bundle customData) {
		// do nothing
	}
}
