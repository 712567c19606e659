/*
 * Binds rows of a collection-contents cursor to grid cells that show a title, a thumbnail in one
 * of five kind-specific slots, and an optional remove button. newView inflates a cell, resolves
 * all column indices once and stores them with the slot views in a ViewHolder tagged on the row.
 * bindView copies the current row into that holder, picks the slot from the kind string, and shows
 * a thumbnail from the memory cache or queues a background render. The renderer builds a proxy
 * image URL, loads the bitmap through the cache under the same key, and update applies it only if
 * the image view's holder still shows the same item.
 */
package com.torlario.apps.android.torlario.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.BaseColumns;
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

public class CollectionItemsAdapter extends CursorAdapter {

    /**
     * itemKinds is indexed by the KIND_ constants, so its length must match the two resource id
     * arrays.
     */
    public class ViewHolder extends DataHolder {
        TextView itemTitle;
        ItemViewHolder[] itemKinds = new ItemViewHolder[5];
        View buttonRemove;
    }

    /**
     * Only the link slot gets a description view and a thumbnail container; for the other kinds
     * both stay null.
     */
    public class ItemViewHolder {
        View owner;
        ExImageView thumbnail;
        TextView itemLinkDescription;
        View itemLinkThumbnailContainer;
    }

    /**
     * Column indices are resolved once per row view in newView; the value fields are overwritten
     * on every bindView, so they always describe the item the view currently shows.
     */
    public class DataHolder {
        int indexDbId;
        int indexItemId;
        int indexId;
        int indexRef;
        int indexUrl;
        int indexName;
        int indexDescription;
        int indexImageThumbnail;
        int indexImagePreview;
        int indexImageOriginal;
        int indexKind;
        int indexSource;
        int indexServiceSlug;
        int indexDate;
        int indexPermalink;
        int indexIsShared;

        public long baseID;
        public String itemId;
        public String id;
        public String ref;

        public String url;
        public String name;
        public String description;

        public String imageThumbnail;
        public String imagePreview;
        public String imageOriginal;

        public String kind;
        public String source;
        public String serviceSlug;
        public String permalink;
        public boolean isShared;
    }

    private static final int KIND_IMAGE = 0;
    private static final int KIND_MUSIC = 1;
    private static final int KIND_DOCUMENT = 2;
    private static final int KIND_VIDEO = 3;
    private static final int KIND_LINK = 4;

    /**
     * Position in this array and the next must follow the KIND_ constant values, since both loops
     * use the array index as the kind.
     */
    private static final int[] KindToViewOwnerResID = {
            R.id.item_thumbnail_image,
            R.id.item_thumbnail_music,
            R.id.item_thumbnail_document,
            R.id.item_thumbnail_video,
            R.id.item_thumbnail_link
            };

    private static final int[] KindToViewThumbnailResID = {
            R.id.item_thumbnail_image_src,
            R.id.item_thumbnail_music_src,
            R.id.item_thumbnail_document_src,
            R.id.item_thumbnail_video_src,
            R.id.item_thumbnail_link_src
    };

    private Context context_;
    private LayoutInflater layoutInflater_;
    private Cache cache_;
    private Resources resources_;
    private View.OnClickListener onRemoveButtonClickListener_ = null;
    private boolean showRemoveButton_ = false;

    /**
     * Starts with no cursor and no auto-requery; rows appear only after a cursor is supplied to
     * the adapter.
     */
    public CollectionItemsAdapter(Context context) {
        super(context, null, false);
        context_ = context;
        // This cast fails unless the application context is a TorlarioApplication.
        cache_ = ((TorlarioApplication)context_.getApplicationContext()).getCacheSupport();
        resources_ = context_.getResources();
        layoutInflater_ = LayoutInflater.from(context_);
    }

    /**
     * The listener is attached in newView, so row views inflated before this call keep whatever
     * listener was set at that time.
     */
    public void setOnRemoveButtonClickListener(View.OnClickListener listener) {
        onRemoveButtonClickListener_ = listener;
    }

    public boolean isRemoveButtonDisplayed() {
        return showRemoveButton_;
    }

