/*
 * Shows images full screen in a Gallery, loaded from one of five content sources. The fragment
 * picks a ViewPolicy from the ids it is given; the policy owns the query handler and the adapter.
 * On each resume the policy runs an async query, and the result comes back through the fragment's
 * onQueryComplete. The policy then swaps the cursor into its adapter and selects the row whose id
 * matches the remembered item. Selecting an image updates the action bar and the remembered item
 * id, which is saved with the policy type so the fragment can rebuild itself. A content observer
 * reruns the query while resumed, and tapping an image closes the activity.
 */
package com.torlario.apps.android.torlario.ui.phone;

import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import com.torlario.apps.android.torlario.TorlarioApplication;
import com.torlario.apps.android.torlario.R;
import com.torlario.apps.android.torlario.adapter.FriendGalleryAdapter;
import com.torlario.apps.android.torlario.adapter.FriendGalleryCollectionContentAdapter;
import com.torlario.apps.android.torlario.adapter.GalleryAdapter;
import com.torlario.apps.android.torlario.adapter.GalleryCollectionContentAdapter;
import com.torlario.apps.android.torlario.cache.Cache;
import com.torlario.apps.android.torlario.provider.ProviderContract;
import com.torlario.apps.android.torlario.ui.BaseActivity;
import com.torlario.apps.android.torlario.ui.BaseFragment;
import com.torlario.apps.android.torlario.ui.core.ActionBar;
import com.torlario.apps.android.torlario.utils.DetachableAsyncQueryHandler;

/**
 * Acts as the query listener for every policy's handler, so each query result passes the
 * fragment's attach/resume check before the policy sees it.
 */
public class FullscreenFragment extends Fragment implements BaseFragment,DetachableAsyncQueryHandler.AsyncQueryListener{
    /**
     * Created in onCreateView and read by each policy's result handler to swap data in and restore
     * the selection.
     */
    private Gallery gallery_;
    /**
     * Supplies the per-service icon drawn in the action bar on selection; set in createInstance or
     * lazily after the framework recreates the fragment.
     */
    private Cache cache_ = null ;

    /**
     * Set by createInstance, or rebuilt from the saved bundle in onCreateView. The lifecycle
     * methods below dereference it without a null check, so it must be set before they run.
     */
    private ViewPolicy viewPolicy_ = null;

    /**
     * Tokens tag each async query so that onQueryComplete and cancelOperation can tell them apart.
     * A policy handles only the tokens it starts and closes any other cursor. Trail and stack
     * policies share TOKEN_QUERY_ITEM_COLLECTIONS, while the collection policy uses
     * TOKEN_QUERY_COLLECTION_ITEM_COLLECTIONS.
     */
    private static final int TOKEN_QUERY_ITEM_OF_COLLECTION = 1 ;
    private static final int TOKEN_QUERY_ITEM_OF_STACK = 2 ;
    private static final int TOKEN_QUERY_ITEMS = 3 ;
    private static final int TOKEN_QUERY_ITEM_COLLECTIONS = 4 ;
    private static final int TOKEN_QUERY_COLLECTION_ITEM_COLLECTIONS = 5 ;
    private static final int TOKEN_QUERY_FRIEND_COLLECTION_ITEMS = 6 ;
    private static final int TOKEN_QUERY_FRIEND_ITEMS = 7;


    /**
     * Chooses the policy from which ids are non-null, checked in order. friendId plus collectionId
     * gives a friend collection, and friendId alone gives a friend trail; connectionId and stackId
     * are ignored in both cases. Without a friend, collectionId gives a collection, both
     * connectionId and stackId give a stack, and anything else gives the trail. Example: friendId
     * null, collectionId null, connectionId "c" and stackId null falls through to TrailPolicy with
     * itemId.
     */
    public static FullscreenFragment createInstance( BaseActivity baseActivity,
            String friendId, String collectionId, 
            String connectionId, String stackId,
            long itemId  ){		
        FullscreenFragment ff = new FullscreenFragment();
        if( friendId != null ){
            if( collectionId != null ){
                // The policies are non-static inner classes, so they must be created through the
                // fragment instance to reach gallery_, cache_ and the tokens.
                ff.viewPolicy_ = ff.new FriendCollectionPolicy( baseActivity, friendId, collectionId, itemId );
            }	
            else{
                ff.viewPolicy_ = ff.new FriendTrailPolicy( baseActivity, friendId, itemId );
            }
        }
        else{
            if( collectionId != null ){
                ff.viewPolicy_ = ff.new CollectionPolicy( baseActivity, collectionId, itemId ); 
            }
            else if( connectionId != null && stackId != null ){
                ff.viewPolicy_ = ff.new StackPolicy( baseActivity, connectionId, stackId, itemId );
            }
            else{
                ff.viewPolicy_ = ff.new TrailPolicy( baseActivity, itemId );
            }
        }
        ff.cache_ =  ((TorlarioApplication) baseActivity.getApplicationContext()).getCacheSupport();
        return ff;
    }

