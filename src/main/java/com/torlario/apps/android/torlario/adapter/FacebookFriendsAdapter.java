/*
 * Lists friends, each with a name and a square profile picture. The picture is downloaded from the
 * Graph API address for the friend's id, then scaled down and corner-rounded by postProcessing_.
 * newView caches column indices and views in a ViewHolder under R.id.itemview_tag. bindView fills
 * that holder, records the row id to friend id pairing, and shows either the memory-cached picture
 * or the placeholder plus itemRenderer_. getFacebookIds maps selected row ids back to friend ids
 * through that record, so it can only translate rows that have been bound at least once.
 */
package com.torlario.apps.android.torlario.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.widget.CursorAdapter;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torlario.apps.android.torlario.TorlarioApplication;
import com.torlario.apps.android.torlario.R;
import com.torlario.apps.android.torlario.cache.Cache;
import com.torlario.apps.android.torlario.cache.Cache.PostProcessing;
import com.torlario.apps.android.torlario.cache.ViewRenderer;
import com.torlario.apps.android.torlario.utils.ImageHelper;

import java.util.HashMap;

public class FacebookFriendsAdapter extends CursorAdapter implements AbsListView.RecyclerListener {

	private Context context_;
	private ListView listView_;
	private Cache cache_;
	private Resources resources_;
	private LayoutInflater layoutInflater_;
	private Bitmap defaultProfilePicture_ = null;
	private int profilePictureSize_;
	/**
	 * Filled only by bindView, so rows that were never bound have no entry here.
	 */
	private HashMap<Long,String> mapIdToFacebookId_ = new HashMap<Long,String>(); 

	public FacebookFriendsAdapter(Context context, ListView listView) {
		super(context, null, false);

		context_ = context;
		cache_ = ((TorlarioApplication) context_.getApplicationContext()).getCacheSupport();
		resources_ = context_.getResources();
		layoutInflater_ = LayoutInflater.from(context_);

		listView_ = listView;
		listView_.setRecyclerListener(this);

		// Must be set before the placeholder is post-processed below, because doPostProcessing
		// scales and rounds to this size. postProcessing_ already exists at this point because
		// field initialisers run before the constructor body.
		profilePictureSize_ = resources_.getDimensionPixelOffset(R.dimen.profile_picture_size);

		defaultProfilePicture_ = postProcessing_.doPostProcessing(
				BitmapFactory.decodeResource(resources_, R.drawable.phone_profile_picture));
	}

	public void cleanup() {
		if ( defaultProfilePicture_ != null ) defaultProfilePicture_.recycle();
	}

	/**
	 * The output keeps the input order. Any id with no recorded pairing yields null at its index.
	 * Example: input {7, 9} with only row 7 bound gives {friend id of row 7, null}.
	 */
	public String[] getFacebookIds( long[] selectedFacebookIds ) {
		String[] selectedFacebookIdStrings = new String[selectedFacebookIds.length];

		int x=0;
		for (long facebookId : selectedFacebookIds) {
			selectedFacebookIdStrings[x++] = mapIdToFacebookId_.get(facebookId);
		}

		return selectedFacebookIdStrings;
	}

	public void onMovedToScrapHeap(View view) {
		ViewHolder viewHolder = (ViewHolder) view.getTag(R.id.itemview_tag);
		if ( null != viewHolder ) {
			// completely clear the image from the view (this will make sure that if you
			//  scroll through this list fast, you won't see new images flash over old ones
			//  as they are briefly reused from this RecyclerListener's recycle bin)
			viewHolder.entryPicture.setImageBitmap(null);
		}
	}

