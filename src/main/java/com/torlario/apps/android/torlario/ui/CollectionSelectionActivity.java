/*
 * Shows a portrait screen where the user picks a collection to add an item to, and leaves all list
 * work to the fragment declared in the layout. onCreate reads a CollectionSelectionParameter from
 * the launching intent and hands it to that fragment. It then wires action bar taps and search box
 * events to the same fragment. Account teardown and connectivity changes are forwarded to it as
 * well. CollectionSelectionParameter carries the item's identifiers and list position through the
 * intent as a Parcelable, with a slot for the chosen collection id.
 */
package com.torlario.apps.android.torlario.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Window;

import com.torlario.apps.android.torlario.R;
import com.torlario.apps.android.torlario.ui.core.ActionBar;
import com.torlario.apps.android.torlario.ui.core.ActionBar.OnActionBarClickListener;
import com.torlario.apps.android.torlario.ui.core.ActionBar.OnSearchBoxListener;
import com.torlario.apps.android.torlario.ui.phone.CollectionSelectionListFragment;

public class CollectionSelectionActivity extends BaseActivity {
    /**
     * Intent extra key under which the caller stores a CollectionSelectionParameter; onCreate
     * reads it back with getParcelableExtra.
     */
    public static final String EXTRA_COLLECTION_SELECTION_PARAMETER = "com.torlario.apps.android.torlario.extra.COLLECTION_SELECTION_PARAMETER"; //$NON-NLS-1$

    /**
     * Looked up from the layout in onCreate; every listener below forwards to it.
     */
    private CollectionSelectionListFragment collectionSelectionListFragment_ = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so these calls come before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_collection_selection);

        setupSubActivity();

        // The fragment is declared in the layout, so it exists once setContentView has run and is
        // fetched by id rather than created here.
        collectionSelectionListFragment_ = (CollectionSelectionListFragment)getSupportFragmentManager().findFragmentById(R.id.collection_selection_list);

        Intent intent = getIntent();
        // Without an intent there is no parameter to show, so the activity closes and skips all
        // action bar setup.
        if (intent == null) {
            finish();
            return;
        }

        // This is null when the extra is absent, and it is handed to the fragment as-is.
        CollectionSelectionParameter parameter = intent.getParcelableExtra(EXTRA_COLLECTION_SELECTION_PARAMETER);
        collectionSelectionListFragment_.init(parameter);

        ActionBar actionBar = getTheActionBar();
        actionBar.setTitle("Add to Collection");
        actionBar.showIconAsUp(true);
        actionBar.showTitle();
        actionBar.hideIcon();

        actionBar.setOnActionBarClickListener(new OnActionBarClickListener() {

            @Override
            public void onActionBarClicked() {
                // Tapping the action bar scrolls the list back to its top.
                collectionSelectionListFragment_.onScrollToTop();
            }
        });

        actionBar.setOnSearchBoxListener(new OnSearchBoxListener() {

            @Override
            public void onSearchQueryChanging(String q) {
                // The in-progress query and the committed query both go to the fragment, each
                // through its own method.
                if (collectionSelectionListFragment_ != null)
                    collectionSelectionListFragment_.searchQueryChanging(q);
            }

            @Override
            public void onSearchQueryChanged(String q) {
                if (collectionSelectionListFragment_ != null)
                    collectionSelectionListFragment_.searchQueryChanged(q);
            }

            @Override
            public void onSearchBoxVisible() {
            }

            @Override
            public void onSearchBoxHidden() {
                // Closing the search box sends a null query through the committed-query path.
                if (collectionSelectionListFragment_ != null)
                    collectionSelectionListFragment_.searchQueryChanged(null);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onTorlarioAccountDestroyed() {
        // The fragment is told before the base class handles the account teardown.
        if (collectionSelectionListFragment_ != null)
            collectionSelectionListFragment_.onTorlarioAccountDestroyed();

        super.onTorlarioAccountDestroyed();
    }

    @Override
    protected boolean onConnectivityChange(boolean isOnline) {
        // If the fragment is not resumed, is detached, or is being removed, the change is not
        // handled and false is returned; otherwise the fragment's own answer is returned.
        if (!collectionSelectionListFragment_.isResumed() || collectionSelectionListFragment_.isDetached() || collectionSelectionListFragment_.isRemoving())
            return false;

        return collectionSelectionListFragment_.onConnectivityChange(isOnline);
    }

    /**
     * Parcelable bundle describing the item being filed: the collection it is in now, its
     * connection id, ref, id and list position. selectedCollectionId_ starts as null and is filled
     * in through setSelectedCollectionId.
     */
    public static class CollectionSelectionParameter implements Parcelable {
        private String currentCollectionId_;
        private String itemConnectionId_;
        private String itemRef_;
        private String itemId_;
        private int itemPosition_;

        // the new collectionId
        private String selectedCollectionId_ = null;

        /**
         * Rebuilds an instance from a parcel written by writeToParcel; CREATOR uses it.
         */
        public CollectionSelectionParameter(Parcel in) {
            readFromParcel(in);
        }

        public CollectionSelectionParameter(String currentCollectionId, String itemConnectionId, String itemRef, String itemId, int itemPosition) {
            currentCollectionId_ = currentCollectionId;
            itemConnectionId_ = itemConnectionId;
            itemRef_ = itemRef;
            itemId_ = itemId;
            itemPosition_ = itemPosition;
        }

        public String getCurrentCollectionId() {
            return currentCollectionId_;
        }

        public String getItemConnectionId() {
            return itemConnectionId_;
        }

        public String getItemRef() {
            return itemRef_;
        }

        public String getItemId() {
            return itemId_;
        }

        public int getItemPosition() {
            return itemPosition_;
        }

        public void setSelectedCollectionId(String selectedCollectionId) {
            selectedCollectionId_ = selectedCollectionId;
        }

        public String getSelectedCollectionId() {
            return selectedCollectionId_;
        }

        @Override
        public int describeContents() {
            // No file descriptors are carried, so no content flags are reported.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // Fields are written in a fixed order that readFromParcel reads back exactly.
            // Reordering or adding a field here without the same change there shifts every later
            // value.
            out.writeString(currentCollectionId_);
            out.writeString(itemConnectionId_);
            out.writeString(itemRef_);
            out.writeString(itemId_);
            out.writeInt(itemPosition_);
            // The selected id is written as well, so it survives the trip through an intent;
            // writeString and readString round-trip a null value.
            out.writeString(selectedCollectionId_);
        }

        public void readFromParcel(Parcel in) {
            currentCollectionId_ = in.readString();
            itemConnectionId_ = in.readString();
            itemRef_ = in.readString();
            itemId_ = in.readString();
            itemPosition_ = in.readInt();
            selectedCollectionId_ = in.readString();
        }

        /**
         * Android finds this static CREATOR field by name to rebuild instances from a parcel.
         */
        public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
            public CollectionSelectionParameter createFromParcel(Parcel in) {
                return new CollectionSelectionParameter(in);
            }

            public CollectionSelectionParameter[] newArray(int size) {
                return new CollectionSelectionParameter[size];
            }
        };
    }
}
