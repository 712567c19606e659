/*
 * Shows one friend's public items in a pull-to-refresh list that reads from the content provider,
 * while a background sync fetches pages from the network into it. onResume registers change
 * observers, starts a first-page sync and runs a query. Sync progress arrives in onProgress, which
 * updates the refresh state and next-page URL and triggers requeries. Reaching the list's end
 * syncs the next page, and an empty cursor picks a loading, empty or no-connectivity screen.
 * onPause unregisters the observers and cancels both the sync and the pending query; userId_ feeds
 * the sync, the query URI and analytics, so it needs to be set before the fragment resumes.
 */
package com.torlario.apps.android.torlario.ui.phone;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.torlario.apps.android.torlario.R;
import com.torlario.apps.android.torlario.adapter.FriendPublicItemsAdapter;
import com.torlario.apps.android.torlario.provider.ProviderContract;
import com.torlario.apps.android.torlario.sync.SyncReceiver;
import com.torlario.apps.android.torlario.sync.executors.SyncContract;
import com.torlario.apps.android.torlario.sync.executors.SyncFriendPublicContent;
import com.torlario.apps.android.torlario.ui.BaseActivity;
import com.torlario.apps.android.torlario.ui.BaseFragment;
import com.torlario.apps.android.torlario.ui.FullscreenActivity;
import com.torlario.apps.android.torlario.ui.OpenLinkActivity;
import com.torlario.apps.android.torlario.ui.widget.ExtendedListView;
import com.torlario.apps.android.torlario.ui.widget.ExtendedListViewBaseAdapter;
import com.torlario.apps.android.torlario.ui.widget.PullToRefreshExtendedListView;
import com.torlario.apps.android.torlario.utils.Analytics;
import com.torlario.apps.android.torlario.utils.DetachableAsyncQueryHandler;
import com.torlario.apps.android.torlario.utils.Logger;

