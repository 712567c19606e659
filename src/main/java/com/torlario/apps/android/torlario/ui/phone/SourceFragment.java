/*
 * Displays one service's details (description, accepted kinds, account handle, last update time)
 * and lets the user link or unlink a connection to it. setSourceInformation must supply the
 * service and connection ids before onResume. onResume either starts a pending link task or runs a
 * connection sync together with a content-provider query filtered on those ids. Sync results
 * arrive through onProgress, while link, unlink and share results arrive through a separate
 * receiver built in onCreate. Each finished step schedules the next: link or unlink triggers a
 * sync, a sync triggers the query, and the query result renders the views, toggles the Add and
 * Remove action buttons and dismisses the progress dialog.
 */
package com.torlario.apps.android.torlario.ui.phone;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.torlario.apps.android.torlario.R;
import com.torlario.apps.android.torlario.provider.ProviderContract;
import com.torlario.apps.android.torlario.sync.SyncReceiver;
import com.torlario.apps.android.torlario.sync.SyncService;
import com.torlario.apps.android.torlario.sync.executors.SyncConnections;
import com.torlario.apps.android.torlario.sync.executors.SyncContract;
import com.torlario.apps.android.torlario.sync.workers.TaskConnection;
import com.torlario.apps.android.torlario.ui.BaseFragment;
import com.torlario.apps.android.torlario.ui.SourceLinkActivity;
import com.torlario.apps.android.torlario.ui.core.ActionBar;
import com.torlario.apps.android.torlario.ui.core.CoreActivity;
import com.torlario.apps.android.torlario.ui.dialog.ProgressDialog;
import com.torlario.apps.android.torlario.utils.DetachableAsyncQueryHandler;
import com.torlario.apps.android.torlario.utils.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A {@link android.support.v4.app.Fragment} that display a source (with kinds and connection details)
 */
