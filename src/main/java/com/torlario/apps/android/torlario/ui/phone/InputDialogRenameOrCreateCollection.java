package com.torlario.apps.android.torlario.ui.phone;

import android.os.Bundle;
import android.view.View;

import com.torlario.apps.android.torlario.ui.dialog.InputDialog;

/**
 * Asks for a collection name. The collection id survives recreation through saved state, but the
 * action handler does not, so it must be set again afterwards.
 */
public class InputDialogRenameOrCreateCollection extends InputDialog {

    private static final String SAVED_COLLECTION_ID = "inputdialogrenameorcreatecollection:collectionId";

    private ActionRenameOrCreateHandler actionHandler_ = null;
    private String collectionId_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            collectionId_ = savedInstanceState.getString(SAVED_COLLECTION_ID);
        }

        setNegativeButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        setPositiveButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no handler the positive button simply dismisses. With a handler, the dialog
                // stays open when the handler returns false.
                if (actionHandler_ == null) {
                    dismiss();
                } else if (actionHandler_.onCollectionRenameOrCreate(getDialogToken(), collectionId_, getInput())) {
                    // Only on success
                    dismiss();
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The id may be null; restoring it in onCreate then yields null as well.
        outState.putString(SAVED_COLLECTION_ID, collectionId_);
    }

    public void setActionHandler(ActionRenameOrCreateHandler actionHandler) {
        actionHandler_ = actionHandler;
    }

    public void setCollectionId(String collectionId) {
        collectionId_ = collectionId;
    }

    public interface ActionRenameOrCreateHandler {
        /**
         * Called when the positive button of the dialog is clicked
         *
         * @param token the dialog token
         * @param collectionId the collection id
         * @param newValue the new collection name to be applied
         * @return true if the dialog can be dismissed, false otherwise
         */
        boolean onCollectionRenameOrCreate(int token, String collectionId, String newValue);
    }
}
