/*
 * Runs a background sync as an AsyncTask and reports each lifecycle stage to a result receiver as
 * a status code plus a Bundle carrying this executor's token. A start is reported as
 * STATUS_RUNNING before work begins. The Boolean result of the background work selects
 * STATUS_FINISHED or STATUS_ERROR. Progress that subclasses pass to notify goes through
 * publishProgress and reaches the receiver on the UI thread. The token is added there whenever the
 * sender's bundle lacks one.
 */
package com.torlario.apps.android.torlario.sync;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;

import com.torlario.apps.android.torlario.utils.Logger;
import com.torlario.apps.android.torlario.sync.executors.SyncContract;

abstract public class SyncExecutor extends AsyncTask<Void, Pair<Integer, Bundle>, Boolean> {
	private ContentResolver contentResolver_;
	private Context context_;
	
	/**
	 * Set in onPreExecute and cleared on completion or cancellation, so it reads true only between
	 * those callbacks.
	 */
	private boolean isSyncing_ = false;
	
	private SyncReceiver.AsyncResultReceiver resultReceiver_;
	private int token_;

	public SyncExecutor(Context context, int token, SyncReceiver.AsyncResultReceiver resultReceiver) {
		if (context instanceof Activity) {
			Logger.warn(SyncExecutor.class.getSimpleName(), "Activity's context is being used");
		}
		
		context_ = context;
		token_ = token;
		contentResolver_ = context.getContentResolver();
		
		resultReceiver_ = resultReceiver;
	}
	
	public boolean isSyncing() {
		return isSyncing_;
	}
	
	public int getToken() {
		return token_;
	}
	
	public void onPreExecute() {
		isSyncing_ = true;
		super.onPreExecute();
		onStart();
	}
	
	public void onPostExecute(Boolean result) {
		isSyncing_ = false;
		super.onPostExecute(result);
		if (!result) {
			onError();
		} else {
			onFinished();
		}
	}
	
	/**
	 * Cancellation only clears the flag; the receiver gets no status for a cancelled run.
	 */
	public void onCancelled(Boolean result) {
		isSyncing_ = false;
		super.onCancelled(result);
	}
	
	protected SyncReceiver.AsyncResultReceiver getResultReceiver() {
		return resultReceiver_;
	}
	
	protected void onStart() {
		Bundle bundle = new Bundle();
		bundle.putInt("com.torlario.apps.android.torlario.extra.TOKEN", token_);
		resultReceiver_.onProgress(SyncContract.STATUS_RUNNING, bundle);
	}
	
	protected void onError() {
		Bundle bundle = new Bundle();
		bundle.putInt("com.torlario.apps.android.torlario.extra.TOKEN", token_);
		resultReceiver_.onProgress(SyncContract.STATUS_ERROR, bundle);
	}

	protected void onFinished() {
		Bundle bundle = new Bundle();
		bundle.putInt("com.torlario.apps.android.torlario.extra.TOKEN", token_);
		resultReceiver_.onProgress(SyncContract.STATUS_FINISHED, bundle);
	}

	protected Context getContext() {
		return context_;
	}
	
	protected ContentResolver getContentResolver() {
		return contentResolver_;
	}
	
	/**
	 * Meant for the background thread: publishProgress queues the pair, and onProgressUpdate
	 * delivers it on the UI thread.
	 */
	public void notify(int resultCode, Bundle resultData) {
		publishProgress(new Pair<Integer, Bundle>(resultCode, resultData));
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onProgressUpdate(Pair<Integer, Bundle>... values) {
		// Consecutive repeats of a code within one batch are forwarded once. Codes [1, 1, 2] send
		// 1 and 2, but [1, 2, 1] sends all three. Repeats spread across separate calls are all
		// forwarded, because this resets on every call.
		int lastStatusCode = -1;
		for (Pair<Integer, Bundle> serviceResult : values) {
			if (lastStatusCode != serviceResult.first.intValue()) {
				lastStatusCode = serviceResult.first.intValue();
				
				Bundle bundle;
				if (serviceResult.second == null) {
					bundle = new Bundle();
					bundle.putInt("com.torlario.apps.android.torlario.extra.TOKEN", token_);
				} else if (serviceResult.second.getInt("com.torlario.apps.android.torlario.extra.TOKEN", -1) == -1) {
					bundle = (Bundle) serviceResult.second.clone();
					bundle.putInt("com.torlario.apps.android.torlario.extra.TOKEN", token_);
				} else {
					bundle = serviceResult.second;
				}

				resultReceiver_.onProgress(serviceResult.first.intValue(), bundle);
			}
		}
	}

}
