/*
 * Shows a pull-to-refresh list of shared items that are not in the stack, read from the local
 * content provider that two background sync tasks fill. On resume it starts a connections sync and
 * an items query. When the connections sync ends, a connections query runs, and a non-empty result
 * starts a first-page items sync. Items sync progress re-queries the list and records the
 * next-page URL that infinite scrolling uses. Query results and sync progress arrive by token
 * through the detachable query handler and result receiver, and are dropped while the fragment is
 * not resumed. Loading, empty and no-connectivity overlays are switched according to row counts,
 * running syncs and connectivity.
 */
package com.torlario.apps.android.torlario.ui.phone;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;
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
import com.torlario.apps.android.torlario.adapter.ItemsAdapter;
import com.torlario.apps.android.torlario.api.ItemsRequestArgument;
import com.torlario.apps.android.torlario.provider.ProviderContract;
import com.torlario.apps.android.torlario.sync.SyncReceiver;
import com.torlario.apps.android.torlario.sync.executors.SyncConnections;
import com.torlario.apps.android.torlario.sync.executors.SyncContract;
import com.torlario.apps.android.torlario.sync.executors.SyncItems;
import com.torlario.apps.android.torlario.ui.BaseActivity;
import com.torlario.apps.android.torlario.ui.BaseFragment;
import com.torlario.apps.android.torlario.ui.FullscreenActivity;
import com.torlario.apps.android.torlario.ui.OpenLinkActivity;
import com.torlario.apps.android.torlario.ui.widget.ExtendedListView;
import com.torlario.apps.android.torlario.ui.widget.ExtendedListViewBaseAdapter;
import com.torlario.apps.android.torlario.ui.widget.PullToRefreshExtendedListView;
import com.torlario.apps.android.torlario.utils.DetachableAsyncQueryHandler;
import com.torlario.apps.android.torlario.utils.Logger;

