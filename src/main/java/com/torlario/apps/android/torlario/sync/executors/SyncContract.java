/*
 * Constants shared by the sync executors and their callers: request type codes, keys for extras,
 * and the status codes that executors pass to the receiver through notify.
 */
package com.torlario.apps.android.torlario.sync.executors;

public class SyncContract {
	public static final int REQUEST_CONNECTIONS       = 1;
	public static final int REQUEST_ALL_ITEMS         = 2;
	public static final int REQUEST_CONNECTION_CONTENT = 3;
	
	public static final String EXTRA_STATUS_RECEIVER = "com.torlario.apps.android.torlario.extra.STATUS_RECEIVER";
	public static final String EXTRA_REQUEST_TYPE    = "com.torlario.apps.android.torlario.extra.REQUEST_TYPE";
	public static final String EXTRA_TOKEN           = "com.torlario.apps.android.torlario.extra.TOKEN";
	
	public static final String EXTRA_META_ERROR_TYPE    = "com.torlario.apps.android.torlario.extra.meta.ERROR_TYPE";
	public static final String EXTRA_META_ERROR_CODE    = "com.torlario.apps.android.torlario.extra.meta.ERROR_CODE";
	public static final String EXTRA_META_ERROR_MESSAGE = "com.torlario.apps.android.torlario.extra.meta.ERROR_MESSAGE";
	
	public static final String EXTRA_PREVIOUS_PAGE   = "com.torlario.apps.android.torlario.extra.PREVIOUS_PAGE";
	public static final String EXTRA_NEXT_PAGE       = "com.torlario.apps.android.torlario.extra.NEXT_PAGE";
	
	public static final String ALL_ITEMS_FILTER      = "com.torlario.apps.android.torlario.extra.ALL_ITEMS.FILTER";
	public static final String ALL_ITEMS_NEXT_PAGE   = "com.torlario.apps.android.torlario.extra.ALL_ITEMS.NEXT_PAGE";
	
	public static final String CONNECTION_ID         = "com.torlario.apps.android.torlario.extra.CONNECTION.ID";
	
	public static final String CONNECTION_CONTENT_PARENT_ID = "com.torlario.apps.android.torlario.extra.CONNECTION.CONTENT.PARENT_ID";
	
	/**
	 * Status values 1 to 6 are distinct, so a receiver can tell them apart with a single switch.
	 */
	public static final int STATUS_RUNNING                   = 0x1;
	/**
	 * Both executors here send this once when doInBackground fails; a cancelled collection sync
	 * does not send it.
	 */
	public static final int STATUS_ERROR                     = 0x2;
	public static final int STATUS_FINISHED                  = 0x3;
	public static final int STATUS_NETWORK_REQUEST_COMPLETED = 0X4;
	/**
	 * Sent by SyncCollections before it fetches each page reached through a pagination link.
	 */
	public static final int STATUS_NEW_PAGE_RECEIVED         = 0x5;
	/**
	 * Sent by SyncCollections after every fifth collection stored within one page.
	 */
	public static final int STATUS_NEW_ITEMS_ADDED           = 0x6; 
}