	private PostProcessing postProcessing_ = new PostProcessing() {		
		@Override
		public Bitmap doPostProcessing(Bitmap bitmap) {
			Bitmap result = bitmap;

			// Only bitmaps wider or taller than the picture size are passed to scaleBitmap;
			// smaller ones keep their size.
			if ( bitmap.getWidth() > profilePictureSize_ || bitmap.getHeight() > profilePictureSize_ ) 
				result = ImageHelper.scaleBitmap(bitmap, profilePictureSize_, profilePictureSize_);

			// The corner radius is a sixteenth of the picture size, so a 64 px size gives a 4 px
			// radius.
			result = ImageHelper.roundCorners(result, profilePictureSize_/16f);

			return result;
		}
	};

	private ViewRenderer<String,Pair<String,Bitmap>> itemRenderer_ = new ViewRenderer<String,Pair<String,Bitmap>>(5,1,false,10) {
		protected Pair<String, Bitmap> render(String facebookId, int pass) {
			// The key is the friend id plus "_fblist", which matches the memory-cache key bindView
			// checks. postProcessing_ is handed to the cache along with the download address.
			Bitmap bitmap = cache_.getBitmapOrDownload(facebookId + "_fblist", "http://graph.facebook.com/" + facebookId + "/picture?type=square", postProcessing_);
			return Pair.create(facebookId, bitmap);
		}

		@Override
		protected void prepare(View view, String facebookId,
				int immediatePassHint) {
		}

		@Override
		protected void update(View view, Pair<String, Bitmap> object, int pass) {
			ViewHolder viewHolder = (ViewHolder) view.getTag(R.id.itemview_tag);

			// Skips results for a row that has since been rebound to another friend. A null bitmap
			// falls back to the placeholder.
			if ( null == viewHolder || !viewHolder.facebookId.equals(object.first) ) return;

			if ( null != object.second )
				viewHolder.entryPicture.setImageBitmap(object.second);
			else {
				viewHolder.entryPicture.setImageBitmap(defaultProfilePicture_);					
			}
		}
	};

	private class DataHolder {
		public long id;
		public String facebookId;
		public String facebookName;

		int indexId;
		int indexFacebookId;
		int indexFacebookName;
	}

	private class ViewHolder extends DataHolder {
		TextView entryName;
		ImageView entryPicture;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder viewHolder = (ViewHolder) view.getTag(R.id.itemview_tag);

		viewHolder.id = cursor.getLong(viewHolder.indexId);
		viewHolder.facebookId = cursor.getString(viewHolder.indexFacebookId);
		viewHolder.facebookName = cursor.getString(viewHolder.indexFacebookName);

		viewHolder.entryName.setText(viewHolder.facebookName);

		// Recorded on every bind so that getFacebookIds can translate selections. Rebinding the
		// same row id overwrites its entry.
		mapIdToFacebookId_.put(viewHolder.id, viewHolder.facebookId);

		// now check to see if we have a bitmap cached for this ID...
		Bitmap bitmap = cache_.getBitmapFromMemoryCache( viewHolder.facebookId + "_fblist");

		if ( null != bitmap ) {
			// If we found it, then set the bitmap into the ImageView
			viewHolder.entryPicture.setImageBitmap(bitmap);
		} else {
			// add holder first...
			viewHolder.entryPicture.setImageBitmap(defaultProfilePicture_);					
			itemRenderer_.renderView(view, viewHolder.facebookId);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = layoutInflater_.inflate(R.layout.facebook_friend_list_item, parent, false);

		ViewHolder viewHolder = new ViewHolder();
		viewHolder.entryPicture = (ImageView) view.findViewById(R.id.facebook_friend_picture);
		viewHolder.entryName = (TextView) view.findViewById(R.id.facebook_friend_name);

		// Indices are resolved once per inflated row. getColumnIndexOrThrow throws
		// IllegalArgumentException if any of these columns is missing.
		viewHolder.indexId = cursor.getColumnIndexOrThrow("_id"); 
		viewHolder.indexFacebookId = cursor.getColumnIndexOrThrow("facebook_friend_id"); 
		viewHolder.indexFacebookName = cursor.getColumnIndexOrThrow("facebook_friend_name"); 

		view.setTag(R.id.itemview_tag, viewHolder);

		return view;
	}

}
