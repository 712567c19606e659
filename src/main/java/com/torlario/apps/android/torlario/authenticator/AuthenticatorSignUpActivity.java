package com.torlario.apps.android.torlario.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.torlario.apps.android.torlario.R;
import com.torlario.apps.android.torlario.api.Profile;
import com.torlario.apps.android.torlario.ui.dialog.MessageDialog;
import com.torlario.apps.android.torlario.ui.dialog.ProgressDialog;
import com.torlario.apps.android.torlario.ui.widget.ActionBarCompat;
import com.torlario.apps.android.torlario.utils.OSHelper;

/**
 * Sign-up screen. It checks the form, runs SignUpTask, and on success adds the account to the
 * device AccountManager and returns the account name and type as the activity result.
 */
public class AuthenticatorSignUpActivity extends FragmentActivity implements SignUpTask.SignUpTaskCallback
{
	private static final String TAG = AuthenticatorSignUpActivity.class.getSimpleName();
	
	private AccountManager accountManager_;
	private EditText editFirstname_;
	private EditText editLastname_;
	private EditText editEmail_;
	private EditText editUsername_;
	private EditText editPassword_;
	private EditText editPasswordConfirmation_;

	private String username_ = null;
	private String password_ = null;
	private SignUpTask signUpTask_ = null;
	private ProgressDialog progressDialog_ = null;

	/**
	 * True from onPause to onResume, while dialogs cannot be shown or dismissed.
	 */
	private boolean isPaused_ = false;

