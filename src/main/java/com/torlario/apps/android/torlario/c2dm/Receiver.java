/*
 * Receives cloud-to-device push messages and registration callbacks, and turns each accepted
 * message into content provider rows and, in some cases, a status-bar notification. onMessage
 * drops a message if push is disabled, if it has no extras, or if its user id does not match the
 * signed-in user stored in the "authenticator_facebook" preferences. It then dispatches on the
 * action extra to one of three handlers. The friend-join and follow-collection handlers parse JSON
 * extras, insert friend (and collection) rows, stop if a matching notification row already exists,
 * insert a new notification row, and query summaries to build the text for notifyUser. The
 * cloud-ready handler signs in again to refresh the stored profile and auth token, then broadcasts
 * readiness, while a static flag behind a shared lock can stop notifications from being posted
 * without stopping the database writes.
 */
package com.torlario.apps.android.torlario.c2dm;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.facebook.android.Facebook;
import com.google.android.c2dm.C2DMBaseReceiver;
import com.torlario.apps.android.torlario.R;
import com.torlario.apps.android.torlario.api.Collection;
import com.torlario.apps.android.torlario.api.Friend;
import com.torlario.apps.android.torlario.api.Profile;
import com.torlario.apps.android.torlario.api.executor.SignIn;
import com.torlario.apps.android.torlario.api.executor.SignInFacebook;
import com.torlario.apps.android.torlario.provider.ProviderContract;
import com.torlario.apps.android.torlario.ui.NotificationsActivity;
import com.torlario.apps.android.torlario.utils.Logger;
import com.torlario.apps.android.json.JSONException;
import com.torlario.apps.android.json.JSONObject;
import com.torlario.apps.android.json.JSONTokener;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Set;
import java.util.TimeZone;

public class Receiver extends C2DMBaseReceiver
{
    /**
     * Action of the ordered broadcast sent by onError; only receivers holding
     * LOCAL_BROADCAST_ACTION_C2DM_REGISTRATION_ERROR_PERMISSION receive it.
     */
    public static final String LOCAL_BROADCAST_ACTION_C2DM_REGISTRATION_ERROR = "com.torlario.apps.android.torlario.intent.C2DM_REGISTRATION_ERROR";
    public static final String LOCAL_BROADCAST_ACTION_C2DM_REGISTRATION_ERROR_PERMISSION = "com.torlario.apps.android.torlario.permission.C2DM_REGISTRATION_ERROR";
    /**
     * Int extra on that broadcast, holding one of the C2DM_REGISTRATION_* codes below.
     */
    public static final String C2DM_EXTRA_REGISTRATION_ERROR = "com.torlario.apps.android.torlario.extra.REGISTRATION_ERROR";
    /**
     * Action of the ordered broadcast sent by onCloudReady after a successful sign-in, restricted
     * to holders of the matching permission.
     */
    public static final String LOCAL_BROADCAST_ACTION_CLOUD_READY = "com.torlario.apps.android.torlario.intent.CLOUD_READY";
    public static final String LOCAL_BROADCAST_ACTION_CLOUD_READY_PERMISSION = "com.torlario.apps.android.torlario.permission.CLOUD_READY";
    /**
     * Codes chosen by onError from the service's error string; any string it does not list maps to
     * C2DM_REGISTRATION_ERROR_UNKNOWN.
     */
    public static final int C2DM_REGISTRATION_ERROR_UNKNOWN = 0;
    public static final int C2DM_REGISTRATION_ERROR_ACCOUNT_MISSING = 1;
    public static final int C2DM_REGISTRATION_ERROR_AUTHENTICATION_FAILED = 2;
    public static final int C2DM_REGISTRATION_DEVICE_NOT_SUPPORTED = 3;

    /**
     * Keys read from the push message bundle; the friend and collection values are JSON object
     * strings parsed by the handlers.
     */
    private static final String EXTRA_USER_ID = "user";
    private static final String EXTRA_ACTION = "action";
    private static final String EXTRA_FRIEND_OBJECT = "friend";
    private static final String EXTRA_COLLECTION_OBJECT = "collection";