    /**
     * Rebuilds the policy from the int stored under "view_policy_type" by ViewPolicy.saveInstance,
     * and each policy constructor reads back its own keys. It expects a non-null bundle. A missing
     * key reads as 0, and that, or any other value outside the five types, leaves the result null.
     */
    public ViewPolicy createInstanceFromSavedInstance( BaseActivity baseActivity, Bundle savedInstanceState ) {
        // When the framework recreates the fragment it does not go through createInstance, so
        // cache_ is still null here and is fetched from the application.
        if( cache_ == null ){
            cache_ = ((TorlarioApplication) getActivity().getApplicationContext()).getCacheSupport();
        }
        int viewPolicyType = savedInstanceState.getInt( "view_policy_type" );
        ViewPolicy policy = null;
        switch( viewPolicyType ) {
        case ViewPolicy.VIEW_POLICY_TYPE_TRAIL:
            policy = new TrailPolicy( baseActivity, savedInstanceState );		
            break;
        case ViewPolicy.VIEW_POLICY_TYPE_STACK:
            policy = new StackPolicy( baseActivity, savedInstanceState );
            break;
        case ViewPolicy.VIEW_POLICY_TYPE_COLLECTION:
            policy = new CollectionPolicy( baseActivity, savedInstanceState) ;
            break;
        case ViewPolicy.VIEW_POLICY_TYPE_FRIEND_COLLECTION:
            policy = new FriendCollectionPolicy( baseActivity, savedInstanceState );
            break;
        case ViewPolicy.VIEW_POLICY_TYPE_FRIEND_TRAIL:
            policy = new FriendTrailPolicy( baseActivity, savedInstanceState );
            break;
        default:
            break;
        }
        return policy;
    }

