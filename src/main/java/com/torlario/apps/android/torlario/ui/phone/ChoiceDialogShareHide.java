/*
 * Context menu for one item that can show Hide, Share, or both; it reports the choice with the
 * item's connection id, reference and share URL to an ActionShareHideHandler, then dismisses.
 * Callers must call setItemInformation and showHide/showShare before onCreate runs, because
 * onCreate builds the choice list from the flags and loads the title icon from serviceSlug_. All
 * item fields and flags go through the saved Bundle so recreation rebuilds the same menu; the
 * handler does not and must be set again.
 */
package com.torlario.apps.android.torlario.ui.phone;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;

import com.torlario.apps.android.torlario.TorlarioApplication;
import com.torlario.apps.android.torlario.R;
import com.torlario.apps.android.torlario.ui.dialog.ChoiceDialog;

public class ChoiceDialogShareHide extends ChoiceDialog {
	
	private final static int CONTEXT_MENU_ITEM_HIDE = 1;
	private final static int CONTEXT_MENU_ITEM_SHARE = 2;
	
	private static final String SAVED_CONNECTION_ID = "choicedialogsharehide:connectionId";
	private static final String SAVED_ITEM_REF = "choicedialogsharehide:itemRef";
	private static final String SAVED_SERVICE_SLUG = "choicedialogsharehide:serviceSlug";
	private static final String SAVED_SHOW_SHARE = "choicedialogsharehide:showShare";
	private static final String SAVED_SHOW_HIDE = "choicedialogsharehide:showHide";
	private static final String SAVED_SHARE_URL = "choicedialogsharehide:shareUrl";
	
	private String connectionId_;
	private String serviceSlug_;
	private String itemRef_;
	private String shareUrl_;
	
	/**
	 * Both default to false, so a dialog with neither method called has no choices.
	 */
	private boolean showHide_ = false;
	private boolean showShare_ = false;
	
	private ActionShareHideHandler actionHandler_ = null;
	
	public interface ActionShareHideHandler {
		public void doItemShare(String connectionId, String objectId, String shareUrl);
		public void doItemHide(String connectionId, String objectId);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Restoring before the addChoice calls is what lets a recreated dialog show the same
		// entries.
		if(savedInstanceState != null) {
			serviceSlug_ = savedInstanceState.getString(SAVED_SERVICE_SLUG);
			showShare_ = savedInstanceState.getBoolean(SAVED_SHOW_SHARE);
			showHide_ = savedInstanceState.getBoolean(SAVED_SHOW_HIDE);
			connectionId_ = savedInstanceState.getString(SAVED_CONNECTION_ID);
			itemRef_ = savedInstanceState.getString(SAVED_ITEM_REF);
			shareUrl_ = savedInstanceState.getString(SAVED_SHARE_URL);
			
		}
		
		if(showHide_)
			addChoice(CONTEXT_MENU_ITEM_HIDE, getResources().getString(R.string.button_hide));
		
		if(showShare_)
			addChoice(CONTEXT_MENU_ITEM_SHARE, getResources().getString(R.string.button_share));
		
		// The icon comes from the application's cache support keyed by serviceSlug_; the cast
		// requires the Activity's application context to be TorlarioApplication.
		setTitleIcon(new BitmapDrawable(getResources(), 
				((TorlarioApplication)getActivity().getApplicationContext()).getCacheSupport().getServiceIcon(serviceSlug_)));
		
		setOnChoiceListener(new OnChoiceListener(){

			@Override
			public void onChoiceMade(int id) {
				
				if(actionHandler_ != null) {
					switch(id) {
					case CONTEXT_MENU_ITEM_HIDE:
						actionHandler_.doItemHide(connectionId_, itemRef_);
						break;
					case CONTEXT_MENU_ITEM_SHARE:
						// Only Share carries shareUrl_; Hide passes just the connection id and
						// item reference.
						actionHandler_.doItemShare(connectionId_,itemRef_, shareUrl_);
						break;
					}
				}
				
				dismiss();
				
			}
			
		});
		
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putString(SAVED_SERVICE_SLUG, serviceSlug_);
		outState.putBoolean(SAVED_SHOW_HIDE, showHide_);
		outState.putBoolean(SAVED_SHOW_SHARE, showShare_);
		outState.putString(SAVED_CONNECTION_ID, connectionId_);
		outState.putString(SAVED_ITEM_REF, itemRef_);
		outState.putString(SAVED_SHARE_URL, shareUrl_);
	}
	@Override
	public void onResume() {
		super.onResume();

	}

	public void setActionHandler(ActionShareHideHandler actionHandler)  {
		this.actionHandler_ = actionHandler;
	}
	

	public void setItemInformation(String connectionId, String serviceSlug, String objectId, String shareUrl) {
		
		this.connectionId_ = connectionId;
		this.serviceSlug_ = serviceSlug;
		this.itemRef_ = objectId;
		this.shareUrl_ = shareUrl;
		
	}
	
	/**
	 * Affects only menus built after this call, since choices are added once in onCreate.
	 */
	public void showHide() {
		showHide_ = true;
	}
	
	public void showShare() {
		showShare_ = true;
	}
	
}
