package com.torlario.apps.android.torlario.authenticator;

import android.content.Context;
import android.os.AsyncTask;

import com.torlario.apps.android.torlario.api.Profile;
import com.torlario.apps.android.torlario.api.executor.SignUp;

/**
 * Runs the SignUp call off the UI thread, then reports exactly one result to the callback on the
 * UI thread.
 */
public class SignUpTask extends AsyncTask<Void, Integer, Boolean>
{
	private String firstname_ = null;
	private String lastname_ = null;
	private String email_ = null;
	private String username_ = null;
	private String password_ = null;
	private SignUpTaskCallback callback_;
	private Profile profile_;
	private String authenticationToken_;
	
	private CharSequence errorMessage_;	
	private Context context_;

	public SignUpTask(Context context, String firstname, String lastname, String email, String username, String password, SignUpTaskCallback callback)
	{
		context_ = context;
		firstname_ = firstname;
		lastname_ = lastname;
		email_ = email;
		username_ = username;
		password_ = password;
		callback_ = callback;
	}
	
	@Override
	protected Boolean doInBackground(Void... params)
	{
		// This stays false unless execute() succeeds. Only in that case are the profile and token
		// filled in.
		Boolean success = false;
		
		// Make sync call to the server.
		SignUp signUpExecutor = new SignUp(context_, firstname_, lastname_, email_, username_, password_);
		
		// Fire the API call to the server and parse content received.
		if(!signUpExecutor.execute())
		{
			errorMessage_ = signUpExecutor.getErrorMessage();
		}
		else
		{
			// Extract the user's profile.
			profile_ = signUpExecutor.getProfile();
			// Extract the authentication token.
			authenticationToken_ = signUpExecutor.getAuthenticationToken();
			
			success = true;
		}
		
		return(success);
	}
	
	@Override
	protected void onPostExecute(Boolean success)
	{
		// onPostExecute runs on the UI thread, so the callbacks may touch views and dialogs.
		if(success == false)
		{
			callback_.onSignUpFailed(errorMessage_);
		}
		else
		{
			callback_.onSignUpSuccess(profile_, authenticationToken_);
		}
	}
	
	// Callback type used to notify calling object of the result of the signup process.
	
	public interface SignUpTaskCallback
	{
		void onSignUpSuccess(Profile profile, String authenticationToken);
		void onSignUpFailed(CharSequence errorMessage);
	}
}
