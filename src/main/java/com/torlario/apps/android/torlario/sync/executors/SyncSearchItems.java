/*
 * Runs a background item search against the API and copies the results into the content provider.
 * A caller starts either a fresh search from a query string or a follow-up page from a URL. Both
 * set shared fields and then call execute, which leads to doInBackground. A fresh search first
 * deletes the stored search results, then builds and sends the request. Each returned item is
 * written along with its connection, service, stack members, path relations, collections and
 * hidden state. Listeners are notified after every fifth item, and on finish the next-page URL, if
 * one was found, is passed to the result receiver together with the task token.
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

/**
 * Sync task that either runs a fresh search or fetches a further page of results, reusing one set
 * of fields for both modes.
 */
public class SyncSearchItems extends SyncExecutor
{
  private static final String TAG = SyncSearchItems.class.getSimpleName();
  
  /**
   * Non-null only for a fresh search; doInBackground and searchItems test it to decide whether to
   * clear old results and rebuild the URL.
   */
  private String searchQuery_ = null; // q field value
  /**
   * Request URL, either handed in by nextPage or built from searchQuery_ inside searchItems.
   */
  private String searchUrlRequest_ = null;
  /**
   * Filled from the response pagination only when the response has pagination; onFinished forwards
   * it to the receiver.
   */
  private String nextPageUrl_ = null;
  
  public SyncSearchItems( Context context, int token, SyncReceiver.AsyncResultReceiver resultReceiver )
  {
    super( context, token, resultReceiver );
  }
  
  /**
   * Nulling searchUrlRequest_ leaves searchItems to build the URL from the query.
   */
  public void search( String searchQuery )
  {
    searchQuery_ = searchQuery;
    searchUrlRequest_ = null;
    execute();
  }
  
  /**
   * Nulling the query means stored results are not cleared, so this page's items are added to the
   * earlier ones.
   */
  public void nextPage( String searchNextPageUrl )
  {
    searchQuery_ = null;
    searchUrlRequest_ = searchNextPageUrl;
    execute();
  }
  
  @Override
  protected Boolean doInBackground( Void... params )
  {
    Boolean result = false;
    
    // Only a fresh search wipes the search table; paging keeps the earlier rows.
    if( searchQuery_ != null )
    {
      clearSearchedItems();
    }
    
    // Cancellation is checked again after the delete so a cancelled task sends no network request.
    if( !isCancelled() )
    {
      // Make search request
      result = searchItems();
    }
    
    return( result );
  }
  
  @Override
  protected void onFinished()
  {
    // Starts as the shared empty bundle and is replaced only when there is something to add.
    Bundle extras = Bundle.EMPTY;
    
    // pass next page URL if any
    if( nextPageUrl_ != null )
    {
      extras = new Bundle();
      extras.putString( "com.torlario.apps.android.torlario.extra.ALL_ITEMS.NEXT_PAGE", nextPageUrl_ );
    }
    
    // Swaps the shared Bundle.EMPTY for a bundle owned by this call before the token is put into
    // it.
    if( extras == Bundle.EMPTY )
    {
      extras = new Bundle();
    }
    
    extras.putInt( "com.torlario.apps.android.torlario.extra.TOKEN", getToken() );
    
    // The token lets the receiver match this finish event to the request that started it.
    getResultReceiver().onProgress( SyncContract.STATUS_FINISHED, extras );
  }
  
  private void clearSearchedItems()
  {
    // A null selection deletes every row the provider matches for this URI, so no earlier search
    // result is kept.
    Uri uri = ProviderContract.ContentSearch.CONTENT_URI;
    
    ContentResolver contentResolver = getContentResolver();
    contentResolver.delete( uri, null, null );
  }
  
