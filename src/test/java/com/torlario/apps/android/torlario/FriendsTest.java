/*
 * Drives the friends features through real activities under Robolectric, against the stub server
 * held in server_, signing in through signInAsDemo before anything is built. A screen is followed
 * to the next one by reading the intent it started (started) and building the target activity from
 * that intent, so each test walks the path a user would take. Views are found by the text they
 * show (text, row, shows) rather than by ids. List rows are tapped through their AdapterView so
 * the screens' own item-click listeners run. asAlice changes server data as the friend u-alice
 * would from her own app, and waitFor polls until the server, the provider or the views catch up.
 */
package com.torlario.apps.android.torlario;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.torlario.apps.android.torlario.provider.ProviderContract;
import com.torlario.apps.android.torlario.ui.FacebookFriendsActivity;
import com.torlario.apps.android.torlario.ui.FriendCollectionContentActivity;
import com.torlario.apps.android.torlario.ui.FullscreenActivity;
import com.torlario.apps.android.torlario.ui.HomeActivity;
import com.torlario.apps.android.torlario.ui.OpenLinkActivity;
import com.torlario.apps.android.torlario.ui.PublicProfileActivity;
import com.torlario.apps.android.torlario.ui.SearchActivity;
import com.torlario.apps.android.torlario.ui.core.ActionBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Friends: the friends panel, a friend's public profile and collections, following, followed
 * collections and inviting Facebook friends, from their screens against the replacement server.
 */
public class FriendsTest extends AppTestCase {

    /**
     * Prefix the app puts before each intent extra key; the tests join it to names such as USER_ID
     * to read the extras one screen hands to the next.
     */
    private static final String EXTRA = "com.torlario.apps.android.torlario.extra.";
    /** Ids of the action-bar actions: Follow/Unfollow and Invite (n), and the search button. */
    private static final int ACTION_FOLLOW = 2024;
    private static final int ACTION_INVITE = 2024;
    private static final int ACTION_SEARCH = 2025;

    // The jobs

    @Test
    public void friendsPanelListsFriendsRefreshesOnPullAndOpensProfilesAndTheInvite() throws Exception {
        // home() signs in and marks the tour as displayed, so the home screen is built directly.
        HomeActivity home = home();
        // After the left-side tap inhibitor is clicked, the test reads the fragment tagged
        // right_fragment as the friends panel.
        home.findViewById(R.id.core_activity_left_tap_inhibitor).performClick();
        View panel = home.getSupportFragmentManager().findFragmentByTag("right_fragment").getView();
        // row() finds the friend's list row, and shows() then needs a shown text view in that row
        // reading exactly "2", her count of public collections.
        waitFor("alice and her 2 public collections", () -> shows(row(panel, "Alice Martin"), "2"));
        // The picture is checked in the app's memory cache under the key u-alice_flist, not in the
        // view itself.
        waitFor("her picture", () -> app().getCacheSupport().getBitmapFromMemoryCache("u-alice_flist") != null);

        // Sharing a third collection publicly on the server as the friend means only a refresh can
        // raise the shown count from 2 to 3.
        asAlice("PUT", "/collections/col-alice-gifts", "{\"shared\": \"public\"}");
        // pull() sends a synthetic drag to the pull-to-refresh view, which starts the refresh.
        pull(panel.findViewById(R.id.pulltorefresh_view));
        waitFor("her 3 public collections", () -> shows(row(panel, "Alice Martin"), "3"));

        // tap() performs an item click, so the panel's own listener starts the profile, and
        // started() then checks the class of the activity it started.
        tap(panel, "Alice Martin");
        assertEquals("u-alice", started(home, PublicProfileActivity.class).getStringExtra(EXTRA + "USER_ID"));
        panel.findViewById(R.id.button_invite).performClick();
        started(home, FacebookFriendsActivity.class);
    }

