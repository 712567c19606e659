/*
 * Fetches another user's public profile by id in the background and inserts it as a friend row
 * through the content provider. sync stores the id and starts the task. doInBackground runs
 * syncPublicProfile and sends STATUS_ERROR with a false result when the fetch fails.
 */
package com.torlario.apps.android.torlario.sync.executors;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import com.torlario.apps.android.torlario.api.Profile;
import com.torlario.apps.android.torlario.api.executor.PublicProfile;
import com.torlario.apps.android.torlario.provider.ProviderContract;
import com.torlario.apps.android.torlario.sync.SyncExecutor;
import com.torlario.apps.android.torlario.sync.SyncReceiver;

/**
 * An executor class which sync a friends profile
 */
public class SyncPublicProfile extends SyncExecutor {

	/**
	 * Set by sync before execute; the background fetch reads it.
	 */
	private String userId_;

	public SyncPublicProfile(Context context, int token, SyncReceiver.AsyncResultReceiver resultReceiver) {
		super(context, token, resultReceiver);
	}

	public void sync(String userId) {
		userId_ = userId;
		execute();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		if (syncPublicProfile(getContext(), getContentResolver()) == false) {
			notify(SyncContract.STATUS_ERROR, Bundle.EMPTY);
			return false;
		}

		return true;
	}

	/**
	 * This method fetch a friends profile and save values into database.
	 */
	private boolean syncPublicProfile(Context context, ContentResolver contentResolver) {
		// Cancellation returns true, so no error is sent.
		if (isCancelled() == true) {
			return true;
		}

		PublicProfile publicProfile = new PublicProfile(context, userId_);
		if (publicProfile.execute() == false) {
			return false;
		}

		final Profile profile = publicProfile.getProfile();

		ContentValues contentValues = new ContentValues();
		contentValues.put("friend_id", profile.getUserId());
		contentValues.put("friend_name", profile.getFullName());
		contentValues.put("friend_firstname", profile.getFirstname());
		contentValues.put("friend_lastname", profile.getLastname());
		contentValues.put("friend_username", profile.getUsername());
		contentValues.put("friend_picture", profile.getPicture());
		contentValues.put("friend_total_public_collections", profile.getTotalPublicCollections());

		// One row is inserted per successful call, holding the identity fields and the public
		// collection total.
		contentResolver.insert(ProviderContract.Friend.CONTENT_URI, contentValues);

		return true;
	}
}
