/*
 * Shows a non-cancelable progress dialog whose message is either a string resource id or text,
 * kept in the saved-instance Bundle across recreation; setMessage works both before and after
 * onResume finds the message view.
 */
package com.torlario.apps.android.torlario.ui.dialog;

import android.os.Bundle;
import android.widget.TextView;

import com.torlario.apps.android.torlario.R;

public class ProgressDialog extends BaseDialogFragment{
	
	private static final String SAVED_PROGRESS_MESSAGE = "progressDialog:message";
	private static final String SAVED_PROGRESS_MESSAGE_ID = "progressDialog:messageId";
	
	/**
	 * Nonzero means this id is shown; zero falls back to message_.
	 */
	private int messageId_ = 0;
	private CharSequence message_ = null;
	
	/**
	 * Null until the first onResume, so earlier setMessage calls only store the value.
	 */
	private TextView viewMessage_ = null;
	
	@Override
	public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		setContentView(R.layout.dialog_content_progress);
		
		if(savedInstanceState != null) {
			messageId_ = savedInstanceState.getInt(SAVED_PROGRESS_MESSAGE_ID);
			message_ = savedInstanceState.getCharSequence(SAVED_PROGRESS_MESSAGE);
		}
		
		setCancelable(false);

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putInt(SAVED_PROGRESS_MESSAGE_ID, messageId_);
		outState.putCharSequence(SAVED_PROGRESS_MESSAGE, message_);
	}
	
	public void setMessage(String message) {
		this.message_ = message;
		// Reset so that onResume, which prefers a nonzero id, shows this text instead.
		this.messageId_ = 0;
		
		if(viewMessage_ != null)
			viewMessage_.setText(this.message_);
	}
	
	public void setMessage(int messageRessourceId) {
		this.messageId_ = messageRessourceId;
		this.message_ = null;
		
		if(viewMessage_ != null)
			viewMessage_.setText(messageRessourceId);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if(viewMessage_ == null) {
			viewMessage_ = (TextView)findViewById(R.id.progress_message);
			if(messageId_ != 0)
				viewMessage_.setText(messageId_);
			else
				viewMessage_.setText(message_);

		}
		
	};
}
