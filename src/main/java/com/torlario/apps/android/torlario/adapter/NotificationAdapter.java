/*
 * Binds rows of a notification cursor to list items. newView inflates the item layout, resolves
 * every column index once and stores them in a ViewHolder tagged on the view, so bindView must
 * only receive views that newView built. bindView copies the row into that holder and turns the
 * UTC timestamp into a label: elapsed seconds, minutes or hours for today, "yesterday at" a time,
 * month and day within this year, or a long date otherwise. It also builds HTML text around a name
 * chosen by forgeProfileName and shows a collection cover from the memory cache, handing misses to
 * itemRenderer_, while onMovedToScrapHeap clears covers of recycled rows.
 */
package com.torlario.apps.android.torlario.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.torlario.apps.android.torlario.TorlarioApplication;
import com.torlario.apps.android.torlario.R;
import com.torlario.apps.android.torlario.api.ApiContract;
import com.torlario.apps.android.torlario.cache.Cache;
import com.torlario.apps.android.torlario.cache.ViewRenderer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Adapter for Notification list.
 * 
 */
public class NotificationAdapter extends CursorAdapter implements AbsListView.RecyclerListener {
	
	/**
	 * Number of seconds in one Minute.
	 */
	private static final int MINUTE = 60;
	
	/**
	 * Number of seconds in one Hour.
	 */
	private static final int HOUR = 60 * 60;
	
	/**
	 * Data Holder common to both ViewHolder and Cursor<br>
	 * Helps to give direct access to the right field of the cursor.
	 */
	public class DataHolder {
		public String notificationType;
		public String friendId;
		public String name;
		public String firstname;
		public String lastname;
		public String username;
		public String friendName;
		public String collectionId;
		
		public String collectionUpdateDate;
		public String coverImage;
		public String collectionName;
		public boolean collectionIsShared;
		/**
		 * baseID comes from the "_id" column; date stays null when the notification date is empty
		 * or cannot be parsed, and bindView then hides the date view.
		 */
		public long baseID;
		public Calendar date;
		
		/**
		 * Filled by newView with getColumnIndexOrThrow; bindView reads every row through these
		 * indexes, so the cursor must keep the same column layout as the one seen in newView.
		 */
		int indexDbId;
		int indexNotificationType;
	    int indexNotificationDate;
	    int indexFriendId;
	    int indexName;
	    int indexFirstname;
	    int indexLastname;
	    int indexUsername;
	    int indexCollectionId;
	    int indexCollectionUpdateDate;
	    int indexCollectionIsShared;
	    int indexCollectionName;
	    int indexCoverImage;
	}
	
	/**
	 * View Holder to avoid findViewById calls on list item.
	 */
	public class ViewHolder extends DataHolder {
		/**
		 * collectionCover is the container shown or hidden per notification type, and
		 * collectionCoverImage is the image inside it that receives the thumbnail bitmap.
		 */
		View collectionCover;
		ExImageView collectionCoverImage;
		TextView text; 
		TextView notificationDate;
	}
	
	/**
	 * Android Context for this adapter.
	 */
	private Context context_;
	
	/**
	 * Cache Manager
	 */
	private Cache cache_;
	
	/**
	 * Android Resources manager.
	 */
	private Resources resources_;
	
	/**
	 * Layout Inflater that builds the view for this adapter.
	 */
	private LayoutInflater layoutInflater_;

	/**
	 * Date formatter for notification dates.
	 */
	private SimpleDateFormat dateFormat_;
	
