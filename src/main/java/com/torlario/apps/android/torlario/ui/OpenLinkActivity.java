/*
 * Shows a single item's link and offers to open it in another app or to share it. Intent extras
 * give a friend id, an item reference and a collection id, which configure the fragment from the
 * layout. The Open button is always added, and Share only when no friend id is given. Opening
 * turns the fragment's URL into a browsable intent with no explicit target.
 */
package com.torlario.apps.android.torlario.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

import com.torlario.apps.android.torlario.R;
import com.torlario.apps.android.torlario.ui.core.ActionBar;
import com.torlario.apps.android.torlario.ui.phone.OpenLinkFragment;

import java.net.URISyntaxException;

public class OpenLinkActivity extends BaseActivity {

	/**
	 * Read in onCreate; a missing extra arrives as null.
	 */
	public static final String EXTRA_FRIEND_ID						= "com.torlario.apps.android.torlario.extra.FRIEND_ID";
	public static final String EXTRA_ITEM_COLLECTION_ID				= "com.torlario.apps.android.torlario.extra.ITEM_COLLECTION_ID";
	public static final String EXTRA_ITEM_REF						= "com.torlario.apps.android.torlario.extra.ITEM_REF";

	/**
	 * Ids handed to the action bar for the Open and Share buttons.
	 */
	private static final int ACTION_BUTTON_OPEN						= 2024;
	private static final int ACTION_BUTTON_SHARE					= 2025;
	
	// Variables
	private OpenLinkFragment openLinkFragment_ 						= null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_openlink);

		setupSubActivity();

		// Retrieve the fragment
		openLinkFragment_ = (OpenLinkFragment)getSupportFragmentManager().findFragmentById(R.id.openlink_fragment);

		// Retrieve params
		Intent intent = getIntent();
		if (intent == null) {
			finish();
		}
		else {
			// Extract params
			String friendId = intent.getStringExtra(EXTRA_FRIEND_ID);
			
			// Setup
			openLinkFragment_.setFriendId(friendId);
			// Item reference and collection id are passed together, so either may be null if its
			// extra is missing.
			openLinkFragment_.setItemRef(intent.getStringExtra(EXTRA_ITEM_REF), intent.getStringExtra(EXTRA_ITEM_COLLECTION_ID));

			// Setup the global action bar and its buttons
			ActionBar actionBar = getTheActionBar();
			actionBar.hideIcon();
			actionBar.showIconAsUp(true);
			actionBar.addAction(new ActionBar.ActionButton() {
				@Override
				public void onActionClicked() {
					onOpenClicked();
				}
				@Override public int getType() { return TYPE_BUTTON; }
				@Override public int getDrawable() { return R.drawable.open_phone_button_selector; }
				@Override public CharSequence getText() { return null; }
				@Override public int getId() { return ACTION_BUTTON_OPEN; }
			});
			// Share is not displayed if we have a friendId
			if (friendId == null) {
				actionBar.addAction(new ActionBar.ActionButton() {
					@Override
					public void onActionClicked() {
						onShareClicked();
					}
					@Override public int getType() { return TYPE_BUTTON; }
					@Override public int getDrawable() { return R.drawable.share_phone_button_selector; }
					@Override public CharSequence getText() { return null; }
					@Override public int getId() { return ACTION_BUTTON_SHARE; }
				});

			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	protected void onOpenClicked() {
		if (openLinkFragment_ != null) {
			String url = openLinkFragment_.getItemUrl();
			try { 
				// A malformed URL throws URISyntaxException and nothing is opened.
				Intent intent = Intent.parseUri(url, 0);
				// The browsable category, plus the cleared component and selector, make the intent
				// resolve only among apps that accept browsable links, not to a target named
				// inside the URI.
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.setComponent(null);
				intent.setSelector(null);
				// Launches in a new task, apart from this activity's own.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					// If no app can handle the link, or the launch is refused, the click has no
					// effect.
					startActivity(intent);
				}
				catch (ActivityNotFoundException ex) { }
				catch (SecurityException se) { }
			}
			catch (URISyntaxException ex) {	}
		}
	}

	protected void onShareClicked() {
		// Sharing is attempted only while online and once the fragment exists.
		if ((isOnline()) && (openLinkFragment_ != null)) {
			openLinkFragment_.onShareButtonClicked();
		}
	}

}
