/*
 * Shows a single saved item's web page and its actions on top of a web-view fragment. requery
 * looks the item up by reference, choosing the provider URI and selection column from two inputs:
 * whether a friend id is set and whether a collection id is known. onQueryComplete then reads the
 * matching column set into the item fields, loads the page and refreshes the collection button. A
 * readability toggle kept in shared preferences decides whether the raw URL or a reading-view
 * address is loaded. The collection button opens a collection picker, and the share button opens a
 * sharing dialog whose handler is rebound on each resume.
 */
package com.torlario.apps.android.torlario.ui.phone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.torlario.apps.android.torlario.TorlarioApplication;
import com.torlario.apps.android.torlario.R;
import com.torlario.apps.android.torlario.provider.ProviderContract;
import com.torlario.apps.android.torlario.ui.BaseActivity;
import com.torlario.apps.android.torlario.ui.CollectionSelectionActivity;
import com.torlario.apps.android.torlario.ui.core.ActionBar;
import com.torlario.apps.android.torlario.utils.DetachableAsyncQueryHandler;

public class OpenLinkFragment extends WebViewFragment implements DetachableAsyncQueryHandler.AsyncQueryListener, ChoiceDialogSharing.ActionSharingHandler {
	private static final String DIALOG_FRAGMENT_SHARING_TAG = "DIALOG_SHARING";
	
	private static final String PREF_READABILITY = "readability_enabled";
	
	/**
	 * A non-null value means the item belongs to that friend; it switches requery to the friend
	 * URIs and disables collection actions.
	 */
	private String friendId_ = null;
	
	private String itemRef_ = null;
	
	/**
	 * setItemRef only ever sets this to true; nothing shown resets it.
	 */
	private boolean isItemFromCollection_ = false;
	
	/**
	 * Only the own-items branch of onQueryComplete assigns this; the other branches leave its
	 * previous value in place.
	 */
	private String itemConnectionId_ = null;
	
	private String itemId_ = null;
	private String itemUrl_ = null;
	
	private String itemCollectionId_ = null;
	private String itemCollectionName_ = null;
	
	private String itemPermalink_ = null;
	private boolean itemIsShared_ = false;
	
	private String itemTitle_ = null;
	private String itemServiceSlug_ = null;
	
	private CheckBox buttonCollection_ = null;
	
	private DetachableAsyncQueryHandler asyncQueryHandler_;
	
	/**
	 * The collection button is hidden only if the view already exists when this is called.
	 */
	public void setFriendId(String friendId) {
		friendId_ = friendId;
		
		if(friendId_ != null && buttonCollection_ != null) {
			buttonCollection_.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Must be called after onCreate, because requery uses the handler created there. A null
	 * collection id leaves the earlier collection state unchanged.
	 */
	public void setItemRef(String itemRef, String itemCollectionId) {
		itemRef_ = itemRef;
		if(itemCollectionId != null) {
			isItemFromCollection_ = true;
			itemCollectionId_ = itemCollectionId;
		}
		requery();
	}
	
	public String getItemUrl() {
		return itemUrl_;
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final Activity activity = getActivity();
		
		asyncQueryHandler_ = new DetachableAsyncQueryHandler(activity.getContentResolver(), this);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = super.onCreateView(inflater, container, savedInstanceState);
		
		// Inflating with a root attaches the button to the more-actions container and returns that
		// container, so the button is fetched by id.
		ToggleButton buttonReadability = (ToggleButton)inflater.inflate(R.layout.button_readability, getMoreActionsContainer()).findViewById(R.id.webview_readability);
		buttonReadability.setChecked(isReadabilityEnabled());
		buttonReadability.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The preference is saved before reloading, so later loadUrl() calls, such as the
				// one in onResume, use the same mode.
				setReadabilityEnabled(isChecked);
				
				if(!isChecked) {
					loadUrl(itemUrl_);
				} else {
					loadUrl("http://www.readability.com/read?url=" + itemUrl_);
				}
			}
		});
		