	/**
	 * NotificationAdapter constructor. Initialises various objects.
	 * 
	 * @param context
	 * 		Android Context
	 * 
	 * @param listView
	 * 		ListView
	 */
	public NotificationAdapter(Context context, ListView listView) {
		// Starts with no cursor and auto-requery off, so rows appear only once a cursor is
		// supplied through the CursorAdapter API.
		super(context, null, false);
		
		this.context_ = context;
		// The application object must be a TorlarioApplication, or this cast throws
		// ClassCastException.
		this.cache_ = ((TorlarioApplication)context_.getApplicationContext()).getCacheSupport();
		this.resources_ = context_.getResources();
		this.layoutInflater_ = LayoutInflater.from(context_);
		
		// Registering as recycler listener makes the list call onMovedToScrapHeap for every row it
		// recycles.
		listView.setRecyclerListener(this);
		
		// The pattern expects milliseconds and a literal " UTC" suffix, and the UTC zone makes the
		// parsed instant correct whatever the device zone is; the calendars below then read it as
		// local time.
		dateFormat_ = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS 'UTC'");
        dateFormat_.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	@Override
	public void onMovedToScrapHeap(View view) {
		// Clearing the bitmap stops a recycled row from showing an earlier cover before it is
		// bound again.
		ViewHolder holder = (ViewHolder) view.getTag(R.id.itemview_tag);
		if(holder != null) {
			holder.collectionCoverImage.setImageBitmap(null);
		}
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder viewHolder = (ViewHolder) view.getTag(R.id.itemview_tag);
		
		 viewHolder.baseID = cursor.getLong(viewHolder.indexDbId);
		 viewHolder.notificationType = cursor.getString(viewHolder.indexNotificationType);
		 viewHolder.friendId = cursor.getString(viewHolder.indexFriendId);
		 viewHolder.name = cursor.getString(viewHolder.indexName);
		 viewHolder.firstname = cursor.getString(viewHolder.indexFirstname);
		 viewHolder.lastname = cursor.getString(viewHolder.indexLastname);
		 viewHolder.username = cursor.getString(viewHolder.indexUsername);
		 
		 viewHolder.collectionId = cursor.getString(viewHolder.indexCollectionId);
		 viewHolder.collectionUpdateDate = cursor.getString(viewHolder.indexCollectionUpdateDate);
		 // The shared flag is stored as an integer, and any non-zero value means shared.
		 viewHolder.collectionIsShared = cursor.getShort(viewHolder.indexCollectionIsShared) != 0;
		 viewHolder.collectionName = cursor.getString(viewHolder.indexCollectionName);
		 viewHolder.coverImage = cursor.getString(viewHolder.indexCoverImage);
		 
		 String dateStr = cursor.getString(viewHolder.indexNotificationDate);
		 
		 
		 // An empty string counts as no date, as does a string the formatter rejects in the catch
		 // below.
		 if(dateStr.length() > 0) {
			 try {
				 viewHolder.date = (Calendar) GregorianCalendar.getInstance().clone();
				 viewHolder.date.setTime(dateFormat_.parse(dateStr));
			 } catch (ParseException pex) {
				 viewHolder.date = null;
			 }
		 } else {
			 viewHolder.date = null;
		 }
		 
		 if(viewHolder.date != null) {
			 //
			 // Fill out a GregorianCalendar object with today date
			 //
			 Calendar today = (Calendar) GregorianCalendar.getInstance().clone();
			 int todayYear = today.get(Calendar.YEAR);
			 int todayMonth = today.get(Calendar.MONTH);
			 int todayDay = today.get(Calendar.DAY_OF_MONTH);
			 
			 
			 //
			 // Fill out a GregorianCalendar object with yesterday date
			 //
			 Calendar yesterday = (Calendar) GregorianCalendar.getInstance().clone();
			 // Subtracting a day rolls the month and year as needed, so on the first of a month
			 // yesterday is the last day of the previous month.
			 yesterday.add(Calendar.DAY_OF_MONTH, -1);
			 int yesterdayYear = yesterday.get(Calendar.YEAR);
			 int yesterdayMonth = yesterday.get(Calendar.MONTH);
			 int yesterdayDay = yesterday.get(Calendar.DAY_OF_MONTH);
			 
			 int year = viewHolder.date.get(Calendar.YEAR);
			 int month = viewHolder.date.get(Calendar.MONTH);
			 int day = viewHolder.date.get(Calendar.DAY_OF_MONTH);
			 
			 String finalDate = null;
			 
			 // Follows the device's 12/24-hour setting and is used only by the yesterday branch.
			 boolean _24HFormat = DateFormat.is24HourFormat(context_);
			 
			 if(todayYear == year && todayMonth == month && todayDay == day) {
				 //
				 // Format displayed is XX unit ago.
				 // Where unit is picked among:
				 // 	XX seconds
				 // 	XX minutes
				 //  XX hours
				 //
				 int todayHour = today.get(Calendar.HOUR_OF_DAY);
				 int todayMinute = today.get(Calendar.MINUTE);
				 int todaySeconds = today.get(Calendar.SECOND);
				 
				 int hour = viewHolder.date.get(Calendar.HOUR_OF_DAY);
				 int minute = viewHolder.date.get(Calendar.MINUTE);
				 int seconds = viewHolder.date.get(Calendar.SECOND);
				 
				 // Both times become seconds since local midnight: at 14:05:30 end is 50730, an
				 // event at 13:50:00 gives begin 49800, and lapsed is 930.
				 int end = todayHour * HOUR + todayMinute * MINUTE + todaySeconds;
				 int begin = hour * HOUR + minute * MINUTE + seconds;
				 
				 int lapsed = end - begin;
				 
				 // Under 60 seconds shows seconds, under 3600 shows whole minutes, and anything
				 // else shows whole hours, all truncated: 930 gives 15 minutes and 7199 gives 1
				 // hour.
				 if(lapsed < MINUTE) {
					 finalDate = resources_.getQuantityString(R.plurals.number_of_seconds, lapsed, lapsed);
				 } else if(lapsed < HOUR) {
					 lapsed = lapsed / MINUTE;
					 finalDate = resources_.getQuantityString(R.plurals.number_of_minutes, lapsed, lapsed);
				 } else {
					 lapsed = lapsed / HOUR;
					 finalDate = resources_.getQuantityString(R.plurals.number_of_hours, lapsed, lapsed);
				 } 
			 //
			 // Display format : Yesterday at XX:XX (a.m./p.m.)
			 //
			 } else if(yesterdayYear == year && yesterdayMonth == month && yesterdayDay == day) {
				 //Date = "yesterday at HH:MM a.m./p.m." or "yesterday at HH:MM"
				 StringBuilder tmp = new StringBuilder();
				 
				 if(!_24HFormat) {
					 // HOUR runs 0–11, so noon and midnight both give 0, which prints as 12: "12:07
					 // pm" and "9:05 am".
					 int hour = viewHolder.date.get(Calendar.HOUR);
					 tmp.append(hour == 0 ? 12 : hour);
					 tmp.append(":");
					 
					 int minutes = viewHolder.date.get(Calendar.MINUTE);
					 // Pads minutes to two digits, so 5 prints as "05".
					 tmp.append(minutes < 10 ? "0" : "").append(minutes);
					 tmp.append(viewHolder.date.get(Calendar.AM_PM) == Calendar.AM ? " am" : " pm");
				 } else {
					 int hour = viewHolder.date.get(Calendar.HOUR_OF_DAY);
					 // Only hour 0 gets a leading zero, so times print as "00:30" or "9:05".
					 tmp.append(hour == 0 ? "0" : "").append(hour);
					 tmp.append(":");
					 
					 int minutes = viewHolder.date.get(Calendar.MINUTE);
					 tmp.append(minutes < 10 ? "0" : "").append(minutes);
				 }
				 
				 // The formatted time is substituted into the yesterday_at string resource.
				 finalDate = resources_.getString(R.string.yesterday_at, tmp.toString());
			//
			// Display format : <DATE>
			// If the SDK level is 9 or higher
			// Month Day (ex : December 25)
			//
			} else if(todayYear == year) {
				 // Calendar.getDisplayName exists only from API level 9 on, so older releases fall
				 // back to the locale's long date format.
				 if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
					 finalDate = DateFormat.getLongDateFormat(context_).format(viewHolder.date.getTime());
				 } else {
					 // The year is left out because this branch only handles dates in the current
					 // year.
					 finalDate = viewHolder.date.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " " + viewHolder.date.get(Calendar.DAY_OF_MONTH);
				 }
			 } else {
				 // Dates in other years, including future ones, use the locale's long date format,
				 // which includes the year.
				 finalDate = DateFormat.getLongDateFormat(context_).format(viewHolder.date.getTime());
			 }
			 
			 // The date view must be made visible again, because a recycled row may have been
			 // hidden by the no-date branch.
			 if(finalDate != null) {
				 viewHolder.notificationDate.setVisibility(View.VISIBLE);
				 viewHolder.notificationDate.setText(finalDate);
			 }
		 } else {
			 viewHolder.notificationDate.setVisibility(View.GONE);
		 }
		 
		 viewHolder.friendName = forgeProfileName(viewHolder);
		 // Only the "fbJoin" type shows a joined message without a cover, and every other type is
		 // rendered as a collection follow.
		 if(viewHolder.notificationType.equals("fbJoin")) {
			 // Names are HTML-escaped before being wrapped in bold coloured markup for
			 // Html.fromHtml, so characters such as < or & display as typed, while String.valueOf
			 // turns a null name into the text "null".
			 viewHolder.text.setText(Html.fromHtml(context.getResources().getString(R.string.notification_content_friend_joined, "<b><font color=\"#2b8cc5\">" + TextUtils.htmlEncode(String.valueOf(viewHolder.friendName)) + "</font></b>")));
			 viewHolder.collectionCover.setVisibility(View.GONE);
			 viewHolder.collectionCoverImage.setImageDrawable(null);
		 } else {
			 viewHolder.text.setText(Html.fromHtml(context.getResources().getString(R.string.notification_ticker_follow_collection, "<b><font color=\"#2b8cc5\">" + TextUtils.htmlEncode(String.valueOf(viewHolder.friendName)) + "</font></b>", "<b>" + TextUtils.htmlEncode(String.valueOf(viewHolder.collectionName)) + "</b>")));
			 viewHolder.collectionCover.setVisibility(View.VISIBLE);
			 // Setting the cached bitmap even when it is null clears any stale cover left on a
			 // recycled view; the "_t" suffix matches the key render uses, so a downloaded
			 // thumbnail is found here on later binds.
			 if(viewHolder.coverImage != null && viewHolder.coverImage.length() > 0) {
				 Bitmap cover = cache_.getBitmapFromMemoryCache(viewHolder.coverImage + "_t");
				 viewHolder.collectionCoverImage.setImageBitmap(cover);
				 
				 if(cover == null) {
					 // The row view and cover id go to the renderer, whose update callback later
					 // puts the result on this view.
					 itemRenderer_.renderView(view, viewHolder.coverImage);
				 }
			 }
		 }
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
		ViewHolder viewHolder = new ViewHolder();
		View view;
		
		view = layoutInflater_.inflate(R.layout.notification_list_item, viewGroup, false);
		
		// getColumnIndexOrThrow throws IllegalArgumentException if the cursor lacks a column, so
		// the query must supply all of these names.
		viewHolder.indexDbId = cursor.getColumnIndexOrThrow("_id");
		viewHolder.indexNotificationType = cursor.getColumnIndexOrThrow("notification_type");
	    viewHolder.indexNotificationDate = cursor.getColumnIndexOrThrow("notification_date");
	    viewHolder.indexFriendId = cursor.getColumnIndexOrThrow("friend_id");
	    viewHolder.indexName = cursor.getColumnIndexOrThrow("friend_name");
	    viewHolder.indexFirstname = cursor.getColumnIndexOrThrow("friend_firstname");
	    viewHolder.indexLastname = cursor.getColumnIndexOrThrow("friend_lastname");
	    viewHolder.indexUsername = cursor.getColumnIndexOrThrow("friend_username");
	    viewHolder.indexCollectionId = cursor.getColumnIndexOrThrow("collection_id");
	    viewHolder.indexCollectionUpdateDate = cursor.getColumnIndexOrThrow("collection_update_date");
	    viewHolder.indexCollectionIsShared = cursor.getColumnIndexOrThrow("collection_shared");
	    viewHolder.indexCollectionName = cursor.getColumnIndexOrThrow("collection_name");
	    viewHolder.indexCoverImage = cursor.getColumnIndexOrThrow("collection_cover_image");
	    
		viewHolder.collectionCover = view.findViewById(R.id.collection_cover_image);
		viewHolder.collectionCoverImage = (ExImageView)view.findViewById(R.id.item_thumbnail_image_src);
		viewHolder.text = (TextView)view.findViewById(R.id.notification_text);
		viewHolder.notificationDate = (TextView)view.findViewById(R.id.notification_date);
		
		view.setTag(R.id.itemview_tag, viewHolder);
		
		return view;
	}
	
