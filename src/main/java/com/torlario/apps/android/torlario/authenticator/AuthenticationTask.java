/*
 * Runs a sign-in off the main thread and reports the outcome on it. The constructor used picks the
 * mode: a Facebook token or a username and password. doInBackground runs the matching SignIn or
 * SignInFacebook executor and copies either its profile and token or its error code and message
 * into fields. onPostExecute passes them to the callback.
 */
package com.torlario.apps.android.torlario.authenticator;

import android.content.Context;
import android.os.AsyncTask;

import com.torlario.apps.android.torlario.api.Profile;
import com.torlario.apps.android.torlario.api.executor.SignIn;
import com.torlario.apps.android.torlario.api.executor.SignInFacebook;

public class AuthenticationTask extends AsyncTask<Void, Integer, Boolean> {
  public interface AuthenticationTaskCallback {
    public void onAuthenticationSuccess(Profile profile, String authenticationToken);
    public void onAuthenticationFailed(int errorCode, CharSequence errorMessage);
  }

  private AuthenticationTaskCallback callback_;
  private Context context_;

  private String username_ = null;
  private String password_ = null;
  private String facebookToken_ = null;
  private Profile profile_;
  private CharSequence errorMessage_;
  private String authenticationToken_;
  private int errorCode_ = 0;

  public AuthenticationTask(final Context context, final String facebookToken, AuthenticationTaskCallback callback) {
    context_ = context;
    facebookToken_ = facebookToken;
    callback_ = callback;
  }

  public AuthenticationTask(final Context context, final String username, final String password, AuthenticationTaskCallback callback) {
    context_ = context;
    username_ = username;
    password_ = password;
    callback_ = callback;
  }

  @Override
  protected Boolean doInBackground(final Void... params) {
    // A null Facebook token selects the password path; the Facebook constructor given a null token
    // therefore runs SignIn with null credentials.
    if (facebookToken_ == null) {
      final SignIn signIn = new SignIn(context_, username_, password_);

      // On failure the executor's error code and message are copied before returning, since
      // onPostExecute reads only these fields.
      if (!signIn.execute()) {
        errorCode_ = signIn.getErrorCode();
        errorMessage_ = signIn.getErrorMessage();
        return false;
      }

      profile_ = signIn.getProfile();
      authenticationToken_ = signIn.getAuthenticationToken();
    }
    else {
      final SignInFacebook fbSignIn = new SignInFacebook(context_, facebookToken_);

      if (!fbSignIn.execute()) {
        errorCode_ = fbSignIn.getErrorCode();
        errorMessage_ = fbSignIn.getErrorMessage();
        return false;
      }

      profile_ = fbSignIn.getProfile();
      authenticationToken_ = fbSignIn.getAuthenticationToken();
    }

    return true;
  }

  @Override
  protected void onPostExecute(final Boolean result) {
    if (!result) {
      callback_.onAuthenticationFailed(errorCode_, errorMessage_);
    }
    else {
      callback_.onAuthenticationSuccess(profile_, authenticationToken_);
    }
  }
}
