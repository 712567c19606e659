package com.torlario.apps.android.torlario.sync.executors;

import android.content.Context;
import android.os.Bundle;

import com.torlario.apps.android.torlario.api.executor.HideItem;
import com.torlario.apps.android.torlario.sync.SyncExecutor;
import com.torlario.apps.android.torlario.sync.SyncReceiver;
import com.torlario.apps.android.torlario.utils.Logger;

/**
 * Sends a hide or unhide request for one item ref to the backend.
 */
public class SyncHidden extends SyncExecutor {
	private final static String TAG = SyncHidden.class.getSimpleName();

	private boolean hide_;
	private String ref_;
	
	public SyncHidden(Context ctx, int token, SyncReceiver.AsyncResultReceiver receiver) {
		super(ctx, token, receiver);
	}

	public void sync(String ref, boolean hide) {
		ref_ = ref;
		hide_ = hide;
		
		this.execute();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// The request is sent for both values of hide, so false unhides the item.
		if (! hideItem()) {
			notify(SyncContract.STATUS_ERROR, Bundle.EMPTY);
			return false;
		}
		
		return true;
	}

	private boolean hideItem() {		
		HideItem executor = new HideItem(getContext(), ref_, hide_);
		
		// The executor is already built, but a cancel here skips the request.
		if (isCancelled()) {
			Logger.info(TAG, "task has been cancelled");
			return false;
		}

		Logger.notify(TAG, "Hiding item in backend...");
		if (! executor.execute()) {
			Logger.error(TAG, "Unable to hide item in backend ref=" + ref_);
			return false;
		}
		
		return true;
	}
}
