/*
 * Adds an item to a collection or removes one, and keeps the local content, collection, relation
 * and service tables in step with the server. Adding writes the content-collection association and
 * a new update date locally before the remote call, undoes both if the call fails, and on success
 * stores the returned collection and refetches the whole collection. Removing resolves the
 * collection item id from local rows by ref, refetching once if it is unknown, then deletes the
 * item, relation and content association rows after the remote removal. The refetch snapshots the
 * local item ids, pages through the remote contents, strikes each returned id from the snapshot
 * while upserting it, and finally deletes whatever ids remain.
 */
package com.torlario.apps.android.torlario.sync.workers;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import com.torlario.apps.android.torlario.api.Author;
import com.torlario.apps.android.torlario.api.Collection;
import com.torlario.apps.android.torlario.api.CollectionItem;
import com.torlario.apps.android.torlario.api.Geolocation;
import com.torlario.apps.android.torlario.api.Images;
import com.torlario.apps.android.torlario.api.Item;
import com.torlario.apps.android.torlario.api.Service;
import com.torlario.apps.android.torlario.api.executor.CollectionAddItem;
import com.torlario.apps.android.torlario.api.executor.CollectionContent;
import com.torlario.apps.android.torlario.api.executor.CollectionRemoveItem;
import com.torlario.apps.android.torlario.provider.ProviderContract;
import com.torlario.apps.android.torlario.sync.SyncReceiver;
import com.torlario.apps.android.torlario.sync.SyncService;
import com.torlario.apps.android.torlario.utils.Analytics;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.TimeZone;

public class TaskCollectionContent extends SyncService.SyncServiceWorkerTask {
	/**
	 * Task type codes chosen by addItem and removeItem and switched on in onSync.
	 */
	private static final int TASK_ADD_ITEM = 1;
	private static final int TASK_REMOVE_ITEM = 2;
	
	private int taskType_ = TASK_ADD_ITEM;
	private String collectionId_ = null;
	/**
	 * The date to restore if the remote add fails.
	 */
	private String collectionLastUpdateDate_ = null;
	private String ref_ = null;
	/**
	 * May be null; doRemoveItem then looks it up from local rows by ref_.
	 */
	private String collectionItemId_ = null;
	// addItem support
	private String connectionId_ = null;
	private String itemId_ = null;
	
	/**
	 * Next page link from the last fetched page; null means the first page when fetching and no
	 * further page afterwards. doFetchContent resets it before each full fetch.
	 */
	private String nextPageUrl_ = null;

	/**
	 * Running count of items fetched by this task; it only grows.
	 */
	private int totalFetchedCollectionItems_ = 0;
	
	public TaskCollectionContent(Context context, SyncReceiver.DetachableAsyncResultReceiver receiver) {
		super(context, receiver);
	}

	/**
	 * Before running TaskCollectionContent, connectionId and itemId are required to insert the content/collection association
	 * @param connectionId
	 * @param itemId
	 * @param collectionId
	 * @param collectionLastUpdateDate
	 * @param ref
	 */
	public void addItem(String connectionId, String itemId, String collectionId, String collectionLastUpdateDate, String ref) {
		collectionId_ = collectionId;
		collectionLastUpdateDate_ = collectionLastUpdateDate;
		ref_ = ref;
		connectionId_ = connectionId;
		itemId_ = itemId;
		
		taskType_ = TASK_ADD_ITEM;
	}
	
	public void removeItem(String collectionId, String collectionLastUpdateDate, String collectionItemId, String ref) {
		collectionId_ = collectionId;
		collectionLastUpdateDate_ = collectionLastUpdateDate;
		ref_ = ref;
		collectionItemId_ = collectionItemId;
		
		taskType_ = TASK_REMOVE_ITEM;
	}
	
	@Override
	public boolean onSync() {
		boolean done = false;
		
		switch (taskType_) {
			case TASK_ADD_ITEM:
				done = doAddItem();
				break;
			case TASK_REMOVE_ITEM:
				done = doRemoveItem();
				break;
		}
		
		return done;
	}
	
