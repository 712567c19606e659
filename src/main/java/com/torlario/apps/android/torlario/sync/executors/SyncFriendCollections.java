/*
 * Mirrors one friend's public collections into the local content provider, page by page, in the
 * background. The collection ids already stored for the friend are read first. Each fetched page
 * upserts collection and relation rows and strikes the matching ids off that list. Once the last
 * page succeeds, any id still left is deleted. The fields userId_ and nextPageUrl_ carry the
 * friend and the paging link between these steps, so userId_ must be set before execute runs.
 */
package com.torlario.apps.android.torlario.sync.executors;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;

import com.torlario.apps.android.torlario.api.Collection;
import com.torlario.apps.android.torlario.api.executor.PublicCollections;
import com.torlario.apps.android.torlario.provider.ProviderContract;
import com.torlario.apps.android.torlario.sync.SyncExecutor;
import com.torlario.apps.android.torlario.sync.SyncReceiver;
import com.torlario.apps.android.torlario.utils.Logger;

import java.util.ArrayList;
import java.util.Iterator;

public class SyncFriendCollections extends SyncExecutor {
	private final static String TAG = SyncFriendCollections.class.getSimpleName();
	/**
	 * Friend whose collections are synced; every provider URI and the API request are built from
	 * it.
	 */
	private String userId_ = null;
	/**
	 * Null asks the API for the first page; after each fetched page it holds the next link, or
	 * null when there is none, which ends the fetch loop.
	 */
	private String nextPageUrl_ = null;
	public SyncFriendCollections(Context ctx, int token, SyncReceiver.AsyncResultReceiver receiver) {
		super(ctx, token, receiver);
	}

	public void syncCollections(String userId) {
		userId_ = userId;
		this.execute();
	}

	@Override
	protected Boolean doInBackground(Void... args) {
		Context ctx = getContext();
		ContentResolver resolver = getContentResolver();

		if (! syncCollections(ctx, resolver)) {
			notify(SyncContract.STATUS_ERROR, Bundle.EMPTY);
			return false;
		}
		return true;
	}
	
	private boolean syncCollections(Context ctx, ContentResolver resolver) {
	
		// Ids still in this list after all pages are collections the server no longer returns,
		// because updateCollections removes each id it receives.
		ArrayList<String> existingCollections = getExistingCollections(resolver);
		if (isCancelled()) {
			return true;
		}
		
		boolean success = false;
		// Fetching repeats while the last page succeeded, the task is not cancelled and the API
		// gave a next link, so three pages mean three fetchCollections calls.
		do {

			// nextPageUrl_ is set only after a page has been fetched, so STATUS_NEW_PAGE_RECEIVED
			// goes out once for each page after the first.
			if (nextPageUrl_ != null) {
				notify(SyncContract.STATUS_NEW_PAGE_RECEIVED, Bundle.EMPTY);
			}

			success = fetchCollections(ctx, resolver, existingCollections);
			
		} while (! isCancelled() && success && nextPageUrl_ != null);
		
		// delete remaining collections
		if (! isCancelled()) {
			// Deleting after a failed or cancelled page would remove collections that were simply
			// not reached, so the delete pass runs only when every page succeeded.
			if (success) {
				deleteRemainingCollections(resolver, existingCollections);
			} else {
				return false;
			}
		}
		
		return true;
	}
	
	private ArrayList<String> getExistingCollections(ContentResolver resolver) {
		ArrayList<String> collectionIds = new ArrayList<String>();
		// grabs all existing collections
		Uri uri = ProviderContract.Friend.buildFriendCollectionUri(userId_);
		Cursor cursor = resolver.query(uri, null, null, null, null);
		if (cursor != null) {
			int collectionIdColumn = cursor.getColumnIndex("friend_collection_id");
			int collectionNameColumn = cursor.getColumnIndex("friend_collection_name");
			if (collectionIdColumn == -1) {
				cursor.close();
			} else {
				if (cursor.moveToFirst()) {
					do {
						collectionIds.add(cursor.getString(collectionIdColumn));
					} while (! isCancelled() && cursor.moveToNext());
				}
				cursor.close();
			}
		}
		return collectionIds;
	}
	
