/*
 * Shows a message dialog with a positive button and an optional negative button, each labelled by
 * a CharSequence or a string resource id given through the setters before the dialog is created.
 * onCreate restores these values from saved state, applies default labels, and wires each button
 * to report its click to the action handler, then dismiss. Each report carries the dialog token
 * and the custom data. A text label takes precedence over a resource id, both when the buttons are
 * built and when state is saved.
 */
package com.torlario.apps.android.torlario.ui.phone;

import android.os.Bundle;
import android.view.View;

import com.torlario.apps.android.torlario.R;
import com.torlario.apps.android.torlario.ui.dialog.MessageDialog;

/**
 * Notice message Dialog (with positive and/or negative buttons), that inform the user about
 * something and/or asks him some sort of action.
 * <br>The button texts and custom data are saved in onSaveInstanceState and
 * restored in onCreate.
 * 
 */
public class NoticeDialog extends MessageDialog {
  
  /**
   * Each callback receives getDialogToken() and the bundle given to setCustomData, which may be
   * null.
   */
  public interface ActionPositiveNegativeHandler {
    void onNoticePositiveButtonClicked(int dialogToken, Bundle customData);
    void onNoticeNegativeButtonClicked(int dialogToken, Bundle customData);
  }
  
  private static final String SAVED_POSITIVE_BUTTON_TEXT = "noticedialog:positiveButtonText";
  private static final String SAVED_POSITIVE_BUTTON_TEXT_ID = "noticedialog:positiveButtonTextId";
  private static final String SAVED_NEGATIVE_BUTTON_TEXT = "noticedialog:negativeButtonText";
  private static final String SAVED_NEGATIVE_BUTTON_TEXT_ID = "noticedialog:negativeButtonTextId";
  private static final String SAVED_CUSTOM_DATA = "noticedialog:customData";
  
  private int positiveButtonTextId_;
  private int negativeButtonTextId_;
  private CharSequence positiveButtonText_;
  private CharSequence negativeButtonText_;
  /**
   * Not written to saved state, so after recreation it stays null until setActionHandler is called
   * again, and clicks then only dismiss.
   */
  private ActionPositiveNegativeHandler actionHandler_;
  private Bundle customData_;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    if (savedInstanceState != null) {
      positiveButtonText_ = savedInstanceState.getCharSequence(SAVED_POSITIVE_BUTTON_TEXT);
      positiveButtonTextId_ = savedInstanceState.getInt(SAVED_POSITIVE_BUTTON_TEXT_ID);
      negativeButtonText_ = savedInstanceState.getCharSequence(SAVED_NEGATIVE_BUTTON_TEXT);
      negativeButtonTextId_ = savedInstanceState.getInt(SAVED_NEGATIVE_BUTTON_TEXT_ID);
      customData_ = savedInstanceState.getBundle(SAVED_CUSTOM_DATA);

      // OK is used only when the state holds neither a positive text nor a positive id.
      if (positiveButtonText_ == null && positiveButtonTextId_ <= 0) {
        positiveButtonTextId_ = R.string.button_ok;
      }
      // Example: if the negative label was never set, id 0 is saved under its key and restored as
      // 0 with the key present, so Cancel is not applied and no negative button is built. Cancel
      // applies only when neither negative key was saved.
      if (negativeButtonText_ == null && negativeButtonTextId_ <= 0
          && !savedInstanceState.containsKey(SAVED_NEGATIVE_BUTTON_TEXT_ID)) {
        negativeButtonTextId_ = R.string.button_cancel;
      }
    }
    
    // A fresh create applies no defaults, so a positive text or a valid resource id must be set
    // beforehand for getText to succeed.
    super.setPositiveButtonListener(
        positiveButtonText_ == null ? getResources().getText(positiveButtonTextId_) : positiveButtonText_,
        new View.OnClickListener() {
          public void onClick(View v) {
            if (actionHandler_ != null) {
              actionHandler_.onNoticePositiveButtonClicked(getDialogToken(), customData_);
            }
            NoticeDialog.this.dismiss();
          }
        });
        
    
    // The negative button is added only when it has a label.
    if (negativeButtonText_ != null || negativeButtonTextId_ > 0) {
      super.setNegativeButtonListener(
          negativeButtonText_ == null ? getResources().getText(negativeButtonTextId_) : negativeButtonText_,
          new View.OnClickListener() {
            public void onClick(View v) {
              if (actionHandler_ != null) {
                actionHandler_.onNoticeNegativeButtonClicked(getDialogToken(), customData_);
              }
              NoticeDialog.this.dismiss();
            }
          });
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    
    // Exactly one key per button is written, with the text preferred over the id.
    if (positiveButtonText_ != null) {
      outState.putCharSequence(SAVED_POSITIVE_BUTTON_TEXT, positiveButtonText_);
    } else {
      outState.putInt(SAVED_POSITIVE_BUTTON_TEXT_ID, positiveButtonTextId_);
    }
    if (negativeButtonText_ != null) {
      outState.putCharSequence(SAVED_NEGATIVE_BUTTON_TEXT, negativeButtonText_);
    } else {
      outState.putInt(SAVED_NEGATIVE_BUTTON_TEXT_ID, negativeButtonTextId_);
    }
    outState.putBundle(SAVED_CUSTOM_DATA, customData_);
  }
  
  public void setActionHandler(ActionPositiveNegativeHandler handler) {
    actionHandler_ = handler;
  }
  
  public void setPositiveButtonText(CharSequence info) {
    positiveButtonText_ = info;
  }
  
  public void setPositiveButtonText(int infoId) {
    positiveButtonTextId_ = infoId;
  }
  
  public void setNegativeButtonText(CharSequence info) {
    negativeButtonText_ = info;
  }
  
  public void setNegativeButtonText(int infoId) {
    negativeButtonTextId_ = infoId;
  }
  
  public void setCustomData(Bundle customData) {
    customData_ = customData;
  }
}
