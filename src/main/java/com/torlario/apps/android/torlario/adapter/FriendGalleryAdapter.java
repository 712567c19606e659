/*
 * Shows friend public content one screen-sized image per item, from a cursor. newView inflates the
 * full-screen layout and stores the loading, image and not-found views and the column indices in a
 * ViewHolder tag. bindView copies the row into the holder, then either shows a memory-cached
 * bitmap or switches to the loading state and hands the item id to itemRenderer_. The renderer
 * fetches a proxy image sized to the screen through the shared cache; in update it shows the image
 * or the not-found view, but only if the cell still shows that item. In every state set here,
 * exactly one of the three views is visible.
 */
package com.torlario.apps.android.torlario.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.widget.CursorAdapter;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torlario.apps.android.torlario.TorlarioApplication;
import com.torlario.apps.android.torlario.R;
import com.torlario.apps.android.torlario.api.ApiContract;
import com.torlario.apps.android.torlario.cache.ViewRenderer;

import java.util.Calendar;

public class FriendGalleryAdapter extends CursorAdapter {
	private Context context_;
	private com.torlario.apps.android.torlario.cache.Cache cache_;
	private Resources resources_;
	private LayoutInflater layoutInflater_;
	
	/**
	 * Holds the column indices, set once in newView, and the last bound row's values, refreshed by
	 * bindView.
	 */
	public class DataHolder {
        int indexDbId;
        int indexId;
        int indexServiceId;
        int indexName;
        int indexDescription;
        int indexDate;
        int indexUrl;
        int indexSource;
        int indexVerb;
        int indexAuthorName;
        
		public long baseID;
		public String id;
		public String serviceId;
		public String title;
		public String description;
		public String url;
		public String source;
		public String verb;
		public int verbValue;
		public String authorName;
		public Calendar calendar;
	}
	
	/**
	 * Stored as the item view's tag under R.id.itemview_tag, where both bindView and the
	 * renderer's update find it.
	 */
	public class ViewHolder extends DataHolder{
		ImageView image;
		View loading;
		View notFound;
	}
	
	/**
	 * Keyed by the content id alone. That same string is the cache id, the proxy item id and the
	 * value update compares against.
	 */
	private ViewRenderer<String, Pair<String, Bitmap>> itemRenderer_ =
            new ViewRenderer<String, Pair<String, Bitmap>>(
                    5,
                    1,
                    false,
                    10) {
                        
        @Override
        protected void prepare(View view, String data, int pass) {
            
        }
                
        @Override
        protected Pair<String, Bitmap> render(String data, int pass) {
        	
        	String url = ApiContract.getProxyImage(context_);
        	// Width and height come from the screen size, so each image is requested at
        	// full-screen size; __ITEM_ID__ becomes the content id.
        	url = url.replace("__WIDTH__", Integer.toString(TorlarioApplication.getScreenWidth()) )
        			.replace("__HEIGHT__", Integer.toString(TorlarioApplication.getScreenHeight()) )
        			.replace("__ITEM_ID__", data);
        	
        	// The cache id is the bare content id, which is the same key bindView checks in the
        	// memory cache.
        	Bitmap bitmap = cache_.getBitmapOrDownload(data, url, null);
            return Pair.create(data, bitmap);
            
        }
                
        @Override
        protected void update(View view, Pair<String, Bitmap> data, int pass) {
            ViewHolder viewHolder = (ViewHolder)view.getTag(R.id.itemview_tag);
            if (viewHolder != null) {
                // Ignores the result if the cell was rebound to another item in the meantime.
                if (viewHolder.id.equals(data.first)) {
                    if (data.second != null) {
                        viewHolder.loading.setVisibility(View.GONE);
                        viewHolder.image.setVisibility(View.VISIBLE);
                        viewHolder.notFound.setVisibility(View.GONE);
                        viewHolder.image.setImageBitmap(data.second);
                    } else {
                    	viewHolder.loading.setVisibility(View.GONE);
                        viewHolder.image.setVisibility(View.GONE);
                        viewHolder.notFound.setVisibility(View.VISIBLE);
                        viewHolder.image.setImageBitmap(null);
                    }
                }
            }
        }

    };
    
