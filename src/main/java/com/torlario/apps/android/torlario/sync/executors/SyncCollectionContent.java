/*
 * Synchronizes one collection's content between the backend and the local content provider, in one
 * of three modes that an entry method picks before calling execute(). Fetch mode pages through the
 * backend content. For each page it inserts every item, its service and its collection relation,
 * then deletes local items that no page returned. Add and remove modes first call the backend,
 * then adjust the local relation rows; add also stores the returned collection and refetches every
 * page the same way. The fields carry the request arguments, the pagination cursor nextPageUrl_
 * that successive fetchCollection calls share, and error metadata that onError reports only in
 * fetch mode.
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
import com.torlario.apps.android.torlario.sync.SyncExecutor;
import com.torlario.apps.android.torlario.sync.SyncReceiver;
import com.torlario.apps.android.torlario.utils.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Each entry method stores its arguments in fields and sets syncType_ before calling execute();
 * doInBackground then reads syncType_ to choose the work, so the fields must be set before
 * execute() runs.
 */
public class SyncCollectionContent extends SyncExecutor {

  private final static String TAG = SyncCollectionContent.class.getSimpleName();

  /**
   * These constants select the branch in doInBackground and decide whether onError reports
   * anything; any other value makes doInBackground return false.
   */
  private final static int SYNC_TYPE_FETCH_CONTENT = 1;
  private final static int SYNC_TYPE_ADD_ITEM = 2;
  private final static int SYNC_TYPE_REMOVE_ITEM = 3;
  private int syncType_ = SYNC_TYPE_FETCH_CONTENT;

  /**
   * collectionId_ is used by all three modes, ref_ by add and remove, collectionItemId_ only by
   * remove, and connectionId_ and itemId_ only by add. Each entry method overwrites only its own
   * mode's fields, so values from an earlier call on the same instance stay set.
   */
  private String collectionId_ = null;
  private String ref_ = null;
  private String collectionItemId_ = null;
  
  private String connectionId_ = null;
  private String itemId_ = null;
  
  /** store any data preventing successful transactions */
  private int metaErrorCode_;
  /**
   * Written only when a page request fails in fetchCollection, and read by onError; a fetch that
   * fails without a failed request reports the earlier values (zero and null on a fresh instance).
   */
  private String metaErrorType_;
  private String metaErrorMessage_;
  

  /**
   * Adds up the sizes of received pages; it is never reset or read in this class.
   */
  private int totalFetchedCollectionItems_ = 0;
  /**
   * stores the URL for the next collection content page
   */
  private String nextPageUrl_ = null;

  /**
   * The token passed here is what onError later sends back through getResultReceiver() under the
   * TOKEN key.
   */
  public SyncCollectionContent(Context context, int token, SyncReceiver.AsyncResultReceiver resultReceiver) {
    super(context, token, resultReceiver);
  }

  public void sync(String collectionId) {
    collectionId_ = collectionId;
    syncType_ = SYNC_TYPE_FETCH_CONTENT;
    
    execute();
  }

  /**
   * connectionId and itemId identify the local content row that gets linked to the collection
   * after success, while collectionId and ref go to the backend request.
   */
  public void syncAddItem (String connectionId, String itemId, String collectionId, String ref) {
    collectionId_ = collectionId;
    ref_ = ref;
    
    connectionId_ = connectionId;
    itemId_ = itemId;
    
    syncType_ = SYNC_TYPE_ADD_ITEM;
    
    execute();
  }
  
  /**
   * collectionItemId names the collection item both in the backend call and in the local delete
   * selections; ref is used only to find the local content row whose relation is removed.
   */
  public void syncRemoveItem(String collectionId, String collectionItemId, String ref) {
    collectionId_ = collectionId;
    ref_ = ref;
    collectionItemId_ = collectionItemId;
    syncType_ = SYNC_TYPE_REMOVE_ITEM;
    
    execute();
  }
  
  @Override
  protected Boolean doInBackground(Void... uriData) {
    
    // Each branch returns the success flag of its do* method, which the superclass receives as the
    // Boolean result.
    switch (syncType_) {
    case SYNC_TYPE_ADD_ITEM:
      return doAddItem();

    case SYNC_TYPE_REMOVE_ITEM:
      return doRemoveItem();
      
    case SYNC_TYPE_FETCH_CONTENT:
      return doFetchContent();

    default:
      return false;
    }
  }
  