    @Test
    public void publicProfileShowsTheFriendsLibraryWithItsNextPageAndHerCollections() {
        // The profile screen's pager holds the library and the collections page; the waits below
        // poll until the server data is shown.
        signInAsDemo();
        PublicProfileActivity profile = aliceProfile();
        View pager = profile.findViewById(R.id.fragment_pager);
        waitFor("her name", () -> shows(profile.findViewById(R.id.actionbar_title), "Alice Martin"));
        waitFor("her picture", () -> app().getCacheSupport().getBitmapFromMemoryCache("u-alice_flist") != null);
        waitFor("her library", () -> shows(pager, "Summit at sunrise"));
        // The row's parent is the list itself, because row() climbs until its parent is an
        // AdapterView.
        AbsListView library = (AbsListView) row(pager, "Summit at sunrise").getParent();
        // Selecting the last item scrolls the library to its end, which is what makes the next
        // page load, as the following waits show.
        library.setSelection(library.getCount() - 1);
        // Waiting for 11 stored rows shows the next page reached the provider before the list is
        // checked.
        waitFor("her next page", () -> rows(ProviderContract.Friend.buildFriendPublicContentUri("u-alice")) == 11);
        // scrollEnd re-selects the last item on each poll and returns true, so the list keeps
        // following its end as rows arrive and the last item gets laid out; shows() only sees
        // views that are shown.
        waitFor("its item", () -> library.getCount() == 11 && scrollEnd(library) && shows(pager, "Ridge in the fog"));

        profile.findViewById(R.id.button_collections).performClick();
        waitFor("her public collections", () -> shows(pager, "Mountain trips") && shows(pager, "Books to read"));
        // The collection the server keeps unshared must be absent; only public collections are
        // listed.
        assertTrue(!shows(pager, "Gift ideas"));
    }

    @Test
    public void aRefreshThatFailsKeepsTheFriendsLibrary() {
        signInAsDemo();
        View pager = aliceProfile().findViewById(R.id.fragment_pager);
        waitFor("her library", () -> shows(pager, "Summit at sunrise"));
        // Rows stored before the refresh, compared after it fails.
        int stored = rows(ProviderContract.Friend.buildFriendPublicContentUri("u-alice"));
        View pull = row(pager, "Summit at sunrise");
        // Climbs from the row to the enclosing PullToRefreshBase, the view that handles the drag.
        while (!(pull instanceof PullToRefreshBase)) {
            pull = (View) pull.getParent();
        }
        // With the stub server stopped, the refresh request cannot succeed.
        server_.stop();
        pull(pull);
        View progress = pull.findViewById(R.id.pull_to_refresh_progress);
        // The progress view going back to GONE marks the refresh as over, failed here.
        waitFor("the refresh to fail", () -> progress.getVisibility() == View.GONE);
        // The failed refresh must leave the stored rows as they were rather than clearing them.
        assertEquals(stored, rows(ProviderContract.Friend.buildFriendPublicContentUri("u-alice")));
    }

    @Test
    public void friendsCollectionShowsItsItemsOpensOneSearchesAndIsFollowedThenUnfollowed() {
        // aliceCollections leaves the profile on its collections page; aliceCollection taps one by
        // name and builds the collection screen from the intent that was started.
        FriendCollectionContentActivity collection = aliceCollection(aliceCollections(), "Books to read");
        View screen = collection.getWindow().getDecorView();
        waitFor("its item", () -> shows(screen, "Classic novels list"));
        tap(screen, "Classic novels list");
        Intent open = started(collection, OpenLinkActivity.class);
        // Robolectric does not start the next activity by itself, so the link screen is built from
        // the captured intent to see which URL its web view receives.
        Activity link = Robolectric.buildActivity(OpenLinkActivity.class, open).setup().get();
        WebView web = (WebView) link.findViewById(R.id.webview);
        waitFor("its page", () -> "https://example.com/alice/03".equals(shadowOf(web).getLastLoadedUrl()));
        // The search action opens the search screen scoped to this collection: SEARCH_IN and the
        // collection id travel in the intent, the id inside a nested bundle of provider arguments.
        action(collection, ACTION_SEARCH).performClick();
        Intent search = started(collection, SearchActivity.class);
        assertEquals(5, search.getIntExtra(EXTRA + "SEARCH_IN", 0));
        assertEquals("col-alice-books",
                search.getBundleExtra(EXTRA + "SEARCH_PROVIDER_ARGUMENTS").getString(EXTRA + "COLLECTION_ID"));

        // The label switches to Unfollow at once, but the server change comes later, so the test
        // waits on followed(), which reads the server, rather than on the button.
        ToggleButton follow = (ToggleButton) action(collection, ACTION_FOLLOW);
        follow.performClick();
        assertEquals("Unfollow", follow.getText().toString());
        waitFor("followed on the server", () -> followed().contains("col-alice-books"));
        // A second click must remove the collection from demo's followed list on the server.
        follow.performClick();
        waitFor("unfollowed on the server", () -> !followed().contains("col-alice-books"));
    }