	public FriendGalleryAdapter(Context context) {
		// Starts with no cursor and with autoRequery off, so rows appear only once a cursor is
		// supplied.
		super(context, null, false);
		
		context_ = context;
		// The application object must be a TorlarioApplication, or this cast throws.
		cache_ = ((TorlarioApplication)context_.getApplicationContext()).getCacheSupport();
		resources_ = context_.getResources();
		layoutInflater_ = LayoutInflater.from(context_);
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The holder comes from the tag newView set, and it is used here without a null check.
		ViewHolder viewHolder = (ViewHolder)view.getTag(R.id.itemview_tag);
		viewHolder.baseID = cursor.getLong(viewHolder.indexDbId);
		viewHolder.id = cursor.getString(viewHolder.indexId);
		viewHolder.serviceId = cursor.getString(viewHolder.indexServiceId);
		viewHolder.title = cursor.getString(viewHolder.indexName);
		viewHolder.description = cursor.getString(viewHolder.indexDescription);
		viewHolder.url = cursor.getString(viewHolder.indexUrl);
		viewHolder.source = cursor.getString(viewHolder.indexSource);
		viewHolder.verb = cursor.getString(viewHolder.indexVerb);
		viewHolder.authorName = cursor.getString(viewHolder.indexAuthorName);
		
		// On a memory-cache hit the image shows at once, without any renderer call.
		Bitmap bitmap = cache_.getBitmapFromMemoryCache(viewHolder.id);
		if (bitmap != null) {
            viewHolder.loading.setVisibility(View.GONE);
            viewHolder.image.setVisibility(View.VISIBLE);
            viewHolder.notFound.setVisibility(View.GONE);
            viewHolder.image.setImageBitmap(bitmap);
        } else {
            viewHolder.loading.setVisibility(View.VISIBLE);
            viewHolder.image.setVisibility(View.GONE);
            // Clears the previous row's bitmap so the recycled cell does not keep showing it while
            // the new one loads.
            viewHolder.image.setImageBitmap(null);
            viewHolder.notFound.setVisibility(View.GONE);
            // The id is both the renderer input and the value update matches, so this call must
            // come after viewHolder.id is refreshed above.
            itemRenderer_.renderView(view, viewHolder.id);
        }
		
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		ViewHolder viewHolder = new ViewHolder();
		
		View itemView = layoutInflater_.inflate(R.layout.fullscreen_item, parent, false);

        viewHolder.loading = itemView.findViewById(R.id.loading);
		viewHolder.image = (ImageView)itemView.findViewById(R.id.fullscreen_image);
		viewHolder.notFound = itemView.findViewById(R.id.not_found);
		
		// Indices are looked up once per new cell, so later cursors must keep the same layout. A
		// missing column throws IllegalArgumentException here.
		viewHolder.indexDbId = cursor.getColumnIndexOrThrow("_id");
        viewHolder.indexId = cursor.getColumnIndexOrThrow("friend_public_content_id");
        viewHolder.indexServiceId = cursor.getColumnIndexOrThrow("friend_public_content_service_id");
        viewHolder.indexName = cursor.getColumnIndexOrThrow("friend_public_content_name");
        viewHolder.indexDescription = cursor.getColumnIndexOrThrow("friend_public_content_description");
        viewHolder.indexDate = cursor.getColumnIndexOrThrow("friend_public_content_date");
        viewHolder.indexUrl = cursor.getColumnIndexOrThrow("friend_public_content_url");
        viewHolder.indexSource = cursor.getColumnIndexOrThrow("friend_public_content_source");
        viewHolder.indexVerb = cursor.getColumnIndexOrThrow("friend_public_content_verb");
        viewHolder.indexAuthorName = cursor.getColumnIndexOrThrow("friend_public_content_author_name");
		
		itemView.setTag(R.id.itemview_tag, viewHolder);
		
		return itemView;
	}

}