	/**
	 * Removes every listed collection for this friend in one batch, one delete per id, with the id
	 * SQL-escaped into the selection.
	 */
	private void deleteRemainingCollections(ContentResolver resolver, ArrayList<String> collectionIds) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		Uri uri = ProviderContract.Friend.buildFriendCollectionUri(userId_);
		
		for (String collectionId : collectionIds) {
			ContentProviderOperation op = ContentProviderOperation.newDelete(uri)
					.withSelection("friend_collection_id = " + DatabaseUtils.sqlEscapeString(String.valueOf(collectionId)), null)
					.build();
			ops.add(op);
		}
		if (ops.size() > 0) {
			try {
				// Batch errors are only logged, so the sync still ends as a success when this
				// delete fails.
				resolver.applyBatch("com.torlario.apps.android", ops);
			} catch (RemoteException e) {
				Logger.error(TAG, "Unable to apply batch. Error: " + e.getMessage());
			} catch (OperationApplicationException e) {
				Logger.error(TAG, "Unable to apply batch. Error: " + e.getMessage());
			}
		}
	}

	private boolean fetchCollections(Context ctx, ContentResolver resolver, ArrayList<String> collectionIds) {
		PublicCollections executor = new PublicCollections(ctx, userId_, nextPageUrl_);
		if (! executor.execute()) {
			Logger.error(TAG, "Unable to retrieve available collections");
			return false;
		}
		
		// A false from updateCollections means the task was cancelled mid-page, and the paging
		// link is then left unchanged.
		if (! updateCollections(resolver, executor.getCollections(), collectionIds)) {
			return false;
		}
		
		if (executor.hasPagination()) {
			nextPageUrl_ = executor.getPagination().getNext();
		} else {
			nextPageUrl_ = null;
		}
		
		return true;
	}

	/**
	 * Upserts each collection of one page with its friend relation; returns false only on cancel,
	 * and a null page counts as empty.
	 */
	private boolean updateCollections(ContentResolver resolver, ArrayList<Collection> collections, ArrayList<String> existingCollections) {
		int COMMIT_STEP = 5;
		int processed = 0;
		
		Uri collectionsUri = ProviderContract.Friend.buildFriendCollectionUri(userId_);
		Uri relationUri = ProviderContract.FriendCollectionRelation.buildUri(userId_);
		
		if (collections != null) {
			for (Collection col : collections) {
				if (isCancelled()) {
					return false;
				}

				// Removing the first matching id keeps that collection out of the later delete
				// pass; each received id removes at most one entry.
				for (Iterator<String> it = existingCollections.iterator(); it.hasNext();) {
					if (isCancelled()) {
						return false;
					}

					String id = it.next();
					if (id.equals(col.getId())) {
						it.remove();
						break;
					}
				}
				if (isCancelled()) {
					return false;
				}

				ContentValues val = new ContentValues();
				val.put("friend_collection_id", col.getId());
				val.put("friend_collection_name", col.getName());
				val.put("friend_collection_description", col.getDescription());
				val.put("friend_collection_created", col.getCreationDate());
				val.put("friend_collection_updated", col.getUpdateDate());
				val.put("friend_collection_total", col.getTotal());
				val.put("friend_collection_cover_image", col.getCoverImage());
				val.put("friend_collection_followed", col.isFollowed());
				val.put("friend_collection_followers_count", col.getFollowersCount());
				
				resolver.bulkInsert(collectionsUri, new ContentValues[] { val });
				
				ContentValues val2 = new ContentValues();
				val2.put("friend_collection_relation_collection_id", col.getId());
				val2.put("friend_collection_relation_friend_id", userId_);

				resolver.bulkInsert(relationUri, new ContentValues[] { val2 });
				
				processed ++;
				// Progress goes out after every fifth row of a page: for 12 collections, after the
				// 5th and 10th, and the last 2 send nothing; the counter restarts on each page.
				if (processed == COMMIT_STEP) {
					processed = 0;
					notify(SyncContract.STATUS_NEW_ITEMS_ADDED, Bundle.EMPTY);
				}
			}
		}
		
		return true;
	}

}
