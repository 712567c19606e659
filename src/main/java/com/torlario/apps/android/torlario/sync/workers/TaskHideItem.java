package com.torlario.apps.android.torlario.sync.workers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import com.torlario.apps.android.torlario.api.executor.HideItem;
import com.torlario.apps.android.torlario.provider.ProviderContract;
import com.torlario.apps.android.torlario.sync.SyncReceiver;
import com.torlario.apps.android.torlario.sync.SyncService;

/**
 * Task that hides an item of a connection.
 * 
 */
public class TaskHideItem extends SyncService.SyncServiceWorkerTask {

	private String connectionId_ = null;
	private String itemRef_ = null;
	/**
	 * Stays false until hideItem() is called, so onSync without it sends a false hide flag.
	 */
	private boolean hideItem_ = false;

	/**
	 * Default constructor.
	 * 
	 * @param context
	 *            Application context
	 * @param resultReceiver
	 *            Receiver to send sync result back
	 */
	public TaskHideItem(Context context, SyncReceiver.DetachableAsyncResultReceiver resultReceiver) {
		super(context, resultReceiver);
	}

	/**
	 * Specify the connection Id and itemref of the item to hide from a
	 * connection.
	 * 
	 * @param connectionId The ID of the connection the item belongs to
	 * @param itemRef The ref of the item
	 */
	public void hideItem(String connectionId, String itemRef) {
		connectionId_ = connectionId;
		itemRef_ = itemRef;
		hideItem_ = true;
	}

	/**
	 * Handle actual task processing against external API.
	 */
	@Override
	public boolean onSync() {
		boolean success = false;

		// Create task
		HideItem task = new HideItem(getContext(), itemRef_, hideItem_);

		// Execute task (unless it should be cancelled)
		if (!isCancelled() && task.execute()) {

			// Instanciate resolver
			ContentResolver resolver = getContext().getContentResolver();

			// Delete item actually
			resolver.delete(ProviderContract.Content.buildBaseContentUri(connectionId_),
					"content_ref = ?", new String[] { String.valueOf(itemRef_) });

			// Insert into hidden content database
			ContentValues values = new ContentValues();
			// Runs only after the API call succeeded: the item is first deleted from the
			// connection's content, then its ref is recorded as hidden.
			values.put("content_hidden_content_ref", itemRef_);
			resolver.insert(ProviderContract.ContentHidden.CONTENT_URI, values);

			// Everything is ok
			success = true;
		}

		return success;
	}

}
