/*
 * Mirrors the account's whole friend list into the content provider. All stored friend ids are
 * read first, then pages are fetched in a loop that follows the API's next link. Each page upserts
 * friend rows and strikes the received ids off the list, and after the last successful page any
 * ids left are deleted. The paging link lives in nextPageUrl_, which the loop and fetchFriends
 * share.
 */
package com.torlario.apps.android.torlario.sync.executors;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.RemoteException;

import com.torlario.apps.android.torlario.api.Friend;
import com.torlario.apps.android.torlario.api.executor.Friends;
import com.torlario.apps.android.torlario.provider.ProviderContract;
import com.torlario.apps.android.torlario.sync.SyncExecutor;
import com.torlario.apps.android.torlario.sync.SyncReceiver;
import com.torlario.apps.android.torlario.utils.Logger;

import java.util.ArrayList;
import java.util.Iterator;

public class SyncFriends extends SyncExecutor {
	private final static String TAG = SyncFriends.class.getSimpleName();
	/**
	 * Null requests the first page; fetchFriends replaces it with the next link or null, and null
	 * ends the loop.
	 */
	private String nextPageUrl_ = null;
	public SyncFriends(Context ctx, int token, SyncReceiver.AsyncResultReceiver receiver) {
		super(ctx, token, receiver);
	}

	@Override
	protected Boolean doInBackground(Void... args) {
		Context ctx = getContext();
		ContentResolver resolver = getContentResolver();

		// A cancelled run returns true from syncFriends, so only a real fetch failure reports
		// STATUS_ERROR.
		if (! syncFriends(ctx, resolver)) {
			notify(SyncContract.STATUS_ERROR, Bundle.EMPTY);
			return false;
		}
		return true;
	}
	
	/**
	 * Returns false when a page fetch fails without a cancel. A failed or cancelled page also
	 * skips the delete pass.
	 */
	private boolean syncFriends(Context ctx, ContentResolver resolver) {

		// Every friend id stored before the sync; ids still here after all pages belong to friends
		// the server no longer returns.
		ArrayList<String> existingIds = getExistingFriends();
		boolean success = false;
		do {

			if (nextPageUrl_ != null) {
				notify(SyncContract.STATUS_NEW_PAGE_RECEIVED, Bundle.EMPTY);
			}

			success = fetchFriends(ctx, existingIds);
			
		} while (! isCancelled() && success && nextPageUrl_ != null);
		
		// delete remaining friends
		if (! isCancelled()) {
			// The delete runs only when the last page succeeded and something is left, so a failed
			// page cannot cause friends not yet fetched to be removed.
			if (existingIds.size() > 0 && success) {
				deleteRemainingFriends(existingIds);
			}
		}
		
		return success || isCancelled();
	}

	/**
	 * Reads ids from all friend rows; unlike the page loop, this scan does not check for
	 * cancellation, and a missing id column yields an empty list.
	 */
	private ArrayList<String> getExistingFriends() {
		ArrayList<String> friendIds = new ArrayList<String>();
		// grabs all existing friend ids
		ContentResolver resolver = getContentResolver();
		Cursor cursor = resolver.query(ProviderContract.Friend.CONTENT_URI, null, null, null, null);
		if (cursor != null) {
			int friendIdColumn = cursor.getColumnIndex("friend_id");
			int friendNameColumn = cursor.getColumnIndex("friend_name");
			if (friendIdColumn == -1) {
				Logger.error(TAG, "Unable to retrieve FriendId id column index");
				cursor.close();
			} else {
				if (cursor.moveToFirst()) {
					do {
						friendIds.add(cursor.getString(friendIdColumn));
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
		}
		
		return friendIds;
	}
	
	/**
	 * Deletes the leftover friends in one batch, one escaped-id delete per friend; batch errors
	 * are only logged and the sync still succeeds.
	 */
	private void deleteRemainingFriends(ArrayList<String> friendIds) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		
		for (String friendId : friendIds) {
			ContentProviderOperation op = ContentProviderOperation.newDelete(ProviderContract.Friend.CONTENT_URI)
					.withSelection("friend_id = " + DatabaseUtils.sqlEscapeString(String.valueOf(friendId)), null)
					.build();
			ops.add(op);
		}
		if (ops.size() > 0) {
			try {
				ContentResolver resolver = getContentResolver();
				resolver.applyBatch("com.torlario.apps.android", ops);
			} catch (RemoteException e) {
				Logger.error(TAG, "Unable to apply batch. Error: " + e.getMessage());
			} catch (OperationApplicationException e) {
				Logger.error(TAG, "Unable to apply batch. Error: " + e.getMessage());
			}
		}
		
	}

	private boolean fetchFriends(Context ctx, ArrayList<String> existingIds) {
		Friends executor = new Friends(getContext(), nextPageUrl_);
		
		// The executor is created before this check but is not run when the task is cancelled.
		if (isCancelled()) {
			Logger.info(TAG, "task has been cancelled");
			return false;
		}	
		
		if (! executor.execute()) {
			Logger.error(TAG, "Unable to retrieve available friends");
			return false;
		}

		ContentResolver resolver = getContentResolver();
		
		ArrayList<Friend> friends = executor.getFriends();
		// When the task is cancelled or the page has no friend list, no rows are written, yet the
		// page still counts as fetched and the paging link is updated.
		if (! isCancelled() && friends != null) {
			updateFriends(resolver, friends, existingIds);
		}
		
		if (executor.hasPagination()) {
			nextPageUrl_ = executor.getPagination().getNext();			
		} else {
			nextPageUrl_ = null;
		}
		
		return true;
	}

	/**
	 * A cancel only breaks out of the loop; rows already inserted stay, and the caller's loop
	 * condition then stops further pages.
	 */
	private void updateFriends(ContentResolver resolver, ArrayList<Friend> friends, ArrayList<String> existingIds) {
		int COMMIT_STEP = 5;
		int processed = 0;
		
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		
		for (Friend friend : friends) {
			if (isCancelled()) {
				break;
			}
			
			// The scan is linear per friend, so a page of n friends against m stored ids takes up
			// to n times m comparisons.
			for (Iterator<String> it = existingIds.iterator(); it.hasNext();) {
				String id = it.next();
				if (id.equals(friend.getId())) {
					// this id still exists, remove it 
					// from the existing list so we do not delete it
					it.remove();
					break;
				}
			}
			if (isCancelled()) {
				break;
			}
			
			ContentValues val = new ContentValues();
			val.put("friend_id", friend.getId());
			val.put("friend_name", friend.getName());
			val.put("friend_firstname", friend.getFirstname());
			val.put("friend_lastname", friend.getLastname());
			val.put("friend_username", friend.getUsername());
			val.put("friend_picture", friend.getPicture());
			val.put("friend_total_public_collections", friend.getTotalPublicCollections());
			
			resolver.bulkInsert(ProviderContract.Friend.CONTENT_URI, new ContentValues[] { val });
			
			processed ++;
			// Every fifth friend of a page sends STATUS_NEW_ITEMS_ADDED; the counter restarts with
			// each page, so a 7-friend page notifies once.
			if (processed == COMMIT_STEP) {
				processed = 0;
				notify(SyncContract.STATUS_NEW_ITEMS_ADDED, Bundle.EMPTY);
			}
		}
	}

}