	/**
	 * Local rows are changed before the remote call, so a failure must undo them below. Returns
	 * false on failure or cancellation, otherwise the result of the refetch.
	 */
	private boolean doAddItem() {
		boolean done = false;
		
		CollectionAddItem executor = new CollectionAddItem(getContext(), collectionId_, ref_);
		if (!this.isCancelled()) {
			ContentResolver resolver = getContext().getContentResolver();
			
			// Add the association to content table
			ContentValues[] cvCollection = new ContentValues[] { new ContentValues() };
			cvCollection[0].put("content_related_collection_connection_id", connectionId_);
			cvCollection[0].put("content_related_collection_content_id", itemId_);
			cvCollection[0].put("content_related_collection_collection_id", collectionId_);
			Uri connectionContentCollectionUri = ProviderContract.Content.buildCollectionUri(connectionId_, itemId_);
			resolver.bulkInsert(connectionContentCollectionUri, cvCollection);
			
			// Formats the current time in UTC with milliseconds, followed by the literal text UTC.
			SimpleDateFormat gmtSdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS 'UTC'");
			gmtSdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			
			// And then the update date
			ContentValues dateValue = new ContentValues();
			dateValue.put("collection_update_date", gmtSdf.format(GregorianCalendar.getInstance().getTime()));
			resolver.update(ProviderContract.Collection.CONTENT_URI, dateValue,
				"collection_id = ?", new String[] { collectionId_ });
			
			// Then execute CollectionAddItem if possible. If it fails, revert (delete association, update date)
			if (!executor.execute()) {
				// Revert
				resolver.delete(connectionContentCollectionUri, "content_related_collection_collection_id = ? AND content_related_collection_content_id = ?", new String[] { collectionId_, itemId_ });
				
				// Revert collection date
				dateValue = new ContentValues();
				// Restores the date captured before the add; the create-and-add path supplies the
				// created collection's update date.
				dateValue.put("collection_update_date", collectionLastUpdateDate_);
				resolver.update(ProviderContract.Collection.CONTENT_URI, dateValue,
					"collection_id = ?", new String[] { collectionId_ });
			} else {
				// Update collections informations we got from add
				notifyNetworkRequestFinished();
				
				Collection collection = executor.getCollection();
				// Replaces the local update date written above with the server's value.
				updateCollection(resolver, collection);
				
				Analytics.getInstance(getContext()).track("/collections/addItem");
				
				done = doFetchContent(); // Refresh content list
			}
		}
		
		return done;
	}
	
	/**
	 * Returns false without any remote call when no collection item id can be found for ref_, even
	 * after a refetch.
	 */
	private boolean doRemoveItem() {
		boolean done = false;
		
		ContentResolver resolver = getContext().getContentResolver();
		Uri collectionUri = ProviderContract.Collection.buildCollectionUri(collectionId_);
		Uri collectionAssociationUri = ProviderContract.CollectionContentRelation.buildBaseContentUri(collectionId_);
		
		if (collectionItemId_ == null) {
			// Retrieve the collection item ID first, if not already known
			collectionItemId_ = this.getCollectionItemId();
			
			if (collectionItemId_ == null) {
				// Item doesn't exist, do a fetch and see if we have a new version
				// TODO Ask for the content even if it doesn't exist yet
				if (!doFetchContent()) {
					return false;
				}
				
				// Second lookup, after the refetch may have stored the item locally.
				collectionItemId_ = this.getCollectionItemId();
				if (collectionItemId_ == null) {
					// Nothing, do nothing
					return false;
				}
			}
		}
		
		CollectionRemoveItem executor = new CollectionRemoveItem(getContext(), collectionId_, collectionItemId_);
		if (!this.isCancelled() && executor.execute()) {
			// Delete collection item
			resolver.delete(collectionUri, "collection_content_item_id = ?", new String[] { collectionItemId_ });
			// Delete the association
			resolver.delete(collectionAssociationUri, "collection_content_relation_collection_id = ? AND collection_content_relation_collection_item_id = ?", new String[] { collectionId_, collectionItemId_ });

			// Delete the association to content
			// We need to get the content id and connection id first
			Cursor itemCursor = resolver.query(ProviderContract.AllItems.CONTENT_URI, null,
				"content.content_ref = ?", new String[] { ref_ }, null);
			if (itemCursor != null) {
				if (itemCursor.getCount() > 0) {
					int columnConnection = itemCursor.getColumnIndexOrThrow("content_connection_id");
					int columnContentId = itemCursor.getColumnIndexOrThrow("content_id");
					if (itemCursor.moveToFirst()) {
						String connectionId = itemCursor.getString(columnConnection);
						String contentId = itemCursor.getString(columnContentId);
						Uri connectionContentCollectionUri = ProviderContract.Content.buildCollectionUri(connectionId, contentId);
						resolver.delete(connectionContentCollectionUri, "content_related_collection_connection_id = ? AND content_related_collection_content_id = ? AND content_related_collection_collection_id = ?", new String[] { connectionId, contentId, collectionId_ });
					}
				}
				itemCursor.close();
			}
			
			// TODO Add the item in the database
			done = true;
		}
		
		return done;
	}
	
