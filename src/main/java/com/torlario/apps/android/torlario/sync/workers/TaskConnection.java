package com.torlario.apps.android.torlario.sync.workers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import com.torlario.apps.android.torlario.api.executor.ConnectionLink;
import com.torlario.apps.android.torlario.api.executor.ConnectionSharing;
import com.torlario.apps.android.torlario.api.executor.ConnectionUnlink;
import com.torlario.apps.android.torlario.provider.ProviderContract;
import com.torlario.apps.android.torlario.sync.SyncReceiver;
import com.torlario.apps.android.torlario.sync.SyncService;

/**
 * Task that relates to Torlario synchronizable Connections.
 * 
 * A Connection is an account from which user can have content. For instance
 * a Facebook account is a Connection.
 * 
 * A Connection can be shared or not.
 * 
 */
public class TaskConnection extends SyncService.SyncServiceWorkerTask {

	/**
	 * A task is specified by its type as defined in the below constants.
	 */
	private static final int TASK_SHARE = 1;
	private static final int TASK_UNSHARE = 2;
	private static final int TASK_LINK = 3;
	private static final int TASK_UNLINK = 4;

	private String connectionId_ = null;
	private String redirectedUrl_ = null;
	/**
	 * -1 matches no case in onSync, so running the task before any setter returns false without
	 * calling the API.
	 */
	private int task_ = -1;

	/**
	 * Default constructor.
	 * 
	 * @param context
	 *            Application context
	 * @param resultReceiver
	 *            Receiver to send sync result back
	 */
	public TaskConnection(Context context,
			SyncReceiver.DetachableAsyncResultReceiver resultReceiver) {
		super(context, resultReceiver);
	}

	/**
	 * Specify a share command for the Connection
	 * 
	 * @param connectionId
	 *            The Torlario Connection ID to share
	 */
	public void share(String connectionId) {
		// Each setter overwrites the previous command, so only the last one called before onSync
		// runs.
		connectionId_ = connectionId;
		task_ = TASK_SHARE;
	}

	/**
	 * Specify a unshare command for the Connection
	 * 
	 * @param connectionId
	 *            The Torlario Connection ID to unshare
	 */
	public void unshare(String connectionId) {
		connectionId_ = connectionId;
		task_ = TASK_UNSHARE;
	}

	/**
	 * Specify a linking to a new Connection.
	 * 
	 * The Connection is given through a redirection URL.
	 * 
	 * @param redirectedUrl
	 *            The redirection URL of A new Connection
	 */
	public void link(String redirectedUrl) {
		// connectionId_ is left as it was; onLink reads only the redirected URL.
		redirectedUrl_ = redirectedUrl;
		task_ = TASK_LINK;
	}

	/**
	 * Specify that an existing Connection must be unlinked.
	 * 
	 * @param connectionId
	 *            The Torlario Connection ID to unlink
	 */
	public void unlink(String connectionId) {
		connectionId_ = connectionId;
		task_ = TASK_UNLINK;
	}

	/**
	 * Handle actual task processing against external API.
	 */
	@Override
	public boolean onSync() {

		// This is a long-time function, look if we should not cancel
		// before beginning...
		if (isCancelled())
			return false;

		// Check what is the task to run
		boolean success = false;
		switch (task_) {

		case TASK_SHARE:
			success = onShare();
			break;

		case TASK_UNSHARE:
			success = onUnshare();
			break;

		case TASK_LINK:
			success = onLink();
			break;

		case TASK_UNLINK:
			success = onUnlink();
			break;
		}

		return success;
	}

	/**
	 * Share a connection.
	 * 
	 * @return true if the API call succeeded
	 */
	private boolean onShare() {
		boolean success = false;

		// Update immediately record to share, if it fails we will undo the
		// update
		updateConnectionSharingState(true);

		// Execute the API call
		ConnectionSharing sharing = new ConnectionSharing(getContext(),
				connectionId_, true);
		// The row is changed before the network call so it shows as shared at once; a failed call
		// writes back the unshared state and reports failure.
		if (!sharing.execute())
			updateConnectionSharingState(false);
		else
			success = true;

		return success;
	}

	/**
	 * Unshare a connection.
	 * 
	 * @return true if the API call succeeded
	 */
	private boolean onUnshare() {
		boolean success = false;

		// Update immediately record to unshare, if it fails we will undo the
		// update
		updateConnectionSharingState(false);

		// Execute the API call
		ConnectionSharing sharing = new ConnectionSharing(getContext(),
				connectionId_, false);
		// Mirror of onShare: a failed call writes back the shared state and reports failure.
		if (!sharing.execute())
			updateConnectionSharingState(true);
		else
			success = true;

		return success;
	}

	/**
	 * Link a new connection.
	 * 
	 * @return true if the API call succeeded
	 */
	private boolean onLink() {

		// Execute the API call with the redirected url
		ConnectionLink link = new ConnectionLink(getContext(), redirectedUrl_);
		// Link and unlink change no local rows here; the result comes only from the API call.
		return link.execute();
	}

	/**
	 * Unlink an existing connection.
	 * 
	 * @return true if the API call succeeded
	 */
	private boolean onUnlink() {

		// Execute the API call
		ConnectionUnlink unlink = new ConnectionUnlink(getContext(),
				connectionId_);
		return unlink.execute();
	}

	/**
	 * Helper method that update the sharing state a connection, whether it is
	 * shared or not.
	 * 
	 * @param sharingState
	 *            true to share, false to unshare
	 */
	private void updateConnectionSharingState(boolean sharingState) {

		// Instanciate resolver
		ContentResolver resolver = getContext().getContentResolver();

		// Prepare values to update
		ContentValues values = new ContentValues();
		// The update touches every row with this connection_id; a null id is sent as the text
		// "null".
		values.put("connection_shared", sharingState);

		// Execute the query
		resolver.update(ProviderContract.Connection.CONTENT_URI, values,
				"connection_id = ?",
				new String[] { String.valueOf(connectionId_) });
	}

}
