/*
 * Shows a single text message, given either as a string resource id or as a CharSequence, in the
 * message content layout. The two setMessage overloads clear each other, so only the last one set
 * is shown, and both values survive recreation through saved state.
 */
package com.torlario.apps.android.torlario.ui.dialog;

import android.os.Bundle;
import android.widget.TextView;

import com.torlario.apps.android.torlario.R;

public class MessageDialog extends BaseDialogFragment
{
    private static final String SAVED_MESSAGE_ID = "messageDialog:messageId"; //$NON-NLS-1$
    private static final String SAVED_MESSAGE = "messageDialog:message"; //$NON-NLS-1$
    
    /**
     * A nonzero id takes precedence over message_ in onResume.
     */
    private int messageId_ = 0;
    private CharSequence message_ = null;
    private TextView viewMessage_ = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {       
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.dialog_content_message);
        if (savedInstanceState != null)
        {
            messageId_ = savedInstanceState.getInt(SAVED_MESSAGE_ID);
            message_ = savedInstanceState.getCharSequence(SAVED_MESSAGE);
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt(SAVED_MESSAGE_ID, messageId_);
        outState.putCharSequence(SAVED_MESSAGE, message_);
    }
    
    /**
     * @param message the message to display in the content view.
     */
    public void setMessage(CharSequence message)
    {
        message_ = message;
        messageId_ = 0;
        if (viewMessage_ != null)
            viewMessage_.setText(message_);
    }
    
    /**
     * @param messageId the id of the message to display in the content view.
     */
    public void setMessage(int messageId)
    {
        messageId_ = messageId;
        message_ = null;
        if (viewMessage_ != null)
            viewMessage_.setText(messageId_);
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        // The view is bound once, on the first resume; later changes go through setMessage, which
        // updates the bound view directly.
        if (viewMessage_ == null)
        {
            viewMessage_ = (TextView) findViewById(R.id.message);
            if (messageId_ != 0)
                viewMessage_.setText(messageId_);
            else
                viewMessage_.setText(message_);
        }
    }
}
