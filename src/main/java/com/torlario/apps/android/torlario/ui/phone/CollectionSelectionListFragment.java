/*
 * Shows the user's collections so that one item can be added to or removed from them, and lets the
 * user create, rename or delete collections. init stores the item and queries which collections
 * already hold it, and onResume queries the collection list and starts a network sync whose
 * results trigger new queries. Two queries are merged for display: up to five recently updated
 * collections, then all collections by name. A tap toggles the item's membership, a long tap opens
 * rename/delete dialogs, and the add button opens the create dialog. Each change is pushed to
 * SyncService as a task, and its result comes back through a second receiver that re-queries or
 * resyncs. onPause cancels pending queries and the running sync, and onResume starts them again.
 */
package com.torlario.apps.android.torlario.ui.phone;

import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.torlario.apps.android.torlario.R;
import com.torlario.apps.android.torlario.adapter.CollectionSelectionAdapter;
import com.torlario.apps.android.torlario.provider.ProviderContract;
import com.torlario.apps.android.torlario.sync.SyncReceiver;
import com.torlario.apps.android.torlario.sync.SyncService;
import com.torlario.apps.android.torlario.sync.executors.SyncCollections;
import com.torlario.apps.android.torlario.sync.executors.SyncContract;
import com.torlario.apps.android.torlario.sync.workers.TaskCollection;
import com.torlario.apps.android.torlario.sync.workers.TaskCollectionContent;
import com.torlario.apps.android.torlario.ui.BaseActivity;
import com.torlario.apps.android.torlario.ui.BaseFragment;
import com.torlario.apps.android.torlario.ui.CollectionSelectionActivity;
import com.torlario.apps.android.torlario.ui.core.ActionBar;
import com.torlario.apps.android.torlario.ui.core.CoreActivity;
import com.torlario.apps.android.torlario.ui.dialog.BaseDialogFragment;
import com.torlario.apps.android.torlario.ui.widget.ExtendedListView;
import com.torlario.apps.android.torlario.ui.widget.ExtendedListViewBaseAdapter;
import com.torlario.apps.android.torlario.ui.widget.PullToRefreshExtendedListView;
import com.torlario.apps.android.torlario.utils.DetachableAsyncQueryHandler;
import com.torlario.apps.android.torlario.utils.Logger;
import com.torlario.apps.android.torlario.utils.MergeCursor;

import java.util.ArrayList;
import java.util.Iterator;

public class CollectionSelectionListFragment extends ListFragment implements BaseFragment, DetachableAsyncQueryHandler.AsyncQueryListener, SyncReceiver.AsyncResultReceiver, PullToRefreshBase.OnRefreshListener, PullToRefreshBase.OnHeaderScrollListener, InputDialogRenameOrCreateCollection.ActionRenameOrCreateHandler, ChoiceDialogRenameDelete.ActionRenameDeleteHandler, NoticeDialog.ActionPositiveNegativeHandler {
	private static final String TAG = CollectionSelectionListFragment.class.getSimpleName();
	
	/********************************/
	/** Query parameters and result	*/
	/********************************/
	private static final int QUERY_COLLECTIONS_TOKEN = 2;
	/**
	 * The usage query result goes into slot 0 of cursors_ and triggers the merge. The plain
	 * collections query (token 2) only fills slot 1.
	 */
	private static final int QUERY_COLLECTIONS_USAGE_TOKEN = 3;
	/**
	 * Identifies the query that lists which collections already contain the item being placed.
	 */
	private static final int QUERY_ITEM_COLLECTIONS_TOKEN = 1;
	
	/********************************/
	/** Tasks parameters and result	*/
	/********************************/
	private static final int TASK_ADD_TO_COLLECTION_TOKEN = 1;
	/**
	 * Task tokens are pushed with each task and come back in the result bundle. The content
	 * manipulation receiver uses them to decide whether to toast and re-query.
	 */
	private static final int TASK_REMOVE_FROM_COLLECTION_TOKEN = 2;
	private static final int TASK_DELETE_COLLECTION_TOKEN = 3;
	private static final int TASK_RENAME_COLLECTION_TOKEN = 4;
	private static final int TASK_CREATE_COLLECTION_TOKEN = 5;
	
	/********************************/
	/** Dialog parameters and data	*/
	/********************************/
	private static final int DIALOG_TOKEN_DELETION = 1;
	/**
	 * One dialog class handles both create and rename, so this token, handed back in
	 * onCollectionRenameOrCreate, tells the two apart.
	 */
	private static final int DIALOG_TOKEN_CREATE = 2;
	private static final int DIALOG_TOKEN_RENAME = 3;
	
	/**
	 * Dialogs are shown under these tags so that onResume can find them again and set their
	 * handler.
	 */
	private static final String DIALOG_FRAGMENT_RENAME_DELETE_TAG = "DIALOG_RENAME_DELETE";
	private static final String DIALOG_FRAGMENT_CREATE_COLLECTION_TAG = "DIALOG_CREATE_COLLECTION";
	private static final String DIALOG_FRAGMENT_RENAME_TAG = "DIALOG_RENAME";
	private static final String DIALOG_FRAGMENT_DELETE_NOTICE_TAG = "DIALOG_DELETE_NOTICE";
	
	/**
	 * Bundle key that carries the collection id from doCollectionDeletion to
	 * onNoticePositiveButtonClicked through the notice dialog's custom data.
	 */
	private static final String NOTICE_DELETION_DATA_COLLECTION_ID = "noticeDeletion:Data:collectionId";
	