		buttonCollection_ = (CheckBox)inflater.inflate(R.layout.button_add_to_collection, getMoreActionsContainer()).findViewById(R.id.collection_button);
		buttonCollection_.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The checkbox state follows the data, not the tap. It stays checked only while
				// there is a non-empty collection name and no friend, and any tap the other way is
				// reverted. For example, an own item in a collection named "Trips" snaps back to
				// checked when tapped.
				if(itemCollectionName_ != null && itemCollectionName_.length() != 0 && friendId_ == null) {
					if(!isChecked) {
						buttonView.setChecked(true);
					}
				} else {
					if(isChecked) {
						buttonView.setChecked(false);
					}
				}
			}
		});
		
		buttonCollection_.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onCollectionButtonClicked();
			}
		});
		
		return view;
	}
	
	public void onResume() {
		super.onResume();
		
		requery();
		
		// Reloads from the fields left by the last query, so the page can show before the new
		// query returns; that result then loads the page again.
		loadUrl();
		
		// Rebinds dialog event handlers
		Fragment f = getFragmentManager().findFragmentByTag(DIALOG_FRAGMENT_SHARING_TAG);
		// A sharing dialog restored by the fragment manager has no handler, so it is reattached to
		// this fragment here.
		if(f != null && f instanceof ChoiceDialogSharing) {
			((ChoiceDialogSharing)f).setActionHandler(this);
		}
	}
	
	public void onPause() {
		super.onPause();
		
		cancelIO();
	}
	
	public void cancelIO() {
		cancelNetworkRequest();
		cancelContentProviderRequest();
	}
	
	private void cancelNetworkRequest() {}
	
	private void cancelContentProviderRequest() {
		// Every query in requery uses token 0, so this cancels whichever lookup is pending.
		asyncQueryHandler_.cancelOperation(0);
	}
	
	protected boolean onUrlChanged(String url) {
		updateTitle(url);
		
		return super.onUrlChanged(url);
	}
	
	public void onCollectionButtonClicked() {
		if (getActivity() == null) {
			return;
		}
		
		BaseActivity baseActivity = (BaseActivity)getActivity();
		// The picker is not opened when offline, when the item was opened from a collection, or
		// when it belongs to a friend.
		if(!baseActivity.isOnline() || isItemFromCollection_ || friendId_ != null) {
			return;
		}
		
		Intent intent = new Intent(getActivity(), CollectionSelectionActivity.class);
		
		CollectionSelectionActivity.CollectionSelectionParameter parameters = new CollectionSelectionActivity.CollectionSelectionParameter(
			itemCollectionId_,
			itemConnectionId_,
			itemRef_,
			itemId_,
			0
		);
		
		intent.putExtra("com.torlario.apps.android.torlario.extra.COLLECTION_SELECTION_PARAMETER", parameters);
		
		startActivity(intent);
	}
	
	public void onShareButtonClicked() {
		ChoiceDialogSharing dialog = new ChoiceDialogSharing();
		dialog.setShareUrl(itemPermalink_);
		dialog.setActionHandler(this);
		dialog.show(getFragmentManager(), DIALOG_FRAGMENT_SHARING_TAG);
	}
	
	private void requery() {
		// The item reference is bound as an argument rather than concatenated into the selection
		String[] selectionArgs = new String[] { String.valueOf(itemRef_) };
		
		// Four lookups: own item (all items or a given collection), and friend item (a friend
		// collection or the friend's public content). Each uses its own reference column.
		if(friendId_ == null) {
			if(!isItemFromCollection_) {
				asyncQueryHandler_.startQuery(
					0,
					Integer.valueOf(0),
					ProviderContract.AllItems.CONTENT_URI,
					null,
					"content_ref = ?",
					selectionArgs,
					null
				);
			} else {
				asyncQueryHandler_.startQuery(
					0,
					Integer.valueOf(0),
					ProviderContract.Collection.buildCollectionUri(itemCollectionId_),
					null,
					"collection_content_ref = ?",
					selectionArgs,
					null
				);
			}
		} else {
			// The friend branch checks itemCollectionId_ itself, which an earlier query result may
			// also have set, not isItemFromCollection_.
			if(itemCollectionId_ != null) {
				asyncQueryHandler_.startQuery(
					0,
					Integer.valueOf(0),
					ProviderContract.FriendCollection.buildCollectionUri(friendId_, itemCollectionId_),
					null,
					"friend_collection_content_ref = ?",
					selectionArgs,
					null
				);
			} else {
				asyncQueryHandler_.startQuery(
					0,
					Integer.valueOf(0),
					ProviderContract.Friend.buildFriendPublicContentUri(friendId_),
					null,
					"friend_public_content_id = ?",
					selectionArgs,
					null
				);
			}
		}
	}
	
	public void onQueryComplete(int token, Object cookie, Cursor cursor) {
		// A null cursor, or a result arriving after pause or detach, is discarded without touching
		// the fields.
		if (getActivity() == null || !isResumed() || cursor == null) {
			if(cursor != null) {
				cursor.close();
			}
			return;
		}
		
		// Only the first row is read. An empty result keeps the previous fields and skips the
		// reload.
		if(cursor.moveToFirst()) {
			if(friendId_ == null) {
				if(!isItemFromCollection_) {
					final int CONTENT_CONNECTION_ID_COLUMN_INDEX = cursor.getColumnIndexOrThrow("content_connection_id");
					final int CONTENT_ID_COLUMN_INDEX = cursor.getColumnIndexOrThrow("content_id");
					final int CONTENT_URL_COLUMN_INDEX = cursor.getColumnIndexOrThrow("content_url");
					
					final int COLLECTION_ID_COLUMN_INDEX = cursor.getColumnIndexOrThrow("collection_id");
					final int COLLECTION_NAME_COLUMN_INDEX = cursor.getColumnIndexOrThrow("collection_name");
					
					final int CONTENT_PERMALINK_COLUMN_INDEX = cursor.getColumnIndexOrThrow("content_permalink");
					final int CONTENT_SHARED_COLUMN_INDEX = cursor.getColumnIndexOrThrow("content_shared");
					
					final int CONTENT_NAME_COLUMN_INDEX = cursor.getColumnIndexOrThrow("content_name");
					final int SERVICE_SLUG_COLUMN_INDEX = cursor.getColumnIndexOrThrow("service_id");
					
					itemConnectionId_ = cursor.getString(CONTENT_CONNECTION_ID_COLUMN_INDEX);
					itemId_ = cursor.getString(CONTENT_ID_COLUMN_INDEX);
					itemUrl_ = cursor.getString(CONTENT_URL_COLUMN_INDEX);
					itemCollectionId_ = cursor.getString(COLLECTION_ID_COLUMN_INDEX);
					itemCollectionName_ = cursor.getString(COLLECTION_NAME_COLUMN_INDEX);
					itemPermalink_ = cursor.getString(CONTENT_PERMALINK_COLUMN_INDEX);
					// The shared flag is stored as a number, and any nonzero value counts as
					// shared.
					itemIsShared_ = cursor.getShort(CONTENT_SHARED_COLUMN_INDEX) != 0;
					itemTitle_ = cursor.getString(CONTENT_NAME_COLUMN_INDEX);
					itemServiceSlug_ = cursor.getString(SERVICE_SLUG_COLUMN_INDEX);
				} else {
					final int CONTENT_ID_COLUMN_INDEX = cursor.getColumnIndexOrThrow("collection_content_id");
					final int CONTENT_URL_COLUMN_INDEX = cursor.getColumnIndexOrThrow("collection_content_url");
					
					final int COLLECTION_ID_COLUMN_INDEX = cursor.getColumnIndexOrThrow("collection_id");
					final int COLLECTION_NAME_COLUMN_INDEX = cursor.getColumnIndexOrThrow("collection_name");
					
					final int CONTENT_PERMALINK_COLUMN_INDEX = cursor.getColumnIndexOrThrow("collection_content_permalink");
					final int CONTENT_SHARED_COLUMN_INDEX = cursor.getColumnIndexOrThrow("collection_content_shared");
					
					final int CONTENT_NAME_COLUMN_INDEX = cursor.getColumnIndexOrThrow("collection_content_name");
					final int SERVICE_SLUG_COLUMN_INDEX = cursor.getColumnIndexOrThrow("service_id");
					
					itemId_ = cursor.getString(CONTENT_ID_COLUMN_INDEX);
					itemUrl_ = cursor.getString(CONTENT_URL_COLUMN_INDEX);
					itemCollectionId_ = cursor.getString(COLLECTION_ID_COLUMN_INDEX);
					itemCollectionName_ = cursor.getString(COLLECTION_NAME_COLUMN_INDEX);
					itemPermalink_ = cursor.getString(CONTENT_PERMALINK_COLUMN_INDEX);
					itemIsShared_ = cursor.getShort(CONTENT_SHARED_COLUMN_INDEX) != 0;
					itemTitle_ = cursor.getString(CONTENT_NAME_COLUMN_INDEX);
					itemServiceSlug_ = cursor.getString(SERVICE_SLUG_COLUMN_INDEX);
				}
			} else {
				if(itemCollectionId_ != null) {
					final int CONTENT_ID_COLUMN_INDEX = cursor.getColumnIndexOrThrow("friend_collection_content_id");
					final int CONTENT_URL_COLUMN_INDEX = cursor.getColumnIndexOrThrow("friend_collection_content_url");
					
					final int COLLECTION_ID_COLUMN_INDEX = cursor.getColumnIndexOrThrow("friend_collection_id");
					final int COLLECTION_NAME_COLUMN_INDEX = cursor.getColumnIndexOrThrow("friend_collection_name");
					
					final int CONTENT_NAME_COLUMN_INDEX = cursor.getColumnIndexOrThrow("friend_collection_content_name");
					
					itemId_ = cursor.getString(CONTENT_ID_COLUMN_INDEX);
					itemUrl_ = cursor.getString(CONTENT_URL_COLUMN_INDEX);
					itemCollectionId_ = cursor.getString(COLLECTION_ID_COLUMN_INDEX);
					itemCollectionName_ = cursor.getString(COLLECTION_NAME_COLUMN_INDEX);
					// Friend rows carry no permalink, shared flag or service, so these are cleared
					// to avoid keeping values from a previous item.
					itemPermalink_ = null;
					itemIsShared_ = false;
					itemTitle_ = cursor.getString(CONTENT_NAME_COLUMN_INDEX);
					itemServiceSlug_ = null;
				} else {
					final int CONTENT_ID_COLUMN_INDEX = cursor.getColumnIndexOrThrow("friend_public_content_id");
					final int CONTENT_URL_COLUMN_INDEX = cursor.getColumnIndexOrThrow("friend_public_content_url");
					
					final int CONTENT_NAME_COLUMN_INDEX = cursor.getColumnIndexOrThrow("friend_public_content_name");
					
					itemId_ = cursor.getString(CONTENT_ID_COLUMN_INDEX);
					itemUrl_ = cursor.getString(CONTENT_URL_COLUMN_INDEX);
					itemCollectionId_ = null;
					itemCollectionName_ = null;
					itemPermalink_ = null;
					itemIsShared_ = false;
					itemTitle_ = cursor.getString(CONTENT_NAME_COLUMN_INDEX);
					itemServiceSlug_ = null;
				}
			}
			
			loadUrl();
			
			// This touches buttonCollection_, so it relies on the view having been created by the
			// time a result arrives.
			updateCollectionName();
		}
		
		// The strings were copied into fields above, so the cursor can be closed on every path.
		cursor.close();
	}
	
	private void loadUrl() {
		// Does nothing until a query has supplied a URL.
		if(itemUrl_ != null) {
			if(!isReadabilityEnabled()) {
				loadUrl(itemUrl_);
				
				updateTitle(itemUrl_);
			} else {
				loadUrl("http://www.readability.com/read?url=" + itemUrl_);
				
				// In readability mode the title shows the reading-view address, not the item URL.
				updateTitle("http://www.readability.com/read?url=" + itemUrl_);
			}
		}
	}
	
	private void updateTitle(String title) {
		// Title updates are skipped unless the fragment is resumed in an activity that is not
		// finishing.
		if (getActivity() == null || !isResumed() || getActivity().isFinishing()) {
			return;
		}
		
		BaseActivity baseActivity = (BaseActivity)getActivity();
		
		ActionBar actionBar = baseActivity.getTheActionBar();
		if(actionBar != null) {
			actionBar.setTitle(title);
			actionBar.showTitle();
		}
	}
	
	private void updateCollectionName() {
		if(itemCollectionName_ != null && itemCollectionName_.length() != 0) {
			buttonCollection_.setChecked(true);
			buttonCollection_.setText(itemCollectionName_);
		} else {
			buttonCollection_.setChecked(false);
			buttonCollection_.setText("Add to Collection");
		}
	}
	
	/**
	 * Returns -1 for any slug not listed. A null slug throws NullPointerException at the first
	 * equals call.
	 */
	public int getSmallServiceIcon(String slug) {
		int resId = -1;
		
		if(slug.equals("picasa")) {
			resId = R.drawable.service_picasa;
		} else if(slug.equals("dropbox")) {
			resId = R.drawable.service_dropbox;
		} else if(slug.equals("facebook")) {
			resId = R.drawable.service_facebook;
		} else if(slug.equals("flickr")) {
			resId = R.drawable.service_flickr;
		} else if(slug.equals("tumblr")) {
			resId = R.drawable.service_tumblr;
		} else if(slug.equals("instapaper")) {
			resId = R.drawable.service_instapaper;
		} else if(slug.equals("google-docs")) {
			resId = R.drawable.service_googledocs;
		} else if(slug.equals("instagram")) {
			resId = R.drawable.service_instagram;
		} else if(slug.equals("twitter")) {
			resId = R.drawable.service_twitter;
		}
		
		return resId;
	}
	
	public void onShareIntentChoosen(Intent shareIntent) {
		startActivity(shareIntent);
	}
	
	private boolean isReadabilityEnabled() {
		SharedPreferences prefs = getActivity().getSharedPreferences(TorlarioApplication.PREF_NAME, Context.MODE_PRIVATE);
		// Readability is off until the user turns it on, because the preference defaults to false.
		return prefs.getBoolean(PREF_READABILITY, false);
	}
	
	private void setReadabilityEnabled(boolean enabled) {
		SharedPreferences prefs = getActivity().getSharedPreferences(TorlarioApplication.PREF_NAME, Context.MODE_PRIVATE);
		// commit writes the preference synchronously before returning.
		prefs.edit().putBoolean(PREF_READABILITY, enabled).commit();
	}
}