    @Test
    public void aRecreatedFriendsCollectionKeepsItsFollowButton() {
        PublicProfileActivity profile = aliceCollections();
        tap(profile.findViewById(R.id.fragment_pager), "Books to read");
        // The collection screen is built through a controller so that it can be recreated, as on a
        // configuration change.
        ActivityController<FriendCollectionContentActivity> controller = Robolectric.buildActivity(
                FriendCollectionContentActivity.class, started(profile, FriendCollectionContentActivity.class)).setup();
        controller.recreate();
        // controller.get() returns the new instance after recreate, and its button must still
        // start from Follow.
        assertEquals("Follow", ((ToggleButton) action(controller.get(), ACTION_FOLLOW)).getText().toString());
    }

    @Test
    public void friendsCollectionShowsAnImagesPictureWhichOpensItsGallery() {
        FriendCollectionContentActivity collection = aliceCollection(aliceCollections(), "Mountain trips");
        View screen = collection.getWindow().getDecorView();
        // The thumbnail counts as loaded once its drawable is a BitmapDrawable with a bitmap set.
        waitFor("its picture", () -> shows(screen, "Summit at sunrise") && ((BitmapDrawable) ((ImageView) row(screen,
                "Summit at sunrise").findViewById(R.id.item_thumbnail_image_src)).getDrawable()).getBitmap() != null);
        tap(screen, "Summit at sunrise");
        Activity fullscreen = Robolectric.buildActivity(FullscreenActivity.class,
                started(collection, FullscreenActivity.class)).setup().get();
        // The full-screen gallery must hold two entries, and its selected entry must show its
        // image.
        Gallery gallery = (Gallery) fullscreen.findViewById(R.id.gallery);
        waitFor("its image", () -> gallery.getCount() == 2 && gallery.getSelectedView() != null
                && gallery.getSelectedView().findViewById(R.id.fullscreen_image).getVisibility() == View.VISIBLE);
    }

    @Test
    public void followedCollectionsOpenTheCollectionAndItsOwnersProfile() {
        HomeActivity home = home();
        // After the right-side tap inhibitor is clicked, the fragment tagged left_fragment is read
        // as the navigation panel.
        home.findViewById(R.id.core_activity_right_tap_inhibitor).performClick();
        View navigation = home.getSupportFragmentManager().findFragmentByTag("left_fragment").getView();
        waitFor("the navigation", () -> shows(navigation, "Followed Collections"));
        tap(navigation, "Followed Collections");
        View content = home.findViewById(R.id.core_activity_content);
        // slide() idles the main looper 20 ms on every poll and returns true, so the panel
        // animation moves on while the wait checks for the content.
        waitFor("mountain trips", () -> slide() && shows(content, "Mountain trips"));

        tap(content, "Mountain trips");
        Intent collection = started(home, FriendCollectionContentActivity.class);
        // Opened from the followed list, the intent carries the collection id, its owner's id and
        // a followed flag set to true.
        assertEquals("col-alice-mountains", collection.getStringExtra(EXTRA + "SELECTED_COLLECTION_ID"));
        assertEquals("u-alice", collection.getStringExtra(EXTRA + "SELECTED_FRIEND_ID"));
        assertTrue(collection.getBooleanExtra(EXTRA + "SELECTED_COLLECTION_FOLLOWED", false));
        // The owner view inside the row opens the owner's profile, apart from the click on the row
        // itself.
        row(content, "Mountain trips").findViewById(R.id.collection_owner).performClick();
        assertEquals("u-alice", started(home, PublicProfileActivity.class).getStringExtra(EXTRA + "USER_ID"));
    }

