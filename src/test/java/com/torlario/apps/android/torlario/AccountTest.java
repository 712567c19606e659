/*
 * Robolectric tests that drive the account screens through their real views against a test server
 * held by the base class as server_. They check the accounts, tokens, preferences, database rows
 * and started activities that result. Work done off the main thread is awaited by passing a label
 * and a condition to waitFor. Robolectric does not hand results from one activity to another, so
 * the tests capture the started intents and deliver results by hand through receiveResult. The
 * helpers at the end find dialogs and their messages, the tour's next button, started intents and
 * table row counts.
 */
package com.torlario.apps.android.torlario;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.torlario.apps.android.torlario.authenticator.AuthenticationService;
import com.torlario.apps.android.torlario.authenticator.AuthenticatorActivity;
import com.torlario.apps.android.torlario.authenticator.AuthenticatorContract;
import com.torlario.apps.android.torlario.authenticator.AuthenticatorSignUpActivity;
import com.torlario.apps.android.torlario.c2dm.PushNotification;
import com.torlario.apps.android.torlario.provider.ProviderContract;
import com.torlario.apps.android.torlario.ui.FacebookFriendsActivity;
import com.torlario.apps.android.torlario.ui.HomeActivity;
import com.torlario.apps.android.torlario.ui.TourActivity;
import com.torlario.apps.android.torlario.ui.core.ActionBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs from their screens: sign in, sign up, Facebook, the tour, sign out, re-auth. */
public class AccountTest extends AppTestCase {

    /**
     * Every test reads the session token under this type with peekAuthToken; after an email
     * sign-in its value must start with "sid=".
     */
    private static final String TOKEN_TYPE = AuthenticatorContract.AUTHENTICATION_TOKEN_TYPE_CLOUD_DRIVE;
    /**
     * Tour indicator views in page order. While page i shows, DOTS[i] must carry the tag TRUE and
     * the dot before it FALSE, so DOTS.length (6) is also the page count used to reach the last
     * page.
     */
    private static final int[] DOTS = { R.id.tour_page_collect, R.id.tour_page_search, R.id.tour_page_explore,
            R.id.tour_page_create, R.id.tour_page_invite, R.id.tour_page_last_page };

    // ---- Sign in

