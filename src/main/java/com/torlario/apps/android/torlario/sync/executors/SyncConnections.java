/*
 * Refreshes the local service and connection tables from the server, services first and then
 * connections; if the services step fails, connections are not fetched. Each step fetches the
 * remote list, walks the local rows to queue a delete for every id missing remotely, and queues an
 * insert for each usable remote item. All queued operations are then applied in one applyBatch
 * call. Any failure or cancellation makes doInBackground send STATUS_ERROR and return false.
 */
package com.torlario.apps.android.torlario.sync.executors;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.torlario.apps.android.torlario.api.Connection;
import com.torlario.apps.android.torlario.api.Service;
import com.torlario.apps.android.torlario.api.executor.Connections;
import com.torlario.apps.android.torlario.api.executor.Services;
import com.torlario.apps.android.torlario.provider.ProviderContract;
import com.torlario.apps.android.torlario.sync.SyncExecutor;
import com.torlario.apps.android.torlario.sync.SyncReceiver;
import com.torlario.apps.android.torlario.utils.Logger;

import java.util.ArrayList;

public class SyncConnections extends SyncExecutor {
	@SuppressWarnings("unused")
	private static final String TAG = SyncConnections.class.getSimpleName();
	
	public SyncConnections(Context context, int token, SyncReceiver.AsyncResultReceiver receiver) {
		super(context, token, receiver);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		if (!updateServices()) {
			notify(SyncContract.STATUS_ERROR, Bundle.EMPTY);
			return false;
		}

		if (!updateConnections()) {
			notify(SyncContract.STATUS_ERROR, Bundle.EMPTY);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Returns false when the request fails, the service_id column is missing, the task is
	 * cancelled or the batch throws; otherwise it returns true, including when no operations were
	 * queued.
	 */
	private boolean updateServices() {
		Services servicesRequest = new Services(getContext());
		if (!servicesRequest.execute()) {
			Logger.error(TAG, "Unable to retrieve available services");
			return false;
		}

		ContentResolver resolver = getContentResolver();
		ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

		ArrayList<Service> availableServices = servicesRequest.getServices();
		
		Cursor localServiceCursor = resolver.query(ProviderContract.Service.CONTENT_URI, null, null, null, null);
		if (localServiceCursor != null) {
			int columnIdIndex = localServiceCursor.getColumnIndex("service_id");
			if (columnIdIndex == -1) {
				Logger.error(TAG, "Unable to retrieve service id column index");
				localServiceCursor.close();
				return false;
			}

			// Each local id is checked against every remote service, so the work grows with the
			// number of local rows times the number of remote services.
			if (localServiceCursor.moveToFirst()) {
				do {
					String availableServiceId = localServiceCursor.getString(columnIdIndex);
					
					boolean remove = true;
					for(Service availableService : availableServices) {
						String id = availableService.getId();
						if (id.equals(availableServiceId)) {
							remove = false;
							break;
						}
					}

					// Deletes are queued before any insert, so within the batch stale rows are
					// removed first and then every remote service is inserted.
					if (remove) {
						batch.add(ContentProviderOperation.newDelete(ProviderContract.Service.CONTENT_URI).withSelection("service_id = " + DatabaseUtils.sqlEscapeString(String.valueOf(availableServiceId)), null).build());
					}

					if (isCancelled()) {
						localServiceCursor.close();
						Logger.info(TAG, "task has been cancelled");
						return false;
					}
				} while (localServiceCursor.moveToNext());
			}

			localServiceCursor.close();
		}

		// Every remote service gets an insert, including services already present locally.
		for(Service service : availableServices) {
			if (isCancelled()) {
				Logger.info(TAG, "task has been cancelled");
				return false;
			}

			// Kinds are stored as one comma-joined string, so kinds tv and radio become
			// "tv,radio".
			batch.add(ContentProviderOperation.newInsert(ProviderContract.Service.CONTENT_URI)
				.withValue("service_id", service.getId())
				.withValue("service_name", service.getName())
				.withValue("service_description", service.getDescription())
				.withValue("service_link", service.getLink())
				.withValue("service_kinds", TextUtils.join(",", service.getKind().getKinds()))
				.build());
		}

		if (batch.size() > 0) {
			try {
				resolver.applyBatch("com.torlario.apps.android", batch);
			} catch (RemoteException e) {
				Logger.error(TAG, "Unable to apply batch. Error: " + e.getMessage());
				return false;
			} catch (OperationApplicationException e) {
				Logger.error(TAG, "Unable to apply batch. Error: " + e.getMessage());
				return false;
			}
		}
		
		return true;
	}
	
	private boolean updateConnections() {
		Connections connectionsRequest = new Connections(getContext());
		if (!connectionsRequest.execute()) {
			Logger.error(TAG, "Unable to retrieve connections");
			return false;
		}
		
		ContentResolver resolver = getContentResolver();
		getContext().getResources();
		
		Cursor localConnectionCursor = resolver.query(ProviderContract.Connection.CONTENT_URI, null, null, null, null);
		ArrayList<Connection> availableConnections = connectionsRequest.getConnections();
		
		ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
		
		if (localConnectionCursor != null) {
			int columnIdIndex = localConnectionCursor.getColumnIndex("connection_id");
			if (columnIdIndex == -1) {
				Logger.error(TAG, "Unable to retrieve connection id column index");
				localConnectionCursor.close();
				return false;
			}

			if (localConnectionCursor.moveToFirst()) {
				do {
					String availableConnectionId = localConnectionCursor.getString(columnIdIndex);
					
					boolean remove = true;
					for(Connection availableConnection : availableConnections) {
						String id = availableConnection.getId();
						// A remote connection with a null id never matches, so a local row is kept
						// only if some remote connection has exactly its id.
						if (id != null && id.equals(availableConnectionId)) {
							remove = false;
							break;
						}
					}

					if (remove) {
						batch.add(ContentProviderOperation.newDelete(ProviderContract.Connection.CONTENT_URI).withSelection("connection_id = " + DatabaseUtils.sqlEscapeString(String.valueOf(availableConnectionId)), null).build());
					}

					if (isCancelled()) {
						localConnectionCursor.close();
						Logger.info(TAG, "task has been cancelled");
						return false;
					}
				} while (localConnectionCursor.moveToNext());
			}

			localConnectionCursor.close();
		}
		
		for(Connection connection : availableConnections) {
			Service service = connection.getService();
			
			// connections lacking required fields are skipped
			if (service != null && service.getId() != null && connection.getName() != null && connection.getHandle() != null && connection.getId() != null) {
				// connection_service_id holds the same service id that updateServices writes as
				// service_id.
				batch.add(ContentProviderOperation.newInsert(ProviderContract.Connection.CONTENT_URI)
					.withValue("connection_id", connection.getId())
					.withValue("connection_service_id", service.getId())
					.withValue("connection_name", connection.getName())
					.withValue("connection_handle", connection.getHandle())
					.withValue("connection_created", connection.getCreationDate())
					.withValue("connection_updated", connection.getUpdateDate())
					.withValue("connection_error", connection.getError())
					.withValue("connection_shared", connection.isShared())
					.withValue("connection_removable", connection.isRemovable())
					.build());
			}
			
			// Cancellation is checked after each connection, and returning here drops the queued
			// batch, so nothing is applied.
			if (isCancelled()) {
				Logger.info(TAG, "task has been cancelled");
				return false;
			}
		}
		
		// Batch exceptions make this step fail, whereas SyncCollections only logs them.
		if (batch.size() > 0) {
			try {
				resolver.applyBatch("com.torlario.apps.android", batch);
			} catch (RemoteException e) {
				Logger.error(TAG, "Unable to apply batch. Error: " + e.getMessage());
				return false;
			} catch (OperationApplicationException e) {
				Logger.error(TAG, "Unable to apply batch. Error: " + e.getMessage());
				return false;
			}
		}
		
		return true;
	}
}
