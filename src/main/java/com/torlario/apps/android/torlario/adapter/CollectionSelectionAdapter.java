/*
 * Binds a cursor of collections to checkable list rows split into two sections by the
 * collection_is_rated flag: rated rows form the recent-collections section and the rest form the
 * all-collections section. bindView fills each row's name, item count, check mark and divider, and
 * asks the attached ExtendedListViewBaseAdapter to prepare the row's section header. The section
 * methods below work this out from the same cursor. Section boundaries only come out right when
 * rows with the same flag sit next to each other in the cursor. The section methods that move the
 * shared cursor put it back at the position they found it at.
 */
package com.torlario.apps.android.torlario.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.torlario.apps.android.torlario.R;
import com.torlario.apps.android.torlario.ui.widget.ExtendedListViewBaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class CollectionSelectionAdapter extends CursorAdapter implements ExtendedListViewBaseAdapter.AbstractBaseAdapter {
	private LayoutInflater layoutInflater_ = null;

	/**
	 * Optional. While it is null, bindView skips section header preparation.
	 */
	private ExtendedListViewBaseAdapter extendedListViewBaseAdapter_ = null;

	public CollectionSelectionAdapter(String pageName, Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);

		context_ = context;

		layoutInflater_ = LayoutInflater.from(context);
	}

	/**
	 * Per-row holder kept in the row view's tag. It holds the column indices resolved in newView,
	 * the row's latest values and the row's views.
	 */
	public static class DataHolder {
		public String id;
		public String name;
		public String updateDate;
		public int total;
		public boolean isRated;

		int indexCollectionId;
		int indexCollectionName;
		int indexUpdateDate;
		int indexTotal;
		int indexIsRated;

		CheckedTextView collectionName;
		View divider;
	}

	public static final String COLLECTION_IS_RATED = "collection_is_rated";
	private Context context_ = null;
	/**
	 * Used as a set of checked collection IDs. Only keys mapped to true mark a row as checked.
	 */
	private HashMap<String,Boolean> selectedCollectionIds_ = new HashMap<String,Boolean>();

	/**
	 * Replaces the whole selection, so IDs missing from the new list become unchecked, and
	 * duplicate IDs collapse into one key. notifyDataSetChanged rebinds the visible rows so their
	 * check marks follow.
	 */
	public void setSelectedCollectionIds(ArrayList<String> selectedCollectionIds) {
		selectedCollectionIds_.clear();

		for ( String selectedCollectionId : selectedCollectionIds ) {
			selectedCollectionIds_.put(selectedCollectionId, true);
		}

		notifyDataSetChanged();
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		DataHolder dataHolder = (DataHolder) view.getTag();

		if ( null != extendedListViewBaseAdapter_ ) {
			extendedListViewBaseAdapter_.prepareSectionHeader(view, cursor.getPosition() );
		}

		dataHolder.id = cursor.getString(dataHolder.indexCollectionId);
		dataHolder.name = cursor.getString(dataHolder.indexCollectionName);
		dataHolder.updateDate = cursor.getString(dataHolder.indexUpdateDate);
		dataHolder.total = cursor.getInt(dataHolder.indexTotal);
		dataHolder.isRated = (cursor.getShort(dataHolder.indexIsRated) != 0 );

		int position = cursor.getPosition();

		boolean hideDivider = false;

		// the divider is hidden on the last item before a section change
		if ( cursor.moveToNext() ) {
			if ( (cursor.getShort(dataHolder.indexIsRated) != 0 ) != dataHolder.isRated ) {
				hideDivider = true;
			}

			cursor.moveToPrevious();
		}

		dataHolder.divider.setVisibility( hideDivider?View.GONE:View.VISIBLE );

		// update section header
		TextView sectionHeaderText = (TextView) view
		.findViewById(R.id.section_header_text);

		// The header text follows this row's own flag, so it is already correct on whichever row
		// the header helper chooses to show.
		if ( dataHolder.isRated ) { 
			sectionHeaderText.setText(context_.getResources().getString(R.string.collection_selection_section_header_recent_collections));
		} else {
			sectionHeaderText.setText(context_.getResources().getString(R.string.collection_selection_section_header_all_collections));
		}

		boolean selected = false;

		// IDs not in the map yield null, hence the null check before unboxing.
		Boolean temp = selectedCollectionIds_.get(dataHolder.id);
		if ( null != temp && temp ) selected = true; 

		if ( selected )
			dataHolder.collectionName.setChecked(true);
		else
			dataHolder.collectionName.setChecked(false);

		String name = dataHolder.name;
		int total = dataHolder.total;

		// The name is HTML-escaped before parsing, so markup in a name shows literally. The total
		// follows in parentheses in its own font colour, so name "A&B" with total 3 shows as "A&B
		// (3)". String.valueOf turns a null name into the text "null".
		dataHolder.collectionName.setText(Html.fromHtml(TextUtils.htmlEncode(String.valueOf(name)) + " <font color=\"#8c8f90\">(" + total + ")</font>"));
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		DataHolder dataHolder = new DataHolder();
		View view = layoutInflater_.inflate(R.layout.collection_selection_list_item, parent, false);

		dataHolder.collectionName = (CheckedTextView) view.findViewById(R.id.collection_name);

		dataHolder.divider = view.findViewById(R.id.collection_item_divider);

		// Column indices are looked up once per inflated view and reused on every rebind.
		// getColumnIndexOrThrow throws IllegalArgumentException if the cursor lacks a column.
		dataHolder.indexCollectionId = cursor.getColumnIndexOrThrow("collection_id");
		dataHolder.indexCollectionName = cursor
		.getColumnIndexOrThrow("collection_name");
		dataHolder.indexUpdateDate = cursor
		.getColumnIndexOrThrow("collection_update_date");
		dataHolder.indexTotal = cursor.getColumnIndexOrThrow("collection_total");
		dataHolder.indexIsRated = cursor.getColumnIndexOrThrow(COLLECTION_IS_RATED);

		// The holder is set on both the row and its checked text view, so either view leads back
		// to the row's data.
		dataHolder.collectionName.setTag(dataHolder);

		view.setTag(dataHolder);

		return view;
	}

	public void setExtendedListViewBaseAdapter(
			ExtendedListViewBaseAdapter extendedListViewBaseAdapter) {
		extendedListViewBaseAdapter_ = extendedListViewBaseAdapter;
	}

	/**
	 * Returns the first position of the section that holds position. It walks backwards from
	 * position until a row's rated flag differs from the flag at position. Example: with flags
	 * 1,1,0,0 and position 3, rows 3 and 2 match and row 1 differs, so the result is 2. If nothing
	 * changes down to row 0, the result is 0. An out-of-range position gives -1.
	 */
	public int getSectionForPosition(int position) {

		int result = 0; 
		Cursor c = getCursor();
		int lastCurrentPosition = c.getPosition();

		if ( c.moveToPosition(position) ) {
			int indexIsRated = c.getColumnIndexOrThrow(COLLECTION_IS_RATED);
			int currentPosition = position;

			boolean comparisonBoolean = ( c.getShort(indexIsRated) != 0);
			boolean isRated = false;
			boolean hasMoved = false;

			while (currentPosition >= 0) {
				hasMoved = c.moveToPosition(currentPosition);
				if ( !hasMoved ) break;

				isRated = (c.getShort(indexIsRated) != 0);

				if ( isRated != comparisonBoolean ) {
					c.moveToPosition(lastCurrentPosition);
					result = currentPosition + 1;

					return result;
				}
				currentPosition--;
			}				

			c.moveToPosition(lastCurrentPosition);

			if ( !hasMoved && currentPosition >= 0 ) 
				result = -1;
			else 
				result = 0;

			return result;
		}

		return -1;
	}

	/**
	 * Returns the first position after sectionPosition whose rated flag differs, which is where
	 * the next section begins. It returns -1 when no such row exists before the end, or when
	 * sectionPosition is out of range. Example: with flags 1,1,0, starting at 0 gives 2 and
	 * starting at 2 gives -1.
	 */
	public int getNextSection(int sectionPosition) {
		Cursor c = getCursor();
		int lastCurrentPosition = c.getPosition();

		if ( c.moveToPosition(sectionPosition) ) {
			int indexIsRated = c.getColumnIndexOrThrow(COLLECTION_IS_RATED);
			int currentPosition = sectionPosition;

			boolean comparisonBoolean = ( c.getShort(indexIsRated) != 0);
			boolean isRated = false;
			int itemCount = getCount();

			while (currentPosition < itemCount && (c.moveToPosition(currentPosition))) {
				isRated = (c.getShort(indexIsRated) != 0);

				if ( isRated != comparisonBoolean ) {
					c.moveToPosition(lastCurrentPosition);

					return currentPosition;
				}

				currentPosition++;
			}

			c.moveToPosition(lastCurrentPosition);

			return -1;
		}

		return -1;
	}

	/**
	 * Only toggles the placeholder that holds the header inside the row. The header text itself is
	 * set by bindView.
	 */
	public void fillSectionHeader(View view, int position,
			boolean displaySectionHeader) {
		View viewPlaceHolder = view.findViewById(R.id.section_header_placeholder); 
		viewPlaceHolder.setVisibility( displaySectionHeader ? View.VISIBLE : View.GONE );
	}

	/**
	 * Reads the flag at position and restores the cursor before touching any views. It then sets
	 * the header text inside the given header view's placeholder. An out-of-range position leaves
	 * the text unchanged.
	 */
	public void updateSectionHeader(View sectionHeader, int position) {
		Cursor c = getCursor();
		int lastCurrentPosition = c.getPosition();

		if ( c.moveToPosition(position) ) {
			int indexIsRated = c.getColumnIndexOrThrow(COLLECTION_IS_RATED);
			boolean isRated = (c.getShort(indexIsRated) != 0);

			c.moveToPosition(lastCurrentPosition);

			// update section header
			TextView sectionHeaderText = (TextView) sectionHeader
			.findViewById(R.id.section_header_placeholder).findViewById(R.id.section_header_text);

			if ( isRated ) { 
				sectionHeaderText.setText(context_.getResources().getString(R.string.collection_selection_section_header_recent_collections));
			} else {
				sectionHeaderText.setText(context_.getResources().getString(R.string.collection_selection_section_header_all_collections));
			}
		}
	}

}
