/*
 * Shows a friend's collection items in a grid. Each cell holds one sub-layout per item kind
 * (image, music, document, video, link), and only the row's kind is visible. newView resolves the
 * cursor column indices and the five kinds' views into a ViewHolder, tagged on the cell and on
 * each thumbnail. bindView reads the row, picks the kind with getKindIndex, shows that sub-layout
 * and hides and clears the others. Thumbnails come from the memory cache, or else from
 * itemRenderer_, whose update applies a result only while the thumbnail's holder still shows the
 * same item id.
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
import android.widget.TextView;

import com.torlario.apps.android.torlario.TorlarioApplication;
import com.torlario.apps.android.torlario.R;
import com.torlario.apps.android.torlario.api.ApiContract;
import com.torlario.apps.android.torlario.cache.Cache;
import com.torlario.apps.android.torlario.cache.ViewRenderer;

public class FriendCollectionItemsAdapter extends CursorAdapter {

  private Context context_ = null;
  private LayoutInflater layoutInflater_ = null;
  private Cache cache_ = null;
  private Resources resources_ = null;

  /**
   * Kind values double as positions in the two resource-id arrays below and in
   * ViewHolder.itemKinds, so their order must match.
   */
  private static final int KIND_IMAGE = 0;
  private static final int KIND_MUSIC = 1;
  private static final int KIND_DOCUMENT = 2;
  private static final int KIND_VIDEO = 3;
  private static final int KIND_LINK = 4;

  /**
   * Container view of each kind's sub-layout, in KIND_* order.
   */
  private static final int KindToViewOwnerResID[] = {
      R.id.item_thumbnail_image,
      R.id.item_thumbnail_music,
      R.id.item_thumbnail_document,
      R.id.item_thumbnail_video,
      R.id.item_thumbnail_link
  };

  /**
   * Thumbnail ExImageView inside each kind's sub-layout, in KIND_* order.
   */
  private static final int KindToViewThumbnailResID[] = {
      R.id.item_thumbnail_image_src,
      R.id.item_thumbnail_music_src,
      R.id.item_thumbnail_document_src,
      R.id.item_thumbnail_video_src,
      R.id.item_thumbnail_link_src
  };

  public class DataHolder {
    public long baseID;
    public String itemId;
    public String id;
    public String ref;
    public String url;
    public String name;
    public String description;
    public String kind;
    public boolean hasImage;
    int indexDbId;
    int indexItemId;
    int indexId;
    int indexRef;
    int indexUrl;
    int indexName;
    int indexDescription;
    int indexKind;
    int indexDate;
    int indexHasImage;
  }

  /**
   * Views for one kind. The link fields stay null except for KIND_LINK, and the null checks in
   * bindView and the renderer rely on that.
   */
  public class ItemViewHolder {
    View owner;
    ExImageView thumbnail;
    View itemLinkThumbnailContainer;
    TextView itemLinkDescription;
  }

  public class ViewHolder extends DataHolder {
    ItemViewHolder[] itemKinds;
    TextView itemTitle;
    View buttonRemove;

    public ViewHolder() {
      // Five slots, one per KIND_* value, filled in newView.
      itemKinds = new ItemViewHolder[5];
    }
  }

  public FriendCollectionItemsAdapter(Context context) {
    super(context, null, false);
    context_ = context;
    cache_ = ((TorlarioApplication) context_.getApplicationContext()).getCacheSupport();
    resources_ = context_.getResources();

    layoutInflater_ = LayoutInflater.from(context_);
  }

  /**
   * Chooses the kind by the first character alone: "video" gives KIND_VIDEO (3) and "image" gives
   * KIND_IMAGE (0). Null, empty or any other first character, such as "x" or the uppercase "V",
   * falls back to KIND_LINK (4).
   */
  public static int getKindIndex(String kind) {
    int idx = KIND_LINK;

    if (kind != null && kind.length() > 0) {
      switch (kind.charAt(0)) {
      case 'v':
        idx = KIND_VIDEO;
        break;
      case 'i':
        idx = KIND_IMAGE;
        break;
      case 'd':
        idx = KIND_DOCUMENT;
        break;
      case 'm':
        idx = KIND_MUSIC;
        break;
      }
    }

    return idx;
  }

  @Override
  public void bindView(View view, Context context, Cursor cursor) {
    ViewHolder holder = (ViewHolder) view.getTag(R.id.itemview_tag);
    if(holder != null) {

      holder.baseID = cursor.getLong(holder.indexDbId);
      holder.itemId = cursor.getString(holder.indexItemId);
      holder.id = cursor.getString(holder.indexId);
      holder.ref = cursor.getString(holder.indexRef);
      holder.url = cursor.getString(holder.indexUrl);
      holder.name = cursor.getString(holder.indexName);
      holder.description = cursor.getString(holder.indexDescription);
      holder.kind = cursor.getString(holder.indexKind);
      // Any nonzero value counts as having an image.
      holder.hasImage = ((cursor.getShort(holder.indexHasImage)) != 0);

      // Refresh title
      if (holder.name != null && holder.name.length() != 0) {
        holder.itemTitle.setVisibility(View.VISIBLE);
        holder.itemTitle.setText(holder.name);
      } else {
        holder.itemTitle.setVisibility(View.GONE);
      }

      int kindIndex = getKindIndex(holder.kind);

      // Update description for link
      if (kindIndex == KIND_LINK) {
        ItemViewHolder kindHolder = holder.itemKinds[KIND_LINK];
        kindHolder.itemLinkDescription.setText(holder.description);
      }

      // Update views visibility
      Bitmap ownerBmp = null;
      // With no image, no cache lookup is made and ownerBmp stays null, which clears the thumbnail
      // below.
      if (holder.hasImage) {
        ownerBmp = cache_.getBitmapFromMemoryCache(holder.itemId + "_t");
      }

      // Walks all five kinds on every bind, because a recycled cell may still show another kind
      // from its previous row.
      for(int i = 0; i < KindToViewOwnerResID.length; ++i) {
        if (i == kindIndex) {
          ItemViewHolder kindHolder = holder.itemKinds[i];
          kindHolder.owner.setVisibility(View.VISIBLE);
          kindHolder.thumbnail.setImageBitmap(ownerBmp);
          // A container is hidden when there is no image, hidden while a thumbnail loads and shown
          // on a cache hit. Only the link kind has one.
          if (!holder.hasImage) {
            if (kindHolder.itemLinkThumbnailContainer != null) {
              kindHolder.itemLinkThumbnailContainer.setVisibility(View.GONE);
            }
          } else if (ownerBmp == null) {
            if (kindHolder.itemLinkThumbnailContainer != null) {
              kindHolder.itemLinkThumbnailContainer.setVisibility(View.GONE);
            }
            // Passes the thumbnail view rather than the cell, with the kind index, so update can
            // set the image on it and find that kind's container.
            itemRenderer_.renderView(kindHolder.thumbnail, Pair.create(holder.itemId, i));
          } else {
            if (kindHolder.itemLinkThumbnailContainer != null) {
              kindHolder.itemLinkThumbnailContainer.setVisibility(View.VISIBLE);
            }
          }
        } else {
          ItemViewHolder kindHolder = holder.itemKinds[i];
          kindHolder.owner.setVisibility(View.GONE);
          // Hidden kinds lose their bitmap, so a cell keeps at most the visible kind's image.
          kindHolder.thumbnail.setImageBitmap(null);
        }
      }
    }
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    View view = layoutInflater_.inflate(R.layout.collection_grid_item, parent, false);

    ViewHolder holder = new ViewHolder();
    view.setTag(R.id.itemview_tag, holder);

    // Indices are resolved once per cell and reused for every later row, so every cursor needs
    // these columns; getColumnIndexOrThrow throws when one is missing.
    holder.indexDbId = cursor.getColumnIndexOrThrow("_id");
    holder.indexItemId = cursor.getColumnIndexOrThrow("friend_collection_content_item_id");
    holder.indexId = cursor.getColumnIndexOrThrow("friend_collection_content_id");
    holder.indexRef = cursor.getColumnIndexOrThrow("friend_collection_content_ref");
    holder.indexUrl = cursor.getColumnIndexOrThrow("friend_collection_content_url");
    holder.indexName = cursor.getColumnIndexOrThrow("friend_collection_content_name");
    holder.indexDescription = cursor.getColumnIndexOrThrow("friend_collection_contentdescription");
    holder.indexKind = cursor.getColumnIndexOrThrow("friend_collection_content_kind");
    holder.indexDate = cursor.getColumnIndexOrThrow("friend_collection_content_date");
    holder.indexHasImage = cursor.getColumnIndexOrThrow("friend_collection_content_has_image");

    for(int i = 0; i < KindToViewOwnerResID.length; ++i) {
      ItemViewHolder item = new ItemViewHolder();
      item.owner = view.findViewById(KindToViewOwnerResID[i]);
      item.thumbnail = (ExImageView) view.findViewById(KindToViewThumbnailResID[i]);
      // update receives the thumbnail view, so the holder must be reachable from its tag and not
      // only from the cell root.
      item.thumbnail.setTag(R.id.itemview_tag, holder);

      if (i == KIND_LINK) {
        // The link container is looked up inside the link sub-layout, while the description is
        // looked up in the whole cell.
        item.itemLinkThumbnailContainer = item.owner.findViewById(R.id.image_container);
        item.itemLinkDescription = (TextView) view.findViewById(R.id.item_link_description);
      } else {
        item.itemLinkThumbnailContainer = null;
        item.itemLinkDescription = null;
      }

      holder.itemKinds[i] = item;
    }

    holder.itemTitle = (TextView) view.findViewById(R.id.item_name);
    holder.buttonRemove = view.findViewById(R.id.remove_button);
    // This adapter keeps the layout's remove button hidden, if the layout has one.
    if (holder.buttonRemove != null) {
      holder.buttonRemove.setVisibility(View.GONE);
    }

    return view;
  }

  /**
   * Fetches thumbnails. render fills the proxy image URL template with a 236 by 236 size and the
   * item id, then calls cache_.getBitmapOrDownload under itemId+"_t", the key bindView checks. The
   * kind index travels along unchanged.
   */
  private ViewRenderer<Pair<String, Integer>, Pair<Pair<String, Integer>, Bitmap>> itemRenderer_ =
      new ViewRenderer<Pair<String, Integer>, Pair<Pair<String, Integer>, Bitmap>>(5, 1, false, 10) {

        @Override
        protected void prepare(View view, Pair<String, Integer> data, int numPasses) {
        }

        @Override
        protected Pair<Pair<String, Integer>, Bitmap> render(Pair<String, Integer> data, int pass) {
          String url = ApiContract.getProxyImage(context_);
          url = url.replace("__WIDTH__", Integer.toString(236));
          url = url.replace("__HEIGHT__", Integer.toString(236));
          url = url.replace("__ITEM_ID__", data.first);
          String key = data.first + "_t";
          Bitmap image = cache_.getBitmapOrDownload(key, url, null);
          return Pair.create(data, image);
        }

        @Override
        protected void update(View view, Pair<Pair<String, Integer>, Bitmap> updatedData, int pass) {
          final ViewHolder holder = (ViewHolder) view.getTag(R.id.itemview_tag);
          // Skips results for a thumbnail whose holder has since been bound to another item.
          if (holder != null && holder.itemId.equals(updatedData.first.first)) {
            final ExImageView ownerImageView = (ExImageView) view;
            // A null result clears the image and hides the link container; a bitmap shows the
            // container.
            ownerImageView.setImageBitmap(updatedData.second);
            if (updatedData.second == null) {
              final ItemViewHolder kindHolder = holder.itemKinds[updatedData.first.second];
              if (kindHolder.itemLinkThumbnailContainer != null) {
                kindHolder.itemLinkThumbnailContainer.setVisibility(View.GONE);
              }
            } else {
              final ItemViewHolder kindHolder = holder.itemKinds[updatedData.first.second];
              if (kindHolder.itemLinkThumbnailContainer != null) {
                kindHolder.itemLinkThumbnailContainer.setVisibility(View.VISIBLE);
              }
            }
          }
        }
      };
}
