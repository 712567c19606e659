/*
 * Shows a settings list in which the general settings rows come first, here one push-notification
 * switch, followed by one row per connection service read from the content provider. On resume it
 * starts a background sync of connections and a query of the stored state at the same time. When
 * the sync reports finished or error, the query runs again, and each query result rebuilds the
 * adapter's entry list. Sync progress arrives through onProgress and query results through
 * onQueryComplete, and both are dropped unless the fragment is resumed. Clicking a source row
 * opens that source with its connection and service ids, while a settings row opens the
 * notifications screen.
 */
package com.torlario.apps.android.torlario.ui.phone;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torlario.apps.android.torlario.R;
import com.torlario.apps.android.torlario.c2dm.PushNotification;
import com.torlario.apps.android.torlario.provider.ProviderContract;
import com.torlario.apps.android.torlario.sync.SyncReceiver;
import com.torlario.apps.android.torlario.sync.executors.SyncConnections;
import com.torlario.apps.android.torlario.sync.executors.SyncContract;
import com.torlario.apps.android.torlario.ui.BaseActivity;
import com.torlario.apps.android.torlario.ui.BaseFragment;
import com.torlario.apps.android.torlario.ui.NotificationsActivity;
import com.torlario.apps.android.torlario.ui.SourceActivity;
import com.torlario.apps.android.torlario.ui.core.CoreActivity;
import com.torlario.apps.android.torlario.ui.widget.ExtendedListView;
import com.torlario.apps.android.torlario.ui.widget.ExtendedListViewBaseAdapter;
import com.torlario.apps.android.torlario.ui.widget.SwitchButton;
import com.torlario.apps.android.torlario.utils.DetachableAsyncQueryHandler;
import com.torlario.apps.android.torlario.utils.FastBitmapDrawable;
import com.torlario.apps.android.torlario.utils.TouchArea;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Receives sync progress as an AsyncResultReceiver and query results as an AsyncQueryListener;
 * both callbacks pick their handler by an integer token.
 */
public class SettingsFragment extends ListFragment implements BaseFragment, SyncReceiver.AsyncResultReceiver, DetachableAsyncQueryHandler.AsyncQueryListener
{
    /**
     * Created in onCreate with this fragment as its listener, so every query started by
     * scheduleQueryConnections reports back to onQueryComplete.
     */
    private DetachableAsyncQueryHandler asyncQueryHandler_ = null;

	/* Tasks */
	private static final int TASK_SYNC_CONNECTIONS_TOKEN = 1;
	
	/* Queries */
	private static final int QUERY_CONNECTIONS_TOKEN = 1;
	
    /* Settings */
    private static final int SETTINGS_PUSH_NOTIFICATION_ID = 1;
	/**
	 * Rebuilt on each query result through changeCursor; its count includes the settings rows, so
	 * it is zero only before the first result has been applied.
	 */
	private SettingsAdapter settingsAdapter_ = null;
	/**
	 * Clickable: a tap retries the connection sync unless one is already running.
	 */
	private View emptyScreen_ = null;
	private TextView emptyScreenTitle_ = null;
	private TextView emptyScreenDescription_ = null;
	/**
	 * Shown when no rows could be loaded while the device is offline.
	 */
	private View noConnectivityScreen_ = null;
	private View loadingScreen_ = null;
	
    /* Task management and params */
	private SyncConnections syncConnections_;
    
    /* UI components */
    private ExtendedListViewBaseAdapter extendedSourcesListAdapter_;
    /**
     * The list reaches settingsAdapter_ through extendedSourcesListAdapter_, so section headers
     * can be drawn between the settings rows and the source rows.
     */
    private ExtendedListView extendedSourcesList_ = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
	{
    	super.onCreate(savedInstanceState);
		// Built here rather than in onCreateView so that it exists before onResume schedules the
		// first query.
		asyncQueryHandler_ = new DetachableAsyncQueryHandler(getActivity().getContentResolver(), this);
	}
    
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
   		View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
   		