	/**
	 * Null until init runs. scheduleQueryItemCollections, onListItemClick and collection creation
	 * all dereference it, so init must come first.
	 */
	private CollectionSelectionActivity.CollectionSelectionParameter collectionSelectionParameter_ = null;
	
    /**
     * Receives results of the collection sync and routes them to this fragment's onProgress.
     */
    private SyncReceiver.DetachableAsyncResultReceiver asyncResultReceiver_;
    /**
     * Receives results of the add, remove, create, rename and delete tasks, kept apart from the
     * sync results above.
     */
    private SyncReceiver.DetachableAsyncResultReceiver asyncCollectionContentManipulationResultReceiver_;
    
    private PullToRefreshExtendedListView pullToRefreshExtendedListView_;
    private ExtendedListView extendedListView_;
    private ExtendedListViewBaseAdapter extendedListViewAdapter_ = null;
    private CollectionSelectionAdapter collectionAdapter_ = null;
    
    private View emptyScreen_ = null;
    private TextView emptyScreenTitle_ = null;
    private TextView emptyScreenDescription_ = null;
    private View noConnectivityScreen_ = null;
    
    private View loadingScreen_ = null;
    private TextView loadingScreenText_ = null;
    
    private View noSearchResultScreen_ = null;
    
    /**
     * Ids of the collections that hold the item. It is rebuilt from the item query, toggled by
     * taps, and passed to the adapter to mark selected rows.
     */
    private ArrayList<String> itemCollectionsList_ = new ArrayList<String>();
    
    private DetachableAsyncQueryHandler asyncQueryHandler_;
    
	private SyncCollections syncCollections_;
	
	private String searchQuery_ = null;
	/**
	 * Built from cursors_ each time the usage query completes and handed to the adapter.
	 */
	private MergeCursor mergedCursor_ = null;

	/**
	 * Slot 0 holds the recent-collections cursor and slot 1 the full name-sorted cursor. The merge
	 * uses whatever slot 1 holds when slot 0 arrives.
	 */
	private Cursor[] cursors_ = new Cursor[2];
	
	
	/**
	 * Switch shown in the create dialog, checked by default. Nothing happens on toggle;
	 * onCollectionRenameOrCreate reads isChecked() when the collection is created to pass the
	 * public/private choice.
	 */
	private BaseDialogFragment.ActionSwitch dialogActionPublicPrivateCollection_ = new BaseDialogFragment.ActionSwitch() {
		@Override
		public void onActionSwitched(boolean checked) {	}
		@Override
		public boolean isDefaultChecked() {	return true; }
		@Override
		public int getType() { return TYPE_SWITCH; }
		@Override
		public int getId() { return 0; }
		@Override
		public int getDrawable() { return 0; }
		@Override
		public int getBackgroundDrawable() {
			return R.drawable.shared_phone_switch_background;
		}
		@Override
		public int getThumbDrawable() {
			return R.drawable.shared_phone_switch_state_selector;
		}
		@Override
		public CharSequence getTextOn() {
			return null;
		}
		@Override
		public CharSequence getTextOff() {
			return null;
		}
	};
	
	
	/*******************************/
	/** Life cycle methods		*/
	/*****************************/
	
	public void init(CollectionSelectionActivity.CollectionSelectionParameter collectionSelectionParameter) {
		// scheduleQueryItemCollections uses asyncQueryHandler_, which onCreate builds, so init has
		// to be called after onCreate.
		collectionSelectionParameter_ = collectionSelectionParameter;
		
		// ContentProvider operations
		scheduleQueryItemCollections();
	}
	
	/**
	 * Called to do initial creation of the fragment
	 * */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The hosting activity must be a BaseActivity; the action bar, connectivity checks and
		// content resolver all come from it.
		final BaseActivity baseActivity = (BaseActivity)this.getActivity();
		
		// Initialize the action bar
		baseActivity.getTheActionBar().addAction(new ActionBar.ActionButton() {
			@Override
			public int getType() { return TYPE_BUTTON; }
			@Override
			public int getId() { return 0; }
			@Override
			public CharSequence getText() { return null; }
			@Override
			public int getDrawable() { return R.drawable.add_phone_button_selector;	}
			@Override
			public void onActionClicked() {
				// The add button does nothing while offline. Online, it opens the create dialog,
				// whose answer returns through onCollectionRenameOrCreate with
				// DIALOG_TOKEN_CREATE.
				if (baseActivity.isOnline()) {
					Resources resources = CollectionSelectionListFragment.this.getResources();
					
			        InputDialogRenameOrCreateCollection dialogCreate = new InputDialogRenameOrCreateCollection();
			        dialogCreate.setTitle(resources.getString(R.string.collection_create_title));
			        dialogCreate.setInputHint(resources.getString(R.string.collection_create_hint));
			        dialogCreate.setDialogToken(DIALOG_TOKEN_CREATE);
			        dialogCreate.setActionHandler(CollectionSelectionListFragment.this);
			        // Attaches the shared switch so that its checked state can later be read when
			        // the collection is created.
			        dialogCreate.addAction(CollectionSelectionListFragment.this.dialogActionPublicPrivateCollection_);
			        dialogCreate.show(CollectionSelectionListFragment.this.getFragmentManager(), DIALOG_FRAGMENT_CREATE_COLLECTION_TAG);
				}
			}
		});
		