  /**
   * Returns true when the request succeeds, even with zero items; returns false when the task is
   * cancelled or the request fails.
   */
  private boolean searchItems()
  {
    boolean result = false;
    
    // build the URL or use the next page one
    if( searchQuery_ != null )
    {
      // The __SEARCH__ placeholder in this template is replaced with the encoded query below.
      searchUrlRequest_ = ApiContract.getApiEndpoint( getContext(), "__HOST__/items?q=__SEARCH__" );
      
      // URL encode the search query
      String urlEncodedQuery;
      try
      {
        // Form encoding turns spaces into plus signs and reserved characters into percent escapes,
        // e.g. "a b&c" becomes "a+b%26c", so the query cannot break the URL.
        urlEncodedQuery = URLEncoder.encode( searchQuery_, "utf-8" );
      }
      catch( UnsupportedEncodingException e )
      {
        // fall back to the raw query
        urlEncodedQuery = searchQuery_;
      }
      // String.replace swaps every occurrence of the placeholder.
      searchUrlRequest_ = searchUrlRequest_.replace( "__SEARCH__", urlEncodedQuery );
    }
    
    // Query the server
    ItemsRequestArgument requestArgument = new ItemsRequestArgument( getContext() );
    requestArgument.setUrlRequest( searchUrlRequest_ );
    
    AllItems allItems = new AllItems( getContext() );
    allItems.setRequestArguments( requestArgument );
    
    // Checked before the request so a task cancelled during setup does no network work.
    if( isCancelled() )
    {
      Logger.info( TAG, "task has been cancelled" );
    }
    else
    {
      if( allItems.execute() == false )
      {
        // Failure leaves result false and nextPageUrl_ unchanged.
        Logger.error( TAG, "Unable to retrieve search results - errorType=" + allItems.getErrorType() + " errorMessage=" + allItems.getErrorMessage() );
      }
      else
      {
        ContentResolver contentResolver = getContentResolver();
        
        ArrayList<Item> availableItems = allItems.getItems();
        // An empty or missing list counts as success, but no next-page URL is read in that case.
        if( availableItems == null || availableItems.size() == 0 )
        {
          result = true;
        }
        else
        {
          int itemProcessed = 0;
          // process the received items
          for( Item item : availableItems )
          {
            // Stops mid-list and returns false; items already written stay in the provider.
            if( isCancelled() )
            {
              Logger.info( TAG, "task has been cancelled" );
              return( result );
            }
            
            // Insert item data in database
            processItem( contentResolver, item, false );
            
            // update timeline view
            itemProcessed++;
            // Notifies after every fifth item; with 12 items notices go out after items 5 and 10,
            // and the last 2 are covered only by the finish event.
            if( itemProcessed == 5 )
            {
              itemProcessed = 0;
              notify( SyncContract.STATUS_NEW_ITEMS_ADDED, Bundle.EMPTY );
            }
          }
          
          // Get next page URL if any
          if( allItems.hasPagination() == true )
          {
            // Read only after all items have been processed, so a cancelled run never records a
            // next page.
            nextPageUrl_ = allItems.getPagination().getNext();
          }
          
          result = true;
        }
      }
    }
    
    return( result );
  }
  
