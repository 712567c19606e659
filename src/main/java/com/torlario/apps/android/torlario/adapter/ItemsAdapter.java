/*
 * Binds rows of a cursor of stream items to list rows and groups them under day section headers.
 * newView inflates a common row frame plus one of the kind layouts and stores column indexes in a
 * tag holder; bindView copies the row's values into that holder and bindItemView fills the widgets
 * from it. Images come from the memory cache or, on a miss, from itemImageRenderer_, whose update
 * step applies a bitmap only if the row still shows the same item. The adapter is also the list's
 * scroll and recycler listener: it drives an optional infinite-scroll footer and clears bitmaps
 * from scrapped rows. Section bounds come from comparing per-row day labels, which are memoized by
 * cursor position until changeCursor.
 */
package com.torlario.apps.android.torlario.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torlario.apps.android.torlario.TorlarioApplication;
import com.torlario.apps.android.torlario.R;
import com.torlario.apps.android.torlario.api.ApiContract;
import com.torlario.apps.android.torlario.cache.ViewRenderer;
import com.torlario.apps.android.torlario.ui.widget.ExtendedListViewBaseAdapter;
import com.torlario.apps.android.torlario.utils.TouchArea;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The constructor registers the adapter as the scroll and recycler listener of the given list, so
 * one instance serves one ListView.
 */
