package com.torlario.apps.android.torlario.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.torlario.apps.android.torlario.R;
import com.torlario.apps.android.torlario.utils.Logger;

/**
 * Account authenticator for the system account manager. Only the token type
 * "com.torlario.apps.android.cd" is recognised.
 */
public class Authenticator extends AbstractAccountAuthenticator {

  private static final String TAG = Authenticator.class.getSimpleName();

  private Context context_;

  public Authenticator(Context context) {
    super(context);
    context_ = context;
  }

  /**
   * The user has requested to add a new account to the system.  We return an
   * intent that will launch our login screen.
   */
  @Override
  public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
    Logger.info(TAG, "[>] addAccount(accountType: '" + accountType + "', authTokenType: '" + authTokenType + "')");

    // Returning KEY_INTENT makes the account manager launch the login activity instead of getting
    // a result directly. The response is passed along so the activity can answer it.
    final Intent intent = new Intent(context_, AuthenticatorActivity.class);

    intent.putExtra("accountAuthenticatorResponse", response);
    intent.putExtra("authenticationTokenType", authTokenType);
    // False marks this flow as adding an account rather than confirming one.
    intent.putExtra("confirmCredentials", false);

    final Bundle bundle = new Bundle();
    bundle.putParcelable(AccountManager.KEY_INTENT, intent);
    return bundle;
  }

  @Override
  public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response, Account account) throws NetworkErrorException {
    Logger.info(TAG, "getAccountRemovalAllowed");
    return super.getAccountRemovalAllowed(response, account);
  }

  /**
   * When no password is supplied, returns an intent that asks the user to
   * confirm the credentials of the account.
   */
  @Override
  public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle loginOptions) {
    Bundle bundle = null;

    // When a password is present, the method returns null.
    if (loginOptions != null && loginOptions.containsKey("password")) {
      // The supplied password is not checked here.
      loginOptions.getString("password");
    }
    else {
      final Intent intent = new Intent(context_, AuthenticatorActivity.class);

      // The account name is passed, and confirmCredentials true marks this as confirming an
      // existing account.
      intent.putExtra("authAccount", account.name);
      intent.putExtra("accountAuthenticatorResponse", response);
      intent.putExtra("confirmCredentials", true);

      bundle = new Bundle();
      bundle.putParcelable(AccountManager.KEY_INTENT, intent);
    }

    return bundle;
  }

  @Override
  public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
    // Property editing is not supported; the call always throws.
    throw new UnsupportedOperationException();
  }

  /**
   * Rejects unknown authentication token types; for the supported type no
   * result bundle is returned.
   */
  @Override
  public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle loginOptions) {
    final Bundle bundle;

    // A null authTokenType throws a NullPointerException here.
    if (!authTokenType.equals("com.torlario.apps.android.cd")) {
      Logger.warn(TAG, "[!] getAuthToken(accountName: " + account.name + ", authTokenType: " + authTokenType + "). Invalid Authentication Token Type");
      bundle = new Bundle();
      bundle.putString(AccountManager.KEY_ERROR_MESSAGE, "Invalid authentication token type");
      return bundle;
    }

    bundle = null;
    AccountManager.get(context_);

    return bundle;
  }

  /**
   * Provides a human readable authentication token type.
   *
   * @param authTokenType the token type, as it comes in to this object
   * @return The representation to be shown in the system preferences
   */
  @Override
  public String getAuthTokenLabel(String authTokenType) {
    // Unknown token types get no label.
    if (authTokenType.equals("com.torlario.apps.android.cd")) {
      return context_.getString(R.string.app_name);
    }
    return null;
  }

  @Override
  public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
    final Bundle result = new Bundle();

    // No feature is ever reported as supported, whatever is requested.
    result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
    return result;
  }

  @Override
  public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle loginOptions) {
    Logger.info(TAG, "[?] updateCredentials(accountName: " + account.name + ", authTokenType: " + authTokenType + ")");

    // No credential update is offered: the call only logs and returns null.
    return null;
  }
}
