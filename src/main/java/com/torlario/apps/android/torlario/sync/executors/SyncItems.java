/*
 * Downloads pages of items from the API in the background and mirrors them into the content
 * provider. sync or syncAllPages stores the request arguments and starts the task. doInBackground
 * then calls fetchItems once per page, and fetchItems hands each item to processItem. processItem
 * writes the item's connection, service, stack links, path relations, collections, the item row
 * and its hidden flag. On the first page, stored item ids the response no longer contains are
 * deleted afterwards, and onFinished reports completion with the token and, for a single-page
 * sync, the next page URL.
 */
package com.torlario.apps.android.torlario.sync.executors;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.torlario.apps.android.torlario.api.Author;
import com.torlario.apps.android.torlario.api.Collection;
import com.torlario.apps.android.torlario.api.Connection;
import com.torlario.apps.android.torlario.api.Geolocation;
import com.torlario.apps.android.torlario.api.Images;
import com.torlario.apps.android.torlario.api.Item;
import com.torlario.apps.android.torlario.api.ItemsRequestArgument;
import com.torlario.apps.android.torlario.api.Service;
import com.torlario.apps.android.torlario.api.executor.AllItems;
import com.torlario.apps.android.torlario.provider.ProviderContract;
import com.torlario.apps.android.torlario.sync.SyncExecutor;
import com.torlario.apps.android.torlario.sync.SyncReceiver;
import com.torlario.apps.android.torlario.utils.Logger;

import java.util.ArrayList;

public class SyncItems extends SyncExecutor {

	private static final String TAG = SyncItems.class.getSimpleName();
	
	/**
	 * Request arguments for the run, set by sync or syncAllPages before execute; doInBackground
	 * resets this same object and points it at each following page URL.
	 */
	private ItemsRequestArgument requestArguments_ = null;
	/**
	 * Next page URL left over after a single-page sync; onFinished reads it, and it stays null in
	 * all-pages mode.
	 */
	private String nextPageUrl_ = null;
	/**
	 * Chooses between fetching one page and following next links until the API returns none.
	 */
	private boolean syncAllPages_ = false;
	/**
	 * Set when an API call fails and makes doInBackground return false; it is never cleared, so
	 * one failed page marks the whole run as failed.
	 */
	private boolean fetchFailed_ = false;

	public SyncItems(Context context, int token, SyncReceiver.AsyncResultReceiver resultReceiver) {
		super(context, token, resultReceiver);
	}

	/**
	 * Follows next-page links until none remain, notifying listeners as each new page starts.
	 */
	public void syncAllPages(ItemsRequestArgument requestArguments) {
		syncAllPages_ = true;
		requestArguments_ = requestArguments;
		execute();
	}

	/**
	 * Fetches a single page; its next link, if any, is passed back in the finished extras so a
	 * later call can continue from it.
	 */
	public void sync(ItemsRequestArgument requestArguments) {
		syncAllPages_ = false;
		requestArguments_ = requestArguments;
		execute();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		String nextPageUrl = null;
		
		// The first pass uses the arguments as given, and each later pass points them at the URL
		// fetchItems returned. Example: pages A, B and C in all-pages mode give three fetches and
		// two STATUS_NEW_PAGE_RECEIVED notifications; in single-page mode the loop runs once and
		// B's URL is kept.
		do {
			if (nextPageUrl != null) {
				notify(SyncContract.STATUS_NEW_PAGE_RECEIVED, Bundle.EMPTY);

				requestArguments_.reset();
				requestArguments_.setUrlRequest(nextPageUrl);
			}

			nextPageUrl = fetchItems();

		} while (syncAllPages_ == true && nextPageUrl != null);

		// Only a single-page sync keeps the URL, since in all-pages mode the loop exits only when
		// it is null.
		if (nextPageUrl != null && syncAllPages_ == false) {
			nextPageUrl_ = nextPageUrl;
		}
		
		// A cancelled fetch returns null without setting fetchFailed_, so cancellation still
		// reports success here.
		return !fetchFailed_;
	}

