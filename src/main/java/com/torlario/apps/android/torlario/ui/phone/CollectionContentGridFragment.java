package com.torlario.apps.android.torlario.ui.phone;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.torlario.apps.android.torlario.R;
import com.torlario.apps.android.torlario.adapter.CollectionItemsAdapter;
import com.torlario.apps.android.torlario.adapter.ShareIntentAdapter;
import com.torlario.apps.android.torlario.provider.ProviderContract;
import com.torlario.apps.android.torlario.sync.SyncReceiver;
import com.torlario.apps.android.torlario.sync.SyncService;
import com.torlario.apps.android.torlario.sync.executors.SyncCollectionContent;
import com.torlario.apps.android.torlario.sync.executors.SyncCollections;
import com.torlario.apps.android.torlario.sync.executors.SyncContract;
import com.torlario.apps.android.torlario.sync.workers.TaskCollection;
import com.torlario.apps.android.torlario.sync.workers.TaskCollectionContent;
import com.torlario.apps.android.torlario.sync.workers.TaskShareItem;
import com.torlario.apps.android.torlario.ui.BaseActivity;
import com.torlario.apps.android.torlario.ui.BaseFragment;
import com.torlario.apps.android.torlario.ui.FullscreenActivity;
import com.torlario.apps.android.torlario.ui.OpenLinkActivity;
import com.torlario.apps.android.torlario.ui.SearchActivity;
import com.torlario.apps.android.torlario.ui.core.ActionBar;
import com.torlario.apps.android.torlario.ui.core.CoreActivity;
import com.torlario.apps.android.torlario.ui.dialog.BaseDialogFragment;
import com.torlario.apps.android.torlario.ui.dialog.ChoiceDialog;
import com.torlario.apps.android.torlario.ui.widget.FlexGridFragment;
import com.torlario.apps.android.torlario.ui.widget.FlexGridView;
import com.torlario.apps.android.torlario.utils.Analytics;
import com.torlario.apps.android.torlario.utils.DetachableAsyncQueryHandler;
import com.torlario.apps.android.torlario.utils.Logger;

import java.net.URISyntaxException;

/**
 * The class {@link CollectionContentGridFragment} displays the items of a
 * collection inside a {@link FlexGridView} widget.
 * 
 */
