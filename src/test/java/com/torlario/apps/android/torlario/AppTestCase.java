package com.torlario.apps.android.torlario;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.AsyncQueryHandler;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;

import com.torlario.apps.android.torlario.authenticator.AuthenticatorActivity;
import com.torlario.apps.android.torlario.authenticator.AuthenticatorContract;
import com.torlario.apps.android.torlario.server.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the replacement server with the shipped seed on a loopback port, the
 * app's API setting pointed at it, and a wait that lets the main looper run until a job is done.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestCase.RealAsyncQueryHandler.class)
public abstract class AppTestCase {

    /** Robolectric's own shadow answers a query at once; the app expects the answer later, as a device gives it. */
    @Implements(AsyncQueryHandler.class)
    public static class RealAsyncQueryHandler {
    }

    public static final String ACCOUNT_TYPE = "com.torlario.apps.android";

    protected Application app_;
    protected ApiServer server_;

    @Before
    public void startServer() throws Exception {
        app_ = RuntimeEnvironment.getApplication();
        server_ = ApiServer.start(new File("stubs/server/seed.json"));
        app_.getSharedPreferences(AuthenticatorContract.BACKEND_PREFERENCE, 0).edit()
                .putString("backend", server_.getBaseUrl()).commit();
    }

    /**
     * Ends a test only once the work it started is done: the app's background threads outlive it,
     * and one that reaches the content resolver after the test would bind the next test's provider
     * to this test's files.
     */
    @After
    public void stopServer() {
        Looper queries = ReflectionHelpers.getStaticField(AsyncQueryHandler.class, "sLooper");
        waitFor("the background work", () -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount()
                == 0 && (queries == null || shadowOf(queries).isIdle()) && shadowOf(Looper.getMainLooper()).isIdle());
        server_.stop();
    }

    /** Runs the main looper until done holds, or fails after 20 seconds. */
    public static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** How many rows the app's provider holds under uri. */
    protected int rows(Uri uri) {
        Cursor cursor = app_.getContentResolver().query(uri, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    protected Account[] accounts() {
        return AccountManager.get(app_).getAccountsByType(ACCOUNT_TYPE);
    }

    /** Signs in through the sign-in screen, as a user does, and returns that screen. */
    protected AuthenticatorActivity signIn(String username, String password) {
        AuthenticatorActivity activity = Robolectric.buildActivity(AuthenticatorActivity.class).setup().get();
        activity.findViewById(R.id.button_regular_signin).performClick();
        ((EditText) activity.findViewById(R.id.authentication_username)).setText(username);
        ((EditText) activity.findViewById(R.id.authentication_password)).setText(password);
        activity.findViewById(R.id.button_signin).performClick();
        return activity;
    }

    /** Signs in as the seed's main user and waits for the account. */
    protected void signInAsDemo() {
        Activity activity = signIn("demo@example.com", "demo1234");
        waitFor("the account", () -> accounts().length == 1 && activity.isFinishing());
    }
}
