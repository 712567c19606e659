/*
 * Binds a cursor of content items to full-screen pages, each showing one of three states: a
 * loading indicator, the image, or a not-found view. newView inflates a page and stores the child
 * views and every column position in a ViewHolder tagged on it. bindView copies the row into that
 * holder. The image is looked up in the application's memory cache by the item's ref. On a miss,
 * the page shows loading while itemRenderer_ builds a proxy URL and fetches the bitmap, and update
 * later shows the image or the not-found view.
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

import java.util.Calendar;

public class GalleryAdapter extends CursorAdapter {
  private Context context_;
  private Cache cache_;
  private Resources resources_;
  private LayoutInflater layoutInflater_;
  
  /**
   * render maps a ref to (ref, bitmap or null); update applies such a pair to a page; prepare does
   * nothing.
   */
  private ViewRenderer<String, Pair<String, Bitmap>> 
  itemRenderer_ = 
    new ViewRenderer<String, Pair<String, Bitmap>>(5, 1, false, 10) {
    @Override
    protected Pair<String, Bitmap> render(String ref, int totalPass) {
      // Fills the proxy template's placeholders with the screen size and the ref. With a 1080×1920
      // screen and ref "abc", every "__WIDTH__" becomes "1080", every "__HEIGHT__" becomes "1920"
      // and every "__ITEM_ID__" becomes "abc", since String.replace changes all occurrences.
      String proxyImage = ApiContract.getProxyImage(context_);
      proxyImage = proxyImage.replace("__WIDTH__", Integer.toString(
          TorlarioApplication.getScreenWidth())).replace("__HEIGHT__",
              Integer.toString(TorlarioApplication.getScreenHeight()));
      proxyImage = proxyImage.replace("__ITEM_ID__", ref);
    
      // Keyed by the bare ref, the same key that bindView reads from the memory cache; null means
      // no post-processing is passed.
      Bitmap bm = cache_.getBitmapOrDownload(ref, proxyImage, null);
    
      return Pair.create(ref, bm);
    }
    
    @Override
    protected void prepare(View view, String ref, int totalPass) { }
    
    @Override
    protected void update(View view, Pair<String, Bitmap> pair, int totalPass) {
      ViewHolder holder = (ViewHolder)view.getTag(R.id.itemview_tag);
      
      // The page may have been rebound to another item while the fetch ran; a ref mismatch
      // discards the result so one item's image never lands on another's page.
      if(holder == null || !holder.ref.equals(pair.first)) return;
      
      // After either branch exactly one of loading, image and not-found is visible; a null bitmap
      // means the fetch produced nothing.
      if(pair.second != null) {
        holder.loading.setVisibility(View.GONE);
        holder.image.setVisibility(View.VISIBLE);
        holder.notFound.setVisibility(View.GONE);
      
        holder.image.setImageBitmap(pair.second);
      } else {
        holder.loading.setVisibility(View.GONE);
        holder.image.setVisibility(View.GONE);
        holder.notFound.setVisibility(View.VISIBLE);
        
        // Releases the view's hold on any bitmap from an earlier item.
        holder.image.setImageBitmap(null);
      }
    }
  };

  public GalleryAdapter(Context context) {
    // Starts with no cursor and no auto-requery, so pages appear only once a cursor is supplied.
    super(context, null, false);
    
    context_ = context;
    cache_ = ((TorlarioApplication)context_.getApplicationContext()).getCacheSupport();
    resources_ = context_.getResources();
    layoutInflater_ = LayoutInflater.from(context_);
  }

  @Override
  public void bindView(View view, Context context, Cursor cursor) {
    // The holder and its column indices come from newView, so any cursor bound later needs the
    // same column layout.
    ViewHolder holder = (ViewHolder)view.getTag(R.id.itemview_tag);
    holder.baseID  = cursor.getLong(holder.indexDbId);
    holder.id = cursor.getString(holder.indexId);
    holder.ref = cursor.getString(holder.indexRef);
    holder.connectionId = cursor.getString(holder.indexConnectionId);
    holder.serviceId = cursor.getString(holder.indexServiceId);
    holder.title = cursor.getString(holder.indexName);
    holder.description = cursor.getString(holder.indexDescription);
    holder.imageThumbnail = cursor.getString(holder.indexImageThumbnail);
    holder.imagePreview = cursor.getString(holder.indexImagePreview);
    holder.imageOriginal = cursor.getString(holder.indexImageOriginal);
    holder.kind = cursor.getString(holder.indexKind);
    holder.url = cursor.getString(holder.indexUrl);
    holder.source = cursor.getString(holder.indexSource);
    holder.serviceSlug = cursor.getString(holder.indexServiceSlug);
    holder.collectionName = cursor.getString(holder.indexCollectionName);
    holder.collectionId = cursor.getString(holder.indexCollectionId);
    holder.permalink = cursor.getString(holder.indexPermalink);
    // Stored as a number: 0 reads as false, and any other value, such as 1, reads as true.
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
    
    // Positions are resolved once per page; getColumnIndexOrThrow throws IllegalArgumentException
    // if the cursor lacks any listed column.
    holder.indexDbId = cursor.getColumnIndexOrThrow("_id");
    holder.indexId = cursor.getColumnIndexOrThrow("content_id");
    holder.indexRef = cursor.getColumnIndexOrThrow("content_ref");
    holder.indexConnectionId = cursor.getColumnIndexOrThrow("content_connection_id");
    holder.indexServiceId = cursor.getColumnIndexOrThrow("content_service_id");
    holder.indexName = cursor.getColumnIndexOrThrow("content_name");
    holder.indexDescription = cursor.getColumnIndexOrThrow("content_description");
    holder.indexDate = cursor.getColumnIndexOrThrow("content_date");
    holder.indexImageThumbnail = cursor.getColumnIndexOrThrow("content_image_thumbnail");
    holder.indexImagePreview = cursor.getColumnIndexOrThrow("content_image_preview");
    holder.indexImageOriginal = cursor.getColumnIndexOrThrow("content_image_original");
    holder.indexKind = cursor.getColumnIndexOrThrow("content_kind");
    holder.indexUrl = cursor.getColumnIndexOrThrow("content_url");
    holder.indexSource = cursor.getColumnIndexOrThrow("content_source");
    // The "service_id" column fills serviceSlug, while "content_service_id" fills serviceId.
    holder.indexServiceSlug = cursor.getColumnIndexOrThrow("service_id");
    holder.indexCollectionName = cursor.getColumnIndexOrThrow("collection_name");
    holder.indexCollectionId = cursor.getColumnIndexOrThrow("collection_id");
    holder.indexPermalink = cursor.getColumnIndexOrThrow("content_permalink");
    holder.indexIsShared = cursor.getColumnIndexOrThrow("content_shared");
    
    view.setTag(R.id.itemview_tag, holder); 
    return view;
  }

  /**
   * Holds the values of the row currently bound to a page, plus the cursor column positions used
   * to read them.
   */
  public class DataHolder {
    public long baseID;
    public String id;
    public String ref;
    public String connectionId;
    public String serviceId;
    public String title;
    public String description;
    public Calendar calendar;
    public String imageThumbnail;
    public String imagePreview;
    public String imageOriginal;
    public String kind;
    public String url;
    public String source;
    public String serviceSlug;
    public String collectionName;
    public String collectionId;
    public String permalink;
    public boolean isShared;
    
    public DataHolder() { }
    
    int indexDbId;
    int indexId;
    int indexRef;
    int indexConnectionId;
    int indexServiceId;
    int indexName;
    int indexDescription;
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
   * Adds the three state views of one page; an instance is stored as the page's tag under
   * R.id.itemview_tag.
   */
  public class ViewHolder extends DataHolder {
    View loading;
    ImageView image;
    View notFound;
  }
}
