/*
 * Shared lifecycle setup for the app's screens. onCreate builds the connectivity filter, the
 * connectivity receiver and the account manager. onResume registers them, plus the
 * push-registration error receiver, and checks that a Torlario account still exists; onPause
 * unregisters what onResume registered, so the two must stay paired. A static counter, raised in
 * onStart and lowered in onStop under one lock, drives Metrics start and stop across all
 * instances. Sign-out removes the account, and the account listener then leads into
 * onTorlarioAccountDestroyed, which wipes local state and returns to HomeActivity or the login
 * screen.
 */
package com.torlario.apps.android.torlario.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OnAccountsUpdateListener;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.torlario.apps.android.torlario.TorlarioApplication;
import com.torlario.apps.android.torlario.R;
import com.torlario.apps.android.torlario.api.executor.SignOut;
import com.torlario.apps.android.torlario.authenticator.AuthenticatorActivity;
import com.torlario.apps.android.torlario.c2dm.PushNotification;
import com.torlario.apps.android.torlario.c2dm.Receiver;
import com.torlario.apps.android.torlario.ui.core.CoreActivity;
import com.torlario.apps.android.torlario.ui.dialog.BaseDialogFragment;
import com.torlario.apps.android.torlario.ui.dialog.MessageDialog;
import com.torlario.apps.android.torlario.ui.dialog.ProgressDialog;
import com.torlario.apps.android.torlario.ui.phone.NoticeDialog;
import com.torlario.apps.android.torlario.utils.Logger;
import com.torlario.apps.android.torlario.utils.Metrics;

import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.acra.ErrorReporter;

/**
 * Base for the app's activities. It counts started activities across all instances to report app
 * start and stop to Metrics, reacts when the Torlario account disappears, throttles
 * no-connectivity toasts and shows C2DM registration error dialogs.
 */
public class BaseActivity extends CoreActivity implements NoticeDialog.ActionPositiveNegativeHandler {
	private static final String TAG = BaseActivity.class.getSimpleName();
	/**
	 * Request code for the login screen; onActivityResult matches it to decide whether this
	 * activity finishes after login.
	 */
	private static final int TOKEN_AUTHENTICATOR_ACTIVITY = 2727;
	/**
	 * Minimum gap between no-connectivity toasts: 1000 * 60 * 5 = 300000 ms, five minutes,
	 * compared against lastToast_ in onConnectivityLost.
	 */
	private static final int NO_CONNECTIVITY_ALERT_FREQUENCY = 1000 * 60 * 5;
	private static final int MINUTE_IN_MILLIS = 1000 * 60;

	/**
	 * Time of the last no-connectivity toast in epoch millis. It is static so the throttle holds
	 * across activity instances. A value of 0 lets the next loss toast at once; it is reset to 0
	 * when connectivity returns or the account goes away.
	 */
	private static long lastToast_ = 0;
	/**
	 * Non-null only while sign-out waits for account removal; the account listener dismisses it
	 * and sets it back to null.
	 */
	private ProgressDialog progressSignOutDialog_ = null;
	private AccountManager accountManager_;
	private ConnectivityListener connectivityListener_;
	private IntentFilter connectivityIntentFilter_;
	/**
	 * firstTime_ lets the first connectivity broadcast always be reported; wasConnected_ holds the
	 * last reported availability so later broadcasts with the same state are skipped.
	 */
	private boolean firstTime_ = true;
	private boolean wasConnected_ = false;
	
	// Class scope counter of activities:
	// We use that counter to send UP and DOWN events to Metrics
	private static Object syncObject_ = new Object();
	/**
	 * Number of activities between onStart and onStop; it is read and changed only while holding
	 * syncObject_.
	 */
	private static int activityCount_ = 0;

	/**
	 * True while at least one BaseActivity is between onStart and onStop.
	 */
	public static final boolean isRunning() {
		synchronized(syncObject_) {
			return activityCount_ > 0;
		}
	}
	
