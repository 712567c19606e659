/*
 * Shows the user's collections in a pull-to-refresh grid, filled by an asynchronous
 * content-provider query and kept current by a background sync task. Queries go through
 * asyncQueryHandler_ to onQueryComplete, which swaps the adapter cursor and picks one of four
 * status screens; sync progress reaches onProgress, which stamps the last-update label and queries
 * again. Two content observers, registered in onResume and removed in onPause, trigger a requery
 * or a resync when their tables change, unless a sync is running. Long-press leads through
 * rename/delete dialogs to TaskCollection jobs pushed to SyncService, whose completion arrives on
 * a second receiver that re-queries.
 */
package com.torlario.apps.android.torlario.ui.phone;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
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
import com.torlario.apps.android.torlario.ui.core.CoreActivity;
import com.torlario.apps.android.torlario.ui.core.GridFragment;
import com.torlario.apps.android.torlario.ui.widget.PullToRefreshExtendedGridView;
import com.torlario.apps.android.torlario.utils.Analytics;
import com.torlario.apps.android.torlario.utils.DetachableAsyncQueryHandler;
import com.torlario.apps.android.torlario.utils.Logger;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Acts as the handler for its own query results, sync results, pull-to-refresh and the three
 * dialogs it opens, so each callback below is invoked by one of those components.
 */
