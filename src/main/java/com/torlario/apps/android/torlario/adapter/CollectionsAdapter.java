/*
 * Shows collections in a grid. Each cell gets the collection name, a pluralised item count, a
 * follower count for shared collections, a public marker and a cover image. newView caches column
 * indices and views in a ViewHolder stored under R.id.itemview_tag, and bindView reads the cursor
 * row into it. bindView takes the cover from the in-memory cache; failing that, it shows the
 * placeholder and hands the cell to itemRenderer_. The renderer's update writes a fetched bitmap
 * only if the cell still shows the same collection id, and onMovedToScrapHeap blanks the images of
 * recycled cells.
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
import android.widget.GridView;
import android.widget.TextView;

import com.torlario.apps.android.torlario.TorlarioApplication;
import com.torlario.apps.android.torlario.R;
import com.torlario.apps.android.torlario.api.ApiContract;
import com.torlario.apps.android.torlario.cache.Cache;
import com.torlario.apps.android.torlario.cache.ViewRenderer;

public class CollectionsAdapter extends CursorAdapter implements AbsListView.RecyclerListener {

	/**
	 * Row values plus cursor column indices. ViewHolder adds the cell's views on top.
	 */
	public class DataHolder {
		public long baseID;
		public String id;
		public String name;
		public String coverImage;
		public String updateDate;
		public int followersCount;
		public int total;
		public boolean isShared;

		int indexCollectionId;
		int indexCollectionName;
		int indexTotal;
		int indexCoverImage;
		int indexFollowersCount;
		int indexIsShared;
		int indexUpdateDate;
		int indexDbId;
	}

	public class ViewHolder extends DataHolder {
		ExImageView collectionCoverImage;
		TextView collectionName;
		TextView collectionItemTotal;
		View collectionIsPublic;
	}

	private Context context_;
	private Cache cache_;
	private Resources resources_;
	private LayoutInflater layoutInflater_;
	private GridView gridView_;
	/**
	 * One decoded placeholder shared by every cell that has no cover or whose cover fetch returned
	 * no bitmap.
	 */
	private Bitmap defaultPlaceHolder_ = null;

	public CollectionsAdapter(Context context, GridView gridView) {
		super(context, null, false);

		context_ = context;
		cache_ = ((TorlarioApplication) context_.getApplicationContext()).getCacheSupport();
		resources_ = context_.getResources();
		layoutInflater_ = LayoutInflater.from(context_);

		gridView_ = gridView;
		// Registers this adapter so that onMovedToScrapHeap runs for each cell the grid recycles.
		gridView_.setRecyclerListener(this);

		defaultPlaceHolder_ = BitmapFactory.decodeResource(resources_, R.raw.placeholder_image);
	}

	/**
	 * A recycled bitmap can no longer be drawn, so call this only after the grid has stopped
	 * showing this adapter's cells.
	 */
	public void cleanup() {
		if ( defaultPlaceHolder_ != null ) defaultPlaceHolder_.recycle();
	}

	private boolean hideShareState_ = false;

	/**
	 * While hidden, bindView hides the public marker. Both
	 * toggles force a rebind.
	 */
	public void hideShareState() {
		hideShareState_ = true;
		notifyDataSetChanged();
	}

	public void showShareState() {
		hideShareState_ = false;
		notifyDataSetChanged();
	}

	public void onMovedToScrapHeap(View view) {
		ViewHolder viewHolder = (ViewHolder) view.getTag(R.id.itemview_tag);
		if ( null != viewHolder ) {
			// completely clear the image from the view (this will make sure that if you
			//  scroll through this grid fast, you won't see new images flash over old ones
			//  as they are briefly reused from this RecyclerListener's recycle bin)
			viewHolder.collectionCoverImage.setImageBitmap(null);
		}
	}

	/**
	 * Input pair is (collection id, cover image value). Output pair is (collection id, bitmap), so
	 * update can tell whether the cell still shows that collection.
	 */
	private ViewRenderer<Pair<String,String>,Pair<String,Bitmap>> itemRenderer_ = new ViewRenderer<Pair<String, String>,Pair<String,Bitmap>>(5,1,false,10) {
		protected Pair<String, Bitmap> render(Pair<String, String> object,
				int pass) {

			String imageAddress = ApiContract.getProxyImage(context_);

			// Fills the proxy address template with a 236 by 236 size and uses the cover image
			// value as the item id.
			imageAddress = imageAddress.replace("__WIDTH__", Integer.toString(236))
										.replace("__HEIGHT__", Integer.toString(236))
										.replace("__ITEM_ID__", object.second);

			// The cache key is the cover value plus "_t", the same key bindView checks in the
			// memory cache.
			Bitmap bitmap = cache_.getBitmapOrDownload(object.second + "_t", imageAddress, null);

			return Pair.create(object.first, bitmap);
		}

		@Override
		protected void prepare(View view, Pair<String, String> object,
				int immediatePassHint) {
		}

		@Override
		protected void update(View view, Pair<String, Bitmap> object, int pass) {
			ViewHolder viewHolder = (ViewHolder) view.getTag(R.id.itemview_tag);

			// A recycled cell may now show another collection. In that case the result is dropped
			// rather than overwriting the newer cover.
			if ( null == viewHolder || !viewHolder.id.equals(object.first) ) return;

			// A null bitmap falls back to the placeholder.
			if ( null != object.second )
				viewHolder.collectionCoverImage.setImageBitmap(object.second);
			else {
				viewHolder.collectionCoverImage.setImageBitmap(defaultPlaceHolder_);					
			}
		}
	};

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder viewHolder = (ViewHolder) view.getTag(R.id.itemview_tag);

		viewHolder.baseID = cursor.getLong(viewHolder.indexDbId);
		viewHolder.id = cursor.getString(viewHolder.indexCollectionId);
		viewHolder.name = cursor.getString(viewHolder.indexCollectionName);
		viewHolder.total = cursor.getInt(viewHolder.indexTotal);
		viewHolder.coverImage = cursor.getString(viewHolder.indexCoverImage);
		viewHolder.followersCount = cursor.getInt(viewHolder.indexFollowersCount);
		viewHolder.updateDate = cursor.getString(viewHolder.indexUpdateDate);
		viewHolder.isShared = cursor.getShort(viewHolder.indexIsShared) != 0;

		viewHolder.collectionName.setText(viewHolder.name);

		// Builds the subtitle: the item count alone, or the item count with followers in
		// parentheses when the collection is shared and has at least one follower. Each part uses
		// a plural resource with the count as both the quantity and the format argument.
		StringBuilder tmp = new StringBuilder();
		tmp.append(resources_.getQuantityString(R.plurals.number_of_items, viewHolder.total, viewHolder.total));
		
		if ( viewHolder.followersCount > 0 && viewHolder.isShared ) {
			tmp.append(" (");			
			tmp.append(resources_.getQuantityString(R.plurals.number_of_followers, viewHolder.followersCount, viewHolder.followersCount));
			tmp.append(")");
		}
		
		viewHolder.collectionItemTotal.setText(
				tmp.toString()
		);

		// While hideShareState_ is set, the marker stays hidden whatever isShared says.
		if ( !hideShareState_ ) {
			viewHolder.collectionIsPublic.setVisibility((viewHolder.isShared)?View.VISIBLE:View.GONE);
		} else {
			viewHolder.collectionIsPublic.setVisibility(View.GONE);
		}

		// A null or empty cover value means no fetch is attempted and the placeholder stays.
		if ( null == viewHolder.coverImage || viewHolder.coverImage.length() <= 0 ) {
			viewHolder.collectionCoverImage.setImageBitmap(defaultPlaceHolder_);
		} else {
			// now check to see if we have a bitmap cached for this ID...
			Bitmap bitmap = cache_.getBitmapFromMemoryCache(viewHolder.coverImage + "_t");

			if ( null != bitmap ) {
				// If we found it, then set the bitmap into the ImageView
				viewHolder.collectionCoverImage.setImageBitmap(bitmap);
			} else {
				// add holder first...
				viewHolder.collectionCoverImage.setImageBitmap(defaultPlaceHolder_);					
				itemRenderer_.renderView(view, Pair.create(viewHolder.id, viewHolder.coverImage));
			}
		} 
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		ViewHolder viewHolder = new ViewHolder();

		View view = layoutInflater_.inflate(R.layout.collection_list_item, parent, false);
		viewHolder.collectionCoverImage = (ExImageView) view.findViewById(R.id.item_thumbnail_image_src);
		viewHolder.collectionName = (TextView) view.findViewById(R.id.collection_name);
		viewHolder.collectionItemTotal = (TextView) view.findViewById(R.id.collection_item_total);		
		viewHolder.collectionIsPublic = view.findViewById(R.id.collection_is_public);		

		// Indices are resolved once per inflated cell. getColumnIndexOrThrow throws
		// IllegalArgumentException if any of these columns is missing.
		viewHolder.indexDbId = cursor.getColumnIndexOrThrow("_id"); 
		viewHolder.indexCollectionId = cursor.getColumnIndexOrThrow("collection_id"); 
		viewHolder.indexCollectionName = cursor.getColumnIndexOrThrow("collection_name"); 
		viewHolder.indexTotal = cursor.getColumnIndexOrThrow("collection_total");
		viewHolder.indexCoverImage = cursor.getColumnIndexOrThrow("collection_cover_image");
		viewHolder.indexIsShared = cursor.getColumnIndexOrThrow("collection_shared");
		viewHolder.indexFollowersCount = cursor.getColumnIndexOrThrow("collection_followers_count");
		viewHolder.indexUpdateDate = cursor.getColumnIndexOrThrow("collection_update_date");

		// Stored under the R.id.itemview_tag key, which is the key the other methods here use to
		// read it back.
		view.setTag(R.id.itemview_tag, viewHolder);

		return view;
	}

}