	/**
	 * Only the 0 to 1 transition reports applicationStart. When one activity opens another, the
	 * new one starts before the old one stops (count 1, 2, then 1 again), so no restart is
	 * reported.
	 */
	private static final void activityStarted() {
		synchronized(syncObject_) {
			activityCount_++;
			if(activityCount_ == 1) {
				Metrics.getInstance().applicationStart();
			}
		}
	}

	/**
	 * Only the 1 to 0 transition reports applicationStop; it is called from onStop, pairing it
	 * with activityStarted in onStart.
	 */
	private static final void activityDestroyed() {
		synchronized(syncObject_) {
			activityCount_--;
			if(activityCount_ == 0) {
				Metrics.getInstance().applicationStop();
			}
		}
	}

	/**
	 * Returns false when there is no connectivity service or no active network; otherwise it is
	 * also true while a connection is still being set up.
	 */
	public boolean isOnline() {
	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    if (cm != null) {
	    	NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    	if (netInfo != null) {
	    		return netInfo.isConnectedOrConnecting();
	    	}
    	}
	    return false;
	}
	

	/**
	 * Resets local state once the account is gone: it clears preferences, tour settings, the
	 * crash-report user id, notifications and cached data, and resets connectivity bookkeeping. A
	 * non-home activity then jumps to HomeActivity with CLEAR_TOP and finishes, while the home
	 * activity itself opens the login screen.
	 */
	protected void onTorlarioAccountDestroyed() {
		
		// clear all the preferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.edit().clear().commit();
		
		prefs = this.getSharedPreferences("authenticator_facebook", 0);
		prefs.edit().clear().commit();
		
		TorlarioApplication application = (TorlarioApplication) this.getApplication();

		PreferenceManager.setDefaultValues(this, R.xml.settings, false);
		TourActivity.clearSettings(getApplicationContext());
		
		ErrorReporter.getInstance().putCustomData("Torlario_UserID", null);
		
		Receiver.clearNotification(getApplicationContext());
		
		// Clear the cached data
		((TorlarioApplication)getApplicationContext()).getCacheSupport().wipeClean();
		
		// Reset so the next connectivity broadcast is reported without comparison and the next
		// loss may toast immediately.
		this.firstTime_ = true;
		this.wasConnected_ = false;
		lastToast_ = 0;
		
		if(!this.isHomeActivity()) {
			Intent intent = new Intent(this, HomeActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.startActivity(intent);
			finish();
		}
		else {
			startAuthenticationActivity();
		}
	}
	
	/**
	 * CLEAR_WHEN_TASK_RESET drops the login screen if the task is reset from the launcher; the
	 * result returns to onActivityResult under TOKEN_AUTHENTICATOR_ACTIVITY.
	 */
	protected void startAuthenticationActivity() {
		Intent intent = new Intent(this, AuthenticatorActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		startActivityForResult(intent, TOKEN_AUTHENTICATOR_ACTIVITY);
	}
	
	/**
	 *  Called when the activity is first created. 
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The receiver, filter and account manager created below are used by onResume, which
		// always runs after onCreate.
		super.onCreate(savedInstanceState);

		// Restore the user id in ACRA context
		SharedPreferences prefs = getSharedPreferences("authenticator_facebook", 0);
		// The user id stored at login is attached to crash reports; when it is absent, any stale
		// value from an earlier session is removed.
		String userId = prefs.getString("torlario_user_id", null);
		if(userId != null) {
			ErrorReporter.getInstance().putCustomData("Torlario_UserID", userId);
		}
		else {
			ErrorReporter.getInstance().removeCustomData("Torlario_UserID");
		}

		// Watch for connection changes
		this.connectivityIntentFilter_ = new IntentFilter();
		this.connectivityIntentFilter_.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		this.connectivityListener_ = new ConnectivityListener();
		
		// Watch for account changes
		this.accountManager_ = AccountManager.get(this);
		
		// Set default preferences
		PreferenceManager.setDefaultValues(this, R.xml.settings, false);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Counted in onStart and uncounted in onStop, so the count tracks started activities
		// rather than created ones.
		activityStarted();
	}

	/**
	 *  Registers the connectivity, account and C2DM error listeners
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Register the connectivity receiver
		this.registerReceiver(this.connectivityListener_, this.connectivityIntentFilter_); 
		
		// Register for account events
		this.registerAccountListener();
		
		// Checked on every resume, so an account removed while the activity was in the background
		// triggers the same reset as the account listener would.
		Account torlarioAccount = this.getTorlarioAccount();
		if(torlarioAccount == null) {
			this.onTorlarioAccountDestroyed();
		} else {
			// A recreated error dialog found by its tag is pointed at this instance as its action
			// handler.
			Fragment f = this.getSupportFragmentManager().findFragmentByTag(DIALOG_FRAGMENT_C2DM_REGISTRATION_ERROR_TAG);
			if(f != null && f instanceof NoticeDialog) {
				NoticeDialog dialog = (NoticeDialog)f;
				dialog.setActionHandler(this);
			}

			// listen for registration errors
			final IntentFilter intentFilter = new IntentFilter("com.torlario.apps.android.torlario.intent.C2DM_REGISTRATION_ERROR");
			// Priority 2 places this receiver ahead of lower-priority ones for an ordered
			// broadcast, and its abortBroadcast call stops delivery there; only senders holding
			// the named permission are accepted.
			intentFilter.setPriority(2);
			registerReceiver(c2dmRegistrationErrorReceiver, intentFilter, "com.torlario.apps.android.torlario.permission.C2DM_REGISTRATION_ERROR", null);
			// Recorded so onPause unregisters only when registration happened, which is skipped
			// when no account exists.
			c2dmRegistrationErrorRegistered_ = true;
			
			// Start the C2DM registration process
			PushNotification.register(getApplicationContext());
		}
	}
	
	/**
	 *  Unregisters the listeners registered in onResume
	 */
	@Override
	public void onPause() {
		super.onPause();
		if(c2dmRegistrationErrorRegistered_) {
			unregisterReceiver(c2dmRegistrationErrorReceiver);
			c2dmRegistrationErrorRegistered_ = false;
		}

		// Unregister the account listener
		this.unregisterAccountListener();

		// Unregister the connectivity listener
		this.unregisterReceiver(this.connectivityListener_);
	}

	@Override
	public void onStop() {
		super.onStop();
		activityDestroyed();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// A login that does not return RESULT_OK finishes this activity; a successful one reports
		// applicationStart to Metrics.
		if(requestCode == TOKEN_AUTHENTICATOR_ACTIVITY) {
			if(resultCode != Activity.RESULT_OK) {
				finish();
				return;
			}
			else {
				// Logging in...
				Metrics.getInstance().applicationStart();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	protected Account getTorlarioAccount() {
		// Uses the first account of the app's type; the result is null when none exists, which
		// callers treat as signed out.
		Account[] accounts = accountManager_.getAccountsByType("com.torlario.apps.android");
		return (accounts.length == 0) ? null : accounts[0];
	}

	/*
	 * The default onMenuHome implementation 
	 */
	public void onMenuHome() {
		// The home activity does nothing here; the others return to HomeActivity, clearing the
		// activities above it, with a custom transition.
		if(!this.isHomeActivity()) {
			Intent intent = new Intent(this, HomeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.startActivity(intent);
			this.overridePendingTransition(R.anim.back_from_center, R.anim.hide_from_center);
			
		}
	}
	
	protected void onMenuSettings() {
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivity(intent);
	}

	public void onMenuAbout() {
		AboutDialog dlg = new AboutDialog();
		dlg.show(this.getSupportFragmentManager(), "about dialog");
	}
	
	public void onMenuSignOut() {
		SignOutDialog dlg = new SignOutDialog();
		dlg.show(this.getSupportFragmentManager(), "sign out dialog");
	}
	
	/**
	 * The server sign-out runs only with a push token and a connection. Local push unregistration
	 * always runs. Removing the account triggers accountsUpdateListener_, which dismisses the
	 * progress dialog and runs onTorlarioAccountDestroyed.
	 */
	protected void doSignOut() {
		
		// Reported before the account lookup, so it happens even when no account is found.
		Metrics.getInstance().applicationStop();
		
		Account[] torlarioAccounts = accountManager_.getAccountsByType("com.torlario.apps.android");
		if(torlarioAccounts.length == 0) {
			// Problem here
			Logger.warn(TAG, "SignOut: no Torlario account found");
		} else {
			
			// Unregister from push notification
			final String c2dmToken = PushNotification.getTokenId(getApplicationContext());
			// The server sign-out runs on its own thread to keep the network call off the UI
			// thread, and only when a token exists and the device is online.
			if(c2dmToken != null) {
				if(isOnline()) {
					new Thread() {
						public void run() {
							SignOut signOutExecutor = new SignOut(getApplicationContext(), c2dmToken);
							signOutExecutor.execute();
						}
					}.start();
				}
			}
			// Local unregistration runs whether or not the server call was started.
			PushNotification.unregister(getApplicationContext());
			
			// Show progress "Please wait..."
			Resources resources = getResources();
			progressSignOutDialog_ = new ProgressDialog();
			progressSignOutDialog_.setTitle(null);
			progressSignOutDialog_.setMessage(resources.getString(R.string.logging_out_progress_message));
			progressSignOutDialog_.show(getSupportFragmentManager(), "signing_out_progress");

			// Asynchronous: the callback only logs failures, while the UI reacts through
			// accountsUpdateListener_ when the account list changes. A null handler means the
			// callback is delivered on the main thread.
			accountManager_.removeAccount(
					torlarioAccounts[0], 
					new AccountManagerCallback<Boolean>() {
						@Override
						public void run(AccountManagerFuture<Boolean> future) {
							try {
								future.getResult();
							}
							catch (OperationCanceledException e) {
								Logger.error(TAG, e.getMessage());
							}
							catch (AuthenticatorException e) {
								Logger.error(TAG, e.getMessage());
							}
							catch (IOException e) {
								Logger.error(TAG, e.getMessage());
							}
						}
					}, null);
		}
	}
	
	/**
	 * Fires on any change to the account list while registered, from onResume to onPause. It
	 * closes a pending sign-out dialog, and it resets state only when the Torlario account is
	 * gone.
	 */
	private OnAccountsUpdateListener accountsUpdateListener_ = new OnAccountsUpdateListener() {
		@Override
		public void onAccountsUpdated(Account[] accounts) {
			if(progressSignOutDialog_ != null) {
				progressSignOutDialog_.dismiss();
				progressSignOutDialog_ = null;
			}
			Account torlarioAccount = getTorlarioAccount();
			if(torlarioAccount == null) {
				onTorlarioAccountDestroyed();
			}
		}
	};
	
	private void registerAccountListener() {
		try {
			// Adding an already registered listener throws IllegalStateException, which is ignored
			// here. The false argument skips an immediate callback with the current accounts,
			// because onResume checks the account itself.
			accountManager_.addOnAccountsUpdatedListener(accountsUpdateListener_, null, false);
		} catch(IllegalStateException e) {
			
		}
	}

	private void unregisterAccountListener() {
		try {
			accountManager_.removeOnAccountsUpdatedListener(accountsUpdateListener_);
		} catch(IllegalStateException e) {
			
		}
	}
	
	/**
	 *  Must be overridden in the subclasses to handle connection state
	 *  change events.
	 * @param connected
	 */
	protected boolean onConnectivityChange(boolean connected) {
		// Returning true tells ConnectivityListener that the subclass handled a loss, which
		// suppresses the default toast.
		return false;
	}

	private void onConnectivityLost() {
		// Example: with lastToast_ at 0 the first loss always toasts; a second loss 120000 ms
		// later is under 300000 and stays silent.
		Calendar cal = GregorianCalendar.getInstance();
		long now = cal.getTimeInMillis();
		if((now - lastToast_) >= NO_CONNECTIVITY_ALERT_FREQUENCY) {
			lastToast_ = cal.getTimeInMillis();

			Resources resources = this.getResources();
			LayoutInflater inflater = this.getLayoutInflater();
			View layout = inflater.inflate(R.layout.view_state_no_connectivity, (ViewGroup)findViewById(R.id.layout_root));
			Toast toast = new Toast(this.getApplicationContext());
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.setDuration(Toast.LENGTH_LONG); 
			toast.setView(layout);
			toast.show();
		}
	}

	/**
	 * Registered only between onResume and onPause, so only the foreground activity reacts to
	 * connectivity events.
	 */
	private class ConnectivityListener extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Ignore connectivity events while the activity is finishing
			if(isFinishing()) {
				return;
			}

			if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				boolean fireEvent = true;
				// Reads the network from the broadcast extra instead of querying the active
				// network. Example: a first broadcast with the network available fires with true,
				// a later available one is skipped, and an unavailable one fires with false.
				NetworkInfo netInfo = (NetworkInfo)intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
				// Skip events that don't change the connection state
				if(!firstTime_) {
					if(netInfo.isAvailable() == wasConnected_) {
						fireEvent = false;
					}
				} else {
					firstTime_ = false;
				}
				if(fireEvent) {
					wasConnected_ = netInfo.isAvailable();
					boolean connectivityChangeHandled = onConnectivityChange(netInfo.isAvailable());
					// Losses the subclass did not handle get the throttled toast; regaining
					// connectivity resets lastToast_ so the next loss toasts immediately.
					if(!netInfo.isAvailable()) {
						if(!connectivityChangeHandled) {
							onConnectivityLost();
						}
					} else {
						lastToast_ = 0;
					}
				}
			}
		}
	}

	private static final String DIALOG_FRAGMENT_C2DM_REGISTRATION_ERROR_TAG = "DIALOG_C2DM_REGISTRATION_ERROR";
	/**
	 * Tokens given to NoticeDialog and passed back to onNoticePositiveButtonClicked to tell the
	 * two error dialogs apart.
	 */
	private static final int DIALOG_TOKEN_C2DM_GOOGLE_ACCOUNT_MISSING = 1;
	private static final int DIALOG_TOKEN_C2DM_DEVICE_NOT_SUPPORTED = 2;
	
	private boolean c2dmRegistrationErrorRegistered_ = false;
	
	private BroadcastReceiver c2dmRegistrationErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Aborted before the error code is read, so even ignored codes stop further delivery
            // of an ordered broadcast.
            abortBroadcast();
            if (intent != null) {
                int registrationError = intent.getIntExtra("com.torlario.apps.android.torlario.extra.REGISTRATION_ERROR", 0);
                
                // 0 and -1 are placeholders; resource ids are positive, so the negative button is
                // set only in the missing-account case.
                int dialogMessageResId = 0;
                int dialogToken = 0;
                int positiveButtonResId = 0;
                int negativeButtonResId = -1;
                
                switch (registrationError) {
                case Receiver.C2DM_REGISTRATION_ERROR_ACCOUNT_MISSING:
                	// Both errors that show a dialog first turn push notifications off;
                	// authentication and unknown errors are only logged.
                	PushNotification.setEnablePushNotifications(getApplicationContext(), false);
                	dialogMessageResId = R.string.c2dm_google_account_missing;
                	dialogToken = DIALOG_TOKEN_C2DM_GOOGLE_ACCOUNT_MISSING;
                	positiveButtonResId = R.string.button_resolve;
                	negativeButtonResId = R.string.button_disable;
                	break;
                case Receiver.C2DM_REGISTRATION_ERROR_AUTHENTICATION_FAILED:
                    Logger.warn(TAG, "Authentication Failed");
                    return;
                case Receiver.C2DM_REGISTRATION_ERROR_UNKNOWN:
                    Logger.warn(TAG, "Error Unknown");
                    return;
                case Receiver.C2DM_REGISTRATION_DEVICE_NOT_SUPPORTED:
                	PushNotification.setEnablePushNotifications(getApplicationContext(), false);
                	dialogMessageResId = R.string.c2dm_device_not_supported;
                	dialogToken = DIALOG_TOKEN_C2DM_DEVICE_NOT_SUPPORTED;
                	positiveButtonResId = R.string.button_ok;
                	break;
                default:
                	return;
                }

            	Resources resources = getResources();

            	NoticeDialog dialog = new NoticeDialog();
            	String dialogMessage = resources.getString(dialogMessageResId);
            	dialog.setTitle(resources.getString(R.string.c2dm_registration_error_title));
            	dialog.setMessage(dialogMessage);
    			dialog.setDialogToken(dialogToken);
    			dialog.setActionHandler(BaseActivity.this);
    			dialog.setPositiveButtonText(positiveButtonResId);
    			if(negativeButtonResId > 0) {
	    			dialog.setNegativeButtonText(negativeButtonResId);
    			}
    			// Shown under the fixed tag so onResume can find it after recreation and reattach
    			// the handler.
    			dialog.show(getSupportFragmentManager(), DIALOG_FRAGMENT_C2DM_REGISTRATION_ERROR_TAG);
	    	}
        }
    };

	@Override
	public void onNoticePositiveButtonClicked(int dialogToken, Bundle customData) {
		switch(dialogToken) {
		case DIALOG_TOKEN_C2DM_GOOGLE_ACCOUNT_MISSING:
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT);
				startActivity(intent);
			} else {
				Intent intent = new Intent(Settings.ACTION_SETTINGS);
				startActivity(intent);
			}
			break;
		}
	}

	@Override
	public void onNoticeNegativeButtonClicked(int dialogToken, Bundle customData) {
		
	}
	
	/**
	 * Static nested class, so the framework can recreate the fragment through its no-argument
	 * constructor.
	 */
	public static class AboutDialog extends BaseDialogFragment {
		private TextView viewMessage_ = null;
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			setContentView(R.layout.dialog_content_message);
			this.setTitle(getResources().getString(R.string.app_name));
			
			this.setPositiveButtonListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AboutDialog.this.dismiss();
				}
			});
		}
		

		@Override
		public void onResume() {
			super.onResume();
			
			// The null check fills in the message once per fragment instance, although onResume
			// runs on every return to the dialog.
			if(viewMessage_ == null) {
				viewMessage_ = (TextView)findViewById(R.id.message);
				viewMessage_.setMovementMethod(LinkMovementMethod.getInstance());
				viewMessage_.setGravity(Gravity.LEFT);

				// Get version information
				String version = "1.0";
				try {
					PackageManager pm = this.getActivity().getPackageManager();
					PackageInfo pi = pm.getPackageInfo(this.getActivity().getPackageName(), 0);
					// Formatted as versionName/versionCode, so name 2.1 with code 15 gives 2.1/15;
					// the text stays 1.0 if the package lookup fails.
					version = pi.versionName + "/" + pi.versionCode;
				} catch(PackageManager.NameNotFoundException ex) {
					// This will never happen
				}

				// The version line comes first, followed by the about text read as a CharSequence
				// so its links work with LinkMovementMethod.
				Editable editable = Editable.Factory.getInstance().newEditable("Version: " + version + "\n");
				editable.append(getResources().getText(R.string.about_message));
				viewMessage_.setText(editable);				
			}
		}
	}

	/* Menus */
	public static class SignOutDialog extends MessageDialog {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			this.setTitle(getResources().getString(R.string.signout_title));
			
			this.setNegativeButtonListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SignOutDialog.this.dismiss();
				}
			});
			
			this.setPositiveButtonListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SignOutDialog.this.dismiss();
					// The dialog is dismissed first; sign-out then runs only if the host activity
					// still exists and is not finishing. The cast expects the host to be a
					// BaseActivity.
					BaseActivity activity = (BaseActivity)(SignOutDialog.this.getActivity());
					if(activity != null && !activity.isFinishing()) {
						activity.doSignOut();
					}
				}
			});
		}
		
		@Override
		public void onResume() {
			super.onResume();
			this.setMessage(getResources().getString(R.string.signout_message));
		}
	}
}
