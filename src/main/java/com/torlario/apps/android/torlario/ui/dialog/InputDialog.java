package com.torlario.apps.android.torlario.ui.dialog;

import android.os.Bundle;
import android.widget.EditText;

import com.torlario.apps.android.torlario.R;

/**
 * Dialog with a single text input, whose text and hint are kept across instance-state saves.
 */
public class InputDialog extends BaseDialogFragment
{
    private static final String SAVED_CURRENT_INPUT = "inputDialog:currentInput"; //$NON-NLS-1$
    private static final String SAVED_INPUT_HINT = "inputDialog:hint"; //$NON-NLS-1$

    /**
     * Holds the last value passed to setInput. Text the user types is not copied here; getInput
     * reads the view.
     */
    private String currentInput_ = null;
    private String inputHint_ = null;
    private EditText viewInput_ = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_content_input);
        if (savedInstanceState != null)
        {
            currentInput_ = savedInstanceState.getString(SAVED_CURRENT_INPUT);
            inputHint_ = savedInstanceState.getString(SAVED_INPUT_HINT);
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        
        // Saves the text currently in the field, or the last value set through setInput if the
        // field is not bound yet.
        outState.putString(SAVED_CURRENT_INPUT, viewInput_ == null ? currentInput_ : viewInput_.getText().toString());
        outState.putString(SAVED_INPUT_HINT, inputHint_);
    }

    /**
     * Sets the current text of the input field.
     * @param input the new current text
     */
    public void setInput(String input)
    {
        currentInput_  = input;
        if (viewInput_ != null)
            viewInput_.setText(currentInput_);
    }
    
    /**
     * Sets the hint for the input field.
     * @param hint the new hint
     */
    public void setInputHint(String hint)
    {
        inputHint_ = hint;
        if (viewInput_ != null)
            viewInput_.setHint(inputHint_);
    }
    
    /**
     * @return the content of the input field.
     */
    public String getInput()
    {
        // Returns null until the first onResume has bound the input view.
        return viewInput_ == null ? null : viewInput_.getText().toString();
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        if (viewInput_ == null)
        {
            viewInput_ = (EditText) findViewById(R.id.input);
            if (currentInput_ != null)
            {
                viewInput_.setText(currentInput_);
                // Selecting the preset text lets the user's first keystroke replace it.
                viewInput_.selectAll();
            }
            if (inputHint_ != null)
                viewInput_.setHint(inputHint_);
        }
    }
}
