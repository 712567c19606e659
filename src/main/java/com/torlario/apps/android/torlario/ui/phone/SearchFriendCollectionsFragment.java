/*
 * Shows one friend's collections as a grid in the search screen, narrowed by the current search
 * text. Every query change first loads the friend's profile row in the background. Only when that
 * row arrives does the code fill the name fields, update the search hint and start the collections
 * query. That query's cursor goes to the adapter, and an empty result also shows one of three
 * status screens. Results that arrive after a pause or detach are closed and dropped, and pausing
 * cancels both pending queries.
 */
package com.torlario.apps.android.torlario.ui.phone;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.torlario.apps.android.torlario.R;
import com.torlario.apps.android.torlario.adapter.FriendCollectionsAdapter;
import com.torlario.apps.android.torlario.provider.ProviderContract;
import com.torlario.apps.android.torlario.ui.BaseActivity;
import com.torlario.apps.android.torlario.ui.BaseFragment;
import com.torlario.apps.android.torlario.ui.FriendCollectionContentActivity;
import com.torlario.apps.android.torlario.ui.SearchActivity;
import com.torlario.apps.android.torlario.ui.core.GridFragment;
import com.torlario.apps.android.torlario.ui.widget.PullToRefreshExtendedGridView;
import com.torlario.apps.android.torlario.utils.Analytics;
import com.torlario.apps.android.torlario.utils.DetachableAsyncQueryHandler;

public class SearchFriendCollectionsFragment extends GridFragment implements BaseFragment, DetachableAsyncQueryHandler.AsyncQueryListener {
	public static final String EXTRA_USER_ID = "com.torlario.apps.android.torlario.extra.USER_ID";

	/**
	 * Tokens route each result in onQueryComplete and name the pending operation that
	 * cancelOperation drops, so each of the two queries needs its own value.
	 */
	private static final int QUERY_FRIEND_PROFILE_TOKEN = 1;
	private static final int QUERY_FRIEND_COLLECTIONS_TOKEN = 2;

	private PullToRefreshExtendedGridView pullToRefreshExtendedGridView_;
	private GridView gridView_;
	private FriendCollectionsAdapter publicCollectionsAdapter_ = null;
	private DetachableAsyncQueryHandler asyncQueryHandler_;

	private View emptyScreen_ = null;
	private TextView emptyScreenTitle_ = null;
	private TextView emptyScreenDescription_ = null;
	private View noConnectivityScreen_ = null;
	private View loadingScreen_ = null;
	private View noSearchResultScreen_ = null;

	private String name_ = null;
	private String firstname_ = null;
	private String lastname_ = null;
	private String username_ = null;
	private String picture_ = null;
	/**
	 * Set only in setArguments, then used in both query URIs, the analytics path and the extras
	 * passed on item click.
	 */
	private String userId_;
	private String searchQuery_ = null;
	/**
	 * Makes the analytics call in onResume run once per fragment instance, however often the
	 * fragment resumes.
	 */
	private boolean tracked_ = false;

