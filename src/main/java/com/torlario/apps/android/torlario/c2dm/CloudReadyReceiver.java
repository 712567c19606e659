package com.torlario.apps.android.torlario.c2dm;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.NotificationCompat;

import com.torlario.apps.android.torlario.R;
import com.torlario.apps.android.torlario.ui.HomeActivity;

/**
 * Posts a "cloud ready" notification that opens HomeActivity, but only when an account of the
 * app's type exists on the device.
 */
public class CloudReadyReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Get an access to the underlying account manager.
		final AccountManager accountManager = AccountManager.get(context.getApplicationContext());
		
		// Get torlario account if any.
		final Account[] accounts = accountManager.getAccountsByType("com.torlario.apps.android");		
		
		// If no account setup, then stop processing.
		if((accounts.length == 0) || (accounts[0] == null))
		{
			return;
		}
		
		final Resources resources = context.getResources();
		
		// Create an intent to be launched from the notification manager.
		final Intent resultIntent = new Intent(context, HomeActivity.class);
		// Clear the activities on top of the home activity.
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Prepare pending intent.
		final PendingIntent notificationIntent = PendingIntent.getActivity(context, 0, resultIntent, 0);
		
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		// The notification is removed when it is tapped.
		builder.setAutoCancel(true);
		builder.setTicker(resources.getString(R.string.notification_ticker_cloud_ready));
		builder.setContentTitle(resources.getString(R.string.app_name));
		builder.setContentText(resources.getString(R.string.notification_content_cloud_ready));
		builder.setContentIntent(notificationIntent);
		builder.setSmallIcon(R.drawable.torlario_notification_icon);
		
		// Get a reference to the notification manager.
		final NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Issue the notification.
		notificationManager.notify(Receiver.NOTIFICATION_CLOUD_READY, builder.getNotification());
	}
}
