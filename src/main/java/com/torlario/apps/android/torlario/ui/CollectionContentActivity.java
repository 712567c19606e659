/*
 * Portrait, title-less screen showing one collection's content in a grid fragment, with the
 * collection id, last update date and shared flag taken from the launching intent. The action bar
 * is wired to that fragment: tapping the bar scrolls to top, typed or committed search text sets
 * its query, and hiding the search box clears it. Back presses, account loss and connectivity
 * changes go to the fragment before the base activity handles them.
 */
package com.torlario.apps.android.torlario.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;

import com.torlario.apps.android.torlario.R;
import com.torlario.apps.android.torlario.ui.core.ActionBar;
import com.torlario.apps.android.torlario.ui.phone.CollectionContentGridFragment;

public class CollectionContentActivity extends BaseActivity {
	public static final String EXTRA_SELECTED_COLLECTION_ID = "com.torlario.apps.android.torlario.extra.SELECTED_COLLECTION_ID";
	public static final String EXTRA_SELECTED_COLLECTION_LAST_UPDATE_DATE = "com.torlario.apps.android.torlario.extra.SELECTED_COLLECTION_LAST_UPDATE_DATE";
	public static final String EXTRA_SELECTED_COLLECTION_IS_SHARED = "com.torlario.apps.android.torlario.extra.SELECTED_COLLECTION_IS_SHARED";

	private CollectionContentGridFragment collectionContentGridFragment_ = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before any content is set, so both window settings come
		// before the base setup and setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_collection_content);
		setupSubActivity();
		// Set the fragment scrollview handler and the search listener
		collectionContentGridFragment_ = (CollectionContentGridFragment)this.getSupportFragmentManager().findFragmentById(R.id.collection_content_grid);

		Intent intent = this.getIntent();
		// Without an intent there is no collection to show, so the activity closes. Missing extras
		// instead pass null strings and a false shared flag to the fragment.
		if(intent == null) {
			finish();
			return;
		}

		collectionContentGridFragment_.setSelectedCollection(
					intent.getStringExtra(EXTRA_SELECTED_COLLECTION_ID), 
					intent.getStringExtra(EXTRA_SELECTED_COLLECTION_LAST_UPDATE_DATE),
					intent.getBooleanExtra(EXTRA_SELECTED_COLLECTION_IS_SHARED, false));

		ActionBar bar = this.getTheActionBar();
		bar.hideIcon();
		bar.showIconAsUp(true);
		bar.setOnActionBarClickListener(new ActionBar.OnActionBarClickListener() {
			@Override
			public void onActionBarClicked() {
				collectionContentGridFragment_.onScrollToTop();
			}
		});
		
		bar.setOnSearchBoxListener(new ActionBar.OnSearchBoxListener() {
			@Override
			public void onSearchQueryChanging(String text) {
				collectionContentGridFragment_.setSearchQuery(text);
			}
			@Override
			public void onSearchQueryChanged(String text) {
				collectionContentGridFragment_.setSearchQuery(text);
			}
			@Override
			public void onSearchBoxVisible() {
			}
			@Override
			public void onSearchBoxHidden() {
				collectionContentGridFragment_.setSearchQuery(null);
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
		return collectionContentGridFragment_.onSearchRequested();
	}

	@Override
    public void onPause() {
		super.onPause();
    }

	@Override
	public void onBackPressed() {
		// Delegate back key processing to the fragments
		if(collectionContentGridFragment_ != null && collectionContentGridFragment_.onBackPressed()) {
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onTorlarioAccountDestroyed() {
		// The fragment is told before the base reset, which may finish this activity.
		if(collectionContentGridFragment_ != null) {
			collectionContentGridFragment_.onTorlarioAccountDestroyed();
		}
		super.onTorlarioAccountDestroyed();
	}

	@Override
	protected boolean onConnectivityChange(boolean connected) {
		// The fragment sees the change only while it is resumed, attached and not being removed.
		// Otherwise false is returned, so the base class shows its throttled toast on a loss.
		return (collectionContentGridFragment_ != null && (collectionContentGridFragment_.isResumed() && !collectionContentGridFragment_.isDetached() && !collectionContentGridFragment_.isRemoving())) ?
						collectionContentGridFragment_.onConnectivityChange(connected) : false;
	}
}