	/**
	 * Forge a name from the profile.
	 * 
	 * @param profile
	 * 		DataHolder instance.
	 * 
	 * @return
	 * 		The name associated with the profile.
	 */

	private String forgeProfileName(DataHolder profile) {
		// Precedence is full name, then username, then the plain name. A first name with an empty
		// last name falls through to the username, and if that is also empty the result is
		// profile.name, which may be null.
		String name = null;

		if(profile.firstname != null && profile.lastname != null &&
		   profile.firstname.length() != 0 && profile.lastname.length() != 0) {
			name = profile.firstname + " " + profile.lastname;
		}
		
		if(name == null && profile.username != null && profile.username.length() != 0) {
			name = profile.username;
		}
		
		if(name == null) {
			name = profile.name;
		}
		
		return name;
	}

	/**
	 * Item Renderer.
	 */
	private ViewRenderer<String, Pair<String, Bitmap>> itemRenderer_ = new ViewRenderer<String, Pair<String, Bitmap>>(5, 1, false, 10) {
		
		@Override
		protected void prepare(View contentView, String url, int pass) { }

		@Override
		protected Pair<String, Bitmap> render(String id, int pass) {
			// The proxy URL template has placeholders for width, height and item id, and each is
			// replaced before the download.
			String url = ApiContract.getProxyImage(context_);
			url = url.replace("__WIDTH__", Integer.toString(236));
			url = url.replace("__HEIGHT__", Integer.toString(236));
			url = url.replace("__ITEM_ID__", id);
			
			// Uses the same id plus "_t" key that bindView checks in the memory cache.
			Bitmap cover = cache_.getBitmapOrDownload(id + "_t", url, null);
			
			// The id travels with the bitmap so update can check that the view still wants this
			// cover.
			return Pair.create(id, cover);
		}

		@Override
		protected void update(View contentView, Pair<String, Bitmap> result, int pass) {
			ViewHolder viewHolder;

			viewHolder = (ViewHolder) contentView.getTag(R.id.itemview_tag);

			// Rows are recycled while downloads run, so a result is applied only if the view's
			// holder still names the same cover id; otherwise it is dropped.
			if(viewHolder != null && viewHolder.coverImage != null && viewHolder.coverImage.equals(result.first)) {
				viewHolder.collectionCoverImage.setImageBitmap(result.second);
			}
		}
	};
}