public class CollectionContentGridFragment extends FlexGridFragment implements
    BaseFragment,
    DetachableAsyncQueryHandler.AsyncQueryListener,
    SyncReceiver.AsyncResultReceiver {

  private static final String TAG = CollectionContentGridFragment.class.getSimpleName();

  private FlexGridView flexGridView_;
  private View emptyScreen_ = null; 
  private TextView emptyScreenTitle_ = null;
  private TextView emptyScreenDescription_ = null;
  private View noConnectivityScreen_ = null;
  private View loadingScreen_ = null;
  private CollectionItemsAdapter collectionItemsAdapter_;

  // Tasks
  private static final int TASK_TOKEN_REMOVE_ITEM = 1;
  private static final int TASK_TOKEN_SHARE_ITEM = 2;
  private static final int TASK_TOKEN_UNSHARE_ITEM = 3;
  private static final int TASK_TOKEN_SHARE_COLLECTION = 4;
  /**
   * Separate from asyncResultReceiver_ so task tokens can reuse the numeric values of the sync
   * tokens without being confused with them.
   */
  private SyncReceiver.DetachableAsyncResultReceiver asyncItemTaskResultReceiver_;

  // Context menu
  private static final int CONTEXT_MENU_ITEM_REMOVE = 1;
  private static final int CONTEXT_MENU_ITEM_SHARE = 2;
  private static final int CONTEXT_MENU_ITEM_UNSHARE = 3;

  // switch
  private static final int ACTION_BUTTON_SWITCH_PUBLIC = 2024;
  private ActionBar.ActionSwitch collectionShareSwitch_;

  private static final int ACTION_BUTTON_SEARCH = 2025;
  private ActionBar.ActionButton searchButton_;

  // Those informations are set through setSelectedCollection method.
  private String collectionId_;
  private String collectionLastUpdateDate_;
  private boolean collectionIsShared_;

  private String searchQuery_ = null; 

  // collection content query/sync query token
  private static final int         QUERY_COLLECTION_TOKEN = 1;
  /**
   * Query and sync tokens share the values 1 and 2. That works because query results come through
   * onQueryComplete and sync results through onProgress, each with its own switch.
   */
  private static final int         SYNC_COLLECTION_TOKEN = 1;
  private static final int         QUERY_COLLECTION_CONTENT_TOKEN = 2;
  private static final int         SYNC_COLLECTION_CONTENT_TOKEN = 2;

  // provider
  private DetachableAsyncQueryHandler asyncQueryHandler_;
  private SyncReceiver.DetachableAsyncResultReceiver asyncResultReceiver_;

  // Sync
  private SyncCollections syncCollections_ = null;
  private SyncCollectionContent syncCollectionContent_ = null;
  /**
   * {@inheritDoc}
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Retained across configuration changes, so onCreate runs once per instance: the action bar
    // actions are created once and added to each activity in onCreateView, and the sync
    // executors and receivers stored in fields outlive the activity being recreated.
    setRetainInstance(true);

    final CoreActivity coreActivity = (CoreActivity) getActivity();

    // Handle result by tasks
    asyncItemTaskResultReceiver_ = new SyncReceiver.DetachableAsyncResultReceiver();
    asyncItemTaskResultReceiver_.setReceiver(new SyncReceiver.AsyncResultReceiver() {

      @Override
      public void onProgress(int resultCode, Bundle resultData) {

        // Task results that arrive while paused or detached are dropped. A remove that finishes in
        // that window shows no toast and starts no resync.
        if (getActivity() == null || !isResumed()) {
          Logger.info(TAG, "no activity found");
          return;
        }

        // Task tokens come through asyncItemTaskResultReceiver_ only, so their values 1 to 4 never
        // clash with the query or sync tokens, which arrive by other routes.
        int token = resultData.getInt("com.torlario.apps.android.torlario.extra.TOKEN");

        switch (token) {

        case TASK_TOKEN_REMOVE_ITEM:
          onRemoveTaskProgress(resultCode, resultData);
          break;

        case TASK_TOKEN_SHARE_ITEM:
          onShareTaskProgress(resultCode, resultData);
          break;

        case TASK_TOKEN_UNSHARE_ITEM:
          onUnshareTaskProgress(resultCode, resultData);
          break;

        case TASK_TOKEN_SHARE_COLLECTION:
          onShareCollectionTaskProgress(resultCode, resultData);
          break;

        }

      }

    });

    // Content provider
    asyncQueryHandler_ = new DetachableAsyncQueryHandler(coreActivity.getContentResolver(),
        this);

    // sync stuff
    asyncResultReceiver_ = new SyncReceiver.DetachableAsyncResultReceiver();
    // This fragment handles sync progress itself in onProgress; item and collection tasks use the
    // separate asyncItemTaskResultReceiver_.
    asyncResultReceiver_.setReceiver(this);

    // action switch
    collectionShareSwitch_ = new ActionBar.ActionSwitch() {

      public void onActionSwitched(boolean checked) {
        doCollectionShare(checked);
      }

      public int getType() {
        return TYPE_SWITCH;
      }

      public int getId() {
        return ACTION_BUTTON_SWITCH_PUBLIC;
      }

      public int getDrawable() {
        return 0;
      }

      public int getBackgroundDrawable() {
        return R.drawable.shared_phone_switch_background;
      }

      public int getThumbDrawable() {
        return R.drawable.shared_phone_switch_state_selector;
      }

      public CharSequence getTextOn() {
        return null;
      }

      public CharSequence getTextOff() {
        return null;
      }
    };

    // Search button
    searchButton_ = new ActionBar.ActionButton() {

      public int getType() {
        return TYPE_BUTTON;
      }

      public int getId() {
        return ACTION_BUTTON_SEARCH;
      }

      public int getDrawable() {
        return R.drawable.search_phone_button_selector;
      }

      public void onActionClicked() {
        onSearchRequested();
      }

      public CharSequence getText() {
        return null;
      }

    };

  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
  }

  /*
   * Return "true" is the back action is required to be consumed. So it returns
   * false to let the event goes if it is not managed by this implementation.
   * 
   * @see com.torlario.apps.android.torlario.ui.BaseFragment#onBackPressed()
   */
  public boolean onBackPressed() {

    boolean consumed = false;

    // The first back press only hides the remove buttons. Returning false lets the activity handle
    // back as usual.
    if (collectionItemsAdapter_.isRemoveButtonDisplayed()) {
      collectionItemsAdapter_.toggleRemoveButton();
      consumed = true;
    }

    return consumed;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    final CoreActivity coreActivity = (CoreActivity) getActivity();
    coreActivity.getTheActionBar().addAction(collectionShareSwitch_);
    coreActivity.getTheActionBar().addAction(searchButton_);

    View view = inflater.inflate(R.layout.fragment_collection_content_grid, container,
        false);

    // The grid view
    flexGridView_ = (FlexGridView) view.findViewById(R.id.grid);

    // Retry the synchronization when the empty screen is clicked
    emptyScreen_ = view.findViewById(R.id.empty_screen);
    emptyScreen_.setOnClickListener(new View.OnClickListener() {    
      @Override
      public void onClick(View v) {     
        // A tap on the empty screen retries both syncs, but not while a content sync is running,
        // so repeated taps don't stack requests.
        if (!isSyncCollectionContentRunning()) {
          prepareLoadingScreen();
          scheduleSyncCollection();
          scheduleSyncCollectionContent();
        } 
      }
    });

    emptyScreenTitle_ = ((TextView) view.findViewById(R.id.empty_screen_title));
    emptyScreenDescription_ = ((TextView) view
        .findViewById(R.id.empty_screen_description));

    noConnectivityScreen_ = view.findViewById(R.id.no_connectivity_screen);    
    loadingScreen_ = view.findViewById(R.id.loading_screen);

    // Prepare the collection content list
    collectionItemsAdapter_ = new CollectionItemsAdapter(getActivity());
    collectionItemsAdapter_.setOnRemoveButtonClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        onButtonRemoveClicked(v);
      }
    });
    flexGridView_.setAdapter(collectionItemsAdapter_);

    // Long press enters remove mode only when online and not already in it. It returns true only
    // then, so other long presses fall through.
    flexGridView_.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      public boolean onItemLongClick(AdapterView<?> parent, View view,
          int position, long id) {
        boolean handled = false;
        if (getActivity() != null) {

          BaseActivity baseActivity = (BaseActivity) getActivity();

          if (baseActivity.isOnline()) {

            if (collectionItemsAdapter_.isRemoveButtonDisplayed() == false) {
              collectionItemsAdapter_.toggleRemoveButton();
              handled = true;
            }

          }

        }

        return handled;
      }
    });

    return view;
  }

  /*
   * (non-Javadoc)
   * @see com.torlario.apps.android.torlario.ui.BaseFragment#onConnectivityChange(boolean)
   */
  public boolean onConnectivityChange(boolean connected) {

    // When connectivity returns, each sync restarts unless it is already running. The loading
    // screen is shown only when a new content sync actually starts.
    if (connected == true) { // connected

      if (!isSyncCollectionRunning()) {
        scheduleSyncCollection();
      } 

      if (!isSyncCollectionContentRunning()) {
        // prepare the loading screen
        prepareLoadingScreen();
        scheduleSyncCollectionContent();
      }

    } else { // disconnected
      // When offline, the no-connectivity screen replaces the grid only if nothing is loaded.
      // Returning true means it was shown here; cached items stay visible otherwise.
      if (collectionItemsAdapter_.getCount() == 0) {
        prepareNoConnectivityScreen();
        return true;
      }
    }

    return false;
  }

  /**
   * When a collection content fragment resumes, it schedules a collection and
   * its collection content synchronizations if they are not already running.
   * It also schedules a collection and a collection content queries to query
   * the Torlario content provider.
   */
  @Override
  public void onResume() {

    // Queries run before the syncs so data already in the provider shows at once. Each sync
    // requeries when it reports result code 3 or 6.
    super.onResume();

    // analytics
    Analytics.getInstance(getActivity()).track(
        "/collections/" + collectionId_);

    // base activity view
    CoreActivity coreActivity = (CoreActivity) getActivity();

    // disable the search action button
    coreActivity.getTheActionBar().disableSearch();

    // set the default value for the switch button
    collectionShareSwitch_.setChecked(collectionIsShared_);

    /**
     * Perform the queries.
     */
    // retrieve the selected collection informations
    scheduleQueryCollection();

    // retrieve the collection content
    scheduleQueryCollectionContent();

    /**
     * Perform the synchronizations.
     */
    // sync the selected collection
    scheduleSyncCollection();

    // sync the collection content
    scheduleSyncCollectionContent();
  }

  /**
   * When a collection content fragment pauses, it cancels running synchronizations and
   * queries to Torlario content provider.
   */
  @Override
  public void onPause() {

    super.onPause();

    // Cancelling here, together with the isResumed checks in the callbacks, keeps late results
    // from touching a paused UI.
    cancelIO();
  }

  public void setCollectionPublic() {
  }

  public void setCollectionPrivate() {
  }

  public void setSearchQuery(String searchQuery) {
    searchQuery_ = searchQuery;
    // Requeries at once with the new filter. asyncQueryHandler_ is created in onCreate, so this
    // must not be called before it.
    scheduleQueryCollectionContent();
  }

  /**
   * Select a collection. The following paramaters are required to manipulate a
   * collection.
   * 
   * @param collectionId
   *          the collection identifier.
   * @param collectionLastUpdateDate
   *          the last update date.
   * @param isShared
   *          true if the collection is shared, false otherwise.
   */
  public void setSelectedCollection(String collectionId,
      String collectionLastUpdateDate, boolean isShared) {
    // Only stores the values. onResume and the schedule methods read collectionId_, so call this
    // before the fragment resumes.
    collectionId_ = collectionId;
    collectionLastUpdateDate_ = collectionLastUpdateDate;
    collectionIsShared_ = isShared;
  }

  /**
   * Cancel all I/O operations.
   * @see #cancelNetworkRequest()
   * @see #cancelContentProviderRequest()
   */
  private void cancelIO() {

    cancelNetworkRequest();
    cancelContentProviderRequest();

  }

  /**
   * Cancel all network requests.
   * @see #cancelSyncCollection()
   * @see #cancelSyncCollectionContent()
   */
  private void cancelNetworkRequest() {
    cancelSyncCollection();
    cancelSyncCollectionContent();
  }

  /**
   * Cancel all content provider requests.
   * @see #cancelQueryCollection()
   * @see #cancelQueryCollectionContent()
   */
  private void cancelContentProviderRequest() {
    cancelQueryCollection();
    cancelQueryCollectionContent();
  }

  /*
   * (non-Javadoc)
   * @see com.torlario.apps.android.torlario.utils.DetachableAsyncQueryHandler.AsyncQueryListener#onQueryComplete(int, java.lang.Object, android.database.Cursor)
   */
  public void onQueryComplete(int token, Object cookie, Cursor cursor) {

    // A cursor delivered after the fragment paused or detached has no adapter to take it, so it is
    // closed here.
    if (getActivity() == null || !isResumed()) {
      if (cursor != null) {
        cursor.close();
      }
      return;
    }

    switch (token) {

    case QUERY_COLLECTION_TOKEN:
      onQueryCollectionComplete(cursor);
      break;

    case QUERY_COLLECTION_CONTENT_TOKEN:
      onQueryCollectionContentComplete(cursor);
      break;
    }

  }

  /*
   * (non-Javadoc)
   * @see com.torlario.apps.android.torlario.sync.SyncReceiver.AsyncResultReceiver#onProgress(int, android.os.Bundle)
   */
  public void onProgress(int resultCode, Bundle resultData) {

    // Sync progress is ignored unless resumed; onResume reschedules the queries and syncs anyway.
    if (getActivity() == null || !isResumed()) {
      return;
    }

    int token = resultData.getInt("com.torlario.apps.android.torlario.extra.TOKEN");

    switch (token) {

    case SYNC_COLLECTION_TOKEN:
      onSyncCollectionProgress(resultCode, resultData);
      break;

    case SYNC_COLLECTION_CONTENT_TOKEN:
      onSyncCollectionContentProgress(resultCode, resultData);
      break;

    }
  }

  /**
   * Schedule a collection synchronization given the collection identifier.
   * 
   * @see com.torlario.apps.android.torlario.sync.executors.SyncCollections#syncCollection(String)
   */
  private void scheduleSyncCollection() {

    // Does nothing while a collection sync is running. A FINISHED executor is replaced with a new
    // one; a PENDING one is reused.
    if (!isSyncCollectionRunning()) {

      if (syncCollections_ == null || syncCollections_.getStatus() == AsyncTask.Status.FINISHED) {
        syncCollections_ = new SyncCollections(getActivity(), 
            SYNC_COLLECTION_TOKEN, asyncResultReceiver_); 	    	
      }

      syncCollections_.syncCollection(collectionId_);
    }

    return;
  }

  /**
   * Cancel the collection synchronization operation.
   */
  private void cancelSyncCollection() {
    // Only a RUNNING executor is cancelled and released. A PENDING one is kept and reused by the
    // next schedule call.
    if (syncCollections_ != null && syncCollections_.getStatus() == AsyncTask.Status.RUNNING) {
      syncCollections_.cancel(true);
      syncCollections_ = null;
    }
  }

  /**
   * Test if a collection synchronization is running.
   * @return true if running, false otherwise.
   */
  private boolean isSyncCollectionRunning() {
    return (syncCollections_ != null && syncCollections_.getStatus() == AsyncTask.Status.RUNNING);
  }

  /**
   * Update the UI according to the progress of the collection synchronization
   * 
   * @param resultCode
   *          the result of the collection synchronization
   * @param resultData
   *          the bundle of the result of the collection synchronization
   */
  private void onSyncCollectionProgress(int resultCode, Bundle resultData) {

    // Result codes 3 and 6 both lead to a requery of the collection row.
    switch (resultCode) {

    case SyncContract.STATUS_FINISHED: // data synchronized, schedule a query 
      scheduleQueryCollection();
      break;

    case SyncContract.STATUS_NEW_ITEMS_ADDED:
      scheduleQueryCollection();
      break;

    }

  }

  /**
   * Schedule a collection query inside a separate thread using a content
   * resolver.
   * 
   * @see DetachableAsyncQueryHandler#startQuery(int,Object,Uri,String[],String,String[],String)
   */
  private void scheduleQueryCollection() {

    // Build filter
    String selection = new StringBuilder()
    .append("collection_id")
    .append(" = ")
    .append(DatabaseUtils.sqlEscapeString(String.valueOf(collectionId_)))
    .toString();

    // Example: collectionId_ "a'b" gives collection_id = 'a''b'. A null id goes through
    // String.valueOf and becomes the literal 'null'.
    asyncQueryHandler_.startQuery(
        QUERY_COLLECTION_TOKEN,
        0,
        ProviderContract.Collection.CONTENT_URI,
        null,
        selection,
        null,
        null
        );

  }

  /**
   * Cancel a collection query.
   * 
   * @see DetachableAsyncQueryHandler#cancelOperation(int)
   */
  private void cancelQueryCollection() {
    asyncQueryHandler_.cancelOperation(QUERY_COLLECTION_TOKEN);
  }

  /**
   * Handle the results of a collection query.
   * 
   * @param cursor
   */
  private void onQueryCollectionComplete(Cursor cursor) {

    // Only the first row is read. A null cursor leaves the title, subtitle and switch as they
    // were.
    if (cursor != null) {
      if (cursor.moveToFirst()) {

        // column id
        int collectionNameColumnId             = cursor.getColumnIndexOrThrow("collection_name");
        int collectionTotalItemNumberColumnId  = cursor.getColumnIndexOrThrow("collection_total");
        int collectionPublicColumnId           = cursor.getColumnIndexOrThrow("collection_shared");

        // get the content
        String collectionName                  = cursor.getString(collectionNameColumnId);
        int    collectionTotalItems            = cursor.getInt(collectionTotalItemNumberColumnId);
        // Any non-zero value in collection_shared counts as shared.
        boolean collectionIsPublic             = (cursor.getShort(collectionPublicColumnId) == 0) ? false : true;

        BaseActivity baseActivity = (BaseActivity) getActivity();
        ActionBar actionBar = baseActivity.getTheActionBar();

        if (actionBar == null) {
          return;
        }

        // Stored so that onResume restores the switch to the last state read from the provider.
        collectionIsShared_ = collectionIsPublic;

        actionBar.setTitle(Html.fromHtml("<b>" + TextUtils.htmlEncode(String.valueOf(collectionName)) + "</b>"));
        actionBar.showTitle();
        // The total both selects the plural form and fills the format argument; for example 1
        // gives the singular string formatted with 1.
        actionBar.setSubTitle(getResources().getQuantityString(R.plurals.number_of_items, collectionTotalItems, collectionTotalItems));
        actionBar.showSubTitle();
        // Keeps the switch in line with the provider after a sync or a share task.
        collectionShareSwitch_.setChecked(collectionIsPublic);

      }
      cursor.close();
    }

  }

  /**
   * Schedule the synchronization of a collection content.
   * 
   * @see com.torlario.apps.android.torlario.sync.executors.SyncCollectionContent#sync(String)
   */
  private void scheduleSyncCollectionContent() {

    // Same reuse rule as scheduleSyncCollection: skipped while running, a new executor only when
    // none exists or the last one finished.
    if (!isSyncCollectionContentRunning()) {

      if (syncCollectionContent_ == null || syncCollectionContent_.getStatus() == AsyncTask.Status.FINISHED) {
        syncCollectionContent_ = new SyncCollectionContent(getActivity(), 
            SYNC_COLLECTION_CONTENT_TOKEN, asyncResultReceiver_); 
      }

      syncCollectionContent_.sync(collectionId_);
    }

    return;
  }

  /**
   * Cancel the collection content synchronization operation.
   */
  private void cancelSyncCollectionContent() {
    // Setting the field to null makes the next schedule call create a fresh executor.
    if (syncCollectionContent_ != null && syncCollectionContent_.getStatus() == AsyncTask.Status.RUNNING) {
      syncCollectionContent_.cancel(true);
      syncCollectionContent_ = null;
    }
  }

  /**
   * Test if a collection content synchronization is running.
   * @return true if running, false otherwise.
   */
  private boolean isSyncCollectionContentRunning() {
    return (syncCollectionContent_ != null && syncCollectionContent_.getStatus() == AsyncTask.Status.RUNNING);
  }

  /**
   * Update the UI according to the progress of the collection content synchronization
   * 
   * @param resultCode
   *          the result of the collection content synchronization
   * @param resultData
   *          the result of the collection content synchronization bundle
   */
  private void onSyncCollectionContentProgress(int resultCode, Bundle resultData) {

    switch(resultCode) {

    case SyncContract.STATUS_ERROR:

      // check if the collection identifer is right
      int errorCode = resultData.getInt("com.torlario.apps.android.torlario.extra.meta.ERROR_CODE");

      // A 404 means the collection is gone: the empty screen is shown and the grid loses its
      // cursor. Other error codes leave the screen unchanged.
      if (errorCode == 404) {
        // warn the user that the collection was not found
        BaseActivity baseActivity = (BaseActivity) getActivity();
        prepareEmptyScreen(R.string.empty_screen_title_collection_not_found, R.string.empty_screen_description_collection_not_found);
        if (collectionItemsAdapter_.getCursor() != null) {
          getActivity().stopManagingCursor(collectionItemsAdapter_.getCursor());
        }

        // Managing stops before the cursor is swapped, so the activity no longer tracks the old
        // one.
        collectionItemsAdapter_.changeCursor(null);
      }
      break;

    case SyncContract.STATUS_FINISHED:
      // reschedule a query
      scheduleQueryCollectionContent();
      break;

    case SyncContract.STATUS_NEW_ITEMS_ADDED:
      // reschedule a query
      scheduleQueryCollectionContent();
      break;

    }

  }

  /**
   * Schedule a collection content query inside a separate thread using a
   * content resolver.
   * 
   * @see DetachableAsyncQueryHandler#startQuery(int,Object,Uri,String[],String,String[],String)
   */
  private void scheduleQueryCollectionContent() {

    // A null or empty search gives no selection, so every item of the collection is returned.
    String query = null;
    // Example: "cat" gives (collection_content_name LIKE '%cat%' OR collection_contentdescription
    // LIKE '%cat%'). Quotes are escaped, but % and _ typed by the user still act as LIKE
    // wildcards.
    if (searchQuery_ != null && searchQuery_.length() != 0) {
      query = new StringBuilder()
      .append("(")
      .append("collection_content_name")
      .append(" LIKE ")
      .append(DatabaseUtils.sqlEscapeString("%" + searchQuery_ + "%"))
      .append(" OR ")
      .append("collection_contentdescription")
      .append(" LIKE ")
      .append(DatabaseUtils.sqlEscapeString("%" + searchQuery_ + "%"))
      .append(")")
      .toString();
    }

    // Newest items first, ordered by item update date.
    asyncQueryHandler_.startQuery(
        QUERY_COLLECTION_CONTENT_TOKEN,
        0,
        ProviderContract.Collection.buildCollectionUri(collectionId_),
        null,
        query,
        null,
        "collection_content.collection_content_item_update_date DESC"
        );

  }

  /**
   * Cancel a collection content query.
   * 
   * @see DetachableAsyncQueryHandler#cancelOperation(int)
   */
  private void cancelQueryCollectionContent() {
    asyncQueryHandler_.cancelOperation(QUERY_COLLECTION_CONTENT_TOKEN);
  }

  /**
   * Handle the results of a collection content query.
   * 
   * @param cursor
   */
  private void onQueryCollectionContentComplete(Cursor cursor) {

    BaseActivity baseActivity = (BaseActivity) getActivity();

    /* 
     * Prepare the no data view.
     */
    if (cursor == null || cursor.getCount() == 0) {
      // No rows: show loading while a content sync runs (its completion requeries). Otherwise show
      // the empty screen when online and the no-connectivity screen when offline.
      if (!isSyncCollectionContentRunning()) {
        if (baseActivity != null && baseActivity.isOnline()) {
          prepareEmptyScreen(R.string.empty_screen_title_empty_collections, R.string.empty_screen_description_empty_collections);
        } else {
          prepareNoConnectivityScreen();
        }
      } else {
        // display the loading screen
        prepareLoadingScreen();
      }
    }

    // The old cursor is released from activity management before the adapter swaps it out.
    if (collectionItemsAdapter_.getCursor() != null) {
      getActivity().stopManagingCursor(collectionItemsAdapter_.getCursor());
    }

    // Even an empty cursor is handed to the adapter, so stale items from a previous query
    // disappear.
    collectionItemsAdapter_.changeCursor(cursor);

    // The activity manages the new cursor so it follows the activity lifecycle until the next swap
    // or account removal.
    if (cursor != null) {
      getActivity().startManagingCursor(cursor);
    }

  }

  /*
   * (non-Javadoc)
   * @see com.torlario.apps.android.torlario.ui.widget.FlexGridFragment#onFlexGridItemClick(com.torlario.apps.android.torlario.ui.widget.FlexGridView, android.view.View, int, long)
   */
  @Override
  public void onFlexGridItemClick(FlexGridView flexGridView, View view,
      int position, long id) {

    // handle the click only if the remove button is hidden
    if (collectionItemsAdapter_.isRemoveButtonDisplayed() == false) {

      // Item taps are ignored while remove buttons are shown. The holder is read from the
      // R.id.itemview_tag key.
      CollectionItemsAdapter.ViewHolder viewHolder = 
          (CollectionItemsAdapter.ViewHolder) view.getTag(R.id.itemview_tag);

      // Images open fullscreen and links open in OpenLinkActivity. Stacks do nothing; every other
      // kind is launched from its URL parsed as an intent URI.
      if (viewHolder.kind.equals("image")) {

        Intent fullscreenIntent = new Intent(getActivity(), FullscreenActivity.class);
        fullscreenIntent.putExtra("com.torlario.apps.android.torlario.extra.COLLECTION_ID", collectionId_);
        fullscreenIntent.putExtra("com.torlario.apps.android.torlario.extra.ITEM_ID",   viewHolder.baseID);
        startActivity(fullscreenIntent);

      } else {

        /*
         * Default behavior.
         * 
         * Intent.parseUri only accepts a valid uri, so we need to catch this
         * exception.
         */
        if (viewHolder.kind.equals("link")) {
          Intent openUrlIntent = new Intent(getActivity(), OpenLinkActivity.class);
          openUrlIntent.putExtra("com.torlario.apps.android.torlario.extra.ITEM_REF", viewHolder.ref);
          openUrlIntent.putExtra("com.torlario.apps.android.torlario.extra.ITEM_COLLECTION_ID", collectionId_);
          startActivity(openUrlIntent);
        } else if (!viewHolder.kind.equals("stack")) {

          Intent intent;

          try {
            intent = Intent.parseUri(viewHolder.url, 0);
            // BROWSABLE plus a cleared component and selector mean the parsed URI cannot name a
            // target directly; resolution goes through intent filters instead.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            // Intent.setSelector exists only from API 15 on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
              intent.setSelector(null);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          } catch (URISyntaxException e) {
            // An unparseable URL makes the tap do nothing.
            return;
          }

          // No handler or a denied launch is also silently ignored.
          try {
            startActivity(intent);
          } catch (ActivityNotFoundException e) {
          } catch (SecurityException e) {
          }

        }

      }

    } // end of {@link CollectionItemsAdapter.isRemoveButtonDisplayed} test

  }

  private void onButtonRemoveClicked(View view) {

    CollectionItemsAdapter.ViewHolder viewHolder;

    try {

      // The remove button's holder is read from the plain tag, not the R.id.itemview_tag key used
      // for grid items. A missing or wrongly typed tag ignores the click.
      viewHolder = (CollectionItemsAdapter.ViewHolder) view.getTag();

      if (viewHolder == null) {
        return;
      }

    } catch (ClassCastException e) {
      // should not happen
      return;
    }

    getResources();

    // The collection's last update date is passed along with the item so the task can act on that
    // collection state.
    String itemCollectionId = collectionId_;
    String itemCollectionLastUpdateDate = collectionLastUpdateDate_;
    String itemRef = viewHolder.ref;
    String itemCollectionItemId = viewHolder.itemId;

    doItemRemove(itemCollectionId, itemCollectionLastUpdateDate, itemCollectionItemId, itemRef);

  }

  /**
   * Remove an item from the selected collection.
   * 
   * @param itemCollectionId
   * @param itemCollectionLastUpdateDate
   * @param itemCollectionItemId
   * @param itemRef
   */
  private void doItemRemove(String itemCollectionId, String itemCollectionLastUpdateDate, String itemCollectionItemId, String itemRef) {

    // Each do* method needs an attached activity and a connection. Offline requests are dropped
    // without feedback.
    if (getActivity() == null) {
      return;
    }

    boolean canRemove = ((BaseActivity) getActivity()).isOnline();

    if (canRemove) {

      TaskCollectionContent task = new TaskCollectionContent(getActivity(), asyncItemTaskResultReceiver_);
      task.removeItem(itemCollectionId, itemCollectionLastUpdateDate, itemCollectionItemId, itemRef);

      // The result comes back to asyncItemTaskResultReceiver_ under TASK_TOKEN_REMOVE_ITEM.
      SyncService.getInstance().pushTask(getActivity(), TASK_TOKEN_REMOVE_ITEM, task);

    }

  }

  /**
   * Share an item from the selected collection.
   * 
   * @param itemCollectionId
   * @param itemRef
   * @param itemShareUrl
   */
  private void doItemShare(String itemCollectionId, String itemRef, String itemShareUrl) {

    if (getActivity() == null) {
      return;
    }

    boolean canShare = ((BaseActivity) getActivity()).isOnline();

    if (canShare) {

      TaskShareItem task = new TaskShareItem(getActivity(), asyncItemTaskResultReceiver_);
      task.shareItem(null, itemRef, itemShareUrl, itemCollectionId);

      SyncService.getInstance().pushTask(getActivity(), TASK_TOKEN_SHARE_ITEM, task);

    }
  }

  /**
   * Unshare an item from the selected collection.
   * 
   * @param itemCollectionId
   * @param itemRef
   */
  private void doItemUnshare(String itemCollectionId, String itemRef) {

    if (getActivity() == null) {
      return;
    }

    boolean canUnshare = ((BaseActivity) getActivity()).isOnline();

    if (canUnshare) {

      TaskShareItem task = new TaskShareItem(getActivity(), asyncItemTaskResultReceiver_);
      task.unshareItem(null, itemRef, itemCollectionId);

      SyncService.getInstance().pushTask(getActivity(), TASK_TOKEN_UNSHARE_ITEM, task);

    }

  }

  /**
   * Share the selected collection.
   * 
   * @param shared
   */
  private void doCollectionShare(boolean shared) {

    if (getActivity() == null) {
      return;
    }

    boolean canShare = ((BaseActivity) getActivity()).isOnline();

    if (canShare) {

      TaskCollection task = new TaskCollection(getActivity(), asyncItemTaskResultReceiver_);
      task.shareCollection(collectionId_, shared);

      SyncService.getInstance().pushTask(getActivity(), TASK_TOKEN_SHARE_COLLECTION, task);

    }
  }

  /**
   * Handle result of a remove task.
   * 
   * @param resultCode
   *          the result code
   * @param resultData
   *          the result bundle
   */
  private void onRemoveTaskProgress(int resultCode, Bundle resultData) {

    Resources resources = getResources();

    switch (resultCode) {

    case SyncContract.STATUS_FINISHED:
      // After a successful remove both syncs run again, so the item count in the title and the
      // grid are refreshed.
      scheduleSyncCollection();
      scheduleSyncCollectionContent();
      String textSuccess = resources.getString(R.string.item_has_been_removed);
      Toast toastSuccess = Toast.makeText(getActivity(), textSuccess, Toast.LENGTH_SHORT);
      toastSuccess.show();
      break;

    case SyncContract.STATUS_ERROR:
      Toast toastError = Toast.makeText(getActivity(), resources.getString(R.string.error_while_processing_request), Toast.LENGTH_SHORT);
      toastError.show();
      break;

    }

  }

  /**
   * Handle result of a share task.
   * 
   * @param resultCode
   *          the result code
   * @param resultData
   *          the result bundle
   */
  private void onShareTaskProgress(int resultCode, Bundle resultData) {

    Resources resources = getResources();

    switch (resultCode) {

    case SyncContract.STATUS_FINISHED:
      // Requery so the item shows its new shared state before the chooser opens.
      scheduleQueryCollectionContent();
      final BaseActivity baseActivity = (BaseActivity) getActivity();
      final ChoiceDialog choiceDialog = new ChoiceDialog();
      final String shareUrl = resultData.getString("com.torlario.apps.android.torlario.extra.SHARE_URL");

      choiceDialog.setTitle("Share");
      // The share URL from the task result is sent as plain text; each app that can receive it
      // becomes one entry in the dialog.
      final Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
      shareIntent.setType("text/plain");
      final ShareIntentAdapter shareIntentAdapter = new ShareIntentAdapter(baseActivity, shareIntent);

      choiceDialog.setChoiceAdapter(shareIntentAdapter);
      choiceDialog.setOnChoiceListener(new ChoiceDialog.OnChoiceListener() {
        public void onChoiceMade(int id) {
          ResolveInfo info = (ResolveInfo) shareIntentAdapter.getItem(id);
          // A copy is made per choice so the template intent held by the adapter keeps no
          // component.
          Intent finalIntent = new Intent(shareIntent);
          finalIntent.setComponent(new ComponentName(
              info.activityInfo.applicationInfo.packageName,
              info.activityInfo.name));        
          startActivity(finalIntent);
          choiceDialog.dismiss();
        }
      });

      choiceDialog.setOnCancelListener(new BaseDialogFragment.OnCancelListener() {
        public void onDialogCancelled() {
        }
      });

      choiceDialog.show(baseActivity.getSupportFragmentManager(), "ShareDialog");

      break;

    case SyncContract.STATUS_ERROR:
      Toast toastError = Toast.makeText(getActivity(), resources.getString(R.string.error_while_processing_request), Toast.LENGTH_SHORT);
      toastError.show();
      break;

    }

  }

  /**
   * Handle result of a unshare task.
   * 
   * @param resultCode
   *          the result code
   * @param resultData
   *          the result bundle
   */
  private void onUnshareTaskProgress(int resultCode, Bundle resultData) {

    Resources resources = getResources();

    switch (resultCode) {

    case SyncContract.STATUS_FINISHED:
      scheduleQueryCollectionContent();
      String textSuccess = resources.getString(R.string.item_has_been_unshared);
      Toast toastSuccess = Toast.makeText(getActivity(), textSuccess, Toast.LENGTH_SHORT);
      toastSuccess.show();
      break;

    case SyncContract.STATUS_ERROR:
      Toast toastError = Toast.makeText(getActivity(), resources.getString(R.string.error_while_processing_request), Toast.LENGTH_SHORT);
      toastError.show();
      break;

    }

  }

  /**
   * Handle result of a share collection task.
   * 
   * @param resultCode
   *          the result code
   * @param resultData
   *          the result bundle
   */
  private void onShareCollectionTaskProgress(int resultCode, Bundle resultData) {

    Resources resources = getResources();

    switch (resultCode) {

    case SyncContract.STATUS_FINISHED:
      scheduleQueryCollection();
      // The message follows the switch as it is now, not the value that was sent. The requery
      // above later brings the switch back in line with the provider.
      String text = resources.getString(
          collectionShareSwitch_.isChecked() ? 
              R.string.collection_is_now_public
              : R.string.collection_is_now_private);
      Toast toastSuccess = Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT);
      toastSuccess.show();
      break;

    case SyncContract.STATUS_ERROR:
      Toast toastError = Toast.makeText(getActivity(), resources.getString(R.string.error_while_processing_request), Toast.LENGTH_SHORT);
      toastError.show();
      break;

    }

  }

  /**
   * Prepare the screen for loading data.
   */
  private void prepareLoadingScreen() {
    // Exactly one of the three overlay screens is visible after each prepare method.
    loadingScreen_.setVisibility(View.VISIBLE);
    noConnectivityScreen_.setVisibility(View.GONE);
    emptyScreen_.setVisibility(View.GONE);
  }

  /**
   * Prepare the empty screen.
   * 
   * @param resourceTitleId
   * @param resourceDescriptionId
   */
  private void prepareEmptyScreen(int resourceTitleId, int resourceDescriptionId) {

    Resources resources = getResources();
    loadingScreen_.setVisibility(View.GONE);
    noConnectivityScreen_.setVisibility(View.GONE);
    emptyScreen_.setVisibility(View.VISIBLE);
    emptyScreenTitle_.setText(resources.getString(resourceTitleId));
    emptyScreenDescription_.setText(resources.getString(resourceDescriptionId));

  }

  /**
   * Prepare the "No connectivity" screen.
   */
  private void prepareNoConnectivityScreen() {
    loadingScreen_.setVisibility(View.GONE);
    noConnectivityScreen_.setVisibility(View.VISIBLE);
    emptyScreen_.setVisibility(View.GONE);
  }

  /*
   * (non-Javadoc)
   * @see com.torlario.apps.android.torlario.ui.BaseFragment#onScrollToTop()
   */
  public void onScrollToTop() {
    flexGridView_.setSelection(0);
  }

  /*
   * (non-Javadoc)
   * @see com.torlario.apps.android.torlario.ui.BaseFragment#onTorlarioAccountDestroyed()
   */
  public void onTorlarioAccountDestroyed() {

    onScrollToTop();

    // Pending syncs and queries are cancelled first so none of them refills the grid after the
    // cursor is cleared.
    cancelIO();

    if (collectionItemsAdapter_ != null) {

      if (getActivity() != null) {
        getActivity().stopManagingCursor(collectionItemsAdapter_.getCursor());
      }

      collectionItemsAdapter_.changeCursor(null);

    }

  }

  /*
   * (non-Javadoc)
   * @see com.torlario.apps.android.torlario.ui.BaseFragment#onSearchRequested()
   */
  public boolean onSearchRequested() {

    // The collection id travels in a nested bundle under SEARCH_PROVIDER_ARGUMENTS, so the search
    // screen limits results to this collection.
    Bundle appData = new Bundle();
    appData.putString("com.torlario.apps.android.torlario.extra.COLLECTION_ID", collectionId_);

    Intent i = new Intent(getActivity(), SearchActivity.class);
    i.putExtra("com.torlario.apps.android.torlario.extra.SEARCH_IN", SearchActivity.SEARCH_IN_COLLECTION_CONTENT);
    i.putExtra("com.torlario.apps.android.torlario.extra.SEARCH_PROVIDER_ARGUMENTS", appData);
    this.startActivity(i);

    // Always reports the search request as handled.
    return true;
  }

  /*
   * (non-Javadoc)
   * @see com.torlario.apps.android.torlario.ui.BaseFragment#searchQueryChanging(java.lang.String)
   */
  public void searchQueryChanging(String query) {

  }

  /*
   * (non-Javadoc)
   * @see com.torlario.apps.android.torlario.ui.BaseFragment#searchQueryChanged(java.lang.String)
   */
  public void searchQueryChanged(String query) {

  }

}
