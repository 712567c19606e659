/*
 * Fetches one page of a friend's public content feed and writes each item and its friend link into
 * the content provider. Three entry points pick the first, previous or next page by setting the
 * mode and page link before execute. The background step fetches, clears the friend's links when
 * the first page arrives, inserts the items and keeps the returned next and previous links.
 * onFinished sends those links to the receiver together with the token.
 */
package com.torlario.apps.android.torlario.sync.executors;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;

import com.torlario.apps.android.torlario.api.Author;
import com.torlario.apps.android.torlario.api.Geolocation;
import com.torlario.apps.android.torlario.api.Item;
import com.torlario.apps.android.torlario.api.executor.PublicContent;
import com.torlario.apps.android.torlario.provider.ProviderContract;
import com.torlario.apps.android.torlario.sync.SyncExecutor;
import com.torlario.apps.android.torlario.sync.SyncReceiver;
import com.torlario.apps.android.torlario.utils.Logger;

import java.util.ArrayList;

public class SyncFriendPublicContent extends SyncExecutor {
	private final static String TAG = SyncFriendPublicContent.class.getSimpleName();
	private String userId_ = null;
	/**
	 * Defaults to the first page; only that mode clears the friend's existing content links.
	 */
	private int syncMode_ = SYNC_MODE_FIRST_PAGE;
	/**
	 * Link handed to the API; syncFirstPage leaves it untouched, so on a new instance the first
	 * page is requested with null.
	 */
	private String pageUrl_ = null;
	/**
	 * Set only when a fetched page has items and pagination; null links are left out of the
	 * finished bundle.
	 */
	private String nextPageUrl_ = null;
	private String previousPageUrl_ = null;
	private static final int SYNC_MODE_FIRST_PAGE = 0;
	private static final int SYNC_MODE_PREVIOUS_PAGE = 1;
	private static final int SYNC_MODE_NEXT_PAGE = 2;
	public SyncFriendPublicContent(Context ctx, int token, SyncReceiver.AsyncResultReceiver receiver) {
		super(ctx, token, receiver);
	}

	public void syncFirstPage(String userId) {
		userId_ = userId;
		syncMode_ = SYNC_MODE_FIRST_PAGE;
		this.execute();
	}

	public void syncPreviousPage(final String userId, String pageUrl) {
		userId_ = userId;
		pageUrl_ = pageUrl;
		syncMode_ = SYNC_MODE_PREVIOUS_PAGE;

		this.execute();
	}

	public void syncNextPage(final String userId, String pageUrl) {
		userId_ = userId;
		pageUrl_ = pageUrl;
		syncMode_ = SYNC_MODE_NEXT_PAGE;

		this.execute();
	}
	
	@Override
	protected Boolean doInBackground(Void... args) {
		if (isCancelled()) {
			Logger.info(TAG, "task has been cancelled");
			return false;
		}
		
		Uri relationUri = ProviderContract.FriendPublicContentRelation.buildUri(userId_);
		Uri contentUri = ProviderContract.Friend.buildFriendPublicContentUri(userId_);
		ContentResolver resolver = getContentResolver();
		
		PublicContent executor = new PublicContent(getContext(), userId_, pageUrl_);
		// A failed fetch returns false with only a log entry; no error status is sent from here.
		if (! executor.execute()) {
			Logger.error(TAG, "Unable to fetch new public content page");
			return false;
		}

		// The relation rows are cleared only once the first page has been fetched, so a failed
		// fetch keeps them.
		if (syncMode_ == SYNC_MODE_FIRST_PAGE) {
			// when we want to sync the first page
			// we need to delete the current set of items
			resolver.delete(relationUri, "friend_public_content_relation_friend_id = " + DatabaseUtils.sqlEscapeString(String.valueOf(userId_)), null);
		}

		ArrayList<Item> items = executor.getItems();
		// An empty page still counts as success, but for the first page the links were already
		// cleared, so the friend is left with no content and no paging links are stored.
		if (items == null || items.size() == 0) {
			Logger.error(TAG, "No items to process (syncMode=" + syncMode_ + ")");
			return true;
		}
		
		int COMMIT_STEP = 5;
		int processed = 0;
		
		for (Item item : items) {
			if (isCancelled()) {
				Logger.info(TAG, "task has been cancelled");
				return false;
			}

			ContentValues val = new ContentValues();
			val.put("friend_public_content_id", item.getId());
			val.put("friend_public_content_name", item.getName());
			val.put("friend_public_content_description", item.getDescription());
			val.put("friend_public_content_service_id", item.getServiceId());
			// Only the first of the item's kinds is stored.
			val.put("friend_public_content_kind", item.getKind().getKinds().get(0));
			val.put("friend_public_content_date", item.getDate());
			val.put("friend_public_content_url", item.getUrl());
			Geolocation geo = item.getGeolocation();
			if (geo != null) {
				val.put("friend_public_content_geo_lat", geo.getLatitude());
				val.put("friend_public_content_geo_long", geo.getLongitude());
			} else {
				val.put("friend_public_content_geo_lat", 0.0);
				val.put("friend_public_content_geo_long", 0.0);
			}
			val.put("friend_public_content_shared", item.isShared());
			val.put("friend_public_content_has_image", item.hasImage());
			val.put("friend_public_content_verb", item.getVerb());
			val.put("friend_public_content_source", item.getSource());
			Author author = item.getAuthor();
			// Author columns are left unset when the item has no author.
			if (author != null) {
				val.put("friend_public_content_author_url", author.getUrl());
				val.put("friend_public_content_author_name", author.getName());
				val.put("friend_public_content_author_picture", author.getPicture());
				val.put("friend_public_content_author_message", author.getMessage());
			}
			
			ContentValues val2 = new ContentValues();
			val2.put("friend_public_content_relation_friend_id", userId_);
			val2.put("friend_public_content_relation_public_content_id", item.getId());

			// The link row is inserted before the content row, each as a single-row bulk insert,
			// so a cancel leaves every earlier item fully written.
			resolver.bulkInsert(relationUri, new ContentValues[] { val2 });
			
			resolver.bulkInsert(contentUri, new ContentValues[] { val });
			
			processed ++;
			// Progress goes out after every fifth item: a 12-item page notifies after the 5th and
			// 10th only.
			if (processed == COMMIT_STEP) {
				processed = 0;
				notify(SyncContract.STATUS_NEW_ITEMS_ADDED, Bundle.EMPTY);
			}
		}
		
		if (executor.hasPagination()) {
			nextPageUrl_ = executor.getPagination().getNext();
			previousPageUrl_ = executor.getPagination().getPrevious();
		}

		return true;
	}

	@Override
	protected void onFinished() {
		// Reports STATUS_FINISHED by calling the result receiver directly rather than through
		// notify; the token is always included so the receiver can tell which request finished.
		Bundle data = new Bundle();
		
		if (nextPageUrl_ != null) {
			data.putString("com.torlario.apps.android.torlario.extra.NEXT_PAGE", nextPageUrl_);
		}
		if (previousPageUrl_ != null) {
			data.putString("com.torlario.apps.android.torlario.extra.PREVIOUS_PAGE", previousPageUrl_);
		}

		data.putInt("com.torlario.apps.android.torlario.extra.TOKEN", getToken());
		
		getResultReceiver().onProgress(SyncContract.STATUS_FINISHED, data);
	}
}