  /**
   * Writes one item and all its related rows, calling itself for each stack member with isInStack
   * true. Items lacking a service or a connection are skipped entirely, with no row written.
   */
  private void processItem( ContentResolver contentResolver, Item item, boolean isInStack )
  {
    // check if item has a service and a connection associated
    if( item.getService() != null && item.getConnection() != null )
    {
      // Connection and service rows are written before the item row that refers to them.
      syncItemConnection( contentResolver, item );
      
      // Insert any new found 
      ContentValues searchContentValues = new ContentValues();
      // Links the item to the current search by its ref; stack members reach this line too, so
      // they also appear among the search rows.
      searchContentValues.put( "content_search_content_ref", item.getRef() );
      contentResolver.insert( ProviderContract.ContentSearch.CONTENT_URI, searchContentValues );
      
      // Insert item data in database
      ContentValues contentValues = new ContentValues();
      contentValues.put( "content_id", item.getId() );
      contentValues.put( "content_ref", item.getRef() );
      contentValues.put( "content_service_id", item.getServiceId() );
      contentValues.put( "content_connection_id", item.getConnectionId() );
      contentValues.put( "content_url", item.getUrl() );
      contentValues.put( "content_name", item.getName() );
      contentValues.put( "content_verb", item.getVerb() );
      contentValues.put( "content_total", item.getTotal() );
      contentValues.put( "content_description", item.getDescription() );
      contentValues.put( "content_date", item.getDate() );
      
      Author author = item.getAuthor();
      if( author != null )
      {
        contentValues.put( "content_author_name", author.getName() );
        contentValues.put( "content_author_url", author.getUrl() );
        contentValues.put( "content_author_following", author.isFollowing() );
        contentValues.put( "content_author_picture", author.getPicture() );
        contentValues.put( "content_author_message", author.getMessage() );
      }
      
      // A missing location is stored as 0,0 instead of being left out.
      Geolocation geolocation = item.getGeolocation();
      if( geolocation != null )
      {
        contentValues.put( "content_geo_lat", geolocation.getLatitude() );
        contentValues.put( "content_geo_long", geolocation.getLongitude() );
      }
      else
      {
        // put 0,0
        contentValues.put( "content_geo_lat", 0.0d );
        contentValues.put( "content_geo_long", 0.0d );
      }
      
      Images images = item.getImages();
      if( images != null )
      {
        contentValues.put( "content_image_thumbnail", images.getThumbnail() );
        contentValues.put( "content_image_preview", images.getPreview() );
        contentValues.put( "content_image_original", images.getOriginal() );
      }
      else
      {
        // Missing images are stored as empty strings so the three image columns are always set.
        contentValues.put( "content_image_thumbnail", "" );
        contentValues.put( "content_image_preview", "" );
        contentValues.put( "content_image_original", "" );
      }
      
      contentValues.put( "content_permalink", item.getPermalink() );
      contentValues.put( "content_shared", item.isShared() );
      // storing the first kind
      contentValues.put( "content_kind", item.getKind().getKinds().get( 0 ) );
      
      if( item.getKinds() != null )
      {
        // storing list of kind in CSV
        ArrayList<String> kinds = item.getKinds().getKinds();
        StringBuilder kindsBuilder = new StringBuilder();
        // Joins the kinds with commas and no spaces, e.g. ["photo","stack"] becomes "photo,stack".
        for( int i = 0; i < kinds.size(); i++ )
        {
          if( i > 0 )
          {
            kindsBuilder.append( "," );
          }
          kindsBuilder.append( kinds.get( i ) );
        }
        contentValues.put( "content_kinds", kindsBuilder.toString() );
      }
      
      contentValues.put( "content_source", item.getSource() );
      contentValues.put( "content_in_stack", isInStack );
      
      // if item is a stack process its in stack items contained
      if( item.getKind().getKinds().get( 0 ).equals( "stack" ) == true )
      {
        ArrayList<Item> inStackItems = item.getInStackItems();
        if( inStackItems != null )
        {
          // Link rows are addressed by the stack's connection id and item id.
          Uri inStackItemUri = ProviderContract.Content.buildStackUri( item.getConnectionId(), item.getId() );
          
          // One link row per member, pairing the stack id with the member id.
          ContentValues[] cvInStackItem = new ContentValues[inStackItems.size()];
          int i = 0;
          for( Item inStackItem : inStackItems )
          {
            cvInStackItem[i] = new ContentValues();
            cvInStackItem[i].put( "content_in_stack_connection_id", item.getConnectionId() );
            cvInStackItem[i].put( "content_in_stack_stack_id", item.getId() );
            cvInStackItem[i].put( "content_in_stack_content_id", inStackItem.getId() );
            
            // Each member is stored in full before the link rows are inserted at the end.
            processItem( contentResolver, inStackItem, true );
            
            i++;
          }
          
          // Link rows are inserted only after every member has been processed.
          contentResolver.bulkInsert( inStackItemUri, cvInStackItem );
        }
      }
      
      Uri itemConnectionUri = ProviderContract.ContentRelation.buildBaseContentUri( item.getConnectionId() );
      
      // store all paths => relation parent -> child item
      ArrayList<String> paths = item.getPaths();
      if( paths != null && paths.size() > 0 )
      {
        ContentValues[] cvPath = new ContentValues[paths.size()];
        
        int i = 0;
        for( String path : paths )
        {
          // The last segment is taken as the parent: "a/b/c" gives parent "c", "/x" gives "x", and
          // "root" or "x/" (trailing empty parts are dropped) gives a single token and so an empty
          // parent.
          String[] pathToken = path.split( "/" );
          
          cvPath[i] = new ContentValues();
          if( pathToken.length <= 1 )
          {
            cvPath[i].put( "content_relation_parent_content_id", "" );
            cvPath[i].put( "content_relation_content_id", item.getId() );
          }
          else
          {
            cvPath[i].put( "content_relation_parent_content_id", pathToken[pathToken.length - 1] );
            cvPath[i].put( "content_relation_content_id", item.getId() );
          }
          
          i++;
        }
        
        contentResolver.bulkInsert( itemConnectionUri, cvPath );
      }
      
      // store the collection the item is in
      Uri connectionContentCollectionUri = ProviderContract.Content.buildCollectionUri( item.getConnectionId(), item.getId() );
      
      ArrayList<Collection> collections = item.getCollectionsEntities();
      
      // Existing collection links for this item are deleted first, even when the new list is
      // empty, so collections the item has left no longer point to it.
      contentResolver.delete( connectionContentCollectionUri, "content_related_collection_connection_id"
          + " = ? AND " + "content_related_collection_content_id" + " = ?",
          new String[] { String.valueOf( item.getConnectionId() ), String.valueOf( item.getId() ) } );
      
      if( collections != null && collections.size() > 0 )
      {
        ContentValues[] cvCollectionAssociation = new ContentValues[collections.size()];
        ContentValues[] cvCollection = new ContentValues[collections.size()];
        
        int i = 0;
        for( Collection p : collections )
        {
          // process collection association
          cvCollectionAssociation[i] = new ContentValues();
          
          cvCollectionAssociation[i].put( "content_related_collection_connection_id", item.getConnectionId() );
          cvCollectionAssociation[i].put( "content_related_collection_content_id", item.getId() );
          cvCollectionAssociation[i].put( "content_related_collection_collection_id", p.getId() );
          
          // process collection
          cvCollection[i] = new ContentValues();
          
          cvCollection[i].put( "collection_id", p.getId() );
          cvCollection[i].put( "collection_name", p.getName() );
          cvCollection[i].put( "collection_description", p.getDescription() );
          cvCollection[i].put( "collection_creation_date", p.getCreationDate() );
          cvCollection[i].put( "collection_update_date", p.getUpdateDate() );
          cvCollection[i].put( "collection_total", p.getTotal() );
          cvCollection[i].put( "collection_cover_image", p.getCoverImage() );
          cvCollection[i].put( "collection_shared", p.isShared() );
          cvCollection[i].put( "collection_followers_count", p.getFollowersCount() );
          
          i++;
        }
        
        // Association rows and collection rows are built in parallel arrays of the same size.
        contentResolver.bulkInsert( connectionContentCollectionUri, cvCollectionAssociation );
        
        // Collection details are written for each linked collection, once per item that references
        // it.
        contentResolver.bulkInsert( ProviderContract.Collection.CONTENT_URI, cvCollection );
      }
      
      // insert item to database
      ContentValues[] tmp = new ContentValues[1];
      tmp[0] = contentValues;
      // bulkInsert takes an array, so the single item row is wrapped in a one-element array; it is
      // written after its relations.
      contentResolver.bulkInsert( ProviderContract.Content.buildBaseContentUri( item.getConnectionId() ), tmp );
      
      // Insert in hidden content table if the item is hidden
      if( item.isHidden() == true )
      {
        // The array is reused with a fresh row so the item values are not changed.
        tmp[0] = new ContentValues();
        
        tmp[0].put( "content_hidden_content_ref", item.getRef() );
        
        contentResolver.bulkInsert( ProviderContract.ContentHidden.CONTENT_URI, tmp );
      }
      else
      {
        // remove from excluded
        contentResolver.delete( ProviderContract.ContentHidden.CONTENT_URI, "content_hidden_content_ref" + " = ?",
            new String[] { String.valueOf( item.getRef() ) } );
      }
    }
  }
  
