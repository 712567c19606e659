package com.torlario.apps.android.torlario.syncadapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service used to create an instance of a SyncAdapter object to run the data
 * synchronisation.
 * 
 * Supply interface to Android's sync adapter framework.
 * 
 */
public class SyncService extends Service {

	/**
	 * Class name that servers debugging purpose only.
	 */
	private static final String TAG = SyncService.class.getSimpleName();

	/**
	 * Locker object for synchronized methods.
	 */
	private static final Object locker_ = new Object();
	
	/**
	 * Instance of the sync adapter for this service.
	 */
	private static SyncAdapter syncAdapter_ = null;

	/**
	 * Create the shared sync adapter if needed.
	 */
	@Override
	public void onCreate() {
		
		// Create instance of SyncAdapter only once
		synchronized(locker_) {
			// The adapter is static and shared by every service instance; the lock keeps a second
			// onCreate from building another one. The application context keeps the adapter from
			// holding this service.
			if(syncAdapter_ == null) {
				syncAdapter_ = new SyncAdapter(getApplicationContext(), true);		
			}
		}
	}

	/**
	 * Return the binder of the sync adapter.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Relies on onCreate having already built the adapter, which Android does before binding.
		return syncAdapter_.getSyncAdapterBinder();
	}

}
