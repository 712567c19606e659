/*
 * Defines the callback that sync code uses to report a status code with a Bundle. It also provides
 * a forwarding receiver whose target can be swapped or removed, for example while a listener is
 * away.
 */
package com.torlario.apps.android.torlario.sync;

import android.os.Bundle;

import com.torlario.apps.android.torlario.utils.Logger;

public interface SyncReceiver {
	public interface AsyncResultReceiver {
		public abstract void onProgress(int resultCode, Bundle resultData);
	}
	
	public class DetachableAsyncResultReceiver implements AsyncResultReceiver {
		private static final String TAG = DetachableAsyncResultReceiver.class.getSimpleName(); 
		
		private AsyncResultReceiver receiver_ = null;
		public void clearReceiver() {
			receiver_ = null;
		}
		public void setReceiver(AsyncResultReceiver receiver)	{
			receiver_ = receiver;
		}
		
		@Override
		public void onProgress(int resultCode, Bundle resultData) {
			// With no target attached, the result is logged and lost rather than queued for a
			// later receiver.
			if (receiver_ != null) {
				receiver_.onProgress(resultCode, resultData);
			} else {
				Logger.notify(TAG, "Dropping result on floor for code " + resultCode + ": " + resultData.toString());
			}
		}
	}
}