import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class FriendPublicItemsFragment extends ListFragment implements BaseFragment, DetachableAsyncQueryHandler.AsyncQueryListener, SyncReceiver.AsyncResultReceiver, PullToRefreshBase.OnRefreshListener, FriendPublicItemsAdapter.InfiniteScrollListener { 
	private static final String TAG = FriendPublicItemsFragment.class.getSimpleName();
	
	/**
	 * Both tokens are 1 but travel on separate channels: this one goes through the query handler
	 * to onQueryComplete, the other through the sync receiver's bundle to onProgress.
	 */
	private static final int QUERY_PUBLIC_CONTENT_TOKEN = 1;
	private static final int TASK_SYNC_PUBLIC_CONTENT_TOKEN = 1;
	
	/**
	 * Routes sync task progress back to this fragment's onProgress; created and bound in onCreate.
	 */
	private SyncReceiver.DetachableAsyncResultReceiver asyncResultReceiver_;
	
	private String userId_;
	public void setUserId(String userId) { this.userId_ = userId; }
	
	private PullToRefreshExtendedListView pullToRefreshExtendedListView_;
	private ExtendedListView extendedListView_;
	
	private ExtendedListViewBaseAdapter extendedListViewAdapter_;
	
	private FriendPublicItemsAdapter publicContentAdapter_ = null;
	
	private DetachableAsyncQueryHandler asyncQueryHandler_;
	
	private View emptyScreen_ = null;
	private TextView emptyScreenTitle_ = null;
	private TextView emptyScreenDescription_ = null;
	private View noConnectivityScreen_ = null;
	private View loadingScreen_ = null;
	private View noSearchResultScreen_ = null;
	
	private SyncFriendPublicContent syncFriendPublicContent_ = null;
	
	/**
	 * True from the start of a first-page sync until it finishes, errors or is cancelled;
	 * STATUS_FINISHED uses it to decide whether to stamp the last-update text and close the pull
	 * indicator.
	 */
	private boolean doingRefresh_ = false;
	private boolean fetchingNextPage_ = false;
	/**
	 * Next-page URL from the last finished sync; null means no further pages, which hasMoreItems
	 * reports to the adapter.
	 */
	private String nextPageUrl_ = null;
	
	/**
	 * Kept across pauses so onResume can put the last-update text back on the pull header.
	 */
	private String lastUpdate_ = null;
	/**
	 * Set by onTorlarioAccountDestroyed and cleared only once a query returns at least one row.
	 */
	private boolean scheduleScrollToTop_ = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Activity activity = getActivity();
		
		// Query results come back to this fragment through onQueryComplete.
		asyncQueryHandler_ = new DetachableAsyncQueryHandler(activity.getContentResolver(), this);
		
		asyncResultReceiver_ = new SyncReceiver.DetachableAsyncResultReceiver();
		asyncResultReceiver_.setReceiver(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if(publicContentAdapter_ != null) { publicContentAdapter_.cleanup(); }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.stream_pager_list, container, false);
		
		pullToRefreshExtendedListView_ = (PullToRefreshExtendedListView)v.findViewById(R.id.pulltorefresh_view);
		extendedListView_ = pullToRefreshExtendedListView_.getRefreshableView();
		
		emptyScreen_ = v.findViewById(R.id.empty_screen);
		
		// Tapping the empty screen retries a first-page sync, unless one is already running.
		emptyScreen_.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!isSyncPublicContentRunning()) {
					prepareLoadingScreen();
					scheduleSyncPublicContent(null);
				}
			}
		});
		
		emptyScreenTitle_ = (TextView)v.findViewById(R.id.empty_screen_title);
		emptyScreenDescription_ = (TextView)v.findViewById(R.id.empty_screen_description);
		noConnectivityScreen_ = v.findViewById(R.id.no_connectivity_screen);
		loadingScreen_ = v.findViewById(R.id.loading_screen);
		noSearchResultScreen_ = v.findViewById(R.id.no_search_result_screen);
		
		pullToRefreshExtendedListView_.setDisableScrollingWhileRefreshing(false);
		pullToRefreshExtendedListView_.setOnRefreshListener(this);
		
		extendedListView_.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		extendedListView_.setCacheColorHint(0);
		
		// The adapter asks hasMoreItems and calls onEndReached on this fragment to drive infinite
		// scrolling.
		publicContentAdapter_ = new FriendPublicItemsAdapter(getActivity(), extendedListView_, R.layout.loading_item);
		publicContentAdapter_.setInfiniteScrollListener(this);
		
		extendedListViewAdapter_ = new ExtendedListViewBaseAdapter(publicContentAdapter_);
		
		extendedListView_.setSectionHeader(inflater.inflate(R.layout.stream_pager_list_section_header, extendedListView_, false), 229);
		extendedListView_.setExtendedAdapter(extendedListViewAdapter_);
		
		return v;
	}
	
	/**
	 * Requeries when hidden-content or collection data changes, but not while a sync runs, because
	 * sync progress already triggers its own queries on new items and on finish.
	 */
	private ContentObserver ContentChangeListener_ = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			if(!isSyncPublicContentRunning()) {
				scheduleQueryPublicContent();
			}
		}
	};
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Pairs with the registrations in onResume; cancelIO then stops the network sync and any
		// pending query.
		getActivity().getContentResolver().unregisterContentObserver(ContentChangeListener_);
		
		cancelIO();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The same observer watches both URIs and their descendants.
		getActivity().getContentResolver().registerContentObserver(ProviderContract.ContentHidden.CONTENT_URI, true, ContentChangeListener_);
		getActivity().getContentResolver().registerContentObserver(ProviderContract.Collection.CONTENT_URI, true, ContentChangeListener_);
		
		// Each resume starts a first-page sync, which does nothing if one is already running, and
		// queries at once so cached rows show before the sync completes.
		scheduleSyncPublicContent(null);
		scheduleQueryPublicContent();
		
		pullToRefreshExtendedListView_.setLastUpdateText(lastUpdate_);
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		
		if(isVisibleToUser == true) {
			// Track the page view
			Analytics.getInstance(getActivity()).track("/friends/" + userId_ + "/items");
		}
	}
	
	@Override
	public void onQueryComplete(int token, Object cookie, Cursor cursor) {
		// Results that land after a pause or detach are closed here, because nothing would take
		// ownership of the cursor.
		if(getActivity() == null || !isResumed()) {
			if(cursor != null) {
				cursor.close();
			}
			return;
		}
		
		switch(token) {
			case QUERY_PUBLIC_CONTENT_TOKEN: {
				onPublicContentQueryComplete(cursor);
				break;
			}
			
			default: {
				if(cursor != null) {
					cursor.close();
				}
				break;
			}
		}
	}
	
	@Override
	public void onProgress(int resultCode, Bundle resultData) {
		// Progress after a pause is dropped; onPause has already cancelled the sync.
		if(getActivity() == null || !isResumed()) { return; }
		
		// The token in the bundle identifies which task sent the progress.
		int token = resultData.getInt("com.torlario.apps.android.torlario.extra.TOKEN");
		
		switch(token) {
			case TASK_SYNC_PUBLIC_CONTENT_TOKEN: {
				onPublicContentSyncProgress(resultCode, resultData);
				break;
			}
		}
	}
	
	@Override
	public boolean hasMoreItems() {
		return nextPageUrl_ != null;
	}
	
	@Override
	public void onEndReached() {
		if(nextPageUrl_ != null) {
			scheduleSyncPublicContent(nextPageUrl_);
		}
	}
	
	@Override
	public void onRefresh() {
		scheduleSyncPublicContent(null);
	}
	
	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		// The row's ViewHolder picks the target: image opens fullscreen by baseID, link opens the
		// link screen by id, and anything else is treated as a URI.
		FriendPublicItemsAdapter.ViewHolder viewHolder = (FriendPublicItemsAdapter.ViewHolder)view.getTag(R.id.itemview_tag);
		
		if(viewHolder == null) { return; }
		
		if(viewHolder.kind.equals("image")) { // is image
			Intent intent = new Intent(getActivity(), FullscreenActivity.class);
			intent.putExtra("com.torlario.apps.android.torlario.extra.FRIEND_ID", userId_);
			intent.putExtra("com.torlario.apps.android.torlario.extra.ITEM_ID", viewHolder.baseID);
			startActivity(intent);
		} else if(viewHolder.kind.equals("link")) { // is link
			Intent intent = new Intent(getActivity(), OpenLinkActivity.class);
			intent.putExtra("com.torlario.apps.android.torlario.extra.FRIEND_ID", userId_);
			intent.putExtra("com.torlario.apps.android.torlario.extra.ITEM_REF", viewHolder.id);
			startActivity(intent);
		} else { // Unknown kind: open the item's URI
			Intent intent;
			try {
				// The parsed intent has its component, selector and URI grant flags stripped and
				// BROWSABLE added, so it resolves only through intent matching against browsable
				// activities; setSelector exists only from API 15 (ICE_CREAM_SANDWICH_MR1).
				intent = Intent.parseUri(viewHolder.url, 0);
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.setComponent(null);
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
					intent.setSelector(null);
				}
				intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			} catch (URISyntaxException e) {
				// A malformed URI, a missing handler or a SecurityException all end the click
				// silently.
				return;
			}
			
			try {
				startActivity(intent);
			} catch(ActivityNotFoundException e) {
				return;
			} catch(SecurityException e) {
				return;
			}
		}
	}
	
	/**
	 * For a null or empty cursor the screen is chosen this way: loading if a sync is running,
	 * otherwise empty when online and no-connectivity when offline. The cursor is still handed to
	 * the adapter in every case.
	 */
	private void onPublicContentQueryComplete(Cursor cursor) {
		BaseActivity baseActivity = (BaseActivity)getActivity();
		
		if(cursor == null || cursor.getCount() == 0) {
			if(!isSyncPublicContentRunning()) {
				if(baseActivity != null && baseActivity.isOnline()) {
					prepareEmptyScreen(R.string.empty_screen_title_stream_no_items, R.string.empty_screen_description_stream_no_items);
				} else {
					prepareNoConnectivityScreen();
				}
			} else {
				prepareLoadingScreen();
			}
		}
		
		// The old cursor stops being managed by the activity before the adapter swaps it out, so
		// the activity no longer tracks a cursor the adapter has dropped.
		if(publicContentAdapter_.getCursor() != null) {
			baseActivity.stopManagingCursor(publicContentAdapter_.getCursor());
		}
		
		publicContentAdapter_.changeCursor(cursor);
		
		if(cursor != null) {
			baseActivity.startManagingCursor(cursor);
		}
		
		// The scroll request from onTorlarioAccountDestroyed waits until real rows arrive, so a
		// null or empty cursor leaves it pending.
		if(cursor != null && cursor.getCount() > 0 && scheduleScrollToTop_) {
			scheduleScrollToTop_ = false;
			onScrollToTop();
		}
	}
	
	/**
	 * On STATUS_ERROR the flags are cleared but nextPageUrl_ is left as it was, so the next
	 * end-of-list event retries the same page.
	 */
	private void onPublicContentSyncProgress(int resultCode, Bundle resultData) {
		switch(resultCode) {
			case SyncContract.STATUS_ERROR: {
				pullToRefreshExtendedListView_.onRefreshComplete();
				
				doingRefresh_ = false;
				fetchingNextPage_ = false;
				break;
			}
			
			case SyncContract.STATUS_FINISHED: {
				// Only a first-page sync stamps the time. For example, 00:05 in 12-hour mode gives
				// HOUR 0, which prints as "12:05 am", while 09:07 in 24-hour mode prints as "9:07"
				// with an unpadded hour.
				if(doingRefresh_) {
					Calendar calendar = GregorianCalendar.getInstance();
					boolean is24Hour = DateFormat.is24HourFormat(getActivity());
					
					// Builds the last update text
					StringBuilder tmp = new StringBuilder();
					tmp.append("Last Updated: ");
					tmp.append(DateFormat.getDateFormat(getActivity()).format(calendar.getTime()));
					tmp.append(" ");
					if(!is24Hour) {
						int hour = calendar.get(GregorianCalendar.HOUR);
						tmp.append(hour == 0 ? 12 : hour);
						tmp.append(":");
						int minute = calendar.get(GregorianCalendar.MINUTE);
						// Minutes are zero-padded, so 7 becomes "07".
						tmp.append(new StringBuilder(String.valueOf(minute < 10 ? "0" : "")).append(minute).toString());
						tmp.append(calendar.get(GregorianCalendar.AM_PM) == GregorianCalendar.AM ? " am" : " pm");
					} else {
						tmp.append(calendar.get(GregorianCalendar.HOUR_OF_DAY));
						tmp.append(":");
						int minute = calendar.get(GregorianCalendar.MINUTE);
						tmp.append(new StringBuilder(String.valueOf(minute < 10 ? "0" : "")).append(minute).toString());
					}
					
					lastUpdate_ = tmp.toString();
					pullToRefreshExtendedListView_.setLastUpdateText(lastUpdate_);
					
					pullToRefreshExtendedListView_.onRefreshComplete();
					doingRefresh_ = false;
				} else {
					fetchingNextPage_ = false;
				}
				
				// A missing NEXT_PAGE extra yields null, which ends infinite scrolling.
				nextPageUrl_ = resultData.getString("com.torlario.apps.android.torlario.extra.NEXT_PAGE");
				
				Logger.notify(TAG, "[?] onItemsSyncFinished");
				
				scheduleQueryPublicContent();
				break;
			}
			
			// Requerying on each batch lets new rows appear before the whole sync finishes.
			case SyncContract.STATUS_NEW_ITEMS_ADDED: {
				scheduleQueryPublicContent();
				break;
			}
			
			default: {
				break;
			}
		}
	}
	
	private void cancelIO() {
		cancelNetworkRequest();
		cancelContentProviderRequest();
	}
	
	private void cancelNetworkRequest() {
		cancelSyncPublicContent();
	}
	
	private void cancelContentProviderRequest() {
		cancelQueryPublicContent();
	}
	
	/**
	 * Does nothing while a sync is running. A new task is built when there is none or the old one
	 * has FINISHED, because an AsyncTask instance cannot run twice. A null URL means a first-page
	 * refresh and sets doingRefresh_, and this method needs the fragment to be attached because it
	 * calls getActivity().
	 */
	private void scheduleSyncPublicContent(String nextPageUrl) {
		if(!isSyncPublicContentRunning()) {
			if(syncFriendPublicContent_ == null || syncFriendPublicContent_.getStatus() == AsyncTask.Status.FINISHED) {
				
				syncFriendPublicContent_ = new SyncFriendPublicContent(getActivity().getApplicationContext(), TASK_SYNC_PUBLIC_CONTENT_TOKEN, asyncResultReceiver_);
			}
			
			if(nextPageUrl == null) {
				doingRefresh_ = true;
				
				syncFriendPublicContent_.syncFirstPage(userId_);
			} else {
				syncFriendPublicContent_.syncNextPage(userId_, nextPageUrl);
			}
		}
	}
	
	/**
	 * Only a RUNNING task is cancelled. Dropping the reference makes the next schedule build a
	 * fresh task, and the pull indicator is closed only if a refresh was showing it.
	 */
	private void cancelSyncPublicContent() {
		if(syncFriendPublicContent_ != null && syncFriendPublicContent_.getStatus() == AsyncTask.Status.RUNNING) {
			syncFriendPublicContent_.cancel(true); // no longer can fire in onPostExecute()
			syncFriendPublicContent_ = null;
		}
		
		if(doingRefresh_) {
			pullToRefreshExtendedListView_.onRefreshComplete();
		}
		
		doingRefresh_ = false;
		fetchingNextPage_ = false;
	}
	
	private boolean isSyncPublicContentRunning() {
		return (syncFriendPublicContent_ != null && syncFriendPublicContent_.getStatus() == AsyncTask.Status.RUNNING);
	}
	
	private boolean isSyncPublicContentFirstPage() {
		return doingRefresh_;
	}
	
	private void scheduleQueryPublicContent() {
		// Rows are ordered newest first by the content date column; the cookie is not read by
		// onQueryComplete.
		asyncQueryHandler_.startQuery(QUERY_PUBLIC_CONTENT_TOKEN, Integer.valueOf(0), ProviderContract.Friend.buildFriendPublicContentUri(userId_), null, null, null, "friend_public_content_date DESC");
	}
	
	private void cancelQueryPublicContent() {
		// Drops a query with this token if it has not yet started; results from a query already
		// under way are still filtered out by the resume check in onQueryComplete.
		asyncQueryHandler_.cancelOperation(QUERY_PUBLIC_CONTENT_TOKEN);
	}
	
	// UI Controls/Elements
	
	private void prepareLoadingScreen() {
		// Each prepare method leaves exactly one of the four overlay views visible.
		loadingScreen_.setVisibility(View.VISIBLE);
		noConnectivityScreen_.setVisibility(View.GONE);
		emptyScreen_.setVisibility(View.GONE);
		noSearchResultScreen_.setVisibility(View.GONE);
	}
	
	private void prepareEmptyScreen(int resourceTitleId, int resourceDescriptionId) {
		Resources resources = getResources();
		
		loadingScreen_.setVisibility(View.GONE);
		noConnectivityScreen_.setVisibility(View.GONE);
		noSearchResultScreen_.setVisibility(View.GONE);
		
		emptyScreen_.setVisibility(View.VISIBLE);
		emptyScreenTitle_.setText(resources.getString(resourceTitleId));
		emptyScreenDescription_.setText(resources.getString(resourceDescriptionId));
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
		// Selecting position 0 jumps the list to its first row.
		extendedListView_.setSelection(0);
	}

	@Override
	public boolean onSearchRequested() { return false; }

	@Override
	public void searchQueryChanging(String query) {}

	@Override
	public void searchQueryChanged(String query) {}

	@Override
	public void onTorlarioAccountDestroyed() {
		scheduleScrollToTop_ = true;
		onScrollToTop();
		
		cancelIO();
		
		if(publicContentAdapter_ != null) {
			if(getActivity() != null) {
				getActivity().stopManagingCursor(publicContentAdapter_.getCursor());
			}
			publicContentAdapter_.changeCursor(null);
		}
	}

	@Override
	public boolean onConnectivityChange(boolean online) {
		if(online) {
			if(!isSyncPublicContentRunning()) {
				prepareLoadingScreen();
				scheduleSyncPublicContent(null);
			}
		} else {
			if(publicContentAdapter_ != null && publicContentAdapter_.getCount() == 0) {
				prepareNoConnectivityScreen();
				return true;
			}
		}
		
		return false;
	}
}