    /**
     * True once a policy exists, meaning createInstance matched a source or the fragment was
     * restored.
     */
    public boolean isValid(){
        return ( viewPolicy_ != null ) ;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A null policy means the framework recreated this fragment, so the policy is rebuilt from
        // the bundle before the gallery needs its adapter.
        if( viewPolicy_ == null ){
            viewPolicy_ = createInstanceFromSavedInstance( (BaseActivity) getActivity(),savedInstanceState );
        }
        View view = inflater.inflate( R.layout.fragment_fullscreen, container, false );
        gallery_ = (Gallery) view.findViewById(R.id.gallery);
        // Forwards selection changes to the policy, which updates the action bar title and the
        // remembered item id used for saving and reselection.
        gallery_.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Skips the callback when the fragment is detached or no item view is given, since
                // the policy reads the view's tag and the activity's action bar.
                if( getActivity() == null || view == null ){
                    return;
                }
                viewPolicy_.onItemSelected(view, position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // A tap on any image finishes the hosting activity, closing the full-screen view.
        gallery_.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {				
                BaseActivity baseActivity = (BaseActivity) getActivity();
                if( baseActivity != null ){
                    baseActivity.finish();
                }				
            }			
        });
        // The adapter has no data until the query started in onResume completes and its cursor is
        // swapped in.
        gallery_.setAdapter( viewPolicy_.getAdapter() );
        return view;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
    }

    @Override
    public void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState(outState);
        // The policy writes its type plus its own ids and current item id, which
        // createInstanceFromSavedInstance reads back on recreation.
        viewPolicy_.saveInstance( outState );
    }	

    @Override
    public void onResume(){	
        super.onResume();		      
        // Watches the collection URI and its descendants while resumed; each change reruns the
        // current policy's query. It is registered here and unregistered in onPause so that no
        // changes arrive while paused.
        getActivity().getContentResolver().registerContentObserver(ProviderContract.Collection.CONTENT_URI, true, ContentChangeListener_);
        // Queries again on every resume, so the gallery reflects data changed while the fragment
        // was paused.
        viewPolicy_.scheduleQuery();
    }

    @Override
    public void onPause(){
        super.onPause();  
        getActivity().getContentResolver().unregisterContentObserver( ContentChangeListener_ );
        // Cancels pending queries so that none complete while paused; a result that still arrives
        // is closed by the isResumed check in onQueryComplete.
        cancelIO();
    }

    @Override
    public void onScrollToTop() {
    }

    @Override
    public void onTorlarioAccountDestroyed() {
        // Drops pending queries, because their results would belong to the account that is gone.
        cancelIO();
    }

    @Override
    public boolean onConnectivityChange(boolean isConnected) {
        return false;
    }

    @Override
    public boolean onSearchRequested() {
        return false;
    }

    @Override
    public void searchQueryChanging(String query) {
    }

    @Override
    public void searchQueryChanged(String query) {
    }

    /**
     * Receives every query result from the policy's handler, since each ViewPolicy registers the
     * fragment as the listener, and passes it on to the policy.
     */
    @Override
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {
        // With no activity or while not resumed, nothing will take ownership of the cursor, so it
        // is closed here to avoid leaking it.
        if( getActivity() == null || !isResumed() ){
            if( cursor != null ){
                cursor.close();
            }
            return;
        }       
        viewPolicy_.onQueryComplete(token, cookie, cursor);
    }

    /**
     * Cancels only the active policy's queries; a policy decides which of its tokens to cancel.
     */
    private void cancelIO(){    	
        viewPolicy_.cancelQuery();
    }

    /**
     * Strategy for one content source. A subclass sets viewPolicyType_ in its constructor, builds
     * its adapter, and handles starting, cancelling and completing its own queries plus item
     * selection. It also extends saveInstance with the ids it needs.
     */
    private abstract class ViewPolicy implements DetachableAsyncQueryHandler.AsyncQueryListener{
        public static final int VIEW_POLICY_TYPE_TRAIL = 1;
        public static final int VIEW_POLICY_TYPE_STACK = 2;
        public static final int VIEW_POLICY_TYPE_COLLECTION = 3;
        public static final int VIEW_POLICY_TYPE_FRIEND_COLLECTION = 4;        
        public static final int VIEW_POLICY_TYPE_FRIEND_TRAIL = 5;

        protected int viewPolicyType_;
        protected DetachableAsyncQueryHandler queryHandler_;
        protected BaseActivity baseActivity_;

        public ViewPolicy( BaseActivity baseActivity ){
            // Each policy gets its own handler but reports to the fragment rather than to itself,
            // so results pass the fragment's attach and resume check first.
            queryHandler_ = new DetachableAsyncQueryHandler( baseActivity.getContentResolver(),FullscreenFragment.this );
            baseActivity_ = baseActivity;
        }

        public abstract BaseAdapter getAdapter();
        public abstract void scheduleQuery();
        public abstract void cancelQuery();
        public abstract void onItemSelected( View view, int position );
        public abstract void onCollectionButtonClicked();		    
        public abstract void onShareButtonClicked();
        public abstract void onCheckedChanged(boolean isChecked);

        /**
         * Subclasses call this first and then add their own keys; the type written here picks the
         * constructor on restore.
         */
        public void saveInstance( Bundle outState ){
            outState.putInt("view_policy_type", viewPolicyType_);
        }	
    }

    /**
     * Shows every image item across the user's content, newest first, and loads the collections
     * holding the selected item.
     */
    private class TrailPolicy extends ViewPolicy{
        private GalleryAdapter adapter_;
        /**
         * Id of the item to select; it starts as the requested item and is updated on every
         * selection so that rotation and re-queries keep the user's place.
         */
        private long itemId_;		
        private boolean handleCheckedChanged_ = true;

        public TrailPolicy( BaseActivity baseActivity, long itemId ){
            super( baseActivity );
            viewPolicyType_ = ViewPolicy.VIEW_POLICY_TYPE_TRAIL;
            itemId_ = itemId;
            adapter_ =  new GalleryAdapter( baseActivity_ );
        }

        public TrailPolicy( BaseActivity baseActivity, Bundle savedInstanceState ){
            // Restores from the "item_id" key written by saveInstance.
            this( baseActivity, savedInstanceState.getLong("item_id") );        	
        }

        @Override
        public void saveInstance( Bundle outState ){
            super.saveInstance( outState );
            outState.putLong( "item_id", itemId_ );
        }

        @Override
        public BaseAdapter getAdapter(){
            return adapter_;
        }

        @Override
        public void scheduleQuery(){
            // Selects rows whose content_kind is image, ordered by content_date descending; the
            // cookie 0 is not read back.
            queryHandler_.startQuery( TOKEN_QUERY_ITEMS, 0, ProviderContract.AllItems.CONTENT_URI, null,
                    "content_kind = 'image'", null,
                    "content_date DESC" );		
        }

        @Override
        public void cancelQuery(){
            // Cancels both queries this policy can have pending: the item list and the selected
            // item's collections.
            queryHandler_.cancelOperation( TOKEN_QUERY_ITEMS );
            cancelQueryItemCollections();
        }

        @Override
        public void onItemSelected(View view,int position) {
            // Cancels the previous item's collections query so only the one for the newly selected
            // item remains pending.
            cancelQueryItemCollections();
            GalleryAdapter.ViewHolder holder = (GalleryAdapter.ViewHolder) 
                    view.getTag(R.id.itemview_tag);
            // Remembered so saveInstance stores it and the next item query selects the same image
            // again.
            itemId_ = holder.baseID;            
            String serviceSlug = holder.serviceSlug;
            String title = holder.title; 
            ActionBar actionBar = baseActivity_.getTheActionBar();
            // The action bar icon is the cached icon for the item's service slug.
            actionBar.setIconDrawable( new BitmapDrawable( getResources(), cache_.getServiceIcon(serviceSlug) ) );
            actionBar.setTitle( title );	                
            scheduleQueryItemCollections(holder);
        }

        @Override
        public void onCollectionButtonClicked() {
        }

        @Override
        public void onShareButtonClicked() {
        }

        @Override
        public void onCheckedChanged( boolean isChecked ){
        }

        /**
         * Looks up the collections containing this item, built from the holder's connection id and
         * item id.
         */
        private void scheduleQueryItemCollections( GalleryAdapter.ViewHolder holder ){
            queryHandler_.startQuery( 
                    TOKEN_QUERY_ITEM_COLLECTIONS, 
                    0, ProviderContract.Content.buildCollectionUri( holder.connectionId, holder.id ), 
                    null, null, null, null );
        }

        private void cancelQueryItemCollections(){
            queryHandler_.cancelOperation( TOKEN_QUERY_ITEM_COLLECTIONS );
        }

        /**
         * Routes results by token; any other token's cursor is closed because this policy does not
         * use it.
         */
        @Override
        public void onQueryComplete(int token, Object cookie, Cursor cursor) {
            switch( token ){
            case TOKEN_QUERY_ITEMS:
                onItemsQueryComplete(cursor);
                break;
            case TOKEN_QUERY_ITEM_COLLECTIONS:
                onItemCollectionsQueryComplete(cursor);
                break;
            default:
                if( cursor != null )
                {
                    cursor.close();
                }
                break;
            }  
        }

        /**
         * Scans the cursor for the row whose _id equals itemId_ and uses its position as the
         * selection. A null or empty cursor, or no match, leaves the selection at 0. Example: with
         * rows of _id 9, 7 and 4 and itemId_ 7, the loop stops at position 1.
         */
        private void onItemsQueryComplete( Cursor cursor ){
            int selection = 0;

            if(  cursor != null )
            {
                int indexID = cursor.getColumnIndexOrThrow("_id");
                if (cursor.moveToFirst()) 
                {
                    do 
                    {
                        long id = cursor.getLong(indexID);
                        if( id == itemId_ )
                        {
                            selection = cursor.getPosition();
                            break;
                        }
                    } while( cursor.moveToNext() );
                }
                // After the scan the cursor sits on the match or past the last row, so it is
                // rewound before the adapter reads it.
                cursor.moveToFirst();
            }

            // Releases the previous cursor from activity management before the adapter replaces
            // it, so the activity no longer handles a cursor the adapter has let go.
            if( adapter_.getCursor() != null )
            {            
                getActivity().stopManagingCursor( adapter_.getCursor() );
            }

            adapter_.changeCursor( cursor );			

            if( cursor != null )
            {            
                // Hands the new cursor's lifecycle to the activity while it is the adapter's data.
                getActivity().startManagingCursor(  cursor );
            }

            // Kept to compare with the new selection; setSelection to the same position does not
            // fire onItemSelected.
            int pos = gallery_.getSelectedItemPosition();
            gallery_.setSelection( selection );

            // Selection unchanged: no selection event fires, so load the item's collections here
            if( pos == selection ){
                View view = gallery_.getSelectedView();
                if( view != null ){
                    GalleryAdapter.ViewHolder holder = (GalleryAdapter.ViewHolder) 
                            view.getTag(R.id.itemview_tag);
                    // The holder can be absent if the view was not tagged by the adapter, so no
                    // query is started then.
                    if( holder != null ){
                        scheduleQueryItemCollections(holder);
                    }
                }
            }
        }

        /**
         * The collections result is only closed; none of its rows are read.
         */
        private void onItemCollectionsQueryComplete( Cursor cursor ){
            if( cursor != null ){
                cursor.close();
            }
        }
    }

    /**
     * Shows the image items of one stack, identified by connection id and stack id, newest first;
     * otherwise behaves like the trail policy.
     */
    private class StackPolicy extends ViewPolicy{
        private GalleryAdapter adapter_;
        private String connectionId_;
        private String stackId_;
        private long itemId_;		
        private boolean handleCheckedChanged_ = true;

        public StackPolicy( BaseActivity baseActivity, String connectionId, String stackId, long itemId ){
            super( baseActivity );
            viewPolicyType_ = ViewPolicy.VIEW_POLICY_TYPE_STACK;            
            connectionId_ = connectionId;
            stackId_ = stackId;
            itemId_ = itemId;
            adapter_ =  new GalleryAdapter( baseActivity_ );
        }

        /**
         * Reads the keys written by this class's saveInstance; a missing string key reads as null.
         */
        public StackPolicy( BaseActivity baseActivity, Bundle savedInstanceState ){
            this( baseActivity, 
                    savedInstanceState.getString("connection_id"), savedInstanceState.getString("stack_id") , savedInstanceState.getLong("item_id") );        	
        }

        @Override
        public void saveInstance( Bundle outState ){
            super.saveInstance( outState );
            outState.putString("connection_id", connectionId_);
            outState.putString("stack_id", stackId_);
            outState.putLong( "item_id", itemId_ );
        }

        @Override
        public BaseAdapter getAdapter(){
            return adapter_;
        }

        @Override
        public void scheduleQuery(){
            // Queries the stack URI built from connectionId_ and stackId_, keeping only image rows
            // ordered by content_date descending.
            queryHandler_.startQuery( TOKEN_QUERY_ITEM_OF_STACK, 0, ProviderContract.Content.buildStackUri( connectionId_, stackId_ ), null,
                    "content_kind = 'image'", null,
                    "content_date DESC" );
        }

        @Override
        public void cancelQuery(){
            // Cancels the stack items query and any pending collections query for the selected
            // item.
            queryHandler_.cancelOperation( TOKEN_QUERY_ITEM_OF_STACK );
            cancelQueryItemCollections();
        }

        @Override
        public void onItemSelected(View view,int position) {
            // Cancels the earlier collections query so only the newly selected item's lookup stays
            // pending.
            cancelQueryItemCollections();
            GalleryAdapter.ViewHolder holder = (GalleryAdapter.ViewHolder) 
                    view.getTag(R.id.itemview_tag);
            // Remembered so a later save or re-query selects the same image.
            itemId_ = holder.baseID;            
            String serviceSlug = holder.serviceSlug;
            String title = holder.title; 
            ActionBar actionBar = baseActivity_.getTheActionBar();
            actionBar.setIconDrawable( new BitmapDrawable( getResources(), cache_.getServiceIcon(serviceSlug) ) );
            actionBar.setTitle( title );	                
            scheduleQueryItemCollections(holder);
        }

        @Override
        public void onCollectionButtonClicked() {
        }

        @Override
        public void onShareButtonClicked() {
        }

        @Override
        public void onCheckedChanged( boolean isChecked ){
        }

        /**
         * Same collections lookup as the trail policy, sharing its token.
         */
        private void scheduleQueryItemCollections( GalleryAdapter.ViewHolder holder ){
            queryHandler_.startQuery( 
                    TOKEN_QUERY_ITEM_COLLECTIONS, 
                    0, ProviderContract.Content.buildCollectionUri( holder.connectionId, holder.id ), 
                    null, null, null, null );
        }

        private void cancelQueryItemCollections(){
            queryHandler_.cancelOperation( TOKEN_QUERY_ITEM_COLLECTIONS );
        }

        @Override
        public void onQueryComplete(int token, Object cookie, Cursor cursor) {
            switch( token ){
            case TOKEN_QUERY_ITEM_OF_STACK:
                onItemsOfStackQueryComplete(cursor);
                break;
            case TOKEN_QUERY_ITEM_COLLECTIONS:
                onItemCollectionsQueryComplete(cursor);
                break;
            default:
                if( cursor != null )
                {
                    cursor.close();
                }
                break;
            }  
        }

        /**
         * Finds the position of itemId_ in the stack rows and defaults to 0 when there is no
         * match. The same swap-and-select steps as the trail policy follow.
         */
        private void onItemsOfStackQueryComplete( Cursor cursor ){
            int selection = 0;

            if(  cursor != null )
            {
                int indexID = cursor.getColumnIndexOrThrow("_id");
                if (cursor.moveToFirst()) 
                {
                    do 
                    {
                        long id = cursor.getLong(indexID);
                        if( id == itemId_ )
                        {
                            selection = cursor.getPosition();
                            break;
                        }
                    } while( cursor.moveToNext() );
                }
                // Rewinds the cursor from wherever the scan stopped before the adapter uses it.
                cursor.moveToFirst();
            }

            if( adapter_.getCursor() != null )
            {            
                getActivity().stopManagingCursor( adapter_.getCursor() );
            }

            adapter_.changeCursor( cursor );			

            if( cursor != null )
            {            
                getActivity().startManagingCursor(  cursor );
            }

            int pos = gallery_.getSelectedItemPosition();
            gallery_.setSelection( selection );

            // An unchanged position fires no selection event, so the collections query is started
            // from the selected view directly.
            if( pos == selection ){
                View view = gallery_.getSelectedView();
                if( view != null ){
                    GalleryAdapter.ViewHolder holder = (GalleryAdapter.ViewHolder) 
                            view.getTag(R.id.itemview_tag);
                    if( holder != null ){
                        scheduleQueryItemCollections(holder);
                    }
                }
            }
        }

        private void onItemCollectionsQueryComplete( Cursor cursor ){
            if( cursor != null ){
                cursor.close();
            }
        }
    }

    /**
     * Shows the image items of one collection, ordered by each item's update date descending, and
     * loads the collections holding the selected item.
     */
    private class CollectionPolicy extends ViewPolicy{
        private GalleryCollectionContentAdapter adapter_;
        private String collectionId_;
        private long itemId_;	
        private boolean handleCheckedChanged_ = true;

        public CollectionPolicy(  BaseActivity baseActivity, String collectionId, long itemId ){
            super( baseActivity );
            viewPolicyType_ = ViewPolicy.VIEW_POLICY_TYPE_COLLECTION;
            collectionId_ = collectionId;
            itemId_ = itemId;
            adapter_ =  new GalleryCollectionContentAdapter( baseActivity_ );
        }

        public CollectionPolicy( BaseActivity baseActivity, Bundle savedInstanceState ){
            this( baseActivity, savedInstanceState.getString("collection_id"), savedInstanceState.getLong("item_id") );        	
        }

        @Override
        public void saveInstance( Bundle outState ){
            super.saveInstance( outState );
            outState.putString( "collection_id", collectionId_ );
            outState.putLong( "item_id", itemId_ );
        }

        @Override
        public BaseAdapter getAdapter(){
            return adapter_;
        }

        @Override
        public void scheduleQuery(){
            // Filters on collection_content_kind; the qualified sort column names the
            // collection_content table.
            queryHandler_.startQuery( TOKEN_QUERY_ITEM_OF_COLLECTION, 0, ProviderContract.Collection.buildCollectionUri( collectionId_ ), 
                    null,
                    "collection_content_kind = 'image'", null,  
                    "collection_content.collection_content_item_update_date DESC" );	
        }

        @Override
        public void cancelQuery(){
            queryHandler_.cancelOperation( TOKEN_QUERY_ITEM_OF_COLLECTION );
            cancelQueryItemCollections();
        }

        @Override
        public void onItemSelected(View view,int position) {
            // Only one item's collections query is left pending at a time.
            cancelQueryItemCollections();      	
            GalleryCollectionContentAdapter.ViewHolder holder = (GalleryCollectionContentAdapter.ViewHolder) 
                    view.getTag(R.id.itemview_tag);
            itemId_ = holder.baseID;            
            String serviceSlug = holder.serviceSlug;
            // This adapter's holder supplies the title from its name field.
            String title = holder.name; 
            ActionBar actionBar = baseActivity_.getTheActionBar();
            actionBar.setIconDrawable( new BitmapDrawable( getResources(), cache_.getServiceIcon(serviceSlug) ) );
            actionBar.setTitle( title );	
            scheduleQueryItemCollections(holder);
        }

        @Override
        public void onCollectionButtonClicked() {
        }

        @Override
        public void onShareButtonClicked() {
        }

        @Override
        public void onCheckedChanged( boolean isChecked ){
        }

        /**
         * Uses this policy's own token and builds the URI from the holder's itemId rather than a
         * connection id.
         */
        private void scheduleQueryItemCollections( GalleryCollectionContentAdapter.ViewHolder holder ){
            queryHandler_.startQuery( 
                    TOKEN_QUERY_COLLECTION_ITEM_COLLECTIONS, 
                    0, ProviderContract.CollectionContent.buildCollectionUri( holder.itemId ), 
                    null, null, null, null );
        }

        private void cancelQueryItemCollections(){
            queryHandler_.cancelOperation( TOKEN_QUERY_COLLECTION_ITEM_COLLECTIONS );
        }


        @Override
        public void onQueryComplete(int token, Object cookie, Cursor cursor) {
            switch( token ){
            case TOKEN_QUERY_ITEM_OF_COLLECTION:
                onItemOfCollectionQueryComplete( cursor );
                break;
            case TOKEN_QUERY_COLLECTION_ITEM_COLLECTIONS:
                onItemCollectionsQueryComplete( cursor );
                break;
            default:
                if( cursor != null )
                {
                    cursor.close();
                }
                break;
            }
        }

        /**
         * Same scan as the other policies: the position of itemId_, or 0 when absent.
         */
        private void onItemOfCollectionQueryComplete( Cursor cursor ){
            int selection = 0;

            if(  cursor != null )
            {
                int indexID = cursor.getColumnIndexOrThrow("_id");
                if (cursor.moveToFirst()) 
                {
                    do 
                    {
                        long id = cursor.getLong(indexID);
                        if( id == itemId_ )
                        {
                            selection = cursor.getPosition();
                            break;
                        }
                    } while( cursor.moveToNext() );
                }
                cursor.moveToFirst();
            }

            if( adapter_.getCursor() != null )
            {            
                // Cursor management goes through the activity passed at construction rather than
                // getActivity().
                baseActivity_.stopManagingCursor( adapter_.getCursor() );
            }

            adapter_.changeCursor( cursor );			

            if( cursor != null )
            {            
                baseActivity_.startManagingCursor(  cursor );
            }

            int pos = gallery_.getSelectedItemPosition();
            gallery_.setSelection( selection );

            // When the selection stays put, no selection callback runs, so the collections query
            // is started here instead.
            if( pos == selection ){
                View view = gallery_.getSelectedView();
                if( view != null ){
                    GalleryCollectionContentAdapter.ViewHolder holder = (GalleryCollectionContentAdapter.ViewHolder) 
                            view.getTag(R.id.itemview_tag);
                    if( holder != null ){
                        scheduleQueryItemCollections(holder);
                    }
                }
            }
        }

        private void onItemCollectionsQueryComplete( Cursor cursor ){
            if( cursor != null ){
                cursor.close();
            }
        }
    }

    /**
     * Shows a friend's public image content, newest first. Selection only updates the title and
     * the remembered item, with no icon or collections lookup.
     */
    private class FriendTrailPolicy extends ViewPolicy{
        private String friendId_;	
        private FriendGalleryAdapter adapter_;
        private long itemId_;

        public FriendTrailPolicy( BaseActivity baseActivity, String friendId, long itemId ){
            super( baseActivity );
            viewPolicyType_ = ViewPolicy.VIEW_POLICY_TYPE_FRIEND_TRAIL;
            friendId_ = friendId;
            itemId_ = itemId;
            adapter_ =  new FriendGalleryAdapter( baseActivity_ );
        }

        public FriendTrailPolicy( BaseActivity baseActivity, Bundle savedInstanceState ){
            this( baseActivity, savedInstanceState.getString("friend_id"), savedInstanceState.getLong( "item_id" ) );        	
        }

        @Override
        public void saveInstance( Bundle outState ){
            super.saveInstance( outState );
            outState.putString( "friend_id", friendId_ );
            outState.putLong( "item_id", itemId_ );        
        }

        @Override
        public BaseAdapter getAdapter(){
            return adapter_;
        }

        @Override
        public void scheduleQuery(){
            // Queries the friend's public content URI, keeping rows whose
            // friend_public_content_kind is image, ordered by date descending.
            queryHandler_.startQuery( TOKEN_QUERY_FRIEND_ITEMS, 0, ProviderContract.Friend.buildFriendPublicContentUri(friendId_), 
                    null,
                    "friend_public_content_kind = 'image'", null,  
                    "friend_public_content_date DESC" );	
        }

        @Override
        public void cancelQuery(){   
        }

        @Override
        public void onItemSelected(View view,int position) {
            FriendGalleryAdapter.ViewHolder holder = (FriendGalleryAdapter.ViewHolder) 
                    view.getTag(R.id.itemview_tag);
            String title = holder.title; 
            // Remembered so saving or a re-query returns to the same image.
            itemId_ = holder.baseID;
            ActionBar actionBar = baseActivity_.getTheActionBar();
            actionBar.setTitle( title );	            
        }

        @Override
        public void onCollectionButtonClicked() {
        }

        @Override
        public void onShareButtonClicked() {
        }

        @Override
        public void onCheckedChanged( boolean isChecked ){  
        }

        /**
         * Only the friend items token is expected; any other cursor is closed.
         */
        @Override
        public void onQueryComplete(int token, Object cookie, Cursor cursor) {
            switch( token ){        
            case TOKEN_QUERY_FRIEND_ITEMS:
                onFriendItemsQueryComplete( cursor );
                break;
            default:
                if( cursor != null )
                {
                    cursor.close();
                }
                break;
            }
        }

        /**
         * Scans for itemId_ in the friend's rows, with 0 used when it is not found or there are no
         * rows.
         */
        private void onFriendItemsQueryComplete( Cursor cursor ){
            int selection = 0;

            if(  cursor != null )
            {
                int indexID = cursor.getColumnIndexOrThrow("_id");
                if (cursor.moveToFirst()) 
                {
                    do 
                    {
                        long id = cursor.getLong(indexID);
                        if( id == itemId_ )
                        {
                            selection = cursor.getPosition();
                            break;
                        }
                    } while( cursor.moveToNext() );
                }
                // Rewinds the cursor before the adapter reads it.
                cursor.moveToFirst();
            }

            if( adapter_.getCursor() != null )
            {            
                getActivity().stopManagingCursor( adapter_.getCursor() );
            }

            adapter_.changeCursor( cursor );			

            if( cursor != null )
            {            
                getActivity().startManagingCursor(  cursor );
            }

            // No check for an unchanged position here, because selecting an item starts no
            // follow-up query in this policy.
            gallery_.setSelection( selection );
        }
    }

    /**
     * Shows the items of one friend's collection that have an image, ordered by each item's update
     * date descending.
     */
    private class FriendCollectionPolicy extends ViewPolicy{
        private String friendId_;
        private String collectionId_;
        private FriendGalleryCollectionContentAdapter adapter_;
        private long itemId_;	

        public FriendCollectionPolicy(BaseActivity baseActivity, String friendId, String collectionId, long itemId ){
            super( baseActivity );
            viewPolicyType_ = ViewPolicy.VIEW_POLICY_TYPE_FRIEND_COLLECTION;
            friendId_ = friendId;
            collectionId_ = collectionId;
            itemId_ = itemId;
            adapter_ =  new FriendGalleryCollectionContentAdapter( baseActivity_ );
        }

        public FriendCollectionPolicy( BaseActivity baseActivity, Bundle savedInstanceState ){
            this( baseActivity, savedInstanceState.getString("friend_id"), savedInstanceState.getString("collection_id"), savedInstanceState.getLong("item_id") );        	
        }

        @Override
        public void saveInstance( Bundle outState ){
            super.saveInstance( outState );
            outState.putString( "friend_id", friendId_ );
            outState.putString( "collection_id", collectionId_ );
            outState.putLong( "item_id", itemId_ );
        }

        @Override
        public BaseAdapter getAdapter(){
            return adapter_;
        }

        @Override
        public void scheduleQuery(){
            // Filters on friend_collection_content_has_image equal to '1' rather than on a content
            // kind.
            queryHandler_.startQuery( TOKEN_QUERY_FRIEND_COLLECTION_ITEMS, 0, ProviderContract.FriendCollection.buildCollectionUri( friendId_, collectionId_ ), 
                    null,
                    "friend_collection_content_has_image = '1'", null,  
                    "friend_collection_content.friend_collection_content_item_update_date DESC" );	
        }

        @Override
        public void cancelQuery(){
            // Cancels only the collection items query, the only query this policy starts.
            queryHandler_.cancelOperation( TOKEN_QUERY_FRIEND_COLLECTION_ITEMS );
        }

        @Override
        public void onItemSelected(View view,int position) {
            FriendGalleryCollectionContentAdapter.ViewHolder holder =  (FriendGalleryCollectionContentAdapter.ViewHolder) 
                    view.getTag(R.id.itemview_tag);
            String title = holder.name; 
            // Remembered so saveInstance stores it and the next result selects the same image.
            itemId_ = holder.baseID;
            ActionBar actionBar = baseActivity_.getTheActionBar();
            actionBar.setTitle( title );	
        }

        @Override
        public void onCollectionButtonClicked() {

        }

        @Override
        public void onShareButtonClicked() {
        }

        @Override
        public void onCheckedChanged( boolean isChecked ){
        }

        @Override
        public void onQueryComplete(int token, Object cookie, Cursor cursor) {
            switch( token ){
            case TOKEN_QUERY_FRIEND_COLLECTION_ITEMS:
                onFriendCollectionItemsQueryComplete( cursor );
                break;

            default:
                if( cursor != null )
                {
                    cursor.close();
                }
                break;
            }
        }

        /**
         * Finds the row with _id equal to itemId_ and selects it, defaulting to position 0.
         */
        private void onFriendCollectionItemsQueryComplete( Cursor cursor ){
            int selection = 0;

            if(  cursor != null )
            {
                int indexID = cursor.getColumnIndexOrThrow("_id");
                if (cursor.moveToFirst()) 
                {
                    do 
                    {
                        long id = cursor.getLong(indexID);
                        if( id == itemId_ )
                        {
                            selection = cursor.getPosition();
                            break;
                        }
                    } while( cursor.moveToNext() );
                }
                // Rewinds past the scan's stopping point before handing the cursor over.
                cursor.moveToFirst();
            }

            if( adapter_.getCursor() != null )
            {            
                getActivity().stopManagingCursor( adapter_.getCursor() );
            }

            adapter_.changeCursor( cursor );			

            if( cursor != null )
            {            
                getActivity().startManagingCursor(  cursor );
            }

            // Applied after the swap so the position refers to the new rows.
            gallery_.setSelection( selection );
        }
    }

    /**
     * Reruns the current policy's query on each change notification. The result handler then
     * selects itemId_ again, so the user stays on the same image when it is still present.
     */
    private ContentObserver ContentChangeListener_ = new ContentObserver(new Handler()) {		
        @Override
        public void onChange(boolean selfChange) {
            viewPolicy_.scheduleQuery();
        }
    };
}