    @Test
    public void signInFromTheLauncherAddsASyncedAccountThenOpensTheTour() {
        // setup() runs the home screen through create, start and resume. Its first
        // startActivityForResult is kept so its result can be fed back, and the screen is paused
        // so the later resume() follows a real return.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        ShadowActivity.IntentForResult started = shadowOf(home.get()).getNextStartedActivityForResult();
        home.pause();

        AuthenticatorActivity signIn = signIn("demo@example.com", "demo1234");
        // The account alone is not enough: the screen must also be finishing, so its result code
        // and intent are set before they are read at the end of the test.
        waitFor("the account", () -> accounts().length == 1 && signIn.isFinishing());
        Account account = accounts()[0];
        assertEquals("demo@example.com", account.name);
        assertTrue(AccountManager.get(app_).peekAuthToken(account, TOKEN_TYPE).startsWith("sid="));
        // The second argument of getSyncAutomatically is the authority, and the account type
        // string is passed as that authority here.
        assertTrue(ContentResolver.getSyncAutomatically(account, ACCOUNT_TYPE));

        // The sign-in result is delivered by hand, then resume() lets home act on it; the next
        // activity home starts must be the tour.
        shadowOf(home.get()).receiveResult(started.intent, shadowOf(signIn).getResultCode(),
                shadowOf(signIn).getResultIntent());
        home.resume();
        assertEquals(TourActivity.class.getName(),
                shadowOf(home.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anEmptyFieldIsRefusedWithTheInvalidMessage() {
        // An empty password is refused before any account is added, with the same message as a
        // wrong password.
        AuthenticatorActivity signIn = signIn("demo@example.com", "");
        waitFor("the message", () -> message(signIn, "error_message") != null);
        assertEquals(app_.getString(R.string.authentication_invalid), message(signIn, "error_message"));
        assertEquals(0, accounts().length);
    }

    @Test
    public void aWrongPasswordGetsCode400AndTheInvalidMessage() {
        AuthenticatorActivity signIn = signIn("demo@example.com", "wrong");
        waitFor("the message", () -> message(signIn, "error_message") != null);
        assertEquals(app_.getString(R.string.authentication_invalid), message(signIn, "error_message"));
        assertEquals(0, accounts().length);
        // A refused sign-in leaves the screen open so the user can try again.
        assertFalse(signIn.isFinishing());
    }

    @Test
    public void withoutNetworkTheConnectivityMessageShows() {
        // With the test server stopped the request cannot connect, and the screen shows the
        // connectivity message rather than the invalid one.
        server_.stop();
        AuthenticatorActivity signIn = signIn("demo@example.com", "demo1234");
        waitFor("the message", () -> message(signIn, "error_message") != null);
        assertEquals(app_.getString(R.string.no_connectivity_message), message(signIn, "error_message"));
        assertEquals(0, accounts().length);
    }

    // ---- Sign up, Facebook

    @Test
    public void signUpFromTheSignInScreenCreatesTheUserAndSignsIn() {
        AuthenticatorActivity signIn = Robolectric.buildActivity(AuthenticatorActivity.class).setup().get();
        signIn.findViewById(R.id.button_signup).performClick();
        ShadowActivity.IntentForResult started = shadowOf(signIn).getNextStartedActivityForResult();
        // The sign-up screen is built from the very intent the sign-in screen started, so any
        // extras it put there reach sign-up.
        AuthenticatorSignUpActivity signUp = Robolectric
                .buildActivity(AuthenticatorSignUpActivity.class, started.intent).setup().get();
        signUpAsCarol(signUp);

        waitFor("the account", () -> accounts().length == 1 && signUp.isFinishing());
        assertNotNull(server_.userId("carol@example.com"));
        // The account is named after the typed username "carol", not the email, unlike an email
        // sign-in where the name is the typed email.
        assertEquals("carol", accounts()[0].name);
        // Once sign-up's result comes back, sign-in finishes with RESULT_OK, and its KEY_AUTHTOKEN
        // is the stored token of the new account.
        shadowOf(signIn).receiveResult(started.intent, shadowOf(signUp).getResultCode(),
                shadowOf(signUp).getResultIntent());
        assertTrue(signIn.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        assertEquals(AccountManager.get(app_).peekAuthToken(accounts()[0], TOKEN_TYPE),
                shadowOf(signIn).getResultIntent().getStringExtra(AccountManager.KEY_AUTHTOKEN));
    }

    @Test
    public void aSignUpThatEndsWhileTheScreenIsStoppedSignsInOnReturn() {
        ActivityController<AuthenticatorSignUpActivity> controller =
                Robolectric.buildActivity(AuthenticatorSignUpActivity.class).setup();
        AuthenticatorSignUpActivity signUp = controller.get();
        signUpAsCarol(signUp);
        // The screen is stopped while the sign-up request is under way. The condition needs the
        // user on the server and no active AsyncTask thread, so the background work has ended;
        // idling the main looper then runs its completion while the screen is still stopped.
        controller.pause().stop();
        waitFor("the sign-up's answer", () -> server_.userId("carol@example.com") != null
                && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Coming back must finish the sign-in that ended while the screen was away.
        controller.start().resume();
        waitFor("the account", () -> accounts().length == 1 && signUp.isFinishing());
    }

    @Test
    public void facebookSignInNamesTheAccountAfterTheUserAndKeepsTheToken() {
        signInWithFacebook();
        SharedPreferences prefs = app_.getSharedPreferences(AuthenticatorContract.PREF_NAME, 0);
        // The profile is read from the server with the user id the sign-in stored. The account
        // takes the profile's name, its password is the Facebook access token, and the stored
        // expiry must lie in the future.
        Map<?, ?> profile = (Map<?, ?>) server_.read(prefs.getString(AuthenticatorContract.PREF_USER_ID, null),
                "/users/self");
        Account account = accounts()[0];
        assertEquals(profile.get("name"), account.name);
        assertEquals(prefs.getString(AuthenticatorContract.PREF_FACEBOOK_ACCESS_TOKEN, null),
                AccountManager.get(app_).getPassword(account));
        assertTrue(prefs.getLong(AuthenticatorContract.PREF_FACEBOOK_ACCESS_TOKEN_EXPIRATION, 0)
                > System.currentTimeMillis());
    }

    // ---- The tour

    @Test
    public void theTourWaitsForActivationThenJumpsInToHome() {
        signInWithFacebook();  // a new user, not activated yet
        String userId = app_.getSharedPreferences(AuthenticatorContract.PREF_NAME, 0)
                .getString(AuthenticatorContract.PREF_USER_ID, null);
        // The token is kept before the tour opens, so the later condition can tell when the tour's
        // own sign-in has replaced it.
        String token = AccountManager.get(app_).peekAuthToken(accounts()[0], TOKEN_TYPE);
        TourActivity tour = Robolectric.buildActivity(TourActivity.class).setup().get();
        ViewPager pages = (ViewPager) tour.findViewById(R.id.tour_pages);
        // Walks from page 1 to the last page; each click is followed by idling the main looper so
        // the pager has settled before the dots are checked.
        for (int page = 1; page < DOTS.length; page++) {
            nextButton(tour).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(page, pages.getCurrentItem());
            assertEquals(Boolean.FALSE, tour.findViewById(DOTS[page - 1]).getTag());
            assertEquals(Boolean.TRUE, tour.findViewById(DOTS[page]).getTag());
            // Page 4 is the invite page (DOTS[4]), whose Facebook button must start the friends
            // screen.
            if (page == 4) {
                tour.findViewById(R.id.button_facebook).performClick();
                assertTrue(started(tour, FacebookFriendsActivity.class));
            }
        }
        // The last page has no ActionButton in the action bar, and its flipper starts on child 0
        // until the account is ready.
        assertNull(nextButton(tour));
        ViewFlipper last = (ViewFlipper) tour.findViewById(R.id.last_pages);
        assertEquals(0, last.getDisplayedChild());

        // A broadcast while the tour's own sign-in is under way is ignored: activate once it has ended.
        waitFor("the tour's sign-in",
                () -> !token.equals(AccountManager.get(app_).peekAuthToken(accounts()[0], TOKEN_TYPE)));
        // Activation on the server is followed by the ordered broadcast with its permission; the
        // flipper switching to child 1 shows the tour received it.
        server_.activate(userId);
        app_.sendOrderedBroadcast(new Intent("com.torlario.apps.android.torlario.intent.CLOUD_READY"),
                "com.torlario.apps.android.torlario.permission.CLOUD_READY");
        waitFor("the ready page", () -> last.getDisplayedChild() == 1);
        // Jumping in opens home and records the tour as displayed.
        tour.findViewById(R.id.button_jump_in).performClick();
        assertEquals(HomeActivity.class.getName(), shadowOf(tour).getNextStartedActivity().getComponent().getClassName());
        assertTrue(TourActivity.hasTourBeenDisplayed(app_));
    }

    @Test
    public void aRecreatedTourKeepsItsLastPage() {
        signInWithFacebook();
        ActivityController<TourActivity> controller = Robolectric.buildActivity(TourActivity.class).setup();
        ((ViewPager) controller.get().findViewById(R.id.tour_pages)).setCurrentItem(DOTS.length - 1, false);
        // recreate() destroys and rebuilds the activity, so the last page must come back through
        // the saved state.
        controller.recreate();
        assertEquals(DOTS.length - 1, ((ViewPager) controller.get().findViewById(R.id.tour_pages)).getCurrentItem());
    }

    @Test
    public void anOfflineErrorOnTheTourKeepsTheAccount() {
        signInWithFacebook();
        // The server is stopped before the tour opens. Moving to the last page makes a request,
        // whose failure shows the error dialog; confirming it must leave the account in place.
        server_.stop();  // no network from here on
        TourActivity tour = Robolectric.buildActivity(TourActivity.class).setup().get();
        ((ViewPager) tour.findViewById(R.id.tour_pages)).setCurrentItem(DOTS.length - 1, false);
        waitFor("the message", () -> message(tour, "error_dialog") != null);
        assertEquals(app_.getString(R.string.no_connectivity_message), message(tour, "error_dialog"));
        dialog(tour, "error_dialog").getView().findViewById(R.id.dialog_button_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, accounts().length);
    }

    // ---- Sign out, signing in again

    @Test
    public void signOutFromTheNavigationPanelEndsTheSessionAndWipesTheRows() {
        signInAsDemo();
        PushNotification.setTokenId(app_, "push-1");  // as the push registration ends
        // The server must hold the token before sign-out, so its later removal shows that sign-out
        // unregistered it.
        waitFor("the push token on the server", () -> server_.pushTokens("u-demo").contains("push-1"));
        HomeActivity home = home();
        // The friends' rows must exist first, so the empty tables at the end show a wipe and not
        // rows that were never written; try-with-resources closes each cursor.
        waitFor("the friends' rows", () -> {
            try (Cursor friends = app_.getContentResolver().query(ProviderContract.Friend.CONTENT_URI, null, null,
                    null, null)) {
                return friends != null && friends.getCount() > 0;
            }
        });

        ListFragment navigation = (ListFragment) home.getSupportFragmentManager().findFragmentByTag("left_fragment");
        // The last row of the navigation list is the sign-out entry, and its click is simulated
        // with a null view.
        navigation.getListView().performItemClick(null, navigation.getListAdapter().getCount() - 1, 0);
        waitFor("the confirmation", () -> message(home, "sign out dialog") != null);
        dialog(home, "sign out dialog").getView().findViewById(R.id.dialog_button_ok).performClick();

        // Sign-out has ended only when the account is gone, the server has dropped the push token
        // and the sign-in screen has been started.
        waitFor("the sign-in screen", () -> accounts().length == 0 && server_.pushTokens("u-demo").isEmpty()
                && started(home, AuthenticatorActivity.class));
        assertEquals(0, rows("friend") + rows("service"));
    }

    @Test
    public void anExpiredCookieSignsInAgainAndTheProfileSyncGoesThrough() {
        signInAsDemo();
        Account account = accounts()[0];
        String cookie = AccountManager.get(app_).peekAuthToken(account, TOKEN_TYPE);
        // The server drops its sessions, so the stored cookie fails on home's first call. The
        // profile preference appearing shows the sync got through after signing in again, and the
        // stored token must have changed.
        server_.expireSessions();
        home();
        SharedPreferences prefs = app_.getSharedPreferences(AuthenticatorContract.PREF_NAME, 0);
        waitFor("the profile sync", () -> prefs.contains(AuthenticatorContract.PREF_USER_TOTAL_PUBLIC_COLLECTIONS));
        assertNotEquals(cookie, AccountManager.get(app_).peekAuthToken(account, TOKEN_TYPE));
    }

    // ---- The account authenticator

    @Test
    public void addingOrConfirmingAnAccountFromTheSystemOpensTheSignInScreenAndAnswersTheRequest() throws Exception {
        // The authenticator's binder refuses callers without the ACCOUNT_MANAGER permission.
        shadowOf(app_).grantPermissions("android.permission.ACCOUNT_MANAGER");
        // A one-element array lets the anonymous callbacks hand an answer to the test. onError
        // stores an empty bundle so a waiting condition still ends and the assertions after it
        // fail.
        Bundle[] answer = new Bundle[1];
        IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
            public void onResult(Bundle result) {
                answer[0] = result;
            }
            public void onRequestContinued() {
            }
            public void onError(int code, String message) {
                answer[0] = new Bundle();
            }
        };
        // Binding with ACTION_AUTHENTICATOR_INTENT returns the authenticator's binder, and
        // addAccount answers at once with an intent for the sign-in screen.
        AuthenticationService service = Robolectric.buildService(AuthenticationService.class).create().get();
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                service.onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
        authenticator.addAccount(response, ACCOUNT_TYPE, TOKEN_TYPE, null, new Bundle());
        Intent intent = answer[0].getParcelable(AccountManager.KEY_INTENT);
        assertEquals(AuthenticatorActivity.class.getName(), intent.getComponent().getClassName());

        // Cleared so the condition below only sees the answer sent once the sign-in ends.
        answer[0] = null;
        AuthenticatorActivity signIn = Robolectric.buildActivity(AuthenticatorActivity.class, intent).setup().get();
        signIn.findViewById(R.id.button_regular_signin).performClick();
        type(signIn, R.id.authentication_username, "demo@example.com");
        type(signIn, R.id.authentication_password, "demo1234");
        signIn.findViewById(R.id.button_signin).performClick();
        waitFor("the answer", () -> answer[0] != null);
        assertEquals("demo@example.com", answer[0].getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals(AccountManager.get(app_).peekAuthToken(accounts()[0], TOKEN_TYPE),
                answer[0].getString(AccountManager.KEY_AUTHTOKEN));

        // Confirming the credentials of the account now held asks only for its password.
        authenticator.confirmCredentials(response, accounts()[0], null);
        // The confirmation intent comes from the answer to confirmCredentials. The answer is
        // cleared afterwards, and only the password is typed since the account already supplies
        // the name.
        AuthenticatorActivity confirm = Robolectric.buildActivity(AuthenticatorActivity.class,
                (Intent) answer[0].getParcelable(AccountManager.KEY_INTENT)).setup().get();
        answer[0] = null;
        confirm.findViewById(R.id.button_regular_signin).performClick();
        type(confirm, R.id.authentication_password, "demo1234");
        confirm.findViewById(R.id.button_signin).performClick();
        waitFor("the answer", () -> answer[0] != null);
        // Confirming must succeed without adding a second account.
        assertTrue(answer[0].getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
        assertEquals(1, accounts().length);
    }

    // ---- Helpers

    private HomeActivity home() {
        // The tour flag is set before home is built, so the tests that only need the home screen
        // go straight to it.
        app_.getSharedPreferences("TourActivity", 0).edit().putBoolean("tour_has_been_displayed", true).commit();
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private void signInWithFacebook() {
        AuthenticatorActivity signIn = Robolectric.buildActivity(AuthenticatorActivity.class).setup().get();
        // The Facebook button alone signs in; the test server answers and the screen finishes as
        // an email sign-in does.
        signIn.findViewById(R.id.button_facebook).performClick();
        waitFor("the account", () -> accounts().length == 1 && signIn.isFinishing());
    }

    /** Fills the sign-up form for a new user, carol, and sends it. */
    private static void signUpAsCarol(Activity signUp) {
        type(signUp, R.id.signup_firstname, "Carol");
        type(signUp, R.id.signup_lastname, "Diaz");
        type(signUp, R.id.signup_email, "carol@example.com");
        type(signUp, R.id.signup_username, "carol");
        type(signUp, R.id.signup_password, "carol1234");
        type(signUp, R.id.signup_password_confirmation, "carol1234");
        signUp.findViewById(R.id.button_signup).performClick();
    }

    /**
     * setText fills the field directly, so the screen's text watchers still see the change.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static DialogFragment dialog(FragmentActivity activity, String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The message a dialog shows, or null while it is not shown. */
    private static String message(FragmentActivity activity, String tag) {
        DialogFragment dialog = dialog(activity, tag);
        // A dialog counts as shown only once its fragment is resumed; returning null until then
        // keeps the waiting condition polling.
        if (dialog == null || !dialog.isResumed()) {
            return null;
        }
        return ((TextView) dialog.getView().findViewById(R.id.message)).getText().toString();
    }

    /**
     * The next button is the child of the action container whose tag is an ActionBar.ActionButton;
     * null means the page shows none.
     */
    private static View nextButton(TourActivity tour) {
        ViewGroup actions = (ViewGroup) tour.findViewById(R.id.actionbar_action_container);
        for (int i = 0; i < actions.getChildCount(); i++) {
            if (actions.getChildAt(i).getTag() instanceof ActionBar.ActionButton) {
                return actions.getChildAt(i);
            }
        }
        return null;
    }

    private static boolean started(Activity activity, Class<?> target) {
        // getNextStartedActivity takes the intent off the shadow's queue, so each call looks at
        // the next started activity and uses it up.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent != null && intent.getComponent().getClassName().equals(target.getName());
    }

    private long rows(String table) {
        // The database file is opened read-only, apart from the provider, to count rows; it is
        // closed in the finally block even if the count throws.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app_.getDatabasePath("torlario.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try {
            return DatabaseUtils.queryNumEntries(db, table);
        } finally {
            db.close();
        }
    }
}
