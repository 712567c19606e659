/*
 * Shows the notifications list with an up-style action bar and a switch that turns push
 * notifications on or off. The switch writes the setting through PushNotification. It is set from
 * that setting on every resume, and a preference listener, registered only between onResume and
 * onPause, keeps it in step with later changes to the "enabled" key. Account-destroyed and
 * connectivity events go to the notifications fragment.
 */
package com.torlario.apps.android.torlario.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;

import com.torlario.apps.android.torlario.R;
import com.torlario.apps.android.torlario.c2dm.PushNotification;
import com.torlario.apps.android.torlario.ui.core.ActionBar;
import com.torlario.apps.android.torlario.ui.phone.NotificationsFragment;

public class NotificationsActivity extends BaseActivity {

	/**
	 * Created in onCreate; onResume and the preference listener both read it afterwards and rely
	 * on it being non-null.
	 */
	private ActionBar.ActionSwitch switchActionButton_ 		= null;
	private NotificationsFragment notificationsFragment_ 	= null;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notifications);

		setupSubActivity();

		// Retrieve the fragment
		notificationsFragment_ = (NotificationsFragment)getSupportFragmentManager().findFragmentById(R.id.notifications);

		// Setup the global action bar
		ActionBar actionBar = getTheActionBar();
		actionBar.hideIcon();
		actionBar.showIconAsUp(true);
		actionBar.setTitle((getResources()).getText(R.string.title_notifications));

		actionBar.setOnActionBarClickListener(new ActionBar.OnActionBarClickListener(){
			@Override
			public void onActionBarClicked() {
				// No null check here; the fragment is expected to exist once the layout is
				// inflated.
				notificationsFragment_.onScrollToTop();
			}
		});

		// Setup the global action bar switch for push notifications
		switchActionButton_ = new ActionBar.ActionSwitch() {
			@Override
			public void onActionSwitched(boolean state) {
				// Toggling by the user writes the setting, which can fire the preference listener
				// and set the switch to the same state.
				PushNotification.setEnablePushNotifications(getApplicationContext(), state);  
			}			
			@Override public int getType() { return TYPE_SWITCH; }
			@Override public int getId() { return 0; }
			@Override public int getDrawable() { return 0; }
			@Override public int getBackgroundDrawable() { return R.drawable.switch_phone_settings_background; }
			@Override public int getThumbDrawable() { return R.drawable.switch_phone_settings_state_selector; }
			@Override public CharSequence getTextOn() { return (getResources()).getText(R.string.on); }
			@Override public CharSequence getTextOff() { return (getResources()).getText(R.string.off); }		
		};
		actionBar.addAction(switchActionButton_);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The switch is set directly first, since the listener only reports changes made after it
		// is registered.
		switchActionButton_.setChecked(PushNotification.isPushNotificationsEnabled(getApplicationContext()));
		// Listen to preference changes to update the UI
		(getSharedPreferences("c2dm_push_notification", Context.MODE_PRIVATE)).registerOnSharedPreferenceChangeListener(onPushNotificationStateChangeListener_);

	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregister component
		(getSharedPreferences("c2dm_push_notification", Context.MODE_PRIVATE)).unregisterOnSharedPreferenceChangeListener(onPushNotificationStateChangeListener_);
	}

	@Override
	protected void onTorlarioAccountDestroyed() {
		// Forward event
		if (notificationsFragment_ != null) {
			// The fragment is told about the lost account before the base class handles it.
			notificationsFragment_.onTorlarioAccountDestroyed();
		}
		super.onTorlarioAccountDestroyed();
	}

	@Override
	protected boolean onConnectivityChange(boolean isConnected) {
		// Forward event
		if ((notificationsFragment_ != null) && notificationsFragment_.isResumed() && (notificationsFragment_.isDetached() == false) && (notificationsFragment_.isRemoving() == false)) {
			return notificationsFragment_.onConnectivityChange(isConnected);
		}
		return false;
	}

	//*************************************************************************************************************************************************
	// Preference change listener to update the ui when the push notification are enabled/disabled in this particular screen
	//*************************************************************************************************************************************************

	private SharedPreferences.OnSharedPreferenceChangeListener onPushNotificationStateChangeListener_ = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(final SharedPreferences prefs, final String key) {
			// Changes that arrive while finishing are ignored.
			if (isFinishing()) { return; }
			// Push notification State ?
			if ((key != null) && (key.length() > 0)) {
				if (key.equals("enabled")) {
					switchActionButton_.setChecked(PushNotification.isPushNotificationsEnabled(getApplicationContext()));
				}
			}
		}
	};

}
