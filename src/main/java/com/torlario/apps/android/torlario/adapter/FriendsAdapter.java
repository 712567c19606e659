/*
 * Turns a cursor of friends into list rows that show a name, a public-collection count and a
 * rounded profile picture. newView inflates each row, resolves the column positions once and keeps
 * them, with the child views, in a ViewHolder tagged on the view. bindView copies the current row
 * into that holder and fills the views. A picture already in the memory cache under the friend id
 * plus "_flist" is shown at once. Otherwise the default picture is shown, itemRenderer_ fetches
 * the image, and update later swaps it in.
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
import com.torlario.apps.android.torlario.cache.ViewRenderer;
import com.torlario.apps.android.torlario.utils.ImageHelper;

public class FriendsAdapter extends CursorAdapter implements AbsListView.RecyclerListener {
  private Context context_;
  private Cache cache_;
  private Resources resources_;
  private LayoutInflater layoutInflater_;
  private ListView listView_;
  private int profilePictureSize_;
  private Bitmap defaultProfilePicture_ = null;
  
  /**
   * Scales only when a side exceeds profilePictureSize_, then always rounds the corners. With a
   * size of 96 px, a 200×150 bitmap goes to scaleBitmap with 96×96 bounds, a 64×64 bitmap is left
   * at its size, and both get a corner radius of 96 / 16 = 6 px.
   */
  private Cache.PostProcessing postProcessing_ = new Cache.PostProcessing() {
    @Override
    public Bitmap doPostProcessing(Bitmap bitmap) {
      if(bitmap.getWidth() > profilePictureSize_ ||
         bitmap.getHeight() > profilePictureSize_)
        bitmap = ImageHelper.scaleBitmap(bitmap, profilePictureSize_,
                                         profilePictureSize_);
      
      bitmap = ImageHelper.roundCorners(bitmap, profilePictureSize_ / 16f);
      
      return bitmap;
    }
  };
  
  /**
   * render maps (friend id, picture URL) to (friend id, bitmap or null); update applies such a
   * pair to a row; prepare does nothing.
   */
  private ViewRenderer<Pair<String, String>, Pair<String, Bitmap>> 
  itemRenderer_ = 
    new ViewRenderer<Pair<String, String>, Pair<String, Bitmap>>(5, 1, false, 10) {
    @Override
    protected Pair<String, Bitmap> render(Pair<String, String> pair, int totalPass) {
      // Uses the same key that bindView checks in the memory cache, so friend id "42" gives
      // "42_flist".
      Bitmap bm = cache_.getBitmapOrDownload(pair.first + "_flist", pair.second, postProcessing_);
    
      return Pair.create(pair.first, bm);
    }
    
    @Override
    protected void prepare(View view, Pair<String, String> pair, int totalPass) { }
    
    @Override
    protected void update(View view, Pair<String, Bitmap> pair, int totalPass) {
      ViewHolder holder = (ViewHolder)view.getTag(R.id.itemview_tag);
      
      // A recycled view may show another friend by now, so comparing ids drops a stale picture
      // instead of putting it on the wrong row.
      if(holder == null || !holder.id.equals(pair.first)) return;
      
      if(pair.second != null) {
        holder.profilePicture.setImageBitmap(pair.second);
      } else {
        // A null bitmap, for example from a failed fetch, keeps the default picture.
        holder.profilePicture.setImageBitmap(defaultProfilePicture_);
      }
    }
  };
  
  /**
   * Runs when the ListView moves a row to its scrap heap; clearing the image drops the row's
   * reference to the bitmap until bindView sets a new one.
   */
  @Override
  public void onMovedToScrapHeap(View view) {
    ViewHolder holder = (ViewHolder)view.getTag(R.id.itemview_tag);
    if(holder != null)
      holder.profilePicture.setImageBitmap(null);
  }
  
  public FriendsAdapter(Context context, ListView listView) {
    // Starts with no cursor and no auto-requery, so rows appear only once a cursor is supplied.
    super(context, null, false);
    
    context_ = context;
    cache_ = ((TorlarioApplication)context_.getApplicationContext()).getCacheSupport();
    resources_ = context_.getResources();
    layoutInflater_ = LayoutInflater.from(context_);
    listView_ = listView;
    
    listView_.setRecyclerListener(this);
    
    // Must come before the default picture is built, because postProcessing_ reads this size.
    profilePictureSize_ = resources_.getDimensionPixelOffset(R.dimen.profile_picture_size);
    
    defaultProfilePicture_ = postProcessing_.doPostProcessing(
      BitmapFactory.decodeResource(resources_, R.drawable.phone_profile_picture)
    );
  }
  
  /**
   * Call only once no more rows will be bound, since bindView and update still hand this bitmap to
   * image views.
   */
  public void cleanup() {
    if(defaultProfilePicture_ != null)
      defaultProfilePicture_.recycle();
  }
  
  @Override
  public void bindView(View view, Context context, Cursor cursor) {
    // The tag was set in newView with column indices resolved against that cursor, so any cursor
    // bound later needs the same columns.
    ViewHolder holder = (ViewHolder)view.getTag(R.id.itemview_tag);
    holder.baseID  = cursor.getLong(holder.indexDbId);
    holder.id = cursor.getString(holder.indexFriendId);
    holder.name = cursor.getString(holder.indexName);
    holder.firstname = cursor.getString(holder.indexFirstname);
    holder.lastname = cursor.getString(holder.indexLastname);
    holder.username = cursor.getString(holder.indexUsername);
    holder.totalPublicCollections = cursor.getInt(holder.indexTotalPublicCollections);
    holder.picture = cursor.getString(holder.indexPicture);
    
    holder.profileName.setText(holder.name);
    
    // Zero hides the count; any other value, such as 3, is shown as the text "3".
    if(holder.totalPublicCollections == 0) {
      holder.profilePublicCollectionCount.setVisibility(View.GONE);
    } else {
      holder.profilePublicCollectionCount.setVisibility(View.VISIBLE);
      holder.profilePublicCollectionCount.setText(holder.totalPublicCollections + "");
    }
    
    Bitmap bitmap = cache_.getBitmapFromMemoryCache(holder.id + "_flist");
    if(bitmap != null) {
      holder.profilePicture.setImageBitmap(bitmap);
    } else {
      holder.profilePicture.setImageBitmap(defaultProfilePicture_);
      // Only a value containing "://" is fetched; null, empty or other strings leave the default
      // picture and queue nothing.
      if(holder.picture != null && holder.picture.length() != 0 &&
         holder.picture.contains("://")) {
        itemRenderer_.renderView(view, Pair.create(holder.id, holder.picture));
      } 
    }
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    ViewHolder holder = new ViewHolder();
    View view = layoutInflater_.inflate(R.layout.friends_list_item, parent, false);
    
    holder.profilePicture = (ImageView)view.findViewById(R.id.friends_list_item_icon);
    holder.profileName = (TextView)view.findViewById(R.id.friends_list_item_name);
    holder.profilePublicCollectionCount = 
      (TextView)view.findViewById(R.id.friends_list_item_collection_count);
    
    // Resolved once per inflated view rather than on every bind; getColumnIndexOrThrow throws
    // IllegalArgumentException if a column is missing.
    holder.indexDbId = cursor.getColumnIndexOrThrow("_id");
    holder.indexFriendId = cursor.getColumnIndexOrThrow("friend_id");
    holder.indexName = cursor.getColumnIndexOrThrow("friend_name");
    holder.indexFirstname = cursor.getColumnIndexOrThrow("friend_firstname");
    holder.indexLastname = cursor.getColumnIndexOrThrow("friend_lastname");
    holder.indexUsername = cursor.getColumnIndexOrThrow("friend_username");
    holder.indexPicture = cursor.getColumnIndexOrThrow("friend_picture");
    holder.indexTotalPublicCollections = cursor.getColumnIndexOrThrow("friend_total_public_collections");
    
    view.setTag(R.id.itemview_tag, holder); 
    
    return view;
  }
  
  /**
   * Holds the values of the row currently bound to a view, plus the cursor column positions used
   * to read them.
   */
  public class DataHolder {
    public long baseID;
    public String id;
    public String name;
    public String firstname;
    public String lastname;
    public String username;
    public int totalPublicCollections;
    public String picture;
    
    public DataHolder() { }
    
    int indexDbId;
    int indexFriendId;
    int indexName;
    int indexFirstname;
    int indexLastname;
    int indexUsername;
    int indexPicture;
    int indexTotalPublicCollections;
  }

  /**
   * Adds the child views of one list item; an instance is stored as the item's tag under
   * R.id.itemview_tag.
   */
  public class ViewHolder extends DataHolder {
    ImageView profilePicture;
    TextView profileName;
    TextView profilePublicCollectionCount;
  }
}
