/*
 * Shows a grid of followed collections from a cursor, each cell holding a cover image, a title,
 * item and follower counts, and the owner's name and picture. newView inflates a cell, resolves
 * the cursor column indices once and keeps them in a CollectionViewHolder tagged on the view.
 * bindView reads the current row through those indices into the holder and fills the widgets.
 * Images come from the shared memory cache when present; otherwise a default bitmap is shown and
 * one of the two renderer fields is handed the request. Their update methods apply a result only
 * if the holder still shows the same collection or owner.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.torlario.apps.android.torlario.TorlarioApplication;
import com.torlario.apps.android.torlario.R;
import com.torlario.apps.android.torlario.api.ApiContract;
import com.torlario.apps.android.torlario.cache.Cache;
import com.torlario.apps.android.torlario.cache.ViewRenderer;
import com.torlario.apps.android.torlario.utils.ImageHelper;

/**
 * Registers itself as its grid's RecyclerListener in the constructor, so cells leaving the screen
 * give up their images.
 */
public class FollowedCollectionsAdapter extends CursorAdapter implements AbsListView.RecyclerListener {

  private Context context_ = null;
  private LayoutInflater layoutInflater_ = null;
  private Cache cache_ = null;
  private Resources resources_ = null;
  private GridView gridView_ = null;
  private View.OnClickListener onCollectionOwnerClickListener_ = null;
  private Bitmap defaultProfilePicture_ = null;
  private Bitmap defaultPlaceHolder_ = null;
  /**
   * Side length in pixels for owner pictures. postProcessing_ reads it, so it must be set before
   * any picture is processed.
   */
  private int profilePictureSize_;

  /**
   * Shrinks an owner picture to profilePictureSize_ when its width or height exceeds that size,
   * and leaves smaller ones unscaled. It then rounds the corners with a radius of one sixteenth of
   * the size, so a size of 64 px gives a radius of 4 px. It is used for the default profile
   * picture and by the owner renderer.
   */
  private Cache.PostProcessing postProcessing_ = new Cache.PostProcessing() {
    @Override
    public Bitmap doPostProcessing(Bitmap src_image) {
      Bitmap img = src_image;
      if (img.getWidth() > profilePictureSize_ || img.getHeight() > profilePictureSize_) {
        img = ImageHelper.scaleBitmap(img, profilePictureSize_, profilePictureSize_);
      }
      img = ImageHelper.roundCorners(img, profilePictureSize_ / 16f);
      return img;
    }
  };

  public FollowedCollectionsAdapter(Context context, GridView gridView) {
    // Starts with no cursor and with autoRequery off; rows arrive once a cursor is given through
    // the CursorAdapter API.
    super(context, null, false);
    context_ = context;
    // Assumes the application object is a TorlarioApplication; any other type makes this cast
    // throw.
    cache_ = ((TorlarioApplication) context_.getApplicationContext()).getCacheSupport();
    resources_ = context_.getResources();
    layoutInflater_ = LayoutInflater.from(context_);
    gridView_ = gridView;
    // Routes scrapped cells to onMovedToScrapHeap.
    gridView_.setRecyclerListener(this);

    // Must run before the default picture is built, since doPostProcessing scales and rounds by
    // this value.
    profilePictureSize_ = resources_.getDimensionPixelOffset(R.dimen.profile_picture_size);

    // Processed once here, so the fallback owner picture gets the same size limit and rounded
    // corners as downloaded ones.
    defaultProfilePicture_ = postProcessing_.doPostProcessing(BitmapFactory.decodeResource(resources_, R.drawable.phone_profile_picture));
    // The cover placeholder is used as decoded, with no post-processing.
    defaultPlaceHolder_ = BitmapFactory.decodeResource(resources_, R.raw.placeholder_image);
  }

  public void setCollectionOwnerClickListener(View.OnClickListener listener) {
    onCollectionOwnerClickListener_ = listener;
  }

