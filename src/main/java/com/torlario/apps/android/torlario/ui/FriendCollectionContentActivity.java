/*
 * Shows the contents of one collection that belongs to a friend, in portrait, using a fragment
 * declared in the layout. onCreate reads the collection name, item count, id and followed flag,
 * plus the friend's id and name, from the intent. It passes these to the fragment and builds the
 * action bar title and subtitle from them. Search box events, action bar taps, the search key, the
 * back key and account teardown are all forwarded to the fragment.
 */
package com.torlario.apps.android.torlario.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;

import com.torlario.apps.android.torlario.R;
import com.torlario.apps.android.torlario.ui.core.ActionBar;
import com.torlario.apps.android.torlario.ui.core.ActionBar.OnActionBarClickListener;
import com.torlario.apps.android.torlario.ui.core.ActionBar.OnSearchBoxListener;
import com.torlario.apps.android.torlario.ui.phone.FriendCollectionContentFragment;

public class FriendCollectionContentActivity extends BaseActivity {
	public static final String EXTRA_SELECTED_COLLECTION_NAME = "com.torlario.apps.android.torlario.extra.SELECTED_COLLECTION_NAME"; //$NON-NLS-1$
    public static final String EXTRA_SELECTED_COLLECTION_TOTAL_ITEM = "com.torlario.apps.android.torlario.extra.SELECTED_COLLECTION_TOTAL_ITEM"; //$NON-NLS-1$
    public static final String EXTRA_SELECTED_FRIEND_ID = "com.torlario.apps.android.torlario.extra.SELECTED_FRIEND_ID"; //$NON-NLS-1$
    public static final String EXTRA_SELECTED_COLLECTION_ID = "com.torlario.apps.android.torlario.extra.SELECTED_COLLECTION_ID"; //$NON-NLS-1$
    public static final String EXTRA_SELECTED_FRIEND_NAME = "com.torlario.apps.android.torlario.extra.SELECTED_FRIEND_NAME"; //$NON-NLS-1$
    public static final String EXTRA_SELECTED_COLLECTION_FOLLOWED = "com.torlario.apps.android.torlario.extra.SELECTED_COLLECTION_FOLLOWED"; //$NON-NLS-1$

    public static final String EXTRA_SELECTED_FRIEND_PICTURE = "com.torlario.apps.android.torlario.extra.SELECTED_FRIEND_PICTURE"; //$NON-NLS-1$

    private FriendCollectionContentFragment friendCollectionContentFragment_ = null;
    /**
     * Copied from the intent in onCreate; friendId_ is also passed on to the fragment.
     */
    private String friendId_ = null;
	private String profilePicture_ = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_collection_content);

		setupSubActivity();

		friendCollectionContentFragment_ = (FriendCollectionContentFragment) getSupportFragmentManager().findFragmentById(R.id.friend_collection_content);

		Intent intent = getIntent();
		// With no intent there are no extras to show, so the activity ends before any setup.
		if (intent == null) {
            finish();
            return;
        }

        friendId_ = intent.getStringExtra(EXTRA_SELECTED_FRIEND_ID);
        profilePicture_ = intent.getStringExtra(EXTRA_SELECTED_FRIEND_PICTURE);
        // Absent extras arrive as null strings, a count of 0 and followed set to false, so the
        // fragment always gets a value for each argument.
        friendCollectionContentFragment_.setSelectedCollection(intent.getStringExtra(EXTRA_SELECTED_COLLECTION_NAME), intent.getIntExtra(EXTRA_SELECTED_COLLECTION_TOTAL_ITEM, 0), friendId_, intent.getStringExtra(EXTRA_SELECTED_FRIEND_NAME), intent.getStringExtra(EXTRA_SELECTED_COLLECTION_ID), intent.getBooleanExtra(EXTRA_SELECTED_COLLECTION_FOLLOWED, false));

        ActionBar actionBar = getTheActionBar();
        actionBar.hideIcon();
        actionBar.showIconAsUp(true);

        actionBar.setTitle(intent.getStringExtra(EXTRA_SELECTED_COLLECTION_NAME));
        actionBar.showTitle();

        int total = intent.getIntExtra(EXTRA_SELECTED_COLLECTION_TOTAL_ITEM, 0);
        // getQuantityString uses total both to pick the plural form and as its format argument.
        // With total 3 and friend name Ana, the subtitle is the 3-item plural text followed by "
        // by Ana"; a missing name yields " by null".
        actionBar.setSubTitle(getResources().getQuantityString(R.plurals.number_of_items, total, total) + " by " + intent.getStringExtra(EXTRA_SELECTED_FRIEND_NAME));
        actionBar.showSubTitle();

        actionBar.setOnActionBarClickListener(new OnActionBarClickListener() {
			@Override
			public void onActionBarClicked() {
				friendCollectionContentFragment_.onScrollToTop();
			}
		});

		actionBar.setOnSearchBoxListener(new OnSearchBoxListener() {
            @Override
            public void onSearchQueryChanging(String q) {
                // Each keystroke and the committed query both set the same search query on the
                // fragment.
                friendCollectionContentFragment_.setSearchQuery(q);
            }

            @Override
            public void onSearchQueryChanged(String q) {
                friendCollectionContentFragment_.setSearchQuery(q);
            }

            @Override
            public void onSearchBoxVisible() {
            }

            @Override
            public void onSearchBoxHidden() {
                // Hiding the search box sets the fragment's query to null.
                friendCollectionContentFragment_.setSearchQuery(null);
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
	public boolean onSearchRequested() {
		// The search key is handled entirely by the fragment, and its result is returned.
		return friendCollectionContentFragment_.onSearchRequested();
	}

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // The fragment gets the first chance at the back key; the activity's default back handling
        // runs only when the fragment returns false.
        if (friendCollectionContentFragment_ != null && friendCollectionContentFragment_.onBackPressed())
            return;

        super.onBackPressed();
    }

    @Override
    protected void onTorlarioAccountDestroyed() {
        // The fragment is notified first, then the base class runs its own teardown.
        if (friendCollectionContentFragment_!= null)
            friendCollectionContentFragment_.onTorlarioAccountDestroyed();

        super.onTorlarioAccountDestroyed();
    }
}
