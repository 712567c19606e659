/*
 * Runs one collection operation (create, create-then-add-item, remove, rename or share) against
 * the remote API and mirrors the result into the local collection table. A caller first calls one
 * of the public setters, which store the arguments in fields and choose the task type; onSync
 * later dispatches on that type to the matching do-method. Each setter overwrites the task type,
 * so only the last one called before onSync takes effect. The create-and-add path chains a
 * TaskCollectionContent, pushed to SyncService with the caller's token, and hands it the server id
 * and update date that doCreateCollection stored in fields.
 */
package com.torlario.apps.android.torlario.sync.workers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import com.torlario.apps.android.torlario.api.Collection;
import com.torlario.apps.android.torlario.api.executor.CreateCollection;
import com.torlario.apps.android.torlario.api.executor.RemoveCollection;
import com.torlario.apps.android.torlario.api.executor.RenameCollection;
import com.torlario.apps.android.torlario.api.executor.ShareCollection;
import com.torlario.apps.android.torlario.provider.ProviderContract;
import com.torlario.apps.android.torlario.sync.SyncReceiver;
import com.torlario.apps.android.torlario.sync.SyncService;
import com.torlario.apps.android.torlario.utils.Analytics;
import com.torlario.apps.android.torlario.utils.Logger;

public class TaskCollection extends SyncService.SyncServiceWorkerTask {
	/**
	 * Task type codes set by the setters and switched on in onSync; they only need to be distinct.
	 */
	private static final int TASK_CREATE_COLLECTION = 1;
	private static final int TASK_REMOVE_COLLECTION = 2;
	private static final int TASK_RENAME_COLLECTION = 3;
	private static final int TASK_SHARE_COLLECTION = 4;
	private static final int TASK_CREATE_COLLECTION_AND_ADD_ITEM = 5;
	
	/**
	 * Defaults to creation, so running onSync without any setter call runs doCreateCollection with
	 * a null name.
	 */
	private int taskType_ = TASK_CREATE_COLLECTION;
	private String collectionId_ = null;
	private String collectionName_ = null;
	/**
	 * Used as the visibility of a new collection when creating and as the requested state when
	 * sharing.
	 */
	private boolean collectionIsShared_ = false;
	/**
	 * Filled by doCreateCollection from the created collection and handed to
	 * TaskCollectionContent.addItem, which writes it back if the remote add fails.
	 */
	private String collectionLastUpdateDate_ = null;
	
	// Temporarily used for createCollectionAndAddItem
	private int token_;
	private String connectionId_;
	private String itemId_;
	private String itemRef_;
	
	public TaskCollection(Context context, SyncReceiver.DetachableAsyncResultReceiver receiver) {
		super(context, receiver);
	}

	/**
	 * Leaves collectionIsShared_ untouched, so a value set by an earlier setter call on this
	 * instance still applies to the new collection.
	 */
	public void createCollection(String collectionName) {
		collectionName_ = collectionName;
		taskType_ = TASK_CREATE_COLLECTION;
	}
	
	/**
	 * Creates the collection, then pushes a TaskCollectionContent to add the item
	 * @param collectionName
	 * @param token The token given for addItem in TaskCollectionContent
	 * @param connectionId Passed down to TaskCollectionContent
	 * @param itemId Passed down to TaskCollectionContent
	 * @param itemRef Passed down to TaskCollectionContent
	 * @param collectionIsShared
	 */
	public void createCollectionAndAddItem(String collectionName, int token, String connectionId, String itemId, String itemRef, boolean collectionIsShared) {
		collectionName_ = collectionName;
		collectionIsShared_ = collectionIsShared;
		taskType_ = TASK_CREATE_COLLECTION_AND_ADD_ITEM;
		
		token_ = token;
		
		connectionId_ = connectionId;
		itemId_ = itemId;
		itemRef_  = itemRef;
	}
	
	public void removeCollection(String collectionId) {
		collectionId_ = collectionId;
		taskType_ = TASK_REMOVE_COLLECTION;
	}
	
	public void renameCollection(String collectionId, String collectionName) {
		collectionId_ = collectionId;
		collectionName_ = collectionName;
		taskType_ = TASK_RENAME_COLLECTION;
	}
	
	/**
	 * Toggle collection sharing
	 * 
	 * @param collectionId
	 * @param isShared
	 */
	public void shareCollection(String collectionId, boolean isShared) {
		collectionId_ = collectionId;
		collectionIsShared_ = isShared;
		taskType_ = TASK_SHARE_COLLECTION;
	}
	
	@Override
	public boolean onSync() {
		boolean done = false;
		
		switch (taskType_) {
			case TASK_CREATE_COLLECTION:
				done = doCreateCollection();
				break;
			case TASK_REMOVE_COLLECTION:
				done = doRemoveCollection();
				break;
			case TASK_RENAME_COLLECTION:
				done = doRenameCollection();
				break;
			case TASK_SHARE_COLLECTION:
				done = doShareCollection();
				break;
			case TASK_CREATE_COLLECTION_AND_ADD_ITEM:
				done = doCreateCollection();
				if(done) {
					// Reuses this task's receiver, so the follow-up task reports to the same
					// listener.
					TaskCollectionContent taskContent = new TaskCollectionContent(getContext(), getReceiver());
					// Here collectionId_ is the server-assigned id written by doCreateCollection,
					// not a caller argument.
					taskContent.addItem(connectionId_, itemId_, collectionId_, collectionLastUpdateDate_, itemRef_);
					SyncService.getInstance().pushTask(getContext(), token_, taskContent);
				}
				break;
		}
		
		return done;
	}
	
