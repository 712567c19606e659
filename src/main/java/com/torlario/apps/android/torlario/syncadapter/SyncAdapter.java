package com.torlario.apps.android.torlario.syncadapter;

import android.accounts.Account;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.torlario.apps.android.torlario.R;
import com.torlario.apps.android.torlario.api.ItemsRequestArgument;
import com.torlario.apps.android.torlario.sync.SyncExecutor;
import com.torlario.apps.android.torlario.sync.SyncReceiver;
import com.torlario.apps.android.torlario.sync.executors.SyncCollections;
import com.torlario.apps.android.torlario.sync.executors.SyncConnections;
import com.torlario.apps.android.torlario.sync.executors.SyncFollowedCollections;
import com.torlario.apps.android.torlario.sync.executors.SyncFriends;
import com.torlario.apps.android.torlario.sync.executors.SyncItems;
import com.torlario.apps.android.torlario.sync.executors.SyncProfile;
import com.torlario.apps.android.torlario.utils.Logger;

/**
 * Define data synchronisation between Torlario and local database.
 * 
 * Requested service is started by SyncService which is set up to render an
 * instance of SyncAdapter.
 * 
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {

	/**
	 * Class name that servers debugging purpose only.
	 */
	private static final String TAG = SyncAdapter.class.getSimpleName();

	/**
	 * Default constructor.
	 * 
	 * @param context
	 *            Application context
	 * @param autoInitialize
	 *            Set the automatic synchronization of accounts
	 */
	SyncAdapter(Context context, boolean autoInitialize) {
		// With autoInitialize true the framework marks the account syncable when its syncable
		// state is still unknown.
		super(context, autoInitialize);
	}

	/**
	 * Starts the data synchronisation.
	 * 
	 * @param account
	 *            Account associated with sync event
	 * @param extras
	 *            Bundle of extra data that came with the sync request
	 * @param authority
	 *            Authority associated with sync event
	 * @param provider
	 *            Provider associated with sync event
	 * @param syncResult
	 *            SyncResult instance where this method should report its
	 *            results.
	 */
	@Override
	public void onPerformSync(Account account, Bundle extras,
			String authority, ContentProviderClient provider,
			SyncResult syncResult) {
		// The executors of the home screens, with the arguments those screens give them. Their
		// results go to a receiver with nothing attached: this thread waits for each one instead.
		final Context context = getContext();
		final SyncReceiver.DetachableAsyncResultReceiver receiver = new SyncReceiver.DetachableAsyncResultReceiver();
		final SyncItems syncItems = new SyncItems(context, 0, receiver);
		final SyncCollections syncCollections = new SyncCollections(context, 0, receiver);
		final SyncExecutor[] executors = new SyncExecutor[] {
				new SyncProfile(context, 0, receiver),
				new SyncConnections(context, 0, receiver),
				syncItems,
				syncCollections,
				new SyncFriends(context, 0, receiver),
				new SyncFollowedCollections(context, 0, receiver) };

		// Started on the main thread, as the screens start them.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				executors[0].execute();
				executors[1].execute();
				syncItems.sync(new ItemsRequestArgument(context));
				syncCollections.syncCollections();
				executors[4].execute();
				executors[5].execute();
			}
		});

		// Each executor's work is done once get() returns; a failed one counts as an I/O error.
		for (SyncExecutor executor : executors) {
			try {
				if (!executor.get()) {
					syncResult.stats.numIoExceptions++;
				}
			} catch (Exception e) {
				Logger.error(TAG, "Sync failed: " + e);
				syncResult.stats.numIoExceptions++;
			}
		}
	}

	/**
	 * Helper method to notify user of sync tasks.
	 * 
	 * @param notificationToken
	 *            Token used to identify notification to user
	 * @param number
	 *            This is a number related to notification
	 * @param tickerTextResID
	 *            Ticker text to show on status bar when notification is created
	 * @param notificationTextResID
	 *            The text to show on notification
	 * @param intent
	 *            Pending intent to perform when user clicks on the
	 *            notification
	 */
	private void notifyUser(int notificationToken, int number,
			int tickerTextResID, int notificationTextResID,
			PendingIntent intent) {
		// Resolves both resource ids to strings and hands them to the CharSequence overload, so an
		// invalid id fails here before anything is posted.
		Context context = getContext();
		Resources resources = context.getResources();
		notifyUser(notificationToken, number,
				resources.getString(tickerTextResID),
				resources.getString(notificationTextResID), intent);
	}

	/**
	 * Helper method to notify user of sync tasks.
	 * 
	 * @param notificationToken
	 *            Token used to identify notification to user
	 * @param number
	 *            This is a number related to notification
	 * @param tickerText
	 *            Ticker text to show on status bar when notification is created
	 * @param notificationText
	 *            The text to show on notification
	 * @param intent
	 *            Pending intent to perform when user clicks on the
	 *            notification
	 */
	private void notifyUser(int notificationToken, int number,
			CharSequence tickerText, CharSequence notificationText,
			PendingIntent intent) {
		// Posting again with the same notificationToken replaces the earlier notification instead
		// of adding another.
		Context context = getContext();
		Resources resources = context.getResources();

		// Create notification
		NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(
				R.drawable.torlario_notification_icon, tickerText,
				System.currentTimeMillis());
		notification.setLatestEventInfo(context,
				resources.getString(R.string.app_name), notificationText,
				intent);
		// Plain assignment replaces any other flags; auto-cancel removes the notification once the
		// user taps it.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		// Shown as a count next to the notification.
		notification.number = number;

		// Send notification to notification manager
		manager.notify(notificationToken, notification);
	}

}
