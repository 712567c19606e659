/*
 * Mirrors the contents of one stack from the remote API into the local content provider. sync
 * stores the connection and stack ids and starts execute. doInBackground then builds the stack's
 * content endpoint and fetches page after page through fetchItems, following each pagination next
 * URL until none is left, the task is cancelled or a fetch fails. Each page's items go to
 * processInStackItems, which records stack membership and calls processItem for each item.
 * processItem writes the item's connection, service, path relations, collections, content row and
 * hidden state, and recurses into nested stacks; cancellation is checked between pages and between
 * items.
 */
package com.torlario.apps.android.torlario.sync.executors;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.torlario.apps.android.torlario.api.ApiContract;
import com.torlario.apps.android.torlario.api.Author;
import com.torlario.apps.android.torlario.api.Collection;
import com.torlario.apps.android.torlario.api.Connection;
import com.torlario.apps.android.torlario.api.Geolocation;
import com.torlario.apps.android.torlario.api.Images;
import com.torlario.apps.android.torlario.api.Item;
import com.torlario.apps.android.torlario.api.ItemsRequestArgument;
import com.torlario.apps.android.torlario.api.Service;
import com.torlario.apps.android.torlario.api.executor.AllItems;
import com.torlario.apps.android.torlario.provider.ProviderContract;
import com.torlario.apps.android.torlario.sync.SyncExecutor;
import com.torlario.apps.android.torlario.sync.SyncReceiver;
import com.torlario.apps.android.torlario.utils.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class SyncStack extends SyncExecutor {
	private static final String TAG = SyncStack.class.getSimpleName();
	private String connectionId_ = null;
	private String stackId_ = null;
	/**
	 * Set by fetchItems when a page request fails and never cleared in this class, so one failed
	 * page makes doInBackground return false.
	 */
	private boolean fetchFailed_ = false;
	
	public SyncStack(Context context, int syncRequestId, SyncReceiver.AsyncResultReceiver receiver) {
		super(context, syncRequestId, receiver);
	}

	/**
	 * Entry point: doInBackground reads connectionId_ and stackId_, so both are stored before
	 * execute is called.
	 */
	public void sync(String connectionId, String stackId) {
		connectionId_ = connectionId;
		stackId_ = stackId;
		execute();
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		String next = null;
		String encodedStackId = null;
		
		try {
			// Encodes the id for use inside the URL path, e.g. "a b/c" becomes "a+b%2Fc"; if the
			// charset were unsupported, the raw id is used instead.
			encodedStackId = URLEncoder.encode(stackId_, "utf-8");
		} catch (UnsupportedEncodingException e) {
			encodedStackId = stackId_;
		}

		String stackContentUrlApiEndpoint = ApiContract.getApiEndpoint(getContext(), "__HOST__/items/__ITEM_ID__/content"); 
		// The item placeholder is filled with the encoded stack id so the request addresses this
		// stack's content.
		stackContentUrlApiEndpoint = stackContentUrlApiEndpoint.replace("__ITEM_ID__", encodedStackId);
		
		ItemsRequestArgument requestArguments = new ItemsRequestArgument(getContext());
		requestArguments.setUrlRequest(stackContentUrlApiEndpoint);

		do {
			// The first pass uses the content endpoint set above; each later pass signals a new
			// page, clears the previous arguments and requests the next URL exactly as the API
			// returned it.
			if (next != null) {
				notify(SyncContract.STATUS_NEW_PAGE_RECEIVED, Bundle.EMPTY);
				requestArguments.reset();
				requestArguments.setUrlRequest(next);
			}
			
			// fetchItems returns null when cancelled, on failure or when no further page exists,
			// and any of these ends the loop.
			next = fetchItems(requestArguments); 
		} while (!isCancelled() && next != null);
		
		// A failed page ends the loop through a null next, and false is then returned.
		return !fetchFailed_;
	}

	/**
	 * Runs one request and, on success, stores the page's items before reading the next-page URL,
	 * so the last page is written too.
	 */
	private String fetchItems(ItemsRequestArgument requestArguments) {
		String next = null;
		
		final AllItems itemsExecutor = new AllItems(getContext());
		itemsExecutor.setRequestArguments(requestArguments);
		
		if (isCancelled()) {
			Logger.info(TAG, "task has been cancelled");
		} else {
			Logger.notify(TAG, "fetching new items...");
			
			// A failed request leaves next null and marks the whole run as failed.
			if (!itemsExecutor.execute()) {
				Logger.error(TAG, "Unable to retrieve all items for stack=" + stackId_);
				fetchFailed_ = true;
			} else {
				final ContentResolver cr = getContentResolver();
				final ArrayList<Item> items = itemsExecutor.getItems();
				
				if (items != null) {
					Logger.notify(TAG, "items=" + items.size());
					// Items of a top-level page are recorded as members of the stack being synced.
					processInStackItems(cr, connectionId_, stackId_, items);
				}

				if (itemsExecutor.hasPagination()) {
					next = itemsExecutor.getPagination().getNext();
				}
			}
		}

		return next;
	}

	/**
	 * Writes one item and everything tied to it, storing inStack in content_in_stack. Items
	 * without a service or connection are skipped before any write, which is what lets
	 * syncItemConnection use both without checks.
	 */
	private void processItem(ContentResolver cr, Item item, boolean inStack) {
		if (isCancelled()) {
			Logger.notify(TAG, "processItem: task has been cancelled");
			return;
		} else if (item.getService() == null || item.getConnection() == null) {
			// Items without a service or a connection are skipped
			return;
		}
		
		// Connection and service rows are written before the content row that refers to them.
		syncItemConnection(cr, item);
		
		final ContentValues ci = new ContentValues();
		ci.put("content_id", item.getId());
		ci.put("content_ref", item.getRef());
		ci.put("content_service_id", item.getServiceId());
		ci.put("content_connection_id", item.getConnectionId());
		ci.put("content_url", item.getUrl());
		ci.put("content_name", item.getName());
		ci.put("content_verb", item.getVerb());
		ci.put("content_total", item.getTotal());
		ci.put("content_description", item.getDescription());
		ci.put("content_date", item.getDate());
		
		// Update author
		final Author author = item.getAuthor();
		if (author != null) {
			ci.put("content_author_name", author.getName());
			ci.put("content_author_url", author.getUrl());
			ci.put("content_author_following", author.isFollowing());
			ci.put("content_author_picture", author.getPicture());
			ci.put("content_author_message", author.getMessage());
		}
		
		// Update geolocation
		final Geolocation geo = item.getGeolocation();
		if (geo != null) {
			ci.put("content_geo_lat", geo.getLatitude());
			ci.put("content_geo_long", geo.getLongitude());
		} else {
			// A missing geolocation is stored as 0,0 rather than left out.
			ci.put("content_geo_lat", 0d);
			ci.put("content_geo_long", 0d);
		}
		
		// Update images
		final Images images = item.getImages();
		if (images != null) {
			ci.put("content_image_thumbnail", images.getThumbnail());
			ci.put("content_image_preview", images.getPreview());
			ci.put("content_image_original", images.getOriginal());
		} else {
			ci.put("content_image_thumbnail", "");
			ci.put("content_image_preview", "");
			ci.put("content_image_original", "");
		}
		
		// Update misc
		ci.put("content_permalink", item.getPermalink());
		ci.put("content_shared", item.isShared());
		ci.put("content_kind", item.getKind().getKinds().get(0));
		
		// Kinds are joined with commas, e.g. [photo, stack] gives "photo,stack", while
		// content_kind holds only the first kind.
		if (item.getKinds() != null) {
			final ArrayList<String> kinds = item.getKinds().getKinds();
			final StringBuilder kindsStr = new StringBuilder();
			for (int k = 0; k < kinds.size(); ++k) {
				if (k>0) {
					kindsStr.append(",");
				}
				kindsStr.append(kinds.get(k));
			}
			
			ci.put("content_kinds", kindsStr.toString());
		}
		
		ci.put("content_source", item.getSource());
		ci.put("content_in_stack", inStack);
		
		// A nested stack recurses through processInStackItems, so its children, and their own
		// nested stacks, are written before this item's row.
		if (item.getKind().getKinds().get(0).equals("stack")) {
			final ArrayList<Item> inStackItems = item.getInStackItems();
			if (inStackItems != null) {
				processInStackItems(cr, item.getConnectionId(), item.getId(), inStackItems);
			}
		}
		
		Uri contentRelationUri = ProviderContract.ContentRelation.buildBaseContentUri(item.getConnectionId());
		ArrayList<String> paths = item.getPaths();
		if (paths != null && paths.size() > 0) {
			int i = 0;
			ContentValues[] cvPath = new ContentValues[paths.size()];
			
			for (String path : paths) {
				// The last path segment is taken as the parent id: "a/b/c" gives parent "c", while
				// a single-segment path such as "root" gives an empty parent, marking a root.
				// split drops trailing empty segments, so "a/" also counts as a root.
				String[] pathToken = path.split("/");
				cvPath[i] = new ContentValues();
				
				if (pathToken.length <= 1) {
					// Virtual root object
					cvPath[i].put("content_relation_parent_content_id", "");
					cvPath[i].put("content_relation_content_id", item.getId());
				} else {
					cvPath[i].put("content_relation_parent_content_id", pathToken[pathToken.length-1]);
					cvPath[i].put("content_relation_content_id", item.getId());
				}
				
				i++;
			}
			
			cr.bulkInsert(contentRelationUri, cvPath);
		}
		
		// Delete all existing content/collection relation
		final Uri collectionCollectionUri = ProviderContract.Content.buildCollectionUri(item.getConnectionId(), item.getId());
		// Clearing the item's collection links first makes the insert below replace the whole set,
		// so collections the item no longer belongs to stay unlinked.
		cr.delete(collectionCollectionUri,
				"content_related_collection_connection_id = ? AND " +
				"content_related_collection_content_id = ?",
				new String[] { item.getConnectionId(), item.getId() });
		
		// Insert all content/collection relation
		final ArrayList<Collection> colls = item.getCollectionsEntities();
		if (colls != null && colls.size() > 0) {
			int i = 0;
			final ContentValues[] cvColl = new ContentValues[colls.size()];
			final ContentValues[] cvCollColl = new ContentValues[colls.size()];
			
			for (Collection coll : colls) {
				cvColl[i] = new ContentValues();
				cvColl[i].put("content_related_collection_connection_id", item.getConnectionId());
				cvColl[i].put("content_related_collection_content_id", item.getId());
				cvColl[i].put("content_related_collection_collection_id", coll.getId());
				
				cvCollColl[i] = new ContentValues();
				cvCollColl[i].put("collection_id", coll.getId());
				cvCollColl[i].put("collection_name", coll.getName());
				cvCollColl[i].put("collection_description", coll.getDescription());
				cvCollColl[i].put("collection_creation_date", coll.getCreationDate());
				cvCollColl[i].put("collection_update_date", coll.getUpdateDate());
				cvCollColl[i].put("collection_total", coll.getTotal());
				cvCollColl[i].put("collection_cover_image", coll.getCoverImage());
				cvCollColl[i].put("collection_shared", coll.isShared());
				cvCollColl[i].put("collection_followers_count", coll.getFollowersCount());
				i++;
			}

			// Link rows and collection rows are written as two separate batches, one per URI, both
			// indexed in the same order as colls.
			cr.bulkInsert(collectionCollectionUri, cvColl);
			cr.bulkInsert(ProviderContract.Collection.CONTENT_URI, cvCollColl);
		}
		
		// Insert or update the content
		final ContentValues[] cv = new ContentValues[1];
		cv[0] = ci;
		// The content row is written only after its relations and collections.
		cr.bulkInsert(ProviderContract.Content.buildBaseContentUri(item.getConnectionId()), cv);
		
		// Check if item is hidden
		if (item.isHidden()) {
			cv[0] = new ContentValues();
			cv[0].put("content_hidden_content_ref", item.getRef());
			cr.bulkInsert(ProviderContract.ContentHidden.CONTENT_URI, cv);
		} else {
			// Make sure it's not inside the hidden table
			cv[0] = new ContentValues();
			cv[0].put("content_hidden_content_ref", item.getRef());
			cr.delete(ProviderContract.ContentHidden.CONTENT_URI,
					"content_hidden_content_ref = ?",
					new String[] { item.getRef() });
		}
	}
	

	/**
	 * Records each item as a member of stackId under connectionId and writes the item itself. Each
	 * child is processed before the membership rows, which go in one batch at the end. If the task
	 * is cancelled partway through, the method returns before that batch, so no membership rows
	 * are written for the list.
	 */
	private void processInStackItems(ContentResolver cr, String connectionId, String stackId, ArrayList<Item> items) {
		final Uri stackItemContentUri = ProviderContract.Content.buildStackUri(connectionId, stackId);
		final ContentValues[] ciStack = new ContentValues[items.size()];		
		int i = 0;

		for (Item inStackItem : items) {
			ciStack[i] = new ContentValues();
			ciStack[i].put("content_in_stack_connection_id", connectionId);
			ciStack[i].put("content_in_stack_stack_id", stackId);
			ciStack[i].put("content_in_stack_content_id", inStackItem.getId());
			processItem(cr, inStackItem, true);
			
			if (isCancelled()) {
				Logger.notify(TAG, "processInStackItems: task has been cancelled");
				return;
			}
			
			i++;
		}
		cr.bulkInsert(stackItemContentUri, ciStack);
	}	

	/**
	 * Writes the item's connection and then its service, each as a one-row batch; service_kinds
	 * holds the service's kinds joined with commas.
	 */
	private void syncItemConnection(ContentResolver cr, Item item) {
		final Connection connection = item.getConnection();
		final ContentValues cic = new ContentValues();
		
		cic.put("connection_id", connection.getId());
		cic.put("connection_service_id", connection.getService().getId());
		cic.put("connection_name", connection.getName());
		cic.put("connection_handle", connection.getHandle());
		cic.put("connection_created", connection.getCreationDate());
		cic.put("connection_updated", connection.getUpdateDate());
		cic.put("connection_error", connection.getError());
		cic.put("connection_shared", connection.isShared());
		cic.put("connection_removable", connection.isRemovable());

		final ContentValues[] cvConnection = {
			cic
		};
		cr.bulkInsert(ProviderContract.Connection.CONTENT_URI, cvConnection);
		
		// Handle the service
		final Service service = item.getService();
		final ContentValues csi = new ContentValues();
		csi.put("service_id", service.getId());
		csi.put("service_name", service.getName());
		csi.put("service_description", service.getDescription());
		csi.put("service_link", service.getLink());
		csi.put("service_kinds", TextUtils.join(",", service.getKind().getKinds()));

		final ContentValues[] cv = {
				csi
		};
		cr.bulkInsert(ProviderContract.Service.CONTENT_URI, cv);
	}
}