public class CollectionsListFragment extends GridFragment implements BaseFragment,
		DetachableAsyncQueryHandler.AsyncQueryListener, SyncReceiver.AsyncResultReceiver,
		PullToRefreshBase.OnRefreshListener,
		ChoiceDialogRenameDelete.ActionRenameDeleteHandler,
		InputDialogRenameOrCreateCollection.ActionRenameOrCreateHandler,
		NoticeDialog.ActionPositiveNegativeHandler {

	private static final String TAG = CollectionsListFragment.class
			.getSimpleName();

	/**
	 * Task tokens passed to SyncService.pushTask and read back under the TOKEN extra in
	 * asyncCollectionResultReceiver_; only the delete token triggers a toast.
	 */
	private static final int TOKEN_DELETE_COLLECTION = 1;
	private static final int TOKEN_RENAME_COLLECTION = 2;

	/**
	 * Fragment tags used both to show the dialogs and to find them again in onResume.
	 */
	private static final String DIALOG_FRAGMENT_RENAME_DELETE_TAG = "DIALOG_RENAME_DELETE";
	private static final String DIALOG_FRAGMENT_RENAME_TAG = "DIALOG_RENAME";
	private static final String DIALOG_FRAGMENT_DELETE_NOTICE_TAG = "DIALOG_DELETE_NOTICE";

	/**
	 * Bundle key that carries the collection id through the notice dialog's custom data to
	 * onNoticePositiveButtonClicked.
	 */
	private static final String NOTICE_DELETION_DATA_COLLECTION_ID = "noticeDeletion:Data:collectionId";

	/**
	 * Dialog token checked in onNoticePositiveButtonClicked; it shares the value 1 with
	 * TOKEN_DELETE_COLLECTION but is compared only against dialog tokens, never task tokens.
	 */
	private static final int NOTICE_DELETION_TOKEN = 1;

	/**
	 * Receives progress of syncCollections_ and forwards it to this fragment's onProgress.
	 */
	private SyncReceiver.DetachableAsyncResultReceiver asyncResultReceiver_;
	/**
	 * Receives results of the rename and delete tasks and forwards them to the anonymous receiver
	 * built in onCreate.
	 */
	private SyncReceiver.DetachableAsyncResultReceiver asyncCollectionResultReceiver_;
	private DetachableAsyncQueryHandler asyncQueryHandler_;

	private CollectionsAdapter collectionsAdapter_ = null;

	private View emptyScreen_ = null;
	private TextView emptyScreenTitle_ = null;
	private TextView emptyScreenDescription_ = null;
	private View noConnectivityScreen_ = null;
	private View loadingScreen_ = null;
	private View noSearchResultScreen_ = null;

	private GridView gridView_;

	private String searchQuery_ = null;

	private PullToRefreshExtendedGridView pullToRefreshExtendedGridView_;

	/**
	 * Stays null until the first STATUS_FINISHED; kept in the fragment so onResume can put the
	 * label back on the pull-to-refresh view.
	 */
	private String lastUpdate_ = null;

	/**
	 * Replaced by scheduleSyncCollections once it reaches FINISHED, and set to null when
	 * cancelled.
	 */
	private SyncCollections syncCollections_;

	/**
	 * Set by onTorlarioAccountDestroyed and cleared by onQueryComplete on the first non-empty
	 * result.
	 */
	private boolean scheduleScrollToTop_ = false;

	/*
	 * Listener for changes in the collection table
	 */
	private ContentObserver CollectionChangeListener_ = new ContentObserver(
			new Handler()) {

		/**
		 * Listener for the contentObserver, allow to be warned when a table in
		 * the database has been changed
		 * 
		 * @param selfChange
		 *            If the change has been done by the fragment itself
		 */
		@Override
		public void onChange(boolean selfChange) {
			// Skipped while a sync runs, because onProgress queries again on
			// STATUS_NEW_ITEMS_ADDED and STATUS_FINISHED.
			if (!isSyncCollectionsRunning()) {
				scheduleQueryCollections();
			}
		}
	};

	/*
	 * Listener for changes in the content hidden table
	 */
	private ContentObserver ContentChangeListener_ = new ContentObserver(
			new Handler()) {

		/**
		 * Listener for the contentObserver, allow to be warned when a table in
		 * the database has been changed
		 * 
		 * @param selfChange
		 *            If the change has been done by the fragment itself
		 */
		@Override
		public void onChange(boolean selfChange) {
			// A change to the hidden-content table starts a new sync with the web service instead
			// of a local requery.
			if (!isSyncCollectionsRunning()) {
				scheduleSyncCollections();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Activity activity = getActivity();

		Analytics.getInstance(activity).track("/collections");

		// Query results come back to onQueryComplete on this fragment.
		asyncQueryHandler_ = new DetachableAsyncQueryHandler(
				activity.getContentResolver(), this);
		asyncResultReceiver_ = new SyncReceiver.DetachableAsyncResultReceiver();
		asyncResultReceiver_.setReceiver(this);
		// Created with token 0; scheduleSyncCollections reuses this instance until its status
		// becomes FINISHED.
		syncCollections_ = new SyncCollections(activity, 0,
				asyncResultReceiver_);

		asyncCollectionResultReceiver_ = new SyncReceiver.DetachableAsyncResultReceiver();
		asyncCollectionResultReceiver_
				.setReceiver(new SyncReceiver.AsyncResultReceiver() {

					@Override
					public void onProgress(int resultCode, Bundle resultData) {
						// A task result can arrive after the fragment is detached, when
						// getResources and Toast would have no activity.
						if (getActivity() == null) {
							Logger.info(TAG, "no activity found");
							return;
						}

						// The token is the one given to SyncService.pushTask, so it tells a delete
						// (1) from a rename (2).
						final int token = resultData.getInt("com.torlario.apps.android.torlario.extra.TOKEN");

						switch (resultCode) {
						case SyncContract.STATUS_FINISHED:
							if (token == TOKEN_DELETE_COLLECTION) {
								final String message = CollectionsListFragment.this
										.getResources().getString(
												R.string.collection_has_been_deleted);
								final Toast toast = Toast.makeText(
										CollectionsListFragment.this
												.getActivity(), message,
										Toast.LENGTH_SHORT);
								toast.show();
							}
							// Both rename and delete refresh the grid when they finish; other
							// result codes are ignored.
							scheduleQueryCollections();
							break;
						}

					}
				});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The adapter exists only if onCreateView ran.
		if (collectionsAdapter_ != null) {
			collectionsAdapter_.cleanup();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_collections_list,
				container, false);
		pullToRefreshExtendedGridView_ = (PullToRefreshExtendedGridView) view
				.findViewById(R.id.pulltorefresh_view);
		gridView_ = pullToRefreshExtendedGridView_.getRefreshableView();

		emptyScreen_ = view.findViewById(R.id.empty_screen);
		emptyScreenTitle_ = (TextView) view
				.findViewById(R.id.empty_screen_title);
		emptyScreenDescription_ = (TextView) view
				.findViewById(R.id.empty_screen_description);

		// Tapping the empty screen retries the sync and shows the loading screen while it runs.
		emptyScreen_.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!isSyncCollectionsRunning()) {
					prepareLoadingScreen();
					scheduleSyncCollections();
				}
			}

		});

		noConnectivityScreen_ = view.findViewById(R.id.no_connectivity_screen);
		loadingScreen_ = view.findViewById(R.id.loading_screen);
		noSearchResultScreen_ = view.findViewById(R.id.no_search_result_screen);

		pullToRefreshExtendedGridView_
				.setDisableScrollingWhileRefreshing(false);
		pullToRefreshExtendedGridView_.setOnRefreshListener(this);
		// A cache color hint of 0 is transparent.
		gridView_.setCacheColorHint(0);

		collectionsAdapter_ = new CollectionsAdapter(getActivity(), gridView_);
		gridView_.setAdapter(collectionsAdapter_);
		gridView_.setCacheColorHint(0);

		gridView_
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {

						// Returning false leaves the long-press unconsumed, so nothing happens
						// when detached or offline; rename and delete need the service.
						if (getActivity() == null) {
							return false;
						}

						final BaseActivity baseActivity = (BaseActivity) getActivity();

						if (!baseActivity.isOnline()) {
							return false;
						}

						CollectionsAdapter.ViewHolder holder;

						// A view whose tag is not a ViewHolder cancels the long-press instead of
						// throwing.
						try {
							holder = (CollectionsAdapter.ViewHolder) view
									.getTag(R.id.itemview_tag);
						} catch (ClassCastException e) {
							return false;
						}

						final String collectionId = holder.id;
						final String collectionName = holder.name;

						final ChoiceDialogRenameDelete dialogRenameDelete = new ChoiceDialogRenameDelete();
						dialogRenameDelete.setTitle(holder.name);
						dialogRenameDelete.setActionHandler(CollectionsListFragment.this);
						dialogRenameDelete.setCollectionInformation(collectionId,
								collectionName);
						// Shown under a tag so onResume can re-attach this fragment as its handler
						// after the dialog is restored.
						dialogRenameDelete.show(getFragmentManager(),
								DIALOG_FRAGMENT_RENAME_DELETE_TAG);

						return true;
					}
				});

		return view;
	}

	@Override
	public boolean onSearchRequested() {
		// Always declines the search request.
		return false;
	}

	@Override
	public void searchQueryChanging(String searchQuery) {
		searchQuery_ = searchQuery;

		// The query re-runs on every change, so the grid filters as the user types;
		// searchQueryChanged does the same through this method.
		scheduleQueryCollections();
	}

	@Override
	public void searchQueryChanged(String searchQuery) {
		searchQueryChanging(searchQuery);
	}

	@Override
	public void doCollectionRename(final String collectionId, final String actualNameCollection) {
		// Does nothing when detached or offline; otherwise opens the input dialog pre-filled with
		// the current name and tagged for later lookup.
		if (getActivity() == null) {
			return;
		}

		final BaseActivity baseActivity = (BaseActivity) getActivity();

		if (!baseActivity.isOnline()) {
			return;
		}

		final BaseActivity activity = (BaseActivity) getActivity();
		Resources resources = activity.getResources();

		final InputDialogRenameOrCreateCollection dialogRename = new InputDialogRenameOrCreateCollection();
		dialogRename.setTitle(resources.getString(R.string.collection_rename_title));
		dialogRename.setInput(actualNameCollection);
		dialogRename.setInputHint(resources.getString(R.string.collection_rename_hint));
		dialogRename.setActionHandler(CollectionsListFragment.this);
		dialogRename.setCollectionId(collectionId);

		dialogRename.show(getFragmentManager(), DIALOG_FRAGMENT_RENAME_TAG);
	}

	@Override
	public boolean onCollectionRenameOrCreate(int dialogToken, String collectionId,
			String newNameCollection) {
		// Returns true when the detached or offline checks abort silently or when the rename task
		// is pushed; returns false only for an empty or already used name, after a toast.
		if (getActivity() == null) {
			return true;
		}

		final BaseActivity baseActivity = (BaseActivity) getActivity();

		if (!baseActivity.isOnline()) {
			return true;
		}

		if (newNameCollection != null) {
			// Trimming first makes blank input count as empty; "  Trips " becomes "Trips".
			newNameCollection = newNameCollection.trim();
		}

		final BaseActivity activity = (BaseActivity) getActivity();
		Resources resources = this.getResources();

		if (newNameCollection == null || newNameCollection.length() == 0) {
			final Toast toast = Toast.makeText(this.getActivity(),
					resources.getString(R.string.collection_input_empty), Toast.LENGTH_SHORT);
			toast.show();

			return false;
		}

		// Check if a collection with the same name already exists
		final ContentResolver cr = activity.getContentResolver();
		// Runs synchronously on the calling thread; the name is quoted by sqlEscapeString so a
		// quote inside it stays part of the value.
		final Cursor currentCollection = cr.query(
				ProviderContract.Collection.CONTENT_URI, null,
				"collection_name = "
						+ DatabaseUtils.sqlEscapeString(newNameCollection),
				null, null);


		if (currentCollection != null) {
			// Only exactly one matching row counts as a duplicate, so renaming to the name the
			// collection already has is rejected too; a cursor of null or any other count goes on.
			if (currentCollection.getCount() == 1) {
				currentCollection.close();
				final Toast toast = Toast.makeText(activity,
						resources.getString(R.string.collection_already_exists), Toast.LENGTH_SHORT);
				toast.show();

				return false;
			} else {
				currentCollection.close();
			}
		}
		
		// The task reports to asyncCollectionResultReceiver_, whose STATUS_FINISHED branch
		// re-queries the grid.
		final TaskCollection taskCollection = new TaskCollection(getActivity(),
				asyncCollectionResultReceiver_);
		taskCollection.renameCollection(collectionId, newNameCollection);
		SyncService.getInstance().pushTask(getActivity(), TOKEN_RENAME_COLLECTION, taskCollection);

		return true;
	}

	@Override
	public void doCollectionDeletion(final String collectionId, String collectionName) {
		// Asks for confirmation first; the actual deletion happens in
		// onNoticePositiveButtonClicked once the user accepts.
		if (getActivity() == null) {
			return;
		}

		final BaseActivity baseActivity = (BaseActivity) getActivity();

		if (!baseActivity.isOnline()) {
			return;
		}

		final Resources resources = getResources();

		final NoticeDialog notice = new NoticeDialog();
		final String message = resources
				.getString(
						R.string.delete_collection_message,
						collectionName);

		notice.setTitle(resources.getString(R.string.delete_collection_title));
		notice.setTitleIcon(R.drawable.phone_dialog_icon_information);
		notice.setMessage(message);
		notice.setDialogToken(NOTICE_DELETION_TOKEN);
		notice.setActionHandler(CollectionsListFragment.this);

		final Bundle dialogData = new Bundle();
		// The id travels in the dialog's custom data and comes back unchanged in the
		// positive-button callback.
		dialogData.putString(NOTICE_DELETION_DATA_COLLECTION_ID, collectionId);

		notice.setCustomData(dialogData);
		notice.setPositiveButtonText(R.string.delete_collection_button_ok);
		notice.setNegativeButtonText(R.string.delete_collection_button_cancel);

		notice.show(getFragmentManager(), DIALOG_FRAGMENT_DELETE_NOTICE_TAG);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Assumes the host activity is a CoreActivity, whose action bar is set up for this screen
		// with search enabled.
		final CoreActivity activity = (CoreActivity) getActivity();
		activity.getTheActionBar().enableSearch();
		activity.getTheActionBar().setTitle(
				getResources().getText(R.string.title_collections));
		activity.getTheActionBar().showTitle();
		activity.getTheActionBar().hideIcon();
		activity.getTheActionBar().hideSubTitle();

		// Observers live only between onResume and onPause, so table changes while paused trigger
		// nothing; the query and sync below catch up.
		getActivity().getContentResolver().registerContentObserver(
				ProviderContract.Collection.CONTENT_URI, true,
				CollectionChangeListener_);
		getActivity().getContentResolver().registerContentObserver(
				ProviderContract.ContentHidden.CONTENT_URI, true,
				ContentChangeListener_);

		pullToRefreshExtendedGridView_.setLastUpdateText(lastUpdate_);

		// The query shows local rows at once, while the sync fetches fresh data from the web
		// service.
		scheduleQueryCollections();
		scheduleSyncCollections();

		// Dialogs restored by the FragmentManager get this instance set again as their handler, so
		// their callbacks reach the current fragment.
		final Fragment renameDeleteDialog = getFragmentManager().findFragmentByTag(
				DIALOG_FRAGMENT_RENAME_DELETE_TAG);
		if (renameDeleteDialog != null && renameDeleteDialog instanceof ChoiceDialogRenameDelete) {
			((ChoiceDialogRenameDelete) renameDeleteDialog).setActionHandler(CollectionsListFragment.this);
		}

		final Fragment renameDialog = getFragmentManager().findFragmentByTag(
				DIALOG_FRAGMENT_RENAME_TAG);
		if (renameDialog != null && renameDialog instanceof InputDialogRenameOrCreateCollection) {
			((InputDialogRenameOrCreateCollection) renameDialog).setActionHandler(CollectionsListFragment.this);
		}

		final Fragment deleteNoticeDialog = getFragmentManager().findFragmentByTag(
				DIALOG_FRAGMENT_DELETE_NOTICE_TAG);
		if (deleteNoticeDialog != null && deleteNoticeDialog instanceof NoticeDialog) {
			((NoticeDialog) deleteNoticeDialog).setActionHandler(CollectionsListFragment.this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		getActivity().getContentResolver().unregisterContentObserver(
				CollectionChangeListener_);
		getActivity().getContentResolver().unregisterContentObserver(
				ContentChangeListener_);

		// Stops both the pending query and any running sync while the fragment is not visible.
		cancelIO();
	}

	@Override
	public void onGridItemClick(GridView gridView, View view, int position,
			long id) {

		// The row's ViewHolder supplies the id, update date and shared flag passed as extras to
		// CollectionContentActivity.
		final CollectionsAdapter.ViewHolder holder = (CollectionsAdapter.ViewHolder) view
				.getTag(R.id.itemview_tag);
		if (holder == null) {
			Logger.notify(TAG, "onItemClick no tag");
		} else {
			final Intent i = new Intent(getActivity(),
					CollectionContentActivity.class);
			i.putExtra("com.torlario.apps.android.torlario.extra.SELECTED_COLLECTION_ID", holder.id);
			i.putExtra("com.torlario.apps.android.torlario.extra.SELECTED_COLLECTION_LAST_UPDATE_DATE",
					holder.updateDate);
			i.putExtra("com.torlario.apps.android.torlario.extra.SELECTED_COLLECTION_IS_SHARED",
					holder.isShared);
			startActivity(i);
		}
	}

	@Override
	public void onQueryComplete(int token, Object cookie, Cursor cursor) {
		// Results arriving while paused or detached are closed and dropped so the cursor is not
		// left open.
		if (getActivity() == null || !isResumed()) {
			if (cursor != null) {
				cursor.close();
			}
			return;
		}

		final BaseActivity baseActivity = (BaseActivity) getActivity();

		// For an empty result: a running sync shows loading; online without search shows the empty
		// screen; online with search shows no-result; offline shows no-connectivity. A non-empty
		// result leaves the screens as they are.
		if ((cursor == null || cursor.getCount() == 0)) {

			if (!isSyncCollectionsRunning()) {
				if (baseActivity != null && baseActivity.isOnline()) {
					if (searchQuery_ == null || searchQuery_.length() == 0) {
						prepareEmptyScreen(R.string.empty_screen_title_collection,
								R.string.empty_screen_description_collection);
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

		// The previous cursor is handed back from the activity's management before the adapter
		// switches to the new one.
		if (collectionsAdapter_.getCursor() != null) {
			baseActivity.stopManagingCursor(collectionsAdapter_.getCursor());
		}

		collectionsAdapter_.changeCursor(cursor);
		if (cursor != null) {
			// The activity takes over the new cursor's lifecycle until the next swap.
			baseActivity.startManagingCursor(cursor);
		}

		// A scroll requested by onTorlarioAccountDestroyed waits for the first non-empty result,
		// then the flag is cleared.
		if ((cursor != null && cursor.getCount() > 0) && scheduleScrollToTop_) {
			scheduleScrollToTop_ = false;
			onScrollToTop();
		}
	}

	/**
	 * Handler called when a sync task reports progress or has finished
	 * 
	 * @param resultCode
	 *            Status code of the result
	 * @param resultData
	 *            Bundle returned by the thread
	 */
	@Override
	public void onProgress(int resultCode, Bundle resultData) {
		// Routes sync results: an error re-queries and closes the refresh indicator; finished also
		// builds the last-update label; new items only re-queries.
		if (getActivity() == null) {
			Logger.info(TAG, "no activity found");
			return;
		}

		switch (resultCode) {

		case SyncContract.STATUS_ERROR:
			scheduleQueryCollections();

			pullToRefreshExtendedGridView_.onRefreshComplete();
			break;

		case SyncContract.STATUS_FINISHED:
			final Calendar c = GregorianCalendar.getInstance();
			final boolean is24Hour = DateFormat.is24HourFormat(getActivity());
			final StringBuilder sb = new StringBuilder();

			sb.append("Last Updated: ");
			sb.append(DateFormat.getDateFormat(getActivity()).format(
					c.getTime()));
			sb.append(" ");

			// Calendar.HOUR runs 0 to 11, so 0 is shown as 12: 00:05 gives "12:05 am" and 13:07
			// gives "1:07 pm". Minutes are padded to two digits.
			if (!is24Hour) {
				final int hour = c.get(Calendar.HOUR);
				sb.append(hour == 0 ? 12 : hour);
				sb.append(":");

				final int minute = c.get(Calendar.MINUTE);
				sb.append((minute < 10 ? "0" : "") + minute);

				sb.append((c.get(Calendar.AM_PM) == Calendar.AM ? " am" : " pm"));
			} else {
				// The 24-hour hour is not padded, so 09:05 gives "9:05".
				sb.append(c.get(Calendar.HOUR_OF_DAY));

				sb.append(":");

				final int minute = c.get(Calendar.MINUTE);
				sb.append((minute < 10 ? "0" : "") + minute);
			}

			lastUpdate_ = sb.toString();

			pullToRefreshExtendedGridView_.setLastUpdateText(lastUpdate_);
			scheduleQueryCollections();

			pullToRefreshExtendedGridView_.onRefreshComplete();
			break;

		case SyncContract.STATUS_NEW_ITEMS_ADDED:
			scheduleQueryCollections();
			break;
		}
	}

	// *******************************************************************************************************
	// IO
	// *******************************************************************************************************

	/**
	 * Method to cancel all request
	 */
	private void cancelIO() {
		// Network first, then content provider; both are safe to call when nothing is pending.
		cancelNetworkRequest();
		cancelContentProviderRequest();
	}

	/**
	 * Method to cancel the request to the network's thread
	 */
	private void cancelNetworkRequest() {
		cancelSyncCollections();
	}

	/**
	 * Method to cancel the request to the content provider's thread
	 */
	private void cancelContentProviderRequest() {
		cancelQueryCollections();
	}

	// *******************************************************************************************************
	// SQL Requests
	// *******************************************************************************************************

	/**
	 * Method to query the content provider
	 */
	private void scheduleQueryCollections() {
		// With a search, the filter becomes collection_name LIKE '%art%' for "art";
		// sqlEscapeString quotes only the value, so % or _ typed by the user act as LIKE
		// wildcards.
		String searchWhereSelection = null;

		if (searchQuery_ != null && searchQuery_.length() != 0) {
			searchWhereSelection = "collection_name"
					+ " LIKE "
					+ DatabaseUtils.sqlEscapeString("%" + searchQuery_ + "%");
		}

		// Token 0 matches cancelQueryCollections; LOWER sorts the names without regard to case.
		asyncQueryHandler_.startQuery(0, 0,
				ProviderContract.Collection.CONTENT_URI, null,
				searchWhereSelection, null, "LOWER("
						+ "collection_name" + ")");
	}

	/**
	 * Method to cancel the query for the collections
	 */
	private void cancelQueryCollections() {
		asyncQueryHandler_.cancelOperation(0);
	}

	// *******************************************************************************************************
	// Asynchronic task
	// *******************************************************************************************************

	/**
	 * Method to sync the collection's table with the web service It avoid to
	 * send a second task during a sync
	 */
	private void scheduleSyncCollections() {
		// A running sync is never started twice; a pending instance is reused and a finished one
		// is replaced by a new task.
		if (!isSyncCollectionsRunning()) {
			if (syncCollections_ == null
					|| syncCollections_.getStatus() == AsyncTask.Status.FINISHED) {
				syncCollections_ = new SyncCollections(getActivity(),
						0, asyncResultReceiver_);
			}

			syncCollections_.syncCollections();
		}
	}

	/**
	 * Method which cancel the current async task
	 */
	private void cancelSyncCollections() {
		if (syncCollections_ != null
				&& syncCollections_.getStatus() == AsyncTask.Status.RUNNING) {
			// After cancelling, the field is cleared so the next schedule builds a new task, and
			// the refresh indicator that onProgress would have closed is closed here.
			syncCollections_.cancel(true);
			syncCollections_ = null;

			pullToRefreshExtendedGridView_.onRefreshComplete();
		}
	}

	/**
	 * Method to check if a request is running for the syncCollections
	 */
	private boolean isSyncCollectionsRunning() {
		// A pending or finished task does not count as running.
		return syncCollections_ != null
				&& syncCollections_.getStatus() == AsyncTask.Status.RUNNING;
	}

	// *******************************************************************************************************
	// Screens status
	// *******************************************************************************************************

	/**
	 * Prepare the screen for the loading screen status
	 */
	private void prepareLoadingScreen() {
		// Each prepare method shows exactly one of the four status views and hides the other
		// three.
		loadingScreen_.setVisibility(View.VISIBLE);
		noConnectivityScreen_.setVisibility(View.GONE);
		emptyScreen_.setVisibility(View.GONE);
		noSearchResultScreen_.setVisibility(View.GONE);
	}

	/**
	 * Prepare the screen for the empty screen status (if no element is
	 * displayed)
	 */
	private void prepareEmptyScreen(int resourceTitleId, int resourceDescriptionId) {
		// The empty screen is the only status view whose texts are set from resource ids passed by
		// the caller.
		final Resources resources = getResources();

		loadingScreen_.setVisibility(View.GONE);
		noConnectivityScreen_.setVisibility(View.GONE);
		noSearchResultScreen_.setVisibility(View.GONE);

		emptyScreen_.setVisibility(View.VISIBLE);
		emptyScreenTitle_.setText(resources.getString(resourceTitleId));
		emptyScreenDescription_.setText(resources.getString(resourceDescriptionId));
	}

	/**
	 * Prepare the screen for the no connectivity screen status (if
	 * disconnection and empty collections table)
	 */
	private void prepareNoConnectivityScreen() {
		loadingScreen_.setVisibility(View.GONE);
		noConnectivityScreen_.setVisibility(View.VISIBLE);
		emptyScreen_.setVisibility(View.GONE);
		noSearchResultScreen_.setVisibility(View.GONE);
	}

	/**
	 * Prepare the screen for the no search result screen status (if searchquery
	 * and collection table is empty)
	 */
	private void prepareNoSearchResultScreen() {
		loadingScreen_.setVisibility(View.GONE);
		noConnectivityScreen_.setVisibility(View.GONE);
		emptyScreen_.setVisibility(View.GONE);
		noSearchResultScreen_.setVisibility(View.VISIBLE);
	}

	/**
	 * Scrolls the grid back to its first item
	 */
	@Override
	public void onScrollToTop() {
		// Selecting position 0 moves the grid back to its first item.
		gridView_.setSelection(0);
	}

	/**
	 * Handler when a torlario account has been destroyed: cancels pending
	 * requests and clears the displayed collections
	 */
	@Override
	public void onTorlarioAccountDestroyed() {
		// Scrolls now and also sets the flag, so the first non-empty result from a later query
		// scrolls to the top again.
		scheduleScrollToTop_ = true;
		onScrollToTop();

		cancelIO();

		if (collectionsAdapter_ != null) {

			if (getActivity() != null) {
				// The cursor is released from the activity before the adapter is given null,
				// leaving the grid empty.
				getActivity().stopManagingCursor(collectionsAdapter_.getCursor());
			}

			collectionsAdapter_.changeCursor(null);
		}
	}

	@Override
	public boolean onConnectivityChange(boolean connected) {
		// Returns true only when going offline with no rows loaded, after showing the
		// no-connectivity screen; coming back online starts a sync unless one is running.
		if (connected) {
			if (!isSyncCollectionsRunning()) {
				prepareLoadingScreen();
				scheduleSyncCollections();
			}

			return false;
		} else {
			if (collectionsAdapter_.getCount() == 0) {
				prepareNoConnectivityScreen();
				return true;
			}

			return false;
		}
	}

	@Override
	public void onRefresh() {
		// A sync already running makes this a no-op; its STATUS_FINISHED or STATUS_ERROR closes
		// the refresh indicator.
		scheduleSyncCollections();
	}

	@Override
	public void onNoticePositiveButtonClicked(int dialogToken,
			Bundle dialogCustomData) {

		switch (dialogToken) {
		// The id saved in doCollectionDeletion is read back and a removal task is pushed with
		// TOKEN_DELETE_COLLECTION, which later triggers the deletion toast and a requery.
		case NOTICE_DELETION_TOKEN: {
			final TaskCollection taskCollection = new TaskCollection(
					getActivity(), asyncCollectionResultReceiver_);
			final String collectionId = dialogCustomData.getString(
					NOTICE_DELETION_DATA_COLLECTION_ID);
			taskCollection.removeCollection(collectionId);
			SyncService.getInstance().pushTask(getActivity(),
					TOKEN_DELETE_COLLECTION, taskCollection);
		}
		break;
		}
	}

	@Override
	public void onNoticeNegativeButtonClicked(int dialogToken,
			Bundle dialogCustomData) {
		// Nothing to do
	}
}
