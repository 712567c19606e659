/*
 * Shows search results in a list: a search term starts a SyncSearchItems task that reports
 * progress through asyncResultReceiver_, and each report makes the fragment query the local
 * ContentSearch table and swap the returned cursor into ItemsAdapter. When that cursor is empty, a
 * loading, no-result or no-connectivity overlay is shown instead. Paging works by saving the
 * next-page URL when a search finishes; the adapter's infinite scroll then calls
 * scheduleSearch(null). Content observers and pending I/O are tied to onResume and onPause.
 * Long-pressing a row opens a share/hide dialog, and hide requests go through SyncService, with
 * results arriving on a second receiver.
 */
package com.torlario.apps.android.torlario.ui.phone;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.torlario.apps.android.torlario.R;
import com.torlario.apps.android.torlario.adapter.ItemsAdapter;
import com.torlario.apps.android.torlario.provider.ProviderContract;
import com.torlario.apps.android.torlario.sync.SyncReceiver;
import com.torlario.apps.android.torlario.sync.SyncService;
import com.torlario.apps.android.torlario.sync.executors.SyncConnections;
import com.torlario.apps.android.torlario.sync.executors.SyncContract;
import com.torlario.apps.android.torlario.sync.executors.SyncSearchItems;
import com.torlario.apps.android.torlario.sync.workers.TaskHideItem;
import com.torlario.apps.android.torlario.ui.BaseActivity;
import com.torlario.apps.android.torlario.ui.BaseFragment;
import com.torlario.apps.android.torlario.ui.CollectionSelectionActivity;
import com.torlario.apps.android.torlario.ui.FullscreenActivity;
import com.torlario.apps.android.torlario.ui.OpenLinkActivity;
import com.torlario.apps.android.torlario.ui.SearchActivity;
import com.torlario.apps.android.torlario.ui.widget.ExtendedListView;
import com.torlario.apps.android.torlario.ui.widget.ExtendedListViewBaseAdapter;
import com.torlario.apps.android.torlario.ui.widget.PullToRefreshExtendedListView;
import com.torlario.apps.android.torlario.utils.Analytics;
import com.torlario.apps.android.torlario.utils.DetachableAsyncQueryHandler;
import com.torlario.apps.android.torlario.utils.Logger;

import java.net.URISyntaxException;

/**
 * The fragment is itself the listener for queries, sync progress, infinite scroll, refresh and
 * both dialogs, so every asynchronous result is handled here.
 */