  /**
   * Recycles both default bitmaps, after which they can no longer be drawn. Call it only once no
   * cell will be bound or updated again.
   */
  public void cleanup() {
    if (defaultProfilePicture_ != null) defaultProfilePicture_.recycle();
    if (defaultPlaceHolder_ != null) defaultPlaceHolder_.recycle();
  }

  @Override
  public void onMovedToScrapHeap(View view) {
    CollectionViewHolder itemHolder = (CollectionViewHolder) view.getTag(R.id.itemview_tag);
    if (itemHolder != null) {
      itemHolder.collectionCoverImage.setImageBitmap(null);
      itemHolder.collectionOwner.collectionOwnerPicture.setImageBitmap(null);
    }
  }

  /**
   * Pairs the column indices, resolved in newView, with the values bindView reads from the current
   * row through them.
   */
  public class CollectionDataHolder {
    int indexDbId;
    int indexCollectionId;
    int indexCollectionName;
    int indexTotal;
    int indexCoverImage;
    int indexIsFollowed;
    int indexFollowersCount;

    public long databaseId;
    public String collectionId;
    public String collectionName;
    public int collectionTotalItems;
    public String coverImage;
    public boolean isCollectionFollowed;
    public int followersCount;
  }

  /**
   * Per-cell holder stored under R.id.itemview_tag on the cell root. The renderers read it back
   * from the view to check which collection the cell now shows.
   */
  public class CollectionViewHolder extends CollectionDataHolder {
    ExImageView collectionCoverImage;
    TextView collectionTitle;
    TextView collectionItemTotal;
    public CollectionOwnerViewHolder collectionOwner;
  }

  /**
   * Owner part of a row. Only this holder is tagged on the owner area, so the view given to the
   * click listener carries ownerId, ownerName and ownerPicture.
   */
  public class CollectionOwnerDataHolder {
    int indexOwnerId;
    int indexOwnerName;
    int indexOwnerPicture;

    public String ownerId ;
    public String ownerName;
    public String ownerPicture;
  }

  public class CollectionOwnerViewHolder extends CollectionOwnerDataHolder {
    TextView collectionOwner;
    ImageView collectionOwnerPicture;
  }