	/**
	 * Holds a sign-up result that arrived while paused; onResume delivers it and clears it.
	 */
	private Runnable pendingResult_ = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// On Honeycomb and later the platform action bar is hidden because the layout has its own
		// compat bar. Older versions drop the title bar and lock the screen to portrait.
		if(OSHelper.isHoneycomb())
		{
			getActionBar().hide();
		}
		else
		{
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		setContentView(R.layout.activity_sign_up);
		
		// Get access to the accounts of the device.
		accountManager_ = AccountManager.get(this);
		
		// Set up the compat action bar.
		final ActionBarCompat actionBar = (ActionBarCompat)findViewById(R.id.actionbar_compat);
		actionBar.setActivity(this);
		actionBar.showIcon();
		actionBar.showIconAsUp(true);
		
		editFirstname_ = (EditText)findViewById(R.id.signup_firstname);
		editLastname_ = (EditText)findViewById(R.id.signup_lastname);
		editUsername_ = (EditText)findViewById(R.id.signup_username);
		editEmail_ = (EditText)findViewById(R.id.signup_email);
		editPassword_ = (EditText)findViewById(R.id.signup_password);
		editPasswordConfirmation_ = (EditText)findViewById(R.id.signup_password_confirmation);
		
		final Button signUpButton = (Button)findViewById(R.id.button_signup);
		
		editPasswordConfirmation_.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				boolean handled = false;
				
				if((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
				{
					// The click is posted so it runs after this key event is handled. Returning
					// true consumes the Enter key, so it never reaches the field.
					v.post(new Runnable()
					{
						@Override
						public void run()
						{
							signUpButton.performClick();
						}
					});
					
					handled = true;
				}
				
				return handled;
			}
		});
	}

	@Override
	public void onPause()
	{
		super.onPause();
		
		isPaused_ = true;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		if(signUpTask_ != null)
		{
			// A cancelled AsyncTask never calls onPostExecute, so neither callback runs after the
			// screen is destroyed.
			signUpTask_.cancel(true);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		isPaused_ = false;
		if(pendingResult_ != null)
		{
			final Runnable pendingResult = pendingResult_;
			pendingResult_ = null;
			pendingResult.run();
		}
	}
	
	/**
	 * Fields are checked in this order: names, email, username, password. The first failure shows
	 * its message and stops sign-up. Whitespace-only values are accepted.
	 */
	public void onSignUp(View view)
	{
		final String firstname = editFirstname_.getText().toString();
		final String lastname = editLastname_.getText().toString();
		
		// Test if the firstname/lastname are not empty...
		if((firstname == null) || (firstname.length() == 0) || (lastname == null) || (lastname.length() == 0))
		{
			showErrorMessage(R.string.sign_up_firstname_lastname_missing);
			
			return;
		}
		
		final String email = editEmail_.getText().toString();
		
		// Test if the email is not empty...
		if((email == null) || (email.length() == 0))
		{
			showErrorMessage(R.string.sign_up_email_missing);
			
			return;
		}

		final String username = editUsername_.getText().toString();
		
		// Test if the username is not empty...
		if((username == null) || (username.length() == 0))
		{
			showErrorMessage(R.string.sign_up_username_missing);
			
			return;
		}
		
		final String password = editPassword_.getText().toString();
		final String passwordConfirmation = editPasswordConfirmation_.getText().toString();
		
		// Test if the password and confirmation are not empty and match...
		if((password == null) || (password.length() == 0) || (passwordConfirmation == null) || (passwordConfirmation.length() == 0)
				|| !password.equals(passwordConfirmation))
		{
			// One message covers an empty password, an empty confirmation and a mismatch.
			showErrorMessage(R.string.sign_up_password_and_confirmation_dont_match);
			
			return;
		}
		
		// Save the username and password to use them to create a account later on the process.
		username_ = username;
		// Kept here because the task callback returns only the profile and token, and the account
		// needs the name and password.
		password_ = password;
		
		// Show a progress bar while signing up.
		showProgressDialog();
		
		// Spawn a new task in charge of signing the user up.
		signUpTask_ = new SignUpTask(this, firstname, lastname, email, username, password, this);
		signUpTask_.execute();
	}
	
	private void showErrorMessage(int errorMessageResourceId)
	{
		final Resources res = getResources();
		
		showErrorMessage(res.getString(errorMessageResourceId));
	}
	
	private void showErrorMessage(String errorMessage)
	{
		final Resources res = getResources();
		final MessageDialog messageDialog = new MessageDialog();
		messageDialog.setTitle(res.getString(R.string.app_name));
		messageDialog.setTitleIcon(R.drawable.phone_dialog_icon_information);
		messageDialog.setMessage(errorMessage);
		messageDialog.setPositiveButtonListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				messageDialog.dismiss();
			}
		});
	
		messageDialog.show(getSupportFragmentManager(), "error_message");
	}
	
	private void showProgressDialog()
	{
		// Only one progress dialog is shown at a time. A second call while it is shown does
		// nothing.
		if(progressDialog_ == null)
		{
			// Get resources from context.
			final Resources res = getResources();

			progressDialog_ = new ProgressDialog();
			progressDialog_.setTitle(null);
			progressDialog_.setMessage(res.getString(R.string.authentication_facebook_authenticating));
			progressDialog_.show(getSupportFragmentManager(), "facebook_authentication_progress");
		}
	}
	
	private void hideProgressDialog()
	{
		// Hide the loading dialog as soon as possible.
		if(progressDialog_ != null)
		{
			progressDialog_.dismiss();
			// Cleared so the next showProgressDialog call creates a new dialog.
			progressDialog_ = null;
		}
	}
	
	// SignUpTask callback.
	
	@Override
	public void onSignUpSuccess(final Profile profile, final String authenticationToken)
	{
		if(isPaused_)
		{
			pendingResult_ = new Runnable()
			{
				@Override
				public void run()
				{
					onSignUpSuccess(profile, authenticationToken);
				}
			};
			return;
		}
		
		// Hide the loading dialog as soon as possible.
		if(progressDialog_ != null)
		{
			progressDialog_.dismiss();
			progressDialog_ = null;
		}
		
		// Try to extract the full user name from the profile.
		final String fullUserName = profile.getFullName();
		
		// Remember the user id.
		final SharedPreferences loginPreferences = getSharedPreferences("authenticator_facebook", 0);
		final SharedPreferences.Editor loginPreferencesEditor = loginPreferences.edit();
		// The user id goes into the "authenticator_facebook" preferences under
		// "torlario_user_id".
		loginPreferencesEditor.putString("torlario_user_id", profile.getUserId());
		loginPreferencesEditor.commit();

		// Add the user account to the phone accounts.
		// And make him syncable/enable auto-sync for the given provider.
		final Account account = new Account(username_, "com.torlario.apps.android");
		// The account must exist before its auth token and user data are attached. The password is
		// stored with the account.
		accountManager_.addAccountExplicitly(account, password_, null);
		accountManager_.setAuthToken(account, "com.torlario.apps.android.cd", authenticationToken);
		accountManager_.setUserData(account, "fullUserName", fullUserName);
		
		// Sync for this authority is turned on for the new account, and automatic sync is enabled.
		ContentResolver.setIsSyncable(account, "com.torlario.apps.android", 1);
		ContentResolver.setSyncAutomatically(account, "com.torlario.apps.android", true);
	
		// Pass the new account back to the account manager
		final Intent intent = new Intent();
		intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, username_);
		intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.torlario.apps.android");
		intent.putExtra(AccountManager.KEY_AUTHTOKEN, authenticationToken);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onSignUpFailed(final CharSequence errorMessage)
	{
		if(isPaused_)
		{
			pendingResult_ = new Runnable()
			{
				@Override
				public void run()
				{
					onSignUpFailed(errorMessage);
				}
			};
			return;
		}
		
		// Hide the loading dialog as soon as possible.
		if(progressDialog_ != null)
		{
			progressDialog_.dismiss();
			progressDialog_ = null;
		}
		
		// The server's message is shown in brackets after a fixed English prefix.
		showErrorMessage("Unable to sign up (" + errorMessage + ")");
	}
}
