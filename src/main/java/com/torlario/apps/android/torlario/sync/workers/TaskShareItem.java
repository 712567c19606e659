package com.torlario.apps.android.torlario.sync.workers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import com.torlario.apps.android.torlario.api.executor.ShareItem;
import com.torlario.apps.android.torlario.provider.ProviderContract;
import com.torlario.apps.android.torlario.sync.SyncReceiver;
import com.torlario.apps.android.torlario.sync.SyncService;

/**
 * Task that shares/unshares an item from a user's collection.
 * 
 */
public class TaskShareItem extends SyncService.SyncServiceWorkerTask {

	/**
	 * Key of the extra that contains the share URL.
	 */
	public static final String EXTRA_SHARE_URL = "com.torlario.apps.android.torlario.extra.SHARE_URL";

	private String connectionId_ = null;
	private String itemRef_ = null;
	private boolean shareItem_ = false;
	/**
	 * Only set through shareItem(); it is not sent to the API and only travels back in the finish
	 * bundle.
	 */
	private String shareUrl_ = null;
	private String collectionId_ = null;

	/**
	 * Default constructor.
	 * 
	 * @param context
	 *            Application context
	 * @param resultReceiver
	 *            Receiver to send sync result back
	 */
	public TaskShareItem(Context context,
			SyncReceiver.DetachableAsyncResultReceiver resultReceiver) {
		super(context, resultReceiver);
	}

	/**
	 * Specify the connection Id and itemref of the item to share from a
	 * connection and the URL to item once shared.
	 * 
	 * @param connectionId
	 *            The ID of the connection the item belongs to
	 * @param itemRef
	 *            The ref of the item
	 * @param shareUrl
	 *            The URL to item once shared, may be null
	 * @param collectionId
	 *            The ID of the collection the item belongs to, null
	 *            for user's collection
	 */
	public void shareItem(String connectionId, String itemRef, String shareUrl,
			String collectionId) {
		connectionId_ = connectionId;
		itemRef_ = itemRef;
		shareItem_ = true;
		shareUrl_ = shareUrl;
		collectionId_ = collectionId;
	}

	/**
	 * Specify the connection Id and itemref of the item to unshare from a
	 * connection.
	 * 
	 * @param connectionId
	 *            The ID of the connection the item belongs to
	 * @param itemRef
	 *            The ref of the item
	 * @param collectionId
	 *            The ID of the collection the item belongs to, null
	 *            for user's collection
	 */
	public void unshareItem(String connectionId, String itemRef,
			String collectionId) {
		connectionId_ = connectionId;
		itemRef_ = itemRef;
		shareItem_ = false;
		// Cleared so a URL kept from an earlier shareItem() call is not returned after an unshare.
		shareUrl_ = null;
		collectionId_ = collectionId;
	}

	/**
	 * Handle actual task processing against external API.
	 */
	@Override
	public boolean onSync() {
		boolean success = false;

		// Create task
		ShareItem task = new ShareItem(getContext(), itemRef_, shareItem_);

		// Execute task (unless it should be cancelled)
		if (!isCancelled() && task.execute()) {

			// Instanciate resolver
			ContentResolver resolver = getContext().getContentResolver();

			// Update is shared field
			if (collectionId_ == null) {

				// Update user's connection
				ContentValues values = new ContentValues();
				// A null collectionId_ means the user's own connection content; otherwise the
				// collection table is updated and connectionId_ is not used.
				values.put("content_shared", shareItem_);
				resolver.update(ProviderContract.Content.buildBaseContentUri(connectionId_),
						values, "content_ref = ?",
						new String[] { String.valueOf(itemRef_) });
			} else {

				// Update collection content
				ContentValues values = new ContentValues();
				// The column name differs from the user content table, so both branches must be
				// kept in step.
				values.put("collection_content_shared",
						shareItem_);
				resolver.update(ProviderContract.Collection.buildCollectionUri(collectionId_),
						values,
						"collection_content_ref = ?",
						new String[] { String.valueOf(itemRef_) });
			}

			// Everything is ok
			success = true;
		}

		return success;
	}

	/**
	 * Add the share URL to the result bundle.
	 */
	@Override
	protected void onFinishBundle(Bundle finishBundle) {
		// The share URL extra is added only when shareItem() received a non-null URL;
		// unshareItem() never adds it.
		super.onFinishBundle(finishBundle);

		// Add share url in the bundle
		if (shareUrl_ != null)
			finishBundle.putString(EXTRA_SHARE_URL, shareUrl_);
	}

}
