/*
 * Offers Rename and Delete choices for one collection and forwards the picked one, with the
 * collection's id and name, to an ActionRenameDeleteHandler before dismissing. Callers set the
 * collection with setCollectionInformation and the handler with setActionHandler. Id and name are
 * saved in the Bundle but the handler is not, so after recreation it must be set again or a choice
 * only dismisses.
 */
package com.torlario.apps.android.torlario.ui.phone;

import android.os.Bundle;

import com.torlario.apps.android.torlario.R;
import com.torlario.apps.android.torlario.ui.dialog.ChoiceDialog;
import com.torlario.apps.android.torlario.utils.Logger;

public class ChoiceDialogRenameDelete extends ChoiceDialog {
	
	/**
	 * These must stay distinct, since onChoiceMade switches on them to pick the handler call.
	 */
	private final static int CONTEXT_MENU_ITEM_RENAME = 1;
	private final static int CONTEXT_MENU_ITEM_DELETE = 2;
	
	private static final String SAVED_COLLECTION_ID = "choicedialogrenamedelete:collectionId";
	private static final String SAVED_COLLECTION_NAME = "choicedialogrenamedelete:collectionName";
	
	private String collectionId_;
	private String collectionName_;
	
	private ActionRenameDeleteHandler actionHandler_ = null;
	
	public interface ActionRenameDeleteHandler {
		public void doCollectionRename(String collectionId, String collectionName);
		public void doCollectionDeletion(String collectionId, String collectionName);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Restoring before the listener is installed lets a recreated dialog report the same
		// collection.
		if(savedInstanceState != null) {
			collectionId_ = savedInstanceState.getString(SAVED_COLLECTION_ID);
			collectionName_ = savedInstanceState.getString(SAVED_COLLECTION_NAME);
		}
		
		addChoice(CONTEXT_MENU_ITEM_RENAME, getResources().getString(R.string.button_rename));
		addChoice(CONTEXT_MENU_ITEM_DELETE, getResources().getString(R.string.button_delete));
		
		setOnChoiceListener(new OnChoiceListener(){

			@Override
			public void onChoiceMade(int id) {
				
				if(actionHandler_ != null) {
					switch(id) {
					case CONTEXT_MENU_ITEM_RENAME:
						actionHandler_.doCollectionRename(collectionId_, collectionName_);
						break;
					case CONTEXT_MENU_ITEM_DELETE:
						actionHandler_.doCollectionDeletion(collectionId_, collectionName_);
						break;
					}
				}
				
				// Runs whether or not a handler is set or the id matched a case.
				dismiss();
				
			}
			
		});
		
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putString(SAVED_COLLECTION_ID, collectionId_);
		outState.putString(SAVED_COLLECTION_NAME, collectionName_);
		
	}
	@Override
	public void onResume() {
		super.onResume();

	}

	public void setActionHandler(ActionRenameDeleteHandler actionHandler)  {
		Logger.notify("ChoiceDialogRenameDelete", "setActionHandler");
		this.actionHandler_ = actionHandler;
	}
	

	public void setCollectionInformation(String id, String name) {
		
		this.collectionId_ = id;
		this.collectionName_ = name;
		
	}


}