public class SourceFragment extends Fragment implements BaseFragment, SyncReceiver.AsyncResultReceiver,
		DetachableAsyncQueryHandler.AsyncQueryListener, NoticeDialog.ActionPositiveNegativeHandler {

	/**
	 * Task unique tokens
	 */
	private static final int TASK_SYNC_CONNECTIONS_TOKEN = 1;

	/**
	 * These share the value 1 with TASK_SYNC_CONNECTIONS_TOKEN without clashing, because sync
	 * results are dispatched by this fragment's onProgress while these tokens are dispatched by
	 * the receiver built in onCreate.
	 */
	private static final int TASK_TOKEN_SHARE_CONNECTION = 1;
	private static final int TASK_TOKEN_UNSHARE_CONNECTION = 2;
	private static final int TASK_TOKEN_LINK_CONNECTION = 3;
	private static final int TASK_TOKEN_UNLINK_CONNECTION = 4;

	/**
	 * Service unique token for the query handler
	 */
	private static final int QUERY_SERVICE_TOKEN = 1;

	/**
	 * Dialog unique tokens
	 */
	private static final int DIALOG_TOKEN_DELETION = 1;

	/**
	 * Request code used to start the source link activity
	 */
	private static final int ACTIVITY_SOURCE_LINK_CODE = 2024;

	/**
	 * Tag for the "unlinking service" dialog fragment
	 */
	private static final String DIALOG_FRAGMENT_UNLINK_CONFIRMATION_TAG = "DIALOG_UNLINK_CONFIRMATION";

	/**
	 * Tag for the "progress" dialog fragment
	 */
	private static final String DIALOG_FRAGMENT_PROGRESS_TAG = "DIALOG_PROGRESS";

	/**
	 * Ids the action bar reports for the Add and Remove buttons; they are looked up separately
	 * from the activity request code even where the numbers match.
	 */
	private static final int ACTION_BUTTON_ADD = 2024;
	private static final int ACTION_BUTTON_REMOVE = 2025;

	/**
	 * Indexes of the kind views
	 */
	private static final int KIND_IMAGE = 0;
	private static final int KIND_VIDEO = 1;
	private static final int KIND_MUSIC = 2;
	private static final int KIND_DOCUMENT = 3;
	private static final int KIND_LINK = 4;

	/**
	 * Durations in seconds
	 */
	private static final int MINUTE = 60;
	/**
	 * Used to turn hour, minute and second fields into seconds since midnight, e.g. 14:30:00 gives
	 * 14*3600 + 30*60 = 52200.
	 */
	private static final int HOUR = 3600;

	private TextView sourceDescription_;
	private TextView accountHandle_;
	private TextView lastUpdate_;
	/**
	 * Indexed by the KIND_* constants and filled in onCreateView; onServiceQueryComplete makes an
	 * entry visible for each matching kind letter.
	 */
	private View[] kinds_ = new View[5];

	/**
	 * Null means no linked connection, so the query filters on the service id alone and the Add
	 * button is shown; it is overwritten from each query row and cleared after a successful
	 * unlink.
	 */
	private String connectionId_ = null;
	private String serviceName_ = null;
	private String serviceId_ = null;
	/**
	 * Taken from the last query row and handed to SourceLinkActivity by onActionAdd.
	 */
	private String serviceLink_ = null;

	private DetachableAsyncQueryHandler asyncQueryHandler_;
	/**
	 * Built in onResume before any query is started, and onServiceQueryComplete only runs while
	 * resumed, so it is set whenever a date is parsed.
	 */
	private SimpleDateFormat dateFormat_;
	/**
	 * Receives link, unlink and share task results pushed through SyncService; the callback set in
	 * onCreate dispatches them by token.
	 */
	private SyncReceiver.DetachableAsyncResultReceiver asyncConnectionTaskResultReceiver_;
	/**
	 * An AsyncTask instance can execute only once, so scheduleSyncConnections replaces this one
	 * after it finishes.
	 */
	private SyncConnections syncConnections_ = null;
	/**
	 * Non-null while a progress dialog is tracked; showProgress and hideProgress keep it in step
	 * with the dialog, and onResume reattaches it after recreation.
	 */
	private ProgressDialog progressDialog_ = null;

	/**
	 * Set by onActivityResult, which runs before onResume, so the link task is deferred until
	 * onResume sees scheduleLinking_.
	 */
	private String redirectedUrl_ = null;
	private boolean scheduleLinking_ = false;

	/**
	 * Added to the action bar only when a removable connection exists; a click opens the unlink
	 * confirmation.
	 */
	private ActionBar.ActionButton actionRemove_ = new ActionBar.ActionButton() {

		@Override
		public void onActionClicked() {
			onActionRemove();
		}

		@Override
		public CharSequence getText() {
			return getResources().getText(R.string.action_remove);
		}
		
		@Override
		public int getType() {
			return TYPE_BUTTON;
		}
		
		@Override
		public int getId() {
			return ACTION_BUTTON_REMOVE;
		}

		@Override
		public int getDrawable() {
			return 0;
		}
		
	};

	/**
	 * Added when the service has no connection; a click starts the link flow.
	 */
	private ActionBar.ActionButton actionAdd_ = new ActionBar.ActionButton() {

		@Override
		public void onActionClicked() {
			onActionAdd();
		}

		@Override
		public CharSequence getText() {
			return getResources().getText(R.string.action_add);
		}
		
		@Override
		public int getType() {
			return TYPE_BUTTON;
		}
		
		@Override
		public int getId() {
			return ACTION_BUTTON_ADD;
		}

		@Override
		public int getDrawable() {
			return 0;
		}
		
	};

	/**
	 * Must be called before the fragment resumes, since scheduleQueryService builds its selection
	 * from serviceId_ and connectionId_ and onActionRemove puts serviceName_ into its texts.
	 */
	public void setSourceInformation(String serviceId, String serviceName, String connectionId) {
		serviceId_ = serviceId;
		serviceName_ = serviceName;
		connectionId_ = connectionId;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The handler delivers finished queries back to onQueryComplete on this fragment.
		asyncQueryHandler_ = new DetachableAsyncQueryHandler(getActivity().getContentResolver(), this);

		asyncConnectionTaskResultReceiver_ = new SyncReceiver.DetachableAsyncResultReceiver();
		// Results arriving while the fragment is not resumed are dropped; the next onResume
		// refreshes the views through a new sync and query.
		asyncConnectionTaskResultReceiver_.setReceiver(new SyncReceiver.AsyncResultReceiver() {
			@Override
			public void onProgress(int resultCode, Bundle resultData) {
				// Cross the fingers, if the activity has gone, this broadcast
				// will not be handled correctly without any crash
				if (getActivity() == null || !isResumed()) {
					return;
				}

				// Dispatch request to the correct task handlers
				int token = resultData.getInt("com.torlario.apps.android.torlario.extra.TOKEN");
				switch (token) {
					case TASK_TOKEN_SHARE_CONNECTION:
					case TASK_TOKEN_UNSHARE_CONNECTION:
						onShareTaskProgress(resultCode, resultData);
						break;
					case TASK_TOKEN_LINK_CONNECTION:
						onLinkTaskProgress(resultCode, resultData);
						break;
					case TASK_TOKEN_UNLINK_CONNECTION:
						onUnlinkTaskProgress(resultCode, resultData);
						break;
				}
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Views are looked up once here and reused by every onServiceQueryComplete.
		View rootView = inflater.inflate(R.layout.fragment_source, container, false);

		sourceDescription_ = (TextView) rootView.findViewById(R.id.description);
		accountHandle_ = (TextView) rootView.findViewById(R.id.account_handle);
		lastUpdate_ = (TextView) rootView.findViewById(R.id.last_update);

		kinds_[KIND_IMAGE] = rootView.findViewById(R.id.kind_image);
		kinds_[KIND_VIDEO] = rootView.findViewById(R.id.kind_video);
		kinds_[KIND_MUSIC] = rootView.findViewById(R.id.kind_music);
		kinds_[KIND_DOCUMENT] = rootView.findViewById(R.id.kind_document);
		kinds_[KIND_LINK] = rootView.findViewById(R.id.kind_link);

		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();

		// Stops the sync task and any pending service query so their results are not delivered to
		// a paused fragment.
		cancelIO();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Initialize default date format for query
		dateFormat_ = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS 'UTC'");
		// Connection dates are stored in UTC, so parsing in that zone yields the right instant
		// before local calendar fields are read from it.
		dateFormat_.setTimeZone(TimeZone.getTimeZone("UTC"));

		// Restore the reference to a still existing progress dialog
		Fragment progressDialog = getFragmentManager().findFragmentByTag(DIALOG_FRAGMENT_PROGRESS_TAG);
		if (progressDialog != null) {
			// Reattaching lets hideProgress dismiss a dialog that was shown before the fragment
			// was recreated.
			progressDialog_ = (ProgressDialog) progressDialog;
		}

		// Seek for previous potential unlink dialog (in case we have rebuild
		// this activity but the dialog was already existing) and restore its
		// callback
		Fragment previousDialog = getFragmentManager().findFragmentByTag(DIALOG_FRAGMENT_UNLINK_CONFIRMATION_TAG);
		if (previousDialog != null && previousDialog instanceof NoticeDialog) {
			((NoticeDialog) previousDialog).setActionHandler(this);
		}

		// A successful return from SourceLinkActivity replaces the usual sync and query: the link
		// task runs first, its completion triggers the sync, and the sync's completion triggers
		// the query.
		if ((redirectedUrl_ != null) && scheduleLinking_) {

			// Cleared before pushing the task so a later resume does not link the same URL again;
			// redirectedUrl_ itself is kept.
			scheduleLinking_ = false;

			// Show the progress while the linking task is performed
			showProgress(R.string.linking_source);

			TaskConnection connection = new TaskConnection(getActivity().getApplicationContext(),
					asyncConnectionTaskResultReceiver_);
			connection.link(redirectedUrl_);

			// Request the async to start performing the linking
			SyncService.getInstance().pushTask(getActivity().getApplicationContext(), TASK_TOKEN_LINK_CONNECTION,
					connection);
		} else {
			// Both start together: the query shows stored content right away and the sync's
			// completion queries again with fresh data.
			scheduleSyncConnections();
			scheduleQueryService();
		}
	}

	@Override
	public void onScrollToTop() {
		// Ignore here
	}

	@Override
	public boolean onSearchRequested() {
		return false;
	}

	@Override
	public void searchQueryChanging(String changingSearchQuery) {
		// Ignore here
	}

	@Override
	public void searchQueryChanged(String searchQuery) {
		// Ignore here
	}

	@Override
	public void onTorlarioAccountDestroyed() {
		// Stops background work tied to the account that is gone.
		cancelIO();
	}

	private void cancelIO() {
		cancelSyncConnections();
		cancelQueryService();
	}

	@Override
	public boolean onConnectivityChange(boolean connected) {

		// Reconnecting restarts the sync unless one is already running; the return value is false
		// in every case.
		if (connected && !isSyncConnectionsRunning()) {
			scheduleSyncConnections();
		}

		return false;
	}

	/**
	 * Receives only results of the SyncConnections task created with TASK_SYNC_CONNECTIONS_TOKEN.
	 */
	@Override
	public void onProgress(int resultCode, Bundle resultData) {
		// Cross the fingers, if the activity has gone, this broadcast
		// will not be handled correctly without any crash
		if (getActivity() == null || !isResumed()) {
			return;
		}

		// Dispatch request to the correct task handlers
		int token = resultData.getInt("com.torlario.apps.android.torlario.extra.TOKEN");
		switch (token) {
			case TASK_SYNC_CONNECTIONS_TOKEN:
				onConnectionsSyncProgress(resultCode, resultData);
				break;
		}
	}

	@Override
	public void onQueryComplete(int token, Object cookie, Cursor cursor) {

		// Cross the fingers, if the activity has gone, this broadcast
		// will not be handled correctly without any crash
		if (getActivity() == null || !isResumed()) {
			// The result cannot be rendered now, so any progress dialog is dismissed and the
			// cursor closed here.
			hideProgress();
			if (cursor != null) {
				cursor.close();
			}
			return;
		}

		// Dispatch request to the correct service query complete handlers
		switch (token) {
			case QUERY_SERVICE_TOKEN:
				onServiceQueryComplete(cursor);
				break;
			default:
				// Early close cursor
				if (cursor != null) {
					cursor.close();
				}
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only a successful result carrying a non-empty redirected link schedules linking; a
		// cancelled or empty result leaves the state unchanged.
		if (requestCode == ACTIVITY_SOURCE_LINK_CODE && resultCode == Activity.RESULT_OK && data != null) {

			String redirectedUrl = data.getStringExtra("com.torlario.apps.android.torlario.extra.SOURCE_REDIRECTED_LINK");
			if (redirectedUrl != null && redirectedUrl.length() > 0) {

				// Remember it to trigger the linking task when activity is
				// visible again
				redirectedUrl_ = redirectedUrl;
				scheduleLinking_ = true;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The chosen link comes back through onActivityResult, which schedules the link task for the
	 * next onResume.
	 */
	private void onActionAdd() {
		Intent intent = new Intent(getActivity(), SourceLinkActivity.class);
		intent.putExtra("com.torlario.apps.android.torlario.extra.SOURCE_NAME", serviceName_);
		intent.putExtra("com.torlario.apps.android.torlario.extra.SOURCE_LINK", serviceLink_);
		startActivityForResult(intent, ACTIVITY_SOURCE_LINK_CODE);
	}

	/**
	 * The dialog is tagged so onResume can reattach this fragment as its handler after recreation;
	 * a positive answer lands in onNoticePositiveButtonClicked.
	 */
	private void onActionRemove() {
		Resources resources = getResources();
		NoticeDialog dialog = new NoticeDialog();

		String message = resources.getString(R.string.unlink_source_notice, serviceName_);

		dialog.setTitle(resources.getString(R.string.unlink_source_title, serviceName_));
		dialog.setTitleIcon(R.drawable.phone_dialog_icon_information);
		dialog.setMessage(message);
		dialog.setDialogToken(DIALOG_TOKEN_DELETION);
		dialog.setActionHandler(this);
		dialog.setPositiveButtonText(R.string.unlink_source_button_ok);
		dialog.setNegativeButtonText(R.string.unlink_source_button_cancel);

		dialog.show(getFragmentManager(), DIALOG_FRAGMENT_UNLINK_CONFIRMATION_TAG);
	}

	/**
	 * Both outcomes re-query so the view shows the stored state; an error also shows a short
	 * toast.
	 */
	private void onShareTaskProgress(int resultCode, Bundle resultData) {

		Resources resources = getResources();

		switch (resultCode) {
			case SyncContract.STATUS_FINISHED:
				// Update our content view
				scheduleQueryService();
				break;

			case SyncContract.STATUS_ERROR:

				// Update our content view
				scheduleQueryService();

				Toast toast = Toast.makeText(getActivity(), resources.getString(R.string.error_while_processing_request),
						Toast.LENGTH_SHORT);
				toast.show();
				break;
		}
	}

	/**
	 * On success the sync runs next, and its completion re-queries and dismisses the progress
	 * dialog; on error the query alone does that.
	 */
	private void onLinkTaskProgress(int resultCode, Bundle resultData) {

		Resources resources = getResources();

		switch (resultCode) {
			case SyncContract.STATUS_FINISHED:
				// Trigger the sync of connections once the link is done
				scheduleSyncConnections();
				break;

			case SyncContract.STATUS_ERROR:

				// Update our content view
				scheduleQueryService();

				Toast toast = Toast.makeText(getActivity(), resources.getString(R.string.error_while_processing_request),
						Toast.LENGTH_SHORT);
				toast.show();
				break;
		}
	}

	/**
	 * Clearing connectionId_ on success makes the next query filter on the service id alone.
	 */
	private void onUnlinkTaskProgress(int resultCode, Bundle resultData) {

		Resources resources = getResources();

		switch (resultCode) {
			case SyncContract.STATUS_FINISHED:
				// On unlink success, reset the connection id to null
				connectionId_ = null;
	
				scheduleSyncConnections();
				break;

			case SyncContract.STATUS_ERROR:

				// Update our content view
				scheduleQueryService();

				Toast toast = Toast.makeText(getActivity(), resources.getString(R.string.error_while_processing_request),
						Toast.LENGTH_SHORT);
				toast.show();
				break;
		}
	}

	/**
	 * Skips when a sync is running; otherwise reuses a task that has not started yet, or creates a
	 * new one when none exists or the last has finished.
	 */
	private void scheduleSyncConnections() {

		if (isSyncConnectionsRunning()) {
			return;
		}

		if (syncConnections_ == null || syncConnections_.getStatus() == AsyncTask.Status.FINISHED) {
			syncConnections_ = new SyncConnections(getActivity(), TASK_SYNC_CONNECTIONS_TOKEN, this);
		}

		syncConnections_.execute();
	}

	private void cancelSyncConnections() {

		// Cancel any potential existing task
		if (syncConnections_ != null && syncConnections_.getStatus() == AsyncTask.Status.RUNNING) {
			// The reference is dropped only for a running task; a pending one is kept and can
			// still be executed by scheduleSyncConnections.
			syncConnections_.cancel(true);
			syncConnections_ = null;
		}
	}

	private boolean isSyncConnectionsRunning() {
		return syncConnections_ != null && syncConnections_.getStatus() == AsyncTask.Status.RUNNING;
	}

	/**
	 * Errors fall through to the finished case, so the stored content is re-queried either way.
	 */
	private void onConnectionsSyncProgress(int resultCode, Bundle resultData) {
		switch (resultCode) {
			case SyncContract.STATUS_ERROR:
				// Content is already there, refresh it as on success

			case SyncContract.STATUS_FINISHED:
				scheduleQueryService();
				break;
		}
	}

	private void scheduleQueryService() {
		StringBuilder selection = new StringBuilder();
		// sqlEscapeString quotes each value and doubles inner quotes, e.g. ab'c becomes 'ab''c';
		// String.valueOf turns a null serviceId_ into the text null. With connection id 42 the
		// selection reads service_id = '...' AND connection_id = '42'.
		selection.append("service_id").append(" = ").append(DatabaseUtils.sqlEscapeString(String.valueOf(serviceId_)));
		if (connectionId_ != null) {
			selection.append(" AND ").append("connection_id").append(" = ")
					.append(DatabaseUtils.sqlEscapeString(connectionId_));
		}

		// The fixed token lets cancelQueryService cancel this query and lets onQueryComplete route
		// its cursor.
		asyncQueryHandler_.startQuery(QUERY_SERVICE_TOKEN, 0, ProviderContract.Service.STATE_CONTENT_URI, null,
				selection.toString(), null, null);
	}

	private void cancelQueryService() {
		asyncQueryHandler_.cancelOperation(QUERY_SERVICE_TOKEN);
	}

	/**
	 * Renders only the first row; a null or empty cursor leaves the views as they were, but the
	 * progress dialog is dismissed in every case.
	 */
	private void onServiceQueryComplete(Cursor data) {
		if (data != null) {
			// We have found a match, we must render the view
			if (data.getCount() != 0) {
				// Prepare columns index
				data.moveToFirst();

				int indexServiceDescription = data.getColumnIndexOrThrow("service_description");
				int indexServiceKinds = data.getColumnIndexOrThrow("service_kinds");
				int indexServiceLink = data.getColumnIndexOrThrow("service_link");
				int indexAccountHandle = data.getColumnIndexOrThrow("connection_handle");
				int indexLastUpdate = data.getColumnIndexOrThrow("connection_updated");
				int indexIsRemoveable = data.getColumnIndexOrThrow("connection_removable");
				int indexConnectionId = data.getColumnIndexOrThrow("connection_id");

				// Extract relevant information
				serviceLink_ = data.getString(indexServiceLink);
				// Adopting the row's connection id makes later queries and an unlink target this
				// connection.
				connectionId_ = data.getString(indexConnectionId);
				String accountHandle = data.getString(indexAccountHandle);

				if (accountHandle == null || accountHandle.length() == 0) {
					// We use default resource value in this case
					accountHandle = getResources().getString(R.string.no_account);
				}

				// Update text views
				sourceDescription_.setText(data.getString(indexServiceDescription));
				accountHandle_.setText(accountHandle);

				// Any non-zero value counts as removable.
				boolean removeable = data.getShort(indexIsRemoveable) == 0 ? false : true;

				CoreActivity activity = (CoreActivity) getActivity();
				// With a connection, Remove is added only if removable and Add is withdrawn;
				// without one, Add is added and Remove withdrawn.
				if (connectionId_ != null) {
					if (removeable) {
						activity.getTheActionBar().addAction(actionRemove_);
					}
					activity.getTheActionBar().removeAction(actionAdd_);
				} else {
					activity.getTheActionBar().addAction(actionAdd_);
					activity.getTheActionBar().removeAction(actionRemove_);
				}

				// Breakdown kinds accepted
				String tokenKinds[] = data.getString(indexServiceKinds).split(",");
				// Each comma-separated token is matched by its first letter, e.g. i,m shows the
				// image and music views; an empty token maps to a space and, like an unknown
				// letter, is ignored.
				for (String tokenKind : tokenKinds) {

					int kindIndex = -1;
					switch (tokenKind.length() > 0 ? tokenKind.charAt(0) : ' ') {
						case 'i':
							kindIndex = KIND_IMAGE;
							break;
						case 'v':
							kindIndex = KIND_VIDEO;
							break;
						case 'm':
							kindIndex = KIND_MUSIC;
							break;
						case 'd':
							kindIndex = KIND_DOCUMENT;
							break;
						case 'l':
							kindIndex = KIND_LINK;
							break;
					}

					if (kindIndex >= 0) {
						kinds_[kindIndex].setVisibility(View.VISIBLE);
					}
				}

				// Do our best to get a nice date string format
				String rawLastUpdate = data.getString(indexLastUpdate);

				Calendar updatedTime = null;
				// A value that fails to parse leaves updatedTime null, so neither label branch
				// sets the last-update view.
				if (rawLastUpdate != null && rawLastUpdate.length() > 0) {

					try {
						// Compute a pseudo DateTime object
						updatedTime = (Calendar) GregorianCalendar.getInstance().clone();
						// The parsed instant is read in the device's default zone, so all later
						// day and hour comparisons use local time.
						updatedTime.setTime(dateFormat_.parse(rawLastUpdate));
					} catch (ParseException pe) {
						updatedTime = null;
					}
				}

				String lastUpdate = null;
				if (updatedTime != null) {

					// Retrieve current date
					Calendar nowTime = (Calendar) GregorianCalendar.getInstance().clone();
					int labelCurrentYear = nowTime.get(Calendar.YEAR);
					int labelCurrentMonth = nowTime.get(Calendar.MONTH);
					int labelCurrentDayOfMonth = nowTime.get(Calendar.DAY_OF_MONTH);

					// Retrieve yesterday date
					Calendar yesterdayTime = (Calendar) GregorianCalendar.getInstance().clone();
					// Subtracting a day handles month and year boundaries, so the first of a month
					// compares against the last day of the previous month.
					yesterdayTime.add(Calendar.DATE, -1);
					int labelYesterdayYear = yesterdayTime.get(Calendar.YEAR);
					int labelYesterdayMonth = yesterdayTime.get(Calendar.MONTH);
					int labelYesterdayDayOfMonth = yesterdayTime.get(Calendar.DAY_OF_MONTH);

					// Retrieve update date
					int labelUpdatedYear = updatedTime.get(Calendar.YEAR);
					int labelUpdatedMonth = updatedTime.get(Calendar.MONTH);
					int labelUpdatedDayOfMonth = updatedTime.get(Calendar.DAY_OF_MONTH);

					// Check time format preference
					boolean is24hFormat = DateFormat.is24HourFormat(getActivity());

					// Same calendar day: the age comes from seconds since midnight, e.g. now
					// 14:30:00 and updated 12:10:00 give 52200 - 43800 = 8400 seconds, which is at
					// least HOUR, so 8400/3600 = 2 hours.
					if (labelCurrentYear == labelUpdatedYear && labelCurrentMonth == labelUpdatedMonth
							&& labelCurrentDayOfMonth == labelUpdatedDayOfMonth) {

						int labelCurrentHourOfDay = nowTime.get(Calendar.HOUR_OF_DAY);
						int labelCurrentMinute = nowTime.get(Calendar.MINUTE);
						int labelCurrentSecond = nowTime.get(Calendar.SECOND);

						int labelUpdatedHourOfDay = updatedTime.get(Calendar.HOUR_OF_DAY);
						int labelUpdatedMinute = updatedTime.get(Calendar.MINUTE);
						int labelUpdatedSecond = updatedTime.get(Calendar.SECOND);

						// Compute some time stamp to quickly compare our dates
						int currentTimeStamp = labelCurrentHourOfDay * HOUR + labelCurrentMinute * MINUTE
								+ labelCurrentSecond;
						int updatedTimeStamp = labelUpdatedHourOfDay * HOUR + labelUpdatedMinute * MINUTE
								+ labelUpdatedSecond;

						int delta = currentTimeStamp - updatedTimeStamp;
						// Below 60 seconds the seconds are shown, below 3600 whole minutes (150
						// seconds become 2), otherwise whole hours; the count also selects the
						// plural form.
						if (delta < MINUTE) {
							lastUpdate = getResources().getQuantityString(R.plurals.number_of_seconds, delta, delta);
						} else if (delta < HOUR) {
							delta = delta / MINUTE;
							lastUpdate = getResources().getQuantityString(R.plurals.number_of_minutes, delta, delta);
						} else {
							delta = delta / HOUR;
							lastUpdate = getResources().getQuantityString(R.plurals.number_of_hours, delta, delta);
						}
					} else if (labelYesterdayYear == labelUpdatedYear
							&& labelYesterdayMonth == labelUpdatedMonth
							&& labelYesterdayDayOfMonth == labelUpdatedDayOfMonth) {

						// In 12-hour mode, HOUR runs 0..11 and hour 0 prints as 12. Minutes are
						// zero-padded, so 21:05 becomes "9:05 pm" and, in 24-hour mode, "21:05".
						StringBuilder timeLabel = new StringBuilder();
						if (!is24hFormat) {

							// Process hour
							int hour = updatedTime.get(Calendar.HOUR);
							timeLabel.append(hour == 0 ? 12 : hour);

							// Process minute
							timeLabel.append(":");
							int minute = updatedTime.get(Calendar.MINUTE);
							timeLabel.append(minute < 10 ? "0" : "").append(minute);

							// Process ante meridiem
							int amOrPm = updatedTime.get(Calendar.AM_PM);
							if (amOrPm == Calendar.AM) {
								timeLabel.append(" am");
							} else {
								timeLabel.append(" pm");
							}
						} else {

							// Process hour
							int hour = updatedTime.get(Calendar.HOUR_OF_DAY);
							// In 24-hour mode hour 0 prints as 00 and other hours are not padded,
							// so 9:05 stays 9:05.
							timeLabel.append(hour == 0 ? "0" : "").append(hour);

							// Process minute
							timeLabel.append(":");
							int minute = updatedTime.get(Calendar.MINUTE);
							timeLabel.append(minute < 10 ? "0" : "").append(minute);

						}

						lastUpdate = getResources().getString(R.string.yesterday_at, timeLabel.toString());
					} else if (labelCurrentYear == labelUpdatedYear) {
						// Calendar.getDisplayName needs API level 9, so older devices fall back to
						// the long date format; newer ones show the month name and day, e.g. March
						// 5.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
							lastUpdate = android.text.format.DateFormat.getLongDateFormat(getActivity()).format(
									updatedTime.getTime());
						} else {
							lastUpdate = new StringBuilder()
									.append(updatedTime.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()))
									.append(" ").append(updatedTime.get(Calendar.DAY_OF_MONTH)).toString();
						}
					} else {
						// Dates from another year use the locale's long date format.
						lastUpdate = android.text.format.DateFormat.getLongDateFormat(getActivity()).format(
								updatedTime.getTime());
					}
				} else if (rawLastUpdate == null || rawLastUpdate.length() == 0) {
					// Case where the service if not yet enabled on the server
					// side
					if (connectionId_ == null) {
						// No connection is shown as disabled; a connection with no update time yet
						// is shown as updating.
						lastUpdate_.setText(getResources().getString(R.string.disabled));
					} else {
						lastUpdate_.setText(getResources().getString(R.string.updating));
					}
				}

				// Update date we may have computed
				if (lastUpdate != null) {
					// Every computed label gets the same Updated prefix; the disabled and updating
					// texts are set directly without it.
					lastUpdate = new StringBuilder("Updated ").append(lastUpdate).toString();
					lastUpdate_.setText(lastUpdate);
				}

			} else {

				// Special case where the service is no longer available
				Logger.warn("SourceFragment", "Service '" + serviceName_ + "' has been disabled on our backend");
			}

			// Close our cursor
			data.close();
		}

		// Stop the progress dialog
		hideProgress();
	}

	/**
	 * Does nothing if a dialog is already tracked, so an existing dialog keeps its first message.
	 */
	private void showProgress(int title) {
		if (progressDialog_ == null) {
			progressDialog_ = new ProgressDialog();
			progressDialog_.setMessage(title);
			progressDialog_.show(getFragmentManager(), DIALOG_FRAGMENT_PROGRESS_TAG);
		}
	}

	/**
	 * Does nothing when no dialog is tracked, which lets every query completion call it.
	 */
	private void hideProgress() {
		if (progressDialog_ != null) {
			progressDialog_.dismiss();
			progressDialog_ = null;
		}
	}

	/**
	 * The dialog token is not checked, since onActionRemove opens the only notice dialog here; the
	 * task's result arrives in onUnlinkTaskProgress.
	 */
	@Override
	public void onNoticePositiveButtonClicked(int dialogToken, Bundle data) {

		// Show the progress because unlinking may take a long time
		showProgress(R.string.unlinking_source);

		TaskConnection connection = new TaskConnection(getActivity().getApplicationContext(),
				asyncConnectionTaskResultReceiver_);
		// Unlinks the connection currently shown, as set by the last query row.
		connection.unlink(connectionId_);

		// Request the async to start performing the unlinking
		SyncService.getInstance().pushTask(getActivity().getApplicationContext(),
				TASK_TOKEN_UNLINK_CONNECTION, connection);
	}

	@Override
	public void onNoticeNegativeButtonClicked(int dialogToken, Bundle data) {
		// Ignored
	}
}