 		// The provider supplies the general settings rows; changeCursor places them ahead of any
 		// cursor rows.
 		settingsAdapter_ = new SettingsAdapter(getActivity(), new SettingsAdapter.SettingsProvider()
 		{
 			@Override
 			public int getViewTypeCount() 
 			{
 				// Counts only the provider's own types; SettingsAdapter adds one for source rows,
 				// giving two types in total.
 				return 1;
 			}
 			
			@Override
			public View getView(LayoutInflater inflater, int position, View convertView, ViewGroup parent) 
			{
				SwitchButton togglePushNotifications;
				
				// Only freshly inflated rows get the expanded touch area, so it is set up once per
				// row view.
				if (convertView == null)
				{
					convertView = inflater.inflate(R.layout.settings_push_notifications, parent, false);
					
					togglePushNotifications = (SwitchButton) convertView.findViewById(R.id.toggle_push_notifications);
					
					TouchArea.expandTouchAreaThroughParent(convertView, togglePushNotifications);
				}
				else
				{
					togglePushNotifications = (SwitchButton) convertView.findViewById(R.id.toggle_push_notifications);
				}
				
				// The listener is set on every bind because a row view may be reused; each change
				// stores the new state through PushNotification.
				togglePushNotifications.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(SwitchButton buttonView, boolean isChecked) 
					{
						PushNotification.setEnablePushNotifications(getActivity().getApplicationContext(), isChecked);
					}
				});
				
				// Reads the stored state on every bind, so notifyDataSetChanged from the
				// preference listener refreshes the switch.
				togglePushNotifications.setChecked(PushNotification.isPushNotificationsEnabled(getActivity().getApplicationContext()));
				
				return convertView;
			}

			@Override
			public int getItemViewType(int position) 
			{
				// Must differ from SettingsAdapter.ITEM_VIEW_TYPE_DATA (0) and stay below the
				// total type count of two, so recycled views never cross between the two row
				// layouts.
				return 1;
			}

			@Override
			public int getItemViewId(int position) 
			{
				// Copied into SettingHolder.itemViewId by changeCursor.
				return 1;
			}

