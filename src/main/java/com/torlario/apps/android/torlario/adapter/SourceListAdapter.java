/*
 * Lists a profile's sources from a cursor. newView inflates each item, keeps its child views and
 * column indexes in a DataHolder set as the view's tag, and bindView reads the service and
 * connection fields, sets the name and a cached service icon, and shows an inactive layer when
 * there is no connection id. For ExtendedListViewBaseAdapter the list is a single section: every
 * non-negative position is section 0, there is never a next section, and the header placeholder is
 * shown only when computing is requested. Once an ExtendedListViewBaseAdapter has been set,
 * bindView first lets it prepare the header for each row.
 */
package com.torlario.apps.android.torlario.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlario.apps.android.torlario.TorlarioApplication;
import com.torlario.apps.android.torlario.R;
import com.torlario.apps.android.torlario.cache.Cache;
import com.torlario.apps.android.torlario.ui.widget.ExtendedListViewBaseAdapter;

/**
 * Adapter used to display all sources related to a profile.
 * 
 */
public class SourceListAdapter extends CursorAdapter implements ExtendedListViewBaseAdapter.AbstractBaseAdapter {
	
	/**
	 * Data Holder common to both ViewHolder and Cursor<br>
	 * Helps to give direct access to the right field of the cursor.
	 */
	public class DataHolder {
		public String connectionId;
		public String serviceId;
		public String serviceName;
		
		public ImageView sourceIcon;
		public TextView sourceName;
		
		public View inactiveLayer;
		
		/**
		 * Column indexes resolved once in newView and reused by bindView for every row bound to
		 * this view.
		 */
		int indexConnectionId;
	    int indexServiceId;
	    int indexServiceName;
	}
	
	/**
	 * Android Context for this adapter.
	 */
	private Context context_;
	
	/**
	 * Layout Inflater that builds the view for this adapter.
	 */
	private LayoutInflater layoutInflater_ = null;
	
	/**
	 * Reference to the ExtendedListViewBaseAdapter
	 */
	private ExtendedListViewBaseAdapter extendedListViewBaseAdapter_ = null;
	
	/**
	 * Cache instance
	 */
	private Cache cache_;
	
	/**
	 * Constructor.
	 * 
	 * @param context
	 * 		Android context.
	 */
	public SourceListAdapter(Context context) {
		// No initial cursor and auto-requery off, so rows appear only after a cursor is supplied.
		super(context, null, false);
		this.context_ = context;
		this.cache_ = ((TorlarioApplication)context_.getApplicationContext()).getCacheSupport();
		this.layoutInflater_ = LayoutInflater.from(context_);
		
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The untagged getTag is the DataHolder that newView set, so views must come from newView.
		DataHolder holder = (DataHolder) view.getTag();

		// Header preparation runs only after setExtendedListViewBaseAdapter, using the cursor
		// position as the list position.
		if(extendedListViewBaseAdapter_ != null) {
			extendedListViewBaseAdapter_.prepareSectionHeader(view, cursor.getPosition());
		}
		
		holder.connectionId  = cursor.getString(holder.indexConnectionId);
		holder.serviceId = cursor.getString(holder.indexServiceId);
		holder.serviceName = cursor.getString(holder.indexServiceName);
	
		holder.sourceName.setText(holder.serviceName);
		// The icon is looked up in the cache by service id, not by connection.
		holder.sourceIcon.setImageBitmap(cache_.getServiceIcon(holder.serviceId));
		
		// If there is no connection identifier, we display the inactive layer
		holder.inactiveLayer.setVisibility(holder.connectionId == null ? View.VISIBLE : View.GONE);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
		DataHolder holder = new DataHolder();
		View viewInflated = layoutInflater_.inflate(R.layout.settings_sources_list_item, viewGroup, false);
		
		holder.sourceIcon = (ImageView) viewInflated.findViewById(R.id.source_icon);
		holder.sourceName = (TextView) viewInflated.findViewById(R.id.source_name);
		holder.inactiveLayer = viewInflated.findViewById(R.id.inactive_layer);
		
		// Throws IllegalArgumentException if any of these columns is missing from the cursor.
		holder.indexConnectionId = cursor.getColumnIndexOrThrow("connection_id");
		holder.indexServiceId = cursor.getColumnIndexOrThrow("service_id");
		holder.indexServiceName = cursor.getColumnIndexOrThrow("service_name");
		
		viewInflated.setTag(holder);
		
		return viewInflated;
	}

	@Override
	public void setExtendedListViewBaseAdapter(ExtendedListViewBaseAdapter adapter) {
		this.extendedListViewBaseAdapter_ = adapter;
	}

	@Override
	public int getSectionForPosition(int position) {
		// Every position of zero or more belongs to the one section 0, and negative positions give
		// -1.
		return position >= 0 ? 0 : -1;
	}

	@Override
	public int getNextSection(int position) {
		// -1 signals that no section follows any position.
		return -1;
	}

	@Override
	public void fillSectionHeader(View sectionHeader, int position, boolean compute) {
		View headerPlaceHolder = sectionHeader.findViewById(R.id.section_header_placeholder);

		// The compute flag alone decides whether the header placeholder is shown.
		if(compute) {
			headerPlaceHolder.setVisibility(View.VISIBLE);
		} else {
			headerPlaceHolder.setVisibility(View.GONE);
		}
	}

	@Override
	public void updateSectionHeader(View sectionHeader, int position) { }
}
