/*
 * Fetches the signed-in user's profile in the background and stores its fields in shared
 * preferences. doInBackground calls syncProfile, and a failed fetch becomes a STATUS_ERROR
 * notification and a false result. The registration date found before the write decides whether a
 * start metrics event is sent.
 */
package com.torlario.apps.android.torlario.sync.executors;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.torlario.apps.android.torlario.api.executor.ProfileSelf;
import com.torlario.apps.android.torlario.sync.SyncExecutor;
import com.torlario.apps.android.torlario.sync.SyncReceiver;
import com.torlario.apps.android.torlario.utils.Metrics;

/**
 * An executor class which sync the user profile.
 */
public class SyncProfile extends SyncExecutor {

	public SyncProfile(Context context, int token, SyncReceiver.AsyncResultReceiver resultReceiver) {
		super(context, token, resultReceiver);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		if (syncProfile(getContext(), getContentResolver()) == false) {
			notify(SyncContract.STATUS_ERROR, Bundle.EMPTY);
			return false;
		}
		
		return true;
	}

	/**
	 * This method fetch users profile and save values into shared preferences.
	 */
	private boolean syncProfile(Context context, ContentResolver contentResolver) {
		// A cancelled task returns true, so it is not reported as an error.
		if (isCancelled() == true) {
			return true;
		}
		
		ProfileSelf profileSelf = new ProfileSelf(context);
		if (profileSelf.execute() == false) {
			return false;
		}

		// Metrics
		SharedPreferences facebookPreferences = context.getSharedPreferences("authenticator_facebook", 0);
		// Read before the editor overwrites it, so the check after commit still sees the value
		// from before this sync.
		String previousRegistrationDate = facebookPreferences.getString("torlario_user_registration_date", null);
		
		// Register data into shared preferences
		SharedPreferences.Editor preferencesEditor = facebookPreferences.edit();
		preferencesEditor.putString("torlario_user_id", profileSelf.getProfile().getUserId());
		preferencesEditor.putString("torlario_user_firstname", profileSelf.getProfile().getFirstname());
		preferencesEditor.putString("torlario_user_lastname", profileSelf.getProfile().getLastname());
		preferencesEditor.putString("torlario_user_name", profileSelf.getProfile().getFullName());
		preferencesEditor.putString("torlario_user_username", profileSelf.getProfile().getUsername());
		preferencesEditor.putString("torlario_user_picture", profileSelf.getProfile().getPicture());
		preferencesEditor.putInt("torlario_user_unread_items", profileSelf.getProfile().getUnreadItems());
		preferencesEditor.putInt("torlario_user_total_items", profileSelf.getProfile().getTotalItems());
		preferencesEditor.putInt("torlario_user_total_collections", profileSelf.getProfile().getTotalCollections());
		preferencesEditor.putInt("torlario_user_total_public_collections", profileSelf.getProfile().getTotalPublicCollections());
		preferencesEditor.putInt("torlario_user_total_followed_collections", profileSelf.getProfile().getTotalFollowedCollections());
		preferencesEditor.putBoolean("torlario_user_is_activated", profileSelf.getProfile().isActivated());
		preferencesEditor.putString("torlario_user_registration_date", profileSelf.getProfile().getRegistrationDate());
		// commit writes synchronously, so the values are stored before the metrics check and
		// before the method returns.
		preferencesEditor.commit();

		
		// The start event fires only when no registration date had been stored before this sync.
		if (previousRegistrationDate == null) {
			Metrics.getInstance().applicationStart();
		}
		
		return true;
	}
}
