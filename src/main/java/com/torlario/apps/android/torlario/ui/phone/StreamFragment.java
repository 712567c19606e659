/*
 * Shows a pull-to-refresh list of stream items read from the content provider, and refreshes it
 * from the network on demand. A refresh runs in a fixed order: a connections sync task, then a
 * query of stored connections, then an items sync, then a query of stored items whose cursor is
 * swapped into the adapter. Sync tasks report back through a result receiver tagged with a token.
 * Provider queries go through a detachable async query handler, also keyed by token. Search mode
 * follows the same pattern with its own task, paging URL and query. The flags doingRefresh_,
 * fetchingNextPage_, isSearchMode_ and the next-page URLs are shared by all these callbacks and
 * decide which request may start, and one of four overlay screens is shown depending on the
 * result.
 */
package com.torlario.apps.android.torlario.ui.phone;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.torlario.apps.android.torlario.R;
import com.torlario.apps.android.torlario.adapter.ItemsAdapter;
import com.torlario.apps.android.torlario.api.ItemsRequestArgument;
import com.torlario.apps.android.torlario.provider.ProviderContract;
import com.torlario.apps.android.torlario.sync.SyncReceiver;
import com.torlario.apps.android.torlario.sync.SyncService;
import com.torlario.apps.android.torlario.sync.executors.SyncConnections;
import com.torlario.apps.android.torlario.sync.executors.SyncContract;
import com.torlario.apps.android.torlario.sync.executors.SyncHidden;
import com.torlario.apps.android.torlario.sync.executors.SyncItems;
import com.torlario.apps.android.torlario.sync.executors.SyncSearchItems;
import com.torlario.apps.android.torlario.sync.workers.TaskHideItem;
import com.torlario.apps.android.torlario.ui.BaseActivity;
import com.torlario.apps.android.torlario.ui.BaseFragment;
import com.torlario.apps.android.torlario.ui.CollectionSelectionActivity;
import com.torlario.apps.android.torlario.ui.FullscreenActivity;
import com.torlario.apps.android.torlario.ui.OpenLinkActivity;
import com.torlario.apps.android.torlario.ui.core.CoreActivity;
import com.torlario.apps.android.torlario.ui.dialog.MessageDialog;
import com.torlario.apps.android.torlario.ui.widget.ExtendedListView;
import com.torlario.apps.android.torlario.ui.widget.ExtendedListViewBaseAdapter;
import com.torlario.apps.android.torlario.ui.widget.PullToRefreshExtendedListView;
import com.torlario.apps.android.torlario.utils.Analytics;
import com.torlario.apps.android.torlario.utils.DetachableAsyncQueryHandler;
import com.torlario.apps.android.torlario.utils.Logger;

import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * The fragment is itself the listener for query completion, sync progress, pull-to-refresh,
 * end-of-list paging and the share/hide dialogs. Each async callback first checks that the
 * fragment is attached and resumed, because results can arrive after it has been paused.
 */
