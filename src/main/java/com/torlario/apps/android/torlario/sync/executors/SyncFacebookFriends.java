/*
 * Reconciles the locally stored Facebook friends with a paged remote list. It first takes a
 * snapshot of the local friend ids, then fetches pages one after another by following the
 * next-page link. On each page it inserts friends whose getId() is null, and it strikes from the
 * snapshot every id the server still returns. After an uncancelled run in which every page
 * succeeded, it deletes the ids left in the snapshot. The fetch loop and fetchFacebookFriends
 * share nextPageUrl_, and progress and errors reach the result receiver through notify.
 */
package com.torlario.apps.android.torlario.sync.executors;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;

import com.torlario.apps.android.torlario.api.FacebookFriend;
import com.torlario.apps.android.torlario.api.executor.FacebookFriends;
import com.torlario.apps.android.torlario.provider.ProviderContract;
import com.torlario.apps.android.torlario.sync.SyncExecutor;
import com.torlario.apps.android.torlario.sync.SyncReceiver;
import com.torlario.apps.android.torlario.utils.Logger;

import java.util.ArrayList;
import java.util.Iterator;

public class SyncFacebookFriends extends SyncExecutor {

   private static final String TAG = SyncFacebookFriends.class.getSimpleName();

   /**
    * Null before the first request; after each successful fetch it holds the next page link or
    * null, and null ends the loop in syncFacebookFriends.
    */
   private String nextPageUrl_ = null;
   
   public SyncFacebookFriends(Context context, int token, SyncReceiver.AsyncResultReceiver resultReceiver) {
      super(context, token, resultReceiver);
   }
   
   /**
    * Sends STATUS_ERROR and returns false only when the sync reports failure; a cancelled run
    * counts as success, so no error is sent for it.
    */
   @Override
   protected Boolean doInBackground(Void... args) {
      if (!syncFacebookFriends(getContext(), getContentResolver())) {
         notify(SyncContract.STATUS_ERROR, Bundle.EMPTY);
         return false;
      }
      
      return true;
   }
   
   
   private boolean syncFacebookFriends(Context context, ContentResolver resolver) {
         
      boolean fetchSuccess;
      // The snapshot must be taken before any page is fetched: updateFacebookFriends removes each
      // id it sees from this list, so whatever survives all pages is no longer on the server.
      ArrayList<String> facebookFriendsId = getExistingFacebookFriends();
   
      // A do-while, so the first page is requested even though nextPageUrl_ starts out null; later
      // passes announce a new page first.
      do {
         
         if (nextPageUrl_ != null) {
            notify(SyncContract.STATUS_NEW_PAGE_RECEIVED, Bundle.EMPTY);
         }
         
         fetchSuccess = fetchFacebookFriends(context, facebookFriendsId);
         
      } while (!isCancelled() && fetchSuccess && nextPageUrl_ != null);
         
      // Deletion waits for a complete, uncancelled run. If page 2 failed, friends from page 2
      // onward would still be in the list and would be wrongly deleted.
      if (!isCancelled() && facebookFriendsId.size() > 0 && fetchSuccess) {
         deleteRemainingFacebookFriends(facebookFriendsId);         
      }
      
      // Cancelled gives true even if the last fetch failed; a failed fetch without cancellation
      // gives false, which makes doInBackground report an error.
      return fetchSuccess || isCancelled();
   }

