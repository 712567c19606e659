/*
 * Shows one item fullscreen with the action bar hidden and the system bars dimmed. onCreate reads
 * friend, collection, connection and stack ids plus a numeric item id from the intent. Unless the
 * fragment manager already holds a fragment in the placeholder, it creates a FullscreenFragment
 * from those values. Once the window is attached the system UI is switched to low profile, and
 * setSystemUIVisibility lets callers toggle it. Account teardown is forwarded to the fragment.
 */
package com.torlario.apps.android.torlario.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.WindowManager;

import com.torlario.apps.android.torlario.R;
import com.torlario.apps.android.torlario.ui.core.ActionBar;
import com.torlario.apps.android.torlario.ui.phone.FullscreenFragment;
import com.torlario.apps.android.torlario.utils.OSHelper;

public class FullscreenActivity extends BaseActivity {
    public static final int TOKEN_COLLECTION_SELECTION_ACTIVITY = 1;

    public static final String EXTRA_ITEM_ID = "com.torlario.apps.android.torlario.extra.ITEM_ID"; //$NON-NLS-1$
    public static final String EXTRA_COLLECTION_ID = "com.torlario.apps.android.torlario.extra.COLLECTION_ID"; //$NON-NLS-1$
    public static final String EXTRA_CONNECTION_ID = "com.torlario.apps.android.torlario.extra.CONNECTION_ID"; //$NON-NLS-1$
    public static final String EXTRA_STACK_ID = "com.torlario.apps.android.torlario.extra.STACK_ID"; //$NON-NLS-1$
    public static final String EXTRA_FRIEND_ID = "com.torlario.apps.android.torlario.extra.FRIEND_ID"; //$NON-NLS-1$

    private FullscreenFragment fullscreenFragment_ = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // When OSHelper.isHoneycomb() is false, window flags make the window fullscreen and let it
        // lay out past the screen limits, before super.onCreate builds the window content.
        if (!OSHelper.isHoneycomb()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen);

        setupSubActivity();

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        // Prepare actionbar
        setActionBarOverlayContent(true);
        // The bar is set to overlay the content and is then hidden, so nothing takes space above
        // the fragment.
        ActionBar ab = getTheActionBar();
        ab.setVisibility(View.GONE);

        String friendId = intent.getStringExtra(EXTRA_FRIEND_ID);
        String collectionId = intent.getStringExtra(EXTRA_COLLECTION_ID);
        String connectionId = intent.getStringExtra(EXTRA_CONNECTION_ID);
        String stackId = intent.getStringExtra(EXTRA_STACK_ID);
        // A missing item id becomes -1.
        long itemId = intent.getLongExtra(EXTRA_ITEM_ID, -1);

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder);
        // After recreation the fragment manager already holds the restored fragment, so it is
        // reused and no second copy is stacked on it. Only a fresh start builds a new fragment
        // from the extras.
        if (fragment == null) {
            fullscreenFragment_ = FullscreenFragment.createInstance(this, friendId, collectionId, connectionId, stackId, itemId);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fragment_placeholder, fullscreenFragment_);
            // Keeps this transaction off the back stack, so pressing back does not return to an
            // empty placeholder.
            ft.disallowAddToBackStack();
            ft.commit();
        } else {
            fullscreenFragment_ = (FullscreenFragment) fragment;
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

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Dims the system bars as soon as the window is attached.
        setSystemUIVisibility(false);
    }

    /**
     * On API level 11 and above, false sets SYSTEM_UI_FLAG_LOW_PROFILE to dim the system bars and
     * true restores SYSTEM_UI_FLAG_VISIBLE; on older levels nothing changes.
     */
    public void setSystemUIVisibility(boolean visible) {
        View v = getWindow().getDecorView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            v.setSystemUiVisibility(!visible ? View.SYSTEM_UI_FLAG_LOW_PROFILE : View.SYSTEM_UI_FLAG_VISIBLE);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            v.setSystemUiVisibility(!visible ? View.SYSTEM_UI_FLAG_LOW_PROFILE : View.SYSTEM_UI_FLAG_VISIBLE);
    }

    @Override
    protected void onTorlarioAccountDestroyed() {
        fullscreenFragment_.onTorlarioAccountDestroyed();
        super.onTorlarioAccountDestroyed();
    }
}
