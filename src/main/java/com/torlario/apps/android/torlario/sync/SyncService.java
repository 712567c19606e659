package com.torlario.apps.android.torlario.sync;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;

import com.torlario.apps.android.torlario.sync.executors.SyncContract;

/**
 * One process-wide queue of tasks, run one after another by a single background worker.
 */
public class SyncService {
	private static final String TAG = SyncService.class.getSimpleName();
	
	private static SyncService instance_ = new SyncService();	
	public static SyncService getInstance() {
		return instance_;
	}
	
	private Object syncObject_ = new Object();
	private ArrayList<Pair<Integer, SyncServiceWorkerTask>> syncServiceWorkerTasks_ = new ArrayList<Pair<Integer,SyncServiceWorkerTask>>();
	private SyncServiceWorker syncServiceWorker_ = null;

    /**
     * Queue a new task to be executed on the worker.
     * @param context	Context used to check connectivity
     * @param token	Token handed to the task
     * @param syncServiceWorkerTask  Task to execute on worker thread
     * @return false if not connected (or in progress of being), true otherwise
     */
	public boolean pushTask(Context context, int token, SyncServiceWorkerTask syncServiceWorkerTask) {
		// The online check comes before queueing, so a task refused here is never stored.
		if (!isOnline(context)) {
			return false;
		}
		
		synchronized (syncObject_) {
	    	syncServiceWorkerTasks_.add(Pair.create(token, syncServiceWorkerTask));
		}

		scheduleWorker();
		return true;
	}
	
	public void clearTask() {
		synchronized (syncObject_) {
			// The queue is emptied before cancelling, so a cancelled worker finds nothing left to
			// take.
			syncServiceWorkerTasks_.clear();
			cancelWorker();
		}
		
	}
	
	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    if (cm != null ) {
	        NetworkInfo netInfo = cm.getActiveNetworkInfo();
	        if (netInfo != null) {
	        	return netInfo.isConnectedOrConnecting();
	        }
	    }
	    