import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class UserPublicItemsFragment extends ListFragment implements BaseFragment,
		DetachableAsyncQueryHandler.AsyncQueryListener, SyncReceiver.AsyncResultReceiver,
		PullToRefreshBase.OnRefreshListener, ItemsAdapter.InfiniteScrollListener {

	private static final String TAG = UserPublicItemsFragment.class.getSimpleName();

	/**
	 * Query tokens route results in onQueryComplete and let pending queries be cancelled.
	 */
	private static final int QUERY_CONNECTIONS_TOKEN = 0x00;
	private static final int QUERY_ITEMS_TOKEN = 0x01;

	/**
	 * Sync tokens travel in the progress bundle's TOKEN extra and are read in onProgress. Their
	 * values overlap the query tokens, but the two kinds reach different callbacks, so they cannot
	 * clash.
	 */
	private static final int SYNC_CONNECTIONS_TOKEN = 0x01;
	private static final int SYNC_ITEMS_TOKEN = 0x02;

	private PullToRefreshExtendedListView pullToRefreshExtendedListView_;

	private ExtendedListView extendedListView_;

	private ExtendedListViewBaseAdapter extendedListViewAdapter_;

	private ItemsAdapter publicItemsAdapter_ = null;

	private DetachableAsyncQueryHandler asyncQueryHandler_;

	private SyncReceiver.DetachableAsyncResultReceiver asyncResultReceiver_;

	private View emptyScreen_ = null;

	private TextView emptyScreenTitle_ = null;

	private TextView emptyScreenDescription_ = null;

	private View noConnectivityScreen_ = null;

	private View loadingScreen_ = null;

	private View noSearchResultScreen_ = null;

	private SyncConnections syncConnections_ = null;

	private SyncItems syncItems_ = null;

	private boolean hasConnections_ = false;

	/**
	 * True while a first-page items sync (null URL) is under way. It is cleared on finish, on
	 * error and by cancelSyncItems, and it also answers isSyncItemsFirstPage.
	 */
	private boolean doingRefresh_ = false;

	/**
	 * True while a next-page items sync is under way. It stops onEndReached from starting a second
	 * fetch.
	 */
	private boolean fetchingNextPage_ = false;

	/**
	 * Set from the last finished items sync, and not cleared on error. Null means no further page,
	 * so hasMoreItems returns false and onEndReached does nothing.
	 */
	private String nextPageUrl_ = null;

	/**
	 * Built when a first-page sync finishes and reapplied to the refresh header on every resume.
	 */
	private String lastUpdate_ = null;

	private boolean scheduleScrollToTop_ = false;

	/**
	 * Registered in onResume for the hidden-content and collection URIs, including descendants. It
	 * re-queries only when no items sync is running, since a running sync re-queries through its
	 * own progress. It also requires the list to already hold rows.
	 */
	private ContentObserver ContentChangeListener_ = new ContentObserver(new Handler()) {

		@Override
		public void onChange(boolean selfChange) {
			if (!isSyncItemsRunning() && publicItemsAdapter_ != null && publicItemsAdapter_.getCount() > 0) {
				scheduleQueryItems();
			}
		}
	};

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Activity activity = getActivity();

		// The query handler and result receiver are created once per fragment and outlive its
		// views. Callbacks reach this fragment through them.
		asyncQueryHandler_ = new DetachableAsyncQueryHandler(activity.getContentResolver(), this);
		asyncResultReceiver_ = new SyncReceiver.DetachableAsyncResultReceiver();
		asyncResultReceiver_.setReceiver(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The adapter exists only after onCreateView, so it may still be null here.
		if (publicItemsAdapter_ != null) {
			publicItemsAdapter_.cleanup();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.stream_pager_list, container, false);

		pullToRefreshExtendedListView_ = (PullToRefreshExtendedListView) view.findViewById(R.id.pulltorefresh_view);
		extendedListView_ = pullToRefreshExtendedListView_.getRefreshableView();

		this.emptyScreen_ = view.findViewById(R.id.empty_screen);
		// Tapping the empty screen retries from the connections sync, unless an items sync is
		// running.
		this.emptyScreen_.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isSyncItemsRunning()) {
					prepareLoadingScreen();
					scheduleSyncConnections();
				}
			}
		});

		this.emptyScreenTitle_ = (TextView) view.findViewById(R.id.empty_screen_title);
		this.emptyScreenDescription_ = (TextView) view.findViewById(R.id.empty_screen_description);
		this.noConnectivityScreen_ = view.findViewById(R.id.no_connectivity_screen);
		this.loadingScreen_ = view.findViewById(R.id.loading_screen);
		this.noSearchResultScreen_ = view.findViewById(R.id.no_search_result_screen);

		// Keeps the list scrollable while a refresh runs.
		pullToRefreshExtendedListView_.setDisableScrollingWhileRefreshing(false);
		pullToRefreshExtendedListView_.setOnRefreshListener(this);

		extendedListView_.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		extendedListView_.setCacheColorHint(0);
		
		publicItemsAdapter_ = new ItemsAdapter(getActivity(), this.extendedListView_, R.layout.loading_item);
		// The adapter asks this fragment through hasMoreItems and onEndReached whether to load
		// more rows.
		publicItemsAdapter_.setInfiniteScrollListener(this);
		publicItemsAdapter_.setCollectionButtonVisible(false);		

		extendedListViewAdapter_ = new ExtendedListViewBaseAdapter(publicItemsAdapter_);
		extendedListView_.setSectionHeader(inflater.inflate(R.layout.stream_pager_list_section_header,
				extendedListView_, false), 229);
		extendedListView_.setExtendedAdapter(extendedListViewAdapter_);

		return view;
	}

	@Override
	public void onPause() {
		super.onPause();

		// Unregistering the observer and cancelling syncs and queries keeps work from landing
		// while paused. onResume starts both again.
		getActivity().getContentResolver().unregisterContentObserver(ContentChangeListener_);

		cancelIO();
	}

	@Override
	public void onResume() {
		super.onResume();

		getActivity().getContentResolver().registerContentObserver(
				ProviderContract.ContentHidden.CONTENT_URI, true, ContentChangeListener_);
		getActivity().getContentResolver().registerContentObserver(
				ProviderContract.Collection.CONTENT_URI, true, ContentChangeListener_);

		// The sync fetches from the network, while the query shows rows already stored right away.
		scheduleSyncConnections();
		scheduleQueryItems();

		pullToRefreshExtendedListView_.setLastUpdateText(lastUpdate_);
	}

	@Override
	public void onQueryComplete(int token, Object cookie, Cursor cursor) {
		// Results that arrive after pause or detach are dropped, and their cursor is closed
		// because no adapter takes it over.
		if (getActivity() == null || !isResumed()) {
			Logger.warn(TAG, "onQueryComplete(token=" + token + ", cursor=" + cursor + ")");
			if (cursor != null) {
				cursor.close();
			}
			return;
		}

		switch (token) {
		case QUERY_CONNECTIONS_TOKEN:
			onConnectionsQueryComplete(cursor);
			break;

		case QUERY_ITEMS_TOKEN:
			onItemsQueryComplete(cursor);
			break;

		default:
			Logger.notify(TAG, "onQueryComplete(token=" + token + ", cursor=" + cursor + ")");
			break;
		}
	}

	@Override
	public void onProgress(int resultCode, Bundle resultData) {
		if (getActivity() == null || !isResumed()) {
			Logger.warn(TAG, "onProgress(resultCode=" + resultCode + ", resultData=" + resultData + ")");
			return;
		}

		// The sync task puts its token in the bundle, which tells connection progress apart from
		// item progress.
		final int token = resultData.getInt("com.torlario.apps.android.torlario.extra.TOKEN");

		switch (token) {
		case SYNC_CONNECTIONS_TOKEN:
			onConnectionsSyncProgress(resultCode, resultData);
			break;

		case SYNC_ITEMS_TOKEN:
			onItemsSyncProgress(resultCode, resultData);
			break;

		default:
			Logger.warn(TAG, "onProgress(resultCode=" + resultCode + ", token=" + token + ")");
			break;
		}
	}

	@Override
	public boolean hasMoreItems() {
		return nextPageUrl_ != null;
	}

	@Override
	public void onEndReached() {
		// scheduleSyncItems ignores this call while a next-page fetch is already in flight.
		if (nextPageUrl_ != null) {
			scheduleSyncItems(nextPageUrl_);
		}
	}

	@Override
	public void onRefresh() {
		// A pull gesture restarts the whole chain: the connections sync, then the connections
		// query, then a first-page items sync.
		scheduleSyncConnections();
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		// Rows without a ViewHolder tag are ignored.
		final ItemsAdapter.ViewHolder viewHolder = (ItemsAdapter.ViewHolder) view.getTag();
		if (viewHolder != null) {
			if (viewHolder.kind.equals("image")) {
				final Intent intent = new Intent(getActivity(), FullscreenActivity.class);
				intent.putExtra("com.torlario.apps.android.torlario.extra.ITEM_ID", viewHolder.baseID);
				startActivity(intent);
			} else if (viewHolder.kind.equals("link")) {
				final Intent intent = new Intent(getActivity(), OpenLinkActivity.class);
				intent.putExtra("com.torlario.apps.android.torlario.extra.ITEM_REF", viewHolder.ref);
				startActivity(intent);
			} else {
				// Other kinds parse the row's URL as an intent URI. The code adds the browsable
				// category and clears component and selector, so the system picks the handler, and
				// starts it in a new task. Parse errors, a missing handler and security exceptions
				// are all silently ignored.
				Intent intent;
				try {
					intent = Intent.parseUri(viewHolder.url, 0);
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.setComponent(null);
					intent.setSelector(null);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				} catch (URISyntaxException e) {
					return;
				}

				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					return;
				} catch (SecurityException e) {
					return;
				}
			}
		}
	}

	private void onConnectionsQueryComplete(Cursor cursor) {
		Logger.notify(TAG, "connections queryComplete: count=" + (cursor == null ? -1 : cursor.getCount()));

		// With no connections, a running connections sync keeps the loading screen up. Otherwise
		// the "no connections" empty screen shows and the refresh indicator stops.
		if (cursor == null || cursor.getCount() == 0) {
			hasConnections_ = false;
			if (!isSyncConnectionsRunning()) {
				prepareEmptyScreen(R.string.empty_screen_title_stream_no_connections,
						R.string.empty_screen_description_stream_no_connections);
				pullToRefreshExtendedListView_.onRefreshComplete();
			} else {
				prepareLoadingScreen();
			}
		} else {
			hasConnections_ = true;
		}

		if (cursor != null) {
			// Items are synced only once connections exist and their sync is done. The null URL
			// requests the first page.
			if (cursor.getCount() > 0 && !isSyncConnectionsRunning()) {
				scheduleSyncItems(null);
			}

			cursor.close();
		}
	}

	private void onItemsQueryComplete(Cursor cursor) {
		final BaseActivity baseActivity = (BaseActivity) getActivity();

		// An empty result shows loading while either sync runs. Otherwise it shows the empty
		// screen when online, or the no-connectivity screen when offline.
		if (cursor == null || cursor.getCount() == 0) {
			if (!isSyncItemsRunning() && !isSyncConnectionsRunning()) {
				if (baseActivity != null && baseActivity.isOnline()) {
					prepareEmptyScreen(R.string.empty_screen_title_stream_no_items,
							R.string.empty_screen_description_stream_no_items);
				} else {
					prepareNoConnectivityScreen();
				}
			} else {
				prepareLoadingScreen();
			}
		}

		// The activity stops managing the old cursor before the swap and starts managing the new
		// one. Only the cursor the adapter holds stays tied to the activity lifecycle.
		if (publicItemsAdapter_.getCursor() != null) {
			baseActivity.stopManagingCursor(publicItemsAdapter_.getCursor());
		}
		publicItemsAdapter_.changeCursor(cursor);
		if (cursor != null) {
			baseActivity.startManagingCursor(cursor);
		}

		// The flag set by onTorlarioAccountDestroyed is consumed only once a non-empty result is
		// shown, so the scroll applies to the new data.
		if (cursor != null && cursor.getCount() > 0 && scheduleScrollToTop_) {
			scheduleScrollToTop_ = false;
			onScrollToTop();
		}
	}

	private void onConnectionsSyncProgress(int resultCode, Bundle resultData) {
		switch (resultCode) {
		// Both error and finish re-query connections. That query then decides whether to start the
		// items sync or show the empty screen.
		case SyncContract.STATUS_ERROR:
			scheduleQueryConnections();
			break;

		case SyncContract.STATUS_FINISHED:
			scheduleQueryConnections();
			break;

		default:
			break;
		}
	}

	private void onItemsSyncProgress(int resultCode, Bundle resultData) {
		switch (resultCode) {
		// On error, both flags are cleared and the indicator stops, so the next scroll or pull can
		// start again. The re-query shows whatever rows are stored.
		case SyncContract.STATUS_ERROR:
			pullToRefreshExtendedListView_.onRefreshComplete();
			doingRefresh_ = false;
			fetchingNextPage_ = false;
			scheduleQueryItems();
			break;

		case SyncContract.STATUS_FINISHED:
			// Only a first-page sync stamps the update time. On a 12-hour clock, HOUR is 0 at noon
			// and midnight and is shown as 12, so 0:05 pm reads "12:05 pm". On a 24-hour clock,
			// HOUR_OF_DAY 14 and minute 7 give "14:07". Minutes are zero-padded, hours are not.
			if (doingRefresh_) {
				final Calendar calendar = GregorianCalendar.getInstance();
				final boolean is24Hour = DateFormat.is24HourFormat(getActivity());

				final StringBuilder tmp = new StringBuilder();
				tmp.append("Last Updated: ");
				tmp.append(DateFormat.getDateFormat(getActivity()).format(calendar.getTime()));
				tmp.append(" ");

				if (!is24Hour) {
					final int hour = calendar.get(Calendar.HOUR);
					tmp.append(hour == 0 ? 12 : hour);
					tmp.append(":");
					final int minute = calendar.get(Calendar.MINUTE);
					tmp.append((minute < 10 ? "0" : "") + minute);
					tmp.append(calendar.get(Calendar.AM_PM) == Calendar.AM ? " am" : " pm");
				} else {
					tmp.append(calendar.get(Calendar.HOUR_OF_DAY));
					tmp.append(":");
					final int minute = calendar.get(Calendar.MINUTE);
					tmp.append((minute < 10 ? "0" : "") + minute);
				}
				lastUpdate_ = tmp.toString();
				pullToRefreshExtendedListView_.setLastUpdateText(lastUpdate_);
				pullToRefreshExtendedListView_.onRefreshComplete();
				doingRefresh_ = false;
			} else {
				fetchingNextPage_ = false;
			}

			// Both first-page and next-page finishes overwrite the URL. A missing extra yields
			// null, which ends infinite scrolling.
			nextPageUrl_ = resultData.getString("com.torlario.apps.android.torlario.extra.ALL_ITEMS.NEXT_PAGE");
			Logger.notify(TAG, "[?] onItemsSyncFinished");
			scheduleQueryItems();
			break;

		// Re-querying on intermediate progress shows new rows while the sync is still running.
		case SyncContract.STATUS_NEW_ITEMS_ADDED:
			scheduleQueryItems();
			break;

		default:
			break;
		}
	}

	private void cancelIO() {
		cancelNetworkRequest();
		cancelContentProviderRequest();
	}

	private void cancelNetworkRequest() {
		cancelSyncConnections();
		cancelSyncItems();
	}

	private void cancelContentProviderRequest() {
		cancelQueryConnections();
		cancelQueryItems();
	}

	private void scheduleSyncConnections() {
		// Only one connections sync runs at a time.
		if (isSyncConnectionsRunning()) {
			return;
		}

		// A running first-page items sync is left alone and the connections sync is skipped. A
		// running next-page sync is cancelled and the indicator stopped so the connections sync
		// can proceed.
		if (isSyncItemsRunning()) {
			if (isSyncItemsFirstPage()) {
				return;
			}

			cancelSyncItems();
			pullToRefreshExtendedListView_.onRefreshComplete();
		}

		// An AsyncTask runs only once, so a new one is built when the old one has finished or was
		// cleared by a cancel.
		if (syncConnections_ == null || syncConnections_.getStatus() == AsyncTask.Status.FINISHED) {
			syncConnections_ = new SyncConnections(getActivity(), SYNC_CONNECTIONS_TOKEN, asyncResultReceiver_);
		}
		syncConnections_.execute();
	}

	private void cancelSyncConnections() {
		// Only a running task is cancelled and dropped, and a pending one is left as it is.
		if (syncConnections_ != null && syncConnections_.getStatus() == AsyncTask.Status.RUNNING) {
			syncConnections_.cancel(true);
			syncConnections_ = null;
		}
	}

	private boolean isSyncConnectionsRunning() {
		return (syncConnections_ != null && syncConnections_.getStatus() == AsyncTask.Status.RUNNING);
	}

	private void scheduleSyncItems(String nextPageUrl) {
		Logger.notify(TAG, "[>] scheduleSyncItems");
		// Next-page path. It is ignored if a next-page fetch is running. Otherwise any sync in
		// flight, including a first-page refresh, is cancelled before fetchingNextPage_ is set.
		// For example, reaching the list end during a refresh cancels the refresh and fetches the
		// next page.
		if (nextPageUrl != null) {
			if (fetchingNextPage_) {
				return;
			} else {
				cancelSyncItems();
				pullToRefreshExtendedListView_.onRefreshComplete();
				fetchingNextPage_ = true;
			}
		} else {
			// First-page path. It is ignored while a refresh runs, and otherwise it cancels any
			// next-page fetch first.
			if (doingRefresh_) {
				return;
			} else {
				cancelSyncItems();
				doingRefresh_ = true;
			}
		}

		final ItemsRequestArgument requestArguments = new ItemsRequestArgument(getActivity());

		requestArguments.setUrlRequest(nextPageUrl);

		// The task is reused unless it has finished, since a finished AsyncTask cannot run again.
		if (syncItems_ == null || syncItems_.getStatus() == AsyncTask.Status.FINISHED) {
			syncItems_ = new SyncItems(getActivity(), SYNC_ITEMS_TOKEN, asyncResultReceiver_);
		}
		syncItems_.sync(requestArguments);
	}

	private void cancelSyncItems() {
		if (syncItems_ != null && syncItems_.getStatus() == AsyncTask.Status.RUNNING) {
			syncItems_.cancel(true);
			syncItems_ = null;
		}
		// Both flags are reset even when nothing was running, and the refresh indicator stops if a
		// refresh was flagged.
		if (doingRefresh_) {
			pullToRefreshExtendedListView_.onRefreshComplete();
		}
		doingRefresh_ = false;
		fetchingNextPage_ = false;
	}

	private boolean isSyncItemsRunning() {
		return (syncItems_ != null && syncItems_.getStatus() == AsyncTask.Status.RUNNING);
	}

	private boolean isSyncItemsFirstPage() {
		return doingRefresh_;
	}

	private void scheduleQueryConnections() {
		// Queries every connection row. The result only feeds onConnectionsQueryComplete's count
		// check.
		asyncQueryHandler_.startQuery(QUERY_CONNECTIONS_TOKEN, Integer.valueOf(0), ProviderContract.Connection.CONTENT_URI, null, null,
				null, null);
	}

	private void cancelQueryConnections() {
		asyncQueryHandler_.cancelOperation(QUERY_CONNECTIONS_TOKEN);
	}

	// Shared items that are not in the stack, newest first
	private void scheduleQueryItems() {
		final StringBuilder tmp = new StringBuilder();
		// The flag columns are compared as the strings '0' and '1'.
		tmp.append("content_in_stack");
		tmp.append(" = '0' AND ");
		tmp.append("content_shared");
		tmp.append(" = '1'");

		asyncQueryHandler_.startQuery(QUERY_ITEMS_TOKEN, Integer.valueOf(0), ProviderContract.AllItems.CONTENT_URI, null, tmp.toString(),
				null, "content_date DESC");
	}

	private void cancelQueryItems() {
		asyncQueryHandler_.cancelOperation(QUERY_ITEMS_TOKEN);
	}

	private void prepareLoadingScreen() {
		// Each prepare method makes one of the four overlays visible and hides the other three.
		loadingScreen_.setVisibility(View.VISIBLE);
		noConnectivityScreen_.setVisibility(View.GONE);
		emptyScreen_.setVisibility(View.GONE);
		noSearchResultScreen_.setVisibility(View.GONE);
	}

	private void prepareEmptyScreen(int resourceTitleId, int resourceDescriptionId) {
		final Resources resources = getResources();
		loadingScreen_.setVisibility(View.GONE);
		noConnectivityScreen_.setVisibility(View.GONE);
		noSearchResultScreen_.setVisibility(View.GONE);
		emptyScreen_.setVisibility(View.VISIBLE);
		// Title and description come from the given string resources.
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
		this.extendedListView_.setSelection(0);
	}

	@Override
	public boolean onSearchRequested() {
		return false;
	}

	@Override
	public void searchQueryChanging(String query) {
	}

	@Override
	public void searchQueryChanged(String query) {
	}

	@Override
	public void onTorlarioAccountDestroyed() {
		scheduleScrollToTop_ = true;
		onScrollToTop();

		cancelIO();

		if (publicItemsAdapter_ != null) {
			if (getActivity() != null) {
				getActivity().stopManagingCursor(publicItemsAdapter_.getCursor());
			}
			publicItemsAdapter_.changeCursor(null);
		}
	}

	@Override
	public boolean onConnectivityChange(boolean isConnected) {
		// On reconnect, data reloads through the connections sync unless an items sync is already
		// running.
		if (isConnected) {
			if (!isSyncItemsRunning()) {
				// refresh
				Logger.error("StreamFragment", "onConnectivityChange");
				prepareLoadingScreen();
				scheduleSyncConnections();
			}
		} else {
			// Returns true only when it switched to the no-connectivity screen because the list is
			// empty. A list with rows is kept on screen.
			if (publicItemsAdapter_ != null && publicItemsAdapter_.getCount() == 0) {
				prepareNoConnectivityScreen();
				return true;
			}
		}
		return false;
	}
}