		// Content provider
		asyncQueryHandler_ = new DetachableAsyncQueryHandler(baseActivity.getContentResolver(), this);
		
		// Synchronize collections
		asyncResultReceiver_ = new SyncReceiver.DetachableAsyncResultReceiver();
        asyncResultReceiver_.setReceiver(this);
        
        // Synchronize collection's content manipulation, add/remove item to/from collection with asyncQuery
        asyncCollectionContentManipulationResultReceiver_ = new SyncReceiver.DetachableAsyncResultReceiver();
        asyncCollectionContentManipulationResultReceiver_.setReceiver(new SyncReceiver.AsyncResultReceiver() {
			@Override
			public void onProgress(int resultCode, Bundle resultData) {
				// Task results can arrive after the fragment has lost its activity; then they are
				// only logged.
				if (CollectionSelectionListFragment.this.getActivity() == null) {
					Logger.info(TAG, "no activity found");
				} else {
					Resources resources = CollectionSelectionListFragment.this.getResources();
					// The task token put in the result bundle under this key tells which kind of
					// task reported.
					int token = resultData.getInt("com.torlario.apps.android.torlario.extra.TOKEN");
					
					switch(resultCode) {
					// Task finished
					case SyncContract.STATUS_FINISHED:
						// Add and remove need no refresh here: the tap that pushed them already
						// updated the selection and finishes the activity. Create, rename and
						// delete re-query the list, and delete also shows a confirmation toast.
						if (token != TASK_ADD_TO_COLLECTION_TOKEN && token != TASK_REMOVE_FROM_COLLECTION_TOKEN) {
							if (token == TASK_DELETE_COLLECTION_TOKEN) {
								String message = resources.getString(R.string.collection_has_been_deleted);
								Toast toast=Toast.makeText(CollectionSelectionListFragment.this.getActivity(), message, Toast.LENGTH_SHORT);
								toast.show();
							}
							
							CollectionSelectionListFragment.this.scheduleQueryCollections();
						}
						
						break;
					// Task error
					case SyncContract.STATUS_ERROR:
						Toast toast=Toast.makeText(CollectionSelectionListFragment.this.getActivity(), resources.getString(R.string.error_while_processing_request), Toast.LENGTH_SHORT);
						toast.show();  
						
						// On failure, the checked row is cleared and a full sync is started so the
						// list reflects the server's state again.
						final ListView listView = getListView();
						listView.setItemChecked(listView.getCheckedItemPosition(), false);
						
						CollectionSelectionListFragment.this.scheduleSyncCollections();
						break;
					}
				}
			}
        });
        