  /**
   * Writes the item's connection row and then its service row, each through a one-element
   * bulkInsert. The caller has already checked that both connection and service are non-null.
   */
  private void syncItemConnection( ContentResolver contentResolver, Item item )
  {
    // store connection item
    Connection connection = item.getConnection();
    
    ContentValues contentValues = new ContentValues();
    
    contentValues.put( "connection_id", connection.getId() );
    // The service id comes from the connection's own service, not from the item's service.
    contentValues.put( "connection_service_id", connection.getService().getId() );
    contentValues.put( "connection_name", connection.getName() );
    contentValues.put( "connection_handle", connection.getHandle() );
    contentValues.put( "connection_created", connection.getCreationDate() );
    contentValues.put( "connection_updated", connection.getUpdateDate() );
    contentValues.put( "connection_error", connection.getError() );
    contentValues.put( "connection_shared", connection.isShared() );
    contentValues.put( "connection_removable", connection.isRemovable() );
    
    ContentValues[] tmp = { contentValues };
    contentResolver.bulkInsert( ProviderContract.Connection.CONTENT_URI, tmp );
    
    // store service item
    Service service = item.getService();
    
    contentValues = new ContentValues();
    
    contentValues.put( "service_id", service.getId() );
    contentValues.put( "service_name", service.getName() );
    contentValues.put( "service_description", service.getDescription() );
    contentValues.put( "service_link", service.getLink() );
    // Service kinds are stored as one comma-joined string, e.g. ["photo","video"] becomes
    // "photo,video".
    contentValues.put( "service_kinds", TextUtils.join( ",", service.getKind().getKinds() ) );
    
    // The one-element array is reused for the service row.
    tmp[0] = contentValues;
    contentResolver.bulkInsert( ProviderContract.Service.CONTENT_URI, tmp );
  }
}
