/*
 * Constants shared by the authenticator: the account and token types, the shared-preferences file
 * name and its keys for the Facebook token and the cached profile, and the intent and user-data
 * keys. AuthenticatorActivity uses ACCOUNT_TYPE both as the account type and as the sync
 * authority.
 */
package com.torlario.apps.android.torlario.authenticator;

public class AuthenticatorContract {
	/**
	 * Constants
	 */
	public static final String ACCOUNT_TYPE = "com.torlario.apps.android";
	/**
	 * Token type under which the login token is stored, and the only type that
	 * AuthenticatorActivity returns in its result intent.
	 */
	public static final String AUTHENTICATION_TOKEN_TYPE_CLOUD_DRIVE = "com.torlario.apps.android.cd";

	/** Shared preferences name */
	public static final String PREF_NAME = "authenticator_facebook";
	/**
	 * Keys written to the PREF_NAME file after each successful login; the two Facebook keys are
	 * written only when a Facebook token is present.
	 */
	public static final String PREF_FACEBOOK_ACCESS_TOKEN = "facebook_access_token";
	public static final String PREF_FACEBOOK_ACCESS_TOKEN_EXPIRATION = "facebook_access_token_expiration";
	public static final String PREF_USER_ID = "torlario_user_id";
	public static final String PREF_USER_FIRSTNAME = "torlario_user_firstname";
	public static final String PREF_USER_LASTNAME = "torlario_user_lastname";
	public static final String PREF_USER_NAME = "torlario_user_name";
	public static final String PREF_USER_USERNAME = "torlario_user_username";
	public static final String PREF_USER_PICTURE = "torlario_user_picture";
	public static final String PREF_USER_UNREAD_ITEMS = "torlario_user_unread_items";
	public static final String PREF_USER_TOTAL_ITEMS = "torlario_user_total_items";
	public static final String PREF_USER_TOTAL_COLLECTIONS = "torlario_user_total_collections";
	public static final String PREF_USER_TOTAL_PUBLIC_COLLECTIONS = "torlario_user_total_public_collections";
	public static final String PREF_USER_TOTAL_FOLLOWED_COLLECTIONS = "torlario_user_total_followed_collections";
	public static final String PREF_USER_IS_ACTIVATED = "torlario_user_is_activated";
	public static final String PREF_USER_REGISTRATION_DATE = "torlario_user_registration_date";

	/** Backend activation preference information */
	public static final String BACKEND_V2_ACTIVATED = "backend_v2_activated";
	public static final String BACKEND_PREFERENCE = "backend";

	/**
	 * Value sent by the application when authenticating with Facebook Connect
	 */
	public final static String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";

	/**
	 * Authenticator key values
	 */
	public static final String KEY_AUTHENTICATION_TOKEN_TYPE = "authenticationTokenType";
	/**
	 * KEY_AUTHENTICATION_TOKEN_TYPE and KEY_CONFIRM_CREDENTIALS are read from the launching
	 * intent, the latter defaulting to false; KEY_FULL_USERNAME names the account user data that
	 * holds the profile's full name.
	 */
	public static final String KEY_CONFIRM_CREDENTIALS = "confirmCredentials";
	public static final String KEY_FULL_USERNAME = "fullUserName";
}
