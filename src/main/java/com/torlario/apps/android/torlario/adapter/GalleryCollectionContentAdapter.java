/*
 * Shows collection-content rows from a cursor as full-screen pages, with loading, image and
 * not-found states. newView inflates a page, resolves the collection-content column positions once
 * and tags the page with a ViewHolder that holds them and the state views. bindView reads the row
 * into that holder. A bitmap found in the memory cache under the item's ref is shown directly.
 * Otherwise the page shows loading while itemRenderer_ fetches the image through the proxy URL,
 * and update then shows it or the not-found view.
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
import com.torlario.apps.android.torlario.cache.Cache;
import com.torlario.apps.android.torlario.cache.ViewRenderer;

public class GalleryCollectionContentAdapter extends CursorAdapter {
  private Context context_;
  private Cache cache_;
  private Resources resources_;
  private LayoutInflater layoutInflater_;
  
  /**
   * render turns a ref into (ref, bitmap or null) using a URL built from the proxy template;
   * update applies the result to a page.
   */
  private ViewRenderer<String, Pair<String, Bitmap>> 
  itemRenderer_ = 
    new ViewRenderer<String, Pair<String, Bitmap>>(5, 1, false, 10) {
    @Override
    protected Pair<String, Bitmap> render(String ref, int totalPass) {
      String proxyImage = ApiContract.getProxyImage(context_);
      // Every occurrence of each placeholder is replaced. For example, a 720×1280 screen and ref
      // "x9" put "720", "1280" and "x9" into the URL.
      proxyImage = proxyImage.replace("__WIDTH__", Integer.toString(
          TorlarioApplication.getScreenWidth())).replace("__HEIGHT__",
              Integer.toString(TorlarioApplication.getScreenHeight()));
      proxyImage = proxyImage.replace("__ITEM_ID__", ref);
    
      // The cache key is the ref alone, matching the lookup in bindView; null means no
      // post-processing.
      Bitmap bm = cache_.getBitmapOrDownload(ref, proxyImage, null);
    
      return Pair.create(ref, bm);
    }
    
    @Override
    protected void prepare(View view, String ref, int totalPass) { }
    
    @Override
    protected void update(View view, Pair<String, Bitmap> pair, int totalPass) {
      ViewHolder holder = (ViewHolder)view.getTag(R.id.itemview_tag);
      
      // Drops a result whose ref no longer matches the page's current item, since the page may
      // have been rebound while the fetch ran.
      if(holder == null || !holder.ref.equals(pair.first)) return;
      
      if(pair.second != null) {
        holder.loading.setVisibility(View.GONE);
        holder.image.setVisibility(View.VISIBLE);
        holder.notFound.setVisibility(View.GONE);
      
        holder.image.setImageBitmap(pair.second);
      } else {
        // A null bitmap hides the loading view and the image and shows not-found, clearing the
        // image so no earlier bitmap stays attached.
        holder.loading.setVisibility(View.GONE);
        holder.image.setVisibility(View.GONE);
        holder.notFound.setVisibility(View.VISIBLE);
        
        holder.image.setImageBitmap(null);
      }
    }
  };

  public GalleryCollectionContentAdapter(Context context) {
    // Starts with no cursor and no auto-requery.
    super(context, null, false);
    
    context_ = context;
    cache_ = ((TorlarioApplication)context_.getApplicationContext()).getCacheSupport();
    resources_ = context_.getResources();
    layoutInflater_ = LayoutInflater.from(context_);
  }

  @Override
  public void bindView(View view, Context context, Cursor cursor) {
    // The column indices in the holder were resolved in newView against that cursor, so later
    // cursors need the same columns.
    ViewHolder holder = (ViewHolder)view.getTag(R.id.itemview_tag);
    holder.baseID  = cursor.getLong(holder.indexDbId);
    holder.itemId = cursor.getString(holder.indexItemId);
    holder.id = cursor.getString(holder.indexId);
    holder.ref = cursor.getString(holder.indexRef);
    holder.url = cursor.getString(holder.indexUrl);
    holder.name = cursor.getString(holder.indexName);
    holder.imageThumbnail = cursor.getString(holder.indexImageThumbnail);
    holder.imagePreview = cursor.getString(holder.indexImagePreview);
    holder.imageOriginal = cursor.getString(holder.indexImageOriginal);
    holder.kind = cursor.getString(holder.indexKind);
    holder.source = cursor.getString(holder.indexSource);
    holder.serviceSlug = cursor.getString(holder.indexServiceSlug);
    holder.collectionName = cursor.getString(holder.indexCollectionName);
    holder.collectionId = cursor.getString(holder.indexCollectionId);
    holder.permalink = cursor.getString(holder.indexPermalink);
    // 0 gives false; any other stored number gives true.
    holder.isShared = cursor.getShort(holder.indexIsShared) != 0;
    
    Bitmap bitmap = cache_.getBitmapFromMemoryCache(holder.ref);
    
    if(bitmap != null) {
      holder.loading.setVisibility(View.GONE);
      holder.image.setVisibility(View.VISIBLE);
      holder.notFound.setVisibility(View.GONE);
    
      holder.image.setImageBitmap(bitmap);
    } else {
      holder.loading.setVisibility(View.VISIBLE);
      holder.image.setVisibility(View.GONE);
      // Clearing the image keeps a reused page from showing its previous item while the fetch is
      // pending.
      holder.image.setImageBitmap(null);
      holder.notFound.setVisibility(View.GONE);
    
      itemRenderer_.renderView(view, holder.ref);
    }
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    ViewHolder holder = new ViewHolder();
    View view = layoutInflater_.inflate(R.layout.fullscreen_item, parent, false);
    
    holder.loading = view.findViewById(R.id.loading);
    holder.image = (ImageView)view.findViewById(R.id.fullscreen_image);
    holder.notFound = view.findViewById(R.id.not_found);
    
    // Looked up once per page; a missing column makes getColumnIndexOrThrow throw
    // IllegalArgumentException.
    holder.indexDbId = cursor.getColumnIndexOrThrow("_id");
    holder.indexItemId = cursor.getColumnIndexOrThrow("collection_content_item_id");
    holder.indexId = cursor.getColumnIndexOrThrow("collection_content_id");
    holder.indexRef = cursor.getColumnIndexOrThrow("collection_content_ref");
    holder.indexUrl = cursor.getColumnIndexOrThrow("collection_content_url");
    holder.indexName = cursor.getColumnIndexOrThrow("collection_content_name");
    holder.indexImageThumbnail = cursor.getColumnIndexOrThrow("collection_content_image_thumbnail");
    holder.indexImagePreview = cursor.getColumnIndexOrThrow("collection_content_image_preview");
    holder.indexImageOriginal = cursor.getColumnIndexOrThrow("collection_content_image_original");
    holder.indexKind = cursor.getColumnIndexOrThrow("collection_content_kind");
    holder.indexSource = cursor.getColumnIndexOrThrow("collection_content_source");
    // serviceSlug is read from the "service_id" column.
    holder.indexServiceSlug = cursor.getColumnIndexOrThrow("service_id");
    holder.indexDate = cursor.getColumnIndexOrThrow("collection_content_date");
    holder.indexCollectionName = cursor.getColumnIndexOrThrow("collection_name");
    holder.indexCollectionId = cursor.getColumnIndexOrThrow("collection_id");
    holder.indexPermalink = cursor.getColumnIndexOrThrow("collection_content_permalink");
    holder.indexIsShared = cursor.getColumnIndexOrThrow("collection_content_shared");
    
    view.setTag(R.id.itemview_tag, holder); 
    return view;
  }

  /**
   * Holds the current row's values for a page and the cursor column positions behind them.
   */
  public class DataHolder {
    public long baseID;
    public String itemId;
    public String id;
    public String ref;
    public String url;
    public String name;
    public String imageThumbnail;
    public String imagePreview;
    public String imageOriginal;
    public String kind;
    public String source;
    public String serviceSlug;
    public String collectionName;
    public String collectionId;
    public String permalink;
    public boolean isShared;
    
    public DataHolder() { }
    
    int indexDbId;
    int indexItemId;
    int indexId;
    int indexRef;
    int indexName;
    int indexDate;
    int indexImageThumbnail;
    int indexImagePreview;
    int indexImageOriginal;
    int indexKind;
    int indexUrl;
    int indexSource;
    int indexServiceSlug;
    int indexCollectionName;
    int indexCollectionId;
    int indexPermalink;
    int indexIsShared;
  }

  /**
   * Adds the page's loading, image and not-found views; an instance is tagged on the page under
   * R.id.itemview_tag.
   */
  public class ViewHolder extends DataHolder {
    View loading;
    ImageView image;
    View notFound;
  }
}
