/*
 * Process-wide wrapper over the WebKit CookieManager in which each write is followed by a
 * CookieSyncManager sync. init must run first, because it creates the CookieSyncManager instance
 * that the other methods fetch with getInstance. ensureTorlarioAuthenticationToken gets an auth
 * token from the first matching account and stores it as a cookie for the API cookie domain. After
 * the first success it only syncs.
 */
package com.torlario.apps.android.torlario.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.torlario.apps.android.torlario.api.ApiContract;

import java.io.IOException;

import org.apache.http.Header;

public class CookieStore {

    private static final String TAG = CookieStore.class.getSimpleName();

    private static final CookieStore cookieStore_ = new CookieStore();

    /**
     * Set only after a token has been written and never cleared, so resetCookies does not make the
     * next ensure call fetch a token again.
     */
    private boolean hasTorlarioAuthenticationToken_ = false;

    public static CookieStore getInstance() {
        return cookieStore_;
    }

    private CookieStore() {
    }

    public void init(Context context) {
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeExpiredCookie();
    }

    public void resetCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        CookieSyncManager.getInstance().sync();
    }

    public void updateCookies(String url, Header[] headers) {
        // Each header's value is stored as a separate cookie for the url; header names are
        // ignored.
        for (Header header : headers) {
            updateCookie(url, header.getValue());
        }
    }

    public void updateCookie(String url, String cookie) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setCookie(url, cookie);
        CookieSyncManager.getInstance().sync();
    }

    public String getCookie(String url) {
        CookieManager cookieManager = CookieManager.getInstance();
        return cookieManager.getCookie(url);
    }

    /**
     * blockingGetAuthToken waits for the authenticator, so this has to be called off the main
     * thread.
     */
    public void ensureTorlarioAuthenticationToken(Context applicationContext) {
        if (hasTorlarioAuthenticationToken_) {
            CookieSyncManager.getInstance().sync();
        } else {
            AccountManager accountManager = AccountManager.get(applicationContext);
            Account[] accounts = accountManager.getAccountsByType("com.torlario.apps.android");
            // If there is no account, the request is cancelled, the authenticator or I/O fails, or
            // the token is null, then nothing is stored and the flag stays false, so the next call
            // tries again.
            if (accounts.length != 0) {
                try {
                    // Only the first account is used; false means no notification is raised if the
                    // user needs to act.
                    String authToken = accountManager.blockingGetAuthToken(accounts[0], "com.torlario.apps.android.cd", false);
                    if (authToken != null) {
                        updateCookie(ApiContract.getCookieDomain(applicationContext), authToken);
                        hasTorlarioAuthenticationToken_ = true;
                    }
                }
                catch (OperationCanceledException oce) {}
                catch (AuthenticatorException ae) {}
                catch (IOException ie) {}
            }
        }
    }

}
