package com.torlario.apps.android.torlario.ui.widget;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;

import com.torlario.apps.android.torlario.R;

/**
 * A Fragment whose view holds a FlexGridView with id R.id.grid. Item clicks on that grid are
 * handed to onFlexGridItemClick, and the view @android:id/empty is the grid's empty view, as
 * ListFragment does for lists. Adapters and long-click listeners are left to the subclasses.
 */
public class FlexGridFragment extends Fragment {

    private final AdapterView.OnItemClickListener onItemClickListener_ = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            onFlexGridItemClick((FlexGridView) parent, view, position, id);
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final View grid = view.findViewById(R.id.grid);

        if (grid instanceof FlexGridView) {
            ((FlexGridView) grid).setOnItemClickListener(onItemClickListener_);
            ((FlexGridView) grid).setEmptyView(view.findViewById(android.R.id.empty));
        }
    }

    /**
     * Called when an item of the grid is clicked. Does nothing by default.
     */
    public void onFlexGridItemClick(FlexGridView grid, View view, int position, long id) {
    }
}
