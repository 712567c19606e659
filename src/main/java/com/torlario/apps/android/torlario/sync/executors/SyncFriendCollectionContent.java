/*
 * Syncs the contents of one friend's collection. sync(friendId, collectionId) stores both ids and
 * starts the task. doInBackground URL-encodes the collection id for the request, snapshots the
 * local item ids for that collection, and fetches pages by following nextPageUrl_. Each page's
 * items are written along with their collection-item relation rows, and each returned id is
 * removed from the snapshot. After an uncancelled run in which every page succeeded, the leftover
 * ids are deleted. When a request fails, its error code, type and message are kept in fields, and
 * onError packages them with the token for the result receiver.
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

import com.torlario.apps.android.torlario.api.CollectionItem;
import com.torlario.apps.android.torlario.api.Geolocation;
import com.torlario.apps.android.torlario.api.Item;
import com.torlario.apps.android.torlario.api.executor.CollectionContent;
import com.torlario.apps.android.torlario.provider.ProviderContract;
import com.torlario.apps.android.torlario.sync.SyncExecutor;
import com.torlario.apps.android.torlario.sync.SyncReceiver;
import com.torlario.apps.android.torlario.utils.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

public class SyncFriendCollectionContent extends SyncExecutor {

   private static final String TAG = SyncFriendCollectionContent.class.getSimpleName();

   /**
    * friendId_ and collectionId_ must be set through sync before the task runs; doInBackground and
    * every URI builder read them.
    */
   private String friendId_ = null;
   private String collectionId_ = null;
   private String nextPageUrl_ = null;
   
   private int totalFetchedCollectionItems_ = 0;

   /**
    * These three fields are filled only when a page request fails; otherwise onError sends null
    * type and message and code 0.
    */
   private String metaErrorType_;
   private int metaErrorCode_;
   private String metaErrorMessage_;

   
   public SyncFriendCollectionContent(Context context, int token, SyncReceiver.AsyncResultReceiver resultReceiver) {
      super(context, token, resultReceiver);
   }

   /**
    * Both ids are stored before execute() so the background work sees them.
    */
   public void sync(String friendId, String collectionId) {
      friendId_ = friendId;
      collectionId_ = collectionId;
      
      execute();
   }
   
   @Override
   protected Boolean doInBackground(Void... args) {
      
      String encodedCollectionId;
      ArrayList<String> collectionItemsId;
      boolean fetchSuccess;
      
      // The encoded id is used only for the remote request; local URIs and relation rows use the
      // raw collectionId_. The raw id is also the fallback if encoding throws.
      try {
         encodedCollectionId = URLEncoder.encode(collectionId_, "utf-8");
         
      } catch (UnsupportedEncodingException ex1) {
         encodedCollectionId = collectionId_;
      }
      
      // The snapshot must precede the fetches, because updateItems removes each id seen on the
      // server and the remainder counts as deleted.
      collectionItemsId = getExistingCollectionItems();

      do {
         
         if (nextPageUrl_ != null) {
            notify(SyncContract.STATUS_NEW_PAGE_RECEIVED, Bundle.EMPTY);
         }
         
         fetchSuccess = fetchCollection(encodedCollectionId, collectionItemsId);
         
      } while (!isCancelled() && fetchSuccess && nextPageUrl_ != null);

      // A cancelled run reports success and keeps every local item, since later pages may not have
      // been seen.
      if (isCancelled()) {
         return true;
      }
      
      // Deletion needs every page to have succeeded, otherwise items on pages that were never
      // fetched would be removed.
      if (collectionItemsId.size() > 0 && fetchSuccess) {
         deleteRemainingCollectionItems(collectionItemsId);
      }
      
      // Returns false after a failed request without sending STATUS_ERROR itself; onError is where
      // the error details are packaged.
      return fetchSuccess;
   }


   /**
    * Reports STATUS_ERROR with the task token and the error details captured by the last failed
    * fetchCollection, sent through onProgress of the result receiver.
    */
   @Override
   protected void onError() {
      final Bundle data = new Bundle();

      data.putInt("com.torlario.apps.android.torlario.extra.TOKEN", getToken());
      data.putInt("com.torlario.apps.android.torlario.extra.meta.ERROR_CODE", metaErrorCode_);
      data.putString("com.torlario.apps.android.torlario.extra.meta.ERROR_TYPE", metaErrorType_);
      data.putString("com.torlario.apps.android.torlario.extra.meta.ERROR_MESSAGE", metaErrorMessage_);
      getResultReceiver().onProgress(SyncContract.STATUS_ERROR, data);
   }
   
   /**
    * Reads the friend_collection_content_item_id of every row under this friend's collection URI.
    * It returns an empty list when there is no cursor or the column is missing, which makes
    * doInBackground skip deletion.
    */
   private ArrayList<String> getExistingCollectionItems() {
      Cursor localCollectionItemCursor;
      Uri collectionUri;
      int indexCollectionItemId;
      ArrayList<String> collectionItemsId = new ArrayList<String>();
      
      collectionUri = ProviderContract.FriendCollection.buildCollectionUri(friendId_, collectionId_);
      localCollectionItemCursor = getContentResolver().query(collectionUri, null, null, null, null);
      if (localCollectionItemCursor == null) {
         return collectionItemsId;
      }
      
      indexCollectionItemId = localCollectionItemCursor.getColumnIndex("friend_collection_content_item_id");

      if (indexCollectionItemId == -1) {
         Logger.error(TAG, "Unable to retrieve CollectionItemId id column index");
         localCollectionItemCursor.close();
         return collectionItemsId;
      }
      
      if (localCollectionItemCursor.moveToFirst()) {
         do {
            collectionItemsId.add(localCollectionItemCursor.getString(indexCollectionItemId));
            
         } while (localCollectionItemCursor.moveToNext());
      }
      
      localCollectionItemCursor.close();
      return collectionItemsId;
   }
   
   
   /**
    * One delete per leftover id, each scoped to this friend's collection URI and applied as one
    * batch; failures are only logged.
    */
   private void deleteRemainingCollectionItems(ArrayList<String> collectionItemsId) {

      ArrayList<ContentProviderOperation> batch;
      ContentProviderOperation operation;
      Uri collectionUri;
      
      collectionUri = ProviderContract.FriendCollection.buildCollectionUri(friendId_, collectionId_);
      batch = new ArrayList<ContentProviderOperation>();
      for (String collectionItemId : collectionItemsId) {
         
         operation = ContentProviderOperation.newDelete(collectionUri)
            .withSelection("friend_collection_content_item_id = ?", new String[] { collectionItemId })
            .build();
         batch.add(operation);
      }
      
      if (batch.size() > 0) {
         try {
            getContentResolver().applyBatch("com.torlario.apps.android", batch);
            
         } catch (RemoteException e) {
            Logger.error(TAG, "Unable to apply batch. Error: " + e.getMessage());
         } catch (OperationApplicationException e) {
            Logger.error(TAG, "Unable to apply batch. Error: " + e.getMessage());
         }
      }
   }
   
   
   /**
    * collectionId here is the URL-encoded id. Cancellation before the request returns false
    * without recording an error.
    */
   private boolean fetchCollection(String collectionId, ArrayList<String> existingCollectionItemsId) {
      
      CollectionContent collectionContentExecutor;
      ArrayList<CollectionItem> availableCollectionItems;
      ContentResolver resolver;
      
      boolean success = false;
      
      collectionContentExecutor = new CollectionContent(getContext(), collectionId, nextPageUrl_);
      if (isCancelled()) {
         Logger.info(TAG, "task has been cancelled");
         
      } else if (collectionContentExecutor.execute() == false) {
         metaErrorCode_ = collectionContentExecutor.getErrorCode();
         metaErrorType_ = collectionContentExecutor.getErrorType();
         CharSequence errorMessage = collectionContentExecutor.getErrorMessage();
         // getErrorMessage() returns a CharSequence, so it is converted to a String for the
         // Bundle; a null message stays null.
         metaErrorMessage_ = (errorMessage != null) ? errorMessage.toString() : null;
         Logger.error(TAG, "Unable to retrieve collection content for collectionId:" + collectionId + " and friendId:" + friendId_);
         
      } else {
         resolver = getContentResolver();
         availableCollectionItems = collectionContentExecutor.getCollectionItems();
 
         // Items are counted and stored only if the task is not cancelled and the list is
         // non-null; either way the fetch counts as successful and the page link advances.
         if (isCancelled() == false && availableCollectionItems != null) {
            totalFetchedCollectionItems_ += availableCollectionItems.size();
            updateItems(resolver, collectionId_, availableCollectionItems, existingCollectionItemsId);
         }
         
         success = true;
         if (collectionContentExecutor.hasPagination()) { 
            nextPageUrl_ = collectionContentExecutor.getPagination().getNext();
            
         } else {
            nextPageUrl_ = null;
         }
      }
      
      return success;
   }

   /**
    * Every returned item is written, not only new ones. The collectionId parameter receives the
    * raw id, and it goes into the relation rows.
    */
   private void updateItems(ContentResolver resolver, String collectionId, ArrayList<CollectionItem> availableCollectionItems, ArrayList<String> existingCollectionItemsId) {
      
      int itemProcessed;
      Iterator<String> it;
      Uri collectionUri;
      Uri collectionRelationUri;
      String existingCollectionItemId;
      Geolocation geoLoc;
      
      collectionUri = ProviderContract.FriendCollection.buildCollectionUri(friendId_, collectionId_);
      collectionRelationUri = ProviderContract.FriendCollectionContentRelation.buildUri(friendId_, collectionId_);
      
      itemProcessed = 0;
      
      
      for (CollectionItem collectionItem : availableCollectionItems) {
         if (isCancelled()) {
            break;
         }
         
         // Linear scan of the shared snapshot; the first matching id is removed so that item
         // survives the deletion step.
         it = existingCollectionItemsId.iterator();
         while(it.hasNext()) {
            existingCollectionItemId = it.next();
            if (existingCollectionItemId.equals(collectionItem.getId())) {
               it.remove();
               break;
            }
         }
         
         if (isCancelled()) { 
            break;
         }

         // The id was already struck from the snapshot, so an entry without item data keeps its
         // existing local row rather than being deleted.
         Item item = collectionItem.getItem();
         if (item == null) {
            Logger.error(TAG, "no item found");
            continue;
         }
      
       ContentValues values = new ContentValues();
       values.put("friend_collection_content_item_id", collectionItem.getId());
       values.put("friend_collection_content_item_creation_date", collectionItem.getDateCreated());
       values.put("friend_collection_content_item_update_date", collectionItem.getDateUpdated());
            
       values.put("friend_collection_content_id", item.getId());
       values.put("friend_collection_content_ref", item.getRef());
       values.put("friend_collection_content_url", item.getUrl());
       values.put("friend_collection_content_name", item.getName());
       values.put("friend_collection_contentdescription", item.getDescription());
       values.put("friend_collection_content_date", item.getDate());
       values.put("friend_collection_content_has_image", item.hasImage());
       
       geoLoc = item.getGeolocation();
           
       // A missing geolocation is stored as latitude 0.0 and longitude 0.0, not as null.
       if (geoLoc != null) {
          values.put("friend_collection_content_geo_lat", geoLoc.getLatitude());
          values.put("friend_collection_content_geo_long", geoLoc.getLongitude());
          
       } else {
          values.put("friend_collection_content_geo_lat", 0.0);
          values.put("friend_collection_content_geo_long", 0.0);
       }
       
       // Only the first kind is stored; getKinds() must hold at least one entry, because get(0) on
       // an empty list throws.
       values.put("friend_collection_content_kind", item.getKind().getKinds().get(0));
       resolver.bulkInsert(collectionUri, new ContentValues[] {values});
       
  
       //insert the collection content association
       ContentValues contentCollectionRelationValues = new ContentValues();
       contentCollectionRelationValues.put("friend_collection_content_relation_collection_id", collectionId);
       contentCollectionRelationValues.put("friend_collection_content_relation_collection_item_id", collectionItem.getId());
       resolver.bulkInsert(collectionRelationUri, new ContentValues[] {contentCollectionRelationValues});
       
       
       
       
            itemProcessed++;
            // The counter restarts on each page: 11 items written give notices after the 5th and
            // 10th.
            if (itemProcessed == 5) {
               itemProcessed = 0;
               notify(SyncContract.STATUS_NEW_ITEMS_ADDED, Bundle.EMPTY);
            }
            
         
      }
   }

}