public class ItemsAdapter extends CursorAdapter implements AbsListView.OnScrollListener, AbsListView.RecyclerListener,
		ExtendedListViewBaseAdapter.AbstractBaseAdapter {
	
	/**
	 * getKindIndex only ever returns 0 to 4, and those values index KindToLayouts in this exact
	 * order, so the two must be reordered together.
	 */
	public final static int KIND_IMAGE = 0;
	public final static int KIND_VIDEO = 1;
	public final static int KIND_MUSIC = 2;
	public final static int KIND_DOCUMENT = 3;
	public final static int KIND_LINK = 4;
    public final static int KIND_STACK = 5;
	
	/**
	 * View types equal the kind values so getItemViewType can return a kind index directly;
	 * ListView then hands back only recycled rows built for the same kind.
	 */
	public final static int VIEW_TYPE_IMAGE = KIND_IMAGE;
	public final static int VIEW_TYPE_VIDEO = KIND_VIDEO;
	public final static int VIEW_TYPE_MUSIC = KIND_MUSIC;
	public final static int VIEW_TYPE_DOCUMENT = KIND_DOCUMENT;
	public final static int VIEW_TYPE_LINK = KIND_LINK;
    public final static int VIEW_TYPE_STACK = KIND_STACK;
    /**
     * Together with the six kind types this gives values 0 to 6, which is why getViewTypeCount
     * returns 7.
     */
    public final static int VIEW_TYPE_INFINITE_SCROLL = 6;

	
	/**
	 * Parsed from the row's verb string in bindView; a null or unrecognized verb counts as
	 * VERB_POST.
	 */
	public final static int VERB_POST = 0;
	public final static int VERB_LIKE = 1;
	public final static int VERB_SHARE = 2;
	
	/**
	 * Parses content_date strings in the fixed pattern and UTC zone set in the constructor.
	 */
	protected SimpleDateFormat dateFormat_;
	
	/**
	 * Inner layouts indexed by kind value, inflated into the shared row frame by newItemView.
	 */
	private static final int[] KindToLayouts	= {	R.layout.stream_pager_list_item_image,
													R.layout.stream_pager_list_item_video,
													R.layout.stream_pager_list_item_music,
													R.layout.stream_pager_list_item_document,
													R.layout.stream_pager_list_item_link };
	
	private Context context_;
	/**
	 * Supplies service icons, memory-cached bitmaps and downloads for the image renderer.
	 */
	private com.torlario.apps.android.torlario.cache.Cache cache_;
	private Resources resources_;
	private LayoutInflater layoutInflater_;
	
	/**
	 * Link rows use the plain padding on all sides when no thumbnail shows, and the wider left
	 * padding when one does.
	 */
	private int itemLinkDescriptionPadding_;
	private int itemLinkDescriptionPaddingWithThumbnail_;
	
    /**
     * When set and reporting more items, the last row becomes the footer view and scrolling to the
     * end calls onEndReached.
     */
    private InfiniteScrollListener infiniteScrollListener_ = null;
	private View.OnClickListener onCollectionButtonClickListener_ = null;

	private ListView listView_ = null;
	
	/**
	 * Decoded once in the constructor and shared by every row's verb icon; cleanup recycles them.
	 */
	private Bitmap verbPost_ = null;
	private Bitmap verbLike_ = null;
	private Bitmap verbShare_ = null;
	
	private int footerLayoutResId_ = 0;

	/**
	 * Set through setExtendedListViewBaseAdapter and asked to prepare the section header of each
	 * row as it is bound.
	 */
	private ExtendedListViewBaseAdapter extendedListViewBaseAdapter_ = null;
    
    /**
     * Read only when a row is inflated, so changing it affects rows created afterwards, not rows
     * already built.
     */
    private boolean displayCollectionButton_ = true;
    
    /**
     * Maps a cursor position to its day label; positions refer to the current cursor, so
     * changeCursor clears it.
     */
    private final HashMap<Integer, String> cachedDates_ = new HashMap<Integer, String>();
    
	/**
	 * Holds one row's values plus the column indexes found once in newView, so each later bind
	 * reads the cursor by index instead of by name.
	 */
	public class DataHolder {
		
	    public long baseID;
	    /**
	     * Parsed from content_date in bindView; null when the date is empty or does not parse,
	     * which hides the time and blanks the section header text.
	     */
	    public Calendar calendar;
	    
		public String id;
		public String ref;
		public String connectionId;
		public String serviceId;
		public String title;
		public String description;
		public String imageThumbnail;
		public String imagePreview;
		public String imageOriginal;
		public String kind;
		public String url;
		public String source;
		public String verb;
		public String serviceSlug;
		public String kinds;
		public int total;
		public String collectionName;
		public String collectionId;
		public String authorName;
		public int collectionCount;
		public String permalink;
        public boolean isShared;
		
		/**
		 * kindIndex comes from getKindIndex(kind) and verbValue from the verb string, both
		 * computed in bindView.
		 */
		public int kindIndex;
		public int verbValue;
		
		
		
		/**
		 * Set in newView from the cursor current at that time and reused for every later bind of
		 * the same view, so later cursors must keep the same column order.
		 */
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
	    int indexVerb;
	    int indexServiceSlug;
	    int indexKinds;
	    int indexTotal;
	    int indexCollectionName;
	    int indexCollectionId;
	    int indexAuthorName;
	    int indexCollectionCount;
	    int indexPermalink;
        int indexIsShared;
		
	}
	
	/**
	 * The image container's ownerView carries the row's ViewHolder under R.id.itemview_tag, which
	 * is how the renderer's update step finds the row to change.
	 */
	public class ItemImage {
		
		public View ownerView;
		public ExImageView image;
		public View decorator;
		public View squarePlaceHolder;
		public View loadingSpinner;
		
	}
	
	/**
	 * Extends DataHolder so a single tag object carries both the bound data and the widgets;
	 * bindView casts the tag to DataHolder, the other methods to ViewHolder.
	 */
	public class ViewHolder extends DataHolder {
		
		public View ownerView;
		
		// Thumbnail
		
		public ItemImage itemImage;
		
		public ImageView itemServiceIcon;
		public ImageView itemServiceIconBackground;
		
		public TextView itemTitle;
		public TextView itemDescription;
		public TextView itemDate;
		public ImageView itemVerb;
		public TextView itemAuthor;
		public CheckBox itemCollectionButton;


	}
	
	/**
	 * Starts with no cursor and no auto-requery; setting the list's scroll and recycler listeners
	 * replaces any listeners set on it earlier.
	 */
	public ItemsAdapter(Context context, ListView listView, int footerLayoutResId) {
		super(context, null, false);
		context_ = context;
		cache_ = ((TorlarioApplication) context_.getApplicationContext()).getCacheSupport();
		resources_ = context_.getResources();
		layoutInflater_ = LayoutInflater.from(context_);
		listView_ = listView;
		listView_.setOnScrollListener(this);
		listView_.setRecyclerListener(this);
		// Parsing in UTC yields the absolute instant; the Calendar objects built from it use the
		// device's default zone, so displayed times and day labels are local.
		dateFormat_ = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS 'UTC'");
		dateFormat_.setTimeZone(TimeZone.getTimeZone("UTC"));
		verbPost_ = BitmapFactory.decodeResource(resources_, R.drawable.verb_post);
	    verbLike_ = BitmapFactory.decodeResource(resources_, R.drawable.verb_like);
	    verbShare_ = BitmapFactory.decodeResource(resources_, R.drawable.verb_share);
	    
	    footerLayoutResId_ = footerLayoutResId;
	    
	    itemLinkDescriptionPadding_ = resources_.getDimensionPixelOffset(R.dimen.trail_link_description_padding);
	    itemLinkDescriptionPaddingWithThumbnail_ = resources_.getDimensionPixelOffset(R.dimen.trail_link_description_padding_with_thumbnail);
	}
	
	/**
	 * Call only when no row will show the verb icons again, since rows bound afterwards would be
	 * given recycled bitmaps.
	 */
	public void cleanup() {
		if (verbPost_ != null) {
			verbPost_.recycle();
		}
		if (verbLike_ != null) {
			verbLike_.recycle();
		}
		if (verbShare_ != null) {
			verbShare_.recycle();
		}
	}
	
	@Override
	public void changeCursor(Cursor cursor) {
		cachedDates_.clear();
		super.changeCursor(cursor);
    }
	
	@Override
	public int getViewTypeCount() {
		return 7;
	}
	
	@Override
	public int getItemViewType(int position) {
        int count = this.getCount();
        if (count - 1 == position && infiniteScrollListener_ != null && infiniteScrollListener_.hasMoreItems()) {
            return VIEW_TYPE_INFINITE_SCROLL;
        }
        
        Cursor cursor = getCursor();
        // Without a cursor no row data exists, so the link type is reported.
        if (cursor == null)
            return KIND_LINK;
        
        int pos = cursor.getPosition();
        if (pos != position) {
        	cursor.moveToPosition(position);
        }
        
        int kindColumnIndex = cursor.getColumnIndexOrThrow("content_kind");
		String kind = cursor.getString(kindColumnIndex);
		int kindIndex = KIND_LINK;
		if (kind != null)
			kindIndex = getKindIndex(kind);
		
        if (pos != position) {
        	cursor.moveToPosition(pos);
        }
        
		return kindIndex;
	}
	
	/**
	 * newView and getItemViewType consult this listener, so setting it changes which row turns
	 * into the footer.
	 */
	public void setInfiniteScrollListener(InfiniteScrollListener infiniteScrollListener) {
	    infiniteScrollListener_ = infiniteScrollListener;
    }
	
	/**
	 * Attached to each collection button when its row is inflated, so it must be set before rows
	 * are created.
	 */
	public void setOnCollectionButtonClickListener(View.OnClickListener onCollectionButtonClickListener) {
		onCollectionButtonClickListener_ = onCollectionButtonClickListener; 
	}
	
	public void setCollectionButtonVisible(boolean visible) {
		displayCollectionButton_ = visible;
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		DataHolder dataHolder = (DataHolder) view.getTag();
		if (dataHolder != null) {
			dataHolder.baseID = cursor.getLong(dataHolder.indexDbId);
			dataHolder.id = cursor.getString(dataHolder.indexId);
			dataHolder.ref = cursor.getString(dataHolder.indexRef);
			dataHolder.connectionId = cursor.getString(dataHolder.indexConnectionId);
			dataHolder.serviceId = cursor.getString(dataHolder.indexServiceId);
			dataHolder.title = cursor.getString(dataHolder.indexName);
			dataHolder.description = cursor.getString(dataHolder.indexDescription);
			dataHolder.imageThumbnail = cursor.getString(dataHolder.indexImageThumbnail);
			dataHolder.imagePreview = cursor.getString(dataHolder.indexImagePreview);
			dataHolder.imageOriginal = cursor.getString(dataHolder.indexImageOriginal);
			dataHolder.kind = cursor.getString(dataHolder.indexKind);
			dataHolder.url = cursor.getString(dataHolder.indexUrl);
			dataHolder.source = cursor.getString(dataHolder.indexSource);
			dataHolder.verb = cursor.getString(dataHolder.indexVerb);
			dataHolder.serviceSlug = cursor.getString(dataHolder.indexServiceSlug);
			dataHolder.kinds = cursor.getString(dataHolder.indexKinds);
			dataHolder.total = cursor.getInt(dataHolder.indexTotal);
			dataHolder.collectionName = cursor.getString(dataHolder.indexCollectionName);
			dataHolder.collectionId = cursor.getString(dataHolder.indexCollectionId);
			dataHolder.authorName = cursor.getString(dataHolder.indexAuthorName);
			dataHolder.collectionCount = cursor.getInt(dataHolder.indexCollectionCount);
			dataHolder.permalink = cursor.getString(dataHolder.indexPermalink);
            // The shared flag is stored as a number; any nonzero value counts as shared.
            dataHolder.isShared = cursor.getShort(dataHolder.indexIsShared) != 0; 

			dataHolder.kindIndex = getKindIndex(dataHolder.kind);
			// A fresh Calendar is made on each bind because the holder keeps it for the time label
			// and the section header.
			String stringDate = cursor.getString(dataHolder.indexDate);
			if (stringDate.length() > 0) {
				try {
					dataHolder.calendar = (Calendar) GregorianCalendar.getInstance().clone();
					dataHolder.calendar.setTime(dateFormat_.parse(stringDate));
				} catch (ParseException e) {
					dataHolder.calendar = null;
				}
			} else {
				dataHolder.calendar = null;
			}
			// For example the verb "like" gives VERB_LIKE, while null or an unknown verb stays
			// VERB_POST.
			dataHolder.verbValue = VERB_POST;
			if (dataHolder.verb != null) {
				if (dataHolder.verb.equals("post")) {
					dataHolder.verbValue = VERB_POST;
				} else if (dataHolder.verb.equals("like")) {
					dataHolder.verbValue = VERB_LIKE;
				} else if (dataHolder.verb.equals("share")) {
					dataHolder.verbValue = VERB_SHARE;
				}
			}
			// The cursor position is passed so the section header can be prepared for this row.
			bindItemView(view, context, cursor.getPosition());
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
	    
        int count = cursor.getCount();
        int position = cursor.getPosition();
	    
	    // New footer
        if (count - 1 == position && infiniteScrollListener_ != null && infiniteScrollListener_.hasMoreItems()) {
            return newFooterView(context, parent);
        }
        
        int kindColumnIndex = cursor.getColumnIndexOrThrow("content_kind");
        String kind = cursor.getString(kindColumnIndex);
        // A null or unrecognized kind gives KIND_LINK, which keeps the index inside KindToLayouts.
        int kindIndex = getKindIndex(kind);
		View view = newItemView(context, parent, kindIndex);
		
		DataHolder dataHolder = (DataHolder) view.getTag();
		// Each lookup throws IllegalArgumentException if the cursor lacks that column, so every
		// column below must be present even if the kind's layout does not show it.
		dataHolder.indexDbId = cursor.getColumnIndexOrThrow("_id");
		dataHolder.indexId = cursor.getColumnIndexOrThrow("content_id");
		dataHolder.indexRef = cursor.getColumnIndexOrThrow("content_ref");
		dataHolder.indexConnectionId = cursor.getColumnIndexOrThrow("content_connection_id");
		dataHolder.indexServiceId = cursor.getColumnIndexOrThrow("content_service_id");
		dataHolder.indexName = cursor.getColumnIndexOrThrow("content_name");
		dataHolder.indexDescription = cursor.getColumnIndexOrThrow("content_description");
		dataHolder.indexDate = cursor.getColumnIndexOrThrow("content_date");
		dataHolder.indexImageThumbnail = cursor.getColumnIndexOrThrow("content_image_thumbnail");
		dataHolder.indexImagePreview = cursor.getColumnIndexOrThrow("content_image_preview");
		dataHolder.indexImageOriginal = cursor.getColumnIndexOrThrow("content_image_original");
		dataHolder.indexKind = kindColumnIndex;
		dataHolder.indexUrl = cursor.getColumnIndexOrThrow("content_url");
		dataHolder.indexSource = cursor.getColumnIndexOrThrow("content_source");
		dataHolder.indexVerb = cursor.getColumnIndexOrThrow("content_verb");
		// The service_id column feeds serviceSlug, used for the icon lookup, while
		// content_service_id feeds serviceId.
		dataHolder.indexServiceSlug = cursor.getColumnIndexOrThrow("service_id");
		dataHolder.indexKinds = cursor.getColumnIndexOrThrow("content_kinds");
		dataHolder.indexTotal = cursor.getColumnIndexOrThrow("content_total");
		dataHolder.indexCollectionName = cursor.getColumnIndexOrThrow("collection_name");
		dataHolder.indexCollectionId = cursor.getColumnIndexOrThrow("collection_id");
		dataHolder.indexAuthorName = cursor.getColumnIndexOrThrow("content_author_name");
		dataHolder.indexCollectionCount = cursor.getColumnIndexOrThrow("content_collection_count");
		dataHolder.indexPermalink = cursor.getColumnIndexOrThrow("content_permalink");
        dataHolder.indexIsShared = cursor.getColumnIndexOrThrow("content_shared");
        
        // Section header
        dataHolder.calendar = null;
		
		return view;
	}
	
    /**
     * The footer row has no holder tag, so bindView and onMovedToScrapHeap skip it.
     */
    public View newFooterView(Context context, ViewGroup parent) {
		
    	return layoutInflater_.inflate(footerLayoutResId_, parent, false);
	}
	
	/**
	 * Inflates the shared row layout, adds the kind layout into its item_container, then looks up
	 * widgets across the whole row, so each id may come from either layout.
	 */
	public View newItemView(Context context, ViewGroup parent, int kind) {
		
		ViewHolder viewHolder = new ViewHolder();
		
		viewHolder.ownerView = layoutInflater_.inflate(R.layout.stream_pager_list_item, parent, false);
		
		FrameLayout frameLayout = (FrameLayout) viewHolder.ownerView.findViewById(R.id.item_container);
    	// kind must be 0 to 4 to index KindToLayouts.
    	View item = layoutInflater_.inflate(KindToLayouts[kind], frameLayout, false);
    	frameLayout.addView(item);
		
		viewHolder.itemServiceIcon = (ImageView) viewHolder.ownerView.findViewById(R.id.service_icon);
		viewHolder.itemServiceIconBackground = (ImageView) viewHolder.ownerView.findViewById(R.id.service_icon_background);
		viewHolder.itemImage = new ItemImage();
		viewHolder.itemImage.ownerView = viewHolder.ownerView.findViewById(R.id.image_container);
		viewHolder.itemImage.image = (ExImageView) viewHolder.itemImage.ownerView.findViewById(R.id.image_source);
		viewHolder.itemImage.decorator = viewHolder.itemImage.ownerView.findViewById(R.id.image_decorator);
		viewHolder.itemImage.squarePlaceHolder = viewHolder.itemImage.ownerView.findViewById(R.id.square_placeholder);
		viewHolder.itemImage.loadingSpinner = viewHolder.itemImage.ownerView.findViewById(R.id.loading_spinner);
		
		viewHolder.itemTitle = (TextView) viewHolder.ownerView.findViewById(R.id.title);
		viewHolder.itemDescription = (TextView) viewHolder.ownerView.findViewById(R.id.description);
		viewHolder.itemDate = (TextView) viewHolder.ownerView.findViewById(R.id.date);
		viewHolder.itemVerb = (ImageView) viewHolder.ownerView.findViewById(R.id.verb);
		viewHolder.itemAuthor = (TextView) viewHolder.ownerView.findViewById(R.id.author);
		viewHolder.itemCollectionButton = (CheckBox) viewHolder.ownerView.findViewById(R.id.collection_button);

        // Section header
        viewHolder.calendar = null;
		
		viewHolder.ownerView.setTag(viewHolder);
		// Tagging the image container lets itemImageRenderer_.update reach the holder from the
		// view it was given.
		viewHolder.itemImage.ownerView.setTag(R.id.itemview_tag, viewHolder);
		
		// The button's visibility reflects displayCollectionButton_ at this moment, and its tag
		// gives both listeners access to the row data.
		if (viewHolder.itemCollectionButton != null) {
			viewHolder.itemCollectionButton.setVisibility(displayCollectionButton_?View.VISIBLE:View.GONE);
			viewHolder.itemCollectionButton.setTag(viewHolder); 
	        // Keeps the checked state equal to "has a collection name and a nonzero count", so a tap
	        // cannot toggle it.
	        // The click itself goes to onCollectionButtonClickListener_.
	        viewHolder.itemCollectionButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	            @Override
	            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	                ViewHolder viewHolder = (ViewHolder) buttonView.getTag();
	                if ((viewHolder.collectionName == null) || (viewHolder.collectionName.length() == 0) || viewHolder.collectionCount == 0) {
	                	if (isChecked) {
	                		buttonView.setChecked(false);
	                	}
	                } else {
	                	if (!isChecked) {
	                		buttonView.setChecked(true);
	                	}
	                }
	            }
	        });
	        // The listener receives the CheckBox, whose tag is this row's ViewHolder.
	        viewHolder.itemCollectionButton.setOnClickListener(onCollectionButtonClickListener_);
	        
	        // The touch area is shown and passed with the button to TouchArea.expandTouchArea.
	        View touchArea = viewHolder.ownerView.findViewById(R.id.collection_button_touch_area);
	    	touchArea.setVisibility(View.VISIBLE);
	    	TouchArea.expandTouchArea(touchArea, viewHolder.itemCollectionButton);
		}
		
		return viewHolder.ownerView;
	}
    
	/**
	 * Fills every widget from the holder values set by bindView, starting with the section header
	 * so it reflects this position.
	 */
	public void bindItemView(View view, Context context, int currentPosition) {
		ViewHolder viewHolder = (ViewHolder) view.getTag();

	    if (extendedListViewBaseAdapter_ != null)
	    	extendedListViewBaseAdapter_.prepareSectionHeader(view, currentPosition);
		
		if ((viewHolder.title == null) || (viewHolder.title.length() == 0)) {
			viewHolder.itemTitle.setVisibility(View.GONE);
		} else {
			viewHolder.itemTitle.setVisibility(View.VISIBLE);
			viewHolder.itemTitle.setText(viewHolder.title);
		}
		
		// Posts never show an author. For shares the text starts with the author_by string and for
		// likes with author_from; the name is HTML-escaped before being wrapped in bold, so a name
		// like "A&B" shows literally.
		if ((viewHolder.authorName == null) || (viewHolder.authorName.length() == 0) || viewHolder.verbValue == VERB_POST) {
			viewHolder.itemAuthor.setVisibility(View.GONE);
		} else {
			viewHolder.itemAuthor.setVisibility(View.VISIBLE);
			StringBuilder text = new StringBuilder();
			if (viewHolder.verbValue == VERB_SHARE) {
				text.append(resources_.getString(R.string.author_by));
			} else if (viewHolder.verbValue == VERB_LIKE) {
				text.append(resources_.getString(R.string.author_from));
			}
			text.append(" <b>");
			text.append(TextUtils.htmlEncode(viewHolder.authorName));
			text.append("</b>");
			viewHolder.itemAuthor.setText(Html.fromHtml(text.toString()));
		}
		
		bindItemDate(viewHolder, viewHolder.itemDate);
		
		if (viewHolder.verbValue == VERB_POST) {
			viewHolder.itemVerb.setImageBitmap(verbPost_);
		} else if (viewHolder.verbValue == VERB_LIKE) {
			viewHolder.itemVerb.setImageBitmap(verbLike_);
		} else if (viewHolder.verbValue == VERB_SHARE) {
			viewHolder.itemVerb.setImageBitmap(verbShare_);
		}
		
		// The icon comes from the cache by service slug; the background choice marks whether the
		// item is shared or private.
		Bitmap serviceIcon = cache_.getServiceIcon(viewHolder.serviceSlug);
		viewHolder.itemServiceIcon.setVisibility(View.VISIBLE);
		viewHolder.itemServiceIcon.setImageBitmap(serviceIcon);
        viewHolder.itemServiceIconBackground.setVisibility(View.VISIBLE);
        viewHolder.itemServiceIconBackground.setImageResource(viewHolder.isShared ? R.drawable.service_icon_background : R.drawable.service_icon_background_private_item );
		
		// No name or a zero count shows the unchecked add label; a count of 1 shows the collection
		// name, and a count of 3 shows the plural string filled with 3. The check listener keeps
		// this state fixed against taps.
		if ((viewHolder.collectionName == null) || (viewHolder.collectionName.length() == 0) || viewHolder.collectionCount == 0) {
			viewHolder.itemCollectionButton.setChecked(false);
			viewHolder.itemCollectionButton.setText(resources_.getString(R.string.add_to_collection_button));
		} else {
			viewHolder.itemCollectionButton.setChecked(true);
			if (viewHolder.collectionCount == 1) {
				viewHolder.itemCollectionButton.setText(viewHolder.collectionName);
			} else {
				viewHolder.itemCollectionButton.setText(resources_.getQuantityString(R.plurals.number_of_collections, viewHolder.collectionCount, viewHolder.collectionCount));
			}
			
			
		}
		
		// Image rows never get description text from here.
		if (viewHolder.kindIndex != KIND_IMAGE) {
			viewHolder.itemDescription.setText(viewHolder.description);
		}
		
		// Images and videos use the full-size key ref, other kinds the thumbnail key ref + "_t";
		// for ref "abc" a link looks up "abc_t". render builds the same key from the flag
		// !squarePlaceholder.
		boolean squarePlaceholder = (viewHolder.kindIndex == KIND_IMAGE || viewHolder.kindIndex == KIND_VIDEO);
		
		Bitmap bitmap = cache_.getBitmapFromMemoryCache(squarePlaceholder ? viewHolder.ref : viewHolder.ref + "_t");
		viewHolder.itemImage.image.setImageBitmap(bitmap);
		
		// On a cache miss the row shows its placeholder state and asks the renderer for the image,
		// passing the ref and whether a thumbnail is wanted.
		if (bitmap == null) {
			if (squarePlaceholder) {
				viewHolder.itemImage.squarePlaceHolder.setVisibility(View.VISIBLE);
				viewHolder.itemImage.decorator.setVisibility(View.GONE);
				if (viewHolder.kindIndex == KIND_IMAGE) {
					viewHolder.itemImage.loadingSpinner.setVisibility(View.VISIBLE);
				}
			} else if (viewHolder.kindIndex == KIND_LINK) {
				viewHolder.itemImage.ownerView.setVisibility(View.GONE);
				viewHolder.itemImage.image.setVisibility(View.VISIBLE);
				viewHolder.itemDescription.setPadding(itemLinkDescriptionPadding_, itemLinkDescriptionPadding_, itemLinkDescriptionPadding_, itemLinkDescriptionPadding_);
			}
			itemImageRenderer_.renderView(viewHolder.itemImage.ownerView, Pair.create(viewHolder.ref, !squarePlaceholder));
		} else {
			// On a cache hit the image shows at once; link rows show the container and use the
			// wider left padding beside the thumbnail.
			if (squarePlaceholder) {
				viewHolder.itemImage.squarePlaceHolder.setVisibility(View.GONE);
				viewHolder.itemImage.decorator.setVisibility(View.VISIBLE);
			} else if (viewHolder.kindIndex == KIND_LINK) {
				viewHolder.itemImage.ownerView.setVisibility(View.VISIBLE);
				viewHolder.itemDescription.setPadding(itemLinkDescriptionPaddingWithThumbnail_, itemLinkDescriptionPadding_, itemLinkDescriptionPadding_, itemLinkDescriptionPadding_);
			}
			viewHolder.itemImage.loadingSpinner.setVisibility(View.GONE);
			viewHolder.itemImage.image.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Only the first character is read: "video" gives KIND_VIDEO and "document" KIND_DOCUMENT,
	 * while null, an empty string, "link", "stack" or any other first letter give KIND_LINK.
	 */
	public static int getKindIndex(String kind) {
		int kindIndex = KIND_LINK;
		if (kind != null && kind.length() > 0) {
		    switch (kind.charAt(0)) {
		    case 'i':
		    	kindIndex = KIND_IMAGE;
		    	break;
		    case 'v':
		    	kindIndex = KIND_VIDEO;
		    	break;
		    case 'm':
		    	kindIndex = KIND_MUSIC;
		    	break;
		    case 'd':
		    	kindIndex = KIND_DOCUMENT;
		    	break;
		    }
		}
		return kindIndex;
	}
	
    @Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
	    
	    int itemCount = getCount();
	    
	    if (infiniteScrollListener_ != null && (firstVisibleItem + visibleItemCount) >= itemCount && itemCount > 0) { 
	        infiniteScrollListener_.onEndReached();
	    }
		
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
	
	@Override
	public void onMovedToScrapHeap(View view) {
		ViewHolder viewHolder = (ViewHolder) view.getTag();
		if (viewHolder != null) {
			viewHolder.itemServiceIcon.setImageBitmap(null);
			viewHolder.itemImage.image.setImageBitmap(null);
		}
	}
  
    /**
     * hasMoreItems decides whether the last row is the footer, and onEndReached is called from
     * onScroll when the end of the list is visible.
     */
    public interface InfiniteScrollListener
    {
        void onEndReached();
        boolean hasMoreItems();
    }

	@Override
	public void setExtendedListViewBaseAdapter(ExtendedListViewBaseAdapter extendedListViewBaseAdapter) {
		extendedListViewBaseAdapter_ = extendedListViewBaseAdapter;
	}
	
	@Override
	public int getSectionForPosition(int position) {
		
		Cursor cursor = getCursor();
        int pos = cursor.getPosition();
        
        int prevPos = position;
        // A position the cursor cannot reach has no section.
        if (!cursor.moveToPosition(position)) {
        	return -1;
        }
		
		String dateItem = getDate(cursor);
		String date = null;
		
		boolean firstItemReached = false;
		
		while (prevPos >= 0 && !firstItemReached) {
			
			firstItemReached = !cursor.moveToPosition(prevPos);
			
			if (!firstItemReached) {
				date = getDate(cursor);
				if (!date.equals(dateItem)) {
					cursor.moveToPosition(pos);
					return prevPos + 1;
				}
			}
			
			--prevPos;
		}
		
		cursor.moveToPosition(pos);
		// A position that could not be reached before the start of the list
		if (firstItemReached) {
			return -1;
		}
		
		return 0;
	}
	
	@Override
	public int getNextSection(int sectionPosition) {
		
		Cursor cursor = getCursor();
        int pos = cursor.getPosition();
        
        int nextPos = sectionPosition;
        if (!cursor.moveToPosition(sectionPosition)) {
        	return -1;
        }
		
		String date = getDate(cursor);
		String dateItem = null;
		
		boolean lastItemReached = false;
		
		int itemCount = getCount();
		
		while (nextPos < itemCount && !lastItemReached) {
			
			lastItemReached = !cursor.moveToPosition(nextPos);
			
			if (!lastItemReached) {
				dateItem = getDate(cursor);
				if (!dateItem.equals(date)) {
					cursor.moveToPosition(pos);
					return nextPos;
				}
			}
			
			++nextPos;
		}

		cursor.moveToPosition(pos);
		return -1;
	}
	
	@Override
	public void fillSectionHeader(View view, int position, boolean mustFillSectionHeader) {
		ViewHolder viewHolder = (ViewHolder) view.getTag();
		
		View viewPlaceHolder = view.findViewById(R.id.section_header_placeholder);
		View viewText = view.findViewById(R.id.section_header_container);
		TextView textView = (TextView) viewText.findViewById(R.id.section_header_text);
		
		viewPlaceHolder.setVisibility(mustFillSectionHeader ? View.VISIBLE : View.GONE);
		
		if (viewHolder.calendar == null) {
			textView.setText("");
		} else {
			String date = getDate(viewHolder.calendar);
			
			textView.setText(date);
		}
	}
	
	@Override
	public void updateSectionHeader(View sectionHeader, int position) {
		Cursor cursor = getCursor();
		if (position < cursor.getCount()) {
			int pos = cursor.getPosition();
			cursor.moveToPosition(position);
			String date = getDate(cursor);
			cursor.moveToPosition(pos);
			
			TextView textView = (TextView) sectionHeader.findViewById(R.id.section_header_text);
			textView.setText(date);
			
			TextPaint textPaint = textView.getPaint();
			if (textPaint != null) {
				float textWidth = textPaint.measureText(date);

				View textViewBackground = sectionHeader.findViewById(R.id.section_header_text_background);
				if (textViewBackground != null) {
					int margin = 0;
					
					FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) textViewBackground.getLayoutParams();
					if (layoutParams != null) {
						margin = layoutParams.rightMargin;
					}
					
					textViewBackground.layout(	textViewBackground.getLeft(),
												textViewBackground.getTop(),
												textViewBackground.getLeft() + (int) textWidth + Math.abs(margin) + textView.getPaddingLeft() + textView.getPaddingRight(),
												textViewBackground.getBottom() );
				}
			}
		}
	}
	
	/**
	 * Shows only the time of day, since the day is given by the section header; a null calendar
	 * hides the date view.
	 */
	private void bindItemDate(ViewHolder viewHolder, TextView date) {
		if (viewHolder.calendar == null) {
			date.setVisibility(View.GONE);
		} else {
			date.setVisibility(View.VISIBLE);

			Calendar datePivot = (Calendar) GregorianCalendar.getInstance().clone();
			datePivot.add(Calendar.DATE, -1);
		    
		    StringBuilder s;
		    boolean is24HourFormat = DateFormat.is24HourFormat(context_);
		    if (!is24HourFormat) {
		    	// Calendar.HOUR runs 0 to 11, so noon and midnight show as 12. For example,
		    	// 12:05 pm gives "12:05 pm" and 9:07 am gives "9:07 am". Hours are not zero-padded.
		    	int hourValue = viewHolder.calendar.get(Calendar.HOUR);
		    	int minuteValue = viewHolder.calendar.get(Calendar.MINUTE);
		    	s = new StringBuilder();
				s.append((hourValue == 0) ? 12 : hourValue);
				s.append(":");
				s.append((minuteValue < 10) ? "0" : "");
				s.append(minuteValue);
				s.append((viewHolder.calendar.get(Calendar.AM_PM) == Calendar.AM) ? " am" : " pm");
				date.setText(s.toString());
			} else {
				// Only hour 0 gets a leading zero, so midnight-five gives "00:05", while 9:07
				// gives "9:07" and 14:30 gives "14:30".
				int hourValue = viewHolder.calendar.get(Calendar.HOUR_OF_DAY);
		    	int minuteValue = viewHolder.calendar.get(Calendar.MINUTE);
				s = new StringBuilder();
				s.append((hourValue == 0) ? "0" : "");
				s.append(hourValue);
				s.append(":");
				s.append((minuteValue < 10) ? "0" : "");
				s.append(minuteValue);
				date.setText(s.toString());
			}
		}
	}
	
	/**
	 * Returns Today or Yesterday relative to the device clock. Otherwise it returns the month name
	 * and day when the year matches this year, or the locale's long date format.
	 */
	private String getDate(Calendar calendar) {
		
		// Today and yesterday are both taken from the device clock; subtracting one day with add
		// rolls back into the previous month, or the previous year in January.
		Calendar datePivot = (Calendar) GregorianCalendar.getInstance().clone();
	    int curYear = datePivot.get(Calendar.YEAR);
	    int curMonth = datePivot.get(Calendar.MONTH);
	    int curDay = datePivot.get(Calendar.DAY_OF_MONTH);
	    
	    datePivot = (Calendar) GregorianCalendar.getInstance().clone();
		datePivot.add(Calendar.DATE, -1);
	    int yesterdayYear = datePivot.get(Calendar.YEAR);
	    int yesterdayMonth = datePivot.get(Calendar.MONTH);
	    int yesterdayDay = datePivot.get(Calendar.DAY_OF_MONTH);
	    
	    int year = calendar.get(Calendar.YEAR);
	    int month = calendar.get(Calendar.MONTH);
	    int day = calendar.get(Calendar.DAY_OF_MONTH);
	    if (curYear == year && curMonth == month && curDay == day) {
	    	return resources_.getString(R.string.today);
	    } else if (yesterdayYear == year && yesterdayMonth == month && yesterdayDay == day) {
	    	return resources_.getString(R.string.yesterday);
	    } else {
	    	// In the current year, Gingerbread and later show the long month name followed by the
	    	// day, such as the month name then " 5"; older versions and all other years use the
	    	// locale's long date format.
	    	if (curYear == year) {
	    		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
	    			return DateFormat.getLongDateFormat(context_).format(calendar.getTime());
	    		else
	    			return calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " " + calendar.get(Calendar.DAY_OF_MONTH);
	    	}
	    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
    			return DateFormat.getLongDateFormat(context_).format(calendar.getTime());
    		else
    			return DateFormat.getLongDateFormat(context_).format(calendar.getTime());
	    }
	}
	
	/**
	 * Takes the item ref with a thumbnail flag and produces the ref with its bitmap, which update
	 * then applies to the row.
	 */
	private ViewRenderer<Pair<String, Boolean>, Pair<String, Bitmap>> itemImageRenderer_ = new ViewRenderer<Pair<String, Boolean>, Pair<String, Bitmap>>(5, 1, false, 10) {
		
		@Override
		protected void prepare(View viewRender, Pair<String, Boolean> reference, int step) {
			
		}
		
		@Override
		protected Pair<String, Bitmap> render(Pair<String, Boolean> reference, int pass) {
			
			int width = 236;
			int height = 236;
			
			if (!reference.second) {
				width = TorlarioApplication.getScreenWidth();
				height = TorlarioApplication.getScreenHeight();
				
				if (height > width) {
					width = TorlarioApplication.getScreenHeight();
					height = TorlarioApplication.getScreenWidth();
				}
			}
			
			// The proxy image URL template from ApiContract gets its width, height and item id
			// placeholders replaced.
			String itemImagePreview = ApiContract.getProxyImage(context_);
			itemImagePreview = itemImagePreview.replace("__WIDTH__", Integer.toString(width));
			itemImagePreview = itemImagePreview.replace("__HEIGHT__", Integer.toString(height));
			itemImagePreview = itemImagePreview.replace("__ITEM_ID__", reference.first);
			
			// Thumbnails are cached under their own key
			String ref = reference.first;
			if (reference.second) {
				ref += "_t";
			}
			// The key must match the one bindItemView looks up, or later binds would miss the
			// cached bitmap.
			Bitmap bitmap = cache_.getBitmapOrDownload(ref, itemImagePreview, null);
			
			// The plain ref, without "_t", is returned so update can compare it with the row's
			// ref.
			return Pair.create(reference.first, bitmap);
		}
		
		@Override
		protected void update(View viewRender, Pair<String, Bitmap> finalResult, int step) {
			ViewHolder viewHolder = (ViewHolder) viewRender.getTag(R.id.itemview_tag);
			if (viewHolder == null || !viewHolder.ref.equals(finalResult.first)) {
				return;
			}
			
			boolean squarePlaceholder = (viewHolder.kindIndex == KIND_IMAGE || viewHolder.kindIndex == KIND_VIDEO);
			
			viewHolder.itemImage.image.setImageBitmap(finalResult.second);
			if (finalResult.second == null) {
				if (squarePlaceholder) {
					viewHolder.itemImage.squarePlaceHolder.setVisibility(View.VISIBLE);
					viewHolder.itemImage.decorator.setVisibility(View.GONE);
					if (viewHolder.kindIndex == KIND_IMAGE) {
						viewHolder.itemImage.loadingSpinner.setVisibility(View.GONE);
					}
				} else if (viewHolder.kindIndex == KIND_LINK) {
					viewHolder.itemImage.ownerView.setVisibility(View.GONE);
					viewHolder.itemImage.image.setVisibility(View.VISIBLE);
					viewHolder.itemDescription.setPadding(itemLinkDescriptionPadding_, itemLinkDescriptionPadding_, itemLinkDescriptionPadding_, itemLinkDescriptionPadding_);
				}
			} else {
				if (squarePlaceholder) {
					viewHolder.itemImage.squarePlaceHolder.setVisibility(View.GONE);
					viewHolder.itemImage.decorator.setVisibility(View.VISIBLE);
				} else if (viewHolder.kindIndex == KIND_LINK) {
					viewHolder.itemImage.ownerView.setVisibility(View.VISIBLE);
					viewHolder.itemDescription.setPadding(itemLinkDescriptionPaddingWithThumbnail_, itemLinkDescriptionPadding_, itemLinkDescriptionPadding_, itemLinkDescriptionPadding_);
				}
				viewHolder.itemImage.loadingSpinner.setVisibility(View.GONE);
				viewHolder.itemImage.image.setVisibility(View.VISIBLE);
			}
		}
	};
	
	/**
	 * Labels are memoized by cursor position, so Today and Yesterday keep their text until
	 * changeCursor even if the day changes. An empty date or a parse failure returns "Unknown
	 * Date" without caching, so those rows are parsed again on every call.
	 */
	private String getDate(Cursor cursor) {
		
		int position = cursor.getPosition();
		String date = cachedDates_.get(position);
		if (date == null || date.length() <= 0) {
			
		    int indexDate = cursor.getColumnIndexOrThrow("content_date");
			
		    String stringDate = cursor.getString(indexDate);
		    if (stringDate.length() == 0) {
				return "Unknown Date";
			}
		    
			Calendar calendar = null;
			
			try {
				calendar = GregorianCalendar.getInstance();
				calendar.setTime(dateFormat_.parse(stringDate));
			} catch (ParseException e) {
				return "Unknown Date";
			}
			if (calendar != null) {
				date = getDate(calendar);
			}
			
			// Only non-empty labels are stored, so a miss always means the row has not yet
			// produced a label.
			if (date != null && date.length() > 0) {
				cachedDates_.put(position, date);
			}
		}
		
		return date;
	}
	
}