	@Override
	protected void onFinished() {
		Bundle extras = Bundle.EMPTY;
		
		if (syncAllPages_ == false && nextPageUrl_ != null) {
			extras = new Bundle();
			extras.putString("com.torlario.apps.android.torlario.extra.ALL_ITEMS.NEXT_PAGE", nextPageUrl_);
	
			Logger.notify(TAG, "onFinsihed: nextPageUrl=" + nextPageUrl_);
		}

		// Bundle.EMPTY is immutable, so a fresh bundle replaces it before the token is added.
		extras = (extras == Bundle.EMPTY) ? new Bundle() : extras;
		extras.putInt("com.torlario.apps.android.torlario.extra.TOKEN", getToken());
		
		getResultReceiver().onProgress(SyncContract.STATUS_FINISHED, extras);
	}

	
	private String fetchItems() {
		AllItems allItems = new AllItems(getContext());
		allItems.setRequestArguments(requestArguments_);

		// Checked before the network call; returning null ends the page loop without counting as a
		// failure.
		if (isCancelled() == true) {
			Logger.info(TAG, "task has been cancelled");
			
			return null;
		}
		
		Logger.notify(TAG, "fetching new items...");
		if (allItems.execute() == true) {
			final ContentResolver contentResolver = getContentResolver();
			final ArrayList<Item> items = allItems.getItems();
			
			Logger.notify(TAG, "items=" + items.size());
			
			// Listeners hear about new items after every 5 processed ones: 12 items give
			// notifications after the 5th and 10th, and none for the last 2.
			int batchSize = 5;
			final ArrayList<String> existingItems;
			
			// On the first page, remember the stored items so the ones missing from the response can be deleted
			if (requestArguments_.isFirstPage()) {
				// When the query yields no cursor, the list stays null and no deletion pass runs.
				Cursor oldItems = contentResolver.query(ProviderContract.AllItems.CONTENT_URI, null, null, null, null);
				if (oldItems != null) {
					existingItems = new ArrayList<String>();
					
					if (oldItems.moveToFirst() && oldItems.getCount() > 0) {
						int id = oldItems.getColumnIndexOrThrow("content_id");
						do {
							existingItems.add(oldItems.getString(id));
						} while(oldItems.moveToNext());
					}
					
					oldItems.close();
				} else {
					existingItems = null;
				}
			} else {
				existingItems = null;
			}
			
			int batch = 0;
			for (Item item : items) {
				// Returning here skips the deletion pass below, so stored items are kept when the
				// task is cancelled mid-page.
				if (isCancelled() == true) {
					Logger.info(TAG, "task has been cancelled");
					
					return null;
				}
				
				processItem(contentResolver, existingItems, item, false);
				
				batch++;
				if (batch == batchSize) {
					notify(SyncContract.STATUS_NEW_ITEMS_ADDED, Bundle.EMPTY);
					batch = 0;
				}
			}

			// Ids that processItem did not strike off belong to items absent from the response,
			// including their in-stack children. One delete operation per id goes into a single
			// batch, and a failed batch is only logged.
			if (existingItems != null && existingItems.size() > 0) {
				final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
				for (String itemId : existingItems) {
					ContentProviderOperation operation = ContentProviderOperation.newDelete(ProviderContract.AllItems.CONTENT_URI)
							.withSelection("content_id = ?", new String[] { itemId })
							.build();
					operations.add(operation);
				}

				if (operations.size() > 0) {
					try {
						getContentResolver().applyBatch("com.torlario.apps.android", operations);
					} catch (RemoteException e) {
						Logger.error(TAG, "Unable to apply batch. Error: " + e.getMessage());
					} catch (OperationApplicationException e) {
						Logger.error(TAG, "Unable to apply batch. Error: " + e.getMessage());
					}
				}
			}

			// The next URL is non-null only when the response carries pagination, and it drives
			// the next loop pass.
			return allItems.hasPagination() ? allItems.getPagination().getNext() : null;
		}
		
		// Returning null stops the all-pages loop, and doInBackground reports false.
		fetchFailed_ = true;
		Logger.error(TAG, "Unable to retrieve all items " +
				"(connection=" + requestArguments_.getConnectionId() + ", " +
				"parent=" + requestArguments_.getPath() + ", " +
				"filter=" + requestArguments_.getFilters().toString() + ")");
		
		return null;
	}
	