	/**
	 * Example: local item ids A, B and C; the server returns page [A] with a next link, then page
	 * [C] with none; A and C are struck from the snapshot and B is deleted. Leftovers are deleted
	 * only when the last page succeeded and the task was not cancelled, so a partial fetch deletes
	 * nothing.
	 */
	private boolean doFetchContent() {
		nextPageUrl_ = null; // Start fresh
		boolean done = false;
		
		String collectionId;
		try {
			// The encoded id goes into the request; if encoding throws, the raw id is used.
			collectionId = URLEncoder.encode(collectionId_, "utf-8");
		} catch (UnsupportedEncodingException e) {
			collectionId = collectionId_;
		}
		
		// Delete items that isn't in there anymore by storing them temporarly
		ArrayList<String> existingCollectionItems = this.getExistingCollectionItems();
		
		do {
			done = this.fetchCollection(collectionId, existingCollectionItems);
		} while (!this.isCancelled() && done && nextPageUrl_ != null);

		if (!this.isCancelled() && existingCollectionItems.size() > 0 && done)
			this.deleteRemainingCollectionItems(existingCollectionItems);

		done = true;
		
		return done;
	}
	
	/**
	 * Returns an empty list when the query yields no cursor or no item id column.
	 */
	private ArrayList<String> getExistingCollectionItems() {
		ArrayList<String> collectionItems = new ArrayList<String>();
		
		Uri collectionUri = ProviderContract.Collection.buildCollectionUri(collectionId_);
		Cursor result = this.getContext().getContentResolver().query(collectionUri, null, null, null, null);
		if (result != null) {
			int collectionItemIdIndex = result.getColumnIndex("collection_content_item_id");
			if (collectionItemIdIndex == -1) {
				result.close();
				return collectionItems;
			}
			if (result.moveToFirst()) {
				do {
					collectionItems.add(result.getString(collectionItemIdIndex));
				} while (result.moveToNext());
			}
			
			result.close();
		}
		
		return collectionItems;
	}
	
	/**
	 * Queues two deletes per id, the item row and its relation row, and applies them as one batch.
	 */
	private void deleteRemainingCollectionItems(	ArrayList<String> collectionItems) {
		Uri collectionUri = ProviderContract.Collection.buildCollectionUri(collectionId_);
		Uri collectionAssociationUri = ProviderContract.CollectionContentRelation.buildBaseContentUri(collectionId_);
		
		ArrayList<ContentProviderOperation> operationBatch = new ArrayList<ContentProviderOperation>();
		
		for (String collectionItem : collectionItems) {
			ContentProviderOperation deleteItemOp = ContentProviderOperation.newDelete(collectionUri)
				.withSelection("collection_content_item_id = ?", new String[] { collectionItem })
				.build();
			operationBatch.add(deleteItemOp);
			
			ContentProviderOperation deleteAssociationOp = ContentProviderOperation.newDelete(collectionAssociationUri)
				.withSelection("collection_content_relation_collection_item_id = ?", new String[] { collectionItem })
				.build();
			operationBatch.add(deleteAssociationOp);
		}
		
		if (operationBatch.size() > 0) {
			try {
				this.getContext().getContentResolver().applyBatch("com.torlario.apps.android", operationBatch);
			} catch (RemoteException e) {
			} catch (OperationApplicationException e) {
			}
		}
	}
	