  @Override
  protected void onError() {
    // Add and remove failures are only logged, so no error notice reaches the receiver for them.
    if (syncType_ == SYNC_TYPE_FETCH_CONTENT) {
      // notify metadata error details
      final Bundle data = new Bundle();
      data.putInt("com.torlario.apps.android.torlario.extra.TOKEN", getToken());
      data.putInt("com.torlario.apps.android.torlario.extra.meta.ERROR_CODE", metaErrorCode_);
      data.putString("com.torlario.apps.android.torlario.extra.meta.ERROR_TYPE", metaErrorType_);
      data.putString("com.torlario.apps.android.torlario.extra.meta.ERROR_MESSAGE", metaErrorMessage_);
      getResultReceiver().onProgress(SyncContract.STATUS_ERROR, data);
    }
  }
  
  
  /**
   * Handles download of collection content.
   * 
   * @return true if synchronization was successful.
   */
  private boolean doFetchContent() {
    
    // Runs the full fetch: read local item ids, fetch page after page while removing each returned
    // id from that list, then delete the ids left over.
    boolean result = false;
    
    // fetch pages until pagination is exhausted
    nextPageUrl_ = null;
    
    // Encodes the id for use in the request, e.g. "a b" becomes "a+b"; if UTF-8 is unsupported the
    // raw id is used unchanged.
    String collectionId = "";
    // encode collectionId in utf-8
    try {
      collectionId = URLEncoder.encode(collectionId_, "utf-8");
    } catch (UnsupportedEncodingException e) {
      collectionId = collectionId_;
    }
    
    // get all existing items in collection
    ArrayList<String> existingItems = getExistingCollectionItems();
    
    // The first pass has nextPageUrl_ null and sends no page notice; every later pass notifies
    // before fetching, so three pages give two STATUS_NEW_PAGE_RECEIVED notices. The loop stops on
    // cancel, on a failed page, or when no next URL remains.
    do {
      if (nextPageUrl_ != null) {
        // current fetch is exhausted, go to next page
        notify(SyncContract.STATUS_NEW_PAGE_RECEIVED, Bundle.EMPTY);
      }
      
      result = fetchCollection(collectionId, existingItems);
    } 
    while (!isCancelled() && result && nextPageUrl_ != null);
    
    // A cancelled run counts as success and skips pruning, so local items on pages not yet fetched
    // are kept.
    if (isCancelled()) {
      return true;
    }

    // once everything has been fetched, prune existing items which are no longer existing
    if ((existingItems.size() > 0) && (result == true)) {
      // delete items
      deleteRemainingCollectionItems(existingItems);
    }
    
    // result reflects the last page; a failure on any page ends the loop with false and skips
    // pruning, because items on later pages were never matched.
    return result;
  }
  
  
  /**
   * Gets all items currently stores for a collection.
   * 
   * @return list containing collection item ids
   */
  private ArrayList<String> getExistingCollectionItems() {
    
    // Collects every local collection_content_item_id for the collection; a null cursor or a
    // missing column yields an empty list, which turns off pruning in the callers.
    final ArrayList<String> collectionItems = new ArrayList<String>();
    final Uri collectionUri = ProviderContract.Collection.buildCollectionUri(collectionId_);
    
    Cursor localCollectionItemCursor = getContentResolver().query(collectionUri, null, null, null, null);
    
    if (localCollectionItemCursor != null) {
      // getColumnIndex returns -1 when the column is absent, which is checked before any row is
      // read.
      final int indexCollectionItemId = localCollectionItemCursor.getColumnIndex("collection_content_item_id");
      if (indexCollectionItemId == -1) {
        Logger.error(TAG, "Unable to retrieve CollectionItemId id column index");

        // close cursor
        localCollectionItemCursor.close();
      }
      else {
        // moveToFirst returns false on an empty cursor, so no rows are added and the list stays
        // empty.
        if (localCollectionItemCursor.moveToFirst()) {
          do {
            final String collectionItemId = localCollectionItemCursor.getString(indexCollectionItemId);
            collectionItems.add(collectionItemId);
          }
          while (localCollectionItemCursor.moveToNext());
        }
        
        // close cursor
        localCollectionItemCursor.close();
      }
    }
    
    return collectionItems;
  }
  
  
  /**
   * Deletes a list of collection items from local store.
   * 
   * @param collectionItems  the CollectionItem ids to be deleted from local store
   */
  private void deleteRemainingCollectionItems(ArrayList<String> collectionItems) {

    // Each leftover id gives two delete operations, its item row and its relation row, so three
    // leftover ids make six operations applied in one batch.
    final Uri collectionUri = ProviderContract.Collection.buildCollectionUri(collectionId_);
    final Uri collectionAssociationUri = ProviderContract.CollectionContentRelation.buildBaseContentUri(collectionId_);
    
    ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
    for (String collectionItemId : collectionItems) {
      operations.add(ContentProviderOperation.newDelete(collectionUri)
          .withSelection(
              "collection_content_item_id = " + quote(collectionItemId),
              null)
          .build()
      );
      operations.add(ContentProviderOperation.newDelete(collectionAssociationUri)
          .withSelection(
              "collection_content_relation_collection_item_id = " + quote(collectionItemId),
              null)
          .build()
      );
    }

    if (operations.size() > 0) {
      try {
        // Batch failures are logged and swallowed, so the caller's result stays unchanged even
        // when pruning fails.
        getContentResolver().applyBatch("com.torlario.apps.android", operations);
      } catch (RemoteException e) {
        Logger.error(TAG, "Unable to apply batch. Error: " + e.getMessage());
      } catch (OperationApplicationException e) {
        Logger.error(TAG, "Unable to apply batch. Error: " + e.getMessage());
      }
    }
  }
  
  
  /**
   * Tries to add an item to an existing collection.
   * Only update as little as necessary on successful request.
   * 
   * @return true if synchronization was successful.
   */
  private boolean doAddItem() {
    // Returns false when cancelled before the request or when the backend add fails; after a
    // successful add it always returns true.
    boolean result = false;
    
    CollectionAddItem collectionAddItem = new CollectionAddItem(getContext(), collectionId_, ref_);
    
    // Cancellation is checked after the request object is built but before it is executed, so a
    // cancelled task sends nothing.
    if (isCancelled()) {
      // canceled
      Logger.info(TAG, "task has been cancelled");
    }
    else if (!collectionAddItem.execute()) {
      Logger.error(TAG, "Unable to add an item to a collection in backend collectionId=" + collectionId_ + " ref=" + ref_);
    }
    else {
      
      ContentResolver contentResolver = getContentResolver();
      
      // A single-row bulkInsert links the local content row (connectionId_, itemId_) to
      // collectionId_.
      ContentValues[] cv = new ContentValues[1];
      cv[0] = new ContentValues();
      cv[0].put("content_related_collection_connection_id", connectionId_);
      cv[0].put("content_related_collection_content_id", itemId_);
      cv[0].put("content_related_collection_collection_id", collectionId_);

      Uri connectionContentCollectionUri = ProviderContract.Content.buildCollectionUri(connectionId_, itemId_);        

      contentResolver.bulkInsert(connectionContentCollectionUri, cv);
      
      // update collection information
      Collection collection = collectionAddItem.getCollection();
      // The collection returned by the backend is stored locally, and its id, not collectionId_,
      // is used for the refetch below.
      updateCollection(contentResolver, collection);
      
      // Cancelling here returns true even though the local collection content has not been
      // refetched.
      if (isCancelled()) {
        return true;
      }
      
      // fetch item to update the cache, do not update any meta info
      nextPageUrl_ = null;
      
      String collectionId = "";
      // encode collectionId in utf-8
      try {
        collectionId = URLEncoder.encode(collection.getId(), "utf-8");
      } catch (UnsupportedEncodingException e) {
        collectionId = collection.getId();
      }
      
      // get all existing items in collection
      ArrayList<String> existingItems = getExistingCollectionItems();
      
      // Same page loop as doFetchContent but without page notices, so the receiver sees item
      // progress only.
      do {
        result = fetchCollection(collectionId, existingItems);
      } 
      while (!isCancelled() && result && nextPageUrl_ != null);
      
      if (isCancelled()) {
        return true;
      }

      // once everything has been fetched, prune existing items which are no longer existing
      if ((existingItems.size() > 0) && (result == true)) {
        // delete items
        deleteRemainingCollectionItems(existingItems);
      }
      
      // Forced to true, because the backend add already succeeded; a failed refetch only leaves
      // the local cache stale.
      result = true;
    }
    
    return result;
  }
  