	/**
	 * Writes one item and its related rows. isInStack marks children reached through a stack,
	 * which are written by recursing into this same method.
	 */
	private void processItem(ContentResolver contentResolver, ArrayList<String> existingItems, Item item, boolean isInStack) {
		// The id is struck off before the service and connection check, so an item skipped below
		// stays in storage rather than being deleted.
		if (existingItems != null) {
			for (String itemId : existingItems) {
				if (itemId.equals (item.getId())) {
					existingItems.remove(itemId);
					break;
				}
			}
		}
		
		// Both are needed by syncItemConnection and the per-connection URIs, so an item lacking
		// either is not written.
		if (item.getService() == null || item.getConnection() == null) {
			return;
		}
		
		// The connection and service rows are written before the item that refers to them.
		syncItemConnection(contentResolver, item);
		
		ContentValues itemContentValues = new ContentValues();
		itemContentValues.put("content_id", item.getId());
		itemContentValues.put("content_ref", item.getRef());		
		itemContentValues.put("content_service_id", item.getServiceId());
		itemContentValues.put("content_connection_id", item.getConnectionId());
		itemContentValues.put("content_url", item.getUrl());
		itemContentValues.put("content_name", item.getName());
		itemContentValues.put("content_verb", item.getVerb());
		itemContentValues.put("content_total", item.getTotal());
		itemContentValues.put("content_description", item.getDescription());
		itemContentValues.put("content_date", item.getDate());
		
		Author author = item.getAuthor();
		if (author != null) {
			itemContentValues.put("content_author_name", author.getName());
			itemContentValues.put("content_author_url", author.getUrl());
			itemContentValues.put("content_author_following", author.isFollowing());
			itemContentValues.put("content_author_picture", author.getPicture());
			itemContentValues.put("content_author_message", author.getMessage());
		}
		
		// A missing location is stored as 0.0, 0.0 and missing images as empty strings, so these
		// columns are always filled.
		Geolocation geolocation = item.getGeolocation();
		if (geolocation != null) {
			itemContentValues.put("content_geo_lat", geolocation.getLatitude());
			itemContentValues.put("content_geo_long", geolocation.getLongitude());
		} else {
			itemContentValues.put("content_geo_lat", 0.0);
			itemContentValues.put("content_geo_long", 0.0);
		}
		
		Images images = item.getImages();
		if (images != null) {
			itemContentValues.put("content_image_thumbnail", images.getThumbnail());
			itemContentValues.put("content_image_preview", images.getPreview());
			itemContentValues.put("content_image_original", images.getOriginal());
		} else {
			itemContentValues.put("content_image_thumbnail", "");
			itemContentValues.put("content_image_preview", "");
			itemContentValues.put("content_image_original", "");
		}

		itemContentValues.put("content_permalink", item.getPermalink());
		itemContentValues.put("content_shared", item.isShared());
		// The first kind fills content_kind and decides below whether the item is handled as a
		// stack.
		itemContentValues.put("content_kind", item.getKind().getKinds().get(0));
		
		// All kinds are joined with commas; for example, kinds a, b and c give "a,b,c".
		if (item.getKinds() != null) {
			ArrayList<String> kinds = item.getKinds().getKinds();
			StringBuilder buffer = new StringBuilder();
			for (int i = 0; i < kinds.size(); i++) {
				if (i>0) buffer.append(",");
				buffer.append(kinds.get(i));
			}
			itemContentValues.put("content_kinds", buffer.toString());
		}
		
		itemContentValues.put("content_source", item.getSource());
		itemContentValues.put("content_in_stack", isInStack);
				
		ContentValues[] stackContentValues;
		int i;
		
		// For a stack, each child gets a link row tying it to this item and connection, and is
		// itself written recursively with isInStack true. The link rows are inserted only after
		// every child has been written.
		if (item.getKind().getKinds().get(0).equals("stack")) {
			ArrayList<Item> stackItems = item.getInStackItems();
			if (stackItems != null) {
				Uri stackItemsUri = ProviderContract.Content.buildStackUri(item.getConnectionId(), item.getId());
				
				stackContentValues = new ContentValues[stackItems.size()];
				
				i = 0;
				for (Item stackItem : stackItems) {
					stackContentValues[i] = new ContentValues();
					stackContentValues[i].put("content_in_stack_connection_id", item.getConnectionId());
					stackContentValues[i].put("content_in_stack_stack_id", item.getId());
					stackContentValues[i].put("content_in_stack_content_id", stackItem.getId());

					processItem(contentResolver, existingItems, stackItem, true); 
					
					i++;
				}
				
				contentResolver.bulkInsert(stackItemsUri, stackContentValues);
			}
		}
		
		
		Uri contentRelationUri = ProviderContract.ContentRelation.buildBaseContentUri(item.getConnectionId());

		ArrayList<String> itemPaths = item.getPaths();
		if (itemPaths != null && itemPaths.size() > 0) {
			stackContentValues = new ContentValues[itemPaths.size()];
			
			i = 0;
			for (String path : itemPaths) {
				// The parent id is the last path segment: "x/y" gives y. A path with no slash, or
				// one that splits into fewer than two pieces, gives an empty parent.
				String[] split = path.split("/");
				stackContentValues[i] = new ContentValues();
				
				if (split.length <= 1) {
					stackContentValues[i].put("content_relation_parent_content_id", "");
					stackContentValues[i].put("content_relation_content_id", item.getId());
				} else {
					stackContentValues[i].put("content_relation_parent_content_id", split[split.length-1]);
					stackContentValues[i].put("content_relation_content_id", item.getId());
				}

				i++;
			}

			contentResolver.bulkInsert(contentRelationUri, stackContentValues);
		}

		
		Uri contentCollectionUri = ProviderContract.Content.buildCollectionUri(item.getConnectionId(), item.getId());
		ArrayList<Collection> collectionsEntities = item.getCollectionsEntities();

		// Existing collection links for this item are deleted first, so collections it has left
		// drop out before the current ones are inserted.
		contentResolver.delete(contentCollectionUri, 
				"content_related_collection_connection_id = ? AND " +
				"content_related_collection_content_id = ?",
				new String[] { item.getConnectionId(), item.getId() });

		if (collectionsEntities != null && collectionsEntities.size() > 0) {
			ContentValues[] collectionRelationsValues = new ContentValues[collectionsEntities.size()];
			ContentValues[] collectionsValues = new ContentValues[collectionsEntities.size()];
			
			i = 0;
			for (Collection collection : collectionsEntities) {
				collectionRelationsValues[i] = new ContentValues();
				collectionRelationsValues[i].put("content_related_collection_connection_id", item.getConnectionId());
				collectionRelationsValues[i].put("content_related_collection_content_id", item.getId());
				collectionRelationsValues[i].put("content_related_collection_collection_id", collection.getId());
				
				collectionsValues[i] = new ContentValues();
				collectionsValues[i].put("collection_id", collection.getId());
				collectionsValues[i].put("collection_name", collection.getName());
				collectionsValues[i].put("collection_description", collection.getDescription());
				collectionsValues[i].put("collection_creation_date", collection.getCreationDate());
				collectionsValues[i].put("collection_update_date", collection.getUpdateDate());
				collectionsValues[i].put("collection_total", collection.getTotal());
				collectionsValues[i].put("collection_cover_image", collection.getCoverImage());
				collectionsValues[i].put("collection_shared", collection.isShared());
				collectionsValues[i].put("collection_followers_count", collection.getFollowersCount());				
				
				i++;
			}
			contentResolver.bulkInsert(contentCollectionUri, collectionRelationsValues);
			contentResolver.bulkInsert(ProviderContract.Collection.CONTENT_URI, collectionsValues);
		}

				
		// The item row itself is written after its stack, path and collection rows.
		contentResolver.bulkInsert(ProviderContract.Content.buildBaseContentUri(item.getConnectionId()), new ContentValues[]{ itemContentValues });
		
		// Hidden state is kept by ref: a row is inserted when the item is hidden and deleted
		// otherwise.
		if (item.isHidden()) {
			ContentValues[] hiddenContentValues = new ContentValues[1];
			hiddenContentValues[0] = new ContentValues();
			hiddenContentValues[0].put("content_hidden_content_ref", item.getRef());
			
			contentResolver.bulkInsert(ProviderContract.ContentHidden.CONTENT_URI, hiddenContentValues);
		} else {
			contentResolver.delete(ProviderContract.ContentHidden.CONTENT_URI, "content_hidden_content_ref = ?", new String[] { item.getRef() });
		}
	}
	