	/**
	 * Cancellation is checked before the network call and again before the local write, so a task
	 * cancelled mid-call leaves the local table unchanged and returns false.
	 */
	protected boolean doCreateCollection() {
		boolean done = false;
		
		CreateCollection executor = new CreateCollection(getContext(), collectionName_, collectionIsShared_);
		if (!this.isCancelled() && executor.execute()) {
			ContentResolver resolver = getContext().getContentResolver();
			Collection collection = executor.getCollection();
			
			// The last argument is 1 for a shared collection and 0 for a private one.
			Analytics.getInstance(getContext()).trackEvent("collection", "create", "public", collectionIsShared_ ? 1 : 0);
			
			if (!this.isCancelled()) {
				ContentValues[] cvCollection = new ContentValues[] { new ContentValues() };
				cvCollection[0].put("collection_id", collection.getId());
				cvCollection[0].put("collection_name", collection.getName());
				cvCollection[0].put("collection_description", collection.getDescription());
				cvCollection[0].put("collection_total", collection.getTotal());
				cvCollection[0].put("collection_cover_image", collection.getCoverImage());
				cvCollection[0].put("collection_shared", collection.isShared());
				cvCollection[0].put("collection_followers_count", collection.getFollowersCount());
				resolver.bulkInsert(ProviderContract.Collection.CONTENT_URI, cvCollection);
				// Overwrites collectionId_ with the server id so the chained add item targets the
				// new collection.
				collectionId_ = collection.getId();
				// Keep the update date so a later add item can revert to it
				collectionLastUpdateDate_ = collection.getUpdateDate();
				done = true;
			}
		}
		
		return done;
	}
	
	protected boolean doRemoveCollection() {
		boolean done = false;
		
		RemoveCollection executor = new RemoveCollection(getContext(), collectionId_);
		// The local row is deleted only after the remote removal succeeds; a failed call leaves it
		// in place.
		if (!this.isCancelled() && executor.execute()) {
			ContentResolver resolver = getContext().getContentResolver();
			resolver.delete(
				ProviderContract.Collection.CONTENT_URI, 
				"collection_id = ?",
				new String[] { collectionId_ }
			);
			done = true;
		}
		
		return done;
	}
	
	protected boolean doRenameCollection() {
		boolean done = false;
		
		// Writes the returned collection with the same columns as creation, without dates.
		RenameCollection executor = new RenameCollection(getContext(), collectionId_, collectionName_);
		if (!this.isCancelled() && executor.execute()) {
			ContentResolver resolver = getContext().getContentResolver();
			Collection collection = executor.getCollection();

			if (!this.isCancelled()) {
				ContentValues[] cvCollection = new ContentValues[] { new ContentValues() };
				cvCollection[0].put("collection_id", collection.getId());
				cvCollection[0].put("collection_name", collection.getName());
				cvCollection[0].put("collection_description", collection.getDescription());
				cvCollection[0].put("collection_total", collection.getTotal());
				cvCollection[0].put("collection_cover_image", collection.getCoverImage());
				cvCollection[0].put("collection_shared", collection.isShared());
				cvCollection[0].put("collection_followers_count", collection.getFollowersCount());
				resolver.bulkInsert(ProviderContract.Collection.CONTENT_URI, cvCollection);
				
				done = true;
			}
		}
		
		return done;
	}
	
	protected boolean doShareCollection() {
		boolean done = false;
		
		// Unlike the other operations, cancellation is only checked before the remote call; once
		// it succeeds the local write goes ahead.
		ShareCollection executor = new ShareCollection(getContext(), collectionId_, collectionIsShared_);
		if (!this.isCancelled()) {
			if(!executor.execute()) {
				// On failure the executor's error message is logged and the task returns false.
				Logger.error("TaskCollection", "[!] doShareCollection has failed (" + executor.getErrorMessage());
			}
			else {
				Analytics.getInstance(getContext()).trackEvent("collection", "share", "public", collectionIsShared_ ? 1 : 0);
				
				ContentResolver resolver = getContext().getContentResolver();
				
				Collection collection = executor.getCollection();
				// Unlike create and rename, this row also carries the creation and update dates
				// and goes through a single insert.
				ContentValues cvCollection = new ContentValues();
				cvCollection.put("collection_id", collection.getId());
				cvCollection.put("collection_name", collection.getName());
				cvCollection.put("collection_description", collection.getDescription());
				cvCollection.put("collection_creation_date", collection.getCreationDate());
				cvCollection.put("collection_update_date", collection.getUpdateDate());
				cvCollection.put("collection_total", collection.getTotal());
				cvCollection.put("collection_cover_image", collection.getCoverImage());
				cvCollection.put("collection_shared", collection.isShared());
				cvCollection.put("collection_followers_count", collection.getFollowersCount());
				resolver.insert(ProviderContract.Collection.CONTENT_URI, cvCollection);
				done = true;
			}
		}
		
		return done;
	}
}
