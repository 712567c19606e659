/*
 * Lists the user's shared collections from the local provider in a pull-to-refresh grid,
 * optionally filtered by a search string. On resume, a SyncCollections task is started for the
 * stored user id, and the provider is queried asynchronously. Each sync progress event queries
 * again, and each query result replaces the adapter cursor and picks which overlay to show:
 * loading, empty, or no connectivity. Pausing cancels both the sync and the pending query. Tapping
 * a collection opens its content screen.
 */
package com.torlario.apps.android.torlario.ui.phone;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.torlario.apps.android.torlario.R;
import com.torlario.apps.android.torlario.adapter.CollectionsAdapter;
import com.torlario.apps.android.torlario.provider.ProviderContract;
import com.torlario.apps.android.torlario.sync.SyncReceiver;
import com.torlario.apps.android.torlario.sync.executors.SyncCollections;
import com.torlario.apps.android.torlario.sync.executors.SyncContract;
import com.torlario.apps.android.torlario.ui.BaseActivity;
import com.torlario.apps.android.torlario.ui.BaseFragment;
import com.torlario.apps.android.torlario.ui.CollectionContentActivity;
import com.torlario.apps.android.torlario.ui.core.GridFragment;
import com.torlario.apps.android.torlario.ui.widget.PullToRefreshExtendedGridView;
import com.torlario.apps.android.torlario.utils.DetachableAsyncQueryHandler;