	/**
	 * Same columns as the collection write in TaskCollection plus the server's update date.
	 */
	private void updateCollection(ContentResolver resolver, Collection collection) {
		ContentValues[] cv = new ContentValues[] { new ContentValues() };
		
		cv[0].put("collection_id", collection.getId());
		cv[0].put("collection_name", collection.getName());
		cv[0].put("collection_description", collection.getDescription());
		cv[0].put("collection_total", collection.getTotal());
		cv[0].put("collection_cover_image", collection.getCoverImage());
		cv[0].put("collection_shared", collection.isShared());
		cv[0].put("collection_followers_count", collection.getFollowersCount());
		cv[0].put("collection_update_date", collection.getUpdateDate());
		
		resolver.bulkInsert(ProviderContract.Collection.CONTENT_URI, cv);
	}
	
	/**
	 * Returns true whenever the remote call succeeded, even if the item list was null or the task
	 * was cancelled before storing it. Sets nextPageUrl_ from the pagination, or null when there
	 * is none, which ends the loop in doFetchContent.
	 */
	private boolean fetchCollection(String collectionId, ArrayList<String> existingCollectionItems) {
		boolean done = false;
		
		CollectionContent executor = new CollectionContent(this.getContext(), collectionId, nextPageUrl_);
		if (!this.isCancelled() && executor.execute()) {
			ContentResolver resolver = this.getContext().getContentResolver();
			
			ArrayList<CollectionItem> collectionItems = executor.getCollectionItems();
			if (!this.isCancelled() && collectionItems != null) { 
				totalFetchedCollectionItems_ += collectionItems.size(); // TODO We might want to limit ...
				
				// Stores rows under the raw collectionId_, not the URL-encoded id used for the
				// request.
				this.updateItems(resolver, collectionId_, collectionItems, existingCollectionItems);
			}
			
			if (executor.hasPagination())
				nextPageUrl_ = executor.getPagination().getNext();
			else
				nextPageUrl_ = null;
			
			done = true;
		}
		
		return done;
	}
	