	    return false;
	}

	private void scheduleWorker() {
		// An AsyncTask can execute only once, so a finished worker is replaced, as is one that left
		// its loop (grabATask forgets it). A pending worker is started, and a running one picks up
		// the new task from the queue.
		synchronized (syncObject_) {
			if (syncServiceWorker_ == null || syncServiceWorker_.getStatus() == AsyncTask.Status.FINISHED) {
				syncServiceWorker_ = new SyncServiceWorker();
			}

			if (syncServiceWorker_.getStatus() != AsyncTask.Status.RUNNING) {
				syncServiceWorker_.execute();
			}
		}
	}
	
	private void cancelWorker() {
		// Only a running worker is cancelled; cancel(true) also interrupts its thread.
		synchronized (syncObject_) {
			if (syncServiceWorker_ != null && syncServiceWorker_.getStatus() == AsyncTask.Status.RUNNING) {
				syncServiceWorker_.cancel(true);
				syncServiceWorker_ = null;
			}
		}
	}

	private Pair<Integer, SyncServiceWorkerTask> grabATask() {
		synchronized (syncObject_) {
			if (syncServiceWorkerTasks_.size() > 0) {
				// Tasks run first in, first out. Null on an empty queue ends the worker loop.
				return syncServiceWorkerTasks_.remove(0);
			}
			// The worker leaves its loop, though it still reads RUNNING until its result reaches
			// the UI thread: a task pushed from now on needs a new worker.
			syncServiceWorker_ = null;
		}
		
		return null;
	}

	private static class SyncServiceWorker extends AsyncTask<Void, Pair<Integer, SyncServiceWorkerTask>, Void> {
		public SyncServiceWorker() {
		}
	
		@Override
		protected Void doInBackground(Void... arg0) {
			SyncService syncService = SyncService.getInstance();
			Pair<Integer, SyncServiceWorkerTask> task;
	
			while ((task = grabUnlessCancelled(syncService)) != null) {
				// Don't do anything if cancelled
				if (this.isCancelled()) {
					break;
				}
	
				SyncServiceWorkerTask syncWorkerTask = task.second;
				// Token and worker are set before onSync so that getToken() and isCancelled() work
				// inside it.
				syncWorkerTask.token_ = task.first.intValue();
				syncWorkerTask.worker_ = this;
				syncWorkerTask.doOnSync();
				
				// onFinish then runs on the UI thread and reports 3 or 2 depending on onSync's
				// result.
				Pair<Integer, SyncServiceWorkerTask> publish = Pair.create(SyncContract.STATUS_FINISHED, syncWorkerTask);
				publishProgress(publish);
			}
			
			return null;
		}

		private Pair<Integer, SyncServiceWorkerTask> grabUnlessCancelled(SyncService syncService) {
			synchronized (syncService.syncObject_) {
				return this.isCancelled() ? null : syncService.grabATask();
			}
		}
		

		/*
		 * Publishes a network-request-finished update for the given task
		 */
		protected void notifyNetworkRequestFinished(SyncServiceWorkerTask syncWorkerTask) {
			Pair<Integer, SyncServiceWorkerTask> pair =
				Pair.create(SyncContract.STATUS_NETWORK_REQUEST_COMPLETED, syncWorkerTask);
			publishProgress(pair);
		}
		
		/*
		 * Dispatches published progress to the tasks on the UI thread
		 */
		@Override
		protected void onProgressUpdate(Pair<Integer, SyncServiceWorkerTask>... values) {
			for (Pair<Integer, SyncServiceWorkerTask> serviceResult : values) {
				SyncServiceWorkerTask worker = serviceResult.second;
				switch (serviceResult.first) {
				case SyncContract.STATUS_NETWORK_REQUEST_COMPLETED:
					worker.onNetworkRequestFinished();
					break;
					
				case SyncContract.STATUS_FINISHED:
					worker.onFinish();
					break;
				}
			}
		}
	};
	
	/**
	 * Unit of work for SyncService: onSync runs on the worker thread, the notification callbacks
	 * on the UI thread.
	 */
	public static abstract class SyncServiceWorkerTask {
		private Context context_ = null;
		private SyncReceiver.DetachableAsyncResultReceiver receiver_ = null;
		private int token_ = 0;
		private SyncServiceWorker worker_ = null;
		private boolean result_ = false;
		
		/**
		 * @param context		Context used during operation
		 * @param receiver		Used to notify when task has finished
		 */
		public SyncServiceWorkerTask(Context context, SyncReceiver.DetachableAsyncResultReceiver receiver) {
			context_ = context;
			receiver_ = receiver;
		}
		
		protected Context getContext() {
			return context_;
		}

		protected SyncReceiver.DetachableAsyncResultReceiver getReceiver() {
			return receiver_;
		}

		protected int getToken() {
			return token_;
		}

		protected boolean isCancelled() {
			// Reports cancelled while no worker is attached, i.e. before the task starts running.
			return worker_ == null ? true : worker_.isCancelled();
		}
		
		protected void notifyNetworkRequestFinished() {
			if (worker_ != null) {
				worker_.notifyNetworkRequestFinished(this);
			}
		}
		
		protected void onNetworkRequestFinished() {
			if (receiver_ != null) {
				Bundle bundle = new Bundle();
				bundle.putInt("com.torlario.apps.android.torlario.extra.TOKEN", token_);
				receiver_.onProgress(SyncContract.STATUS_NETWORK_REQUEST_COMPLETED, bundle);
			}		
		}
		
		/*
		 * Override this method to pack extra data into the bundle before a call to receiver is made 
		 */
		protected void onFinishBundle(Bundle finishBundle) {
		}
		
		protected void onFinish() {
			if (receiver_ != null) {
				Bundle bundle = new Bundle();
				// Subclass extras are added first, so the token put afterwards overrides any token
				// key they set.
				onFinishBundle(bundle);
				bundle.putInt("com.torlario.apps.android.torlario.extra.TOKEN", token_);
				receiver_.onProgress(result_ ? SyncContract.STATUS_FINISHED : SyncContract.STATUS_ERROR, bundle);
			}
		}

		private void doOnSync() {
			result_ = onSync();
		}

		/**
		 * Route bulk of the work here.
		 * 
		 * Runs on the worker thread; should not touch UI components nor post anything onto the UI thread
		 * 
		 * To stop early, check isCancelled()
		 */
		public abstract boolean onSync();
	}
	
}
