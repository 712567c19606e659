/*
 * Shows the items of one friend's collection in a grid, with a follow toggle and a search button
 * added to the host activity's action bar. setSelectedCollection supplies the friend and
 * collection. On each resume the fragment queries the content provider for the collection's header
 * data and for its items, and it starts a network sync. Query results come back through
 * onQueryComplete and sync progress through onProgress, each keyed by a token. A finished sync, or
 * one that added items, re-runs the items query, so the grid is always fed from the local
 * provider. Follow toggles go to SyncService on a separate receiver, and onPause cancels the sync
 * and any pending queries.
 */
package com.torlario.apps.android.torlario.ui.phone;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torlario.apps.android.torlario.R;
import com.torlario.apps.android.torlario.adapter.FriendCollectionItemsAdapter;
import com.torlario.apps.android.torlario.provider.ProviderContract;
import com.torlario.apps.android.torlario.sync.SyncReceiver;
import com.torlario.apps.android.torlario.sync.SyncService;
import com.torlario.apps.android.torlario.sync.executors.SyncContract;
import com.torlario.apps.android.torlario.sync.executors.SyncFriendCollectionContent;
import com.torlario.apps.android.torlario.sync.workers.TaskFriendCollection;
import com.torlario.apps.android.torlario.ui.BaseActivity;
import com.torlario.apps.android.torlario.ui.BaseFragment;
import com.torlario.apps.android.torlario.ui.FullscreenActivity;
import com.torlario.apps.android.torlario.ui.OpenLinkActivity;
import com.torlario.apps.android.torlario.ui.SearchActivity;
import com.torlario.apps.android.torlario.ui.core.ActionBar;
import com.torlario.apps.android.torlario.ui.core.CoreActivity;
import com.torlario.apps.android.torlario.ui.widget.FlexGridFragment;
import com.torlario.apps.android.torlario.ui.widget.FlexGridView;
import com.torlario.apps.android.torlario.utils.Analytics;
import com.torlario.apps.android.torlario.utils.DetachableAsyncQueryHandler;
import com.torlario.apps.android.torlario.utils.Logger;

import java.net.URISyntaxException;

public class FriendCollectionContentFragment extends FlexGridFragment implements BaseFragment, DetachableAsyncQueryHandler.AsyncQueryListener, SyncReceiver.AsyncResultReceiver {
	private static final String TAG = FriendCollectionContentFragment.class.getSimpleName();

    private static final int ACTION_BUTTON_SWITCH_FOLLOWING = 2024;
    private static final int ACTION_BUTTON_SEARCH = 2025;

	// TOKEN for query
	private static final int QUERY_FRIEND_COLLECTION_TOKEN = 1;
	/**
	 * onQueryComplete matches these tokens, and cancelOperation uses them so each kind of query
	 * can be cancelled on its own.
	 */
	private static final int QUERY_FRIEND_COLLECTION_CONTENT_TOKEN = 2;

	// TOKEN for sync task
	private static final int SYNC_FRIEND_COLLECTION_TOKEN = 1;
	/**
	 * The query and sync tokens share the values 1 and 2, but they reach different callbacks, so
	 * they never collide.
	 */
	private static final int SYNC_FRIEND_COLLECTION_CONTENT_TOKEN = 2;

	// TOKEN for tasks
	private final static int TASK_TOKEN_FOLLOW_COLLECTION = 1;

	/**
	 * Delivers provider query results to onQueryComplete on this fragment.
	 */
	private DetachableAsyncQueryHandler asyncQueryHandler_;
	/**
	 * A separate receiver for follow tasks, because TASK_TOKEN_FOLLOW_COLLECTION has the same
	 * value as SYNC_FRIEND_COLLECTION_TOKEN and could not be told apart on a shared receiver.
	 */
	private SyncReceiver.DetachableAsyncResultReceiver asyncCollectionTaskResultReceiver_;
	private SyncReceiver.DetachableAsyncResultReceiver asyncResultReceiver_;