    @Test
    public void facebookFriendsWhoAreNotUsersYetAreInvitedThroughTheFacebookDialog() {
        signInAsDemo();
        FacebookFriendsActivity invite = Robolectric.buildActivity(FacebookFriendsActivity.class).setup().get();
        View list = invite.findViewById(android.R.id.list);
        // Only Facebook friends who are not users yet are listed; the friend who already uses the
        // app must be absent.
        waitFor("carla and dan", () -> shows(list, "Carla Diaz") && shows(list, "Dan Evans"));
        assertTrue(!shows(list, "Alice Martin"));
        tap(list, "Carla Diaz");
        // A selected row shows a colour of its own.
        assertTrue(background(row(list, "Carla Diaz")) != background(row(list, "Dan Evans")));
        tap(list, "Dan Evans");
        TextView button = (TextView) action(invite, ACTION_INVITE);
        // The invite label counts the selected friends: two taps give "Invite (2)".
        assertEquals("Invite (2)", button.getText().toString());
        button.performClick();
        // Clicking invite finishes the screen; the test checks no more than that.
        assertTrue(invite.isFinishing());
    }

    // What the code checks

    @Test
    public void aFriendsCollectionGoneFromTheServerShowsNotFound() throws Exception {
        PublicProfileActivity profile = aliceCollections();
        // Deleting the collection before the screen opens means its first load already finds
        // nothing.
        asAlice("DELETE", "/collections/col-alice-books", null);
        FriendCollectionContentActivity collection = aliceCollection(profile, "Books to read");
        waitFor("not found", () -> shows(collection.getWindow().getDecorView(), "Collection not found"));
    }

    @Test
    public void followingACollectionGoneMeanwhileShowsNotFound() throws Exception {
        FriendCollectionContentActivity collection = aliceCollection(aliceCollections(), "Books to read");
        View screen = collection.getWindow().getDecorView();
        waitFor("its item", () -> shows(screen, "Classic novels list"));
        // Here the collection is deleted after its items were shown, so the follow request is the
        // first to find it gone, and the items must give way to the not-found text.
        asAlice("DELETE", "/collections/col-alice-books", null);
        action(collection, ACTION_FOLLOW).performClick();
        waitFor("not found", () -> shows(screen, "Collection not found") && !shows(screen, "Classic novels list"));
    }

    // Helpers

