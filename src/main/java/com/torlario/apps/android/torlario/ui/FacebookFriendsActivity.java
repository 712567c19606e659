/*
 * Hosts the friends-invite fragment from the layout in a portrait screen and sets the action bar's
 * icon, title and subtitle from resources. Action bar taps, account teardown and connectivity
 * changes are forwarded to that fragment.
 */
package com.torlario.apps.android.torlario.ui;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;

import com.torlario.apps.android.torlario.R;
import com.torlario.apps.android.torlario.ui.core.ActionBar;
import com.torlario.apps.android.torlario.ui.core.ActionBar.OnActionBarClickListener;
import com.torlario.apps.android.torlario.ui.phone.FacebookFriendsFragment;

public class FacebookFriendsActivity extends BaseActivity {
    private FacebookFriendsFragment fragment_ = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facebook_friends);

        setupSubActivity();

        // The fragment is declared in the layout, so it is fetched by id after setContentView
        // rather than created here.
        fragment_ = (FacebookFriendsFragment)getSupportFragmentManager().findFragmentById(R.id.facebook_friends);

        ActionBar actionBar = getTheActionBar();
        actionBar.setIconResource(R.drawable.service_facebook);
        actionBar.showIcon();
        actionBar.showIconAsUp(true);

        actionBar.setTitle(getResources().getText(R.string.invite_facebook_friends_title));
        actionBar.showTitle();

        actionBar.setSubTitle(getResources().getText(R.string.invite_facebook_friends_subtitle));
        actionBar.showSubTitle();

        actionBar.setOnActionBarClickListener(new OnActionBarClickListener() {

            @Override
            public void onActionBarClicked() {
                fragment_.onScrollToTop();
            }
        });
    }

    @Override
    protected void onTorlarioAccountDestroyed() {
        // The fragment is notified before the base class runs its own teardown.
        if (fragment_ != null)
            fragment_.onTorlarioAccountDestroyed();

        super.onTorlarioAccountDestroyed();
    }

    @Override
    protected boolean onConnectivityChange(boolean isOnline) {
        // Returns false when the fragment is absent, not resumed, detached or being removed, so
        // only a live fragment decides the result.
        if (fragment_ == null || !fragment_.isResumed() || fragment_.isDetached() || fragment_.isRemoving()) {
            return false;
        }

        return fragment_.onConnectivityChange(isOnline);
    }
}
