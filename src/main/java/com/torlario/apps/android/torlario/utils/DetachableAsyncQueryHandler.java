package com.torlario.apps.android.torlario.utils;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.lang.ref.WeakReference;

/**
 * AsyncQueryHandler that hands query, update and delete completions to one listener. The listener
 * is held weakly, so a fragment or activity that goes away is detached and its late results are
 * dropped (a dropped query cursor is closed).
 */
public class DetachableAsyncQueryHandler extends AsyncQueryHandler {

	/**
	 * Token of startDelete(Uri); no caller handles it, so its completion only reaches the
	 * listener's default branch.
	 */
	private static final int DELETE_TOKEN = 0;

	private final WeakReference<AsyncQueryListener> listener_;

	public interface AsyncQueryListener {
		/**
		 * The cursor is null for update and delete completions.
		 */
		void onQueryComplete(int token, Object cookie, Cursor cursor);
	}

	public DetachableAsyncQueryHandler(ContentResolver resolver, AsyncQueryListener listener) {
		super(resolver);
		listener_ = new WeakReference<AsyncQueryListener>(listener);
	}

	/**
	 * Deletes every row of uri in the background.
	 */
	public void startDelete(Uri uri) {
		startDelete(DELETE_TOKEN, null, uri, null, null);
	}

	@Override
	protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
		AsyncQueryListener listener = listener_.get();
		if (listener != null) {
			listener.onQueryComplete(token, cookie, cursor);
		} else if (cursor != null) {
			cursor.close();
		}
	}

	@Override
	protected void onUpdateComplete(int token, Object cookie, int result) {
		AsyncQueryListener listener = listener_.get();
		if (listener != null) {
			listener.onQueryComplete(token, cookie, null);
		}
	}

	@Override
	protected void onDeleteComplete(int token, Object cookie, int result) {
		AsyncQueryListener listener = listener_.get();
		if (listener != null) {
			listener.onQueryComplete(token, cookie, null);
		}
	}
}
