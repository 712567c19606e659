/*
 * Fills a grid of friend collections from a cursor. newView inflates a cell and stores its child
 * views and the cursor's column indices in a ViewHolder tag. bindView copies the current row into
 * that holder and sets the name, the item and follower counts and a followed marker. Cover
 * thumbnails come from the shared cache's memory layer when present; otherwise the placeholder is
 * shown and itemRenderer_ fetches a 236-pixel proxy image, which its update step applies only if
 * the cell still shows the same collection. The adapter registers as the grid's recycler listener
 * so that scrapped cells drop their bitmap, and cleanup frees the placeholder.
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
import com.torlario.apps.android.torlario.cache.ViewRenderer;

/**
 * Acts both as the cursor adapter and as the RecyclerListener for the grid passed to the
 * constructor.
 */
public class FriendCollectionsAdapter extends CursorAdapter implements AbsListView.RecyclerListener {
	private Context context_;
	private com.torlario.apps.android.torlario.cache.Cache cache_;
	
	private Resources resources_;
	private LayoutInflater layoutInflater_;
	private GridView gridView_;
	
	/**
	 * Decoded once in the constructor and shared by every cell. It is shown when a row has no
	 * cover, when the memory cache misses, or when a download yields null.
	 */
	private Bitmap defaultPlaceHolder_ = null;
	
	/**
	 * Holds the column indices, set once in newView, and the values of the row last bound,
	 * refreshed on each bindView.
	 */
	public class DataHolder {
		int indexDbId;
		int indexCollectionId;
		int indexCollectionName;
		int indexTotal;
		int indexIsFollowed;
		int indexCoverImage;
		int indexFollowersCount;
		
		public long baseID;
		public String id;
		public String name;
		public int total;
		public boolean isFollowed;
		public String coverImage;
		public int followersCount;
	}
	
	/**
	 * Stored as the item view's tag under R.id.itemview_tag; bindView, update and
	 * onMovedToScrapHeap all read it back from there.
	 */
	public class ViewHolder extends DataHolder{
		ExImageView collectionCoverImage;
		TextView collectionName;
		TextView collectionItemTotal;
		View collectionIsFollowed;
	}
	
	/**
	 * The input pair is (collection id, cover image id) and the output pair is (collection id,
	 * bitmap or null), so update can match a result to the cell that asked for it.
	 */
	private ViewRenderer<Pair<String, String>, Pair<String, Bitmap>> itemRenderer_ =
			new ViewRenderer<Pair<String, String>, Pair<String, Bitmap>>(
				5,
				1,
				false,
				10) {
					
		@Override
		protected void prepare(View view, Pair<String, String> data, int pass) {
		}
		
		@Override
		protected Pair<String, Bitmap> render(Pair<String, String> data, int pass) {
			
			// Fills the proxy image template: width and height both become 236, and the item id
			// becomes the cover image id. For example, a cover "abc" gives the template with
			// __ITEM_ID__ replaced by "abc".
			String url = ApiContract.getProxyImage(context_);
			url = url.replace("__WIDTH__", Integer.toString(236) )
					.replace("__HEIGHT__", Integer.toString(236) )
					.replace("__ITEM_ID__", data.second);
			
			// The "_t" suffix must match the id bindView builds for its memory-cache lookup; if
			// the two differ, thumbnails are never found there.
			String cacheId = data.second + "_t";
			
			// A null bitmap from this call is passed on unchanged, and update turns it into the
			// placeholder.
			Bitmap bitmap = cache_.getBitmapOrDownload(cacheId, url, null);
			return Pair.create(data.first, bitmap);
		}
		
		@Override
		protected void update(View view, Pair<String, Bitmap> data, int pass) {
			ViewHolder viewHolder = (ViewHolder)view.getTag(R.id.itemview_tag);
			if (viewHolder != null) {
				// Ignores the result if the cell has since been rebound to another collection, so
				// a late image never lands in the wrong cell.
				if (viewHolder.id.equals(data.first)) {
					if (data.second != null) {
						viewHolder.collectionCoverImage.setImageBitmap(data.second);
					} else {
						viewHolder.collectionCoverImage.setImageBitmap(defaultPlaceHolder_);
					}
				}
			}
		}

	};
	
	public FriendCollectionsAdapter(Context context, GridView gridView) {
		// Starts with no cursor and with autoRequery off, so rows appear only once a cursor is
		// supplied through CursorAdapter's cursor-change methods.
		super(context, null, false);
		context_ = context;
		// Requires the application object to be a TorlarioApplication; otherwise the cast throws.
		cache_ = ((TorlarioApplication)context_.getApplicationContext()).getCacheSupport();
		
		resources_ = context_.getResources();
		layoutInflater_ = LayoutInflater.from(context_);
		
		gridView_ = gridView;
		// Registering here lets onMovedToScrapHeap clear the image of each cell that leaves the
		// screen.
		gridView_.setRecyclerListener(this);
		defaultPlaceHolder_ = BitmapFactory.decodeResource(resources_,
				R.raw.placeholder_image);
	}
	