	/**
	 * setSelectedCollection sets these fields, and onQueryFriendCollectionComplete overwrites
	 * them; the header, the queries, the sync and the item intents all read them.
	 */
	private String collectionId_;
	private String collectionName_;
	private String friendId_;
	private String friendName_;
	private int collectionTotalItem_;
	/**
	 * Mirrors the provider's followed column and sets the follow toggle's checked state.
	 */
	private boolean isCollectionFollowed_;
	
	// Asynctask for syncing data
	private SyncFriendCollectionContent syncFriendCollectionContent_ = null;

	// Layout loading screen
	private FlexGridView flexGridView_;
    /**
     * Exactly one of these three panels is made visible by each prepare method.
     */
    private View emptyScreen_ = null;
    private TextView emptyScreenTitle_ = null;
    private TextView emptyScreenDescription_ = null;
    private View noConnectivityScreen_ = null;
    private View loadingScreen_ = null;

	private FriendCollectionItemsAdapter collectionItemsAdapter_;
	/**
	 * A null or empty value means the items query is not filtered.
	 */
	private String searchQuery_ = null;

    private ActionBar.ActionToggleButton actionFollow_ = null;
    private ActionBar.ActionButton actionSearch_ = null;

	/**
	 * Because the instance is retained, activity recreation does not send the analytics page view
	 * again.
	 */
	private boolean tracked_ = false;

