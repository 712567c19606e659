/*
 * Mirrors remote collections into the local collection table, on the background path that each
 * public entry method starts with execute(). An entry method sets the mode and, for public or
 * single syncs, the user or collection id, and doInBackground branches on that mode. List syncs
 * first take a snapshot of local collection ids, then fetch page after page with nextPageUrl_
 * carrying the link between pages. Each fetched id is struck from the snapshot as its row is
 * written, and the ids left over are deleted at the end. Progress and failure reach the receiver
 * through notify with SyncContract status codes, and a cancelled run returns true without sending
 * an error.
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

import com.torlario.apps.android.torlario.api.executor.Collection;
import com.torlario.apps.android.torlario.api.executor.Collections;
import com.torlario.apps.android.torlario.api.executor.PublicCollections;
import com.torlario.apps.android.torlario.provider.ProviderContract;
import com.torlario.apps.android.torlario.sync.SyncExecutor;
import com.torlario.apps.android.torlario.sync.SyncReceiver;
import com.torlario.apps.android.torlario.utils.Logger;

import java.util.ArrayList;
import java.util.Iterator;

public class SyncCollections extends SyncExecutor {
	@SuppressWarnings("unused")
	private static final String TAG = SyncCollections.class.getSimpleName();
	
	/**
	 * Selects what doInBackground does: FULL and PUBLIC both take the paged list path and differ
	 * only in the request type and in which local rows count as existing, while SINGLE fetches one
	 * collection by collectionId_.
	 */
	private static final int SYNC_COLLECTION_MODE_FULL   = 0;
	private static final int SYNC_COLLECTION_MODE_PUBLIC = 1;
	private static final int SYNC_COLLECTION_MODE_SINGLE = 2;
	
	private String userId_;
	private String collectionId_;
	private int syncCollectionMode_;
	
	/**
	 * Link to the next page of the current list sync; null means the fetch about to run is for the
	 * first page, and after each stored page it is set from the response's pagination or cleared
	 * when there is none.
	 */
	private String nextPageUrl_;
	
	public SyncCollections(Context context, int token, SyncReceiver.AsyncResultReceiver receiver) {
		super(context, token, receiver);
		
		userId_ = null;
		collectionId_ = null;
		syncCollectionMode_ = SYNC_COLLECTION_MODE_FULL;
		nextPageUrl_ = null;
	}
	
	/**
	 * Each entry point writes the mode fields that doInBackground reads, then starts the task, so
	 * the fields must be set before execute() is called.
	 */
	public void syncPublicCollections(String userId) {
		userId_ = userId;
		syncCollectionMode_ = SYNC_COLLECTION_MODE_PUBLIC;
		execute();
	}
	
	public void syncCollections() {
		userId_ = null;
		syncCollectionMode_ = SYNC_COLLECTION_MODE_FULL;
		execute();
		
	}

	public void syncCollection(String collectionId) {
		userId_ = null;
		collectionId_ = collectionId;
		syncCollectionMode_ = SYNC_COLLECTION_MODE_SINGLE;
		execute();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// The helpers only log failures; this is the one place that sends STATUS_ERROR, once per
		// failed run.
		if (syncCollectionMode_ == SYNC_COLLECTION_MODE_SINGLE) {
			if (!syncCollection(getContext(), getContentResolver())) {
				notify(SyncContract.STATUS_ERROR, Bundle.EMPTY);
				return false;
			}
		} else if (!syncCollections(getContext(), getContentResolver())) {
			notify(SyncContract.STATUS_ERROR, Bundle.EMPTY);
			return false;
		}
		
		return true;
	}
	
	private boolean syncCollections(Context context, ContentResolver resolver) {
		boolean hasFetchSucceeded = true;
		// The snapshot is taken before any fetch so that, once paging has struck out every id the
		// server returned, only rows the server no longer lists remain.
		ArrayList<String> existingCollections = getExistingCollections(resolver);
		
		if (isCancelled()) {
			return true;
		}
		
		// Example: three pages, the first two carrying next links, run three fetches and send
		// STATUS_NEW_PAGE_RECEIVED before the second and third; a failed fetch or a cancellation
		// ends the loop early.
		do {
			if (nextPageUrl_ != null) {
				notify(SyncContract.STATUS_NEW_PAGE_RECEIVED, Bundle.EMPTY);
			}
			
			if (syncCollectionMode_ == SYNC_COLLECTION_MODE_FULL) {
				hasFetchSucceeded = fetchCollections(context, resolver, existingCollections);
			} else {
				hasFetchSucceeded = fetchPublicCollections(context, resolver, existingCollections);
			}
		} while (!isCancelled() && hasFetchSucceeded && nextPageUrl_ != null);
		
		// Cancellation is checked before the failure flag because updateCollections returns false
		// on cancel, and that must not turn into an error report or a deletion.
		if (isCancelled()) {
			return true;
		}
		
		if (!hasFetchSucceeded) {
			return false;
		}
		
		// Deletion runs only after every page succeeded, since ids from pages never fetched would
		// still be in the list and their rows would be removed.
		deleteRemainingCollections(resolver, existingCollections);
		
		return true;
	}
	
	private ArrayList<String> getExistingCollections(ContentResolver resolver) {
		ArrayList<String> existingCollections = new ArrayList<String>();
		
		String selection = null;
		// In public mode only shared local rows are candidates, so the later deletion cannot touch
		// unshared collections.
		if (syncCollectionMode_ == SYNC_COLLECTION_MODE_PUBLIC) {
			selection = "collection.collection_shared = '1'";
		}

		Cursor localCollectionCursor = resolver.query(ProviderContract.Collection.CONTENT_URI, null, selection, null, null);
		if (localCollectionCursor != null) {
			int columnIdIndex = localCollectionCursor.getColumnIndex("collection_id");
			// A missing id column leaves the snapshot empty, so nothing is deleted after paging.
			if (columnIdIndex == -1) {
				localCollectionCursor.close();
			} else {
				if (localCollectionCursor.moveToFirst()) {
					do {
						existingCollections.add(localCollectionCursor.getString(columnIdIndex));
						
						// Breaking here leaves a partial list, but syncCollections returns on
						// cancellation before using it.
						if (isCancelled()) {
							break;
						}
					} while (localCollectionCursor.moveToNext());
				}
	
				localCollectionCursor.close();
			}
		}
		
		return existingCollections;
	}
	
	private void deleteRemainingCollections(ContentResolver resolver, ArrayList<String> existingCollections) {
		ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
		
		for(String id : existingCollections) {
			// Ids are quoted with sqlEscapeString, so an id such as ab'c becomes 'ab''c' in the
			// selection.
			batch.add(ContentProviderOperation.newDelete(ProviderContract.Collection.CONTENT_URI).withSelection("collection_id = " + DatabaseUtils.sqlEscapeString(String.valueOf(id)), null).build());
		}
		
		// Batch errors are only logged here, and the sync still reports success.
		if (batch.size() > 0) {
			try {
				resolver.applyBatch("com.torlario.apps.android", batch);
			} catch (RemoteException e) {
				Logger.error(TAG, "Unable to apply batch. Error: " + e.getMessage());
			} catch (OperationApplicationException e) {
				Logger.error(TAG, "Unable to apply batch. Error: " + e.getMessage());
			}
		}
	}
	
	private boolean syncCollection(Context context, ContentResolver resolver) {
		boolean isExecutionSuccessful = true;
		Collection collectionRequest = new Collection(context, collectionId_);
		if (!collectionRequest.execute()) {
			String errorType = collectionRequest.getErrorType();
			CharSequence errorMessage = collectionRequest.getErrorMessage();
			// Only the exact error type "Collection" with the message "Collection not found."
			// counts as the collection being gone; that case removes the local row and still
			// succeeds, while any other failure makes the sync fail.
			if (errorType != null && errorType.equals("Collection") && errorMessage != null && errorMessage.equals("Collection not found.")) {
				// there is no such collection for the current user; delete the collection from the DB
				if (!isCancelled()) {
					Logger.error(TAG, "Unable to retrieve collection information: " + collectionRequest.getErrorMessage());
					removeCollection(resolver, collectionId_);
				}
			} else {
				Logger.error(TAG, "Unable to retrieve collection information");
				isExecutionSuccessful = false;
			}
		} else {
			if (!isCancelled()) {
				updateCollection(resolver, collectionRequest.getCollection());
			}
		}
		
		return isExecutionSuccessful;
	}
	
	private boolean fetchCollections(Context context, ContentResolver resolver, ArrayList<String> existingCollections) {
		boolean isSuccessful = false;
		
		// The request is built from the current nextPageUrl_, so each loop pass fetches the page
		// the previous pass pointed to.
		Collections collectionsRequest = new Collections(context, nextPageUrl_);
		if (!collectionsRequest.execute()) {
			Logger.error(TAG, "Unable to retrieve available collections");
		} else if (updateCollections(resolver, collectionsRequest.getCollections(), existingCollections)) {
			// nextPageUrl_ advances only after the page's rows were stored; on failure it is left
			// unchanged and the false result ends the loop.
			if (collectionsRequest.hasPagination()) {
				nextPageUrl_ = collectionsRequest.getPagination().getNext();
			} else {
				nextPageUrl_ = null;
			}
			
			isSuccessful = true;
		}
		
		return isSuccessful;
	}

	private boolean fetchPublicCollections(Context context, ContentResolver resolver, ArrayList<String> existingCollections) {
		boolean isSuccessful = false;
		
		// Same flow as fetchCollections, except that the request also takes userId_.
		PublicCollections collectionsRequest = new PublicCollections(context, userId_, nextPageUrl_);
		if (!collectionsRequest.execute()) {
			Logger.error(TAG, "Unable to retrieve available collections [PUBLIC]");
		} else if (updateCollections(resolver, collectionsRequest.getCollections(), existingCollections)) {
			if (collectionsRequest.hasPagination()) {
				nextPageUrl_ = collectionsRequest.getPagination().getNext();
			} else {
				nextPageUrl_ = null;
			}
			
			isSuccessful = true;
		}
		
		return isSuccessful;
	}
	
	/**
	 * Returns false only on cancellation; a null list is treated as an empty page and succeeds.
	 */
	private boolean updateCollections(ContentResolver resolver, ArrayList<com.torlario.apps.android.torlario.api.Collection> collections, ArrayList<String> existingCollections) {
		int newItems = 0;
		
		if (collections != null) {
			for(com.torlario.apps.android.torlario.api.Collection collection : collections) {
				if (isCancelled()) {
					return false;
				}
				
				// Linear search per collection: a matching id is removed so that row survives the
				// final deletion, and an id not in the snapshot is simply a new row.
				for(Iterator<String> iterator = existingCollections.iterator(); iterator.hasNext() ; ) {
					if (isCancelled()) {
						return false;
					}
					
					String id = iterator.next();
					if (id.equals(collection.getId())) {
						iterator.remove();
						break;
					}
				}
				
				if (isCancelled()) {
					return false;
				}
				
				ContentValues values = new ContentValues();
				values.put("collection_id", collection.getId());
				values.put("collection_name", collection.getName());
				values.put("collection_description", collection.getDescription());
				values.put("collection_creation_date", collection.getCreationDate());
				values.put("collection_update_date", collection.getUpdateDate());
				values.put("collection_total", collection.getTotal());
				values.put("collection_cover_image", collection.getCoverImage());
				values.put("collection_shared", collection.isShared());
				values.put("collection_followers_count", collection.getFollowersCount());
				
				// Each collection is written at once in its own one-element bulkInsert rather than
				// in a single batch for the page.
				ContentValues[] valuesArray = { values };
				resolver.bulkInsert(ProviderContract.Collection.CONTENT_URI, valuesArray);

				// The counter is local, so it restarts on each page: a 12-item page sends
				// STATUS_NEW_ITEMS_ADDED after items 5 and 10, and the last two items send
				// nothing.
				newItems++;
				if (newItems == 5) {
					newItems = 0;

					notify(SyncContract.STATUS_NEW_ITEMS_ADDED, Bundle.EMPTY);
				}
			}
		}
		
		return true;
	}
	
	private void removeCollection(ContentResolver resolver, String id) {
		resolver.delete(ProviderContract.Collection.CONTENT_URI, "collection_id = " + DatabaseUtils.sqlEscapeString(String.valueOf(id)), null);
	}
	
	/**
	 * Writes the same nine columns as updateCollections, so a single sync and a list sync store
	 * the same fields for a collection.
	 */
	private void updateCollection(ContentResolver resolver, com.torlario.apps.android.torlario.api.Collection collection) {
		ContentValues values = new ContentValues();
		values.put("collection_id", collection.getId());
		values.put("collection_name", collection.getName());
		values.put("collection_description", collection.getDescription());
		values.put("collection_creation_date", collection.getCreationDate());
		values.put("collection_update_date", collection.getUpdateDate());
		values.put("collection_total", collection.getTotal());
		values.put("collection_cover_image", collection.getCoverImage());
		values.put("collection_shared", collection.isShared());
		values.put("collection_followers_count", collection.getFollowersCount());
		
		resolver.insert(ProviderContract.Collection.CONTENT_URI, values);
	}
}
