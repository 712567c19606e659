/*
 * Lists apps that can receive a plain-text ACTION_SEND intent carrying the share URL and, on a
 * pick, hands an explicit copy of that intent aimed at the chosen activity to an
 * ActionSharingHandler, then dismisses. The URL must be set through setShareUrl before onCreate,
 * since the intent is built there; it is kept in the saved Bundle so recreation rebuilds the same
 * intent.
 */
package com.torlario.apps.android.torlario.ui.phone;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.torlario.apps.android.torlario.adapter.ShareIntentAdapter;
import com.torlario.apps.android.torlario.ui.dialog.ChoiceDialog;

public class ChoiceDialogSharing extends ChoiceDialog {
	
	private static final String SAVED_SHARE_URL = "choicedialogsharing:shareUrl";
	

	private ShareIntentAdapter shareIntentAdapter_ = null;
	private ActionSharingHandler actionSharingHandler_ = null;
	private String shareUrl_;
	

	
	
	public interface ActionSharingHandler {

		public void onShareIntentChoosen(Intent shareIntent);
	}
	
	@Override
	public void onCreate(Bundle onSavedInstanceState) {
		super.onCreate(onSavedInstanceState);
		
		if(onSavedInstanceState != null) 
			shareUrl_ = onSavedInstanceState.getString(SAVED_SHARE_URL);
		
		
		setTitle("Share");
		
		
		final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,shareUrl_);
		shareIntent.setType("text/plain");
		
		shareIntentAdapter_ = new ShareIntentAdapter(getActivity(), shareIntent);
		
		setChoiceAdapter(shareIntentAdapter_);

		setOnChoiceListener(new OnChoiceListener(){

			@Override
			public void onChoiceMade(int id) {
				
				if(actionSharingHandler_ != null) {
					
					// The chosen id is used as the adapter index to find the matching ResolveInfo.
					final ResolveInfo resolveInfo = (ResolveInfo)shareIntentAdapter_.getItem(id);
					// Copying keeps the base intent unchanged for later picks; setComponent then
					// targets only the chosen app's activity.
					final Intent intent = new Intent(shareIntent);
					final ActivityInfo activityInfo = resolveInfo.activityInfo;	
					intent.setComponent(
							new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name)
					);
					
					actionSharingHandler_.onShareIntentChoosen(intent);
					
				}
				
				dismiss();
				
			}
			
		});
		
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putString(SAVED_SHARE_URL, shareUrl_);
	
	}
	
	public void setActionHandler(ActionSharingHandler actionSharingHandler){ 
		this.actionSharingHandler_ = actionSharingHandler;
	}
	
	public void setShareUrl(String url) {
		this.shareUrl_ = url;
	}
	

	

}
