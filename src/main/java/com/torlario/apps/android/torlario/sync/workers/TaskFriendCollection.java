package com.torlario.apps.android.torlario.sync.workers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import com.torlario.apps.android.torlario.api.Collection;
import com.torlario.apps.android.torlario.api.executor.FriendCollection;
import com.torlario.apps.android.torlario.provider.ProviderContract;
import com.torlario.apps.android.torlario.sync.SyncReceiver;
import com.torlario.apps.android.torlario.sync.SyncService;

/**
 * Task that follow/unfollow a friend's collection.
 * 
 */
public class TaskFriendCollection extends SyncService.SyncServiceWorkerTask {

	/**
	 * friendId_ only selects the provider URI; the API call uses the collection id alone.
	 */
	private String friendId_ = null;
	private String collectionId_ = null;
	private boolean collectionIsFollowed_ = false;
	private int errorCode_ = 0;

	/**
	 * Default constructor.
	 * 
	 * @param context
	 *            Application context
	 * @param resultReceiver
	 *            Receiver to send sync result back
	 */
	public TaskFriendCollection(Context context,
			SyncReceiver.DetachableAsyncResultReceiver resultReceiver) {
		super(context, resultReceiver);
	}

	/**
	 * Specify the friend and collection ids of the collection to follow and
	 * whether it must be followed or unfollowed.
	 * 
	 * @param friendId
	 *            The ID of the friend the collection belongs to
	 * @param collectionId
	 *            The ID of the collection to follow or unfollow
	 * @param follow
	 *            Whether to follow or unfollow the collection
	 */
	public void setFollowed(String friendId, String collectionId,
			boolean follow) {
		friendId_ = friendId;
		collectionId_ = collectionId;
		collectionIsFollowed_ = follow;
	}

	/**
	 * Handle actual task processing against external API.
	 */
	@Override
	public boolean onSync() {
		// Cancellation is checked before execute, and && short-circuits, so a cancelled task never
		// reaches the API.
		boolean success = false;

		// Create task
		FriendCollection task = new FriendCollection(getContext(),
				collectionId_, collectionIsFollowed_);

		// Execute task (unless it should be cancelled)
		if (!isCancelled() && task.execute()) {

			// Everything is ok create result
			Collection collection = task.getCollection();
			// A successful call that returns no collection still reports failure and leaves the
			// database untouched.
			if (collection != null) {

				// Instanciate content resolver
				ContentResolver resolver = getContext().getContentResolver();

				// Prepare collection to update
				ContentValues values = new ContentValues();
				// Rows are matched on the id returned by the server, not on collectionId_, so the
				// id column is rewritten with the same value.
				values.put(
						"friend_collection_id",
						collection.getId());
				values.put(
						"friend_collection_name",
						collection.getName());
				values.put(
						"friend_collection_description",
						collection.getDescription());
				values.put(
						"friend_collection_created",
						collection.getCreationDate());
				values.put(
						"friend_collection_updated",
						collection.getUpdateDate());
				values.put("friend_collection_total",
						collection.getTotal());
				values.put(
						"friend_collection_cover_image",
						collection.getCoverImage());
				// The stored followed flag comes from the server response, not from the requested
				// collectionIsFollowed_.
				values.put(
						"friend_collection_followed",
						collection.isFollowed());
				values.put(
						"friend_collection_followers_count",
						collection.getFollowersCount());

				// Update record in database
				resolver.update(ProviderContract.Friend.buildFriendCollectionUri(friendId_),
						values,
						"friend_collection_id = ?",
						new String[] { String.valueOf(collection.getId()) });

				// Everything when well, signal success
				success = true;
			}
		}
		errorCode_ = task.getErrorCode();

		return success;
	}

	/**
	 * The API error code (e.g. 404 for a collection that is gone), read by the fragment.
	 */
	@Override
	protected void onFinishBundle(Bundle finishBundle) {
		finishBundle.putInt("com.torlario.apps.android.torlario.extra.meta.ERROR_CODE", errorCode_);
	}

}