public class SearchTrailFragment extends ListFragment implements 
	BaseFragment, DetachableAsyncQueryHandler.AsyncQueryListener, SyncReceiver.AsyncResultReceiver,
	PullToRefreshBase.OnRefreshListener, 
	ItemsAdapter.InfiniteScrollListener, ChoiceDialogShareHide.ActionShareHideHandler,
	ChoiceDialogSharing.ActionSharingHandler{
	
	/**
	 * The search token and the hide-task token share the value 1 without clashing, because each
	 * arrives on its own receiver.
	 */
	private static final int SYNC_SEARCH_TOKEN = 1;
	private static final int TASK_TOKEN_HIDE_ITEM = 1;
	
	private static final String TAG = SearchTrailFragment.class.getSimpleName();
	
	private static final String DIALOG_FRAGMENT_SHOW_HIDE_TAG = "DIALOG_HIDE_SHARE";
	
	private static final String DIALOG_FRAGMENT_SHARING_TAG = "DIALOG_SHARING";
	
	/**
	 * Matches completed queries in onQueryComplete and identifies the pending query for
	 * cancelOperation.
	 */
	private static final int QUERY_SEARCH_RESULT_TOKEN = 1;
	
	private DetachableAsyncQueryHandler asyncQueryHandler_;
	/**
	 * Search progress comes here; hide-task progress has its own receiver below, so the two token
	 * spaces stay apart.
	 */
	private SyncReceiver.DetachableAsyncResultReceiver asyncResultReceiver_;
	private SyncReceiver.DetachableAsyncResultReceiver asyncItemTaskResultReceiver_;
	
	private ExtendedListView extendedListView_;
	private ExtendedListViewBaseAdapter extendedListViewAdapter_;
	
	private PullToRefreshExtendedListView pullToRefreshExtendedListView_;
	private ItemsAdapter itemsAdapter_;
	
	private View emptyScreen_ = null;
	private ImageView emptyScreenIcon_ = null;
	private TextView emptyScreenTitle_ = null;
	private TextView emptyScreenDescription_ = null;
	
	private View noConnectivityScreen_ = null;
	private View loadingScreen_ = null;
	private View noSearchResultScreen_ = null;
	
	private SyncConnections syncConnections_ = null;
	private boolean hasConnections_ = false;
	
	private boolean doingRefresh_ = false;

	private boolean fetchingNextPage_ = false;
	
	private String lastUpdate_ = null;
	
	/**
	 * True while a non-null search term is active; cleared when the query becomes null, which
	 * stops the observer from requerying.
	 */
	private boolean isSearchMode_ = false;
	
	private SyncSearchItems searchItems_ = null;
	/**
	 * A null value means there are no more pages: hasMoreItems returns false and onEndReached does
	 * nothing. It is reset when a new term is searched and set from each finished search.
	 */
	private String searchQueryNextPageUrl_ = null;
	
	/**
	 * Fires when the hidden-content or collection tables change, so the displayed search rows can
	 * be requeried and reflect the change.
	 */
	private ContentObserver ContentChangeListener_ = new ContentObserver(new Handler()) {

		@Override
		public void onChange(boolean selfChange) {
			
			// The requery is skipped while a search runs, because its own progress reports trigger
			// queries. It is also skipped when the list is empty or search mode is off.
			if (SearchTrailFragment.this.isSearchRunning() == false &&
					SearchTrailFragment.this.itemsAdapter_ != null &&
					SearchTrailFragment.this.itemsAdapter_.getCount() > 0 &&
					SearchTrailFragment.this.isSearchMode_) {
				SearchTrailFragment.this.scheduleQuerySearchResults();
			}
		}
		
	};
	
	/**
	 * Builds the query handler and the two result receivers once per fragment; views are created
	 * later in onCreateView.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Activity activity = getActivity();

		Analytics.getInstance(activity).track("/search/items");
		
		asyncQueryHandler_ = new DetachableAsyncQueryHandler(activity.getContentResolver(), this);
		asyncResultReceiver_ = new SyncReceiver.DetachableAsyncResultReceiver();
		asyncResultReceiver_.setReceiver(this);
		
		asyncItemTaskResultReceiver_ = new SyncReceiver.DetachableAsyncResultReceiver();
		asyncItemTaskResultReceiver_.setReceiver(new SyncReceiver.AsyncResultReceiver() {

			@Override
			public void onProgress(int resultCode, Bundle resultData) {

				// A hide result can arrive after the fragment has paused; it is dropped so no
				// toast is built without an activity.
				if (getActivity() == null || !isResumed()) {
					Logger.info(TAG, "no activity found");
					return;
				}

				// A bundle without this key yields 0, which matches no case and is ignored.
				int token = resultData.getInt("com.torlario.apps.android.torlario.extra.TOKEN");
				
				switch(token){
				case TASK_TOKEN_HIDE_ITEM:
					onHideTaskProgress(resultCode, resultData);
					break;
				
				}
			}
			
		});
		
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// The adapter is created in onCreateView, so it may still be null if the view was never
		// built.
		if(itemsAdapter_ != null){
			itemsAdapter_.cleanup();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) { 

		View view = inflater.inflate(R.layout.fragment_stream_search_result, container, false);
		
		pullToRefreshExtendedListView_ = (PullToRefreshExtendedListView) view.findViewById(R.id.pulltorefresh_view);
		extendedListView_ = pullToRefreshExtendedListView_.getRefreshableView();
		// Pull-to-refresh is turned off, and onRefresh is empty, so the listener set below has no
		// effect.
		pullToRefreshExtendedListView_.setPullToRefreshEnabled(false);
		
		emptyScreen_ = view.findViewById(R.id.empty_screen);
		emptyScreenIcon_ = (ImageView) view.findViewById(R.id.empty_screen_icon);
		emptyScreenTitle_ = (TextView) view.findViewById(R.id.empty_screen_title);
		emptyScreenDescription_ = (TextView) view.findViewById(R.id.empty_screen_description);

		noConnectivityScreen_ =  view.findViewById(R.id.no_connectivity_screen);
		
		loadingScreen_ =  view.findViewById(R.id.loading_screen);
		
		noSearchResultScreen_ =  view.findViewById(R.id.no_search_result_screen);
		
		pullToRefreshExtendedListView_.setDisableScrollingWhileRefreshing(false);
		pullToRefreshExtendedListView_.setOnRefreshListener(this);
		
		extendedListView_.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		extendedListView_.setCacheColorHint(0);

		// The layout passed here is the row shown while another page is loading at the end of the
		// list.
		itemsAdapter_ = new ItemsAdapter(getActivity(), extendedListView_, R.layout.loading_item_light);
		
		itemsAdapter_.setInfiniteScrollListener(this);
		itemsAdapter_.setOnCollectionButtonClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onCollectionButtonClicked(v);
				
			}
			
		});
		
		extendedListViewAdapter_ = new ExtendedListViewBaseAdapter(itemsAdapter_);
		
		extendedListView_.setSectionHeader(
				inflater.inflate(R.layout.stream_pager_list_section_header, extendedListView_, false), 
				229);
		
		extendedListView_.setExtendedAdapter(extendedListViewAdapter_);
		
		// Returns false, leaving the press unconsumed, when there is no activity, the device is
		// offline, the tag is not a ViewHolder, or the row kind is "stack". Otherwise it opens the
		// share/hide dialog and returns true.
		extendedListView_.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> l, View v, int position, long id) {

				BaseActivity activity;
				Resources resources;
				
				if (getActivity() == null)
					return false;

				activity = (BaseActivity) getActivity();
				resources = activity.getResources();
				
				if (!activity.isOnline())
					return false;
				
				Object tag;
				ItemsAdapter.ViewHolder holder;
				
				// Views whose tag is some other type are treated as non-item rows instead of
				// crashing the long press.
				try {
					tag = v.getTag();
					holder = (ItemsAdapter.ViewHolder) tag;
				} catch (ClassCastException e) {
					return false;
				}

				if (holder == null || holder.kind.equals("stack"))
					return false;

				String itemConnectionId = holder.connectionId;
				String itemRef = holder.ref;
				boolean itemIsShared = holder.isShared;
				// The share text is formatted from the item kind and its permalink.
				String itemShareUrl = resources.getString(R.string.share_text, holder.kind, holder.permalink);
				
				ChoiceDialogShareHide dialog = new ChoiceDialogShareHide();
				
				dialog.setTitle(holder.title);
				dialog.setItemInformation(itemConnectionId, holder.serviceSlug, itemRef, itemShareUrl);
				// Hide is offered for every eligible row, and share is added only when the holder
				// marks the item as shared.
				dialog.showHide();
				
				if (itemIsShared) {
					dialog.showShare();
				}
				
				dialog.setActionHandler(SearchTrailFragment.this);
				// The tag lets onResume find this dialog again and reattach its handler.
				dialog.show(getFragmentManager(), DIALOG_FRAGMENT_SHOW_HIDE_TAG);
				
				return true;
			}
			
		});

		return view;
	}
	
	/**
	 * Stops observing and cancels the running search and pending query, so no further results
	 * arrive while paused; callbacks also check isResumed.
	 */
	@Override
	public void onPause() {
		super.onPause();
		ContentResolver contentResolver = getActivity().getContentResolver(); 
		contentResolver.unregisterContentObserver(ContentChangeListener_);
		cancelIO();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		ContentResolver contentResolver = getActivity().getContentResolver();
		// Both URIs are observed with descendants included, so a change to any row under them
		// triggers onChange.
		contentResolver.registerContentObserver(ProviderContract.ContentHidden.CONTENT_URI, true, ContentChangeListener_);
		contentResolver.registerContentObserver(ProviderContract.Collection.CONTENT_URI, true, ContentChangeListener_);
		
		// The host must be a SearchActivity, otherwise this cast throws.
		SearchActivity activity = (SearchActivity) getActivity();
		activity.searchIsReady();
		
		// A dialog restored by the fragment manager is pointed back at this instance, so its share
		// and hide actions still reach a live fragment.
		Fragment f = getFragmentManager().findFragmentByTag(DIALOG_FRAGMENT_SHOW_HIDE_TAG);
		if(f != null && f instanceof ChoiceDialogShareHide){
			((ChoiceDialogShareHide) f).setActionHandler(this);
		}
		
		Fragment fs = getFragmentManager().findFragmentByTag(DIALOG_FRAGMENT_SHARING_TAG);
		if(fs != null && fs instanceof ChoiceDialogSharing){
			((ChoiceDialogSharing) fs).setActionHandler(this);
		}
		
	}
	
	@Override
	public void onQueryComplete(int token, Object cookie, Cursor cursor) {

		// When the fragment is not resumed the cursor is closed here, because no adapter will take
		// ownership of it.
		if (getActivity() == null || !isResumed()) {
			Logger.warn(TAG, "onQueryComplete(token=" + token + ", cursor=" + cursor +")");
			if (cursor != null) {
				cursor.close();
			}
			return;
		}
		
		switch(token) {
		case QUERY_SEARCH_RESULT_TOKEN:
			onSearchResultsQueryComplete(cursor);
			break;
		default:
			Logger.notify(TAG, "onQueryComplete(token=" + token + ", cursor=" + cursor + ")");
		}
		
	}
	
	public void onProgress(int resultCode, Bundle resultData) {

		// Progress delivered after pause is only logged, because the views may not be usable.
		if (getActivity() == null || !isResumed()) {
			Logger.warn(TAG, "onProgress(resultCode=" + resultCode + ", resultData=" + resultData + ")");
			return;
		}
		
		int token = resultData.getInt("com.torlario.apps.android.torlario.extra.TOKEN");
		
		switch(token) {
		case SYNC_SEARCH_TOKEN:
			onSearchProgress(resultCode, resultData);
			break;
		default:
			Logger.warn(TAG, "onProgress(resultCode=" + resultCode + ", token=" + token + ")");

		}
	}
	
	//
	// InfiniteScrollListener implementation
	//
	
	@Override
	public boolean hasMoreItems() {
		// Infinite scroll continues only while a next-page URL is known.
		return searchQueryNextPageUrl_ != null;
	}

	@Override
	public void onEndReached() {

		// A null term tells scheduleSearch to fetch the next page of the current search rather
		// than start a new one.
		if (searchQueryNextPageUrl_ != null) {
			scheduleSearch(null);
		}
	}

	//
	// OnRefreshListener implementation
	//
	
	@Override
	public void onRefresh() { }

	/**
	 * Image rows open full screen by base ID, and link rows open by ref. Any other row parses its
	 * URL as an intent URI; a parse failure returns silently.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		
		Object tag = v.getTag();
		ItemsAdapter.ViewHolder holder = (ItemsAdapter.ViewHolder) tag;
		
		if (holder != null) {

			if (holder.kind.equals("image")) {

				Intent intent = new Intent(getActivity(), FullscreenActivity.class);
				intent.putExtra("com.torlario.apps.android.torlario.extra.ITEM_ID", holder.baseID);
				startActivity(intent);
				
			}  else if (holder.kind.equals("link")) {
			
				Intent intent = new Intent(getActivity(), OpenLinkActivity.class);				
				intent.putExtra("com.torlario.apps.android.torlario.extra.ITEM_REF", holder.ref);
				startActivity(intent);

			} else {

				Intent linkIntent;
				
				try {
					linkIntent = Intent.parseUri(holder.url, 0);
					linkIntent.addCategory(Intent.CATEGORY_BROWSABLE);
					// Clearing the component and selector, with BROWSABLE added, leaves resolution
					// to activities whose filters accept browsable intents.
					linkIntent.setComponent(null);
					linkIntent.setSelector(null);
					linkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				} catch (URISyntaxException e) {
					return;
				}
				
				try {
					// No matching activity or a permission denial is ignored, so the tap simply
					// does nothing.
					startActivity(linkIntent);
				} catch (ActivityNotFoundException e) {
				} catch (SecurityException e) {
				}
			}
		}
		
	}
	
	/**
	 * Opens collection selection for the row whose button was tapped. It passes the row's
	 * collection, connection, ref and ID, plus the list's currently selected position. It does
	 * nothing offline or when the button carries no tag.
	 */
	private void onCollectionButtonClicked(View v){
		
		BaseActivity activity;
		
		if (getActivity() == null)
			return;
		
		activity = (BaseActivity) getActivity();
		
		if (!activity.isOnline()) 
			return;
		
		Object tag;
		
		tag = v.getTag();
		ItemsAdapter.ViewHolder holder;
		
		if (tag == null)
			return;
		
		holder = (ItemsAdapter.ViewHolder) tag;
		
		Intent i  = new Intent(getActivity(), CollectionSelectionActivity.class); 
		i.putExtra("com.torlario.apps.android.torlario.extra.COLLECTION_SELECTION_PARAMETER",
				new CollectionSelectionActivity.CollectionSelectionParameter(
				holder.collectionId, holder.connectionId, holder.ref, holder.id, getListView().getSelectedItemPosition()));
		
		startActivity(i);
	}
	
	/**
	 * Cancels network work before the content provider query, through the two helpers below.
	 */
	private void cancelIO() {
		
		cancelNetworkRequest();
		cancelContentProviderRequest();
	}
	
	private void cancelNetworkRequest() {
		
		cancelSearch();
	}
	
	private void cancelContentProviderRequest() {
		
		cancelQuerySearchResults();
	}
	
	/**
	 * Each screen helper makes exactly one of the four overlays visible and hides the other three.
	 */
	private void prepareLoadingScreen() {

		loadingScreen_.setVisibility(View.VISIBLE);
		noConnectivityScreen_.setVisibility(View.GONE);
		emptyScreen_.setVisibility(View.GONE);
		noSearchResultScreen_.setVisibility(View.GONE);
	}
	
	private void prepareEmptyScreen(int titleId, int descriptionId) {
		
		Resources resources = getResources();

		loadingScreen_.setVisibility(View.GONE);
		noConnectivityScreen_.setVisibility(View.GONE);
		noSearchResultScreen_.setVisibility(View.GONE);
		emptyScreen_.setVisibility(View.VISIBLE);
		
		// Passing 0 for both IDs shows a blank empty screen with the icon, title and description
		// hidden; searchQueryChanged does this when the search is cleared.
		if (titleId == 0 && descriptionId == 0) {
			emptyScreenIcon_.setVisibility(View.GONE);
			emptyScreenTitle_.setVisibility(View.GONE);
			emptyScreenDescription_.setVisibility(View.GONE);
		} else {
			emptyScreenIcon_.setVisibility(View.VISIBLE);
			emptyScreenTitle_.setVisibility(View.VISIBLE);
			emptyScreenDescription_.setVisibility(View.VISIBLE);
			emptyScreenTitle_.setText(resources.getString(titleId));
			emptyScreenDescription_.setText(resources.getString(descriptionId));
		}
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
	
	//
	// BaseFragment impl
	//
	
	@Override
	public void onScrollToTop() {
		
		extendedListView_.setSelection(0);
	}

	//
	// search impl
	//
	
	@Override
	public boolean onSearchRequested() {
		// do nothing
		return false;
	}

	@Override
	public void searchQueryChanging(String searchTerm) { }

	@Override
	public void searchQueryChanged(String searchTerm) {
		
		// A null term leaves search mode. For example, a null term cancels work, deletes stored
		// results, shows a blank screen and detaches the cursor.
		isSearchMode_ = searchTerm != null;
		Logger.notify(TAG, "isSearchMode=" + isSearchMode_ + " query=" + searchTerm);
		
		if (isSearchMode_) {
			// The pending query and running search are cancelled first, because scheduleSearch
			// does nothing while a search is still running.
			cancelQuerySearchResults();
			cancelSearch();
			scheduleSearch(searchTerm);
		} else {
			cancelSearch();
			cancelQuerySearchResults();
			clearSearchResults();
			prepareEmptyScreen(0, 0);
			// The activity stops managing the old cursor before it is replaced, so it no longer
			// tracks a cursor the adapter dropped.
			if (itemsAdapter_.getCursor() != null) {
				getActivity().stopManagingCursor(itemsAdapter_.getCursor());
			}
			itemsAdapter_.changeCursor(null);
		}
		
	}
	
	@Override
	public void onTorlarioAccountDestroyed() {
		onScrollToTop();
		cancelIO();
		if (itemsAdapter_ != null) {
			if (getActivity() != null) {
				getActivity().stopManagingCursor(itemsAdapter_.getCursor());
			}
			itemsAdapter_.changeCursor(null);
		}
	}
	
	@Override
	public boolean onConnectivityChange(boolean connected) {
		// do nothing
		return false;
	}
	
	/**
	 * Does nothing while a search is running. For example, a scroll to the end during a page load
	 * is ignored until that load finishes.
	 */
	private void scheduleSearch(String searchTerm) {
		
		if (isSearchRunning() == false) {
			
			// A task is created only when none exists or the previous one has FINISHED, because an
			// AsyncTask can run only once; a PENDING task is reused.
			if (searchItems_ == null || searchItems_.getStatus() == AsyncTask.Status.FINISHED) {
				searchItems_ = new SyncSearchItems(getActivity(), SYNC_SEARCH_TOKEN, asyncResultReceiver_);
			}
			
			// a null term fetches the next page of the current search
			if (searchTerm == null) {
				searchItems_.nextPage(searchQueryNextPageUrl_);
			} else {
				// A new term shows the loading screen, forgets the old next-page URL and detaches
				// the old cursor before the search starts.
				prepareLoadingScreen();
				searchQueryNextPageUrl_ = null;
				if (itemsAdapter_.getCursor() != null) {
					getActivity().stopManagingCursor(itemsAdapter_.getCursor());
				}
				itemsAdapter_.changeCursor(null);
				searchItems_.search(searchTerm);
			}
		}
		
	}
	
	/**
	 * Only a RUNNING task is cancelled and dropped, so the next scheduleSearch creates a fresh
	 * one.
	 */
	private void cancelSearch() {
		
		if (searchItems_ != null && searchItems_.getStatus() == AsyncTask.Status.RUNNING) {
			searchItems_.cancel(true);
			searchItems_ = null;
		}
		
	}
	
	private boolean isSearchRunning() {
		
		return(searchItems_ != null && searchItems_.getStatus() == AsyncTask.Status.RUNNING);
	}
	
	/**
	 * An error or new items triggers a requery, so whatever is already stored gets shown. Other
	 * result codes are ignored.
	 */
	private void onSearchProgress(int resultCode, Bundle resultData) {
		
		switch (resultCode) {
		case SyncContract.STATUS_ERROR:
		case SyncContract.STATUS_NEW_ITEMS_ADDED:
			
			// schedule i/o feed query
			scheduleQuerySearchResults();
			break;
		case SyncContract.STATUS_FINISHED:
			// update pagination for search results
			searchQueryNextPageUrl_ = resultData.getString("com.torlario.apps.android.torlario.extra.ALL_ITEMS.NEXT_PAGE");
			
			// schedule query
			scheduleQuerySearchResults();
			break;
		default:
		}
	}
	
	//
	// content provider i/o
	//
	
	private void scheduleQuerySearchResults() {

		// The query reads all stored search rows, newest content_date first, and the result
		// arrives in onQueryComplete under QUERY_SEARCH_RESULT_TOKEN.
		asyncQueryHandler_.startQuery(QUERY_SEARCH_RESULT_TOKEN, 0, ProviderContract.ContentSearch.CONTENT_URI, 
				null, null, null, "content_date DESC");

	}

	private void cancelQuerySearchResults() {
		
		asyncQueryHandler_.cancelOperation(QUERY_SEARCH_RESULT_TOKEN);
	}
	
	private void clearSearchResults() {
		// The delete has no selection, so it targets every stored search row.
		asyncQueryHandler_.startDelete(ProviderContract.ContentSearch.CONTENT_URI);
	}
	
	/**
	 * With no rows, the loading screen stays up while a search runs. Otherwise the no-result
	 * screen is shown when online and the no-connectivity screen when offline. Non-empty results
	 * leave the overlays as they are.
	 */
	private void onSearchResultsQueryComplete(Cursor c) {
		
		BaseActivity activity = (BaseActivity) getActivity();

		if (c == null || c.getCount() == 0) {

			if (isSearchRunning() == false) {
				if (activity != null && activity.isOnline()) {
					prepareNoSearchResultScreen();
				} else {
					prepareNoConnectivityScreen();
				}
			} else {
				prepareLoadingScreen();
			}

		}
		
		// The new cursor replaces the old one in the adapter, and the activity switches management
		// from the old cursor to the new one.
		if (itemsAdapter_.getCursor() != null) {
			activity.stopManagingCursor(itemsAdapter_.getCursor());
		}
		
		itemsAdapter_.changeCursor(c);
		
		if (c != null) {
			activity.startManagingCursor(c);
		}

	}

	/**
	 * Does nothing offline. Otherwise it queues a hide task with SyncService under
	 * TASK_TOKEN_HIDE_ITEM, and the outcome comes back through asyncItemTaskResultReceiver_ to
	 * onHideTaskProgress.
	 */
	@Override
	public void doItemHide(String cnxId, String ref) {
		
		if(getActivity()== null || !((BaseActivity) getActivity()).isOnline()){
			return;
		}
		
		TaskHideItem task = new TaskHideItem(getActivity(), asyncItemTaskResultReceiver_);
		task.hideItem(cnxId, ref);
		SyncService.getInstance().pushTask(getActivity(), TASK_TOKEN_HIDE_ITEM, task);
		
	}

	/**
	 * Does nothing offline. Otherwise it opens the sharing dialog under its tag, so onResume can
	 * reattach this fragment as its handler.
	 */
	@Override
	public void doItemShare(String cnxId, String ref, String shareText) {

		if(getActivity() == null || !((BaseActivity)getActivity()).isOnline()){
			return;
		}
		
		ChoiceDialogSharing s = new ChoiceDialogSharing();
		s.setShareUrl(shareText);
		s.setActionHandler(SearchTrailFragment.this);
		s.show(getFragmentManager(), DIALOG_FRAGMENT_SHARING_TAG);

	}
	
	/**
	 * Reached only after the receiver's resume check; it shows a short toast for an error or a
	 * finished hide, and ignores other codes.
	 */
	private void onHideTaskProgress(int resultCode, Bundle resultData) {
		
		String message = null;
		Toast toast = null;
		Resources resources = getResources();
		
		switch (resultCode) {
		case SyncContract.STATUS_ERROR:
			message = resources.getString(R.string.error_while_processing_request);
			toast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
			toast.show();
			break;
			
		case SyncContract.STATUS_FINISHED:
			message = resources.getString(R.string.item_has_been_hidden);
			toast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
			toast.show();
			break;
			
		default:
		}
	}

	/**
	 * Starts the intent chosen in the sharing dialog.
	 */
	@Override
	public void onShareIntentChoosen(Intent i) {
		startActivity(i);		
	}

}