   /**
    * Returns an empty list when the query yields no cursor or lacks the facebook_friend_id column,
    * which makes syncFacebookFriends skip deletion entirely.
    */
   private ArrayList<String> getExistingFacebookFriends() {
      Cursor localFacebookFriendCursor;
      int indexFacebookFriendId;
      ArrayList<String> facebookFriendsId = new ArrayList<String>();
      
      localFacebookFriendCursor = getContentResolver().query(ProviderContract.FacebookFriend.CONTENT_URI, null, null, null, null);
      if (localFacebookFriendCursor == null) {
         return facebookFriendsId;
      }
      
      indexFacebookFriendId = localFacebookFriendCursor.getColumnIndex("facebook_friend_id");

      if (indexFacebookFriendId == -1) {
         Logger.error(TAG, "Unable to retrieve FacebookFriendId id column index");
         localFacebookFriendCursor.close();
         return facebookFriendsId;
      }
      
      if (localFacebookFriendCursor.moveToFirst()) {
         do {
            facebookFriendsId.add(localFacebookFriendCursor.getString(indexFacebookFriendId));
            
         } while (localFacebookFriendCursor.moveToNext());
      }
      
      localFacebookFriendCursor.close();
      return facebookFriendsId;
   }
   
   
   /**
    * Builds one delete per leftover id and applies them as a single batch; failures are only
    * logged, so the sync still reports success.
    */
   private void deleteRemainingFacebookFriends(ArrayList<String> facebookFriendsId) {

      ArrayList<ContentProviderOperation> batch;
      ContentProviderOperation operation;
      
      batch = new ArrayList<ContentProviderOperation>();
      for (String facebookFriendId : facebookFriendsId) {
         
         operation = ContentProviderOperation.newDelete(ProviderContract.FacebookFriend.CONTENT_URI)
         .withSelection("facebook_friend_id = ?", new String[] { facebookFriendId })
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
    * Returns true only when the request ran and succeeded. Cancellation before the request gives
    * false. A null friend list, or cancellation after the request, still gives true and still
    * advances the page link, but stores nothing.
    */
   private boolean fetchFacebookFriends(Context context, ArrayList<String> facebookFriendsId) {
      
      FacebookFriends facebookFriendsExecutor;
      ArrayList<FacebookFriend> availableFacebookFriends;
      ContentResolver resolver;
      
      boolean success = false;
      
      // The executor receives the current nextPageUrl_, which is null on the first call.
      facebookFriendsExecutor = new FacebookFriends(getContext(), nextPageUrl_);
      if (isCancelled()) {
         Logger.info(TAG, "task has been cancelled");
         
      } else if (facebookFriendsExecutor.execute() == false) {
         Logger.error(TAG, "Unable to retrieve available facebookFriends");
         
      } else {
         resolver = getContentResolver();
         availableFacebookFriends = facebookFriendsExecutor.getFacebookFriends();

         if (!isCancelled() && availableFacebookFriends != null) {
            updateFacebookFriends(resolver, availableFacebookFriends, facebookFriendsId);
         }
         
         success = true;
         // A missing pagination block or a null next link leaves nextPageUrl_ null and stops
         // paging after this page.
         if (facebookFriendsExecutor.hasPagination()) { 
            nextPageUrl_ = facebookFriendsExecutor.getPagination().getNext();
            
         } else {
            nextPageUrl_ = null;
         }
      }
      
      return success;
   }
   
   /**
    * Mutates the caller's snapshot: for each remote friend, the first matching local id is removed
    * with a linear scan. Only friends whose getId() is null are inserted, one row per bulkInsert
    * call; the others just mark their id as seen.
    */
   private void updateFacebookFriends(ContentResolver resolver, ArrayList<FacebookFriend> availableFacebookFriends, ArrayList<String> existingFacebookFriends) {
      
      ArrayList<ContentProviderOperation> batch;
      String existingFacebookFriendId;
      int itemProcessed;
      
      itemProcessed = 0;
      batch = new ArrayList<ContentProviderOperation>();
      
      
      for (FacebookFriend availableFacebookFriend : availableFacebookFriends) {
         if (isCancelled()) {
            break;
         }
         
         Iterator<String> it = existingFacebookFriends.iterator();
         while(it.hasNext()) {
            existingFacebookFriendId = it.next();
            if (existingFacebookFriendId.equals(availableFacebookFriend.getFacebookId())) {
               it.remove();
               break;
            }
         }
         
         if (isCancelled()) { 
            break;
         }
         
         if (availableFacebookFriend.getId() == null) {
            ContentValues values = new ContentValues();
            values.put("facebook_friend_id", availableFacebookFriend.getFacebookId());
            values.put("facebook_friend_name", availableFacebookFriend.getName());
            
            resolver.bulkInsert(ProviderContract.FacebookFriend.CONTENT_URI, new ContentValues[] {values});
            
            
            itemProcessed++;
            // The counter is local, so it restarts on each page. With 12 inserts on a page,
            // notices go out after the 5th and 10th, and the last 2 send none.
            if (itemProcessed == 5) {
               itemProcessed = 0;
               notify(SyncContract.STATUS_NEW_ITEMS_ADDED, Bundle.EMPTY);
            }
            
         } 
      }
      
   }
}
