/*
 * Shows friends' public items from a Cursor in a ListView, with one layout per content kind,
 * images loaded in the background, rows grouped under date section headers, and a footer row for
 * loading more. newView inflates a row and stores the cursor column indices in a holder tagged on
 * the view. bindView copies the row into that holder, parses the date and verb, and hands off to
 * bindItemView. bindItemView either shows a cached bitmap or queues itemImageRenderer_, whose
 * update applies the result only if the row still shows the same id. The section queries save and
 * restore the cursor position and share cachedDates_, which is keyed by position and cleared in
 * changeCursor.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torlario.apps.android.torlario.TorlarioApplication;
import com.torlario.apps.android.torlario.R;
import com.torlario.apps.android.torlario.api.ApiContract;
import com.torlario.apps.android.torlario.cache.ViewRenderer;
import com.torlario.apps.android.torlario.ui.widget.ExtendedListViewBaseAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Registers itself as the scroll and recycler listener of the list given to the constructor. It
 * also supplies the section callbacks that ExtendedListViewBaseAdapter uses.
 */
public class FriendPublicItemsAdapter extends CursorAdapter implements AbsListView.OnScrollListener,
		AbsListView.RecyclerListener, ExtendedListViewBaseAdapter.AbstractBaseAdapter {
	
	/**
	 * Indexed by the value getKindIndex returns, so the order must follow VIEW_TYPE_IMAGE to
	 * VIEW_TYPE_LINK. getKindIndex only returns 0 to 4, which keeps every lookup within these five
	 * entries.
	 */
	private static final int[] KindToLayouts = new int[] {
		R.layout.stream_pager_list_item_image,
		R.layout.stream_pager_list_item_video,
		R.layout.stream_pager_list_item_music,
		R.layout.stream_pager_list_item_document,
		R.layout.stream_pager_list_item_link
	};
	
	/**
	 * These values equal the matching VIEW_TYPE constants, so a kind index can be used directly as
	 * a view type.
	 */
	public static final int KIND_IMAGE = 0;
	public static final int KIND_VIDEO = 1;
	public static final int KIND_MUSIC = 2;
	public static final int KIND_DOCUMENT = 3;
	public static final int KIND_LINK = 4;
	public static final int KIND_STACK = 5;
	
	/**
	 * Values of DataHolder.verbValue. VERB_POST is also the fallback for a missing or unrecognised
	 * verb.
	 */
	public static final int VERB_POST = 0;
	public static final int VERB_LIKE = 1;
	public static final int VERB_SHARE = 2;
	
	/**
	 * Returned by getItemViewType. Every value must stay below the 7 that getViewTypeCount
	 * reports.
	 */
	public static final int VIEW_TYPE_IMAGE = 0;
	public static final int VIEW_TYPE_VIDEO = 1;
	public static final int VIEW_TYPE_MUSIC = 2;
	public static final int VIEW_TYPE_DOCUMENT = 3;
	public static final int VIEW_TYPE_LINK = 4;
	public static final int VIEW_TYPE_STACK = 5;
	public static final int VIEW_TYPE_INFINITE_SCROLL = 6;
	
	/**
	 * hasMoreItems decides whether the last row is drawn as the footer. onScroll calls
	 * onEndReached on every scroll callback while the last row is visible, so the listener can
	 * receive repeated calls.
	 */
	public static interface InfiniteScrollListener {
		public void onEndReached();
		public boolean hasMoreItems();
	}
	
	/**
	 * Parses the stored timestamps, which carry milliseconds and a literal " UTC" suffix, as UTC
	 * instants. The constructor sets the zone.
	 */
	protected SimpleDateFormat dateFormat_;
	
	private InfiniteScrollListener infiniteScrollListener_ = null;

	/**
	 * Decoded once and shared by every row's verb icon. cleanup frees them.
	 */
	private Bitmap verbPost_ = null;
	private Bitmap verbLike_ = null;
	private Bitmap verbShare_ = null;
	
	/**
	 * Inflated by newFooterView for the trailing row while more items are expected.
	 */
	private int footerLayoutResId_ = 0;
	
	private ListView listView_;
	
	private Context context_;
	private Resources resources_;
	private LayoutInflater layoutInflater_;
	
	/**
	 * The link description's left padding switches between these two values depending on whether a
	 * thumbnail is shown.
	 */
	private int itemLinkDescriptionPadding_;
	private int itemLinkDescriptionPaddingWithThumbnail_;
	
	/**
	 * Set through setExtendedListViewBaseAdapter. When it is non-null, bindItemView asks it to
	 * prepare the section header before filling the row.
	 */
	private ExtendedListViewBaseAdapter extendedListViewBaseAdapter_ = null;
	/**
	 * The application cache, which supplies service icons and in-memory bitmaps and downloads
	 * images that are missing.
	 */
	private com.torlario.apps.android.torlario.cache.Cache cache_;
	
	/**
	 * Holds one row's values, copied by bindView, together with column indices resolved once in
	 * newView. The holder lives under the tag R.id.itemview_tag of its row view.
	 */
	public class DataHolder {
		
		public long baseID;
		
		public String id;
		public String serviceId;
		public String title;
		public String description;
		public String kind;
		public String url;
		public String source;
		public String verb;
		public String authorName;
		public int kindIndex;
		public Calendar calendar;
		public int verbValue;
		
		/**
		 * These indices were resolved against the cursor that existed when the view was created.
		 * Recycled views keep them, so every cursor passed to changeCursor must keep the same
		 * column layout.
		 */
		int indexDbId;
		int indexId;
		int indexServiceId;
		int indexName;
		int indexDescription;
		int indexDate;
		int indexKind;
		int indexUrl;
		int indexSource;
		int indexVerb;
		int indexAuthorName;

		public DataHolder() {
		}
	}
	
	/**
	 * Extends DataHolder so that one tag object carries both the row data and the child views.
	 * Every non-footer row is tagged with a ViewHolder, which is what lets DataHolder tags be cast
	 * to ViewHolder.
	 */
	public class ViewHolder extends DataHolder {
		
		public View ownerView;
		
		public ImageView itemServiceIcon;
		public ImageView itemServiceIconBackground;
		
		public ItemImage itemImage;

		public TextView itemTitle;
		public TextView itemDescription;
		public TextView itemDate;

		public TextView itemAuthor;
		public ImageView itemVerb;

		public CheckBox itemCollectionButton;
		
		public ViewHolder() {
		}
		
	}
	
	/**
	 * Groups the children of the image container. The bind and update code switches between the
	 * placeholder and the decorator depending on whether a bitmap is present.
	 */
	public class ItemImage {
		
		public View ownerView;
		public ExImageView image;
		public View decorator;
		public View squarePlaceHolder;
		public View loadingSpinner;
		
		public ItemImage() {
		}
		
	}
	
	/**
	 * Starts with no cursor and with automatic requery off. The application context must be a
	 * TorlarioApplication for the cache cast to work. Setting the scroll and recycler listeners
	 * replaces any listeners already set on that list.
	 */
	public FriendPublicItemsAdapter(Context context, ListView listView, int footerLayoutResId) {
		
		super(context, null, false);
		
		context_ = context;
		
		cache_ = ((TorlarioApplication)context_.getApplicationContext()).getCacheSupport();
		
		resources_ = context_.getResources();
		layoutInflater_ = LayoutInflater.from(context_);
		
		listView_ = listView;
		listView_.setOnScrollListener(this);
		listView_.setRecyclerListener(this);
		
		// The parsed Date is a UTC instant. Calendars built from it later read fields in the
		// default zone, so dates and times are shown in local time.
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
	 * After this call the verb bitmaps are recycled, so it belongs only at a point where the list
	 * will not bind or draw rows again.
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
	
	/**
	 * Covers view types 0 to 6: the five item kinds, the stack and the infinite-scroll footer.
	 */
	public int getViewTypeCount() {
		
		// Five item kinds, the stack and the infinite scroll footer
		return 7;
	}
	
	/**
	 * Cached date labels are keyed by cursor position. Entries from the old cursor would mislabel
	 * rows in the new one, so the cache is cleared before the swap.
	 */
	@Override
	public void changeCursor(Cursor cursor) {
		cachedDates_.clear();
		super.changeCursor(cursor);
	}
	
	/**
	 * Returns the footer type for the last position while more items exist. That row is the last
	 * cursor row, so that row is not shown as an item until hasMoreItems turns false. Otherwise
	 * the method reads the kind at position and then moves the cursor back to where it was,
	 * because CursorAdapter relies on the cursor's current position. A null cursor yields
	 * VIEW_TYPE_LINK.
	 */
	public int getItemViewType(int position) {
		
		int count = getCount();
		
		if (count - 1 == position && infiniteScrollListener_ != null && infiniteScrollListener_.hasMoreItems()) {
			return VIEW_TYPE_INFINITE_SCROLL;
		}
		
		Cursor cursor = getCursor();
		if (cursor == null) {
		    return VIEW_TYPE_LINK;
		}
		
		int savePos = cursor.getPosition();
		if (savePos != position) {
			cursor.moveToPosition(position);
		}
		
		int kindColumnIdx = cursor.getColumnIndexOrThrow("friend_public_content_kind");
		String kind = cursor.getString(kindColumnIdx);
		
		int kindIndex = VIEW_TYPE_LINK;
		
		if (kind != null) {
			kindIndex = getKindIndex(kind);
		}
		
		if (savePos != position) {
			cursor.moveToPosition(savePos);
		}
		
		return kindIndex;
	}

	public void setInfiniteScrollListener(InfiniteScrollListener infiniteScrollListener) {
		infiniteScrollListener_ = infiniteScrollListener;
	}
	
	/**
	 * Drops the bitmap references of rows going to the scrap heap so that unused views do not keep
	 * images alive. Footer views carry no tag and are skipped.
	 */
	@Override
	public void onMovedToScrapHeap(View view) {
		DataHolder dataHolder = (DataHolder)view.getTag(R.id.itemview_tag);
		
		if (dataHolder != null) {
			((ViewHolder)dataHolder).itemServiceIcon.setImageBitmap(null);
			((ViewHolder)dataHolder).itemImage.image.setImageBitmap(null);
		}
	}
	
	/**
	 * Footer rows have no holder tag, so nothing is bound for them. For item rows, every field is
	 * refreshed from the cursor before bindItemView reads the holder.
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		
		DataHolder dataHolder = (DataHolder)view.getTag(R.id.itemview_tag);
		
		if (dataHolder != null) {
		    
		    dataHolder.baseID = cursor.getLong(dataHolder.indexDbId);
			dataHolder.id = cursor.getString(dataHolder.indexId);
			dataHolder.serviceId = cursor.getString(dataHolder.indexServiceId);
			dataHolder.title = cursor.getString(dataHolder.indexName);
			dataHolder.description = cursor.getString(dataHolder.indexDescription);
			dataHolder.kind = cursor.getString(dataHolder.indexKind);
			dataHolder.url = cursor.getString(dataHolder.indexUrl);
			dataHolder.source = cursor.getString(dataHolder.indexSource);
			dataHolder.verb = cursor.getString(dataHolder.indexVerb);
			dataHolder.authorName = cursor.getString(dataHolder.indexAuthorName);

			dataHolder.kindIndex = getKindIndex(dataHolder.kind);
			dataHolder.calendar = null;
			// The date column must be non-null. An empty string leaves calendar null, which hides
			// the date view and blanks the section header text.
			String timeStamp = cursor.getString(dataHolder.indexDate);
			if (timeStamp.length() > 0) {
				try {
					// Gives each bind its own Calendar in the default zone. A parse failure resets
					// it to null, just as an empty timestamp does.
					dataHolder.calendar = (Calendar) GregorianCalendar.getInstance().clone();
					dataHolder.calendar.setTime(dateFormat_.parse(timeStamp));
				} catch (ParseException e) {
					dataHolder.calendar = null;
				}
			}
			
			// An unrecognised verb such as "repost" stays VERB_POST, which also hides the author
			// line in bindItemView.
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
			
			bindItemView(view, context, cursor.getPosition());
		}
	}

	/**
	 * CursorAdapter has already moved the cursor to the row, so count and position give the same
	 * footer test as getItemViewType and the view type matches the view.
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		
		int count = cursor.getCount();
		int position = cursor.getPosition();
		
		View view = null;
		
		if (count - 1 == position && infiniteScrollListener_ != null && infiniteScrollListener_.hasMoreItems()) {
			view = newFooterView(context, parent);
		} else {
		
			int kindColumnIdx = cursor.getColumnIndexOrThrow("friend_public_content_kind");
			
			String kind = cursor.getString(kindColumnIdx);
			
			int kindIndex = getKindIndex(kind);
			
			view = newItemView(context, parent, kindIndex);
			 
			DataHolder dataHolder = (DataHolder)view.getTag(R.id.itemview_tag);
			
			// Column lookups happen once per created view, so bindView can read values without
			// searching for columns on every bind.
			dataHolder.indexDbId = cursor.getColumnIndexOrThrow("_id");
			dataHolder.indexId = cursor.getColumnIndexOrThrow("friend_public_content_id");
			dataHolder.indexServiceId = cursor.getColumnIndexOrThrow("friend_public_content_service_id");
			dataHolder.indexName = cursor.getColumnIndexOrThrow("friend_public_content_name");
			dataHolder.indexDescription = cursor.getColumnIndexOrThrow("friend_public_content_description");
			dataHolder.indexDate = cursor.getColumnIndexOrThrow("friend_public_content_date");
			dataHolder.indexKind = kindColumnIdx;
			dataHolder.indexUrl = cursor.getColumnIndexOrThrow("friend_public_content_url");
			dataHolder.indexSource = cursor.getColumnIndexOrThrow("friend_public_content_source");
			dataHolder.indexVerb = cursor.getColumnIndexOrThrow("friend_public_content_verb");
			dataHolder.indexAuthorName = cursor.getColumnIndexOrThrow("friend_public_content_author_name");
			
			dataHolder.calendar = null;
		}
		
		return view;
	}
	
	public View newFooterView(Context context, ViewGroup parent) {
		
		return layoutInflater_.inflate(footerLayoutResId_, parent, false);
	}

	/**
	 * The kind layout is added inside the shared row frame, and children are then looked up across
	 * the whole row. Their ids may therefore come from either layout.
	 */
	public View newItemView(Context context, ViewGroup parent, int kindIndex) {
		
		ViewHolder viewHolder = new ViewHolder();
		
		viewHolder.ownerView = layoutInflater_.inflate(R.layout.stream_pager_list_item, parent, false);
		FrameLayout container = (FrameLayout) viewHolder.ownerView.findViewById(R.id.item_container);
		View thumbnailNewView = layoutInflater_.inflate(KindToLayouts[kindIndex], container, false);
		container.addView(thumbnailNewView);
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
		
		viewHolder.calendar = null;

		// bindView, bindItemView, update and onMovedToScrapHeap all find the holder through this
		// tag.
		viewHolder.ownerView.setTag(R.id.itemview_tag, viewHolder);
		
		// The collection button is hidden for every row and nothing in this adapter shows it
		// again.
		viewHolder.itemCollectionButton.setVisibility(View.GONE);
		
		
		return viewHolder.ownerView;
	}
	
	/**
	 * Reads only the holder, so bindView must fill it first. Section header preparation runs
	 * before any row content is set.
	 */
	public void bindItemView(View view, Context context, int position) {
	    
		ViewHolder viewHolder = (ViewHolder)view.getTag(R.id.itemview_tag);
		
		if (extendedListViewBaseAdapter_ != null) {
			extendedListViewBaseAdapter_.prepareSectionHeader(view, position);
		}
		
		if (viewHolder.title != null && viewHolder.title.length() != 0) {
			viewHolder.itemTitle.setVisibility(View.VISIBLE);
			viewHolder.itemTitle.setText(viewHolder.title);
		} else {
			
			viewHolder.itemTitle.setVisibility(View.GONE);
		}
		
		// Example: verb "share" with author "A&B" produces the author_by string followed by "
		// <b>A&amp;B</b>", shown with the name in bold. htmlEncode keeps the name from being read
		// as markup. Posts never show an author.
		if (viewHolder.authorName != null && viewHolder.authorName.length() != 0 && viewHolder.verbValue != VERB_POST) {
			viewHolder.itemAuthor.setVisibility(View.VISIBLE);
			
			StringBuilder tmp = new StringBuilder();
			
			if (viewHolder.verbValue == VERB_SHARE) {
				tmp.append(resources_.getString(R.string.author_by));
			} else if (viewHolder.verbValue == VERB_LIKE) {
				tmp.append(resources_.getString(R.string.author_from));
			}
			
			tmp.append(" <b>");
			tmp.append(TextUtils.htmlEncode(viewHolder.authorName));
			tmp.append("</b>");
			viewHolder.itemAuthor.setText(Html.fromHtml(tmp.toString()));
		} else {
			viewHolder.itemAuthor.setVisibility(View.GONE);
		}
		
		bindItemDate(viewHolder, viewHolder.itemDate);
		
		if (viewHolder.verbValue == VERB_POST) {
			viewHolder.itemVerb.setImageBitmap(verbPost_);
		} else if (viewHolder.verbValue == VERB_LIKE) {
			viewHolder.itemVerb.setImageBitmap(verbLike_);
		} else if (viewHolder.verbValue == VERB_SHARE) {
			viewHolder.itemVerb.setImageBitmap(verbShare_);
		}
		
		// The icon may be null, and in that case the view is shown empty.
		Bitmap serviceIcon = cache_.getServiceIcon(viewHolder.serviceId);
		
		viewHolder.itemServiceIcon.setVisibility(View.VISIBLE);
		viewHolder.itemServiceIcon.setImageBitmap(serviceIcon);
		viewHolder.itemServiceIconBackground.setVisibility(View.VISIBLE);
		
		// Image rows never receive description text.
		if (viewHolder.kindIndex != VIEW_TYPE_IMAGE) {
			viewHolder.itemDescription.setText(viewHolder.description);
		}
				
		// Images and videos use the item id as their cache key; other kinds use id + "_t". render
		// builds the same key from the Pair(id, !isBigImage) passed below. For example, a link
		// with id "x" looks up "x_t", and render requests a 236 by 236 thumbnail stored under
		// "x_t".
		boolean isBigImage = (viewHolder.kindIndex == VIEW_TYPE_IMAGE || viewHolder.kindIndex == VIEW_TYPE_VIDEO);
		
		Bitmap bitmap = cache_.getBitmapFromMemoryCache(isBigImage ? viewHolder.id : viewHolder.id + "_t");
		viewHolder.itemImage.image.setImageBitmap(bitmap);
		
		// With no cached bitmap the row shows its placeholder state, with a spinner for image rows
		// only, and a render is queued. update later replaces that state.
		if (bitmap == null) {
			
			if (isBigImage) {
				viewHolder.itemImage.squarePlaceHolder.setVisibility(View.VISIBLE);
				viewHolder.itemImage.decorator.setVisibility(View.GONE);

				if (viewHolder.kindIndex == VIEW_TYPE_IMAGE) {
					viewHolder.itemImage.loadingSpinner.setVisibility(View.VISIBLE);
				}
				
			} else if (viewHolder.kindIndex == VIEW_TYPE_LINK) {
				// A link with no thumbnail hides the image container and pads the description
				// evenly.
				viewHolder.itemImage.ownerView.setVisibility(View.GONE);
				viewHolder.itemImage.image.setVisibility(View.VISIBLE);
				
				viewHolder.itemDescription.setPadding(itemLinkDescriptionPadding_,
						itemLinkDescriptionPadding_,
						itemLinkDescriptionPadding_,
						itemLinkDescriptionPadding_);
			}
			
			itemImageRenderer_.renderView(view, Pair.create(viewHolder.id, !isBigImage));
			
		} else {
			
			// A bitmap is present: the decorator replaces the placeholder, and a link widens its
			// left padding to make room for the thumbnail.
			if (isBigImage) {
				viewHolder.itemImage.squarePlaceHolder.setVisibility(View.GONE);
				viewHolder.itemImage.decorator.setVisibility(View.VISIBLE);
				
			} else if (viewHolder.kindIndex == VIEW_TYPE_LINK) {
				viewHolder.itemImage.ownerView.setVisibility(View.VISIBLE);
				viewHolder.itemDescription.setPadding(itemLinkDescriptionPaddingWithThumbnail_,
						itemLinkDescriptionPadding_,
						itemLinkDescriptionPadding_,
						itemLinkDescriptionPadding_);
			}
			
			viewHolder.itemImage.loadingSpinner.setVisibility(View.GONE);
			viewHolder.itemImage.image.setVisibility(View.VISIBLE);
			
		}
	}
	
	/**
	 * Shows only the time of day; the day itself appears in the section header. A null calendar
	 * hides the view. In 12-hour mode, 15:07 prints as "3:07 pm".
	 */
	private void bindItemDate(ViewHolder item, TextView view) {
		
		if (item.calendar == null) {
			view.setVisibility(View.GONE);
		} else {
			view.setVisibility(View.VISIBLE);
		
			Calendar yesterdayCal = (Calendar) GregorianCalendar.getInstance().clone();
			yesterdayCal.add(Calendar.DAY_OF_MONTH, -1);
			
			boolean is24Hour = DateFormat.is24HourFormat(context_);

			
			StringBuilder sb = new StringBuilder();
			
			// In 12-hour format the hour 0 prints as 12. In 24-hour format the hour gets a "0" prefix
			// only when it is zero, so 9:05 prints as "9:05" and midnight as "00:05". Minutes are
			// always two digits.
			if(!is24Hour) {
				
				int hour = item.calendar.get(Calendar.HOUR);
				sb.append(hour == 0 ? 12 : hour);
				
				sb.append(":");
				
				int minute = item.calendar.get(Calendar.MINUTE);
				sb.append((minute < 10 ? "0" : "") + minute);
				
				sb.append(item.calendar.get(Calendar.AM_PM) == Calendar.AM ? " am" : " pm");
				
			} else {
				
				int hour = item.calendar.get(Calendar.HOUR_OF_DAY);
				sb.append((hour == 0 ? "0" : "") + hour);
				
				sb.append(":");
				
				int minute = item.calendar.get(Calendar.MINUTE);
				sb.append((minute < 10 ? "0" : "") + minute);
			}
			
			view.setText(sb.toString());
		}
		
	}
	
	/**
	 * Only the first character is checked, and case matters: "image" gives 0, "video" 1, "music"
	 * 2, "document" 3, while "Image", "link", an empty string or null give 4. VIEW_TYPE_STACK is
	 * never returned.
	 */
	public static int getKindIndex(String kind) {
		
		int kindIndex = VIEW_TYPE_LINK;
		
		if (kind != null && kind.length() > 0) {
    		switch(kind.charAt(0)) {
    		
    		case 'i':
    			kindIndex = VIEW_TYPE_IMAGE;
    			break;
    			
    		case 'v':
    			kindIndex = VIEW_TYPE_VIDEO;
    			break;

    		case 'm':
    			kindIndex = VIEW_TYPE_MUSIC;
    			break;
    			
    		case 'd':
    			kindIndex = VIEW_TYPE_DOCUMENT;
    			break;
    			
    		default:
    			kindIndex = VIEW_TYPE_LINK;
    			break;
    		}
		} else {
			kindIndex = VIEW_TYPE_LINK;
		}
		
		return kindIndex;
	}
	
	/**
	 * Compares against the adapter's own count rather than totalItemCount. For example, with 10
	 * items, firstVisibleItem 8 and 3 visible rows, 11 >= 10, so it fires. An empty adapter never
	 * fires.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		
		int totalItems = getCount();
		if (infiniteScrollListener_ != null && (firstVisibleItem + visibleItemCount >= totalItems) && totalItems > 0) {
			infiniteScrollListener_.onEndReached();
		}
				
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	/**
	 * Loads row images in the background. params.first is the item id and params.second marks a
	 * thumbnail request. prepare does nothing, render fetches the bitmap, and update applies it to
	 * the row.
	 */
	private ViewRenderer<Pair<String, Boolean>, Pair<String, Bitmap>> itemImageRenderer_ = new ViewRenderer<Pair<String, Boolean>, Pair<String, Bitmap>>(5, 1, false, 10) {
		
		@Override
		protected void prepare(View view, Pair<String, Boolean> params, int pass) {
		}
		
		@Override
		protected Pair<String, Bitmap> render(Pair<String, Boolean> params,
				int pass) {
			
			int width = 0;
			int height = 0;
			
			// Thumbnails are requested at a fixed 236 by 236. Full images use the screen size with
			// the longer side as the width, so a 720 by 1280 screen requests 1280 by 720.
			if (params.second) {
				width = 236;
				height = 236;
			} else {
				width = TorlarioApplication.getScreenWidth();
				height = TorlarioApplication.getScreenHeight();
				
				if (height > width) {
					width = TorlarioApplication.getScreenHeight();
					height = TorlarioApplication.getScreenWidth();
				}
			}
			
			// The proxy URL template gets its __WIDTH__, __HEIGHT__ and __ITEM_ID__ placeholders
			// filled in.
			String imageUrl = ApiContract.getProxyImage(context_);
			imageUrl = imageUrl
					.replace("__WIDTH__", Integer.toString(width))
					.replace("__HEIGHT__", Integer.toString(height))
					.replace("__ITEM_ID__", params.first);
			
			// Thumbnails are cached under their own key
			String uniqueCacheKey = params.first;
			if (params.second) {
				uniqueCacheKey += "_t";
			}
			
			// The bitmap may be null. The id travels with the result so that update can check that
			// the row still shows the same item.
			Bitmap bitmap = cache_.getBitmapOrDownload(uniqueCacheKey,
					imageUrl,
					null
					);
			
			return Pair.create(params.first, bitmap);
		}
		
		// Mirrors the two branches in bindItemView. A null result also hides the spinner and
		// leaves the placeholder showing.
		@Override
	protected void update(View view, Pair<String, Bitmap> result, int pass) {
	
			ViewHolder viewHolder = (ViewHolder)view.getTag(R.id.itemview_tag);
			
			// A recycled row may now show another item. Comparing ids discards late results, so a
			// stale image never lands on the wrong row.
			if (viewHolder != null && viewHolder.id.equals(result.first)) {

				boolean isBigImage = (viewHolder.kindIndex == VIEW_TYPE_IMAGE || viewHolder.kindIndex == VIEW_TYPE_VIDEO);
				
				viewHolder.itemImage.image.setImageBitmap(result.second);
				
				if (result.second == null) {
					
					if (isBigImage) {
						viewHolder.itemImage.squarePlaceHolder.setVisibility(View.VISIBLE);
						viewHolder.itemImage.decorator.setVisibility(View.GONE);
						
						if (viewHolder.kindIndex == VIEW_TYPE_IMAGE) {
							viewHolder.itemImage.loadingSpinner.setVisibility(View.GONE);
						}
					} else if (viewHolder.kindIndex == VIEW_TYPE_LINK) {
						viewHolder.itemImage.ownerView.setVisibility(View.GONE);
						viewHolder.itemImage.image.setVisibility(View.VISIBLE);
						
						viewHolder.itemDescription.setPadding(itemLinkDescriptionPadding_,
								itemLinkDescriptionPadding_,
								itemLinkDescriptionPadding_,
								itemLinkDescriptionPadding_);
					}
					
					
				} else {
					
					if (isBigImage) {
						viewHolder.itemImage.squarePlaceHolder.setVisibility(View.GONE);
						viewHolder.itemImage.decorator.setVisibility(View.VISIBLE);
						
					} else if (viewHolder.kindIndex == VIEW_TYPE_LINK) {
						viewHolder.itemImage.ownerView.setVisibility(View.VISIBLE);
						viewHolder.itemDescription.setPadding(itemLinkDescriptionPaddingWithThumbnail_,
								itemLinkDescriptionPadding_,
								itemLinkDescriptionPadding_,
								itemLinkDescriptionPadding_);
					}
					
					viewHolder.itemImage.loadingSpinner.setVisibility(View.GONE);
					viewHolder.itemImage.image.setVisibility(View.VISIBLE);
				}
			}
		}
	};

	@Override
	public void setExtendedListViewBaseAdapter(
			ExtendedListViewBaseAdapter extendedListViewBaseAdapter) {
		extendedListViewBaseAdapter_ = extendedListViewBaseAdapter;
	}
	
	/**
	 * Maps cursor position to its section label. Only labels from successful parses are stored,
	 * and changeCursor clears the map.
	 */
	private final HashMap<Integer, String> cachedDates_ = new HashMap<Integer, String>();

	/**
	 * Walks back from position while the label stays the same and returns the first index of that
	 * run. With labels Today, Today, Yesterday, Yesterday, Yesterday, position 4 scans back to
	 * index 1 and returns 2. A position the cursor cannot reach gives -1. Rows labelled "Unknown
	 * Date" group together as one section.
	 */
	@Override
	public int getSectionForPosition(int position) {
		
		int result = -1;
		Cursor c = getCursor();
		int savePost = c.getPosition();
		
		if (c.moveToPosition(position)) {
			
			String date = getDate(c);
			int p = position;
			String d = null;
			boolean canGoOn = false;
			
			while(p >= 0) {
				
				canGoOn = c.moveToPosition(p);
				
				if (canGoOn) {
					d = getDate(c);
					
					if (!d.equals(date)) {
						c.moveToPosition(savePost);
						return p + 1;
					}
				} else {
					break;
				}
				
				p--;
			}
			
			c.moveToPosition(savePost);
			
			// The scan ran past index 0 without finding another label, so the section starts at 0.
			if (canGoOn || p < 0) {
				result = 0;
			}
		}
		
		return result;
	}

	/**
	 * Scans forward for the first position whose label differs. With the labels above, position 0
	 * gives 2 and position 3 gives -1, because the run reaches the end. The cursor position is
	 * restored in both cases.
	 */
	@Override
	public int getNextSection(int position) {
		
		int result = -1;
		Cursor c = getCursor();
		int savePost = c.getPosition();
		
		
		if (c.moveToPosition(position)) {
			
			String date = getDate(c);
			int p = position;
			int count = getCount();
			
			String d = null;
			
			while(true) {
				
				if (p < count && c.moveToPosition(p)) {
				
					d = getDate(c);
					
					if (!d.equals(date)) {
						result = p;
						break;
					}
				} else {
					break;
				}
				
				p++;
			}	
			
			c.moveToPosition(savePost);
		}
		
		return result;
	}

	/**
	 * Takes the label from the holder's calendar rather than from cachedDates_, so the row must
	 * already be bound. A row with no date gets empty text.
	 */
	@Override
	public void fillSectionHeader(View view, int position,
			boolean displaySectionHeader) {

		
		ViewHolder item = (ViewHolder)view.getTag(R.id.itemview_tag);
		View placeHolder = view.findViewById(R.id.section_header_placeholder);
		TextView text = (TextView)view.findViewById(R.id.section_header_container).findViewById(R.id.section_header_text);
		
		placeHolder.setVisibility(displaySectionHeader ? View.VISIBLE : View.GONE);
		
		if (item.calendar == null) {
			text.setText("");
		} else {
			String str = getDate(item.calendar);
			text.setText(str);
		}
	}

	/**
	 * Sets the header text for position, then stretches the background to fit it. For example,
	 * text 80 px wide, a right margin of -10 and paddings of 8 and 8 set the right edge to left +
	 * 106. A position past the cursor leaves the header untouched.
	 */
	@Override
	public void updateSectionHeader(View v, int position) {
		
		Cursor c = getCursor();
		
		if (position < c.getCount()) {
			
			int savePos = c.getPosition();
			
			c.moveToPosition(position);
			
			String str = getDate(c);
			
			c.moveToPosition(savePos);
			
			TextView view = (TextView)v.findViewById(R.id.section_header_text);
			view.setText(str);
			
			TextPaint textPaint = view.getPaint();
			
			if (textPaint != null) {
				float width = textPaint.measureText(str);
				
				View backgroundView = v.findViewById(R.id.section_header_text_background);
				
				if (backgroundView != null) {
					
					FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)backgroundView.getLayoutParams();
					
					int rightMargin = 0;
					
					if (params != null) {
						rightMargin = params.rightMargin;
					}
					
					backgroundView.layout(backgroundView.getLeft(),
							backgroundView.getTop(),
							backgroundView.getLeft() + (int)width + Math.abs(rightMargin) + view.getPaddingLeft() + view.getPaddingRight(),
							backgroundView.getBottom());
				}
			}
		}
		
	}
	
	/**
	 * Yields "today", "yesterday", month and day for dates in this year, and the locale's
	 * long date format for anything older.
	 */
	private String getDate(Calendar calendar) {
		
		Calendar todayCal = (Calendar) GregorianCalendar.getInstance().clone();
		
		int todayYear = todayCal.get(Calendar.YEAR);
		int todayMonth = todayCal.get(Calendar.MONTH);
		int todayDayOfMonth = todayCal.get(Calendar.DAY_OF_MONTH);
		
		Calendar yesterdayCal = (Calendar) GregorianCalendar.getInstance().clone();
		yesterdayCal.add(Calendar.DAY_OF_MONTH, -1);
		
		int yesterdayYear = yesterdayCal.get(Calendar.YEAR);
		int yesterdayMonth = yesterdayCal.get(Calendar.MONTH);
		int yesterdayDayOfMonth = yesterdayCal.get(Calendar.DAY_OF_MONTH);
		
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		
		String str = null;
		
		if (todayYear == year && todayMonth == month && todayDayOfMonth == day) {
			str = resources_.getString(R.string.today); 
		} else if (yesterdayYear == year && yesterdayMonth == month && yesterdayDayOfMonth == day) {
			str = resources_.getString(R.string.yesterday); 
		} else if (todayYear == year) {
			
			// Below Gingerbread this takes the locale's long date format, as it does for older
			// years.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
				str = DateFormat.getLongDateFormat(context_).format(calendar.getTime());
			} else {
				StringBuilder sb = new StringBuilder();
				sb.append(calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()));
				sb.append(" ");
				sb.append(calendar.get(Calendar.DAY_OF_MONTH));
				str = sb.toString();
			}
			
		} else {
			str = DateFormat.getLongDateFormat(context_).format(calendar.getTime());
		}
		
		return str;
	}
	
	/**
	 * A label is cached only after a successful parse, so "Unknown Date" is recomputed on every
	 * call. A cached "today" label keeps its text until changeCursor clears the map. The date
	 * column must be non-null.
	 */
	private String getDate(Cursor c) {
		
		int itemPosition = c.getPosition();
		
		String str = cachedDates_.get(itemPosition);
		
		if (str == null || str.length() <= 0) {
		
			int dateColumnIdx = c.getColumnIndexOrThrow("friend_public_content_date");
			String timeStamp = c.getString(dateColumnIdx);
			
			if (timeStamp.length() == 0) {
				str = "Unknown Date";
			} else {
				try {
					Calendar    calendar = GregorianCalendar.getInstance();
					calendar.setTime(dateFormat_.parse(timeStamp));
					str = getDate(calendar);
					
					if (str != null && str.length() > 0) {
						cachedDates_.put(itemPosition, str);
					}
				} catch (ParseException e) {
					str = "Unknown Date";
				}
			}
		}
		
		return str;
	}

}
