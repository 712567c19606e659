/*
 * Presents several cursors as one cursor whose rows are the rows of each child in turn. onMove
 * maps a global position to the child that holds it and moves that child to the local offset; the
 * column getters then read from that child through cursor_. Each child carries the same pair of
 * inner observers, which forward its change notifications to the one outer observer a client
 * registered. close, deactivate and requery are passed on to every child, while reset closes the
 * children and empties the list so new cursors can be appended.
 */
package com.torlario.apps.android.torlario.utils;

import android.database.AbstractCursor;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Handler;

import java.util.ArrayList;

public class MergeCursor extends AbstractCursor {

	/**
	 * The child holding the current row; null before any child exists, after reset, and when a
	 * move lands past the last row, in which case the getters return defaults.
	 */
	private Cursor cursor_ = null;
	private ArrayList<Cursor> cursors_ = new ArrayList<Cursor>();
	
	private DataSetObserver observerDataSet_ = null;
	private ContentObserver observerContent_ = null;
	
	private DataSetObserver dataSetObserver_ = new DataSetObserver() {
		@Override
		public void onChanged() {
			// Resetting the position means a later moveToPosition with the same index still calls
			// onMove instead of returning early, since the child's rows may have changed.
			mPos = -1;
			if (observerDataSet_ != null)
				observerDataSet_.onChanged();
		}
		@Override
		public void onInvalidated() {
			mPos = -1;
			if (observerDataSet_ != null)
				observerDataSet_.onInvalidated();
		}
	};
	/**
	 * new Handler() binds to the constructing thread's Looper, so a MergeCursor has to be created
	 * on a thread that has one.
	 */
	private ContentObserver contentObserver_ = new ContentObserver(new Handler()) {
		@Override
		public boolean deliverSelfNotifications() {
			// With no outer observer, self notifications are accepted by default.
			return observerContent_ != null ? observerContent_.deliverSelfNotifications() : true;
		}
		@Override
		public void onChange(boolean selfChange) {
			if (observerContent_ != null)
				observerContent_.onChange(true);
		}
	};
	
	public MergeCursor(Cursor cursor) {
		if (cursor != null) {
			cursors_.add(cursor);
			cursor_ = cursors_.get(0);
			
			cursor.registerDataSetObserver(dataSetObserver_);
			cursor.registerContentObserver(contentObserver_);
		}
	}
	
	/**
	 * Null entries are dropped, and the first non-null cursor becomes current.
	 */
	public MergeCursor(Cursor[] cursors) {
		if (cursors != null && cursors.length > 0) {
			
			for (Cursor cursor : cursors) {
				if (cursor != null) {
					cursors_.add(cursor);
					cursor.registerDataSetObserver(dataSetObserver_);
					cursor.registerContentObserver(contentObserver_);
				}
			}
			
			if (!cursors_.isEmpty())
				cursor_ = cursors_.get(0);
		}
	}

	public void appendCursor(Cursor cursor) {
		if (cursor != null) {
			cursors_.add(cursor);
			if (cursor_ == null)
				cursor_ = cursors_.get(0);
			
			Logger.notify("MergeCursor", "appendCursor. TotalCount=" + getCount());
			
			cursor.registerDataSetObserver(dataSetObserver_);
			cursor.registerContentObserver(contentObserver_);

			// The outer observer is told directly so it re-reads the larger count; the child's own
			// observer fires only on later changes to that child.
			if (observerDataSet_ != null) {
				observerDataSet_.onChanged();
			}
		}
	}
	
	/**
	 * Children are closed as well as unregistered, so a cursor handed in cannot be used after
	 * reset.
	 */
	public void reset() {
		for (int i = 0, length = cursors_.size(); i < length; i++) {
			Cursor cursor = cursors_.get(i);
			if (cursor != null) {
				cursor.unregisterDataSetObserver(dataSetObserver_);
				cursor.unregisterContentObserver(contentObserver_);
				cursor.close();
			}
		}
		cursor_ = null;
		cursors_.clear();
	}

	/**
	 * The total is recomputed from every child on each call, so it follows children whose counts
	 * change.
	 */
	public int getCount() {
		int count = 0;
		
		if (cursors_ == null)
			return 0;
		
		for (int i = 0, length = cursors_.size(); i < length; i++) {
			count += cursors_.get(i).getCount();
		}
		
		return count;
	}
	
	@Override
	public boolean onMove(int oldPosition, int newPosition) {
		
		if (cursors_ != null) {
			// For example, with children of 3 and 5 rows, position 4 fails 4 < 3, raises the start
			// to 3, then passes 4 < 8 and moves the second child to row 1.
			cursor_ = null;
			
			int cursorStartPos = 0;
			for (int i = 0, length = cursors_.size(); i < length; i++) {
				if (newPosition < cursors_.get(i).getCount() + cursorStartPos) {
					cursor_ = cursors_.get(i);
					break;
				}
				cursorStartPos += cursors_.get(i).getCount();
			}
	
			// A position past the last row leaves cursor_ null and the move fails.
			return cursor_ != null ? cursor_.moveToPosition(newPosition - cursorStartPos) : false;
		}
		return false;
	}
	
	/**
	 * Column indices go to whichever child holds the current row, so the children need matching
	 * column layouts for an index to mean the same column throughout.
	 */
	public String getString(int column) {
		return cursor_ == null ? null : cursor_.getString(column);
	}

	public short getShort(int column) {
		return cursor_ == null ? (short)0 : cursor_.getShort(column);
	}

	public int getInt(int column) {
		return cursor_ == null ? 0 : cursor_.getInt(column);
	}

	public long getLong(int column) {
		return cursor_ == null ? (long)0 : cursor_.getLong(column);
	}

	public float getFloat(int column) {
		return cursor_ == null ? (float)0.0 : cursor_.getFloat(column);
	}

	public double getDouble(int column) {
		return cursor_ == null ? 0.0 : cursor_.getDouble(column);
	}

	public boolean isNull(int column) {
		return cursor_ == null ? true : cursor_.isNull(column);
	}

	public byte[] getBlob(int column) {
		return cursor_ == null ? null : cursor_.getBlob(column);
	}

	public String[] getColumnNames() {
		return cursor_ == null ? new String[0] : cursor_.getColumnNames();
	}
	
	public void deactivate() {
		if (cursors_ != null) {
			for (int i = 0, length = cursors_.size(); i < length; i++) {
				cursors_.get(i).deactivate();
			}
			super.deactivate();
		}
	}

	public void close() {
		if (cursors_ != null) {
			for (int i = 0, length = cursors_.size(); i < length; i++) {
				cursors_.get(i).close();
			}
			super.close();
		}
	}

	/**
	 * Only one outer observer is held: registering replaces the previous one, and unregistering
	 * clears it whatever observer is passed.
	 */
	public void registerContentObserver(ContentObserver observer) {
		observerContent_ = observer;
	}

	public void unregisterContentObserver(ContentObserver observer) {
		observerContent_ = null;
	}

	public void registerDataSetObserver(DataSetObserver observer) {
		observerDataSet_ = observer;
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		observerDataSet_ = null;
	}

	/**
	 * Stops at the first child whose requery fails, so the children after it are not requeried.
	 */
	public boolean requery() {
        if (cursors_ != null) {
			for (int i = 0, length = cursors_.size(); i < length; i++) {
                if (!cursors_.get(i).requery()) {
                    return false;
                }
			}
            return true;
        }
		return false;
	}
}