    private HomeActivity home() {
        // Marks the tour as already displayed in its preferences before the home screen is built.
        signInAsDemo();
        app_.getSharedPreferences("TourActivity", 0).edit().putBoolean("tour_has_been_displayed", true).commit();
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private PublicProfileActivity aliceProfile() {
        // Callers sign in first; the profile opened is the one whose id is given in USER_ID.
        return Robolectric.buildActivity(PublicProfileActivity.class,
                new Intent(app_, PublicProfileActivity.class).putExtra(EXTRA + "USER_ID", "u-alice")).setup().get();
    }

    /** Demo on alice's profile, her public collections shown. */
    private PublicProfileActivity aliceCollections() {
        signInAsDemo();
        PublicProfileActivity profile = aliceProfile();
        profile.findViewById(R.id.button_collections).performClick();
        waitFor("her collections", () -> shows(profile.findViewById(R.id.fragment_pager), "Books to read"));
        return profile;
    }

    private static FriendCollectionContentActivity aliceCollection(PublicProfileActivity profile, String name) {
        // Needs a profile already on its collections page, as aliceCollections leaves it, and a
        // collection name shown in the pager.
        tap(profile.findViewById(R.id.fragment_pager), name);
        Intent intent = started(profile, FriendCollectionContentActivity.class);
        return Robolectric.buildActivity(FriendCollectionContentActivity.class, intent).setup().get();
    }

    private TorlarioApplication app() {
        return (TorlarioApplication) app_;
    }

    /** Ids of the collections demo follows, on the server. */
    @SuppressWarnings("unchecked")
    private List<String> followed() {
        List<String> ids = new ArrayList<String>();
        // server_.read gives the decoded JSON, a list of maps here, and each map's "id" is
        // collected.
        for (Object collection : (List<Object>) server_.read("u-demo", "/collections/followed")) {
            ids.add((String) ((Map<String, Object>) collection).get("id"));
        }
        return ids;
    }

    /** A request of alice's to the server, as her own app would make it. */
    private void asAlice(String method, String path, String json) throws Exception {
        // Signs in as the friend by posting a form to /sessions (setDoOutput turns the request
        // into a POST), then sends the session cookie from Set-Cookie with the real request.
        HttpURLConnection signIn = (HttpURLConnection) new URL(server_.getBaseUrl() + "/sessions").openConnection();
        signIn.setDoOutput(true);
        signIn.getOutputStream().write("username=alice&password=alice1234".getBytes(StandardCharsets.UTF_8));
        String cookie = signIn.getHeaderField("Set-Cookie");
        HttpURLConnection request = (HttpURLConnection) new URL(server_.getBaseUrl() + path).openConnection();
        request.setRequestMethod(method);
        request.setRequestProperty("Cookie", cookie);
        // A body is written only when json is given; the DELETE calls pass null.
        if (json != null) {
            request.setDoOutput(true);
            request.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        }
        // A rejected change fails the test here, before the app under test is checked.
        assertEquals(200, request.getResponseCode());
    }

    /** The first shown text view under root with that text, or null. */
    private static TextView text(View root, String text) {
        // A depth-first search that returns the first match; the text must be equal, and isShown()
        // skips views that are hidden, such as those on another pager page.
        if (root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        // The instanceof test in the loop condition ends the search at once for a leaf view.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = text(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static boolean shows(View root, String text) {
        // A null root, as when findViewById finds nothing, counts as not showing the text.
        return root != null && text(root, text) != null;
    }

    /** The row of the list or grid under root that shows text, or null. */
    private static View row(View root, String text) {
        // Climbs from the matching text view to the direct child of the nearest AdapterView, which
        // is the row; null when no text view matches.
        View row = text(root, text);
        while (row != null && !(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        return row;
    }

    /** The colour a row's background shows in its present state. */
    private static int background(View row) {
        // getCurrent() picks the drawable for the row's present state, such as selected, and its
        // default colour is what gets compared.
        return ((GradientDrawable) row.getBackground().getCurrent()).getColor().getDefaultColor();
    }

    /** Taps the row of the list or grid under root that shows text. */
    private static void tap(View root, String text) {
        View row = row(root, text);
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        // The position comes from the list, so the click carries the adapter's item id for that
        // row, as a real tap would.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** The view of the action-bar action with that id. */
    private static View action(Activity activity, int id) {
        // Matches children of the action bar whose tag is an ActionBar.Action with that id and
        // returns the first; with none, it fails with the id.
        ViewGroup actions = (ViewGroup) activity.findViewById(R.id.actionbar_action_container);
        for (int i = 0; i < actions.getChildCount(); i++) {
            Object tag = actions.getChildAt(i).getTag();
            if (tag instanceof ActionBar.Action && ((ActionBar.Action) tag).getId() == id) {
                return actions.getChildAt(i);
            }
        }
        throw new AssertionError("no action " + id);
    }

    private static Intent started(Activity from, Class<?> type) {
        // Each call takes the next activity from the shadow's queue of started activities, so
        // calls must follow the order in which the screen started them.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Drags the pull-to-refresh view down well past its header and lets go. */
    private static void pull(View view) {
        // Every event has the same time; with y at 5, then 60, then 900, the drag covers 895 px
        // down the middle of the view before it is released.
        long now = SystemClock.uptimeMillis();
        for (float[] step : new float[][] {{MotionEvent.ACTION_DOWN, 5}, {MotionEvent.ACTION_MOVE, 60},
                {MotionEvent.ACTION_MOVE, 900}, {MotionEvent.ACTION_UP, 900}}) {
            MotionEvent event = MotionEvent.obtain(now, now, (int) step[0], view.getWidth() / 2f, step[1], 0);
            view.dispatchTouchEvent(event);
            // Recycling hands the event back to MotionEvent's pool once it has been dispatched.
            event.recycle();
        }
    }

    /** Lets the panels slide: they step on the looper's clock and measure real time. */
    private static boolean slide() {
        // Always returns true, so it can sit inside a waitFor condition and move time on at each
        // poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return true;
    }

    private static boolean scrollEnd(AbsListView list) {
        // Like slide(), returns true so that it can sit inside a waitFor condition.
        list.setSelection(list.getCount() - 1);
        return true;
    }
}