			@Override
			public int getCount() 
			{
				// changeCursor adds this many SettingHolder entries before the cursor rows.
				return 1;
			}
 		});
   		
   		extendedSourcesList_ = (ExtendedListView) rootView.findViewById(android.R.id.list);
   		
   		
   		emptyScreen_ = rootView.findViewById(R.id.empty_screen);
   		emptyScreen_.setOnClickListener(new View.OnClickListener() 
   		{
			@Override
			public void onClick(View v) 
			{
				// Keeps a tap during a running sync from starting another; the loading view is
				// shown before the task starts.
				if (!isSyncConnectionsRunning())
				{
					prepareLoadingScreen();
					scheduleSyncConnections();
				}
			}
		});
   		emptyScreenTitle_ = (TextView) rootView.findViewById(R.id.empty_screen_title);
   		emptyScreenDescription_ = (TextView) rootView.findViewById(R.id.empty_screen_description);
   		noConnectivityScreen_ = rootView.findViewById(R.id.no_connectivity_screen);
   		loadingScreen_ = rootView.findViewById(R.id.loading_screen);
   		
   		// The wrapper reads section boundaries from settingsAdapter_ through the
   		// ExtendedListViewBaseAdapter.AbstractBaseAdapter methods, which work from the entry
   		// types.
   		extendedSourcesListAdapter_ = new ExtendedListViewBaseAdapter(settingsAdapter_);
   		extendedSourcesList_.setSectionHeader(inflater.inflate(R.layout.settings_sources_list_section_header, extendedSourcesList_, false), 255);
   		extendedSourcesList_.setExtendedAdapter(extendedSourcesListAdapter_);
   		extendedSourcesList_.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
   		extendedSourcesList_.setCacheColorHint(Color.TRANSPARENT);
   		
   		return rootView;   		
    }
    
    @Override
    public void onPause()
    {
    	super.onPause();
    	
    	// Mirrors the registration in onResume, so the listener only runs while the fragment is
    	// resumed.
    	getActivity().getSharedPreferences("c2dm_push_notification", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(onPushNotificationStateChangeListener_);
    	
		// Stops the sync task and any pending query so that no result arrives for a paused
		// fragment.
		cancelIO();
    }
    
	@Override
	public void onResume() 
	{
		super.onResume();
		
		CoreActivity coreActivity = (CoreActivity) getActivity();
   		coreActivity.getTheActionBar().disableSearch();
   		coreActivity.hideActionBarDropShadow();
   		coreActivity.getTheActionBar().setTitle(getResources().getText(R.string.title_settings));
   		coreActivity.getTheActionBar().showTitle();
   		coreActivity.getTheActionBar().hideIcon();
   		coreActivity.getTheActionBar().hideSubTitle();
		
		// Sync and query start together: the query shows stored rows right away, and the sync's
		// finish triggers a second query with updated data.
		scheduleSyncConnections();
		scheduleQueryConnections();
		
    	// The listener is held in a field because SharedPreferences keeps only a weak reference to
    	// registered listeners.
    	getActivity().getSharedPreferences("c2dm_push_notification", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(onPushNotificationStateChangeListener_);
	}
	
    @Override
    public void onListItemClick(ListView listView, View itemView, int position, long id) 
    {
    	// Taps are ignored while the activity is gone or finishing, or while the fragment is not
    	// resumed.
    	if (getActivity() == null || getActivity().isFinishing() || !isResumed())
    		return;
    	
    	// The tag is the entry holder set at the end of SettingsAdapter.getView.
    	SettingsAdapter.BaseDataHolder holder = (SettingsAdapter.BaseDataHolder) itemView.getTag();
    	
    	if (holder == null)
    		return;
    	
    	// Source rows carry a DataHolder; every other row is a settings row and opens the
    	// notifications screen.
    	if (holder.isFromCursor)
    	{
			SettingsAdapter.DataHolder dataHolder = (SettingsAdapter.DataHolder) itemView.getTag();
			
			if (dataHolder == null)
				return;
			
	    	Intent sourceIntent = new Intent(getActivity(), SourceActivity.class);
	    	// The source screen receives the connection id, service id and service name copied
	    	// from the cursor row.
	    	sourceIntent.putExtra("com.torlario.apps.android.torlario.extra.CONNECTION_ID", dataHolder.connectionId);
	    	sourceIntent.putExtra("com.torlario.apps.android.torlario.extra.SERVICE_ID", dataHolder.serviceId);
	    	sourceIntent.putExtra("com.torlario.apps.android.torlario.extra.SERVICE_NAME", dataHolder.serviceName);

	    	startActivity(sourceIntent);
    	}
    	else
    	{
    		Intent intent = new Intent(getActivity(), NotificationsActivity.class);
			startActivity(intent);    	
    	}
    }
    
    
	@Override
	public void onScrollToTop()
	{
		// Selecting position 0 brings the first settings row into view.
		extendedSourcesList_.setSelection(0);
	}
	
	@Override
	public boolean onSearchRequested()
	{
		// The settings screen handles no search request.
		return false;
	}
	
	@Override
	public void searchQueryChanging(String newQuery) {}

	@Override
	public void searchQueryChanged(String newQuery) {}
	
	@Override
	public void onTorlarioAccountDestroyed()
	{
		cancelIO();
	}
	
	/**
	 * Shared by onPause and account teardown; besides stopping I/O it clears the drawable
	 * callbacks of cached icons without dropping the icons.
	 */
	private void cancelIO()
	{
		cancelSyncConnections();
		cancelQueryConnections();
		settingsAdapter_.resetCacheData();
	}
    
	@Override
	public boolean onConnectivityChange(boolean onlineState)
	{ 
		// Coming online starts a sync behind the loading view unless one already runs.
		if (onlineState)
		{
			if (!isSyncConnectionsRunning())
			{
				prepareLoadingScreen();
				scheduleSyncConnections();
			}
		}
		else
		{
			// The count is zero only while no query result has been applied, because changeCursor
			// always adds the provider's settings rows first.
			if (settingsAdapter_.getCount() == 0)
			{
				prepareNoConnectivityScreen();
				
				// Returns true only when this fragment showed its no-connectivity view; every
				// other case returns false.
				return true;
			}
		}
		
		return false;
	}
	
	/******************************
	 * AsyncResultReceiver
	 */
	
	@Override
	public void onProgress(int resultCode, Bundle resultData)
	{
		// Progress that arrives after a pause or a detach is dropped.
		if (getActivity() == null || !isResumed())
			return;
		
		// The token extra tells which task sent the update; only the connections sync is handled.
		switch(resultData.getInt("com.torlario.apps.android.torlario.extra.TOKEN"))
		{
		case TASK_SYNC_CONNECTIONS_TOKEN:
			onConnectionsSyncProgress(resultCode, resultData);
			break;
		default:
			break;
		}
	}
	
	/****************
	 * Query
	 */
	
	@Override
	public void onQueryComplete(int token, Object cookie, Cursor cursor)
	{
		// The cursor is closed here because no other code will consume it.
		if (getActivity() == null || !isResumed())
		{
			if (cursor != null)
				cursor.close();
			
			return;
		}
		
		switch(token)
		{
		case QUERY_CONNECTIONS_TOKEN:
		{
			onConnectionsQueryComplete(cursor);
			break;
		}
		default:
		{
			// Results with unknown tokens close their cursor for the same reason.
			if (cursor != null)
				cursor.close();
				
			break;
		}
		}
	}
	
	/*******************
	 * TASKS
	 */
	private void scheduleSyncConnections()
	{
		if (!isSyncConnectionsRunning())
		{
			// An AsyncTask can execute only once, so a missing or finished task is replaced by a
			// new one before execute.
			if (syncConnections_ == null || syncConnections_.getStatus() == AsyncTask.Status.FINISHED)
				syncConnections_ = new SyncConnections(getActivity(), TASK_SYNC_CONNECTIONS_TOKEN, this);
			
			syncConnections_.execute();		
		}
	}
	
	private void cancelSyncConnections()
	{
		// Only a running task is cancelled, with interruption allowed; the field is cleared so the
		// next schedule builds a fresh task.
		if (syncConnections_ != null && syncConnections_.getStatus() == AsyncTask.Status.RUNNING)
		{
			syncConnections_.cancel(true);
			syncConnections_ = null;	
		}
	}
	
	private boolean isSyncConnectionsRunning()
	{
		return syncConnections_ != null && syncConnections_.getStatus() == AsyncTask.Status.RUNNING;
	}
	
	/**********************************
	 * CONNECTIONS
	 */
	
	private void onConnectionsSyncProgress(int resultCode, Bundle resultData)
	{
		// Both error and finished lead to a new query, so the list shows whatever the provider
		// holds after the sync; other codes are ignored.
		switch(resultCode)
		{
		case SyncContract.STATUS_ERROR:
			scheduleQueryConnections();
			break;
		case SyncContract.STATUS_FINISHED:
			scheduleQueryConnections();
			break;
		}
	}
	
	private void scheduleQueryConnections()
	{
		// Reads the service state URI with no projection, selection or sort; the result returns to
		// onQueryComplete under QUERY_CONNECTIONS_TOKEN.
		asyncQueryHandler_.startQuery(QUERY_CONNECTIONS_TOKEN, 0, ProviderContract.Service.STATE_CONTENT_URI, null, null, null, null);	
	}
	
	private void cancelQueryConnections()
	{
		// AsyncQueryHandler can only cancel an operation that has not started yet; a query already
		// running still delivers its result.
		asyncQueryHandler_.cancelOperation(QUERY_CONNECTIONS_TOKEN);	
	}
	
	private void onConnectionsQueryComplete(Cursor cursor)
	{
		BaseActivity baseActivity = (BaseActivity) getActivity();
		
		// For a missing or empty result the shown view depends on the sync: while it runs,
		// loading; otherwise the no-sources empty view when online and the no-connectivity view
		// when offline.
		if (cursor == null || cursor.getCount() == 0)
		{
			if (!isSyncConnectionsRunning())
			{
				if (baseActivity != null && baseActivity.isOnline())
					prepareEmptyScreen(R.string.empty_screen_title_no_sources, R.string.empty_screen_description_no_sources);
				else
					prepareNoConnectivityScreen();
			}
			else
			{
				prepareLoadingScreen();
			}
		}
		
		// Runs even for a null cursor so that the settings rows still appear; changeCursor closes
		// the cursor.
		settingsAdapter_.changeCursor(cursor);
	}

	/***********************
	 * Loading header
	 */
	private void prepareLoadingScreen()
	{
		// Each prepare method shows one of the loading, empty and no-connectivity views and hides
		// the other two.
		loadingScreen_.setVisibility(View.VISIBLE);
		noConnectivityScreen_.setVisibility(View.GONE);
		emptyScreen_.setVisibility(View.GONE);
	}

	/***********************
	 * Empty header
	 */
	private void prepareEmptyScreen(int resourceTitleId, int resourceDescriptionId)
	{
		Resources res = getResources();
		
		loadingScreen_.setVisibility(View.GONE);
		noConnectivityScreen_.setVisibility(View.GONE);
		emptyScreen_.setVisibility(View.VISIBLE);
		
		// Both texts are read from string resources by the ids passed in.
		emptyScreenTitle_.setText(res.getString(resourceTitleId));
		emptyScreenDescription_.setText(res.getString(resourceDescriptionId));
	}

	/*******************
	 * No Connectivity
	 */
	private void prepareNoConnectivityScreen()
	{
		loadingScreen_.setVisibility(View.GONE);
		noConnectivityScreen_.setVisibility(View.VISIBLE);
		emptyScreen_.setVisibility(View.GONE);
	}
	
	private SharedPreferences.OnSharedPreferenceChangeListener onPushNotificationStateChangeListener_ = new SharedPreferences.OnSharedPreferenceChangeListener()
	{
		@Override
	    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
		{
			if (getActivity() == null || getActivity().isFinishing() || !isResumed())
				return;
			
			// Only a change of the "enabled" key triggers a rebind; other keys are ignored.
			if (key != null && key.length() > 0 && key.equals("enabled"))
				settingsAdapter_.notifyDataSetChanged();
		}
	};
	
	
	/*****************
	 * Adapter 
	 */
	
	private static class SettingsAdapter extends BaseAdapter implements ExtendedListViewBaseAdapter.AbstractBaseAdapter
	{
		/**
		 * View type of source rows; settings rows use the provider's types, which must therefore
		 * avoid 0.
		 */
		public static final int ITEM_VIEW_TYPE_DATA = 0;
		
	    private Context context_;
	    private LayoutInflater layoutInflater_;
	    private Resources resources_;
	    
	    /*
	     *  Settings rows come first, followed by one entry per cursor row
	     */
	    private ArrayList<BaseDataHolder> entries_ = null;
	    
	    /**
	     * Icons keyed by service id; soft references let the runtime reclaim them under memory
	     * pressure, after which getSmallServiceIcon decodes them again.
	     */
	    private final HashMap<String, SoftReference<Drawable>> cacheServiceIcons_ = new HashMap<String, SoftReference<Drawable>>();
	    
	    private ExtendedListViewBaseAdapter extendedListViewBaseAdapter_ = null; // If set, prepares the section header of each row
	    
	    /*
	     * Supplies the general settings rows
	     */
	    private SettingsProvider settingsProvider_ = null;
		
	    public SettingsAdapter(Context context, SettingsProvider settingsProvider)
	    {
	        context_ = context;
	        layoutInflater_ = LayoutInflater.from(context_);
	        resources_ = context_.getResources();
	        settingsProvider_ = settingsProvider;
	    }
	    
	    /**
	     * Detaches each cached icon that is still alive from its view callback; the map keeps all
	     * its entries.
	     */
	    public void resetCacheData()
	    {
			Drawable serviceIcon;
			
			for (SoftReference<Drawable> entry : cacheServiceIcons_.values())
			{
				serviceIcon = entry.get();
				
				if (serviceIcon != null)
					serviceIcon.setCallback(null);
			}
	    }
	    
	    /**
	     * Rebuilds entries from scratch: provider rows first, then one DataHolder per cursor row
	     * in cursor order. With one settings row and a three-row cursor there are 4 entries, and
	     * positions 1 to 3 are sources.
	     */
	    public void changeCursor(Cursor cursor)
	    {
	    	if (entries_ != null)
	    	{
	    		entries_.clear();
	    		entries_ = null;
	    	}
	    	
	    	entries_ = new ArrayList<BaseDataHolder>();
	    	SettingHolder settingHolder;
	    	int count = settingsProvider_.getCount();
	    	
	    	for (int i=0; i < count; i++)
	    	{
	    		settingHolder = new SettingHolder();
	    		settingHolder.isFromCursor = false;
	    		settingHolder.itemViewId = settingsProvider_.getItemViewId(i);
	    		settingHolder.itemViewType = settingsProvider_.getItemViewType(i);
	    		entries_.add(settingHolder);
	    	}
	    	
	    	// A null cursor yields only the settings rows.
	    	if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					DataHolder dataHolder;
		    		// getColumnIndexOrThrow throws IllegalArgumentException if a column is absent,
		    		// before any row is copied.
		    		int connectionIdIndex = cursor.getColumnIndexOrThrow("connection_id");
		    		int serviceIdIndex = cursor.getColumnIndexOrThrow("service_id");
		    		int serviceNameIndex = cursor.getColumnIndexOrThrow("service_name");
		    		
					do
					{
						dataHolder = new DataHolder();
						dataHolder.isFromCursor = true;
						dataHolder.connectionId = cursor.getString(connectionIdIndex);
						dataHolder.serviceId = cursor.getString(serviceIdIndex);
						dataHolder.serviceName = cursor.getString(serviceNameIndex);
						entries_.add(dataHolder);
					} 
					while (cursor.moveToNext());
				}
				
				// The cursor is closed after copying, so callers must not use it once changeCursor
				// returns.
				cursor.close();
			}
	    	
	    	notifyDataSetChanged();
	    }
	    
	    @Override
	    public int getViewTypeCount() 
	    {
	    	// The provider's types plus the single source row type.
	    	return settingsProvider_.getViewTypeCount() + 1;
	    }
	    
	    @Override
	    public int getItemViewType(int position) 
	    {
	    	// Before the first changeCursor there are no entries, so the list is told to ignore
	    	// the position.
	    	if (entries_ == null)
	    		return AdapterView.ITEM_VIEW_TYPE_IGNORE;
	    		
	    	BaseDataHolder baseHolder = entries_.get(position);
	    	
	    	if (baseHolder.isFromCursor)
	    		return ITEM_VIEW_TYPE_DATA;
	    	else
	    		return ((SettingHolder) baseHolder).itemViewType;
	    }
	    
	    @Override
	    public int getCount() 
	    {
	    	return entries_ == null ? 0 : entries_.size();
	    }
	
	    @Override
	    public Object getItem(int position)
	    {
	    	return entries_ == null ? null : entries_.get(position);
	    }
	
	    @Override
	    public long getItemId(int position)
	    {
	        // The position serves as the id, so ids do not stay stable across changeCursor calls.
	        return position;
	    }
	
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) 
	    {
	    	if (entries_ == null)
	    		return null;
	    	
	    	BaseDataHolder baseHolder = entries_.get(position);
	    	
	    	if (baseHolder.isFromCursor)
	    	{
	        	// A convertView is reused as is; getItemViewType keeps recycled settings rows out
	        	// of this branch.
	        	if (convertView == null) 
	        	{
	        		convertView = layoutInflater_.inflate(R.layout.settings_sources_list_item, parent, false);
	        	}
	        	
	    		/*
	    		 * Let the extended list prepare the section header of the row
	    		 */
	    		if (extendedListViewBaseAdapter_ != null)
	    			extendedListViewBaseAdapter_.prepareSectionHeader(convertView, position);
	    		
	        	DataHolder holder = (DataHolder) baseHolder;
	        	
	        	// The holder belongs to the entry, not to the view, so its view fields are pointed
	        	// at the current row on every bind.
	        	holder.sourceIcon = (ImageView) convertView.findViewById(R.id.source_icon);
	        	holder.sourceName = (TextView) convertView.findViewById(R.id.source_name);
	        	holder.inactiveLayer = convertView.findViewById(R.id.inactive_layer);
	        	
	        	holder.sourceName.setText(holder.serviceName);
	        	holder.sourceIcon.setImageDrawable(getSmallServiceIcon(holder.serviceId));

	        	// A service with no connection id is drawn under the inactive layer; one with an
	        	// id hides it.
	        	if (holder.connectionId == null)
	        		holder .inactiveLayer.setVisibility(View.VISIBLE);
	        	else
	        		holder .inactiveLayer.setVisibility(View.GONE);
	    	}
	    	else
	    	{
	    		// Settings rows are built and bound entirely by the provider.
	    		convertView = settingsProvider_.getView(layoutInflater_, position, convertView, parent);
	    		/*
	    		 * Let the extended list prepare the section header of the row
	    		 */
	    		if (extendedListViewBaseAdapter_ != null)
	    			extendedListViewBaseAdapter_.prepareSectionHeader(convertView, position);
	        	
	    		SettingHolder holder = (SettingHolder) baseHolder;
	    	}
	    	
	    	// Every row layout must contain item_divider, since its visibility is set without a
	    	// null check.
	    	baseHolder.itemDivider = convertView.findViewById(R.id.item_divider);
	    	
	    	boolean nextItemIsDifferentTypeofEntry = false;
	    	// The XOR is true when exactly one of the two entries comes from the cursor, that is,
	    	// at a section boundary. With entries setting, source, source, position 0 hides its
	    	// divider, and positions 1 and 2 show it.
	    	if (position + 1 < entries_.size() && entries_.get(position + 1).isFromCursor ^ baseHolder.isFromCursor)
	    		nextItemIsDifferentTypeofEntry = true;
	    	
	    	baseHolder.itemDivider.setVisibility(nextItemIsDifferentTypeofEntry ? View.GONE : View.VISIBLE);
	        
	    	/* Keep the holder to avoid useless lookups */
	    	convertView.setTag(baseHolder);
	
	        return convertView;
	    }
	    
	    /**********************
	     * SectionIndexer
	     */
	    
		@Override
		public void setExtendedListViewBaseAdapter(ExtendedListViewBaseAdapter extendedListViewBaseAdapter) 
		{
			extendedListViewBaseAdapter_ = extendedListViewBaseAdapter;
		}

		/**********************
	     * ExtendedListViewBaseAdapter
	     */
	    
		@Override
		public int getSectionForPosition(int position)
		{
			// Returns -1 for any position outside the entries.
			if (entries_ == null || position < 0 || position >= entries_.size())
				return -1;
				
			int sectionPosition = position;
			
			boolean isFromCursor = entries_.get(position).isFromCursor;
			
			boolean sectionFound = false;
			
			// Walks back until the entry type changes; the section starts right after the change.
			// For setting, source, source at position 2, positions 2 and 1 are sources and
			// position 0 is not, so it returns 1; when no change is found it returns 0.
			for (; sectionPosition >= 0; sectionPosition--)
			{
				sectionFound = true;
				
				if (entries_.get(sectionPosition).isFromCursor != isFromCursor) 
				{
					return sectionPosition + 1;
				}
			}

			/* 
			 * No change of entry type before this position: the section starts at the top of the list
			 */
			if (!sectionFound && sectionPosition >= 0)
				return -1;
			else
				return 0;
		}

		@Override
		public int getNextSection(int sectionPosition)
		{
			if (entries_ == null || sectionPosition < 0 || sectionPosition >= entries_.size())
				return -1;
				
			// Scans forward to the first entry of the other type. For setting, source, source it
			// returns 1 from position 0, and -1 from position 1, since no later entry differs.
			int sectionPositionTmp = sectionPosition;
			int lastPos = entries_.size();
			
			boolean isFromCursor = entries_.get(sectionPosition).isFromCursor;
			
			for (; sectionPositionTmp < lastPos; sectionPositionTmp++)
			{
				if (entries_.get(sectionPositionTmp).isFromCursor != isFromCursor) 
					return sectionPositionTmp;
			}

			return -1;
		}
		
		@Override
		public void fillSectionHeader(View view, int position, boolean displaySectionHeader) 
		{
			// Every row layout must contain section_header_placeholder, since it is used without a
			// null check.
			View viewPlaceHolder = view.findViewById(R.id.section_header_placeholder);
			
			viewPlaceHolder.setVisibility(displaySectionHeader ? View.VISIBLE : View.GONE);
		}

		@Override
		public void updateSectionHeader(View sectionHeader, int position) 
		{
			if (entries_ == null || position < 0 || position >= entries_.size())
				return;
			
			TextView sectionHeaderText = (TextView) sectionHeader.findViewById(R.id.section_header_text);
			
			// The header reads "sources" for cursor entries and "general settings" for provider
			// entries.
			sectionHeaderText.setText((entries_.get(position).isFromCursor) ? R.string.settings_sources : R.string.settings_general_settings);
		}

	    /********************
	     * Internals
	     */
	    
	    private Drawable getSmallServiceIcon(String serviceId)
	    {
	    	Drawable drawable = null;
	    	// A cache hit can still yield null when the soft reference was cleared, which leads to
	    	// decoding again.
	    	SoftReference<Drawable> entry = cacheServiceIcons_.get(serviceId);
	    	if (entry != null)
	    		drawable = entry.get();
	    	
	    	if (drawable == null)
	    	{
	    		int resourceId;
	    		Bitmap bitmap;
	    		
		        // Unknown service ids return null without caching, so those rows show no icon and
		        // are looked up again on each bind.
		        if (serviceId.equals("picasa"))
		        	resourceId = R.drawable.service_picasa;
		        else if (serviceId.equals("dropbox"))
		        	resourceId = R.drawable.service_dropbox;
		        else if (serviceId.equals("facebook"))
		        	resourceId = R.drawable.service_facebook;
		        else if (serviceId.equals("flickr"))
		        	resourceId = R.drawable.service_flickr;
		        else if (serviceId.equals("tumblr"))
		        	resourceId = R.drawable.service_tumblr;
		        else if (serviceId.equals("instapaper"))
		        	resourceId = R.drawable.service_instapaper;
		        else if (serviceId.equals("google-docs"))
		        	resourceId = R.drawable.service_googledocs;
		        else if (serviceId.equals("instagram"))
		        	resourceId = R.drawable.service_instagram;
		        else if (serviceId.equals("twitter"))
		        	resourceId = R.drawable.service_twitter;
		        else 
		        	return null;
		        
		        bitmap = BitmapFactory.decodeResource(resources_, resourceId);
		        // A failed decode returns null and caches nothing.
		        if (bitmap == null)
		        	return null;
		    	
		        drawable = new FastBitmapDrawable(bitmap);
		        // Only successfully decoded icons are cached, under their service id.
		        cacheServiceIcons_.put(serviceId, new SoftReference<Drawable>(drawable));
	    	}
	    	
	    	return drawable;
	    }
	    
	    /**
	     * Contract for the settings rows: their count, view types (which must not collide with
	     * ITEM_VIEW_TYPE_DATA), ids and views.
	     */
	    public interface SettingsProvider
	    {
	    	public int getCount();
	    	public int getViewTypeCount();
	    	public View getView(LayoutInflater inflater, int position, View convertView, ViewGroup parent);
	    	public int getItemViewType(int position);
	    	public int getItemViewId(int position);
	    }
	    
	    /**
	     * Common tag for both row kinds; isFromCursor tells which subclass an instance is.
	     */
	    public class BaseDataHolder
	    {
	    	boolean isFromCursor;
	    	View itemView;
	    	View itemDivider;
	    }
	    
	    public class SettingHolder extends BaseDataHolder
	    {
	    	public int itemViewId; 
	    	public int itemViewType;
	    }
	    
		/**
		 * Values copied from one cursor row, plus the views of the row it was last bound to.
		 */
		public class DataHolder extends BaseDataHolder
		{
        	public String connectionId;
        	public String serviceId;
        	public String serviceName;
        	public ImageView sourceIcon;
        	public TextView sourceName;
        	public View inactiveLayer;
		}
	}
}
