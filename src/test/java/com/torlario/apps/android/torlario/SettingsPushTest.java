/*
 * Drives settings, source linking, push registration and push delivery through real activities,
 * services and broadcasts under Robolectric, against the stub ApiServer held in server_. Push
 * intents are broadcast the way the device would send them to the manifest's C2DM receiver.
 * runPushService then drains the services the receiver started and runs each Receiver service
 * until it stops itself, so it has to follow every broadcast. Results are checked on the server,
 * in the content provider through count, and in the shadow NotificationManager; source screens
 * come from sourceScreen, and their actions are found by shown text with viewWithText and find.
 */
package com.torlario.apps.android.torlario;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import com.torlario.apps.android.torlario.authenticator.AuthenticatorContract;
import com.torlario.apps.android.torlario.c2dm.PushNotification;
import com.torlario.apps.android.torlario.c2dm.Receiver;
import com.torlario.apps.android.torlario.provider.ProviderContract;
import com.torlario.apps.android.torlario.server.ApiServer;
import com.torlario.apps.android.torlario.syncadapter.SyncService;
import com.torlario.apps.android.torlario.ui.HomeActivity;
import com.torlario.apps.android.torlario.ui.NotificationsActivity;
import com.torlario.apps.android.torlario.ui.PublicProfileActivity;
import com.torlario.apps.android.torlario.ui.SourceActivity;
import com.torlario.apps.android.torlario.ui.SourceLinkActivity;
import com.torlario.apps.android.torlario.ui.phone.SettingsFragment;
import com.torlario.apps.android.torlario.ui.widget.SwitchButton;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings and sources, linking and unlinking a source, push registration, push messages as the
 * device delivers them, the notifications screen and the app's services.
 */
public class SettingsPushTest extends AppTestCase {

    /**
     * A friend in the JSON form that push messages carry it as a string extra, with two public
     * collections.
     */
    private static final String FRIEND = "{\"id\":\"u-alice\",\"name\":\"Alice Martin\",\"firstName\":\"Alice\","
            + "\"lastName\":\"Martin\",\"username\":\"alice\",\"totalPublicCollections\":2}";

    // ---------------------------------------------------------------------------------------
    // Settings and sources

    @Test
    public void settingsFromTheNavigationPanelShowThePushSwitchAndTheSources() {
        HomeActivity home = signedInHome();
        ListFragment navigation = (ListFragment) home.getSupportFragmentManager().findFragmentByTag("left_fragment");
        navigation.getListView().performItemClick(null, 4, 4);
        // The main fragment is swapped in asynchronously, so the test waits for a SettingsFragment
        // before reading its list.
        waitFor("the settings", () -> home.getMainFragment() instanceof SettingsFragment);
        ListView list = ((SettingsFragment) home.getMainFragment()).getListView();
        // The services are stored before the connections: wait for the list that shows both.
        waitFor("the five services and demo's connections", () -> {
            // populateItems lays out the list's rows so that getChildCount reflects the adapter;
            // it runs on every poll because the adapter changes while the data arrives.
            shadowOf(list).populateItems();
            // Six children: the push row at position 0 and the five service rows.
            return list.getChildCount() == 6
                    && row(list, "Photos").findViewById(R.id.inactive_layer).getVisibility() == View.GONE;
        });

        // The push switch sits in the first row; it starts checked, and a click must turn push off
        // in the app's stored setting.
        Checkable pushSwitch = (Checkable) list.getChildAt(0).findViewById(R.id.toggle_push_notifications);
        assertTrue(pushSwitch.isChecked());
        ((View) pushSwitch).performClick();
        assertFalse(PushNotification.isPushNotificationsEnabled(app_));
        // A click on the push row itself, rather than on its switch, opens the notifications
        // screen.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(NotificationsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        View docs = row(list, "Documents");
        // A visible inactive layer marks a service demo has no connection to; a connected service
        // has it GONE.
        assertEquals(View.VISIBLE, docs.findViewById(R.id.inactive_layer).getVisibility());
        View photos = row(list, "Photos");
        assertEquals(View.GONE, photos.findViewById(R.id.inactive_layer).getVisibility());

        // The child index serves as the position, which holds while the first row shown is row 0.
        list.performItemClick(photos, list.indexOfChild(photos), 0);
        Intent source = shadowOf(home).getNextStartedActivity();
        assertEquals(SourceActivity.class.getName(), source.getComponent().getClassName());
        assertEquals("conn-demo-photos", source.getStringExtra(SourceActivity.EXTRA_CONNECTION_ID));
        assertEquals("svc-photos", source.getStringExtra(SourceActivity.EXTRA_SERVICE_ID));
    }

