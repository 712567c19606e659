package com.torlario.apps.android.torlario.c2dm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.android.c2dm.C2DMessaging;
import com.torlario.apps.android.torlario.sync.SyncReceiver;
import com.torlario.apps.android.torlario.sync.executors.SyncProfile;
import com.torlario.apps.android.torlario.utils.Logger;

/**
 * Stores C2DM push settings and the registration token in the "c2dm_push_notification" preferences
 * file.
 */
public class PushNotification
{
	/**
	 * Sender passed to C2DM on every register call.
	 */
	static final String SENDER_ID = "push-sender@mail.example";
	/**
	 * Preferences file to store push notification related setting.
	 */
	public static final String PREF_NAME = "c2dm_push_notification";
	/**
	 * Push notification token preference name.
	 */
	private static final String PREF_TOKEN_ID = "token_id";
	/**
	 * (Old) push notification token preference name.
	 */
	private static final String PREF_OLD_TOKEN_ID = "old_token_id";
	/**
	 * Push notification enabled preference name.
	 */
	public static final String PREF_ENABLED = "enabled";
	
	/**
	 * Acts only when the token changes. The previous token is kept for getOldTokenId, then the
	 * profile is synced so the server gets the new token. Repeating the same token does nothing.
	 */
	public static void setTokenId(Context context, String tokenId)
	{
		final SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, 0);
		final String prevTokenId = preferences.getString(PREF_TOKEN_ID, null);
		
		// Test if the token is a new one.
		if((prevTokenId == null) || !prevTokenId.equals(tokenId))
		{
			// Keep the previous token and store the new one.
			preferences.edit()
				.putString(PREF_OLD_TOKEN_ID, prevTokenId)
				.putString(PREF_TOKEN_ID, tokenId)
				.commit();
			
			// Sync the profile after the token change, started on the main thread: the C2DM
			// service calls this from its worker thread.
			final SyncProfile profileSyncExecutor = new SyncProfile(context, 0, new SyncReceiver.DetachableAsyncResultReceiver());
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					profileSyncExecutor.execute();
				}
			});
		}
	}

	public static String getTokenId(Context context)
	{
		return(context.getSharedPreferences(PREF_NAME, 0).getString(PREF_TOKEN_ID, null));
	}
	
	/**
	 * Read-once: this returns the previous token and clears it, so a second call returns null.
	 */
	public static String getOldTokenId(Context context)
	{
		final SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, 0);
		final String oldTokenId = preferences.getString(PREF_OLD_TOKEN_ID, null);
		// Reset old pref.
		preferences.edit().putString(PREF_OLD_TOKEN_ID, null).commit();
		
		return(oldTokenId);
	}

	/**
	 * The preference is saved before registering or unregistering. Disabling unregisters only if a
	 * token is stored.
	 */
	public static void setEnablePushNotifications(Context context, boolean enable)
	{
		// Store the new value in the C2DM related preferences file.
		context.getSharedPreferences(PREF_NAME, 0).edit().putBoolean(PREF_ENABLED, enable).commit();
		
		if(!enable)
		{
            /**
             * Unregister from C2DM only if the app has been previously registered.
             */
            if(getTokenId(context) != null)
            {
                C2DMessaging.unregister(context);
            }
		}
		else
		{
			C2DMessaging.register(context, SENDER_ID);
		}
	}
	
	public static boolean isPushNotificationsEnabled(Context context)
	{
		final SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, 0);
		// Push is treated as enabled until the user turns it off.
		return(preferences.getBoolean(PREF_ENABLED, true));
	}
	
	public static void register(Context context)
	{
		// Registers whenever push is enabled, even if a token is already stored. The token check
		// only logs.
		if(isPushNotificationsEnabled(context))
		{
			final String tokenId = getTokenId(context);

			if(tokenId != null)
			{
				Logger.notify(PushNotification.class.getSimpleName(), "tokenId present");
			}
			
			C2DMessaging.register(context, SENDER_ID);
		}
	}

	public static void unregister(Context context)
	{
		// Does nothing when push is disabled, because setEnablePushNotifications(false) has
		// already unregistered.
		if(isPushNotificationsEnabled(context))
		{
			C2DMessaging.unregister(context);
		}
	}
}