    /**
     * Values of the action extra, matched exactly and case-sensitively; the first two are also
     * written as notification_type in notification rows and used as the type in the duplicate
     * checks.
     */
    private static final String ACTION_FACEBOOK_JOIN = "fbJoin";
    private static final String ACTION_FOLLOW_COLLECTION = "followCol";
    private static final String ACTION_CLOUD_READY = "cloudReady";

    /**
     * Ids given to NotificationManager; posting again with the same id replaces the earlier
     * notification, so each kind shows as at most one entry, and clearNotification cancels all
     * three.
     */
    public static final int NOTIFICATION_FACEBOOK_JOIN = 8228;
    public static final int NOTIFICATION_FOLLOW_COLLECTION = 8229;
    public static final int NOTIFICATION_CLOUD_READY = 8230;

    /**
     * Lock for showNotifications_; both the setter and canShowNotifications synchronize on it, so
     * a value set on one thread is seen by the receiver's worker thread.
     */
    private static Object syncObject_ = new Object();
    /**
     * Starts true; while false, notifyUser posts nothing, but the handlers still insert their
     * rows.
     */
    private static boolean showNotifications_ = true;

    public Receiver()
    {
        super(PushNotification.SENDER_ID);
    }

    /**
     * Cancels every notification kind this receiver posts, whether or not it is currently shown.
     */
    public static void clearNotification(Context context)
    {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_FACEBOOK_JOIN);
        notificationManager.cancel(NOTIFICATION_FOLLOW_COLLECTION);
        notificationManager.cancel(NOTIFICATION_CLOUD_READY);
    }

    @SuppressWarnings("unused")
    public static void setShowNotifications(boolean show)
    {
        synchronized(syncObject_) {
            showNotifications_ = show;
        }
    }

    private static boolean canShowNotifications()
    {
        synchronized(syncObject_) {
            return showNotifications_;
        }
    }

    @Override
    protected void onMessage(
            Context context,
            Intent intent)
    {
        // Returns before logging or parsing anything, so a disabled setting leaves the provider
        // untouched.
        if (!PushNotification.isPushNotificationsEnabled(context)) {
            Logger.notify("C2DMReceiver", "PushNotificationsEnabled==false -- Ignoring notifications");
            return;
        }
        // Logs every extra through getString; an extra that is not a string logs as null.
        final Bundle extras = intent.getExtras();
        if (extras != null) {
            final Set<String> keys = extras.keySet();
            for (String key : keys) {
                String value = extras.getString(key);
                Logger.out(Logger.Cyan, "onMessage", "key='" + key + "' value='" + value + "'");
            }
        } else {
            // Without extras there is no user id or action to check, so nothing is dispatched.
            Logger.warn("C2DMReceiver", "onMessage: no extras");
            return;
        }
        // A message is accepted only when its user id equals the stored torlario_user_id; a
        // missing, empty or different id drops it.
        if (!extras.containsKey(EXTRA_USER_ID)) {
            Logger.warn("C2DMReceiver", "onMessage: key '" + EXTRA_USER_ID + "' does NOT exist");
            return;
        }
        final String userId = extras.getString(EXTRA_USER_ID);
        if (userId == null || userId.length() == 0) {
            Logger.warn("C2DMReceiver", "onMessage: key '" + EXTRA_USER_ID + "' is NOT valid");
            return;
        }
        // Same preferences file and key that onCloudReady writes after a sign-in; if no id has
        // been stored yet, every message is dropped.
        final SharedPreferences sharedPreferences = context.getSharedPreferences("authenticator_facebook", Context.MODE_PRIVATE);
        final String currentUserId = sharedPreferences.getString("torlario_user_id", null);
        if (currentUserId == null || currentUserId.length() == 0) {
            Logger.warn("C2DMReceiver", "onMessage: not logged in");
            return;
        }
        if (!currentUserId.equals(userId)) {
            // That should NEVER happen
            Logger.warn("C2DMReceiver", "onMessage: getting notification from another user. DAMN YOU C2DM!!!!");
            return;
        }
        if (!extras.containsKey(EXTRA_ACTION)) {
            Logger.warn("C2DMReceiver", "onMessage: key '" + EXTRA_ACTION + "' does NOT exist");
            return;
        }
        // Present but empty, or null, values are rejected as well as missing keys.
        final String action = extras.getString(EXTRA_ACTION);
        if (action == null || action.length() == 0) {
            Logger.warn("C2DMReceiver", "onMessage: key '" + EXTRA_ACTION + "' is NOT valid");
            return;
        }
        // Any other action, such as "FbJoin" with a different case, falls through to the
        // unknown-action warning.
        if (action.equals(ACTION_FACEBOOK_JOIN)) {
            this.onFacebookFriendJoinTorlario(extras);
        } else if (action.equals(ACTION_FOLLOW_COLLECTION)) {
            this.onFriendFollowCollection(extras);
        } else if (action.equals(ACTION_CLOUD_READY)) {
            this.onCloudReady(extras);
        } else {
            Logger.warn("C2DMReceiver", "onMessage: unknown action '" + action + "'");
        }
    }

    @Override
    public void onError(
            Context context,
            String errorId)
    {
        int error;
        if (errorId.equals("ACCOUNT_MISSING")) {
            error = C2DM_REGISTRATION_ERROR_ACCOUNT_MISSING;
        } else if (errorId.equals("AUTHENTICATION_FAILED")) {
            error = C2DM_REGISTRATION_ERROR_AUTHENTICATION_FAILED;
        } else if (errorId.equals("PHONE_REGISTRATION_ERROR")) {
            error = C2DM_REGISTRATION_DEVICE_NOT_SUPPORTED;
        } else {
            error = C2DM_REGISTRATION_ERROR_UNKNOWN;
        }
        final Intent intent = new Intent(LOCAL_BROADCAST_ACTION_C2DM_REGISTRATION_ERROR);
        intent.putExtra(C2DM_EXTRA_REGISTRATION_ERROR, error);
        this.getApplicationContext().sendOrderedBroadcast(intent, LOCAL_BROADCAST_ACTION_C2DM_REGISTRATION_ERROR_PERMISSION);
    }

    @Override
    public void onRegistered(
            Context context,
            String registrationId)
    {
        PushNotification.setTokenId(context, registrationId);
    }

    @Override
    public void onUnregistered(Context context)
    {
        PushNotification.setTokenId(context, null);
    }

    /**
     * Handles a friend-join message: the friend row is always inserted once the JSON parses, while
     * a notification row and a posted notification follow only if no join notification for this
     * friend exists yet.
     */
    private void onFacebookFriendJoinTorlario(Bundle extras)
    {
        if (!extras.containsKey(EXTRA_FRIEND_OBJECT)) {
            Logger.warn("C2DMReceiver", "onFacebookFriendJoinTorlario: key '" + EXTRA_FRIEND_OBJECT + "' does NOT exist");
            return;
        }
        final String tmp = extras.getString(EXTRA_FRIEND_OBJECT);
        if (tmp == null || tmp.length() == 0) {
            Logger.warn("C2DMReceiver", "onFacebookFriendJoinTorlario: key '" + EXTRA_FRIEND_OBJECT + "' is NOT valid");
            return;
        }
        // nextValue can return an array, string or number; the cast turns those into
        // ClassCastException, which is caught so only a JSON object reaches Friend.fromJSON.
        final JSONTokener tokener = new JSONTokener(tmp);
        JSONObject objectRoot;
        try {
            objectRoot = (JSONObject) tokener.nextValue();
        } catch (JSONException e) {
            Logger.warn("C2DMReceiver", "onFacebookFriendJoinTorlario: Unable to get root json object");
            return;
        } catch (ClassCastException e) {
            Logger.warn("C2DMReceiver", "onFacebookFriendJoinTorlario: Not a valid jsonObject");
            return;
        }
        final Friend friend = Friend.fromJSON(objectRoot);
        if (friend == null) {
            Logger.warn("C2DMReceiver", "onFacebookFriendJoinTorlario: Unable to parse Friend object");
            return;
        }
        final Context context = this.getApplicationContext();
        final ContentResolver contentResolver = context.getContentResolver();
        final Resources resources = context.getResources();
        // The friend row is inserted before the duplicate check, so friend data is written even
        // when the notification is later skipped.
        final ContentValues friendValues = new ContentValues();
        friendValues.put("friend_id", friend.getId());
        friendValues.put("friend_name", friend.getName());
        friendValues.put("friend_firstname", friend.getFirstname());
        friendValues.put("friend_lastname", friend.getLastname());
        friendValues.put("friend_username", friend.getUsername());
        friendValues.put("friend_picture", friend.getPicture());
        friendValues.put("friend_total_public_collections", friend.getTotalPublicCollections());
        contentResolver.insert(ProviderContract.Friend.CONTENT_URI, friendValues);
        // A join notification for the same friend id in either the read or unread list means the
        // friend was already announced; no row is added and nothing is posted.
        if (this.isFbJoinExists(contentResolver, friend.getId())) {
            return;
        }
        // Timestamp in UTC with milliseconds, followed by a literal space and "UTC"; the zone is
        // set explicitly because SimpleDateFormat otherwise uses the device's zone.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS 'UTC'");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The same ContentValues is cleared and reused, so the notification row holds only
        // notification columns and none of the friend columns.
        friendValues.clear();
        friendValues.put("notification_type", ACTION_FACEBOOK_JOIN);
        friendValues.put("notification_friend_id", friend.getId());
        friendValues.put("notification_date", dateFormat.format(GregorianCalendar.getInstance().getTime()));
        contentResolver.insert(ProviderContract.Notification.CONTENT_URI, friendValues);
        // Counts the rows behind FACEBOOK_JOIN_URI to decide between single and grouped text; a
        // null or empty cursor ends the method without posting.
        final Cursor fbJoinNotifications = contentResolver.query(ProviderContract.Notification.FACEBOOK_JOIN_URI, null, null, null, null);
        if (fbJoinNotifications == null || fbJoinNotifications.getCount() == 0) {
            if (fbJoinNotifications != null) {
                fbJoinNotifications.close();
            }
            return;
        }
        // Notify user
        String tickerText;
        String contentText;
        // Stays 0 for a single row; a number of 0 is not shown on the notification.
        int total = 0; // Default -- may be overridden
        final String friendName = this.forgeProfileName(friend);
        tickerText = resources.getString(R.string.notification_ticker_friend_joined, friendName);
        CharSequence titleText = resources.getString(R.string.app_name);
        // Example: one row gives the text naming this friend with no number; three rows give the
        // plural string for 3 and a number of 3.
        if (fbJoinNotifications.getCount() == 1) {
            contentText = resources.getString(R.string.notification_content_friend_joined, friendName);
        } else {
            total = fbJoinNotifications.getCount();
            contentText = resources.getQuantityString(R.plurals.number_of_friends_joined, total, total);
        }
        fbJoinNotifications.close();
        this.notifyUser(NOTIFICATION_FACEBOOK_JOIN, total,
                tickerText, titleText, contentText);
    }

    /**
     * Handles a follow-collection message: both friend and collection JSON must parse before
     * anything is written; then both rows are inserted, a notification row is added unless this
     * friend and collection pair already has one, and summary queries pick the text.
     */
    private void onFriendFollowCollection(Bundle extras)
    {
        if (!extras.containsKey(EXTRA_FRIEND_OBJECT)) {
            Logger.warn("C2DMReceiver", "onFriendFollowCollection: key '" + EXTRA_FRIEND_OBJECT + "' does NOT exist");
            return;
        }
        String tmp = extras.getString(EXTRA_FRIEND_OBJECT);
        if (tmp == null || tmp.length() == 0) {
            Logger.warn("C2DMReceiver", "onFriendFollowCollection: key '" + EXTRA_FRIEND_OBJECT + "' is NOT valid");
            return;
        }
        final JSONTokener jsonTokener = new JSONTokener(tmp);
        JSONObject objectRoot;
        try {
            objectRoot = (JSONObject) jsonTokener.nextValue();
        } catch (JSONException e) {
            Logger.warn("C2DMReceiver", "onFriendFollowCollection: Unable to get root json object");
            return;
        } catch (ClassCastException e) {
            Logger.warn("C2DMReceiver", "onFriendFollowCollection: Not a valid jsonObject");
            return;
        }
        final Friend friend = Friend.fromJSON(objectRoot);
        if (friend == null) {
            Logger.warn("C2DMReceiver", "onFriendFollowCollection: Unable to parse Friend object");
            return;
        }
        // The collection is checked only after the friend parsed; any failure here returns before
        // any database write.
        if (!extras.containsKey(EXTRA_COLLECTION_OBJECT)) {
            Logger.warn("C2DMReceiver", "onFriendFollowCollection: key '" + EXTRA_COLLECTION_OBJECT + "' does NOT exist");
            return;
        }
        tmp = extras.getString(EXTRA_COLLECTION_OBJECT);
        if (tmp == null || tmp.length() == 0) {
            Logger.warn("C2DMReceiver", "onFriendFollowCollection: key '" + EXTRA_COLLECTION_OBJECT + "' is NOT valid");
            return;
        }
        final JSONTokener collectionTokener = new JSONTokener(tmp);
        JSONObject objectCollection;
        try {
            objectCollection = (JSONObject) collectionTokener.nextValue();
        } catch (JSONException e) {
            Logger.warn("C2DMReceiver", "onFriendFollowCollection: Unable to get root json object");
            return;
        } catch (ClassCastException e) {
            Logger.warn("C2DMReceiver", "onFriendFollowCollection: Not a valid jsonObject");
            return;
        }
        final Collection collection = Collection.fromJSON(objectCollection);
        if (collection == null) {
            Logger.warn("C2DMReceiver", "onFriendFollowCollection: Unable to parse Collection object");
            return;
        }
        final Context context = this.getApplicationContext();
        final ContentResolver contentResolver = context.getContentResolver();
        final Resources resources = context.getResources();
        final ContentValues friendValues = new ContentValues();
        friendValues.put("friend_id", friend.getId());
        friendValues.put("friend_name", friend.getName());
        friendValues.put("friend_firstname", friend.getFirstname());
        friendValues.put("friend_lastname", friend.getLastname());
        friendValues.put("friend_username", friend.getUsername());
        friendValues.put("friend_picture", friend.getPicture());
        friendValues.put("friend_total_public_collections", friend.getTotalPublicCollections());
        contentResolver.insert(ProviderContract.Friend.CONTENT_URI, friendValues);
        // Collection row from the parsed JSON, inserted alongside the friend row whether or not
        // the notification is a duplicate.
        final ContentValues collectionValues = new ContentValues();
        collectionValues.put("collection_id", collection.getId());
        collectionValues.put("collection_name", collection.getName());
        collectionValues.put("collection_description", collection.getDescription());
        collectionValues.put("collection_creation_date", collection.getCreationDate());
        collectionValues.put("collection_update_date", collection.getUpdateDate());
        collectionValues.put("collection_total", collection.getTotal());
        collectionValues.put("collection_cover_image", collection.getCoverImage());
        collectionValues.put("collection_shared", collection.isShared());
        collectionValues.put("collection_followers_count", collection.getFollowersCount());
        contentResolver.insert(ProviderContract.Collection.CONTENT_URI, collectionValues);
        // The duplicate check matches on type, friend id and collection id, so the same friend
        // following a second collection still creates a new notification.
        if (this.isFollowCollectionExists(contentResolver, friend.getId(), collection.getId())) {
            return;
        }
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS 'UTC'");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        friendValues.clear();
        friendValues.put("notification_type", ACTION_FOLLOW_COLLECTION);
        friendValues.put("notification_friend_id", friend.getId());
        friendValues.put("notification_collection_id", collection.getId());
        friendValues.put("notification_date", dateFormat.format(GregorianCalendar.getInstance().getTime()));
        contentResolver.insert(ProviderContract.Notification.CONTENT_URI, friendValues);
        // Notify user
        final String friendName = this.forgeProfileName(friend);
        final String tickerText = resources.getString(R.string.notification_ticker_follow_collection, friendName, collection.getName());
        final CharSequence titleText = resources.getString(R.string.app_name);
        CharSequence contentText = null;
        // -1 marks that no branch chose a count; notifyUser runs only when a branch overwrote it
        // and set contentText.
        int total = -1; // Default -- may be overridden
        // Summary grouped by collection
        final Cursor friendsNotifications = contentResolver.query(ProviderContract.Notification.summaryBy(ProviderContract.Notification.SUMMARY_BY_COLLECTION), null, null, null, null);
        if (friendsNotifications == null || friendsNotifications.getCount() == 0) {
            if (friendsNotifications != null) {
                friendsNotifications.close();
            }
            return;
        }
        final int followersCountIndex = friendsNotifications.getColumnIndex("notification_follow_collection_followers_count");
        final int collectionNameIndex = friendsNotifications.getColumnIndex("collection_name");
        // One collection: a followers count of 1 reuses the ticker string with the name taken from
        // the cursor; a count of 4 gives the several-friends text with 4 and a notification number
        // of 4.
        if (friendsNotifications.getCount() == 1) {
            friendsNotifications.moveToFirst();
            final int followersCount = friendsNotifications.getInt(followersCountIndex);
            if (followersCount == 1) {
                total = 1;
                contentText = resources.getString(R.string.notification_ticker_follow_collection, friendName, friendsNotifications.getString(collectionNameIndex));
            } else {
                total = followersCount;
                contentText = resources.getString(R.string.notification_content_friends_follow_collection, total, friendsNotifications.getString(collectionNameIndex));
            }
        } else {
            // More than 1 collection --- find some more infos (summary grouped by friend)
            final Cursor summaryCursor = contentResolver.query(ProviderContract.Notification.summaryBy(ProviderContract.Notification.SUMMARY_BY_FRIEND), null, null, null, null);
            if (summaryCursor == null || summaryCursor.getCount() == 0) {
                if (summaryCursor != null) {
                    summaryCursor.close();
                }
                friendsNotifications.close();
                return;
            }
            // Example: one friend across 3 collections gives total 3 and the text naming that
            // friend with 3.
            if (summaryCursor.getCount() == 1) {
                // One friend => notification_content_follow_collections
                total = friendsNotifications.getCount();
                contentText = resources.getString(R.string.notification_content_follow_collections, friendName, total);
            } else {
                // More than 1 friend => notification_content_friends_follow_collections
                Cursor cursor = contentResolver.query(ProviderContract.Notification.FOLLOW_COLLECTION_URI, null, null, null, null);
                // A null cursor gives 0, which still passes the -1 check, so a notification is
                // posted with no number shown.
                total = cursor == null ? 0 : cursor.getCount();
                if (cursor != null) {
                    cursor.close();
                }
                contentText = resources.getString(R.string.notification_content_friends_follow_collections, summaryCursor.getCount(), friendsNotifications.getCount());
            }
            summaryCursor.close();
        }
        friendsNotifications.close();
        if (total != -1 && contentText != null) {
            this.notifyUser(NOTIFICATION_FOLLOW_COLLECTION, total,
                    tickerText, titleText, contentText);
        }
    }

    /**
     * Acts only when at least one account of the app's type exists and the stored activation flag
     * is false; it then signs in again and, on success, stores the profile and session token and
     * broadcasts readiness.
     */
    private void onCloudReady(Bundle extras)
    {
        final Context context = this.getApplicationContext();
        final AccountManager accountManager = AccountManager.get(context);
        final Account[] torlarioAccounts = accountManager.getAccountsByType("com.torlario.apps.android");
        // No account means no credentials for a sign-in, so nothing changes and no broadcast is
        // sent.
        if (torlarioAccounts.length == 0) {
            return;
        }
        final SharedPreferences sharedPreferences = this.getSharedPreferences("authenticator_facebook", Context.MODE_PRIVATE);
        boolean isUserActivated = sharedPreferences.getBoolean("torlario_user_is_activated", false);
        // Only the first account is used; an already activated user causes no sign-in and no
        // broadcast.
        if (torlarioAccounts[0] != null && !isUserActivated) {
            // Sign in again to get the latest profile
            Profile profile;
            String sessionId;
            // A stored access token selects the Facebook sign-in; a missing or empty one falls
            // back to the account's name and password.
            final String accessToken = sharedPreferences.getString("facebook_access_token", null);
            if (accessToken != null && accessToken.length() > 0) {
                // Login using Facebook
                final long accessTokenExpiration = sharedPreferences.getLong("facebook_access_token_expiration", 0L);
                final Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
                facebook.setAccessToken(accessToken);
                facebook.setAccessExpires(accessTokenExpiration);
                if (!facebook.isSessionValid()) {
                    return;
                }
                SignInFacebook signInFacebook = new SignInFacebook(this.getApplicationContext(), accessToken);
                // On failure the preferences, auth token and broadcast are all left alone, so a
                // later message can try again.
                if (!signInFacebook.execute()) {
                    // Failed to fetch profile information
                    return;
                }
                profile = signInFacebook.getProfile();
                sessionId = signInFacebook.getAuthenticationToken();
            } else {
                // Login using credentials
                final String username = torlarioAccounts[0].name;
                // The password comes from AccountManager for the first account and is passed with
                // the account name to SignIn.
                final String password = accountManager.getPassword(torlarioAccounts[0]);
                // Fetch latest profile information for UI
                final SignIn signIn = new SignIn(this.getApplicationContext(), username, password);
                if (!signIn.execute()) {
                    // Failed to fetch profile information
                    return;
                }
                profile = signIn.getProfile();
                sessionId = signIn.getAuthenticationToken();
            }
            // Saving profile information into SharedPreferences
            final SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
            // The stored user id is what onMessage compares incoming messages against, and
            // torlario_user_is_activated is what this method checks next time to decide whether to
            // sign in again.
            preferencesEditor.putString("torlario_user_id", profile.getUserId());
            preferencesEditor.putString("torlario_user_firstname", profile.getFirstname());
            preferencesEditor.putString("torlario_user_lastname", profile.getLastname());
            preferencesEditor.putString("torlario_user_name", profile.getFullName());
            preferencesEditor.putString("torlario_user_username", profile.getUsername());
            preferencesEditor.putString("torlario_user_picture", profile.getPicture());
            preferencesEditor.putInt("torlario_user_unread_items", profile.getUnreadItems());
            preferencesEditor.putInt("torlario_user_total_items", profile.getTotalItems());
            preferencesEditor.putInt("torlario_user_total_collections", profile.getTotalCollections());
            preferencesEditor.putInt("torlario_user_total_followed_collections", profile.getTotalFollowedCollections());
            preferencesEditor.putBoolean("torlario_user_is_activated", profile.isActivated());
            preferencesEditor.putString("torlario_user_registration_date", profile.getRegistrationDate());
            // commit writes synchronously, so the profile, including the torlario_user_id that
            // onMessage compares against, is stored before the auth token is set and the broadcast
            // goes out.
            preferencesEditor.commit();
            // Stores the new session id as the account's auth token under the
            // "com.torlario.apps.android.cd" token type.
            accountManager.setAuthToken(torlarioAccounts[0], "com.torlario.apps.android.cd", sessionId);
            // Notify that the cloud is ready to be used
            context.sendOrderedBroadcast(new Intent(LOCAL_BROADCAST_ACTION_CLOUD_READY), LOCAL_BROADCAST_ACTION_CLOUD_READY_PERMISSION);
        }
    }

    /**
     * Posts or replaces the notification with the given id; tapping it opens NotificationsActivity
     * and auto-cancel removes it.
     */
    private void notifyUser(int notificationId,
            int number,
            CharSequence ticker,
            CharSequence contentTitle,
            CharSequence contentText)
    {
        // Checked here, after the handlers have written their rows, so turning notifications off
        // hides the alert but keeps the stored notification.
        if (!Receiver.canShowNotifications()) {
            return;
        }
        final Context context = this.getApplicationContext();
        final Intent notificationIntent = new Intent(context, NotificationsActivity.class);
        // Request code 0 and flags 0 are the same on every call, so every notification kind opens
        // the same activity intent.
        final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setAutoCancel(true);
        // The count badge; callers pass 0 when there is a single item, and a number of 0 is not
        // shown.
        notificationBuilder.setNumber(number);
        notificationBuilder.setTicker(ticker);
        notificationBuilder.setContentTitle(contentTitle);
        notificationBuilder.setContentText(contentText);
        notificationBuilder.setContentIntent(contentIntent);
        notificationBuilder.setSmallIcon(R.drawable.torlario_notification_icon);
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Same id as an earlier call replaces that notification instead of adding a second one.
        notificationManager.notify(notificationId, notificationBuilder.getNotification());
    }

    /**
     * Picks a display name: first and last name joined by one space when both are non-empty, else
     * a non-empty username, else getName, which is returned as is even if null.
     */
    private String forgeProfileName(Friend friend)
    {
        String friendName = null;
        if (friend.getFirstname() != null && friend.getLastname() != null && friend.getFirstname().length() != 0 && friend.getLastname().length() != 0) {
            friendName = friend.getFirstname() + " " + friend.getLastname();
        }
        if (friendName == null && friend.getUsername() != null && friend.getUsername().length() != 0) {
            friendName = friend.getUsername();
        }
        if (friendName == null) {
            friendName = friend.getName();
        }
        return friendName;
    }

    /**
     * Returns true if a join notification for this friend id is found in the read list or, failing
     * that, the unread list; the query uses selection arguments, so the id is never spliced into
     * the SQL text.
     */
    private boolean isFbJoinExists(ContentResolver contentResolver, String friendId)
    {
        final StringBuilder tmp = new StringBuilder();
        tmp.append("notification_type");
        tmp.append(" = ? AND ");
        tmp.append("notification_friend_id");
        tmp.append(" = ?");
        final String[] selectionArgs = new String[] { Receiver.ACTION_FACEBOOK_JOIN, friendId };
        Cursor cursor = contentResolver.query(ProviderContract.Notification.readNotifications(), null, tmp.toString(), selectionArgs, null);
        // A null cursor counts as no match, so a failed query on both lists returns false and a
        // new notification is recorded.
        if (cursor != null) {
            final boolean exists = cursor.getCount() >= 1;
            cursor.close();
            if (exists) {
                return true;
            }
        }
        cursor = contentResolver.query(ProviderContract.Notification.unreadNotifications(), null, tmp.toString(), selectionArgs, null);
        if (cursor != null) {
            final boolean exists = cursor.getCount() >= 1;
            cursor.close();
            if (exists) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same two-step read-then-unread lookup as isFbJoinExists, with the collection id as a third
     * condition so the match is per friend and collection pair.
     */
    private boolean isFollowCollectionExists(ContentResolver contentResolver, String friendId, String collectionId)
    {
        final StringBuilder tmp = new StringBuilder();
        tmp.append("notification_type");
        tmp.append(" = ? AND ");
        tmp.append("notification_friend_id");
        tmp.append(" = ? AND ");
        tmp.append("notification_collection_id");
        tmp.append(" = ?");
        final String[] selectionArgs = new String[] { Receiver.ACTION_FOLLOW_COLLECTION, friendId, collectionId };
        Cursor cursor = contentResolver.query(ProviderContract.Notification.readNotifications(), null, tmp.toString(), selectionArgs, null);
        if (cursor != null) {
            final boolean exists = cursor.getCount() >= 1;
            cursor.close();
            if (exists) {
                return true;
            }
        }
        // The unread list is queried only when the read list had no match.
        cursor = contentResolver.query(ProviderContract.Notification.unreadNotifications(), null, tmp.toString(), selectionArgs, null);
        if (cursor != null) {
            final boolean exists = cursor.getCount() >= 1;
            cursor.close();
            if (exists) {
                return true;
            }
        }
        return false;
    }
}