	/**
	 * Call only once the grid will bind no more rows, because bindView and update keep handing out
	 * defaultPlaceHolder_.
	 */
	public void cleanup() {
		// release the placeholder bitmap's memory
		if (defaultPlaceHolder_ != null)
			defaultPlaceHolder_.recycle();
	}
	
	@Override
	public void onMovedToScrapHeap(View view) {
		ViewHolder viewHolder = (ViewHolder)view.getTag(R.id.itemview_tag);
		if (viewHolder != null) {
			// Drops the scrapped cell's bitmap reference. bindView sets a fresh image before the
			// cell is shown again.
			viewHolder.collectionCoverImage.setImageBitmap(null);
		}
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The tag is set by newView, and bindView dereferences it without a null check.
		ViewHolder viewHolder = (ViewHolder)view.getTag(R.id.itemview_tag);
		
		viewHolder.baseID = cursor.getLong(viewHolder.indexDbId);
		viewHolder.id = cursor.getString(viewHolder.indexCollectionId);
		viewHolder.name = cursor.getString(viewHolder.indexCollectionName);
		viewHolder.total = cursor.getInt(viewHolder.indexTotal);
		// The followed flag is stored as a number, and any nonzero value counts as followed.
		viewHolder.isFollowed = cursor.getShort(viewHolder.indexIsFollowed) != 0;
		viewHolder.coverImage = cursor.getString(viewHolder.indexCoverImage);
		viewHolder.followersCount = cursor.getInt(viewHolder.indexFollowersCount);
		
		viewHolder.collectionName.setText(viewHolder.name);
		
		// With total 3 and followersCount 2, the text is the items plural followed by the
		// followers plural in parentheses. With followersCount 0, only the items part appears.
		StringBuilder tmp = new StringBuilder();
		tmp.append(resources_.getQuantityString(R.plurals.number_of_items, viewHolder.total, viewHolder.total));
		if (viewHolder.followersCount > 0) {
			tmp.append(" (");
			tmp.append(resources_.getQuantityString(R.plurals.number_of_followers, viewHolder.followersCount, viewHolder.followersCount));
			tmp.append(")");
		}
		viewHolder.collectionItemTotal.setText(tmp.toString());
		viewHolder.collectionIsFollowed.setVisibility(viewHolder.isFollowed ? View.VISIBLE: View.GONE);
		
		// A null or empty cover id skips the cache lookup and shows the placeholder.
		if (viewHolder.coverImage != null && viewHolder.coverImage.length() > 0) {
			// thumbnail version
			String cacheId = viewHolder.coverImage + "_t";
			Bitmap bitmap = cache_.getBitmapFromMemoryCache(cacheId);
			if (bitmap != null) {
				viewHolder.collectionCoverImage.setImageBitmap(bitmap);
			} else {
				// The placeholder stays until update replaces it, so a recycled cell never shows
				// another row's cover while loading.
				viewHolder.collectionCoverImage.setImageBitmap(defaultPlaceHolder_);
				itemRenderer_.renderView(view, Pair.create(viewHolder.id, viewHolder.coverImage) );
			}
		} else {
			viewHolder.collectionCoverImage.setImageBitmap(defaultPlaceHolder_);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		ViewHolder viewHolder = new ViewHolder();
		
		View itemView = layoutInflater_.inflate(R.layout.collection_list_item, parent, false);
		
		viewHolder.collectionCoverImage = (ExImageView)itemView.findViewById(R.id.item_thumbnail_image_src);
		viewHolder.collectionName = (TextView)itemView.findViewById(R.id.collection_name);
		viewHolder.collectionItemTotal = (TextView)itemView.findViewById(R.id.collection_item_total);
		viewHolder.collectionIsFollowed = itemView.findViewById(R.id.collection_is_followed);
		
		// Indices are looked up once per new cell and reused for every later bind, so every cursor
		// bound later must keep the same column layout. A missing column throws
		// IllegalArgumentException here.
		viewHolder.indexDbId = cursor.getColumnIndexOrThrow("_id");
		viewHolder.indexCollectionId = cursor.getColumnIndexOrThrow("friend_collection_id");
		viewHolder.indexCollectionName = cursor.getColumnIndexOrThrow("friend_collection_name");
		viewHolder.indexTotal = cursor.getColumnIndexOrThrow("friend_collection_total");
		viewHolder.indexCoverImage = cursor.getColumnIndexOrThrow("friend_collection_cover_image");
		viewHolder.indexIsFollowed = cursor.getColumnIndexOrThrow("friend_collection_followed");
		viewHolder.indexFollowersCount = cursor.getColumnIndexOrThrow("friend_collection_followers_count");
		
		itemView.setTag(R.id.itemview_tag, viewHolder);
		
		return itemView;
	}
	
}