    @Test
    public void aSourceThatNamesNoKindStillOpens() throws Exception {
        server_.stop();
        // Reads the seed from stubs/server/seed.json, relative to the working directory; if the
        // replaced text is not found, the server starts from the unchanged seed.
        String seed = new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8);
        server_ = ApiServer.start(new ByteArrayInputStream(
                seed.replace("\"kinds\": [\"music\"]", "\"kinds\": []").getBytes(StandardCharsets.UTF_8)));
        // The new server has its own base URL, so the app's backend preference is pointed at it
        // before signing in.
        app_.getSharedPreferences(AuthenticatorContract.BACKEND_PREFERENCE, 0).edit()
                .putString("backend", server_.getBaseUrl()).commit();
        signedIn();
        Activity source = sourceScreen("svc-music", "Music", null).get();
        // A service with an empty kinds list must still load far enough to show the Add action.
        waitFor("the Add action", () -> viewWithText(source, R.string.action_add) != null);
    }

    @Test
    public void linkingASourceThroughTheWebFlowConnectsIt() throws Exception {
        signedIn();
        ActivityController<SourceActivity> controller = sourceScreen("svc-docs", "Documents", null);
        Activity source = controller.get();
        waitFor("the Add action", () -> viewWithText(source, R.string.action_add) != null);
        viewWithText(source, R.string.action_add).performClick();
        // The Add action starts the link screen for a result; the test captures that intent and
        // stops the source screen, as when another activity covers it.
        Intent linkIntent = shadowOf(source).getNextStartedActivityForResult().intent;
        controller.pause().stop();

        SourceLinkActivity link = Robolectric.buildActivity(SourceLinkActivity.class, linkIntent).setup().get();
        // The web view loads nothing here: the service's page is fetched as the web view would,
        // and its redirect handed to the web view's client.
        HttpURLConnection authorize = (HttpURLConnection) new URL(linkIntent.getStringExtra(SourceLinkActivity.EXTRA_SOURCE_LINK)).openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read and handed to
        // the web view's client.
        authorize.setInstanceFollowRedirects(false);
        assertEquals(302, authorize.getResponseCode());
        WebView webView = (WebView) link.findViewById(R.id.webview);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, authorize.getHeaderField("Location"));
        // The client catching the redirect must finish the link screen with RESULT_OK.
        assertTrue(link.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(link).getResultCode());

        // The result is delivered by hand, then the source screen is restarted and resumed, which
        // is the order the platform uses when returning.
        shadowOf(source).receiveResult(linkIntent, Activity.RESULT_OK, shadowOf(link).getResultIntent());
        controller.restart().resume();
        waitFor("the Remove action", () -> viewWithText(source, R.string.action_remove) != null);
        assertEquals("demo", ((TextView) source.findViewById(R.id.account_handle)).getText().toString());
        assertTrue(linkedServices().contains("svc-docs"));
        // The new connection must exist both on the server and in the provider.
        assertEquals(1, count(ProviderContract.Connection.CONTENT_URI, "connection_service_id = 'svc-docs'"));
    }

    @Test
    public void unlinkingASourceRemovesItsConnection() {
        signedIn();
        Activity source = sourceScreen("svc-photos", "Photos", "conn-demo-photos").get();
        waitFor("the Remove action", () -> viewWithText(source, R.string.action_remove) != null);
        viewWithText(source, R.string.action_remove).performClick();
        // Idling lets the confirmation dialog fragment commit before it is looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) ((FragmentActivity) source).getSupportFragmentManager().findFragmentByTag("DIALOG_UNLINK_CONFIRMATION");
        dialog.getView().findViewById(R.id.dialog_button_ok).performClick();

        waitFor("the Add action", () -> viewWithText(source, R.string.action_add) != null);
        // Confirming must drop the connection from the server and from the provider, and bring
        // back the Add action.
        assertFalse(linkedServices().contains("svc-photos"));
        assertEquals(0, count(ProviderContract.Connection.CONTENT_URI, "connection_id = 'conn-demo-photos'"));
    }

    // ---------------------------------------------------------------------------------------
    // Push registration

    @Test
    public void registrationIsSentOnTheProfileSyncAndSwitchingPushOffRemovesIt() {
        signedInHome();
        // After the home screen is built, the services it queued are run; a token must then be
        // stored locally and reach the server for u-demo.
        runPushService();
        String token = PushNotification.getTokenId(app_);
        assertNotNull(token);
        waitFor("the token on the server", () -> server_.pushTokens("u-demo").contains(token));

        ActivityController<NotificationsActivity> screen = Robolectric.buildActivity(NotificationsActivity.class).setup();
        SwitchButton pushSwitch = (SwitchButton) screen.get().findViewById(R.id.actionbar_compat_action_button);
        assertTrue(pushSwitch.isChecked());
        // Switching push off queues the unregistration, which runs in the push service; both the
        // server token and the local token must go.
        pushSwitch.performClick();
        runPushService();
        waitFor("the token removed", () -> server_.pushTokens("u-demo").isEmpty());
        assertEquals(null, PushNotification.getTokenId(app_));
        // Leaving the screen lets status-bar notifications show again (a static flag).
        screen.pause();
    }

    @Test
    public void aRegistrationErrorReachesTheScreenThatDisablesPush() {
        HomeActivity home = signedInHome();
        runPushService();
        // A registration broadcast carrying an error extra, with the package name as its category,
        // as C2DM delivers it.
        Intent error = new Intent("com.google.android.c2dm.intent.REGISTRATION");
        error.addCategory(app_.getPackageName());
        error.putExtra("error", "PHONE_REGISTRATION_ERROR");
        app_.sendBroadcast(error);
        // The error is handled in the push service, so it has to run before the home screen can
        // show its dialog and push ends up disabled.
        runPushService();

        waitFor("the error dialog", () -> home.getSupportFragmentManager().findFragmentByTag("DIALOG_C2DM_REGISTRATION_ERROR") != null);
        assertFalse(PushNotification.isPushNotificationsEnabled(app_));
    }

    // ---------------------------------------------------------------------------------------
    // Push messages

    @Test
    public void aFacebookJoinStoresTheFriendAndNotifiesOnce() {
        signedIn();
        push("fbJoin", "friend", FRIEND);
        // Pushed twice to check duplicates: the friend is stored once, and there is one unread
        // notification.
        push("fbJoin", "friend", FRIEND);

        assertEquals(1, count(ProviderContract.Friend.CONTENT_URI, "friend_id = 'u-alice'"));
        assertEquals(1, count(ProviderContract.Notification.unreadNotifications(), "notification_type = 'fbJoin'"));
        // getSavedIntent unwraps the PendingIntent, whose target must be the notifications screen.
        Notification notification = notification(Receiver.NOTIFICATION_FACEBOOK_JOIN);
        assertEquals(NotificationsActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aFollowedCollectionStoresTheCollectionAndNotifies() {
        signedIn();
        // The followCol message carries both the friend and the collection as JSON; the collection
        // is stored, and the unread notification refers to its id.
        push("followCol", "friend", FRIEND, "collection",
                "{\"id\":\"col-demo-ideas\",\"name\":\"Ideas\",\"total\":0,\"followersCount\":1,\"shared\":true}");

        assertEquals(1, count(ProviderContract.Collection.CONTENT_URI, "collection_id = 'col-demo-ideas'"));
        assertEquals(1, count(ProviderContract.Notification.unreadNotifications(), "notification_collection_id = 'col-demo-ideas'"));
        assertNotNull(notification(Receiver.NOTIFICATION_FOLLOW_COLLECTION));
    }

    @Test
    public void cloudReadySignsInAgainAndItsBroadcastBecomesANotification() {
        signedIn();
        // As the app keeps a profile that was not activated yet when the user signed in.
        app_.getSharedPreferences("authenticator_facebook", 0).edit().putBoolean("torlario_user_is_activated", false).commit();
        // cloudReady must set the activation flag back to true, and its notification opens the
        // home screen.
        push("cloudReady");

        assertTrue(app_.getSharedPreferences("authenticator_facebook", 0).getBoolean("torlario_user_is_activated", false));
        Notification notification = notification(Receiver.NOTIFICATION_CLOUD_READY);
        assertEquals(HomeActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    // ---------------------------------------------------------------------------------------
    // Notifications screen

    @Test
    public void theNotificationsScreenListsMarksReadAndOpensTheProfile() {
        signedIn();
        push("fbJoin", "friend", FRIEND);
        // The screen is opened with the notification's own intent, as tapping it would.
        Intent open = shadowOf(notification(Receiver.NOTIFICATION_FACEBOOK_JOIN).contentIntent).getSavedIntent();
        ActivityController<NotificationsActivity> controller = Robolectric.buildActivity(NotificationsActivity.class, open).setup();
        NotificationsActivity screen = controller.get();
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        waitFor("the notification listed", () -> list.getAdapter().getCount() == 1);
        // Once the list is shown, every notification is marked read and the status bar is cleared.
        assertEquals(0, count(ProviderContract.Notification.unreadNotifications(), null));
        assertEquals(0, shadowOf((NotificationManager) app_.getSystemService(Context.NOTIFICATION_SERVICE)).size());

        shadowOf(list).populateItems();
        // Clicking the row opens the profile of the friend named in the notification.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent profile = shadowOf(screen).getNextStartedActivity();
        assertEquals(PublicProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("u-alice", profile.getStringExtra("com.torlario.apps.android.torlario.extra.USER_ID"));
        // Paused before the test ends, for the static flag noted in the registration test.
        controller.pause();
    }

    // ---------------------------------------------------------------------------------------
    // The app's services

    @Test
    public void theSyncAdapterServiceBindsItsAdapterAndCrashReportingStartsWithTheApplication() throws Exception {
        // Looks up the services in this package that handle the SyncAdapter action; the first must
        // be SyncService.
        List<ResolveInfo> services = app_.getPackageManager().queryIntentServices(
                new Intent("android.content.SyncAdapter").setPackage(app_.getPackageName()), 0);
        assertEquals(SyncService.class.getName(), services.get(0).serviceInfo.name);
        // Binding must return the sync adapter's binder, whose descriptor names the platform's
        // ISyncAdapter interface.
        IBinder binder = Robolectric.buildService(SyncService.class).create().get().onBind(new Intent("android.content.SyncAdapter"));
        assertEquals("android.content.ISyncAdapter", binder.getInterfaceDescriptor());

        assertTrue(app_ instanceof TorlarioApplication);
        assertNotNull(ACRA.getErrorReporter());
        // By name: ACRA sets it once per JVM, from whichever Robolectric sandbox started first.
        assertEquals(ErrorReporter.class.getName(), Thread.getDefaultUncaughtExceptionHandler().getClass().getName());
    }

    // ---------------------------------------------------------------------------------------
    // Helpers

    private HomeActivity signedInHome() {
        signedIn();
        // Signs in, marks the tour done, then builds the home screen.
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private void signedIn() {
        signInAsDemo();
        // Marking the tour as displayed lets the home screen be built directly, without the tour
        // first.
        app_.getSharedPreferences("TourActivity", 0).edit().putBoolean("tour_has_been_displayed", true).commit();
    }

    private ActivityController<SourceActivity> sourceScreen(String serviceId, String serviceName, String connectionId) {
        // Callers pass a null connection id for a service demo has not linked yet, as in the
        // linking tests.
        Intent intent = new Intent(app_, SourceActivity.class);
        intent.putExtra(SourceActivity.EXTRA_SERVICE_ID, serviceId);
        intent.putExtra(SourceActivity.EXTRA_SERVICE_NAME, serviceName);
        intent.putExtra(SourceActivity.EXTRA_CONNECTION_ID, connectionId);
        return Robolectric.buildActivity(SourceActivity.class, intent).setup();
    }

    /** Runs the push service on each intent the C2DM receiver handed it, as the device does. */
    private void runPushService() {
        // Idling first lets the broadcasts reach the receiver, which queues the service starts.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Each queued start gets a fresh Receiver service, and the loop waits until it stops
        // itself; the queue is read again each time, so services started meanwhile are run too.
        while ((intent = shadowOf(app_).getNextStartedService()) != null) {
            Receiver service = Robolectric.buildService(Receiver.class, intent).create().startCommand(0, 1).get();
            waitFor("the push service", () -> shadowOf(service).isStoppedBySelf());
        }
    }

    /** A push message for the signed-in user, delivered to the manifest's C2DM receiver. */
    private void push(String action, String... extras) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.addCategory(app_.getPackageName());
        intent.putExtra("user", "u-demo");
        intent.putExtra("action", action);
        // Extras come in name and value pairs; an odd count throws ArrayIndexOutOfBoundsException
        // at the last name.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        app_.sendBroadcast(intent);
        runPushService();
    }

    private Notification notification(int id) {
        NotificationManager manager = (NotificationManager) app_.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits until the id is posted to the shadow manager, then returns that notification.
        waitFor("notification " + id, () -> shadowOf(manager).getNotification(id) != null);
        return shadowOf(manager).getNotification(id);
    }

    private int count(Uri uri, String selection) {
        // The selection is a raw clause with no bound arguments; null counts every row at the uri.
        Cursor cursor = app_.getContentResolver().query(uri, null, selection, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @SuppressWarnings("unchecked")
    private List<String> linkedServices() {
        List<String> services = new ArrayList<String>();
        // Each connection holds a nested service map, whose id is collected.
        for (Object connection : (List<Object>) server_.read("u-demo", "/connections")) {
            services.add((String) ((Map<String, Object>) ((Map<String, Object>) connection).get("service")).get("id"));
        }
        return services;
    }

    private static View row(ListView list, String name) {
        // Only rows currently laid out are seen, which is why callers run populateItems first; a
        // missing name fails the test.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.source_name);
            if (text != null && text.getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static View viewWithText(Activity activity, int text) {
        // Resolves the string resource to its text and searches from the window's root view.
        return find(activity.getWindow().getDecorView().getRootView(), activity.getString(text));
    }

    private static View find(View view, String text) {
        // contentEquals compares styled text by its characters, and only a shown view counts,
        // which is how the waits tell when Add or Remove has appeared.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
