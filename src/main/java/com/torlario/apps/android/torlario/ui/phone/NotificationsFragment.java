/*
 * Shows the user's notifications as a list and marks them all read while the screen is visible. On
 * resume it registers a content observer and runs a two-step chain: an async update marks every
 * notification read, and when that finishes a query loads the read notifications and swaps them
 * into the adapter. Any later change under the notification URI reruns the same chain. Pause
 * undoes this by unregistering the observer and cancelling both pending operations. While resumed,
 * the Receiver is told not to post status-bar notifications and its existing ones are cleared.
 */
package com.torlario.apps.android.torlario.ui.phone;

import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.torlario.apps.android.torlario.R;
import com.torlario.apps.android.torlario.adapter.NotificationAdapter;
import com.torlario.apps.android.torlario.c2dm.Receiver;
import com.torlario.apps.android.torlario.provider.ProviderContract;
import com.torlario.apps.android.torlario.ui.BaseActivity;
import com.torlario.apps.android.torlario.ui.BaseFragment;
import com.torlario.apps.android.torlario.ui.PublicProfileActivity;
import com.torlario.apps.android.torlario.ui.core.CoreActivity;
import com.torlario.apps.android.torlario.utils.DetachableAsyncQueryHandler;

public class NotificationsFragment extends ListFragment implements BaseFragment, DetachableAsyncQueryHandler.AsyncQueryListener {
	/**
	 * The two tokens let onQueryComplete tell which async operation finished; completing the
	 * update token is what starts the query token.
	 */
	private static final int UPDATE_NOTIFICATIONS_TOKEN = 1;
	private static final int QUERY_NOTIFICATIONS_TOKEN = 2;
	
	private NotificationAdapter notificationAdapter_;
	private DetachableAsyncQueryHandler asyncQueryHandler_;
	
	/**
	 * Registered only between onResume and onPause, so each data change during that window marks
	 * everything read again and reloads the list.
	 */
	private ContentObserver NotificationsChangeListener_ = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			scheduleUpdateNotifications();
		}
	};
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Created in onCreate so it exists before onResume first schedules work through it.
		asyncQueryHandler_ = new DetachableAsyncQueryHandler(getActivity().getContentResolver(), this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_notifications, container, false);
		
		ListView listView = (ListView) view.findViewById(android.R.id.list);
		notificationAdapter_ = new NotificationAdapter(getActivity(), listView);
		listView.setAdapter(notificationAdapter_);
		
		return view;
	}
	
	@Override
	public void onQueryComplete(int token, Object cookie, Cursor cursor) {
		// Results that arrive after the fragment left the resumed state are dropped, and their
		// cursor is closed so it is not leaked.
		if(getActivity() == null || getActivity().isFinishing() || !isResumed()) {
			if(cursor != null) {
				cursor.close();
			}
			return;
		}
		
		switch(token) {
			case UPDATE_NOTIFICATIONS_TOKEN: {
				onNotificationsUpdateComplete(cursor);
				break;
			}
			case QUERY_NOTIFICATIONS_TOKEN: {
				onNotificationsQueryComplete(cursor);
				break;
			}
			// Unknown tokens get no handling beyond closing the cursor.
			default:{
				if(cursor != null) {
					cursor.close();
				}
				break;
			}
		}
	}
	
	@Override
	public boolean onSearchRequested() {
		return false;
	}

	public void searchQueryChanging(String queryText) {}
	
	public void searchQueryChanged(String queryText) {}
	
	public void onResume() {
		super.onResume();
		
		/*
		 * We don't show Receiver notifications while in this activity since we
		 * can see them right here... it would be way too redundant.
		 */
		Receiver.setShowNotifications(false);
		
		/*
		 * Removes notifications from the status bar since the user is looking
		 * at them right now.
		 */
		Receiver.clearNotification(getActivity().getApplicationContext());
		
		CoreActivity coreActivity = (CoreActivity)getActivity();
		
		coreActivity.getTheActionBar().disableSearch();
		coreActivity.getTheActionBar().setTitle(getResources().getText(R.string.title_notifications));
		coreActivity.getTheActionBar().showTitle();
		coreActivity.getTheActionBar().hideSubTitle();
		coreActivity.getTheActionBar().hideIcon();
		
		// Passing true for notifyForDescendants makes changes on URIs below the notification URI
		// trigger the observer as well.
		getActivity().getContentResolver().registerContentObserver(ProviderContract.Notification.CONTENT_URI, true, NotificationsChangeListener_);
		
		// Starts the first update-then-query chain; the list stays empty until its query
		// completes.
		scheduleUpdateNotifications();
	}
	
	public void onPause() {
		super.onPause();
		
		Receiver.setShowNotifications(true);
		
		getActivity().getContentResolver().unregisterContentObserver(NotificationsChangeListener_);
		
		// Both operations are cancelled so no work is still queued after the observer is gone.
		cancelUpdateNotifications();
		cancelQueryNotifications();
	}
	
	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		if(getActivity() == null || getActivity().isFinishing() || !isResumed()) {
			return;
		}
		
		// Rows whose tag holds no ViewHolder are ignored, so the click opens nothing.
		NotificationAdapter.ViewHolder viewHolder = (NotificationAdapter.ViewHolder)view.getTag(R.id.itemview_tag);
		
		if(viewHolder != null) {
			Intent intent = new Intent(getActivity(), PublicProfileActivity.class);
			intent.putExtra("com.torlario.apps.android.torlario.extra.USER_ID", viewHolder.friendId);
			startActivity(intent);
		}
	}
	
	private void scheduleUpdateNotifications() {
		ContentValues values = new ContentValues();
		values.put("notification_read", Boolean.valueOf(true));
		
		// With a null selection and null arguments the update applies to every row under the
		// notification URI.
		asyncQueryHandler_.startUpdate(UPDATE_NOTIFICATIONS_TOKEN, Integer.valueOf(0), ProviderContract.Notification.CONTENT_URI, values, null, null);
	}
	
	private void cancelUpdateNotifications() {
		asyncQueryHandler_.cancelOperation(UPDATE_NOTIFICATIONS_TOKEN);
	}
	
	private void onNotificationsUpdateComplete(Cursor cursor) {
		if(cursor != null) {
			cursor.close();
		}
		
		scheduleQueryNotifications();
	}
	
	private void scheduleQueryNotifications() {
		// Sorting by _id DESC puts the highest id at the top of the list.
		asyncQueryHandler_.startQuery(
			QUERY_NOTIFICATIONS_TOKEN,
			Integer.valueOf(0),
			ProviderContract.Notification.readNotifications(),
			null,
			null,
			null,
			"_id DESC"
		);
	}
	
	private void cancelQueryNotifications() {
		asyncQueryHandler_.cancelOperation(QUERY_NOTIFICATIONS_TOKEN);
	}
	
	private void onNotificationsQueryComplete(Cursor cursor) {
		BaseActivity baseActivity = (BaseActivity)getActivity();
		
		notificationAdapter_.changeCursor(cursor);
	}
	
	public void onScrollToTop() {
		getListView().setSelection(0);
	}
	
	/**
	 * Cancels pending work first, so no late result can refill the list. The adapter and activity
	 * are checked because the view may never have been created.
	 */
	public void onTorlarioAccountDestroyed() {
		cancelUpdateNotifications();
		cancelQueryNotifications();
		
		if(notificationAdapter_ != null && getActivity() != null) {
			getActivity().stopManagingCursor(notificationAdapter_.getCursor());
			notificationAdapter_.changeCursor(null);
		}
	}
	
	public boolean onConnectivityChange(boolean isOnline) {
		return false;
	}
}