	/**
	 * * * * FRAGMENT * * * *
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A retained instance keeps its fields across activity recreation. onCreate does not run
		// again, so the action bar buttons are added in onCreateView for each activity.
		setRetainInstance(true);

		final BaseActivity baseActivity = (BaseActivity) getActivity();

		// This toggle has no drawable and shows text only; when checked it means "followed", so
		// its on-text is the unfollow label.
		actionFollow_ = new ActionBar.ActionToggleButton() {
            @Override
            public int getId() {
                return ACTION_BUTTON_SWITCH_FOLLOWING;
            }

            @Override
            public int getType() {
                return TYPE_TOGGLE_BUTTON;
            }

            @Override
            public int getDrawable() {
                return 0;
            }

            @Override
            public String getTextOn() {
                return FriendCollectionContentFragment.this.getResources().getString(R.string.button_unfollow_collection);
            }

            @Override
            public String getTextOff() {
                return FriendCollectionContentFragment.this.getResources().getString(R.string.button_follow_collection);
            }

            @Override
            public void onActionChecked(boolean checked) {
                // Nothing is sent while offline, and doCollectionFollow repeats the same check.
                if (getActivity() != null && ((BaseActivity) getActivity()).isOnline()) {
                	doCollectionFollow(checked);
                }
            }
        };

		// An icon-only button, since getText returns null; a click opens SearchActivity through
		// onSearchRequested.
		actionSearch_ = new ActionBar.ActionButton() {
            @Override
            public int getId() {
                return ACTION_BUTTON_SEARCH;
            }

            @Override
            public int getType() {
                return TYPE_BUTTON;
            }

            @Override
            public int getDrawable() {
                return R.drawable.search_phone_button_selector;
            }

            @Override
            public CharSequence getText() {
                return null;
            }

            @Override
            public void onActionClicked() {
            	FriendCollectionContentFragment.this.onSearchRequested();
            }
        };

		// These are built once in onCreate, so with a retained instance the handler and receivers
		// outlive each activity.
		asyncQueryHandler_ = new DetachableAsyncQueryHandler(baseActivity.getContentResolver(), this);

		asyncResultReceiver_ = new SyncReceiver.DetachableAsyncResultReceiver();
		asyncResultReceiver_.setReceiver(this);

		asyncCollectionTaskResultReceiver_ = new SyncReceiver.DetachableAsyncResultReceiver();
		asyncCollectionTaskResultReceiver_.setReceiver(new SyncReceiver.AsyncResultReceiver() {
			@Override
			public void onProgress(int progress, Bundle data) {
				// Progress for a detached or paused fragment is only logged.
				if (getActivity() != null && isResumed()) {
					// Reads the task token from the result bundle; any token other than the follow
					// token is ignored.
					int token = data.getInt("com.torlario.apps.android.torlario.extra.TOKEN");

					switch (token) {
					case TASK_TOKEN_FOLLOW_COLLECTION:
						onFollowCollectionProgress(progress, data);
						break;
					}
				} else {
					Logger.info(TAG, "no activity found");
				}
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	}

	/**
	 * Always reports the back press as not handled.
	 */
	public boolean onBackPressed() {
		// Not used
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		BaseActivity baseActivity = (BaseActivity) getActivity();
		baseActivity.getTheActionBar().addAction(actionFollow_);
		baseActivity.getTheActionBar().addAction(actionSearch_);

		View view = inflater.inflate(R.layout.fragment_collection_content_grid, container, false);

		flexGridView_ = (FlexGridView) view.findViewById(R.id.grid);

		// Empty screen
		emptyScreen_ = view.findViewById(R.id.empty_screen);
		// Tapping the empty panel retries the sync, unless a sync is already running.
		emptyScreen_.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isSyncFriendCollectionContentRunning()) {
					prepareLoadingScreen();
					scheduleSyncFriendCollectionContent();
				}
			}
		});
		emptyScreenTitle_ = (TextView) view.findViewById(R.id.empty_screen_title);
		emptyScreenDescription_ = (TextView) view.findViewById(R.id.empty_screen_description);

		// No connectivity screen
		noConnectivityScreen_ = view.findViewById(R.id.no_connectivity_screen);

		// Loading screen
		loadingScreen_ = view.findViewById(R.id.loading_screen);

		// The new adapter starts with no cursor until the items query returns.
		collectionItemsAdapter_ = new FriendCollectionItemsAdapter(getActivity());

		flexGridView_.setAdapter(collectionItemsAdapter_);

		return view;
	}

	@Override
	public boolean onConnectivityChange(boolean connected) {
		if (connected) {
			if (!isSyncFriendCollectionContentRunning()) {
				prepareLoadingScreen();
				scheduleSyncFriendCollectionContent();
			}
		} else {
			if (collectionItemsAdapter_.getCount() == 0) {
				prepareNoConnectivityScreen();
				return true;
			}
		}

		return false;
	}

	@Override
	public void onResume() {
		super.onResume();

		CoreActivity coreActivity = (CoreActivity) getActivity();

        coreActivity.getTheActionBar().enableSearch();

		// Cached rows are queried before the sync starts, and the sync's progress triggers further
		// queries of the items.
		scheduleQueryFriendCollection();
		scheduleQueryFriendCollectionContent();
		scheduleSyncFriendCollectionContent();

		// Draws the header from the fields set by setSelectedCollection; the header query redraws
		// it when it completes.
		updateHeader();

		if (!tracked_) {
			tracked_ = true;
			// For friend "f1" and collection "c9" the tracked path is
			// "/friends/f1/collections/c9".
			Analytics.getInstance(coreActivity).track("/friends/"+friendId_+"/collections/"+collectionId_);
		}
	}

	@Override
	public void onPause() {
	    super.onPause();

	    // Results that arrive after this point are also dropped by the isResumed checks in the
	    // callbacks.
	    cancelIO();
	}

	/**
	 * Re-runs only the local items query with the new filter; no sync is started.
	 */
	public void setSearchQuery(String searchQuery) {
		searchQuery_ = searchQuery;

		scheduleQueryFriendCollectionContent();
	}

	/**
	 * Expected before the fragment resumes, since onResume builds the queries, the sync and the
	 * analytics path from these fields. actionFollow_ is null until onCreate has run, hence the
	 * check.
	 */
	public void setSelectedCollection(String collectionName, int collectionTotalItem, String friendId, String friendName, String collectionId, boolean isCollectionFollowed) {
		collectionName_ = collectionName;
		collectionTotalItem_ = collectionTotalItem;
		friendId_ = friendId;
		friendName_ = friendName;
		collectionId_ = collectionId;
		isCollectionFollowed_ = isCollectionFollowed;

		if (actionFollow_ != null) {
			actionFollow_.setChecked(isCollectionFollowed_);
		}
	}

	/**
	 * * * * ASYNCTASKS AND CONTENT RESOLVER RESULT RECEIVER * * * *
	 */

	@Override
	public void onQueryComplete(int token, Object cookie, Cursor cursor) {
		// A cursor that is not handed to a handler is closed here, because nothing else would take
		// ownership of it.
		if (getActivity() != null && isResumed()) {
			switch (token) {
			case QUERY_FRIEND_COLLECTION_TOKEN:
				onQueryFriendCollectionComplete(cursor);
				break;
			case QUERY_FRIEND_COLLECTION_CONTENT_TOKEN:
				onQueryFriendCollectionContentComplete(cursor);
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

	@Override
	public void onProgress(int progress, Bundle data) {
		// Progress that arrives while paused is dropped; the next onResume queries the items again
		// anyway.
		if (getActivity() != null && isResumed()) {
			int token = data.getInt("com.torlario.apps.android.torlario.extra.TOKEN");

			switch (token) {
			case SYNC_FRIEND_COLLECTION_CONTENT_TOKEN:
				onSyncFriendCollectionContentProgress(progress, data);
				break;
			}
		}
	}

	/**
	 * * * * IO MANAGEMENT * * * *
	 */

	private void cancelIO() {
		// Cancels the network sync first, then the sync's follow-up provider queries.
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
	 * * * * NETWORK * * * *
	 */

	private void scheduleSyncFriendCollectionContent() {
		if (!isSyncFriendCollectionContentRunning()) {
			// An AsyncTask can run only once, so a finished task is replaced with a new one; a
			// task that is still pending is reused.
			if (syncFriendCollectionContent_ == null ||
			    syncFriendCollectionContent_.getStatus() == AsyncTask.Status.FINISHED) {
				syncFriendCollectionContent_ = new SyncFriendCollectionContent(getActivity(), SYNC_FRIEND_COLLECTION_CONTENT_TOKEN, asyncResultReceiver_);
			}

			syncFriendCollectionContent_.sync(friendId_, collectionId_);
		}
	}

	private void cancelSyncFriendCollectionContent() {
		// Only a running task is cancelled and dropped; a pending or finished one stays for
		// scheduleSyncFriendCollectionContent to reuse or replace.
		if (syncFriendCollectionContent_ != null && syncFriendCollectionContent_.getStatus() == AsyncTask.Status.RUNNING) {
			syncFriendCollectionContent_.cancel(true);
			syncFriendCollectionContent_ = null;
		}
	}

	private boolean isSyncFriendCollectionContentRunning() {
		return syncFriendCollectionContent_ != null && syncFriendCollectionContent_.getStatus() == AsyncTask.Status.RUNNING;
	}

	private void onSyncFriendCollectionContentProgress(int progress, Bundle data) {
		switch (progress) {
		case SyncContract.STATUS_ERROR:
			// Only a 404 changes the screen; other error codes leave the current panel and the
			// grid as they are.
			int httpCode = data.getInt("com.torlario.apps.android.torlario.extra.meta.ERROR_CODE");
			
			if (httpCode == 404) {
				BaseActivity baseActivity = (BaseActivity) getActivity();
				
				prepareEmptyScreen(R.string.empty_screen_title_collection_not_found,
								   R.string.empty_screen_description_collection_not_found);

				// Clear old data
				if (collectionItemsAdapter_.getCursor() != null) {
                    // The activity stops managing the old cursor before changeCursor(null) closes
                    // it.
                    getActivity().stopManagingCursor(collectionItemsAdapter_.getCursor());
                }

                collectionItemsAdapter_.changeCursor(null);
			}
			break;
		case SyncContract.STATUS_FINISHED:
			// Data written by the sync reaches the grid only through this provider re-query.
			scheduleQueryFriendCollectionContent();

			break;
		case SyncContract.STATUS_NEW_ITEMS_ADDED:
			scheduleQueryFriendCollectionContent();
			
			break;
		}
	}

	/**
	 * * * * CONTENT RESOLVER * * * *
	 */

	private void scheduleQueryFriendCollectionContent() {
		// Selection
		String selection = null;

		// For the query cat, both LIKE clauses get '%cat%'. sqlEscapeString adds the quotes and
		// doubles any inner quote, so o'k becomes '%o''k%'.
		if (searchQuery_ != null && searchQuery_.length() != 0) {
			selection = "("
					+ "friend_collection_content_name" + " LIKE "
					+ DatabaseUtils.sqlEscapeString("%" + searchQuery_ + "%")
					+ " OR "

					+ "friend_collection_contentdescription" + " LIKE "
					+ DatabaseUtils.sqlEscapeString("%" + searchQuery_ + "%")
					+ ")";
		}

		// The cookie is not read in onQueryComplete. Rows are sorted newest item update first.
		asyncQueryHandler_.startQuery(
			QUERY_FRIEND_COLLECTION_CONTENT_TOKEN,
			Integer.valueOf(0),
			ProviderContract.FriendCollection.buildCollectionUri(friendId_, collectionId_),
			null,
			selection,
			null,
			"friend_collection_content.friend_collection_content_item_update_date DESC");
	}

	private void cancelQueryFriendCollectionContent() {
		asyncQueryHandler_.cancelOperation(QUERY_FRIEND_COLLECTION_CONTENT_TOKEN);
	}

	private void onQueryFriendCollectionContentComplete(Cursor cursor) {
		BaseActivity baseActivity = (BaseActivity) getActivity();

		// An empty result picks a panel: loading if a sync is running, otherwise the empty panel
		// when online or the no-connectivity panel when offline. A non-empty result leaves the
		// panels unchanged.
		if (cursor == null || cursor.getCount() == 0) {
			if (!isSyncFriendCollectionContentRunning()) {
				if (baseActivity != null && baseActivity.isOnline()) {
					prepareEmptyScreen(R.string.empty_screen_title_empty_collections,
							           R.string.empty_screen_description_friend_empty_collections);
				} else {
					prepareNoConnectivityScreen();
				}
			} else {
				prepareLoadingScreen();
			}
		}

		// Swaps the managed cursor: the activity stops managing the old one, the adapter closes it
		// in changeCursor, and then the activity starts managing the new one.
		if (collectionItemsAdapter_.getCursor() != null) {
			baseActivity.stopManagingCursor(collectionItemsAdapter_.getCursor());
		}

		collectionItemsAdapter_.changeCursor(cursor);
		
		if (cursor != null) {
			baseActivity.startManagingCursor(cursor);
		}
	}

	private void scheduleQueryFriendCollection() {
		// Reads the header row by filtering the friend's collections on the escaped collection id.
		asyncQueryHandler_.startQuery(
			QUERY_FRIEND_COLLECTION_TOKEN,
			Integer.valueOf(0),
			ProviderContract.Friend.buildFriendCollectionUri(friendId_),
			null,
			"friend_collection_id" + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(collectionId_)),
			null,
			null);
	}

	private void cancelQueryFriendCollection() {
		asyncQueryHandler_.cancelOperation(QUERY_FRIEND_COLLECTION_TOKEN);
	}

	private void onQueryFriendCollectionComplete(Cursor cursor) {
		if (cursor != null) {
			// Only the first row is read; if there are no rows, the current fields are kept.
			if (cursor.moveToFirst()) {
				int collectionNameColumn = cursor.getColumnIndexOrThrow("friend_collection_name");
				int collectionTotalColumn = cursor.getColumnIndexOrThrow("friend_collection_total");
				int collectionFollowed = cursor.getColumnIndexOrThrow("friend_collection_followed");

				collectionName_ = cursor.getString(collectionNameColumn);
				collectionTotalItem_ = cursor.getInt(collectionTotalColumn);
				// Any non-zero value counts as followed.
				isCollectionFollowed_ = cursor.getShort(collectionFollowed) == 0 ? false : true;

				updateHeader();
			}

			// This cursor is never given to an adapter, so it is closed here.
			cursor.close();
		}
	}

	/**
	 * * * * UI * * * * 
	 */

	private void resetContent() {
		if (syncFriendCollectionContent_ != null && syncFriendCollectionContent_.getStatus() == AsyncTask.Status.RUNNING) {
			syncFriendCollectionContent_.cancel(true);
			syncFriendCollectionContent_ = null;
		}

		// Scrolls the grid back to the top before its rows are cleared.
		flexGridView_.setSelection(0);
		
		if (collectionItemsAdapter_ != null) {
			if (getActivity() != null) {
				// Runs when the account is destroyed; the cursor is released from the activity
				// only while the fragment is attached.
				getActivity().stopManagingCursor(collectionItemsAdapter_.getCursor());
			}
			
			collectionItemsAdapter_.changeCursor(null);
		}
	}
	
	private void updateHeader() {
		if (getActivity() != null) {
			BaseActivity baseActivity = (BaseActivity) getActivity();

			ActionBar actionBar = baseActivity.getTheActionBar();

			if (actionBar != null) {
				// The name is HTML-escaped before it is wrapped in bold, so "A&B" becomes
				// "<b>A&amp;B</b>" and displays as a bold A&B.
				actionBar.setTitle(Html.fromHtml("<b>" + TextUtils.htmlEncode(String.valueOf(collectionName_)) + "</b>"));
                actionBar.showTitle();

				// The count chooses the plural form and also fills in its number; " by " and the
				// friend name are appended after it.
				actionBar.setSubTitle(
					getResources().getQuantityString(R.plurals.number_of_items,
													 collectionTotalItem_,
													 collectionTotalItem_) + " by " + friendName_);
                actionBar.showSubTitle();

				// Keeps the toggle in step with the followed state from the latest query.
				actionFollow_.setChecked(isCollectionFollowed_);
			}
		}
	}

	/**
	 * * * * UI - FLEXGRID VIEW * * * *
	 */

	@Override
	public void onFlexGridItemClick(FlexGridView parent, View v, int position, long id) {
		// The adapter stores a ViewHolder on each item view under itemview_tag; its kind chooses
		// the action below.
		FriendCollectionItemsAdapter.ViewHolder holder = (FriendCollectionItemsAdapter.ViewHolder) v.getTag(R.id.itemview_tag);

		// Images open full screen by item id, links open OpenLinkActivity by ref, stacks do
		// nothing, and any other kind is opened from its url.
		if (holder.kind.equals("image")) {
			Intent i = new Intent(getActivity(), FullscreenActivity.class);

			i.putExtra("com.torlario.apps.android.torlario.extra.FRIEND_ID", friendId_);
			i.putExtra("com.torlario.apps.android.torlario.extra.COLLECTION_ID", collectionId_);
			i.putExtra("com.torlario.apps.android.torlario.extra.ITEM_ID", holder.baseID);

			startActivity(i);
		} else if (holder.kind.equals("link")) {
			Intent i = new Intent(getActivity(), OpenLinkActivity.class);

			i.putExtra("com.torlario.apps.android.torlario.extra.FRIEND_ID", friendId_);
			i.putExtra("com.torlario.apps.android.torlario.extra.ITEM_REF", holder.ref);
			i.putExtra("com.torlario.apps.android.torlario.extra.ITEM_COLLECTION_ID", collectionId_);

			startActivity(i);
		} else if (holder.kind.equals("stack")) {
			// Stacks are not opened
		} else {
			Intent i;
			try {
				// The url is parsed as an intent. The component and selector are cleared and the
				// browsable category is added, so only activities that declare themselves
				// browsable can match it.
				i = Intent.parseUri(holder.url, 0);
				i.addCategory(Intent.CATEGORY_BROWSABLE);
				i.setComponent(null);
				i.setSelector(null);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			} catch (URISyntaxException e) {
				// A url that cannot be parsed is ignored.
				return;
			}

			try {
				// If no activity matches, or launching it is refused, the click is silently
				// ignored.
				startActivity(i);
			} catch (ActivityNotFoundException e) {
			} catch (SecurityException e) {
			}
		}

	}

	/**
	 * * * * UI EMPTY SCREEN * * * *
	 */

	private void prepareLoadingScreen() {
		// Each prepare method sets all three panels, so the previous state never matters.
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
	 * * * * ACTIONS BUTTONS * * * *
	 */

	private void doCollectionFollow(boolean follow) {
		if (getActivity() != null && ((BaseActivity) getActivity()).isOnline()) {
			// The task reports through asyncCollectionTaskResultReceiver_, which dispatches it to
			// onFollowCollectionProgress by the follow token.
			TaskFriendCollection task = new TaskFriendCollection(getActivity(), asyncCollectionTaskResultReceiver_);

			task.setFollowed(friendId_, collectionId_, follow);

			SyncService.getInstance().pushTask(getActivity(), TASK_TOKEN_FOLLOW_COLLECTION, task);
		}
	}

	private void onFollowCollectionProgress(int progress, Bundle data) {
		switch (progress) {
		case SyncContract.STATUS_ERROR:
			// As in the sync handler, only a 404 shows the not-found panel and clears the grid.
			int httpCode = data.getInt("com.torlario.apps.android.torlario.extra.meta.ERROR_CODE");
			
			if (httpCode == 404) {
				BaseActivity baseActivity = (BaseActivity) getActivity();
				
				prepareEmptyScreen(R.string.empty_screen_title_collection_not_found,
								   R.string.empty_screen_description_collection_not_found);

				// Clear old data
				if (collectionItemsAdapter_.getCursor() != null) {
                    getActivity().stopManagingCursor(collectionItemsAdapter_.getCursor());
                }

                collectionItemsAdapter_.changeCursor(null);
			}
			// falls through: the collection is queried again in both cases
		case SyncContract.STATUS_FINISHED:
			// Re-reading the header row refreshes the toggle through updateHeader with the stored
			// followed state.
			scheduleQueryFriendCollection();
			break;
		}
	}

	/**
	 * * * * SEARCH FRAGMENT HELPER * * * *
	 */

	@Override
	public void onScrollToTop() {
		// Scrolls to the first item of the grid.
		flexGridView_.setSelection(0);
	}

	/**
	 * Typing in the search field is ignored here; filtering goes through setSearchQuery or
	 * SearchActivity.
	 */
	@Override
	public void searchQueryChanging(String query) {
	}

	@Override
	public void searchQueryChanged(String query) {
	}

	@Override
	public void onTorlarioAccountDestroyed() {
		// Cancels a running sync and empties the grid.
		resetContent();
	}

	@Override
	public boolean onSearchRequested() {
		Bundle extras = new Bundle();
		// The friend id goes under the USER_ID key so that SearchActivity can scope its provider
		// query.
		extras.putString("com.torlario.apps.android.torlario.extra.USER_ID", friendId_);
		extras.putString("com.torlario.apps.android.torlario.extra.COLLECTION_ID", collectionId_);

		Intent i = new Intent(getActivity(), SearchActivity.class);
		i.putExtra("com.torlario.apps.android.torlario.extra.SEARCH_IN", SearchActivity.SEARCH_IN_FRIEND_COLLECTION_CONTENT);
		i.putExtra("com.torlario.apps.android.torlario.extra.SEARCH_PROVIDER_ARGUMENTS", extras);

		startActivity(i);

		// Reports the search request as handled.
		return true;
	}
}