        // Synchronize module
        syncCollections_ = new SyncCollections(baseActivity, 0, asyncResultReceiver_);
	}
	
	/**
	 * Called when the fragment is being destroyed
	 * */
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Creates and returns the view hierarchy of the fragment
	 * */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_collection_selection_list, container, false);
		
	    // The pull-to-refresh wrapper owns the real list view; refresh and header-scroll callbacks
	    // both come back to this fragment.
	    pullToRefreshExtendedListView_ = (PullToRefreshExtendedListView) v.findViewById(R.id.pulltorefresh_view);
	    extendedListView_ = pullToRefreshExtendedListView_.getRefreshableView();
		
		emptyScreen_ = v.findViewById(R.id.empty_screen);
		emptyScreenTitle_ = (TextView)v.findViewById(R.id.empty_screen_title);
		emptyScreenDescription_ = (TextView)v.findViewById(R.id.empty_screen_description);
		noConnectivityScreen_ = v.findViewById(R.id.no_connectivity_screen);
		loadingScreen_ = v.findViewById(R.id.loading_screen);
		loadingScreenText_ = (TextView)v.findViewById(R.id.loading_text);
		// These overlays are switched by the prepare* methods, which show one and hide the rest.
		noSearchResultScreen_ = v.findViewById(R.id.no_search_result_screen);
		
		pullToRefreshExtendedListView_.setDisableScrollingWhileRefreshing(false);
		pullToRefreshExtendedListView_.setOnRefreshListener(this);
		pullToRefreshExtendedListView_.setOnHeaderScrollListener(this);
		
		// Working on the list view
		extendedListView_.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		extendedListView_.setCacheColorHint(0);
		
        // The current collection id is passed only if init has already run, otherwise null. The
        // adapter starts with no cursor, and onCollectionsQueryComplete supplies one.
        collectionAdapter_ = new CollectionSelectionAdapter(collectionSelectionParameter_ != null ? collectionSelectionParameter_.getCurrentCollectionId() : null, getActivity(), null, false);
		extendedListViewAdapter_ = new ExtendedListViewBaseAdapter(collectionAdapter_);
		
		// Directly add (the only one) section header to avoid the need to enter the listview "section" scheme
    	extendedListView_.setSectionHeader(inflater.inflate(R.layout.collection_selection_list_section_header, extendedListView_, false), 255);
        extendedListView_.setExtendedAdapter(extendedListViewAdapter_);
		
		// Long taps open the rename/delete choice only when online. The method returns true only
		// when the dialog was shown, so in every other case the long press is not consumed.
		extendedListView_.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				boolean use = false;
				
				if (CollectionSelectionListFragment.this.getActivity() != null) {
					BaseActivity baseActivity = (BaseActivity)CollectionSelectionListFragment.this.getActivity();
					
					if (baseActivity.isOnline()) {
				        CollectionSelectionAdapter.DataHolder dataHolder = null;
				        
				        try {
				        	// A row whose tag is not a DataHolder yields false without showing a
				        	// dialog.
				        	dataHolder = (CollectionSelectionAdapter.DataHolder)view.getTag();
				        } catch (ClassCastException e) {
				        	return use;
				        }
				        
				        String collectionId = dataHolder.id;
				        String collectionName = dataHolder.name;
	
				        Resources resources = baseActivity.getResources();
	
				        ChoiceDialogRenameDelete dialogRenameDelete = new ChoiceDialogRenameDelete();
			    		dialogRenameDelete.setTitle(dataHolder.name);
				        dialogRenameDelete.setActionHandler(CollectionSelectionListFragment.this);
				        dialogRenameDelete.setCollectionInformation(collectionId, collectionName);
				        dialogRenameDelete.show(CollectionSelectionListFragment.this.getFragmentManager(), DIALOG_FRAGMENT_RENAME_DELETE_TAG);
	
						use = true;
					}
				}
				
				return use;
			}
		});
        
		return v;
	}
	
	@Override
	public void doCollectionRename(String collectionId, String collectionName) {
		// Called from the rename/delete choice dialog. It opens the input dialog prefilled with
		// the current name and carrying the id; the answer returns through
		// onCollectionRenameOrCreate with DIALOG_TOKEN_RENAME. Nothing is shown when detached or
		// offline.
		if (getActivity() == null) return;
		if (!((BaseActivity)getActivity()).isOnline()) return;
		
		BaseActivity baseActivity = (BaseActivity)getActivity();
		Resources resources = baseActivity.getResources();
		
        InputDialogRenameOrCreateCollection dialogRenameCollection = new InputDialogRenameOrCreateCollection();
        dialogRenameCollection.setTitle(resources.getString(R.string.collection_rename_title));
        dialogRenameCollection.setDialogToken(DIALOG_TOKEN_RENAME);
        dialogRenameCollection.setInput(collectionName);
        dialogRenameCollection.setInputHint(resources.getString(R.string.collection_rename_hint));
        dialogRenameCollection.setActionHandler(this);
        dialogRenameCollection.setCollectionId(collectionId);
        dialogRenameCollection.show(getFragmentManager(), DIALOG_FRAGMENT_RENAME_TAG);
	}
	
	@Override
	public void doCollectionDeletion(String collectionId, String collectionName) {
		// Asks for confirmation before deleting. The id travels in the dialog's custom data, and
		// onNoticePositiveButtonClicked pushes the delete task.
		if (getActivity() == null) return;
		if (!((BaseActivity)getActivity()).isOnline()) return;
		
		BaseActivity baseActivity = (BaseActivity)getActivity();
		Resources resources = this.getResources();
		
		NoticeDialog noticeDialog = new NoticeDialog();

		// The collection name fills the placeholder of the delete message.
		String message = resources.getString(R.string.delete_collection_message, collectionName);
		
		noticeDialog.setTitle(resources.getString(R.string.delete_collection_title));
		noticeDialog.setTitleIcon(R.drawable.phone_dialog_icon_information);
		noticeDialog.setMessage(message);
		
		noticeDialog.setDialogToken(DIALOG_TOKEN_DELETION);
		noticeDialog.setActionHandler(this);
		
		Bundle customData = new Bundle();
		customData.putString(NOTICE_DELETION_DATA_COLLECTION_ID, collectionId);
		noticeDialog.setCustomData(customData);
		
		noticeDialog.setPositiveButtonText(R.string.delete_collection_button_ok);
		
		noticeDialog.setNegativeButtonText(R.string.delete_collection_button_cancel);
		
		noticeDialog.show(getFragmentManager(), DIALOG_FRAGMENT_DELETE_NOTICE_TAG);
	}
	
	/**
	 * Called when the Fragment is visible to the user
	 * This is generally
	 * tied to Activity.onResume of the containing Activity's lifecycle 
	 * */
	@Override
	public void onResume() {
		super.onResume();
		
		// The hosting activity must be a CoreActivity for the search and drop-shadow calls.
		CoreActivity activity = (CoreActivity)getActivity();
		activity.getTheActionBar().enableSearch();
		activity.hideActionBarDropShadow();
		
		// Every resume reloads the item's collections and the list and starts a sync, because
		// onPause cancelled whatever was pending.
		scheduleQueryItemCollections();
		scheduleQueryCollections();
		scheduleSyncCollections();
		
		Fragment fragment = null;
		
		// Make sure BaseDialogFragment knows its listener 
		fragment = this.getFragmentManager().findFragmentByTag(DIALOG_FRAGMENT_CREATE_COLLECTION_TAG);
		
		if (fragment != null && (fragment instanceof InputDialogRenameOrCreateCollection)) {
			InputDialogRenameOrCreateCollection dialogCreateCollection = (InputDialogRenameOrCreateCollection)fragment;
			
			dialogCreateCollection.setActionHandler(this);
			
			// Setup action
			dialogCreateCollection.addAction(this.dialogActionPublicPrivateCollection_);
		}
		
		fragment = this.getFragmentManager().findFragmentByTag(DIALOG_FRAGMENT_RENAME_DELETE_TAG);
		
		if (fragment != null && (fragment instanceof ChoiceDialogRenameDelete)) {
			ChoiceDialogRenameDelete dialogRenameDelete = (ChoiceDialogRenameDelete)fragment;
			dialogRenameDelete.setActionHandler(this);
		}
		
		fragment = this.getFragmentManager().findFragmentByTag(DIALOG_FRAGMENT_RENAME_TAG);
		
		if (fragment != null && (fragment instanceof InputDialogRenameOrCreateCollection)) {
			InputDialogRenameOrCreateCollection dialogRenameCollection = (InputDialogRenameOrCreateCollection)fragment;
			dialogRenameCollection.setActionHandler(this);
		}
		
		fragment = this.getFragmentManager().findFragmentByTag(DIALOG_FRAGMENT_DELETE_NOTICE_TAG);
		
		if (fragment != null && (fragment instanceof NoticeDialog)) {
			NoticeDialog noticeDialog = (NoticeDialog)fragment;
			noticeDialog.setActionHandler(this);
		}
	}
	
	/**
	 * Called when the Fragment is no longer resumed.
	 * This is generally tied to Activity.onPause of the containing
	 * Activity's lifecycle
     */
	@Override
	public void onPause() {
		super.onPause();
		
		// Stops queries and a running sync so that no result arrives while paused; onResume
		// restarts both.
		cancelIO();
	}
	
	/*****************************************/
	/** Communication methods				*/
	/** 1) asynchronous query methods		*/
	/***************************************/
	
	@Override
	public void onQueryComplete(int token, Object cookie, Cursor cursor) {
		// Results arriving after detach or while not resumed are closed and dropped; onResume
		// queries again anyway.
		if (this.getActivity() == null) { if (cursor != null) cursor.close(); return; }
		if (!isResumed()) { if (cursor != null) cursor.close(); return; }
		
		switch(token) {
		case QUERY_COLLECTIONS_TOKEN:
			// Only stored. The list is rebuilt when the usage query completes.
			this.cursors_[1] = cursor;
			break;
			
		case QUERY_COLLECTIONS_USAGE_TOKEN:
			this.cursors_[0] = cursor;
			
			// Merge the collections usage cursor with the collections cursor
			this.mergedCursor_ = new MergeCursor(this.cursors_);
			
			// A merge of two null results has no columns, and is shown as no result.
			this.onCollectionsQueryComplete(mergedCursor_.getColumnCount() > 0 ? mergedCursor_ : null);
			break;
		// Rebuilds the selected-ids list from the item query.
		case QUERY_ITEM_COLLECTIONS_TOKEN:
			this.onItemCollectionsQueryComplete(cursor);
			break;
		}
	}
	
	/*****************************************/
	/** Communication methods				*/
	/** 2) asynchronous webservice methods	*/
	/*****************************************/
	
	@Override
	public void onProgress(int resultCode, Bundle resultData) {
		if (this.getActivity() == null) {
			Logger.info(TAG, "no activity found");
		} else {
			// Both finish and error end the pull-to-refresh and re-query, so local data is shown
			// whatever the sync outcome. New items re-query while the sync keeps running.
			switch(resultCode) {
			case SyncContract.STATUS_ERROR:
				this.pullToRefreshExtendedListView_.onRefreshComplete();
				
				this.scheduleQueryCollections();
				break;
			case SyncContract.STATUS_FINISHED:
				this.pullToRefreshExtendedListView_.onRefreshComplete();
				
				this.scheduleQueryCollections();
				break;
			case SyncContract.STATUS_NEW_ITEMS_ADDED:
				this.scheduleQueryCollections();
				break;
			}
		}
	}
	
	@Override
	public void onListItemClick(ListView listView, View v, int position, long id) {
		// Toggles membership. Example: with itemCollectionsList_ = [A, B], tapping B removes it,
		// leaves [A] and pushes a remove task. Tapping C then adds it, gives [A, C] and pushes an
		// add task.
		final CollectionSelectionAdapter.DataHolder dataHolder = (CollectionSelectionAdapter.DataHolder)v.getTag();
		
		Resources resources = this.getResources();
		
		// Try to find the value
		boolean reverse = false;
		
		// Removal through the iterator keeps the loop valid. The break stops at the first match,
		// so only one entry is removed.
		for (Iterator<String> iter = this.itemCollectionsList_.iterator(); iter.hasNext();) {
			String id_ = iter.next();
			
			if (id_.equals(dataHolder.id)) {
				reverse = true;
				iter.remove();
				break;
			}
		}
		
		if (!reverse) {
			this.itemCollectionsList_.add(dataHolder.id);
		}
		
		// The adapter is updated before the task is pushed, so the row's mark changes at once.
		collectionAdapter_.setSelectedCollectionIds(itemCollectionsList_);

		// Synchronize in reference collection on servers
		TaskCollectionContent taskCollectionContent = new  TaskCollectionContent(this.getActivity(), asyncCollectionContentManipulationResultReceiver_);
		
		if (!reverse) {
			// Adding needs the item's connection id, item id and reference from the selection
			// parameter, plus the collection's id and update date from the row.
			taskCollectionContent.addItem(collectionSelectionParameter_.getItemConnectionId(), collectionSelectionParameter_.getItemId(), dataHolder.id, dataHolder.updateDate, collectionSelectionParameter_.getItemRef());
			
			// Add to collection
			SyncService.getInstance().pushTask(this.getActivity(), TASK_ADD_TO_COLLECTION_TOKEN, taskCollectionContent);
		} else {
			taskCollectionContent.removeItem(dataHolder.id, dataHolder.updateDate, null, collectionSelectionParameter_.getItemRef());
			SyncService.getInstance().pushTask(this.getActivity(), TASK_REMOVE_FROM_COLLECTION_TOKEN, taskCollectionContent);
		}
		
		// Automatically quit (with finish) the activity when the user make an action
		listView.post(new Runnable() {
			public void run() {
				CollectionSelectionListFragment.this.getActivity().finish();
			}
		});
	}
	
	/**
	 * Cancel all IO operations that might ran (Contain all IO operations that SHOULD NOT be launched later)
	 * */
	private void cancelIO() {
		// Runs on pause and on account removal. It covers the sync and the collection and item
		// queries.
		cancelNetworkRequest();
		cancelContentProviderRequest();
	}
	
	/**
	 * Cancel all network requests
	 * */
	private void cancelNetworkRequest() {
		// -------------------------------------
		// First try to cancel running sync workers
		// -------------------------------------
		cancelSyncCollections();
	}
	
	/**
	 * Cancel all ContentProvider requests
	 * */
	private void cancelContentProviderRequest() {
		// Pending insert or update work is not cancelled here, only the two query kinds.
		cancelQueryItemCollections();
		cancelQueryCollections();
	}
	
	private void scheduleQueryItemCollections() {
		// Asks the provider for the collections of the item identified by its connection id and
		// item id. Requires both init and onCreate to have run.
		this.asyncQueryHandler_.startQuery(QUERY_ITEM_COLLECTIONS_TOKEN, Integer.valueOf(0), ProviderContract.Content.buildCollectionUri(collectionSelectionParameter_.getItemConnectionId(), collectionSelectionParameter_.getItemId()), null, null, null, null);
	}
	
	private void cancelQueryItemCollections() {
		this.asyncQueryHandler_.cancelOperation(QUERY_ITEM_COLLECTIONS_TOKEN);
	}
	
	private void onItemCollectionsQueryComplete(Cursor cursor) {
		// Clearing first means a null cursor leaves no collection selected.
		itemCollectionsList_.clear();
		
		if (cursor != null) {
			// The item query must return a collection_id column; getColumnIndexOrThrow throws
			// otherwise.
			int indexCollectionId = cursor.getColumnIndexOrThrow("collection_id");
			
			if (cursor.moveToFirst()) {
				do {
					itemCollectionsList_.add(cursor.getString(indexCollectionId));
				} while (cursor.moveToNext());
			}
			
			// The ids are copied into the list, so the cursor is closed here and not handed to the
			// adapter.
			cursor.close();
		}
		
		collectionAdapter_.setSelectedCollectionIds(itemCollectionsList_);
	}
	
	/**
	 * Query the collection cursor
	 * */
	private void scheduleQueryCollections() {
		String selection = null;
		
		// Example: searchQuery_ "rock" gives collection_name LIKE '%rock%'. sqlEscapeString quotes
		// the pattern and doubles any single quotes inside it. An empty or null query means no
		// filter.
		if (this.searchQuery_ != null && this.searchQuery_.length() != 0) {
			selection = "collection_name LIKE " + DatabaseUtils.sqlEscapeString("%" + this.searchQuery_ + "%");
		}
		
		// The constant column marks each row's origin: '0' for the name-sorted list, '1' for the
		// recent rows.
		String[] nonUsedCollectionsProjectionInQuery = { "'0' AS collection_is_rated" };
		asyncQueryHandler_.startQuery(QUERY_COLLECTIONS_TOKEN, Integer.valueOf(0), ProviderContract.Collection.CONTENT_URI, nonUsedCollectionsProjectionInQuery, selection, null, "LOWER(collection_name)");
		
		// Most used collections
		String[] usedCollectionsProjectionInQuery = { "'1' AS collection_is_rated" };
		// The sort order string also carries LIMIT 5, so this returns at most the five most
		// recently updated collections that match the same filter.
		asyncQueryHandler_.startQuery(QUERY_COLLECTIONS_USAGE_TOKEN, Integer.valueOf(0), ProviderContract.Collection.CONTENT_URI, usedCollectionsProjectionInQuery, selection, null, "collection_update_date DESC LIMIT 5");
	}
	
	private void cancelQueryCollections() {
		// Both halves of the merged list are cancelled together so no stale half is stored.
		this.asyncQueryHandler_.cancelOperation(QUERY_COLLECTIONS_TOKEN);
		this.asyncQueryHandler_.cancelOperation(QUERY_COLLECTIONS_USAGE_TOKEN);
	}
	
	private void onCollectionsQueryComplete(Cursor cursor) {
		BaseActivity baseActivity = (BaseActivity)this.getActivity();
		
		// For an empty or missing result, the overlay is chosen in this order: a running sync
		// shows loading, offline shows no connectivity, no search shows the empty screen, and an
		// active search shows no search result.
		if (cursor == null || cursor.getCount() == 0) {
			// Check if the sync is ongoing, just show the loading screen
			if (this.isSyncCollectionsRunning()) {
				prepareLoadingScreen(null);
			} else {
				// Check if we have a network connectivity
				if (baseActivity == null || !baseActivity.isOnline()) {
					prepareNoConnectivityScreen();
				} else {
					// If we have search query set, make a specific no search result
					if (searchQuery_ == null || searchQuery_.length() == 0) {
						prepareEmptyScreen(R.string.empty_screen_title_collection, R.string.empty_screen_description_collection_selection);
					} else {
						prepareNoSearchResultScreen();
					}
				}
			}
		}
		
		// Set the new cursor on the adapter
		if (collectionAdapter_.getCursor() != null) baseActivity.stopManagingCursor(collectionAdapter_.getCursor());
		collectionAdapter_.changeCursor(cursor);
		if (cursor != null) baseActivity.startManagingCursor(cursor);
	}
	
	private void scheduleSyncCollections() {
		// Sync collections if no synchronisation is already running
		if (!this.isSyncCollectionsRunning()) {
			// An AsyncTask instance can execute only once, so a finished one is replaced. A
			// pending instance, such as the one made in onCreate, is reused.
			if (syncCollections_ == null || syncCollections_.getStatus() == AsyncTask.Status.FINISHED) {
				syncCollections_ = new SyncCollections(getActivity(), 0, asyncResultReceiver_);
			}
			
			this.syncCollections_.syncCollections();
		}
	}
	
	private void cancelSyncCollections() {
		// Only a running sync is cancelled. The field is cleared so the next schedule builds a
		// fresh instance, and the refresh indicator is reset here.
		if (syncCollections_ != null && syncCollections_.getStatus() == AsyncTask.Status.RUNNING) {
			syncCollections_.cancel(true);
			syncCollections_ = null;
			
			pullToRefreshExtendedListView_.onRefreshComplete();
		}
	}
	
	private boolean isSyncCollectionsRunning() {
		// Running means the AsyncTask status is RUNNING; pending or finished instances count as
		// idle.
		return (syncCollections_ != null && syncCollections_.getStatus() == AsyncTask.Status.RUNNING);
	}

	/*********************************/
	/** UI specific methods			*/
	/*******************************/
	private void prepareLoadingScreen(String text) {
		// Each prepare* method makes one overlay visible and hides the other three.
		loadingScreen_.setVisibility(View.VISIBLE);
		
		/**
		 * show the default loading text when none is given
		 * */
		if (text == null) {
			Resources resources = getResources();
			loadingScreenText_.setText(resources.getString(R.string.loading_text));
		} else {
			loadingScreenText_.setText(text);
		}
		
		noConnectivityScreen_.setVisibility(View.GONE);
		emptyScreen_.setVisibility(View.GONE);
		noSearchResultScreen_.setVisibility(View.GONE);
	}
	
	/**
	 * Title and description come from string resource ids, so callers pass R.string values.
	 */
	private void prepareEmptyScreen(int resourceIdTitle, int resourceIdDescription) {
		Resources resources = getResources();
		
		loadingScreen_.setVisibility(View.GONE);
		noConnectivityScreen_.setVisibility(View.GONE);
		noSearchResultScreen_.setVisibility(View.GONE);
		
		emptyScreen_.setVisibility(View.VISIBLE);
		emptyScreenTitle_.setText(resources.getString(resourceIdTitle));
		emptyScreenDescription_.setText(resources.getString(resourceIdDescription));
	}
	
	private void prepareNoConnectivityScreen() {
		loadingScreen_.setVisibility(View.GONE);
		noConnectivityScreen_.setVisibility(View.VISIBLE);
		emptyScreen_.setVisibility(View.GONE);
		noSearchResultScreen_.setVisibility(View.GONE);
	}
	
	private void prepareNoSearchResultScreen() {
		loadingScreen_.setVisibility(View.GONE);
		noConnectivityScreen_.setVisibility(View.GONE);
		emptyScreen_.setVisibility(View.GONE);
		noSearchResultScreen_.setVisibility(View.VISIBLE);
	}

	/**
	 * Called when a pull to refresh is triggered
	 * */
	@Override
	public void onRefresh() {
		// A pull to refresh does nothing new if a sync is already running; its completion ends the
		// refresh through onProgress.
		this.scheduleSyncCollections();
	}

	/**
	 * Called when the list header is scrolled
	 * */
	@Override
	public void onHeaderScrolled(int y) {
		CoreActivity activity = (CoreActivity)getActivity();
		// The header offset can be negative, so its absolute value sets the shadow height. For
		// example, y = -12 gives a height of 12.
		activity.setActionBarDropShadowHeight(Math.abs(y));
	}
	
	@Override
	public void onScrollToTop() {
		setSelection(0);
	}

	@Override
	public void onTorlarioAccountDestroyed() {
		// After the account is removed, pending work stops, the list returns to the top, and the
		// adapter drops its cursor.
		cancelIO();
		onScrollToTop();
		
		// Clear cursor contents
		if (this.collectionAdapter_ != null) {
			if (getActivity() != null) getActivity().stopManagingCursor(this.collectionAdapter_.getCursor());
			this.collectionAdapter_.changeCursor(null);
		}
	}

	/************************************************/
	/** Management method of search widget events	*/
	/**********************************************/
	@Override
	public boolean onSearchRequested() {
		// Disable contextual search to apply the same behavior on phone and tablet
		return false;
	}

	@Override
	public void searchQueryChanging(String query) {
		// Every change of the search text re-runs both collection queries with the new filter.
		// searchQueryChanged takes the same path.
		this.searchQuery_ = query;
		this.scheduleQueryCollections();
	}

	@Override
	public void searchQueryChanged(String query) {
		this.searchQueryChanging(query);
	}
	
	/*****************************************************************/
	/** Network connectivity change management						*/
	/*****************************************************************/

	@Override
	public boolean onConnectivityChange(boolean isOnline) {
		// Coming online with no sync running shows loading and starts a sync. Going offline shows
		// the no-connectivity screen and consumes the event only when the list has no rows. Every
		// other case returns false.
		boolean consumeEvent = false;
		
		if (isOnline) {
			if (!this.isSyncCollectionsRunning()) {
				prepareLoadingScreen(null);
				scheduleSyncCollections();
			}
		} else {
			if (this.collectionAdapter_.getCount() == 0) {
				prepareNoConnectivityScreen();
				consumeEvent = true;
			}
		}
		
		return consumeEvent;
	}

	/*****************************************************************/
	/** phone collections list, rename create specific			*/
	/***************************************************************/
	
	@Override
	public boolean onCollectionRenameOrCreate(int dialogToken, String collectionId, String collectionName) {
		// Returns true only when a task was pushed and the activity is finishing. It returns false
		// when detached, not resumed, for blank input or for a name already taken.
		boolean success = false;
		
		if (this.getActivity() == null) return success;
		if (!this.isResumed()) return success;
		
		String inputResult = collectionName;
		// Surrounding spaces are dropped, so "  Jazz " becomes "Jazz" and "   " counts as empty.
		if (inputResult != null) inputResult = inputResult.trim();
		BaseActivity baseActivity = (BaseActivity)this.getActivity();
		Resources resources = this.getResources();
		
		if (inputResult == null || inputResult.length() == 0) {
			// Show a toast message
			Toast toast=Toast.makeText(baseActivity, resources.getString(R.string.collection_input_empty), Toast.LENGTH_SHORT);
			toast.show();
		} else {
			TaskCollection taskCollection;
			
			// Create checks names with LIKE and no wildcards, which SQLite compares without ASCII
			// case; rename checks with =, which is exact. With "Jazz" existing, creating "jazz" is
			// rejected but renaming to "jazz" passes.
			if (dialogToken == DIALOG_TOKEN_CREATE) {
				// Check if the collection already exists
				Cursor cursor = baseActivity.getContentResolver().query(ProviderContract.Collection.CONTENT_URI, null, "collection_name LIKE " + DatabaseUtils.sqlEscapeString(inputResult), null, null);
				
				if (cursor != null) {
					if (cursor.getCount() == 1) {
						cursor.close();
						
						// Show a toast message
						Toast toast=Toast.makeText(baseActivity, resources.getString(R.string.collection_already_exists), Toast.LENGTH_SHORT);
						toast.show();
						
						return false;
					} else {
						cursor.close();
					}
				}
				
				taskCollection = new TaskCollection(baseActivity, asyncCollectionContentManipulationResultReceiver_);
				// One task creates the collection and adds the item to it. The switch's checked
				// state supplies the public/private choice.
				taskCollection.createCollectionAndAddItem(inputResult, 1, collectionSelectionParameter_.getItemConnectionId(), collectionSelectionParameter_.getItemId(), collectionSelectionParameter_.getItemRef(), dialogActionPublicPrivateCollection_.isChecked());

				// Add to collection
				SyncService.getInstance().pushTask(baseActivity, TASK_CREATE_COLLECTION_TOKEN, taskCollection);
			} else if (dialogToken == DIALOG_TOKEN_RENAME){
				// Check if the collection already exists
				Cursor cursor = baseActivity.getContentResolver().query(ProviderContract.Collection.CONTENT_URI, null, "collection_name = " + DatabaseUtils.sqlEscapeString(inputResult), null, null);
				
				if (cursor != null) {
					if (cursor.getCount() == 1) {
						cursor.close();
						
						// Show a toast message
						Toast toast=Toast.makeText(baseActivity, resources.getString(R.string.collection_already_exists), Toast.LENGTH_SHORT);
						toast.show();
						
						return false;
					} else {
						cursor.close();
					}
				}

				taskCollection = new TaskCollection(this.getActivity(), asyncCollectionContentManipulationResultReceiver_);
				taskCollection.renameCollection(collectionId, inputResult);
				SyncService.getInstance().pushTask(this.getActivity(), TASK_RENAME_COLLECTION_TOKEN, taskCollection);
			}

			// Automatically quit (with finish) the activity when the user make an action
			baseActivity.finish();
			
			// Reached for both create and rename once the task has been pushed and the activity is
			// finishing.
			success = true;
		}
		
		return success;
	}

	/**************************************/
	/** Management of dialogs			*/
	/************************************/
	
	@Override
	public void onNoticePositiveButtonClicked(int dialogToken, Bundle customData) {
		// Reads the collection id stored by doCollectionDeletion. The task's result comes back
		// through the content manipulation receiver, which shows a toast and re-queries.
		if (dialogToken == DIALOG_TOKEN_DELETION) {
			TaskCollection taskCollection = new TaskCollection(this.getActivity(), asyncCollectionContentManipulationResultReceiver_);
			String collectionId = customData.getString(NOTICE_DELETION_DATA_COLLECTION_ID);
			
			taskCollection.removeCollection(collectionId);
			
			// Remove collection
			SyncService.getInstance().pushTask(this.getActivity(), TASK_DELETE_COLLECTION_TOKEN, taskCollection);
		}
	}
	
	/**
	 * Cancelling the deletion needs no action from this fragment.
	 */
	@Override
	public void onNoticeNegativeButtonClicked(int dialogToken, Bundle customData) {}
}