	/**
	 * Writes one row for the item's connection, taking the service id from the connection's own
	 * service. It then writes one row for the item's service, with its kinds stored comma-joined.
	 */
	private void syncItemConnection(ContentResolver contentResolver, Item item) {
		Connection connection = item.getConnection();		
		ContentValues[] connectionContentValues = new ContentValues[1];

		connectionContentValues[0] = new ContentValues();
		connectionContentValues[0].put("connection_id", connection.getId());
		connectionContentValues[0].put("connection_service_id", connection.getService().getId());
		connectionContentValues[0].put("connection_name", connection.getName());
		connectionContentValues[0].put("connection_handle", connection.getHandle());
		connectionContentValues[0].put("connection_created", connection.getCreationDate());
		connectionContentValues[0].put("connection_updated", connection.getUpdateDate());
		connectionContentValues[0].put("connection_error", connection.getError());
		connectionContentValues[0].put("connection_shared", connection.isShared());
		connectionContentValues[0].put("connection_removable", connection.isRemovable());

		contentResolver.bulkInsert(ProviderContract.Connection.CONTENT_URI, connectionContentValues);

		
		Service service = item.getService();
		ContentValues[] serviceContentValues = new ContentValues[1];
		serviceContentValues[0] = new ContentValues();
		serviceContentValues[0].put("service_id", service.getId());
		serviceContentValues[0].put("service_name", service.getName());
		serviceContentValues[0].put("service_description", service.getDescription());
		serviceContentValues[0].put("service_link", service.getLink());
		serviceContentValues[0].put("service_kinds", TextUtils.join(",", service.getKind().getKinds()));

		contentResolver.bulkInsert(ProviderContract.Service.CONTENT_URI, serviceContentValues);		
	}
}