  /**
   * Tries to remove an item from an existing collection.
   * 
   * @return true if synchronization was successful.
   */
  private boolean doRemoveItem () {
    // Mirrors doAddItem: false on cancel or backend failure, otherwise true after the local rows
    // are removed.
    boolean result = false;
    
    CollectionRemoveItem collectionRemoveItem = new CollectionRemoveItem(getContext(), collectionId_, collectionItemId_);

    if (isCancelled()) {
      Logger.info(TAG, "task has been cancelled");
    }
    else if (!collectionRemoveItem.execute()) {
      Logger.error(TAG, "Unable to remove an item from a collection in backend collectionId=" + collectionId_ + " collectionItemId=" + collectionItemId_);
    }
    else {
      ContentResolver contentResolver = getContentResolver();
      
      Uri collectionUri = ProviderContract.Collection.buildCollectionUri(collectionId_);
      // The item row is deleted by item id alone, while the relation row is also matched on the
      // collection id.
      Uri collectionAssociationUri = ProviderContract.CollectionContentRelation.buildBaseContentUri(collectionId_);
      
      // delete collection item
      contentResolver.delete(collectionUri, "collection_content_item_id = " + quote(collectionItemId_), null);

      // delete collection relation
      contentResolver.delete(collectionAssociationUri,
          "collection_content_relation_collection_id = " + quote(collectionId_)
              + " AND " +
          "collection_content_relation_collection_item_id = " + quote(collectionItemId_),
              null);
      
      // update related collection
      // get the connection_id and content_id related to the ref
      Cursor cursor = contentResolver.query(ProviderContract.AllItems.CONTENT_URI, null, "content.content_ref = " + quote(ref_), null, null);
      // Looks up local content by ref to find its connection and content ids; only the first
      // matching row is used, and no match leaves the content relation untouched.
      if (cursor != null) {
        
        if (cursor.getCount() > 0) {
            // getColumnIndexOrThrow throws IllegalArgumentException if the query result lacks the
            // column.
            int indexConnectionId = cursor.getColumnIndexOrThrow("content_connection_id");
            int indexId = cursor.getColumnIndexOrThrow("content_id");
            
            if (cursor.moveToFirst()) {
              String connectionId = cursor.getString(indexConnectionId);
              String contentId = cursor.getString(indexId);
              
              Uri connectionContentCollectionUri = ProviderContract.Content.buildCollectionUri(connectionId, contentId);
              
              // Removes only the link between this content and this collection; links to other
              // collections stay.
              contentResolver.delete(connectionContentCollectionUri,
                  "content_related_collection_connection_id = " + quote(connectionId)
                  + " AND " + "content_related_collection_content_id = " + quote(contentId)
                  + " AND " + "content_related_collection_collection_id = " + quote(collectionId_),
                  null);
              
            }
        }
        
        // close cursor
        cursor.close();
      }
    
      // Success does not depend on whether a content row matched ref.
      result = true;
    }
    return result;
  }
  
  
  /**
   * Fetches collection items using the paginator from the input arguments.
   * 
   * @param collectionId   the url-encoded collection id
   * @param existingItems  ids of locally stored items; fetched ones are removed from it
   * @return true if the page was fetched successfully
   */
  private boolean fetchCollection(String collectionId, ArrayList<String> existingItems) {
    // Fetches one page, either the first page or the page at nextPageUrl_, and returns false on
    // cancel or request failure, which ends the caller's loop.
    boolean isResultSuccessful = false;

    // A null nextPageUrl_ asks for the first page; later calls pass the URL saved from the
    // previous page.
    CollectionContent collectionContent = new CollectionContent(
        getContext(),
        collectionId,
        nextPageUrl_);

    if (isCancelled()) {
      // canceled
      Logger.info(TAG, "task has been cancelled");
      // Returning false here leaves nextPageUrl_ as it was, but the caller's loop ends anyway
      // because isCancelled() is true.
      return false;
    }
    else if (!collectionContent.execute()) {

      // store any error metadata occured during request
      metaErrorCode_ = collectionContent.getErrorCode();
      metaErrorType_ = collectionContent.getErrorType();
      CharSequence metaMessage = collectionContent.getErrorMessage();
      // The error message is turned from a CharSequence into a String so onError can put it in the
      // Bundle; null stays null.
      metaErrorMessage_ = (metaMessage == null) ? null : metaMessage.toString();
      
      Logger.error(TAG, "Unable to retrieve collection content for collectionId:" + collectionId);
    }
    else {

      ContentResolver contentResolver = getContentResolver();
      
      final ArrayList<CollectionItem> collectionItems = collectionContent.getCollectionItems();

      // If cancelled after a successful request, the page's items are not stored, but pagination
      // is still updated and true is returned; the caller's loop then stops on isCancelled().
      if (!isCancelled() && collectionItems != null) {
        
        // update total collection items
        totalFetchedCollectionItems_ += collectionItems.size();

        updateItems(contentResolver, collectionId_, collectionItems, existingItems);
      }

      // update pagination
      if (collectionContent.hasPagination()) {
        // A page without pagination clears nextPageUrl_, which is what ends the caller's do-while
        // loop.
        nextPageUrl_ = collectionContent.getPagination().getNext();
      }
      else {
        nextPageUrl_ = null;
      }

      isResultSuccessful = true;
    }
    
    return isResultSuccessful;
  }
  
  
  /**
   * Writes one collection row from the backend response using a single-element bulkInsert; only
   * doAddItem calls it.
   */
  private void updateCollection(ContentResolver contentResolver, Collection collection) {
    // build up collection items to be batched
    ContentValues[] itemValuesArray = new ContentValues[1];
    itemValuesArray[0] = new ContentValues();
    
    itemValuesArray[0].put("collection_id", collection.getId());
    itemValuesArray[0].put("collection_name", collection.getName());
    itemValuesArray[0].put("collection_description", collection.getDescription());
    itemValuesArray[0].put("collection_creation_date", collection.getCreationDate());
    itemValuesArray[0].put("collection_update_date", collection.getUpdateDate());
    itemValuesArray[0].put("collection_total", collection.getTotal());
    itemValuesArray[0].put("collection_cover_image", collection.getCoverImage());
    itemValuesArray[0].put("collection_shared", collection.isShared());
    itemValuesArray[0].put("collection_followers_count", collection.getFollowersCount());

    contentResolver.bulkInsert(ProviderContract.Collection.CONTENT_URI, itemValuesArray);

  }
  
  
  /**
   * Stores each item of one page with its service and collection relation, and removes every
   * matched id from existingItems so that only ids no page returned remain for pruning.
   */
  @SuppressWarnings("unused")
  private void updateItems(ContentResolver contentResolver, String collectionId, ArrayList<CollectionItem> collectionItems, ArrayList<String> existingItems) {
    
    Uri collectionUri = ProviderContract.Collection.buildCollectionUri(collectionId_);
    Uri collectionAssociationUri = ProviderContract.CollectionContentRelation.buildBaseContentUri(collectionId_);

    // Counts items since the last progress notice, starting again at zero on every call, that is,
    // on every page.
    int itemProcessed = 0;

    for (CollectionItem collectionItem : collectionItems ) {

      // Cancellation is checked before and after the id scan, so a cancel between items stops
      // further inserts at once.
      if (isCancelled()) {
        return;
      }

      // store CollectionItem to get pruned
      for (Iterator<String> iterator = existingItems.iterator() ; iterator.hasNext(); ) {
        String existingId = iterator.next();
        // A linear scan removes only the first equal id, then stops; ids are matched by
        // String.equals.
        if (existingId.equals(collectionItem.getId())) {
          iterator.remove();
          break;
        }
      }

      if (isCancelled()) {
        return;
      }

      Item item = collectionItem.getItem();
      // An item-less entry is skipped after its id was already removed from existingItems, so its
      // local row escapes pruning yet is not refreshed.
      if (item == null) {
        Logger.error(TAG, "no item found");
        continue;
      }

      // The service row is written before the item row.
      syncItemService(contentResolver, item);

      final ContentValues itemValues = new ContentValues();

      itemValues.put("collection_content_item_id", collectionItem.getId());
      itemValues.put("collection_content_item_creation_date", collectionItem.getDateCreated());
      itemValues.put("collection_content_item_update_date", collectionItem.getDateUpdated());

      itemValues.put("collection_content_id", item.getId());
      itemValues.put("collection_content_ref", item.getRef());
      itemValues.put("collection_content_service_id", item.getServiceId());
      itemValues.put("collection_content_url", item.getUrl());
      itemValues.put("collection_content_name", item.getName());
      itemValues.put("collection_content_verb", item.getVerb());
      itemValues.put("collection_contentdescription", item.getDescription());
      itemValues.put("collection_content_date", item.getDate());
      itemValues.put("collection_content_permalink", item.getPermalink());
      itemValues.put("collection_content_shared", item.isShared());
      
      Author author = item.getAuthor();
      // Without an author, the author columns are left out of the values, not set to empty.
      if (author != null) {
        itemValues.put("collection_content_author_name", author.getName());
        itemValues.put("collection_content_author_url", author.getUrl());
        itemValues.put("collection_content_author_following", author.isFollowing());
        itemValues.put("collecton_content_author_picture", author.getPicture());
        itemValues.put("collection_content_author_message", author.getMessage());
      }
      
      Geolocation geolocation = item.getGeolocation();
      if (geolocation != null) {
        itemValues.put("collection_content_geo_lat", geolocation.getLatitude());
        itemValues.put("collection_content_geo_long", geolocation.getLongitude());
      }
      else {
        // A missing geolocation is stored as 0.0 for both coordinates, not as null.
        itemValues.put("collection_content_geo_lat", 0.0);
        itemValues.put("collection_content_geo_long", 0.0);
      }

      Images images = item.getImages();
      if (images != null) {
        itemValues.put("collection_content_image_thumbnail", images.getThumbnail());
        itemValues.put("collection_content_image_preview", images.getPreview());
        itemValues.put("collection_content_image_original", images.getOriginal());
      }
      else {
        // Missing images are stored as empty strings, so readers see "" rather than null.
        itemValues.put("collection_content_image_thumbnail", "");
        itemValues.put("collection_content_image_preview", "");
        itemValues.put("collection_content_image_original", "");
      }
      
      // Only the first kind is stored; getKinds() must hold at least one entry here.
      itemValues.put("collection_content_kind", item.getKind().getKinds().get(0));
      itemValues.put("collection_content_source", item.getSource());

      // insert item
      ContentValues[] collectionItemNameValuesArray = new ContentValues[1];
      collectionItemNameValuesArray[0] = itemValues;
      // Each item takes two inserts, the item row and then its relation row, both as
      // single-element arrays.
      contentResolver.bulkInsert(collectionUri, collectionItemNameValuesArray);

      // update collection relation
      ContentValues cv = new ContentValues();

      // The relation row pairs the collection id passed into this method with the collection item
      // id.
      cv.put("collection_content_relation_collection_id", collectionId);
      cv.put("collection_content_relation_collection_item_id", collectionItem.getId());

      collectionItemNameValuesArray[0] = cv;
      contentResolver.bulkInsert(collectionAssociationUri, collectionItemNameValuesArray);

      // notify progress
      itemProcessed++;
      // Sends a notice after every fifth stored item: with 12 items, notices follow the 5th and
      // 10th, and the last 2 send none. Skipped null items are not counted.
      if (itemProcessed == 5) {
        itemProcessed = 0;

        notify(SyncContract.STATUS_NEW_ITEMS_ADDED, Bundle.EMPTY);
      }
    } // end for collection items
  }


  
  /**
   * Writes the item's service row when the item has one; items without a service are left
   * unchanged.
   */
  private void syncItemService(ContentResolver contentResolver, Item item) {
    Service service = item.getService();
    if (service == null) {
      return;
    }

    ContentValues cv = new ContentValues();

    cv.put("service_id", service.getId());
    cv.put("service_name", service.getName());
    cv.put("service_description", service.getDescription());
    cv.put("service_link", service.getLink());
    // All kinds are joined with commas, e.g. kinds a and b become "a,b".
    cv.put("service_kinds", TextUtils.join(",", service.getKind().getKinds()));

    ContentValues[] cvArray = new ContentValues[1];
    cvArray[0] = cv;
    contentResolver.bulkInsert(ProviderContract.Service.CONTENT_URI, cvArray);
  }
  
  
  /**
   * Quotes a value as an escaped SQL string literal for use in a selection clause.
   */
  private static String quote(String value) {
    // String.valueOf turns null into the text "null" before escaping, and sqlEscapeString wraps
    // the value in single quotes and doubles inner ones, so it's becomes 'it''s'.
    return DatabaseUtils.sqlEscapeString(String.valueOf(value));
  }
  
}
