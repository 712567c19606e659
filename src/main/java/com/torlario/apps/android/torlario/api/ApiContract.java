package com.torlario.apps.android.torlario.api;

import android.content.Context;
import android.net.Uri;

import com.torlario.apps.android.torlario.authenticator.AuthenticatorContract;

/**
 * Addresses of the API. The base URL is a setting: the string under the key "backend" of the
 * SharedPreferences file "backend" (AuthenticatorContract.BACKEND_PREFERENCE), for example
 * "http://127.0.0.1:8080". Sign-out does not clear that file.
 */
public class ApiContract {

	/**
	 * Used while the setting is unset; a loopback address, so no outside host is ever called.
	 */
	private static final String DEFAULT_HOST = "http://localhost";

	/**
	 * Base URL with scheme and no trailing slash, e.g. "http://127.0.0.1:8080".
	 */
	public static String getHost(Context context) {
		String host = context.getSharedPreferences(AuthenticatorContract.BACKEND_PREFERENCE, Context.MODE_PRIVATE)
				.getString(AuthenticatorContract.BACKEND_PREFERENCE, null);
		if (host == null || host.length() == 0) {
			host = DEFAULT_HOST;
		}
		while (host.endsWith("/")) {
			host = host.substring(0, host.length() - 1);
		}
		return host;
	}

	/**
	 * The bare host name of the base URL, without scheme or port.
	 */
	public static String getHostname(Context context) {
		String hostname = Uri.parse(getHost(context)).getHost();
		return hostname == null ? "" : hostname;
	}

	/**
	 * The domain whose hosts receive the session cookie.
	 */
	public static String getDomain(Context context) {
		return getHostname(context);
	}

	/**
	 * The URL the session cookie is stored under in CookieManager.
	 */
	public static String getCookieDomain(Context context) {
		return getHost(context);
	}

	/**
	 * Replaces "__HOST__" in the template with the base URL.
	 */
	public static String getApiEndpoint(Context context, String template) {
		return template.replace("__HOST__", getHost(context));
	}

	/**
	 * Image proxy URL template; callers fill in __ITEM_ID__, __WIDTH__ and __HEIGHT__.
	 */
	public static String getProxyImage(Context context) {
		return getHost(context) + "/images/__ITEM_ID__?width=__WIDTH__&height=__HEIGHT__";
	}
}