public class UserPublicCollectionFragment extends GridFragment
		implements BaseFragment, SyncReceiver.AsyncResultReceiver,
				DetachableAsyncQueryHandler.AsyncQueryListener,
				PullToRefreshBase.OnRefreshListener {
	/**
	 * Both tokens are 1 but never meet: one goes through onProgress for sync results, the other
	 * through onQueryComplete for provider results.
	 */
	private static final int TASK_SYNC_PUBLIC_COLLECTIONS_TOKEN = 1;
	private static final int QUERY_PUBLIC_COLLECTIONS_TOKEN = 1;
	
	private View emptyScreen_ = null;
	private TextView emptyScreenTitle_ = null;
	private TextView emptyScreenDescription_ = null;
	private View noConnectivityScreen_ = null;
	private View loadingScreen_ = null;
	
	private DetachableAsyncQueryHandler asyncQueryHandler_;
	private SyncReceiver.DetachableAsyncResultReceiver asyncResultReceiver_;
	
	private CollectionsAdapter collectionsAdapter_ = null;
	private PullToRefreshExtendedGridView pullToRefreshGridView_;
	private GridView gridView_;
	
	/**
	 * The current sync task. It is replaced when FINISHED and set to null when cancelled.
	 */
	private SyncCollections syncCollections_ = null;
	/**
	 * The current search filter; null or empty means every shared collection.
	 */
	private String searchQuery_ = null;
	
	 
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);  
        
        // Created once per fragment instance; query results come back through onQueryComplete.
        asyncQueryHandler_ = new DetachableAsyncQueryHandler(
        		getActivity().getContentResolver(), this);
        asyncResultReceiver_ = new SyncReceiver.DetachableAsyncResultReceiver();
        asyncResultReceiver_.setReceiver(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (collectionsAdapter_ != null) {
			collectionsAdapter_.cleanup();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_profile, container, false);
		emptyScreen_ = v.findViewById(R.id.empty_screen);
		// Tapping the empty screen starts a new sync with the loading overlay, unless one is
		// already running.
		emptyScreen_.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						if (isSyncPublicCollectionsRunning() == false) {
							prepareLoadingScreen();
							scheduleSyncPublicCollections();
						}
					}
				});
		emptyScreenTitle_ = (TextView)v.findViewById(R.id.empty_screen_title);
		emptyScreenDescription_ = (TextView)v.findViewById(R.id.empty_screen_description);
		noConnectivityScreen_ = v.findViewById(R.id.no_connectivity_screen);
		loadingScreen_ = v.findViewById(R.id.loading_screen);
		
		pullToRefreshGridView_ =
				(PullToRefreshExtendedGridView)v.findViewById(R.id.pulltorefresh_view);		    
		// Keeps the grid scrollable while a refresh runs; refresh requests go to onRefresh.
		pullToRefreshGridView_.setDisableScrollingWhileRefreshing(false);
		pullToRefreshGridView_.setOnRefreshListener(this);
		
		gridView_ = pullToRefreshGridView_.getRefreshableView();
        // The adapter is created without a cursor; onPublicCollectionsQueryComplete supplies one.
        collectionsAdapter_ = new CollectionsAdapter(getActivity(), gridView_);
        collectionsAdapter_.hideShareState();
        gridView_.setAdapter(collectionsAdapter_);
        gridView_.setCacheColorHint(0);
         
		return(v);
	}
	
	@Override
    public void onPause() {
        super.onPause();      
        cancelIO();
    }
	
	@Override
    public void onResume() {
        super.onResume();
        
        // The sync and the query start together, so stored rows show at once and are queried again
        // as the sync reports progress.
        scheduleSyncPublicCollections();
        scheduleQueryPublicCollections();
    }
	
	public void onScrollToTop() {
		gridView_.setSelection(0);
	}

	@Override
	public boolean onSearchRequested() {
		return(false);
	}

	@Override
	public void searchQueryChanging(String query) {
		// Each keystroke runs a new provider query with the updated LIKE filter.
		searchQuery_ = query;
		scheduleQueryPublicCollections();
	}

	@Override
	public void searchQueryChanged(String query) {
		searchQueryChanging(query);
	}

	public void onGridItemClick(GridView gridview, View view, int position, long id) {
		CollectionsAdapter.ViewHolder holder =
				(CollectionsAdapter.ViewHolder)view.getTag(R.id.itemview_tag);
		if (holder != null) {
			Intent intent = new Intent(getActivity(), CollectionContentActivity.class);
			intent.putExtra("com.torlario.apps.android.torlario.extra.SELECTED_COLLECTION_ID", holder.id);
			intent.putExtra("com.torlario.apps.android.torlario.extra.SELECTED_COLLECTION_LAST_UPDATE_DATE", holder.updateDate);
			intent.putExtra("com.torlario.apps.android.torlario.extra.SELECTED_COLLECTION_IS_SHARED", holder.isShared);
			startActivity(intent);
		}
	}
	
	@Override
	public void onTorlarioAccountDestroyed() {
		// Stops all work, then detaches and drops the current cursor so the grid shows nothing.
		cancelIO();
		if (collectionsAdapter_ != null) {
			resetCursor();
			if (getActivity() != null) {
				getActivity().stopManagingCursor(
						collectionsAdapter_.getCursor());
			}
        	collectionsAdapter_.changeCursor(null);
		}
	}
	
	private void cancelIO() {
		cancelSyncPublicCollections();
		cancelQueryPublicCollections();
	}
	
	private void resetCursor() {
		Cursor cursor = collectionsAdapter_.getCursor();
		if (cursor != null) {
			if (getActivity() != null) {
				getActivity().stopManagingCursor(cursor);
			}
			// CursorAdapter.changeCursor(null) also closes the old cursor.
			collectionsAdapter_.changeCursor(null);
		}
	}
	
	@Override
	public boolean onConnectivityChange(boolean isOnline) {
		// When online, a new sync starts unless one is running. When offline, the no-connectivity
		// screen appears only if the grid is empty, and true is returned only in that case.
		if (isOnline) {
			if (isSyncPublicCollectionsRunning() == false) {
				prepareLoadingScreen();
				scheduleSyncPublicCollections();
			}
		} else {
			if (collectionsAdapter_.getCount() == 0) {
				prepareNoConnectivityScreen();
				return(true);
			}
		}
		
		return(false);
	}
	
	public void onProgress(int resultCode, Bundle resultData) {
    	// Ignore results once the fragment is no longer active
    	if (getActivity() != null && isResumed()) {
    		// Tokens other than the sync token are ignored.
    		int token = resultData.getInt("com.torlario.apps.android.torlario.extra.TOKEN");
    		switch (token) {
    		case TASK_SYNC_PUBLIC_COLLECTIONS_TOKEN:
    			onPublicCollectionsSyncProgress(resultCode, resultData);
    			break;
    		}
    	}
    }
	
	@Override
	public void onQueryComplete(int token, Object cookie, Cursor cursor) {
		// A cursor that is not handed to the adapter is closed here, so an unknown token or a late
		// result does not leak it.
		if (getActivity() != null && isResumed()) {
			switch (token) {
				case QUERY_PUBLIC_COLLECTIONS_TOKEN:
					onPublicCollectionsQueryComplete(cursor);
					break;
				default:
					if (cursor != null) {
						cursor.close();
					}
					break;
			}
		} else {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	private void scheduleSyncPublicCollections() {
    	if (isSyncPublicCollectionsRunning() == false) {
    		SharedPreferences preferences =
    				getActivity().getSharedPreferences("authenticator_facebook",
    						Context.MODE_PRIVATE);
    		// The user id is read from the same preferences file that the profile screen uses.
    		String id = preferences.getString("torlario_user_id", null);
    		// Without a stored user id nothing is synced; a pending pull-to-refresh is completed
    		// and the stored rows are queried again so the overlay is updated.
    		if (id != null) {
    			// A PENDING task is reused, a FINISHED one is replaced, and a RUNNING one never
    			// reaches this point.
    			if (syncCollections_ == null
    	    			|| syncCollections_.getStatus() == AsyncTask.Status.FINISHED) {
        			syncCollections_ = new SyncCollections(getActivity(),
        					TASK_SYNC_PUBLIC_COLLECTIONS_TOKEN,
        					asyncResultReceiver_);
        		}
    			syncCollections_.syncPublicCollections(id);
    		} else {
    			pullToRefreshGridView_.onRefreshComplete();
    			scheduleQueryPublicCollections();
    		}
    	}
    }
	
	private void cancelSyncPublicCollections() {
		if (syncCollections_ != null
				&& syncCollections_.getStatus() == AsyncTask.Status.RUNNING) {
			syncCollections_.cancel(true);
			syncCollections_ = null;
			// Ends the pull-to-refresh indicator, since no result will arrive from the cancelled
			// task.
			pullToRefreshGridView_.onRefreshComplete();
		}
	}
	
	private boolean isSyncPublicCollectionsRunning() {
		return (syncCollections_ != null
				&& syncCollections_.getStatus() == AsyncTask.Status.RUNNING);
	}
	
	private void onPublicCollectionsSyncProgress(int resultCode,
			Bundle resultData) {
		switch (resultCode) {
		// Error and finish both end the refresh spinner and query again. New items only query
		// again, so the spinner keeps going while the sync continues.
		case SyncContract.STATUS_ERROR:
			pullToRefreshGridView_.onRefreshComplete();
			scheduleQueryPublicCollections();
			break;
		case SyncContract.STATUS_FINISHED:
			pullToRefreshGridView_.onRefreshComplete();
			scheduleQueryPublicCollections();
			break;
		case SyncContract.STATUS_NEW_ITEMS_ADDED:
			scheduleQueryPublicCollections();
			break;
		}
	}
	
	private void scheduleQueryPublicCollections() {
		// Builds the selection; a search term is escaped and wrapped as a substring match. With
		// "art", the selection becomes collection.collection_shared = '1' AND collection_name LIKE
		// '%art%'. Rows are sorted by name without regard to case.
		StringBuilder tmp = new StringBuilder();
    	tmp.append("collection")
    		.append(".")
    		.append("collection_shared")
    		.append(" = '1'");
		if (searchQuery_ != null && searchQuery_.length() > 0) {
			tmp.append(" AND ")
				.append("collection_name")
				.append(" LIKE ")
				.append(DatabaseUtils.sqlEscapeString(
						"%" + searchQuery_ + "%"));
		}		    	
		// Run the query asynchronously; the result arrives in onQueryComplete.
		asyncQueryHandler_.startQuery(QUERY_PUBLIC_COLLECTIONS_TOKEN, 0,
				ProviderContract.Collection.CONTENT_URI, null,
				tmp.toString(), null, "LOWER(collection_name)");
	}
	
	private void cancelQueryPublicCollections() { 
		asyncQueryHandler_.cancelOperation(QUERY_PUBLIC_COLLECTIONS_TOKEN);
	}
	
	private void onPublicCollectionsQueryComplete(Cursor cursor) {
		BaseActivity baseActivity = (BaseActivity)getActivity();
		// With no rows: while a sync runs the loading overlay stays, otherwise it is the empty
		// screen when online or the no-connectivity screen when offline.
		if (cursor == null || cursor.getCount() == 0) {
			if (isSyncPublicCollectionsRunning() == false) {
				if (baseActivity != null && baseActivity.isOnline()) {
					prepareEmptyScreen(R.string.empty_screen_title_no_public_collections,
							R.string.empty_screen_description_no_public_collections);
				} else {		
					prepareNoConnectivityScreen();
				}
			} else {
				prepareLoadingScreen();
			}
		}
		
		// baseActivity is non-null here because onQueryComplete checks getActivity first. The old
		// cursor is released from activity management before changeCursor closes it, then the new
		// one is handed over.
		if (collectionsAdapter_.getCursor() != null) {
			baseActivity.stopManagingCursor(collectionsAdapter_.getCursor());
		}
		collectionsAdapter_.changeCursor(cursor);		
		if (cursor != null) {
			baseActivity.startManagingCursor(cursor);
		}
	}
	
	/**
	 * Each prepare method shows exactly one of the three overlays and hides the other two.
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

		emptyScreenTitle_.setText(resources.getString(resourceTitleId));
		emptyScreenDescription_.setText(resources.getString(resourceDescriptionId));
	}
	
	private void prepareNoConnectivityScreen() {
		loadingScreen_.setVisibility(View.GONE);
		noConnectivityScreen_.setVisibility(View.VISIBLE);
		emptyScreen_.setVisibility(View.GONE);
	}
	
	/**
	 * A pull-to-refresh does not start a second sync while one is running, because
	 * scheduleSyncPublicCollections checks first.
	 */
	public void onRefresh() {
		scheduleSyncPublicCollections();
	}
}
