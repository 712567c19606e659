package com.torlario.apps.android.torlario.ui.widget;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Wraps a sectioned adapter for an ExtendedListView. Rows, view types and data changes come from
 * the wrapped adapter; the wrapped adapter calls prepareSectionHeader for each row it binds.
 */
public class ExtendedListViewBaseAdapter extends BaseAdapter {

    /**
     * A list adapter whose rows are grouped into sections. A section is named by the position of
     * its first row.
     */
    public interface AbstractBaseAdapter extends ListAdapter {

        void setExtendedListViewBaseAdapter(ExtendedListViewBaseAdapter extendedListViewBaseAdapter);

        /** First position of the section holding position, or -1 if none. */
        int getSectionForPosition(int position);

        /** First position of the section after the one starting at sectionPosition, or -1. */
        int getNextSection(int sectionPosition);

        /** Shows the row's own section header when showHeader is true, hides it otherwise. */
        void fillSectionHeader(View row, int position, boolean showHeader);

        /** Writes the section of position into the pinned header. */
        void updateSectionHeader(View sectionHeader, int position);
    }

    private final AbstractBaseAdapter adapter_;

    public ExtendedListViewBaseAdapter(AbstractBaseAdapter adapter) {
        adapter_ = adapter;
        adapter_.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
        adapter_.setExtendedListViewBaseAdapter(this);
    }

    AbstractBaseAdapter getWrappedAdapter() {
        return adapter_;
    }

    /**
     * Shows the row's section header only on the first row of a section.
     */
    public void prepareSectionHeader(View row, int position) {
        adapter_.fillSectionHeader(row, position, adapter_.getSectionForPosition(position) == position);
    }

    @Override
    public int getCount() {
        return adapter_.getCount();
    }

    @Override
    public Object getItem(int position) {
        return adapter_.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return adapter_.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return adapter_.hasStableIds();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return adapter_.getView(position, convertView, parent);
    }

    @Override
    public int getViewTypeCount() {
        return adapter_.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        return adapter_.getItemViewType(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return adapter_.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return adapter_.isEnabled(position);
    }
}