    /**
     * notifyDataSetChanged makes the visible rows rebind, which is where the new flag is applied.
     */
    public void toggleRemoveButton() {
        showRemoveButton_ = !showRemoveButton_;
        notifyDataSetChanged();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final ViewHolder holder = (ViewHolder)view.getTag(R.id.itemview_tag);

        // A view without a holder tag is left untouched.
        if (holder != null) {
            holder.baseID = cursor.getLong(holder.indexDbId);
            holder.itemId = cursor.getString(holder.indexItemId);
            holder.id = cursor.getString(holder.indexId);
            holder.ref = cursor.getString(holder.indexRef);
            holder.url = cursor.getString(holder.indexUrl);
            holder.name = cursor.getString(holder.indexName);
            holder.description = cursor.getString(holder.indexDescription);

            holder.imageThumbnail = cursor.getString(holder.indexImageThumbnail);
            holder.imagePreview = cursor.getString(holder.indexImagePreview);
            holder.imageOriginal = cursor.getString(holder.indexImageOriginal);

            holder.kind = cursor.getString(holder.indexKind);
            holder.source = cursor.getString(holder.indexSource);
            holder.serviceSlug = cursor.getString(holder.indexServiceSlug);
            holder.permalink = cursor.getString(holder.indexPermalink);
            // The shared flag is stored as a number; any non-zero value counts as shared.
            holder.isShared = cursor.getShort(holder.indexIsShared) != 0;

            if (holder.name == null || holder.name.length() == 0) {
                holder.itemTitle.setVisibility(View.GONE);
            } else {
                holder.itemTitle.setVisibility(View.VISIBLE);
                holder.itemTitle.setText(holder.name);
            }

            final int k = getKindIndex(holder.kind);

            // Only the link slot has a description view, so the text is set just for that kind.
            if (k == KIND_LINK) {
                holder.itemKinds[KIND_LINK].itemLinkDescription.setText(holder.description);
            }

            // The key ref plus "_t" is the same one render passes to getBitmapOrDownload, so a
            // thumbnail fetched once is found here on later binds.
            final Bitmap bmp = cache_.getBitmapFromMemoryCache(holder.ref + "_t");
            // Every slot is visited: the matching one is shown, the others are hidden and cleared
            // so a recycled view keeps no image from its previous item.
            for (int i=0; i<KindToViewOwnerResID.length; ++i) {

                if (i == k) {
                    holder.itemKinds[i].owner.setVisibility(View.VISIBLE);
                    holder.itemKinds[i].thumbnail.setImageBitmap(bmp);
                    // On a miss the link container is hidden until a bitmap arrives, and the
                    // render request carries the slot index so update can find the same slot.
                    if (bmp == null) {
                        if (holder.itemKinds[i].itemLinkThumbnailContainer != null) {
                            holder.itemKinds[i].itemLinkThumbnailContainer.setVisibility(View.GONE);
                        }
                        itemRenderer_.renderView(holder.itemKinds[i].thumbnail, Pair.create(holder.ref, i));
                    } else {
                        if (holder.itemKinds[i].itemLinkThumbnailContainer != null) {
                            holder.itemKinds[i].itemLinkThumbnailContainer.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    holder.itemKinds[i].owner.setVisibility(View.GONE);
                    holder.itemKinds[i].thumbnail.setImageBitmap(null);
                }
            }

            // bringToFront keeps the button above the thumbnail slots it overlaps in the cell.
            if (showRemoveButton_) {
                holder.buttonRemove.setVisibility(View.VISIBLE);
                holder.buttonRemove.bringToFront();
            } else {
                holder.buttonRemove.setVisibility(View.GONE);
            }

        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View row = layoutInflater_.inflate(R.layout.collection_grid_item, parent, false);
        final ViewHolder holder = new ViewHolder();
        row.setTag(R.id.itemview_tag, holder);

        // Cursor indices
        holder.indexDbId = cursor.getColumnIndexOrThrow(BaseColumns._ID);
        holder.indexItemId = cursor.getColumnIndexOrThrow("collection_content_item_id");
        holder.indexId = cursor.getColumnIndexOrThrow("collection_content_id");
        holder.indexRef = cursor.getColumnIndexOrThrow("collection_content_ref");

        holder.indexUrl = cursor.getColumnIndexOrThrow("collection_content_url");
        holder.indexName = cursor.getColumnIndexOrThrow("collection_content_name");
        holder.indexDescription = cursor.getColumnIndexOrThrow("collection_contentdescription");

        holder.indexImageThumbnail = cursor.getColumnIndexOrThrow("collection_content_image_thumbnail");
        holder.indexImagePreview = cursor.getColumnIndexOrThrow("collection_content_image_preview");
        holder.indexImageOriginal = cursor.getColumnIndexOrThrow("collection_content_image_original");

        holder.indexKind = cursor.getColumnIndexOrThrow("collection_content_kind");
        holder.indexSource = cursor.getColumnIndexOrThrow("collection_content_source");
        holder.indexServiceSlug = cursor.getColumnIndexOrThrow("service_id");
        holder.indexDate = cursor.getColumnIndexOrThrow("collection_content_date");
        holder.indexPermalink = cursor.getColumnIndexOrThrow("collection_content_permalink");
        holder.indexIsShared = cursor.getColumnIndexOrThrow("collection_content_shared");

        for (int i=0; i<KindToViewOwnerResID.length; ++i) {
            ItemViewHolder iholder = new ItemViewHolder();
            iholder.owner = row.findViewById(KindToViewOwnerResID[i]);
            iholder.thumbnail = (ExImageView)row.findViewById(KindToViewThumbnailResID[i]);
            // The thumbnail carries the row holder so update can go from the image view back to
            // the item it now shows.
            iholder.thumbnail.setTag(R.id.itemview_tag, holder);
            if (i == KIND_LINK) {
                iholder.itemLinkThumbnailContainer = iholder.owner.findViewById(R.id.image_container);
                iholder.itemLinkDescription = (TextView)row.findViewById(R.id.item_link_description);
            } else {
                iholder.itemLinkThumbnailContainer = null;
                iholder.itemLinkDescription = null;
            }
            holder.itemKinds[i] = iholder;
        }
        holder.itemTitle = (TextView)row.findViewById(R.id.item_name);

        holder.buttonRemove = row.findViewById(R.id.remove_button);
        if (holder.buttonRemove != null) {
            holder.buttonRemove.setOnClickListener(onRemoveButtonClickListener_);
            // Tagging the button with the holder lets the click listener read the item fields,
            // such as baseID, from the clicked view.
            holder.buttonRemove.setTag(holder);
        }

        return row;
    }

    /**
     * Only the first character decides the kind, case-sensitively: "image" gives KIND_IMAGE,
     * "video" gives KIND_VIDEO, while "Image", "link", null or "" all give KIND_LINK.
     */
    public static int getKindIndex(final String kind) {
        if ((kind == null) || (kind.length() <= 0)) {
            return KIND_LINK;
        }
        switch (kind.charAt(0)) {
        case 'i':
            return KIND_IMAGE;
        case 'm':
            return KIND_MUSIC;
        case 'v':
            return KIND_VIDEO;
        case 'd':
            return KIND_DOCUMENT;
        default:
            return KIND_LINK;
        }
    }

    private ViewRenderer<Pair<String, Integer>, Pair<Pair<String, Integer>, Bitmap>> itemRenderer_ = new ViewRenderer<Pair<String, Integer>, Pair<Pair<String, Integer>, Bitmap>>(5, 1, false, 10) {

        @Override
        protected Pair<Pair<String, Integer>, Bitmap> render(Pair<String, Integer> item, int immediate) {
            String imageSrc = ApiContract.getProxyImage(context_);
            final int maxw = 236;
            final int maxh = 236;
            imageSrc = imageSrc.replace("__WIDTH__", Integer.toString(maxw));
            imageSrc = imageSrc.replace("__HEIGHT__", Integer.toString(maxh));
            imageSrc = imageSrc.replace("__ITEM_ID__", item.first);
            Bitmap bmp = cache_.getBitmapOrDownload(item.first + "_t", imageSrc, null);
            return Pair.create(item, bmp);
        }

        @Override
        protected void prepare(View destView, Pair<String, Integer> item, int immediate) {
        }

        @Override
        protected void update(View uiView, Pair<Pair<String, Integer>, Bitmap> result, int immediate) {
            final ViewHolder holder = (ViewHolder)uiView.getTag(R.id.itemview_tag);
            if ((holder != null) && holder.ref.equals(result.first.first)) {
                ExImageView imageView = (ExImageView)uiView;
                imageView.setImageBitmap(result.second);
                if (result.second == null) {
                    if (holder.itemKinds[result.first.second.intValue()].itemLinkThumbnailContainer != null) {
                        holder.itemKinds[result.first.second.intValue()].itemLinkThumbnailContainer.setVisibility(View.GONE);
                    }
                } else {
                    if (holder.itemKinds[result.first.second.intValue()].itemLinkThumbnailContainer != null) {
                        holder.itemKinds[result.first.second.intValue()].itemLinkThumbnailContainer.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    };
}