	/**
	 * Each returned id is struck from the snapshot before the validity check, so items lacking an
	 * item, service or connection are neither written nor deleted as leftovers.
	 */
	private void updateItems(ContentResolver contentResolver, String collectionId, ArrayList<CollectionItem> collectionItems, ArrayList<String> existingCollectionItems) {
		Uri collectionUri = ProviderContract.Collection.buildCollectionUri(collectionId_);
		Uri collectionAssociationUri = ProviderContract.CollectionContentRelation.buildBaseContentUri(collectionId_);
		
		for (CollectionItem collectionItem : collectionItems) {
			if (this.isCancelled())
				break;

			// Remove item from remaining pool
			// TODO Might be faster to store a hash instead of a list
			Iterator<String> itr = existingCollectionItems.iterator(); 
			while (itr.hasNext()) {
				String existingCollectionItemId = itr.next();
				
				// Removes only the first matching id in the snapshot.
				if (existingCollectionItemId.equals(collectionItem.getId())) {
					itr.remove();
					break;
				}
			}
			// End remove item from remaining pool

			if (this.isCancelled())
				return;
			
			Item item = collectionItem.getItem();
			
			// Items failing this check are skipped without any local write.
			if (item != null && item.getService() != null && item.getConnection() != null) {
				this.syncItemService(contentResolver, item);

				ContentValues item_cv = new ContentValues();
				
				item_cv.put("collection_content_item_id", collectionItem.getId());

				item_cv.put("collection_content_item_creation_date", collectionItem.getDateCreated());
				item_cv.put("collection_content_item_update_date", collectionItem.getDateUpdated());
				
				item_cv.put("collection_content_id", item.getId());
				item_cv.put("collection_content_ref", item.getRef());
				item_cv.put("collection_content_service_id", item.getServiceId());
				item_cv.put("collection_content_url", item.getUrl());
				item_cv.put("collection_content_name", item.getName());
				item_cv.put("collection_content_verb", item.getVerb());
				item_cv.put("collection_contentdescription", item.getDescription());
				item_cv.put("collection_content_date", item.getDate());
				item_cv.put("collection_content_permalink", item.getPermalink());
				item_cv.put("collection_content_shared", item.isShared());
				
				Author author = item.getAuthor();
				if (author != null) {
					item_cv.put("collection_content_author_name", author.getName());
					item_cv.put("collection_content_author_url", author.getUrl());
					item_cv.put("collection_content_author_following", author.isFollowing());
					item_cv.put("collecton_content_author_picture", author.getPicture());
					item_cv.put("collection_content_author_message", author.getMessage());
				}
				
				Geolocation geolocation = item.getGeolocation();
				if (geolocation != null) {
					item_cv.put("collection_content_geo_lat", geolocation.getLatitude());
					item_cv.put("collection_content_geo_long", geolocation.getLongitude());
				} else {
					// Without geolocation, both coordinates are stored as 0.0.
					item_cv.put("collection_content_geo_lat", 0.0);
					item_cv.put("collection_content_geo_long", 0.0);
				}
				
				Images images = item.getImages();
				if (images != null) {
					item_cv.put("collection_content_image_thumbnail", images.getThumbnail());
					item_cv.put("collection_content_image_preview", images.getPreview());
					item_cv.put("collection_content_image_original", images.getOriginal());
				} else {
					// Without images, all three image columns are stored as empty strings.
					item_cv.put("collection_content_image_thumbnail", "");
					item_cv.put("collection_content_image_preview", "");
					item_cv.put("collection_content_image_original", "");
				}
				
				// Only the first kind of the item is stored.
				item_cv.put("collection_content_kind", item.getKind().getKinds().get(0));
				
				item_cv.put("collection_content_source", item.getSource());
			
				contentResolver.bulkInsert(collectionUri, new ContentValues[] { item_cv });

				ContentValues associationValues = new ContentValues();
				associationValues.put("collection_content_relation_collection_id", collectionId);
				associationValues.put("collection_content_relation_collection_item_id", collectionItem.getId());

				contentResolver.bulkInsert(collectionAssociationUri, new ContentValues[] { associationValues });
			}
		}
	}
	
	/**
	 * Writes the item's service row; kinds are joined with commas, so kinds photo and video become
	 * photo,video.
	 */
	private void syncItemService(ContentResolver contentResolver, Item item) {
		Service service = item.getService();
		ContentValues value = new ContentValues();
		
		value.put("service_id", service.getId());
		value.put("service_name", service.getName());
		value.put("service_description", service.getDescription());
		value.put("service_link", service.getLink());
		value.put("service_kinds", TextUtils.join(",", service.getKind().getKinds()));
		
		contentResolver.bulkInsert(ProviderContract.Service.CONTENT_URI, new ContentValues[] {value});
	}
	
	/**
	 * Queries only while collectionItemId_ is null and returns null otherwise; doRemoveItem calls
	 * it only in that state. Takes the first local row whose ref matches ref_.
	 */
	private String getCollectionItemId() {
		String collectionItemId = null;
		
		ContentResolver resolver = getContext().getContentResolver();
		Uri collectionUri = ProviderContract.Collection.buildCollectionUri(collectionId_);
		
		if (collectionItemId_ == null) {
			Cursor queryResult = resolver.query(collectionUri, null,
				"collection_content.collection_content_ref = ?",
				new String[] { ref_ }, null);
			
			if (queryResult != null) {
				if (queryResult.moveToFirst()) {
					int itemIdIndex = queryResult.getColumnIndexOrThrow("collection_content_item_id");
					collectionItemId = queryResult.getString(itemIdIndex);
				}
				queryResult.close();
			}
		}
		
		return collectionItemId;
	}
}
