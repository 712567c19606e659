/*
 * Shows a two-page sign-in screen, with a Facebook connect page and a username/password form held
 * in a view flipper, and turns a successful login into a device account for this authenticator.
 * Both paths start an AuthenticationTask. Its callbacks, onAuthenticationSuccess and
 * onAuthenticationFailed, close the progress dialog. On success the profile is saved to shared
 * preferences, the account is added or updated, and the activity finishes with a result for the
 * account manager. A sign-up activity launched for result can also finish this one with its own
 * result. Pausing cancels any running task, and a Facebook error raised while paused is held in
 * facebookError_ until the next resume.
 */
package com.torlario.apps.android.torlario.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ViewFlipper;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.torlario.apps.android.torlario.R;
import com.torlario.apps.android.torlario.api.Profile;
import com.torlario.apps.android.torlario.ui.dialog.MessageDialog;
import com.torlario.apps.android.torlario.ui.dialog.ProgressDialog;
import com.torlario.apps.android.torlario.utils.Logger;
import com.torlario.apps.android.torlario.utils.Metrics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Activity that displays login form to user and handles authentication.
 */
public class AuthenticatorActivity extends AccountAuthenticatorFragmentActivity implements
		AuthenticationTask.AuthenticationTaskCallback {
	private static final String TAG = AuthenticatorActivity.class.getSimpleName();

	/**
	 * Page indices must match the child order of the view flipper, because switchToPage passes
	 * currentPage_ straight to setDisplayedChild.
	 */
	private static final int PAGE_FACEBOOK_CONNECT = 0;
	private static final int PAGE_REGULAR_SIGN_IN = 1;
	/**
	 * Tracks the shown page so the back key can step from the form back to the Facebook page
	 * instead of leaving.
	 */
	private int currentPage_ = PAGE_FACEBOOK_CONNECT;

	/**
	 * Request codes that onActivityResult uses to route results: the Facebook one goes back to the
	 * Facebook object, and the sign-up one finishes this activity when the sign-up succeeds.
	 */
	private static final int ACTIVITY_FACEBOOK_TOKEN = 20;
	private static final int ACTIVITY_SIGNUP_TOKEN = 21;

	/** All Facebook Connect permissions requested by the application */
	private final static String[] FACEBOOK_PERMISSIONS = { "offline_access", "email", "read_stream", "publish_stream",
			"user_likes", "user_photos", "user_videos", "user_photo_video_tags", "user_checkins" };

	/**
	 * Read from the launching intent. When true, success only refreshes the password, token and
	 * user data of the existing account and returns a boolean result; no account is added and sync
	 * is not enabled.
	 */
	private boolean confirmCredentials_;

	/**
	 * Starts as the account name from the intent and is replaced by the typed text only for new
	 * accounts; after a Facebook login it becomes the profile's full name and the password becomes
	 * the Facebook access token.
	 */
	private String username_;
	private String password_;

	private String authTokenType_;
	/**
	 * True when the intent named no account. It decides whether the typed username is read and
	 * whether success adds the account or only resets its password.
	 */
	private boolean isNewAccount_;

	/**
	 * Kept so onPause can cancel the task and onResume can reshow progress for it; only onPause
	 * clears it.
	 */
	private AuthenticationTask authenticationTask_ = null;

	private EditText editTextUsername_;
	private EditText editTextPassword_;

	private AccountManager accountManager_;

	private Animation slideInFromLeftAnimation_;
	private Animation slideInFromRightAnimation_;
	private Animation slideOutToLeftAnimation_;
	private Animation slideOutToRightAnimation_;

	private ViewFlipper viewFlipper_;

	/**
	 * Non-null while a progress dialog is shown, which keeps showProgressDialog from stacking
	 * dialogs and hideProgressDialog from dismissing twice.
	 */
	private ProgressDialog progressDialog_ = null;

	/**
	 * Starts true and follows onPause/onResume; while it is true, Facebook callbacks neither show
	 * progress nor show errors.
	 */
	private boolean isPaused_ = true;

	/** Facebook Connect */
	private Facebook facebook_ = new Facebook(AuthenticatorContract.FACEBOOK_APP_ID);
	/**
	 * Facebook error message that arrived while paused; onResume shows it once and clears it.
	 */
	private String facebookError_ = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before the content view is set later in this method.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		super.onCreate(savedInstanceState);

		final Intent intent = getIntent();
		username_ = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
		authTokenType_ = intent.getStringExtra(AuthenticatorContract.KEY_AUTHENTICATION_TOKEN_TYPE);
		confirmCredentials_ = intent.getBooleanExtra(AuthenticatorContract.KEY_CONFIRM_CREDENTIALS, false);

		// A null account name in the intent means the caller wants a new account.
		isNewAccount_ = (username_ == null);
		setContentView(R.layout.activity_authentication);
		setActionBarOverlayContent(true);

		getTheActionBar().setVisibility(View.GONE);
		getTheActionBar().setIconResource(R.drawable.phone_actionbar_application_icon);
		getTheActionBar().showIcon();
		getTheActionBar().centerContent();

		accountManager_ = AccountManager.get(this);

		Account[] accounts = accountManager_.getAccountsByType(AuthenticatorContract.ACCOUNT_TYPE);

		// Only one account of this type is allowed, so adding a second one is refused: the form is
		// then left unwired, and dismissing the dialog finishes the activity. Confirming the
		// credentials of the existing account goes on to the form.
		if (isNewAccount_ && accounts.length > 0) {
			/**
			 * Prevent an authenticator to be created on this machine while already an account is associated with this
			 * device
			 */
			ErrorDialog messageDialog = new ErrorDialog();
			messageDialog.setMessage(R.string.authenticator_has_already_an_account);
			messageDialog.setFinishActivityOnDismiss(true);
			messageDialog.show(getSupportFragmentManager(), "authenticator_alert_message");
		}
		else {
			slideInFromLeftAnimation_ = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_from_left);
			slideInFromRightAnimation_ = AnimationUtils
					.loadAnimation(getApplicationContext(), R.anim.slide_in_from_right);
			slideOutToLeftAnimation_ = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_to_left);
			slideOutToRightAnimation_ = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_to_right);

			viewFlipper_ = (ViewFlipper) findViewById(R.id.authentication_pages);

			Button buttonFacebook = (Button) findViewById(R.id.button_facebook);
			buttonFacebook.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					onConnectWithFacebook();
				}
			});

			View buttonRegularSignIn = findViewById(R.id.button_regular_signin);
			buttonRegularSignIn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					onRegularSignIn();
				}
			});

			Button buttonSignUp = (Button) findViewById(R.id.button_signup);
			buttonSignUp.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					onSignUp(view);
				}
			});

			Button buttonSignIn = (Button) findViewById(R.id.button_signin);
			buttonSignIn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					onSignIn();
				}
			});

			editTextUsername_ = (EditText) findViewById(R.id.authentication_username);
			editTextPassword_ = (EditText) findViewById(R.id.authentication_password);
			// The same view as buttonSignIn, looked up again into a final local so the key
			// listener can click it.
			final Button signInButton = (Button) findViewById(R.id.button_signin);

			editTextPassword_.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View view, int keyCode, KeyEvent event) {
					// Enter on the password field acts as the sign-in button; only the key-down
					// event triggers it, and posting the click runs it after the key event has
					// been handled.
					if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
						view.post(new Runnable() {
							public void run() {
								signInButton.performClick();
							}
						});
						return true;
					}

					return false;
				}
			});

			// Prefills the account name from the intent; for a new account that name is null.
			editTextUsername_.setText(username_);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Set before the task is cancelled, so Facebook callbacks from now on store their errors
		// instead of showing dialogs.
		isPaused_ = true;

		// The cancelled task is dropped so onResume will not reshow progress for it; the user has
		// to start the login again.
		if (authenticationTask_ != null) {
			authenticationTask_.cancel(true);
			authenticationTask_ = null;

			hideProgressDialog();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		isPaused_ = false;

		// A stored Facebook error takes priority over reshowing progress.
		if (facebookError_ != null) {
			hideProgressDialog();

			showErrorMessage(facebookError_);
			facebookError_ = null;
		}
		else if ((progressDialog_ == null) && (authenticationTask_ != null)
				&& authenticationTask_.getStatus().equals(AsyncTask.Status.RUNNING)) {
			// Covers a Facebook login that completed while paused: onComplete started the task
			// without a dialog, so the dialog appears now if the task is still running.
			showProgressDialog();
		}
	}

	@Override
	public void onBackPressed() {
		if (currentPage_ == PAGE_REGULAR_SIGN_IN) {
			switchToPage(PAGE_FACEBOOK_CONNECT);
		}
		else {
			super.onBackPressed();
		}
	}

	/**
	 * Reads the form and starts a username/password AuthenticationTask behind the progress dialog;
	 * an empty username or password shows the invalid-credentials message instead. For an existing
	 * account, the name from the intent is used and the typed name is ignored.
	 */
	private void onSignIn() {
		if (isNewAccount_) {
			username_ = editTextUsername_.getText().toString();
		}

		password_ = editTextPassword_.getText().toString();

		if ((username_.length() != 0) && (password_.length() != 0)) {
			showProgressDialog();

			authenticationTask_ = new AuthenticationTask(this, username_, password_, this);
			authenticationTask_.execute();
		}
		else {
			showErrorMessage(R.string.authentication_invalid);
		}
	}

	private void onRegularSignIn() {
		switchToPage(PAGE_REGULAR_SIGN_IN);
	}

	/**
	 * Sets both flipper animations for the move. Going to the form slides it in from the right and
	 * out to the left, then focuses the username field and opens the keyboard when the slide-in
	 * ends. Going back slides the other way and hides the keyboard as soon as the form starts
	 * sliding out.
	 */
	private void switchToPage(int pageNumber) {
		Animation.AnimationListener inAnimationListener = null;
		Animation.AnimationListener outAnimationListener = null;
		// A page number other than the two known ones leaves both listeners null and animates as a
		// forward move.
		boolean isMovingForward = true;

		currentPage_ = pageNumber;

		switch (pageNumber) {
		case PAGE_REGULAR_SIGN_IN:
			inAnimationListener = new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					editTextUsername_.requestFocus();
					InputMethodManager inputMethodHelper = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodHelper.showSoftInput(editTextUsername_, InputMethodManager.SHOW_IMPLICIT);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}
			};

			break;

		case PAGE_FACEBOOK_CONNECT:
			outAnimationListener = new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
					InputMethodManager inputMethodHelper = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodHelper.hideSoftInputFromWindow(editTextUsername_.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					inputMethodHelper.hideSoftInputFromWindow(editTextPassword_.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			};

			isMovingForward = false;

			break;
		}

		if (isMovingForward) {
			slideInFromRightAnimation_.setAnimationListener(inAnimationListener);
			slideOutToLeftAnimation_.setAnimationListener(outAnimationListener);

			viewFlipper_.setInAnimation(slideInFromRightAnimation_);
			viewFlipper_.setOutAnimation(slideOutToLeftAnimation_);
		}
		else {
			slideInFromLeftAnimation_.setAnimationListener(inAnimationListener);
			slideOutToRightAnimation_.setAnimationListener(outAnimationListener);

			viewFlipper_.setInAnimation(slideInFromLeftAnimation_);
			viewFlipper_.setOutAnimation(slideOutToRightAnimation_);
		}

		viewFlipper_.setDisplayedChild(currentPage_);
	}

	/**
	 * Starts Facebook authorization with all requested permissions. The outcome arrives in
	 * onActivityResult under ACTIVITY_FACEBOOK_TOKEN, which hands it to authorizeCallback; the
	 * listener below then receives it.
	 */
	private void onConnectWithFacebook() {
		// Clears any error left from an earlier attempt, so onResume does not show a stale
		// message.
		facebookError_ = null;

		final AuthenticatorActivity activity = this;

		/** Facebook authentication */
		facebook_.authorize(this, FACEBOOK_PERMISSIONS, ACTIVITY_FACEBOOK_TOKEN, new Facebook.DialogListener() {
			@Override
			public void onComplete(Bundle values) {
				Logger.notify(TAG, "onComplete: expiration=" + facebook_.getAccessExpires() + " isValid="
						+ facebook_.isSessionValid());

				// While paused no dialog is shown; onResume shows one if the task is still
				// running.
				if (!isPaused_) {
					showProgressDialog();
				}

				// Uses the token-based AuthenticationTask constructor to log in to the app with
				// the Facebook access token.
				authenticationTask_ = new AuthenticationTask(activity, facebook_.getAccessToken(), activity);
				authenticationTask_.execute();
			}

			@Override
			public void onFacebookError(FacebookError e) {
				showFacebookErrorMessage(e.getMessage());

				Logger.error(TAG, "onFacebookError: error=" + e.getMessage());
			}

			@Override
			public void onError(DialogError e) {
				showFacebookErrorMessage(e.getMessage());

				Logger.error(TAG, "onError: error=" + e.getMessage());
			}

			@Override
			public void onCancel() {
				Logger.warn(TAG, "onCancel");
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
		// Facebook results are passed to the Facebook object; a successful sign-up ends this
		// activity with the sign-up's extras as the authenticator result.
		super.onActivityResult(requestCode, resultCode, returnIntent);

		if (requestCode == ACTIVITY_FACEBOOK_TOKEN) {
			facebook_.authorizeCallback(requestCode, resultCode, returnIntent);
		}
		else if (requestCode == ACTIVITY_SIGNUP_TOKEN) {
			// A cancelled or failed sign-up leaves this activity open on its current page.
			if (resultCode == RESULT_OK) {
				setAccountAuthenticatorResult(returnIntent.getExtras());
				setResult(RESULT_OK, returnIntent);
				finish();
			}
		}
	}

	private void onSignUp(View view) {
		startActivityForResult(new Intent(this, AuthenticatorSignUpActivity.class), ACTIVITY_SIGNUP_TOKEN);
	}

	/** Handlers in response to Async authentication task completion */
	@Override
	public void onAuthenticationFailed(int statusCode, CharSequence data) {
		// Callbacks that arrive after finish() has been called are ignored.
		if (!isFinishing()) {
			hideProgressDialog();

			// No active network or a status of 0 shows the connectivity message, 400 shows the
			// invalid-credentials message, and any other status shows the text the task passed in.
			if (!isOnline() || (statusCode == 0)) {
				showErrorMessage(R.string.no_connectivity_title, R.string.no_connectivity_message);
			}
			else if (statusCode == 400) {
				showErrorMessage(R.string.authentication_invalid);
			}
			else {
				showErrorMessage(data);
			}
		}
	}

	/**
	 * Records a just-signed-up metric when registration lies within five minutes of now. For
	 * example, a registration at 10:00:00 UTC plus five minutes gives 10:05:00, so a login at
	 * 10:03 counts and one at 10:06 does not. Null, empty or unparseable text records nothing.
	 */
	private void performRegistrationDateMetrics(String registrationDateAsText) {
		if ((registrationDateAsText != null) && (registrationDateAsText.length() != 0)) {
			// The pattern expects a literal " UTC" suffix and is parsed in the UTC zone.
			SimpleDateFormat dateFormat_ = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS 'UTC'");
			dateFormat_.setTimeZone(TimeZone.getTimeZone("UTC"));

			Calendar calendar;

			try {
				calendar = (Calendar) GregorianCalendar.getInstance().clone();
				calendar.setTime(dateFormat_.parse(registrationDateAsText));
			}
			catch (ParseException pe) {
				return;
			}

			/** Registrations within the last five minutes count as a new sign-up */
			calendar.add(Calendar.MINUTE, 5);

			final Calendar userRegistrationDate = calendar;
			final Calendar currentDate = (Calendar) GregorianCalendar.getInstance().clone();

			// The comparison is strict, so a login exactly five minutes after registration does
			// not count.
			if (currentDate.before(userRegistrationDate)) {
				Metrics.getInstance().justSignedUp();
			}
		}
	}

	/**
	 * Save user preferences and then create or update the Torlario Android account on the device
	 */
	@Override
	public void onAuthenticationSuccess(Profile profile, String authenticationToken) {
		// Ignored once the activity is finishing.
		if (!isFinishing()) {
			hideProgressDialog();

			// The full name is kept separately because it is always stored as the account's
			// full-username user data, even when username_ came from the form.
			final String username = profile.getFullName();

			SharedPreferences sharedPreferences = getSharedPreferences(AuthenticatorContract.PREF_NAME,
					Activity.MODE_PRIVATE);
			SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

			// Whenever the Facebook object holds a token, the account is named after the profile's
			// full name, its password is the token, and the token and its expiry are saved.
			if (facebook_.getAccessToken() != null) {
				username_ = profile.getFullName();
				password_ = facebook_.getAccessToken();

				sharedPreferencesEditor.putString(AuthenticatorContract.PREF_FACEBOOK_ACCESS_TOKEN,
						facebook_.getAccessToken());
				sharedPreferencesEditor.putLong(AuthenticatorContract.PREF_FACEBOOK_ACCESS_TOKEN_EXPIRATION,
						facebook_.getAccessExpires());
			}

			sharedPreferencesEditor.putString(AuthenticatorContract.PREF_USER_ID, profile.getUserId());
			sharedPreferencesEditor.putString(AuthenticatorContract.PREF_USER_FIRSTNAME, profile.getFirstname());
			sharedPreferencesEditor.putString(AuthenticatorContract.PREF_USER_LASTNAME, profile.getLastname());
			sharedPreferencesEditor.putString(AuthenticatorContract.PREF_USER_NAME, profile.getFullName());
			sharedPreferencesEditor.putString(AuthenticatorContract.PREF_USER_USERNAME, profile.getUsername());
			sharedPreferencesEditor.putString(AuthenticatorContract.PREF_USER_PICTURE, profile.getPicture());
			sharedPreferencesEditor.putInt(AuthenticatorContract.PREF_USER_UNREAD_ITEMS, profile.getUnreadItems());
			sharedPreferencesEditor.putInt(AuthenticatorContract.PREF_USER_TOTAL_ITEMS, profile.getTotalItems());
			sharedPreferencesEditor.putInt(AuthenticatorContract.PREF_USER_TOTAL_COLLECTIONS,
					profile.getTotalCollections());
			sharedPreferencesEditor.putInt(AuthenticatorContract.PREF_USER_TOTAL_FOLLOWED_COLLECTIONS,
					profile.getTotalFollowedCollections());
			sharedPreferencesEditor.putBoolean(AuthenticatorContract.PREF_USER_IS_ACTIVATED, profile.isActivated());
			sharedPreferencesEditor.putString(AuthenticatorContract.PREF_USER_REGISTRATION_DATE,
					profile.getRegistrationDate());

			// Preferences are committed before the metrics and account steps.
			sharedPreferencesEditor.commit();

			performRegistrationDateMetrics(profile.getRegistrationDate());

			// In confirm mode the account is assumed to exist already; only its password, token
			// and full name are refreshed, and the result carries just a true boolean.
			if (confirmCredentials_) {
				final Account account = new Account(username_, AuthenticatorContract.ACCOUNT_TYPE);

				accountManager_.setPassword(account, password_);
				accountManager_.setAuthToken(account, AuthenticatorContract.AUTHENTICATION_TOKEN_TYPE_CLOUD_DRIVE,
						authenticationToken);
				accountManager_.setUserData(account, AuthenticatorContract.KEY_FULL_USERNAME, username);

				final Intent intent = new Intent();
				intent.putExtra(AccountManager.KEY_BOOLEAN_RESULT, true);

				setAccountAuthenticatorResult(intent.getExtras());
				setResult(RESULT_OK, intent);
				finish();
			}
			else {
				final Account account = new Account(username_, AuthenticatorContract.ACCOUNT_TYPE);

				// A new account is added with no user-data bundle; for an existing one, only the
				// password is replaced.
				if (isNewAccount_) {
					accountManager_.addAccountExplicitly(account, password_, null);
				}
				else {
					accountManager_.setPassword(account, password_);
				}

				accountManager_.setAuthToken(account, AuthenticatorContract.AUTHENTICATION_TOKEN_TYPE_CLOUD_DRIVE,
						authenticationToken);
				accountManager_.setUserData(account, AuthenticatorContract.KEY_FULL_USERNAME, username);

				// Sync is switched on using the account type string as the sync authority.
				ContentResolver.setIsSyncable(account, AuthenticatorContract.ACCOUNT_TYPE, 1);
				ContentResolver.setSyncAutomatically(account, AuthenticatorContract.ACCOUNT_TYPE, true);

				final Intent intent = new Intent();
				intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, username_);
				intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, AuthenticatorContract.ACCOUNT_TYPE);

				// The token is returned only when the caller asked for the cloud-drive token type.
				if ((authTokenType_ != null)
						&& authTokenType_.equals(AuthenticatorContract.AUTHENTICATION_TOKEN_TYPE_CLOUD_DRIVE)) {
					intent.putExtra(AccountManager.KEY_AUTHTOKEN, authenticationToken);
				}

				setAccountAuthenticatorResult(intent.getExtras());
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	}

	/**
	 * The error overloads all end in the two-CharSequence version; the single-argument ones use
	 * the app name as the title.
	 */
	private void showErrorMessage(int errorMessageTitleResourceId, int errorMessageResourceId) {
		Resources resources = getResources();

		showErrorMessage(resources.getText(errorMessageTitleResourceId), resources.getText(errorMessageResourceId));
	}

	private void showErrorMessage(int errorMessageResourceId) {
		showErrorMessage(R.string.app_name, errorMessageResourceId);
	}

	private void showErrorMessage(CharSequence errorMessage) {
		showErrorMessage(getResources().getText(R.string.app_name), errorMessage);
	}

	private void showErrorMessage(CharSequence errorMessageTitle, CharSequence errorMessage) {
		getResources();

		ErrorDialog errorDialog = new ErrorDialog();
		// The title is set on the field directly and survives recreation through ErrorDialog's
		// saved state; a null title falls back to the app name.
		errorDialog.title_ = (errorMessageTitle != null) ? errorMessageTitle.toString() : null;
		errorDialog.setMessage(errorMessage);
		errorDialog.show(getSupportFragmentManager(), "error_message");
	}

	/**
	 * While paused the message is stored for onResume instead of being shown, and a later error
	 * overwrites an earlier one.
	 */
	private void showFacebookErrorMessage(String error) {
		if (!isPaused_) {
			hideProgressDialog();

			showErrorMessage(error);
		}
		else {
			facebookError_ = error;
		}
	}

	private boolean hasFacebookConnectFailed() {
		return (facebookError_ != null);
	}

	/**
	 * A second call while a dialog is shown does nothing. The Facebook-authenticating message is
	 * used for username logins as well.
	 */
	private void showProgressDialog() {
		if (progressDialog_ == null) {
			Resources resources = getResources();

			progressDialog_ = new ProgressDialog();
			progressDialog_.setTitle(null);
			progressDialog_.setMessage(resources.getString(R.string.authentication_facebook_authenticating));
			progressDialog_.show(getSupportFragmentManager(), "facebook_authentication_progress");
		}
	}

	private void hideProgressDialog() {
		if (progressDialog_ != null) {
			progressDialog_.dismiss();
			progressDialog_ = null;
		}
	}

	private void setBackground() {
	}

	/**
	 * True when the active network is connected or connecting; false when there is no connectivity
	 * service or no active network.
	 */
	public boolean isOnline() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connectivityManager != null) {
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

			if (networkInfo != null) {
				return networkInfo.isConnectedOrConnecting();
			}
		}

		return false;
	}

	/**
	 * Manage the error dialog for the Authentication page.
	 */
	public static class ErrorDialog extends MessageDialog {
		private static final String SAVED_FINISH_ACTIVITY = "errorDialog:finishActivity";
		private static final String SAVED_TITLE = "errorDialog:title";

		boolean finishActivity_ = false;
		String title_ = null;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// Saved values replace the field defaults, because a recreated fragment starts with a
			// null title and a false flag.
			if (savedInstanceState != null) {
				title_ = savedInstanceState.getString(SAVED_TITLE);
			}

			setTitle((title_ != null) ? title_ : getResources().getString(R.string.app_name));
			setTitleIcon(R.drawable.phone_dialog_icon_information);

			if (savedInstanceState != null) {
				finishActivity_ = savedInstanceState.getBoolean(SAVED_FINISH_ACTIVITY);
			}

			setPositiveButtonListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dismiss();

					if (finishActivity_) {
						Activity activity = getActivity();

						if ((activity != null) && (!activity.isFinishing())) {
							activity.finish();
						}
					}
				}

			});
		}

		@Override
		public void onSaveInstanceState(Bundle saveInstanceState) {
			super.onSaveInstanceState(saveInstanceState);

			saveInstanceState.putBoolean(SAVED_FINISH_ACTIVITY, finishActivity_);
			saveInstanceState.putString(SAVED_TITLE, title_);
		}

		public void setFinishActivityOnDismiss(boolean value) {
			finishActivity_ = value;
		}
	}
}
