/*
 * Downloads the collections the user follows, page by page. For each collection it writes the
 * owning user as a friend row, the collection under that friend's URI, and a relation row linking
 * the two. nextPageUrl_ carries the next-page link from fetchFollowedCollections back to the loop
 * in syncFollowedCollections. A page whose collection list is null instead clears the followed
 * flag on the followed-collections URI. Progress goes out through notify every five collections,
 * and STATUS_ERROR is sent when the sync fails.
 */
package com.torlario.apps.android.torlario.sync.executors;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.torlario.apps.android.torlario.api.Collection;
import com.torlario.apps.android.torlario.api.Profile;
import com.torlario.apps.android.torlario.api.executor.FollowedCollections;
import com.torlario.apps.android.torlario.provider.ProviderContract;
import com.torlario.apps.android.torlario.sync.SyncExecutor;
import com.torlario.apps.android.torlario.sync.SyncReceiver;
import com.torlario.apps.android.torlario.utils.Logger;

import java.util.ArrayList;

public class SyncFollowedCollections extends SyncExecutor {

   private static final String TAG = SyncFollowedCollections.class.getSimpleName();

   /**
    * Null before the first request; set from each successful page's pagination, and reset to null
    * when there is no next page.
    */
   private String nextPageUrl_ = null;

   public SyncFollowedCollections(Context context, int token, SyncReceiver.AsyncResultReceiver resultReceiver) {
      super(context, token, resultReceiver);
   }
   
   /**
    * Sends STATUS_ERROR and returns false only when syncFollowedCollections returns false.
    */
   @Override
   protected Boolean doInBackground(Void... args) {
      if (!syncFollowedCollections(getContext(), getContentResolver())) {
         notify(SyncContract.STATUS_ERROR, Bundle.EMPTY);
         return false;
      }
      
      return true;
   }
   
   
   private boolean syncFollowedCollections(Context context, ContentResolver resolver) {
      
      boolean fetchSucceeded;
      
      // If the task is already cancelled, nothing is fetched and the result is true.
      if (isCancelled() == false) {
         do {
            if (nextPageUrl_ != null) {
               notify(SyncContract.STATUS_NEW_PAGE_RECEIVED, Bundle.EMPTY);
            }
            
            fetchSucceeded = fetchFollowedCollections(context, resolver);
            
         } while (!isCancelled() && fetchSucceeded && nextPageUrl_ != null);
      
         // False only when not cancelled and the last fetch failed. A fetch that failed because of
         // cancellation still yields true.
         return !isCancelled() && !fetchSucceeded ? false : true;
         
      } else {
         return true;
      }
   }
   

   /**
    * Unlike the Facebook sync, there is no cancellation check before the request. Success also
    * needs updateCollections to return true, which fails only on cancellation mid-list; in that
    * case the page link is not advanced and the loop stops.
    */
   private boolean fetchFollowedCollections(Context context, ContentResolver resolver) {

      FollowedCollections followedCollectionsExecutor;
      
      boolean success = false;
      
      followedCollectionsExecutor = new FollowedCollections(context, nextPageUrl_);
      
      if (followedCollectionsExecutor.execute() == false) {
         Logger.error(TAG, "Unable to retrieve followed collections");
         
      } else if (updateCollections(resolver, followedCollectionsExecutor.getCollections())){

         success = true;
         if (followedCollectionsExecutor.hasPagination()) { 
            nextPageUrl_ = followedCollectionsExecutor.getPagination().getNext();
            
         } else {
            nextPageUrl_ = null;
         }
      }
      return success;
   }
   
   /**
    * A null list means the page brought no collections, so the followed flag is cleared with no
    * selection. Otherwise each collection produces three single-row inserts. Cancellation returns
    * false at the next collection.
    */
   private boolean updateCollections(ContentResolver resolver, ArrayList<Collection> availableCollections) {


      Uri friendCollectionUri;
      
      int itemProcessed;
      
      if (availableCollections != null) {
         itemProcessed = 0;
         
         for (Collection collection : availableCollections) {
            if (isCancelled()) {
               return false;
            }
            
            Profile user = collection.getUser();
            
            // Collections without an owner are logged and skipped, and they do not count towards
            // progress notices.
            if (user == null) {
               Logger.error(TAG, "No user associated with this collection (collectionId=" + collection.getId() + ")");
               continue;
            }
            
      
               
               ContentValues friendValues = new ContentValues();
               friendValues.put("friend_id", user.getUserId());
               friendValues.put("friend_name", user.getFullName());
               friendValues.put("friend_firstname", user.getFirstname());
               friendValues.put("friend_lastname", user.getLastname());
               friendValues.put("friend_username", user.getUsername());
               friendValues.put("friend_picture", user.getPicture());
               friendValues.put("friend_total_public_collections", user.getTotalPublicCollections());
      
               // Collection rows are stored under a URI scoped to the owner's user id.
               friendCollectionUri = ProviderContract.Friend.buildFriendCollectionUri(user.getUserId());
               
               // The owner row is inserted once for every collection, so a user who owns three
               // collections is inserted three times.
               resolver.bulkInsert(ProviderContract.Friend.CONTENT_URI, new ContentValues[] { friendValues });
               
          
               Uri friendCollectionRelationUri = ProviderContract.FriendCollectionRelation.buildUri(user.getUserId());
        
               //insert collection for that friend
               ContentValues friendCollectionValues = new ContentValues();
               friendCollectionValues.put("friend_collection_id", collection.getId());
               friendCollectionValues.put("friend_collection_name", collection.getName());
               friendCollectionValues.put("friend_collection_description", collection.getDescription());
               friendCollectionValues.put("friend_collection_created", collection.getCreationDate());
               friendCollectionValues.put("friend_collection_updated", collection.getUpdateDate());
               friendCollectionValues.put("friend_collection_total", collection.getTotal());
               friendCollectionValues.put("friend_collection_cover_image", collection.getCoverImage());
               friendCollectionValues.put("friend_collection_followed", collection.isFollowed());
               friendCollectionValues.put("friend_collection_followers_count", collection.getFollowersCount());
               
               resolver.bulkInsert(friendCollectionUri, new ContentValues[] { friendCollectionValues });
               
               ContentValues relationValues = new ContentValues();
               relationValues.put("friend_collection_relation_collection_id", collection.getId());
               relationValues.put("friend_collection_relation_friend_id", user.getUserId());
               
               resolver.bulkInsert(friendCollectionRelationUri, new ContentValues[] { relationValues });
               
               itemProcessed++;
               // The counter restarts for each page; with 7 collections stored, one notice goes
               // out after the 5th.
               if (itemProcessed == 5) {
                  itemProcessed = 0;
                  notify(SyncContract.STATUS_NEW_ITEMS_ADDED, Bundle.EMPTY);
               }
               
      
         }
         
      } else {
         // No collection list at all: the followed flag is set to false across the
         // followed-collections URI, with no selection.
         ContentValues values = new ContentValues();
         values.put("friend_collection_followed", false);
         
         resolver.update(ProviderContract.FollowedCollections.CONTENT_URI, values, null, null);
      }
      
      return true;
   }
   

}