	@Override
	public void setArguments(Bundle arguments) {
		super.setArguments(arguments);

		// The arguments Bundle must not be null, since getString is called on it directly.
		userId_ = arguments.getString(EXTRA_USER_ID);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Activity activity = getActivity();
		// Results come back to this fragment through onQueryComplete, so this handler must exist
		// before any search callback schedules a query.
		asyncQueryHandler_ = new DetachableAsyncQueryHandler(activity.getContentResolver(), this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (publicCollectionsAdapter_ != null) {
			// The adapter is created in onCreateView, so it is still null here if no view was ever
			// built.
			publicCollectionsAdapter_.cleanup();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.fragment_public_collections_search_result, container, false);

		pullToRefreshExtendedGridView_ = (PullToRefreshExtendedGridView) fragmentView.findViewById(R.id.pulltorefresh_view);
		pullToRefreshExtendedGridView_.setPullToRefreshEnabled(false);
		gridView_ = pullToRefreshExtendedGridView_.getRefreshableView();
		pullToRefreshExtendedGridView_.setPullToRefreshEnabled(false);

		emptyScreen_ = fragmentView.findViewById(R.id.empty_screen);
		emptyScreenTitle_ = (TextView) fragmentView.findViewById(R.id.empty_screen_title);
		emptyScreenDescription_ = (TextView) fragmentView.findViewById(R.id.empty_screen_description);
		noConnectivityScreen_ = fragmentView.findViewById(R.id.no_connectivity_screen);
		loadingScreen_ = fragmentView.findViewById(R.id.loading_screen);
		noSearchResultScreen_ = fragmentView.findViewById(R.id.no_search_result_screen);

		pullToRefreshExtendedGridView_.setDisableScrollingWhileRefreshing(false);
		gridView_.setCacheColorHint(0);

		// The adapter starts with no cursor; onFriendCollectionsQueryComplete supplies one after
		// each collections query.
		publicCollectionsAdapter_ = new FriendCollectionsAdapter(getActivity(), gridView_);
		gridView_.setAdapter(publicCollectionsAdapter_);

		return fragmentView;
	}

	@Override
	public boolean onSearchRequested() {
		return false;
	}

	@Override
	public void searchQueryChanging(String searchQuery) {
		// The query is stored rather than passed on because the collections query reads it later,
		// once the profile query completes.
		searchQuery_ = searchQuery;

		scheduleQueryFriendProfile();
	}

	@Override
	public void searchQueryChanged(String searchQuery) {
		// A final query is handled the same way as one still being typed: each restarts the
		// profile, then collections chain.
		searchQueryChanging(searchQuery);
	}

	@Override
	public void onResume() {
		super.onResume();

		((SearchActivity) getActivity()).searchIsReady();
		if (!tracked_) {
			tracked_ = true;
			Analytics.getInstance(getActivity()).track("/search/friends/" + userId_ + "/collections");
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Pending queries are cancelled here; any result already in flight is also discarded by
		// the isResumed check in onQueryComplete.
		cancelIO();
	}

	/*
	 * Interface methods.
	 */

	@Override
	public void onGridItemClick(GridView gridView, View itemView, int position, long id) {
		// The adapter stores its ViewHolder under this tag key; an item with no tag ignores the
		// click.
		final FriendCollectionsAdapter.ViewHolder viewHolder = (FriendCollectionsAdapter.ViewHolder) itemView.getTag(R.id.itemview_tag);

		if (viewHolder != null) {
			// May be null when the profile has neither a full first and last name nor a plain
			// name.
			CharSequence name = getProfileName();

			Intent intent = new Intent(getActivity(), FriendCollectionContentActivity.class);

			intent.putExtra("com.torlario.apps.android.torlario.extra.SELECTED_COLLECTION_NAME", viewHolder.name);

			intent.putExtra("com.torlario.apps.android.torlario.extra.SELECTED_COLLECTION_TOTAL_ITEM", viewHolder.total);
			intent.putExtra("com.torlario.apps.android.torlario.extra.SELECTED_FRIEND_ID", userId_);
			intent.putExtra("com.torlario.apps.android.torlario.extra.SELECTED_FRIEND_NAME", name);
			intent.putExtra("com.torlario.apps.android.torlario.extra.SELECTED_FRIEND_PICTURE", picture_);
			intent.putExtra("com.torlario.apps.android.torlario.extra.SELECTED_COLLECTION_ID", viewHolder.id);
			intent.putExtra("com.torlario.apps.android.torlario.extra.SELECTED_COLLECTION_FOLLOWED", viewHolder.isFollowed);
			startActivity(intent);
		}
	}

	@Override
	public void onQueryComplete(int token, Object cookie, Cursor cursor) {
		// Nothing else will own this cursor once the fragment is paused or detached, so it is
		// closed here to avoid leaking it.
		if (getActivity() == null || !isResumed()) {
			if (cursor != null) {
				cursor.close();
			}
			return;
		}

		switch (token) {
			case QUERY_FRIEND_PROFILE_TOKEN:
				onFriendProfileQueryComplete(cursor);
				break;
			case QUERY_FRIEND_COLLECTIONS_TOKEN:
				onFriendCollectionsQueryComplete(cursor);
				break;
			default:
				// Results with an unknown token are closed so their cursor is not leaked.
				if (cursor != null) {
					cursor.close();
				}
				break;
		}
	}

	private void cancelIO() {
		cancelNetworkRequest();
		cancelContentProviderRequest();
	}

	private void cancelNetworkRequest() {
	}

	private void cancelContentProviderRequest() {
		cancelQueryFriendProfile();
		cancelQueryFriendCollections();
	}

	/*
	 * Friends collection queries methods.
	 */

	private void scheduleQueryFriendCollections() {
		// LOWER makes the sort ignore case, so names starting with "b" and "B" sort together.
		String order = "LOWER(friend_collection_name)";
		String selection = null;
		if (searchQuery_ != null && searchQuery_.length() > 0) {
			// The text is wrapped in % for a substring match and quoted by sqlEscapeString, which
			// doubles single quotes: typing O'x gives friend_collection_name LIKE '%O''x%'. An
			// empty or null query leaves the selection null, so every collection is returned.
			selection = "friend_collection_name LIKE " + DatabaseUtils.sqlEscapeString("%" + searchQuery_ + "%");
		}
		// A null projection asks for all columns; the Integer cookie is not read in
		// onQueryComplete.
		asyncQueryHandler_.startQuery(QUERY_FRIEND_COLLECTIONS_TOKEN, Integer.valueOf(0), ProviderContract.Friend.buildFriendCollectionUri(userId_), null, selection, null, order);
	}

	private void cancelQueryFriendCollections() {
		asyncQueryHandler_.cancelOperation(QUERY_FRIEND_COLLECTIONS_TOKEN);
	}

	private void onFriendCollectionsQueryComplete(Cursor cursor) {
		// Empty screen update
		BaseActivity activity = (BaseActivity) getActivity();
		// Picks the status screen for an empty result: offline shows no connectivity, otherwise
		// non-empty search text shows no results, otherwise the generic empty screen. The empty
		// cursor still reaches the adapter below.
		if (cursor == null || cursor.getCount() == 0) {
			if (activity == null || !activity.isOnline()) {
				prepareNoConnectivityScreen();
			} else {
				if (searchQuery_ != null && searchQuery_.length() != 0) {
					prepareNoSearchResultScreen();
				} else {
					prepareEmptyScreen(R.string.empty_screen_title_no_public_collections, R.string.empty_screen_description_no_friend_public_collections);
				}
			}
		}

		// Update of the adapter.
		if (publicCollectionsAdapter_.getCursor() != null) {
			// The activity stops tracking the cursor that is about to be replaced, so it does not
			// keep managing one the adapter no longer uses.
			getActivity().stopManagingCursor(publicCollectionsAdapter_.getCursor());
		}
		publicCollectionsAdapter_.changeCursor(cursor);

		if (cursor != null) {
			// The new cursor is handed to the activity's managed cursor lifecycle.
			getActivity().startManagingCursor(cursor);
		}
	}

	/*
	 * Friend profile queries methods.
	 */

	private void scheduleQueryFriendProfile() {
		// Binding the id as a ? argument keeps it out of the SQL text.
		String selection = "friend.friend_id = ?";
		String[] selectionArgs = new String[] { String.valueOf(userId_) };
		asyncQueryHandler_.startQuery(QUERY_FRIEND_PROFILE_TOKEN, Integer.valueOf(0), ProviderContract.Friend.CONTENT_URI, null, selection, selectionArgs, null);
	}

	private void cancelQueryFriendProfile() {
		asyncQueryHandler_.cancelOperation(QUERY_FRIEND_PROFILE_TOKEN);
	}

	private void onFriendProfileQueryComplete(Cursor cursor) {
		if (cursor != null) {
			// With no profile row, the collections query is never started, so the grid keeps its
			// previous contents.
			if (cursor.getCount() > 0) {
				int columnName = cursor.getColumnIndexOrThrow("friend_name");
				int columnFirstname = cursor.getColumnIndexOrThrow("friend_firstname");
				int columnLastname = cursor.getColumnIndexOrThrow("friend_lastname");
				int columnUsername = cursor.getColumnIndexOrThrow("friend_username");
				int columnPicture = cursor.getColumnIndexOrThrow("friend_picture");
				// Throws if the column is missing from the result.
				cursor.getColumnIndexOrThrow("friend_total_public_collections");

				// Only the first row is read; any further rows for the same id are ignored.
				if (cursor.moveToFirst()) {
					name_ = cursor.getString(columnName);
					firstname_ = cursor.getString(columnFirstname);
					lastname_ = cursor.getString(columnLastname);
					username_ = cursor.getString(columnUsername);
					picture_ = cursor.getString(columnPicture);

					CharSequence name = getProfileName();
					SearchActivity activity = (SearchActivity) getActivity();
					if (activity != null) {
						// The hint is formatted with the profile name, which may be null when no
						// usable name was found.
						activity.updateSearchHint(getResources().getString(R.string.search_friend_collections_hint, name));
					}

					// The collections query is chained here, so it only runs after the profile is
					// loaded and the name needed for the click extras is known.
					scheduleQueryFriendCollections();
				}
			}
			// The strings have already been copied out by getString, so the cursor can be closed
			// here on every path that received one.
			cursor.close();
		}
	}

	/*
	 * Screen style methods.
	 */

	private void prepareLoadingScreen() {
		loadingScreen_.setVisibility(View.VISIBLE);
		noConnectivityScreen_.setVisibility(View.GONE);
		emptyScreen_.setVisibility(View.GONE);
		noSearchResultScreen_.setVisibility(View.GONE);
	}

	/**
	 * Takes string resource ids rather than text and resolves them through the fragment's
	 * Resources.
	 */
	private void prepareEmptyScreen(int title, int description) {
		Resources resources = getResources();
		loadingScreen_.setVisibility(View.GONE);
		noConnectivityScreen_.setVisibility(View.GONE);
		noSearchResultScreen_.setVisibility(View.GONE);
		emptyScreen_.setVisibility(View.VISIBLE);
		emptyScreenTitle_.setText(resources.getString(title));
		emptyScreenDescription_.setText(resources.getString(description));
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
		// Jumps to position 0 without a scroll animation.
		gridView_.setSelection(0);
	}

	@Override
	public void onTorlarioAccountDestroyed() {
		onScrollToTop();
		// Queries are cancelled first so no late result can refill the adapter after its cursor is
		// released below.
		cancelIO();

		// Release the adapter's cursor.
		if (publicCollectionsAdapter_ != null) {
			if (getActivity() != null) {
				// The activity stops managing the cursor before changeCursor(null) releases it.
				getActivity().stopManagingCursor(publicCollectionsAdapter_.getCursor());
			}
			publicCollectionsAdapter_.changeCursor(null);
		}
	}

	@Override
	public boolean onConnectivityChange(boolean isConnected) {
		return false;
	}

	/**
	 * A full name needs both parts to be non-null and non-empty. For example, a first name X and
	 * last name Y give "X Y", but a first name X with an empty last name falls back to name_, and
	 * if that is also empty the result is null.
	 */
	private CharSequence getProfileName() {
		CharSequence n = null;

		if (firstname_ != null && lastname_ != null && firstname_.length() != 0 && lastname_.length() != 0) {
			n = firstname_ + " " + lastname_;
		}
		if (n == null && name_ != null && name_.length() != 0) {
			n = name_;
		}
		return n;
	}
}