  @Override
  public void bindView(View view, Context context, Cursor cursor) {
    CollectionViewHolder itemHolder = (CollectionViewHolder) view.getTag(R.id.itemview_tag);

    // Current item data
    itemHolder.databaseId = cursor.getLong(itemHolder.indexDbId);
    itemHolder.collectionId = cursor.getString(itemHolder.indexCollectionId);
    itemHolder.collectionName = cursor.getString(itemHolder.indexCollectionName);
    itemHolder.collectionTotalItems = cursor.getInt(itemHolder.indexTotal);
    // Any nonzero value in the followed column counts as followed.
    itemHolder.isCollectionFollowed = ((cursor.getShort(itemHolder.indexIsFollowed)) != 0);

    itemHolder.collectionOwner.ownerId = cursor.getString(itemHolder.collectionOwner.indexOwnerId);
    itemHolder.collectionOwner.ownerName = cursor.getString(itemHolder.collectionOwner.indexOwnerName);
    itemHolder.collectionOwner.ownerPicture = cursor.getString(itemHolder.collectionOwner.indexOwnerPicture);

    itemHolder.coverImage = cursor.getString(itemHolder.indexCoverImage);

    itemHolder.followersCount = cursor.getInt(itemHolder.indexFollowersCount);

    itemHolder.collectionTitle.setText(itemHolder.collectionName);

    // Builds the counts line from plural resources: the item count, then the follower count in
    // parentheses. With 0 followers, only the item text remains.
    StringBuilder tmp = new StringBuilder();
    tmp.append(resources_.getQuantityString(R.plurals.number_of_items, itemHolder.collectionTotalItems, itemHolder.collectionTotalItems));

    if (itemHolder.followersCount > 0) {
      tmp.append(" (");
      tmp.append(resources_.getQuantityString(R.plurals.number_of_followers, itemHolder.followersCount, itemHolder.followersCount));
      tmp.append(")");
    }
    itemHolder.collectionItemTotal.setText(tmp.toString());

    itemHolder.collectionOwner.collectionOwner.setText(resources_.getString(R.string.followed_collection_owner, itemHolder.collectionOwner.ownerName));

    // The cover is loaded only inside this branch. With an empty cover key, the cover is reset to
    // the placeholder.
    if (itemHolder.coverImage != null && itemHolder.coverImage.length() > 0) {

      // The "_t" suffix matches the key the cover renderer fetches under, so a cover fetched
      // earlier is found here without a new request.
      Bitmap bitmap = cache_.getBitmapFromMemoryCache(itemHolder.coverImage + "_t");
      if (bitmap != null) {
        itemHolder.collectionCoverImage.setImageBitmap(bitmap);
      } else {
        itemHolder.collectionCoverImage.setImageBitmap(defaultPlaceHolder_);
        // The pair carries the collection id, used by update's stale-cell check, and the cover
        // key, used to build the URL.
        itemCollectionCoverRenderer_.renderView(view, Pair.create(itemHolder.collectionId, itemHolder.coverImage));
      }
    } else {
      itemHolder.collectionCoverImage.setImageBitmap(defaultPlaceHolder_);
    }

    // Owner pictures are cached per owner under the "_flist" suffix, the key the owner renderer
    // uses, so collections with the same owner reuse one picture.
    Bitmap bitmap = cache_.getBitmapFromMemoryCache(itemHolder.collectionOwner.ownerId + "_flist");
    if (bitmap != null) {
      itemHolder.collectionOwner.collectionOwnerPicture.setImageBitmap(bitmap);
    } else {
      itemHolder.collectionOwner.collectionOwnerPicture.setImageBitmap(defaultProfilePicture_);

      // Only a value containing "://" is handed on as a download URL; otherwise the default
      // picture stays.
      if (itemHolder.collectionOwner.ownerPicture != null &&
          itemHolder.collectionOwner.ownerPicture.length() != 0 &&
          itemHolder.collectionOwner.ownerPicture.contains("://")) {
        itemCollectionOwnerRenderer_.renderView(view, Pair.create(itemHolder.collectionOwner.ownerId, itemHolder.collectionOwner.ownerPicture));
      }
    }
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    CollectionViewHolder holder = new CollectionViewHolder();
    holder.collectionOwner = new CollectionOwnerViewHolder();
    final View view = layoutInflater_.inflate(R.layout.followed_collection_item, parent, false);

    holder.collectionCoverImage = (ExImageView) view.findViewById(R.id.item_thumbnail_image_src);
    holder.collectionTitle = (TextView) view.findViewById(R.id.collection_name);
    holder.collectionItemTotal = (TextView) view.findViewById(R.id.collection_item_total);

    holder.collectionOwner.collectionOwner = (TextView) view.findViewById(R.id.collection_owner_name);
    holder.collectionOwner.collectionOwnerPicture = (ImageView) view.findViewById(R.id.collection_owner_picture);

    // Indices are looked up once per inflated cell and reused for every row the cell later binds,
    // so each cursor given to this adapter needs the same columns. getColumnIndexOrThrow throws
    // IllegalArgumentException when one is missing.
    holder.indexDbId = cursor.getColumnIndexOrThrow("_id");
    holder.indexCollectionId = cursor.getColumnIndexOrThrow("friend_collection_id");
    holder.indexCollectionName = cursor.getColumnIndexOrThrow("friend_collection_name");
    holder.indexTotal = cursor.getColumnIndexOrThrow("friend_collection_total");
    holder.indexCoverImage = cursor.getColumnIndexOrThrow("friend_collection_cover_image");
    holder.indexIsFollowed = cursor.getColumnIndexOrThrow("friend_collection_followed");
    holder.indexFollowersCount = cursor.getColumnIndexOrThrow("friend_collection_followers_count");

    holder.collectionOwner.indexOwnerId = cursor.getColumnIndexOrThrow("friend_id");
    holder.collectionOwner.indexOwnerName = cursor.getColumnIndexOrThrow("friend_name");
    holder.collectionOwner.indexOwnerPicture = cursor.getColumnIndexOrThrow("friend_picture");

    final View collectionOwner = view.findViewById(R.id.collection_owner);
    collectionOwner.setTag(R.id.itemview_tag, holder.collectionOwner);
    // The listener field is read at click time, so one set after cells exist still applies. It
    // receives the owner area, whose tag holds the owner's data.
    collectionOwner.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (onCollectionOwnerClickListener_ != null) {
          onCollectionOwnerClickListener_.onClick(collectionOwner);
        }
      }
    });

    view.setTag(R.id.itemview_tag, holder);
    holder.collectionOwner.collectionOwnerPicture.setTag(R.id.itemview_tag, holder);

    return view;
  }

  /**
   * Fetches covers. render fills the proxy image URL template with a 236 by 236 size and the cover
   * key, then calls cache_.getBitmapOrDownload under key+"_t". update sets the bitmap, or the
   * placeholder when none came back.
   */
  private ViewRenderer<Pair<String, String>, Pair<String, Bitmap>> itemCollectionCoverRenderer_ =
      new ViewRenderer<Pair<String, String>, Pair<String, Bitmap>>(5, 1, false, 10) {

        @Override
        protected void prepare(View view, Pair<String, String> data, int numPasses) {
        }

        @Override
        protected Pair<String, Bitmap> render(Pair<String, String> data, int pass) {
          String url = ApiContract.getProxyImage(context_);
          url = url.replace("__WIDTH__", Integer.toString(236));
          url = url.replace("__HEIGHT__", Integer.toString(236));
          url = url.replace("__ITEM_ID__", data.second);
          String key = data.second + "_t";
          Bitmap image = cache_.getBitmapOrDownload(key, url, null);
          return Pair.create(data.first, image);
        }

        @Override
        protected void update(View view, Pair<String, Bitmap> updatedData, int pass) {
          final CollectionViewHolder holder = (CollectionViewHolder) view.getTag(R.id.itemview_tag);
          // The cell may have been rebound to another row since the request. Comparing collection
          // ids keeps a late result off the wrong collection.
          if (holder != null && holder.collectionId.equals(updatedData.first)) {
            if (updatedData.second != null) {
              holder.collectionCoverImage.setImageBitmap(updatedData.second);
            } else {
              holder.collectionCoverImage.setImageBitmap(defaultPlaceHolder_);
            }
          }
        }
      };

  /**
   * Fetches owner pictures from the stored URL, post-processed by postProcessing_ and keyed by
   * ownerId+"_flist". update falls back to the default picture when no bitmap comes back.
   */
  private ViewRenderer<Pair<String, String>, Pair<String, Bitmap>> itemCollectionOwnerRenderer_ =
      new ViewRenderer<Pair<String, String>, Pair<String, Bitmap>>(5, 1, false, 10) {

        @Override
        protected void prepare(View view, Pair<String, String> data, int numPasses) {
        }

        @Override
        protected Pair<String, Bitmap> render(Pair<String, String> data, int pass) {
          String key = data.first + "_flist";
          Bitmap image = cache_.getBitmapOrDownload(key, data.second, postProcessing_);
          return Pair.create(data.first, image);
        }

        @Override
        protected void update(View view, Pair<String, Bitmap> updatedData, int pass) {
          final CollectionViewHolder holder = (CollectionViewHolder) view.getTag(R.id.itemview_tag);
          // Same stale-cell check as the cover renderer, keyed on the owner id.
          if (holder != null && holder.collectionOwner.ownerId.equals(updatedData.first)) {
            if (updatedData.second != null) {
              holder.collectionOwner.collectionOwnerPicture.setImageBitmap(updatedData.second);
            } else {
              holder.collectionOwner.collectionOwnerPicture.setImageBitmap(defaultProfilePicture_);
            }
          }
        }
      };
}