public class StreamFragment extends ListFragment implements BaseFragment, DetachableAsyncQueryHandler.AsyncQueryListener,
		SyncReceiver.AsyncResultReceiver, PullToRefreshBase.OnRefreshListener, ItemsAdapter.InfiniteScrollListener,
		ChoiceDialogShareHide.ActionShareHideHandler, ChoiceDialogSharing.ActionSharingHandler {

	private static final String TAG = StreamFragment.class.getSimpleName();

	/**
	 * Filter values index FilterToUri directly, so they must stay 0 to 3 in the same order as that
	 * array; for example FILTER_LIKED (2) selects VerbLike.CONTENT_URI.
	 */
	public static final int FILTER_NOTHING = 0;
	public static final int FILTER_ADDED = 1;
	public static final int FILTER_LIKED = 2;
	public static final int FILTER_SHARED = 3;

	/** intent request code */
	private static final int SELECT_COLLECTION_INTENT_TOKEN = 0;
	private static final int DISPLAY_IMAGE_INTENT_TOKEN = 1;
	private static final int DISPLAY_STACK_INTENT_TOKEN = 2;
	private static final int DISPLAY_WEBPAGE_INTENT_TOKEN = 3;
	private static final int DISPLAY_URI_INTENT_TOKEN = 4;
	private static final int SHARE_INTENT_TOKEN = 5;
	/**
	 * MIN and MAX bound the range tested in startActivityForResult and onActivityResult, so any
	 * new request code has to lie between them or child-activity tracking will ignore it.
	 */
	private static final int MIN_INTENT_TOKEN = SELECT_COLLECTION_INTENT_TOKEN; // always put the small as possible
	private static final int MAX_INTENT_TOKEN = SHARE_INTENT_TOKEN; // always put the highest as possible

	/** Async Query request code */
	private static final int QUERY_CONNECTIONS_TOKEN = 0;
	/**
	 * Query tokens are dispatched in onQueryComplete, while the sync tokens below are read from
	 * the result bundle's TOKEN extra in onProgress; the two sets use different values.
	 */
	private static final int QUERY_ITEMS_TOKEN = 1;
	private static final int QUERY_SEARCH_RESULT_TOKEN = 2;

	/** Async Service request code */
	private static final int SYNC_CONNECTIONS_TOKEN = 3;
	private static final int SYNC_ITEMS_TOKEN = 4;
	private static final int SYNC_SEARCH_TOKEN = 5;
	/**
	 * Hide-task results come through asyncItemTaskResultReceiver_, not through onProgress.
	 */
	private static final int TASK_TOKEN_HIDE_ITEM = 6;

	private DetachableAsyncQueryHandler asyncQueryHandler_;
	/**
	 * Delivers connections, items and search sync results to this fragment's onProgress.
	 */
	private SyncReceiver.DetachableAsyncResultReceiver asyncResultReceiver_;
	/**
	 * Separate receiver whose only handled token is TASK_TOKEN_HIDE_ITEM.
	 */
	private SyncReceiver.DetachableAsyncResultReceiver asyncItemTaskResultReceiver_;

	private ItemsAdapter itemsAdapter_ = null;

	private View emptyScreen_ = null;
	private TextView emptyScreenTitle_ = null;
	private TextView emptyScreenDescription_ = null;
	private View noConnectivityScreen_ = null;
	private View loadingScreen_ = null;
	private View noSearchResultScreen_ = null;

	private PullToRefreshExtendedListView pullToRefreshExtendedListView_;
	private ExtendedListView extendedListView_;
	private ExtendedListViewBaseAdapter extendedListViewAdapter_;

	private SyncConnections syncConnections_ = null;
	private SyncItems syncItems_ = null;
	private SyncHidden syncHidden_ = null;

	/**
	 * Set by onConnectionsQueryComplete; onResume forces a connections sync when this is false,
	 * even after returning from a child activity.
	 */
	private boolean hasConnections_ = false;

	/**
	 * True while a first-page (full refresh) items sync is in flight; scheduleSyncConnections
	 * reads it to avoid interrupting that refresh.
	 */
	private boolean doingRefresh_ = false;
	/**
	 * True while a next-page items sync is in flight, so further end-of-list events don't stack
	 * extra requests.
	 */
	private boolean fetchingNextPage_ = false;
	/**
	 * Next-page URL from the last finished items sync; null means hasMoreItems reports false and
	 * onEndReached does nothing.
	 */
	private String nextPageUrl_ = null;
	/**
	 * Formatted "Last Updated" text, kept so onResume can put it back on a recreated refresh view.
	 */
	private String lastUpdate_ = null;

	/** our filters */
	private static final Uri[] FilterToUri = {
		ProviderContract.AllItems.CONTENT_URI,
		ProviderContract.VerbPost.CONTENT_URI,
		ProviderContract.VerbLike.CONTENT_URI,
		ProviderContract.VerbShare.CONTENT_URI
	};

	/**
	 * Index into FilterToUri; it picks both the query URI and the verb sent with the items sync.
	 */
	private int filter_ = FILTER_NOTHING;

	/**
	 * Set when a child activity is launched with a tracked request code. onPause copies it into
	 * resumedFromChildActivity_, and onActivityResult clears it again.
	 */
	private boolean startingChildActivity_ = false;
	/**
	 * Lets onResume skip the connections sync after a child activity. For example, opening an
	 * image sets startingChildActivity_ to true, onPause copies true here, and onResume then only
	 * re-queries items if connections exist.
	 */
	private boolean resumedFromChildActivity_ = false;
	/**
	 * Consumed by the next non-empty items or search cursor, which then scrolls the list to the
	 * top.
	 */
	private boolean scheduleScrollToTop_ = false;

	/** search mode */
	private boolean isSearchMode_ = false;
	/**
	 * Search task, recreated once it has finished, because an AsyncTask instance runs only once.
	 */
	private SyncSearchItems searchItems_ = null;
	/**
	 * Paging URL for search results, reset to null whenever a new query starts.
	 */
	private String searchQueryNextPageUrl_ = null;

	/** connection error dialog */
	private ConnectionErrorDialog connectionErrorDialog_ = null;

	/**
	 * The tags are also used in onResume to find these dialogs again and point their action
	 * handler back at this fragment.
	 */
	private static final String DIALOG_FRAGMENT_SHOW_HIDE_TAG = "DIALOG_HIDE_SHARE";
	private static final String DIALOG_FRAGMENT_SHARING_TAG = "DIALOG_SHARING";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Handlers, receivers and workers are created once per fragment instance and outlive view
		// recreation.
		super.onCreate(savedInstanceState);

		Activity context = getActivity();

		// track stream page
		Analytics.getInstance(context).track("/items");

		// init async objects
		asyncQueryHandler_ = new DetachableAsyncQueryHandler(context.getContentResolver(), this);
		asyncResultReceiver_ = new SyncReceiver.DetachableAsyncResultReceiver();
		asyncResultReceiver_.setReceiver(this);

		asyncItemTaskResultReceiver_ = new SyncReceiver.DetachableAsyncResultReceiver();
		asyncItemTaskResultReceiver_.setReceiver(new SyncReceiver.AsyncResultReceiver() {

			@Override
			public void onProgress(int resultCode, Bundle resultData) {
				// A hide result that arrives while paused is dropped, and no toast is shown.
				if (getActivity() == null || !isResumed()) {
					Logger.info(TAG, "no activity found");
					return;
				}

				int token = resultData.getInt("com.torlario.apps.android.torlario.extra.TOKEN");

				switch (token) {
				case TASK_TOKEN_HIDE_ITEM:
					onHideTaskProgress(resultCode, resultData);
					break;
				}
			}
		});

		// init workers
		syncConnections_ = new SyncConnections(context, SYNC_CONNECTIONS_TOKEN, asyncResultReceiver_);
		// Both workers are replaced by fresh instances in the schedule methods once their status
		// is FINISHED.
		syncItems_ = new SyncItems(context, SYNC_ITEMS_TOKEN, asyncResultReceiver_);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The adapter exists only after onCreateView, hence the null check.
		if (itemsAdapter_ != null) {
			itemsAdapter_.cleanup();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.stream_pager_list, container, false);

		pullToRefreshExtendedListView_ = (PullToRefreshExtendedListView) view.findViewById(R.id.pulltorefresh_view);
		extendedListView_ = pullToRefreshExtendedListView_.getRefreshableView();

		emptyScreen_ = view.findViewById(R.id.empty_screen);

		// Tapping the empty screen retries a full refresh, unless an items sync is already
		// running.
		emptyScreen_.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isSyncItemsRunning()) {
					prepareLoadingScreen();
					scheduleSyncConnections();
				}
			}
		});

		emptyScreenTitle_ = (TextView) view.findViewById(R.id.empty_screen_title);
		emptyScreenDescription_ = (TextView) view.findViewById(R.id.empty_screen_description);
		noConnectivityScreen_ = view.findViewById(R.id.no_connectivity_screen);
		loadingScreen_ = view.findViewById(R.id.loading_screen);
		noSearchResultScreen_ = view.findViewById(R.id.no_search_result_screen);

		// Lets the user keep scrolling while a refresh is in progress.
		pullToRefreshExtendedListView_.setDisableScrollingWhileRefreshing(false);
		pullToRefreshExtendedListView_.setOnRefreshListener(this);

		extendedListView_.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		extendedListView_.setCacheColorHint(0);

		// The adapter calls back into hasMoreItems and onEndReached for infinite scrolling.
		itemsAdapter_ = new ItemsAdapter(getActivity(), extendedListView_, R.layout.loading_item);
		itemsAdapter_.setInfiniteScrollListener(this);
		itemsAdapter_.setOnCollectionButtonClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				onCollectionButtonClicked(view);
			}
		});

		// The list is given the wrapper adapter, not itemsAdapter_, which stays the owner of the
		// cursor.
		extendedListViewAdapter_ = new ExtendedListViewBaseAdapter(itemsAdapter_);
		extendedListView_.setSectionHeader(
				inflater.inflate(R.layout.stream_pager_list_section_header, extendedListView_, false),
				229);

		extendedListView_.setExtendedAdapter(extendedListViewAdapter_);

		// Returns false, leaving the long press unconsumed, when the fragment is detached or
		// offline, when the row's tag is not an item ViewHolder, or when the item is a stack.
		// Otherwise it opens the share/hide dialog.
		extendedListView_.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (getActivity() == null) {
					return false;
				}

				BaseActivity baseActivity = (BaseActivity) getActivity();

				if (!baseActivity.isOnline()) {
					return false;
				}

				ItemsAdapter.ViewHolder viewHolder;

				// Rows whose tag is not an ItemsAdapter.ViewHolder are rejected here instead of
				// throwing.
				try {
					viewHolder = (ItemsAdapter.ViewHolder) view.getTag();
				} catch (ClassCastException e) {
					return false;
				}

				if (viewHolder == null) {
					return false;
				}

				if (viewHolder.kind.equals("stack")) {
					return false;
				}

				final Resources resources = baseActivity.getResources();
				final String itemConnectionId = viewHolder.connectionId;
				final String itemServiceSlug = viewHolder.serviceSlug;
				final String itemRef = viewHolder.ref;
				final boolean itemIsShared = viewHolder.isShared;
				// The share text is built from the item's kind and permalink through a formatted
				// string resource.
				final String itemShareUrl = resources.getString(R.string.share_text, viewHolder.kind, viewHolder.permalink);

				final ChoiceDialogShareHide dialogShareHide = new ChoiceDialogShareHide();
				dialogShareHide.setTitle(viewHolder.title);
				dialogShareHide.setItemInformation(itemConnectionId, itemServiceSlug, itemRef, itemShareUrl);
				// Hide is always offered, while share is offered only for items flagged as shared.
				dialogShareHide.showHide();

				if (itemIsShared) {
					dialogShareHide.showShare();
				}

				dialogShareHide.setActionHandler(StreamFragment.this);
				dialogShareHide.show(getFragmentManager(), DIALOG_FRAGMENT_SHOW_HIDE_TAG);

				return true;
			}
		});

		return view;
	}

	@Override
	public void onPause() {
		super.onPause();

		// Copied before cancelling, so onResume can tell a return from a tracked child activity
		// apart from an ordinary resume.
		resumedFromChildActivity_ = startingChildActivity_;

		// Unregistered here and registered again in onResume, so content changes only trigger
		// re-queries while the fragment is resumed.
		getActivity().getContentResolver().unregisterContentObserver(ContentChangeListener_);

		// In-flight results would be dropped anyway by the isResumed checks, so the work is
		// cancelled.
		cancelIO();
	}

	@Override
	public void onResume() {
		super.onResume();

		CoreActivity coreActivity = ((CoreActivity) getActivity());

		coreActivity.getTheActionBar().enableSearch();
		coreActivity.getTheActionBar().hideTitle();
		coreActivity.getTheActionBar().hideSubTitle();
		coreActivity.getTheActionBar().setIconResource(R.drawable.phone_actionbar_logo);
		coreActivity.getTheActionBar().showIcon();

		// Observes hidden content and collections, including descendant URIs, so hiding an item or
		// changing a collection re-queries the visible list.
		getActivity().getContentResolver().registerContentObserver(
			ProviderContract.ContentHidden.CONTENT_URI, true, ContentChangeListener_);

		getActivity().getContentResolver().registerContentObserver(
			ProviderContract.Collection.CONTENT_URI, true, ContentChangeListener_);

		// Outside search mode, stored items are shown at once while the connections sync refreshes
		// them. In search mode only the stored search results are re-queried, with no network
		// call.
		if (!isSearchMode_) {
			if (!resumedFromChildActivity_ || !hasConnections_) {
				scheduleSyncConnections();
			}

			scheduleQueryItems();
		} else {
			scheduleQuerySearchResults();
		}

		pullToRefreshExtendedListView_.setLastUpdateText(lastUpdate_);

		// Dialogs still held by the fragment manager under these tags get their action handler
		// pointed back at this fragment instance.
		Fragment hideDialogFragment = getFragmentManager().findFragmentByTag(DIALOG_FRAGMENT_SHOW_HIDE_TAG);

		if (hideDialogFragment != null && hideDialogFragment instanceof ChoiceDialogShareHide) {
			((ChoiceDialogShareHide) hideDialogFragment).setActionHandler(StreamFragment.this);
		}

		Fragment sharingDialogFragment = getFragmentManager().findFragmentByTag(DIALOG_FRAGMENT_SHARING_TAG);

		if (sharingDialogFragment != null && sharingDialogFragment instanceof ChoiceDialogSharing) {
			((ChoiceDialogSharing) sharingDialogFragment).setActionHandler(this);
		}
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// Only the request codes in the tracked range mark a child activity; other codes pass
		// through unchanged.
		if (requestCode >= MIN_INTENT_TOKEN && requestCode <= MAX_INTENT_TOKEN) {
			Logger.notify(TAG, "[?] startActivityForResult");
			startingChildActivity();
		}

		super.startActivityForResult(intent, requestCode);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode >= MIN_INTENT_TOKEN && requestCode <= MAX_INTENT_TOKEN) {
			Logger.notify(TAG, "[?] onActivityResult");
			resumedFromChildActivity();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Public so that code launching activities without these overrides can still mark a child
	 * activity.
	 */
	public void startingChildActivity() {
		startingChildActivity_ = true;
	}

	/**
	 * This clears startingChildActivity_, not resumedFromChildActivity_, which keeps its value
	 * until the next onPause.
	 */
	public void resumedFromChildActivity() {
		startingChildActivity_ = false;
	}

	@Override
	public void onQueryComplete(int token, Object cookie, Cursor cursor) {
		// When nobody will take the cursor, it is closed here so it is not leaked.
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

		case QUERY_SEARCH_RESULT_TOKEN:
			onSearchResultsQueryComplete(cursor);
			break;

		default:
			Logger.notify(TAG, "onQueryComplete(token=" + token + ", cursor=" + cursor + ")");
		}
	}

	@Override
	public void onProgress(int resultCode, Bundle resultData) {
		// A progress result that arrives while detached or paused is dropped. Work that was
		// cancelled in onPause is restarted by onResume.
		if (getActivity() == null || !isResumed()) {
			Logger.warn(TAG, "onProgress(resultCode=" + resultCode + ", resultData=" + resultData + ")");

			return;
		}

		// The sync tasks put their own token in the result bundle, which routes the result to the
		// right handler.
		int token = resultData.getInt("com.torlario.apps.android.torlario.extra.TOKEN");

		switch (token) {
		case SYNC_CONNECTIONS_TOKEN:
			onConnectionsSyncProgress(resultCode, resultData);
			break;

		case SYNC_ITEMS_TOKEN:
			onItemsSyncProgress(resultCode, resultData);
			break;

		case SYNC_SEARCH_TOKEN:
			onSearchProgress(resultCode, resultData);
			break;

		default:
			Logger.warn(TAG, "onProgress(resultCode=" + resultCode + ", token=" + token + ")");
		}
	}

	/**
	 * Opens the collection picker for the tapped item's button. The collection button's tag must
	 * be the row's ViewHolder, and the call does nothing when offline or detached.
	 */
	private void onCollectionButtonClicked(View view) {
		if (getActivity() == null) {
			return;
		}

		BaseActivity baseActivity = (BaseActivity) getActivity();

		if (!baseActivity.isOnline()) {
			return;
		}

		ItemsAdapter.ViewHolder viewHolder = (ItemsAdapter.ViewHolder) view.getTag();

		if (viewHolder == null) {
			return;
		}

		Intent intent = new Intent(getActivity(), CollectionSelectionActivity.class);
		intent.putExtra("com.torlario.apps.android.torlario.extra.COLLECTION_SELECTION_PARAMETER",
			new CollectionSelectionActivity.CollectionSelectionParameter(viewHolder.collectionId, viewHolder.connectionId, viewHolder.ref, viewHolder.id,
				getListView().getSelectedItemPosition()));

		startActivityForResult(intent, SELECT_COLLECTION_INTENT_TOKEN);
	}

	/**
	 * Changing the filter clears pending IO and restarts from the connections sync. The items sync
	 * that follows reads the new filter_ for both its verb and its query URI.
	 */
	public void setFilter(int filter) {
		filter_ = filter;

		onScrollToTop();
		prepareLoadingScreen();
		cancelIO();
		scheduleSyncConnections();
	}

	/**
	 * Paging availability follows whichever mode is active: the stream's next-page URL or the
	 * search's next-page URL.
	 */
	@Override
	public boolean hasMoreItems() {
		if (!isSearchMode_) {
			return nextPageUrl_ != null;
		} else {
			return searchQueryNextPageUrl_ != null;
		}
	}

	@Override
	public void onEndReached() {
		if (!isSearchMode_) {
			if (nextPageUrl_ != null) {
				scheduleSyncItems(nextPageUrl_);
			}
		} else {
			if (searchQueryNextPageUrl_ != null) {
				// A null query tells scheduleSearch to fetch the next page using
				// searchQueryNextPageUrl_.
				scheduleSearch(null);
			}
		}
	}

	@Override
	public void onRefresh() {
		scheduleSyncConnections();
	}

	/**
	 * Images open fullscreen by base ID, and links open by ref. Any other kind is opened from its
	 * URL parsed as an intent, with errors silently ignored.
	 */
	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		ItemsAdapter.ViewHolder viewHolder = (ItemsAdapter.ViewHolder) view.getTag();

		if (viewHolder == null) {
			// The row has no ViewHolder yet.
			return; // not ready yet
		}

		if (viewHolder.kind.equals("image")) {
			Intent intent = new Intent(getActivity(), FullscreenActivity.class);
			intent.putExtra("com.torlario.apps.android.torlario.extra.ITEM_ID", viewHolder.baseID);

			startActivityForResult(intent, DISPLAY_IMAGE_INTENT_TOKEN);
		} else if (viewHolder.kind.equals("link")) {
			Intent intent = new Intent(getActivity(), OpenLinkActivity.class);
			intent.putExtra("com.torlario.apps.android.torlario.extra.ITEM_REF", viewHolder.ref);

			startActivityForResult(intent, DISPLAY_WEBPAGE_INTENT_TOKEN);
		} else {
			Intent intent;

			try {
				// Adding the BROWSABLE category and clearing the component and selector means the
				// parsed URI cannot name an explicit target; only activities that accept BROWSABLE
				// will resolve it.
				intent = Intent.parseUri(viewHolder.url, 0);
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.setComponent(null);
				intent.setSelector(null);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			} catch (URISyntaxException e) {
				return;
			}

			try {
				startActivityForResult(intent, DISPLAY_URI_INTENT_TOKEN);
			} catch (ActivityNotFoundException exception) {
				// do nothing
			} catch (SecurityException exception) {
				// do nothing
			}
		}
	}

	/**
	 * Decides between the no-connections screen and continuing the refresh. It also gathers
	 * connections whose error column is "notAuthorized": for rows A (notAuthorized), B (no error)
	 * and C (notAuthorized) it builds "A, C" with a count of 2, which makes the error dialog use
	 * its plural message. This method owns the cursor and closes it, because the cursor is never
	 * given to the adapter.
	 */
	private void onConnectionsQueryComplete(Cursor cursor) {
		Logger.notify(TAG,
			"connections queryComplete: count=" + ((cursor == null) ? -1 : cursor.getCount()));

		if (cursor == null || cursor.getCount() == 0) {
			hasConnections_ = false;

			// if we have no results, check early if we have a sync task running
			if (!isSyncConnectionsRunning()) { // we could have been stopped
				prepareEmptyScreen(
					R.string.empty_screen_title_stream_no_connections,
					R.string.empty_screen_description_stream_no_connections
				);
				// The refresh stops here because no items sync will follow to end it.
				pullToRefreshExtendedListView_.onRefreshComplete();
			} else {
				prepareLoadingScreen();
			}
		} else {
			hasConnections_ = true;
		}

		if (cursor != null) {
			// check connection errors
			if (cursor.getCount() > 0 && !isSyncConnectionsRunning()) {
				int indexConnectionName = cursor.getColumnIndex("connection_name");
				int indexConnectionError = cursor.getColumnIndex("connection_error");
				StringBuilder tmp = new StringBuilder();
				int connectionFailureCount = 0;

				if (cursor.moveToFirst()) {
					do {
						String connectionError = cursor.getString(indexConnectionError);

						if (connectionError != null && connectionError.equals("notAuthorized")) {
							String connectionName = cursor.getString(indexConnectionName);

							if (tmp.length() > 0) {
								tmp.append(", ");
							}

							tmp.append(connectionName);

							++connectionFailureCount;
						}
					} while (cursor.moveToNext());
				}

				if (tmp.length() > 0) {
					informConnectionError(tmp.toString(), connectionFailureCount > 1);
				}

				scheduleSyncItems(null);
			}

			cursor.close();
		}
	}

	/**
	 * Picks an overlay for an empty result and hands the cursor to the adapter. A null or empty
	 * cursor counts as "nothing stored". The empty screen is shown only when no sync is running
	 * and the device is online; offline it shows the no-connectivity screen, and while syncing it
	 * keeps the loading screen.
	 */
	private void onItemsQueryComplete(Cursor cursor) {
		BaseActivity baseActivity = (BaseActivity) getActivity();

		if (cursor == null || cursor.getCount() == 0) {
			// if we have no results, check early if we have a sync task running
			if (!isSyncItemsRunning() && !isSyncConnectionsRunning()) { // we could have been stopped
				// For these cases, we have actual items so we have to check
				// if the network is actually available before telling it's an empty state
				if (baseActivity != null && baseActivity.isOnline()) {
					prepareEmptyScreen(
						R.string.empty_screen_title_stream_no_items,
						R.string.empty_screen_description_stream_no_items
					);
				} else {
					prepareNoConnectivityScreen();
				}
			} else {
				prepareLoadingScreen();
			}
		}

		// The previous cursor is released from activity management before changeCursor replaces
		// it, so the activity never tracks a cursor the adapter has dropped.
		if (itemsAdapter_.getCursor() != null) // stop any previous
		{
			baseActivity.stopManagingCursor(itemsAdapter_.getCursor());
		}

		itemsAdapter_.changeCursor(cursor);

		if (cursor != null) {
			baseActivity.startManagingCursor(cursor);
		}

		// A pending scroll to the top waits for a cursor that actually has rows.
		if (cursor != null && cursor.getCount() > 0 && scheduleScrollToTop_) {
			scheduleScrollToTop_ = false;
			onScrollToTop();
		}
	}

	/**
	 * Both error and finish re-query stored connections, so a failed sync still proceeds with
	 * whatever connections are already stored.
	 */
	private void onConnectionsSyncProgress(int resultCode, Bundle resultData) {
		switch (resultCode) {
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
		// Code 2 ends both kinds of items sync without touching nextPageUrl_, then shows what is
		// stored.
		case SyncContract.STATUS_ERROR:
			pullToRefreshExtendedListView_.onRefreshComplete();
			doingRefresh_ = false;
			fetchingNextPage_ = false;
			scheduleQueryItems();
			break;
		case SyncContract.STATUS_FINISHED:
			// A first-page refresh records the update time and ends the pull indicator; a
			// next-page fetch only clears its own flag.
			if (doingRefresh_) {
				Calendar calendar = GregorianCalendar.getInstance();
				boolean is24Hour = DateFormat.is24HourFormat(getActivity());
				StringBuilder tmp = new StringBuilder();

				tmp.append("Last Updated: ");
				tmp.append(DateFormat.getDateFormat(getActivity()).format(calendar.getTime()));
				tmp.append(" ");

				if (!is24Hour) {
					// In 12-hour mode Calendar.HOUR is 0 at midnight and noon, so 0 is shown as
					// 12. For example, 13:05 gives HOUR 1, MINUTE 5 and PM, which becomes "1:05
					// pm", and 00:30 becomes "12:30 am".
					int hour = calendar.get(Calendar.HOUR);

					tmp.append(hour == 0 ? 12 : hour);
					tmp.append(":");

					int minute = calendar.get(Calendar.MINUTE);

					tmp.append((minute < 10 ? "0" : "") + minute);
					tmp.append(calendar.get(Calendar.AM_PM) == Calendar.AM ? " am" : " pm");
				} else {
					// In 24-hour mode only the minute is zero-padded; 09:07 becomes "9:07".
					int hour = calendar.get(Calendar.HOUR_OF_DAY);

					tmp.append(hour);
					tmp.append(":");

					int minute = calendar.get(Calendar.MINUTE);

					tmp.append((minute < 10 ? "0" : "") + minute);
				}

				lastUpdate_ = tmp.toString();

				pullToRefreshExtendedListView_.setLastUpdateText(lastUpdate_);
				pullToRefreshExtendedListView_.onRefreshComplete();

				doingRefresh_ = false;
			} else {
				fetchingNextPage_ = false;
			}

			// A missing extra yields null, which ends paging through hasMoreItems.
			nextPageUrl_ = resultData.getString("com.torlario.apps.android.torlario.extra.ALL_ITEMS.NEXT_PAGE");

			Logger.notify(TAG, "[?] onItemsSyncFinished");

			scheduleQueryItems();
			break;
		// Re-querying while the sync is still running shows items as they are stored, instead of
		// waiting for the whole sync.
		case SyncContract.STATUS_NEW_ITEMS_ADDED:
			scheduleQueryItems();
			break;
		default:
			break;
		}
	}

	/**
	 * Search work is not touched here; searchQueryChanged cancels it separately.
	 */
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

	/**
	 * Does nothing if a connections sync is already running. A running first-page items sync also
	 * blocks it, while a running next-page fetch is cancelled in favour of the full refresh. A
	 * fresh task is created when the old one is FINISHED or was nulled by a cancel, because an
	 * AsyncTask can execute only once.
	 */
	private void scheduleSyncConnections() {
		if (isSyncConnectionsRunning()) {
			return;
		}

		if (isSyncItemsRunning()) {
			// if we try to refresh everything and that we were currently sync'ing the next page
			// then ignore it
			if (isSyncItemsFirstPage()) {
				return;
			}

			cancelSyncItems();
			pullToRefreshExtendedListView_.onRefreshComplete();
		}

		if (syncConnections_ == null || syncConnections_.getStatus() == AsyncTask.Status.FINISHED) {
			syncConnections_ = new SyncConnections(getActivity(), SYNC_CONNECTIONS_TOKEN, asyncResultReceiver_);
		}

		syncConnections_.execute();
	}

	private void cancelSyncConnections() {
		// Only a running task is cancelled and dropped; a pending one is kept for reuse.
		if (syncConnections_ != null && syncConnections_.getStatus() == AsyncTask.Status.RUNNING) {
			syncConnections_.cancel(true);
			syncConnections_ = null;
		}
	}

	private boolean isSyncConnectionsRunning() {
		return syncConnections_ != null && syncConnections_.getStatus() == AsyncTask.Status.RUNNING;
	}

	/**
	 * Starts a next-page fetch for a non-null URL, or a first-page refresh for null; a request of
	 * the same kind that is already running makes the call do nothing. The mode flag is set only
	 * after cancelSyncItems, because that call resets both flags.
	 */
	private void scheduleSyncItems(String nextPageUrl) {
		Logger.notify(TAG, "[>] scheduleSyncItems");

		// check is we are trying to sync subsequent page
		if (nextPageUrl != null) {
			// if we are already doing that, then do not stack the request
			if (fetchingNextPage_) {
				return;
			}

			// cancel any ongoing request (only full refresh requests at this point actually)
			cancelSyncItems();

			// full refresh can be cancelled, fetching next page as well, so disable the refreshing view
			pullToRefreshExtendedListView_.onRefreshComplete();

			// we are doing something like refresh
			fetchingNextPage_ = true;
		} else {
			// if we are already doing that, then do not stack the request
			if (doingRefresh_) {
				return;
			}

			// cancel any ongoing request
			cancelSyncItems();

			// we are doing something like refresh
			doingRefresh_ = true;
		}

		ItemsRequestArgument requestArguments = new ItemsRequestArgument(getActivity());

		// FILTER_NOTHING sends no verb; the other filters map to "post", "like" and "share".
		switch (filter_) {
		case FILTER_ADDED:
			requestArguments.setVerb("post");
			break;
		case FILTER_LIKED:
			requestArguments.setVerb("like");
			break;
		case FILTER_SHARED:
			requestArguments.setVerb("share");
			break;
		default:
		}

		// The URL is passed through as given, so a first-page refresh sends null.
		requestArguments.setUrlRequest(nextPageUrl);

		if (syncItems_ == null || syncItems_.getStatus() == AsyncTask.Status.FINISHED) {
			syncItems_ = new SyncItems(getActivity(), SYNC_ITEMS_TOKEN, asyncResultReceiver_);
		}

		syncItems_.sync(requestArguments);
	}

	/**
	 * Both flags are reset even when no task was running, so a call also clears a refresh or page
	 * fetch whose task has already ended.
	 */
	private void cancelSyncItems() {
		if (syncItems_ != null && syncItems_.getStatus() == AsyncTask.Status.RUNNING) {
			syncItems_.cancel(true);
			syncItems_ = null;
		}

		if (doingRefresh_) {
			pullToRefreshExtendedListView_.onRefreshComplete();
		}

		doingRefresh_ = false;
		fetchingNextPage_ = false;
	}

	private boolean isSyncItemsRunning() {
		return syncItems_ != null && syncItems_.getStatus() == AsyncTask.Status.RUNNING;
	}

	/**
	 * A running items sync is a first-page refresh exactly when doingRefresh_ is set.
	 */
	private boolean isSyncItemsFirstPage() {
		return doingRefresh_;
	}

	private void scheduleQueryConnections() {
		asyncQueryHandler_.startQuery(QUERY_CONNECTIONS_TOKEN, 0, ProviderContract.Connection.CONTENT_URI, null, null, null, null);
	}

	private void cancelQueryConnections() {
		asyncQueryHandler_.cancelOperation(QUERY_CONNECTIONS_TOKEN);
	}

	private void scheduleQueryItems() {
		// Items belonging to a stack are excluded, and results come newest first from the URI
		// picked by filter_.
		String selection = "content_in_stack = '0'"; // do not grab content attached to stack
		asyncQueryHandler_.startQuery(QUERY_ITEMS_TOKEN, 0, FilterToUri[filter_], null, selection, null, "content_date DESC");
	}

	private void cancelQueryItems() {
		asyncQueryHandler_.cancelOperation(QUERY_ITEMS_TOKEN);
	}

	/**
	 * Each of the four screen helpers makes exactly one overlay visible and hides the other three.
	 */
	private void prepareLoadingScreen() {
		loadingScreen_.setVisibility(View.VISIBLE);
		noConnectivityScreen_.setVisibility(View.GONE);
		emptyScreen_.setVisibility(View.GONE);
		noSearchResultScreen_.setVisibility(View.GONE);
	}

	/**
	 * Only the empty screen has text that changes, set from the given string resources.
	 */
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

	/**
	 * The Handler is created when the field is initialised, so onChange runs on the thread that
	 * constructed the fragment.
	 */
	private ContentObserver ContentChangeListener_ = new ContentObserver(new Handler()) {

		@Override
		public void onChange(boolean selfChange) {
			// ignore changes while syncing or when nothing is displayed yet
			if (isSyncItemsRunning() || isSearchRunning() || itemsAdapter_ == null || itemsAdapter_.getCount() <= 0) {
				return;
			}

			// check if we are in main stream first
			if (!isSearchMode_) {
				scheduleQueryItems();
			} else {
				scheduleQuerySearchResults();
			}
		}
	};

	/**
	 * Queues a hide task with SyncService; its result comes back through
	 * asyncItemTaskResultReceiver_ and is reported as a toast by onHideTaskProgress.
	 */
	@Override
	public void doItemHide(String itemConnectionId, String itemRef) {
		if (getActivity() == null || !((BaseActivity) getActivity()).isOnline()) {
			return;
		}

		TaskHideItem taskHideItem = new TaskHideItem(getActivity(), asyncItemTaskResultReceiver_);
		taskHideItem.hideItem(itemConnectionId, itemRef);
		SyncService.getInstance().pushTask(getActivity(), TASK_TOKEN_HIDE_ITEM, taskHideItem);
	}

	/**
	 * Does nothing when offline; otherwise it opens the sharing chooser, whose chosen intent
	 * returns through onShareIntentChoosen.
	 */
	@Override
	public void doItemShare(String itemConnectionId, String itemRef, String itemShareUrl) {
		if (getActivity() == null || !((BaseActivity) getActivity()).isOnline()) {
			return;
		}

		ChoiceDialogSharing sharingDialog = new ChoiceDialogSharing();
		sharingDialog.setShareUrl(itemShareUrl);
		sharingDialog.setActionHandler(this);
		sharingDialog.show(getFragmentManager(), DIALOG_FRAGMENT_SHARING_TAG);
	}

	@Override
	public void onScrollToTop() {
		extendedListView_.setSelection(0);
	}

	@Override
	public boolean onSearchRequested() {
		return false;
	}

	@Override
	public void searchQueryChanging(String query) {
		// do nothing for now
	}

	@Override
	public void searchQueryChanged(String query) {
		// A null query leaves search mode, and any non-null query enters it.
		isSearchMode_ = query != null;

		if (isSearchMode_) {
			// Pull-to-refresh is turned off in search mode because it would start a stream sync.
			// Every stream and search operation is cancelled before the new search, so that no
			// stale callback overwrites the results.
			pullToRefreshExtendedListView_.setPullToRefreshEnabled(false);

			cancelSyncConnections();
			cancelSyncItems();
			cancelQueryConnections();
			cancelQueryItems();
			cancelQuerySearchResults();
			cancelSearch();

			scheduleSearch(query);
		} else {
			pullToRefreshExtendedListView_.setPullToRefreshEnabled(true);

			cancelSearch();
			cancelQuerySearchResults();

			// Leaving search mode re-queries stored stream items without a network sync.
			scheduleQueryItems();
		}
	}

	/**
	 * Scrolls up, cancels IO and empties the list. scheduleScrollToTop_ makes the next non-empty
	 * load scroll to the top as well.
	 */
	@Override
	public void onTorlarioAccountDestroyed() {
		scheduleScrollToTop_ = true;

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
	public boolean onConnectivityChange(boolean isConnected) {
		// Regaining connectivity starts a full refresh unless an items sync is already running.
		if (isConnected) {
			// reschedule
			if (!isSyncItemsRunning()) {
				Logger.error("StreamFragment", "onConnectivityChange");
				prepareLoadingScreen();
				scheduleSyncConnections();
			}
		} else {
			// Returns true only when offline with an empty list, after showing the no-connectivity
			// screen; otherwise it returns false.
			if (itemsAdapter_ != null && itemsAdapter_.getCount() == 0) {
				prepareNoConnectivityScreen();
				return true;
			}
		}

		return false;
	}

	/**
	 * Only FINISHED and ERROR show a toast; other progress codes are ignored.
	 */
	private void onHideTaskProgress(int resultCode, Bundle resultData) {
		Toast toast;
		Resources resources = getResources();

		switch (resultCode) {
		case SyncContract.STATUS_FINISHED:
			String message = resources.getString(R.string.item_has_been_hidden);

			toast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
			toast.show();
			break;
		case SyncContract.STATUS_ERROR:
			toast = Toast.makeText(getActivity(), resources.getString(R.string.error_while_processing_request), Toast.LENGTH_SHORT);
			toast.show();
			break;
		default:
			break;
		}
	}

	/**
	 * Search Mode
	 */
	private void scheduleSearch(String searchQuery) {
		// Does nothing while a search task is running, whether it is a new query or a next page. A
		// null query fetches the next page from searchQueryNextPageUrl_. A new query resets
		// paging, shows loading and detaches the current cursor so stream rows don't show under
		// the search.
		if (isSearchRunning()) {
			return;
		}

		if (searchItems_ == null || searchItems_.getStatus() == AsyncTask.Status.FINISHED) {
			searchItems_ = new SyncSearchItems(getActivity(), SYNC_SEARCH_TOKEN, asyncResultReceiver_);
		}

		if (searchQuery == null) {
			searchItems_.nextPage(searchQueryNextPageUrl_);
		} else {
			prepareLoadingScreen();
			searchQueryNextPageUrl_ = null;

			if (itemsAdapter_.getCursor() != null) { // stop any previous
				getActivity().stopManagingCursor(itemsAdapter_.getCursor());
			}

			itemsAdapter_.changeCursor(null);

			searchItems_.search(searchQuery);
		}
	}

	private void cancelSearch() {
		// Only a running search task is cancelled and dropped.
		if (searchItems_ != null && searchItems_.getStatus() == AsyncTask.Status.RUNNING) {
			searchItems_.cancel(true);
			searchItems_ = null;
		}
	}

	private boolean isSearchRunning() {
		return searchItems_ != null && searchItems_.getStatus() == AsyncTask.Status.RUNNING;
	}

	private void onSearchProgress(int resultCode, Bundle resultData) {
		switch (resultCode) {
		// On error, whatever results are already stored are shown.
		case SyncContract.STATUS_ERROR:
			scheduleQuerySearchResults();
			break;
		case SyncContract.STATUS_FINISHED:
			// A missing next-page extra leaves this null, which ends search paging.
			searchQueryNextPageUrl_ = resultData.getString("com.torlario.apps.android.torlario.extra.ALL_ITEMS.NEXT_PAGE");
			scheduleQuerySearchResults();
			break;
		case SyncContract.STATUS_NEW_ITEMS_ADDED:
			scheduleQuerySearchResults();
			break;
		default:
			break;
		}
	}

	private void scheduleQuerySearchResults() {
		// Unlike the items query there is no selection, so all stored search results are shown,
		// newest first.
		asyncQueryHandler_.startQuery(QUERY_SEARCH_RESULT_TOKEN, 0, ProviderContract.ContentSearch.CONTENT_URI, null, null, null, "content_date DESC");
	}

	private void cancelQuerySearchResults() {
		asyncQueryHandler_.cancelOperation(QUERY_SEARCH_RESULT_TOKEN);
	}

	/**
	 * Same cursor hand-over as onItemsQueryComplete, but an empty result while online shows the
	 * no-search-result screen.
	 */
	private void onSearchResultsQueryComplete(Cursor cursor) {
		BaseActivity baseActivity = (BaseActivity) getActivity();

		if (cursor == null || cursor.getCount() == 0) {
			// if we have no results, check early if we have a sync task running
			if (!isSearchRunning()) { // we could have been stopped
				// For these cases, we have actual items so we have to check
				// if the network is actually available before telling it's an empty state
				if (baseActivity != null && baseActivity.isOnline()) {
					prepareNoSearchResultScreen();
				} else {
					prepareNoConnectivityScreen();
				}
			} else {
				prepareLoadingScreen();
			}
		}

		if (itemsAdapter_.getCursor() != null) // stop any previous
		{
			baseActivity.stopManagingCursor(itemsAdapter_.getCursor());
		}

		itemsAdapter_.changeCursor(cursor);

		if (cursor != null) {
			baseActivity.startManagingCursor(cursor);
		}

		if (cursor != null && cursor.getCount() > 0 && scheduleScrollToTop_) {
			scheduleScrollToTop_ = false;

			onScrollToTop();
		}
	}

	/**
	 * Public and static so the fragment manager can recreate it without an enclosing fragment
	 * instance; it shows the app name as title and dismisses on the positive button.
	 */
	public static class ConnectionErrorDialog extends MessageDialog {

		@Override
		public void onCreate(Bundle saveInstanceState) {
			super.onCreate(saveInstanceState);

			setTitle(getResources().getText(R.string.app_name));

			setPositiveButtonListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		}
	}

	private void informConnectionError(String connectionNames, boolean multipleFailure) {
		// Nothing is shown unless the fragment is attached and resumed.
		if (getActivity() == null || !isResumed()) { // if we are asked to display but we are not in active mode
			return;
		}

		// Any earlier error dialog is dismissed first, so at most one is shown.
		if (connectionErrorDialog_ != null) {
			connectionErrorDialog_.dismiss();
		}

		Resources resources = getResources();

		// init the dialog
		connectionErrorDialog_ = new ConnectionErrorDialog();

		if (!multipleFailure) {
			// The single-failure message takes the connection name twice as format arguments; the
			// multiple-failure message takes the comma-separated list once.
			connectionErrorDialog_.setMessage(resources.getString(R.string.connection_token_error, connectionNames, connectionNames));
		} else {
			connectionErrorDialog_.setMessage(resources.getString(R.string.multiple_connection_token_error, connectionNames));
		}

		connectionErrorDialog_.show(getFragmentManager(), "connection_error");
	}

	@Override
	public void onShareIntentChoosen(Intent sharingIntent) {
		// Uses a tracked request code, so returning from the share target skips the connections
		// sync in onResume.
		startActivityForResult(sharingIntent, SHARE_INTENT_TOKEN);
	}
}
