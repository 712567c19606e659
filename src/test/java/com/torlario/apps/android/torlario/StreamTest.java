/*
 * Robolectric tests that drive home's stream, search, link page, image gallery, navigation panel
 * and offline state through real views and synthetic key and touch events. They then check what
 * the views show, which intents were started and what the server holds. Most tests sign in and
 * start HomeActivity through home(), wait for a first page of ten rows, and then act. The touch
 * helpers build timed MotionEvent sequences and then advance the main looper so that posted work
 * and animations run, while frame() advances it by a single 20 ms step. The application, the
 * server and waitFor come from AppTestCase.
 */
package com.torlario.apps.android.torlario;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torlario.apps.android.torlario.cache.Cache;
import com.torlario.apps.android.torlario.ui.FullscreenActivity;
import com.torlario.apps.android.torlario.ui.HomeActivity;
import com.torlario.apps.android.torlario.ui.OpenLinkActivity;
import com.torlario.apps.android.torlario.ui.SearchActivity;
import com.torlario.apps.android.torlario.ui.core.ActionBar;
import com.torlario.apps.android.torlario.ui.core.CoreActivityLayers;
import com.torlario.apps.android.torlario.ui.phone.CollectionsListFragment;
import com.torlario.apps.android.torlario.ui.phone.FollowedCollectionsFragment;
import com.torlario.apps.android.torlario.ui.phone.NavigationFragment;
import com.torlario.apps.android.torlario.ui.phone.SearchTrailFragment;
import com.torlario.apps.android.torlario.ui.phone.SettingsFragment;
import com.torlario.apps.android.torlario.ui.phone.StreamFragment;
import com.torlario.apps.android.torlario.ui.phone.UserProfileFragment;
import com.torlario.apps.android.torlario.ui.widget.ExtendedImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The stream on home and what a user does with its items, against the replacement server. */
public class StreamTest extends AppTestCase {

    @Test
    public void streamShowsDaysAndThumbnailsPagesOnScrollAndRefreshesOnPull() {
        HomeActivity home = home();
        ListView list = list(home);
        waitFor("the first page", () -> list.getCount() == 10);

        // The newest item opens its day's section; the next one, the same day, does not.
        View first = list.getChildAt(0);
        assertEquals(View.VISIBLE, first.findViewById(R.id.section_header_placeholder).getVisibility());
        assertTrue(((TextView) first.findViewById(R.id.section_header_text)).getText().toString().contains("24, 2024"));
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.section_header_placeholder).getVisibility());
        ImageView thumbnail = (ImageView) first.findViewById(R.id.image_source);
        // The thumbnail arrives asynchronously, so the wait passes only once the ImageView holds a
        // BitmapDrawable whose bitmap is non-null.
        waitFor("the thumbnail", () -> thumbnail.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) thumbnail.getDrawable()).getBitmap() != null);

        // Selecting the last of the ten rows scrolls to the end of the list, which makes the
        // stream fetch the next page. Each polling step calls frame() so that layout and loading
        // can proceed, and the count grows from 10 to 14.
        list.setSelection(9);
        waitFor("the next page", () -> { frame(); return list.getCount() == 14; });

        // The list goes back to the top and gets one layout pass before the pull, so the drag
        // starts with the first row in view.
        list.setSelection(0);
        frame();
        View stream = stream(home).getView();
        pull(stream.findViewById(R.id.pulltorefresh_view));
        // A refresh reloads the first page and drops what it no longer holds.
        waitFor("the refreshed first page", () -> list.getCount() == 10);
        // After a completed refresh, this label under the pull header carries the "Last Updated: "
        // prefix.
        TextView lastUpdate = (TextView) stream.findViewById(R.id.pull_to_refresh_last_update);
        assertTrue(lastUpdate.getText().toString().startsWith("Last Updated: "));
    }

    @Test
    public void longPressHideTakesTheItemOffTheStreamAndTheServer() {
        HomeActivity home = home();
        ListView list = list(home);
        waitFor("the first page", () -> list.getCount() == 10);

        // A long press on the top row opens the dialog tagged DIALOG_HIDE_SHARE, and choose() taps
        // its Hide row.
        longPress(list, 0);
        choose(home, "DIALOG_HIDE_SHARE", "Hide");
        // The wait compares the title in the top row with the hidden item's title, so it passes
        // once another item has taken that row.
        waitFor("the hidden item gone", () -> !"Sourdough starter guide".equals(title(list, 0)));
        // The demo user's server search for the same title comes back empty, which shows the hide
        // reached the server and not only the list.
        assertEquals(Collections.emptyList(), server_.read("u-demo", "/items?q=Sourdough"));
        assertEquals("The item has been hidden.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressShareHandsTheItemsPermalinkToTheChosenApp() throws Exception {
        // mailApp() registers an activity that accepts ACTION_SEND with text/plain, so the sharing
        // dialog has an app to offer.
        ComponentName mail = mailApp();
        HomeActivity home = home();
        ListView list = list(home);
        waitFor("the first page", () -> list.getCount() == 10);

        // The second item, a photo, is shared on the server, so it has a permalink.
        longPress(list, 1);
        choose(home, "DIALOG_HIDE_SHARE", "Share");
        // With null text, choose() taps the first choice in the sharing dialog, and the next
        // assertion expects that choice to be the registered mail app.
        choose(home, "DIALOG_SHARING", null);
        // Under Robolectric, starting an activity only records the intent, and this call returns
        // the recorded intent for inspection.
        Intent sent = shadowOf(home).getNextStartedActivity();
        assertEquals(mail, sent.getComponent());
        // The expected permalink is taken from the first entry the server returns for the query,
        // so the shared text is compared with the server's own value.
        String permalink = (String) ((Map<?, ?>) ((List<?>) server_.read("u-demo", "/items?q=blossoms")).get(0)).get("permalink");
        assertEquals("Look at this image on Torlario: " + permalink, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void searchKeyOpensTheSearchInTheStreamWhichListsTheMatches() {
        HomeActivity home = home();
        waitFor("the first page", () -> list(home).getCount() == 10);

        // Home answers the search key by starting SearchActivity scoped to the trail; the recorded
        // intent is checked here and then used to build that activity.
        press(home, KeyEvent.KEYCODE_SEARCH);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(SearchActivity.SEARCH_IN_TRAIL, intent.getIntExtra(SearchActivity.EXTRA_SEARCH_IN, -1));

        SearchActivity search = search(intent, "river");
        ListView results = ((SearchTrailFragment) search.getSupportFragmentManager().findFragmentById(R.id.search_result)).getListView();
        waitFor("the match", () -> results.getCount() == 1);
        // One frame lets the result row lay out before title() reads the first child.
        frame();
        assertEquals("Cherry blossoms by the river", title(results, 0));
    }

    @Test
    public void searchWithNoMatchShowsTheNoResultScreen() {
        signInAsDemo();
        // The intent is built here with the same scope that home sends, so this test starts the
        // search screen without going through home.
        Intent intent = new Intent(app_, SearchActivity.class).putExtra(SearchActivity.EXTRA_SEARCH_IN, SearchActivity.SEARCH_IN_TRAIL);
        View noResult = search(intent, "zebra").findViewById(R.id.no_search_result_screen);
        waitFor("the no-result screen", () -> noResult.getVisibility() == View.VISIBLE);
    }

    @Test
    public void tappingALinkOpensItsPageWithTheWebControlsWhichOpenAndShareIt() throws Exception {
        ComponentName mail = mailApp();
        HomeActivity home = home();
        ListView list = list(home);
        waitFor("the first page", () -> list.getCount() == 10);

        // Tapping the top row starts OpenLinkActivity with the item's ref as an extra.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals("r-demo-01", intent.getStringExtra(OpenLinkActivity.EXTRA_ITEM_REF));
        // The recorded intent is used to build the link page, since a started activity is not
        // actually launched under Robolectric.
        OpenLinkActivity page = Robolectric.buildActivity(OpenLinkActivity.class, intent).setup().get();
        WebView web = (WebView) page.findViewById(R.id.webview);
        // The shadow WebView records the last URL it was asked to load, and the wait polls until
        // that URL is the item's link.
        waitFor("the page", () -> "https://example.com/demo/01".equals(shadowOf(web).getLastLoadedUrl()));

        // action() finds the action-bar view whose tag has the given id; clicking it must start an
        // ACTION_VIEW intent for the same URL.
        action(page.getWindow().getDecorView(), 2024).performClick();
        Intent browser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/demo/01", browser.getDataString());

        // The item is not shared, yet Share hands the chosen app its permalink.
        action(page.getWindow().getDecorView(), 2025).performClick();
        choose(page, "DIALOG_SHARING", null);
        Intent sent = shadowOf(page).getNextStartedActivity();
        assertEquals(mail, sent.getComponent());
        // The shared text is the server base URL followed by /p/ and the item's ref.
        assertEquals(server_.getBaseUrl() + "/p/r-demo-01", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void tappingAnImageOpensTheGalleryWhichZoomsAndClosesOnATap() {
        HomeActivity home = home();
        ListView list = list(home);
        waitFor("the first page", () -> list.getCount() == 10);

        // The fourth item is the second image.
        list.setSelection(3);
        frame();
        // After setSelection(3) the fourth item is the top visible child, so child 0 is passed as
        // the view and 3 as the adapter position.
        list.performItemClick(list.getChildAt(0), 3, list.getAdapter().getItemId(3));
        Intent intent = shadowOf(home).getNextStartedActivity();
        // The gallery activity is built from the recorded intent, and its selected position 1 is
        // the tapped image.
        FullscreenActivity fullscreen = Robolectric.buildActivity(FullscreenActivity.class, intent).setup().get();
        Gallery gallery = (Gallery) fullscreen.findViewById(R.id.gallery);
        // The gallery rebuilds its views as each image arrives, and an image shows once it has: zoom once all have.
        waitFor("the images", () -> gallery.getSelectedItemPosition() == 1 && gallery.getChildCount() > 0
                && IntStream.range(0, gallery.getChildCount()).allMatch(i -> gallery.getChildAt(i)
                        .findViewById(R.id.fullscreen_image).getVisibility() == View.VISIBLE));
        // Only the selected page's image is zoomed and measured.
        ExtendedImageView image = (ExtendedImageView) gallery.getSelectedView().findViewById(R.id.fullscreen_image);

        // The fingers move from 90 to 150 px from the centre, so the gap between them grows from
        // 180 to 300 px and the image zooms in past 1.2.
        pinch(gallery, 90, 150);
        assertTrue(image.getCurrentScale() > 1.2f);
        // A tap while the image is zoomed in must leave the activity open.
        tap(gallery);
        assertFalse(fullscreen.isFinishing());
        // Pinching back to the starting distance returns the scale to exactly 1.0, and a tap at
        // that scale finishes the activity.
        pinch(gallery, 150, 90);
        assertEquals(1.0f, image.getCurrentScale(), 0);
        tap(gallery);
        assertTrue(fullscreen.isFinishing());
    }

    @Test
    public void navigationPanelShowsTheProfileAndSwitchesHomeBetweenItsScreens() {
        HomeActivity home = home();
        // The root layout holds the navigation panel behind home's content and reports whether the
        // panel is showing or animating.
        CoreActivityLayers layers = (CoreActivityLayers) home.findViewById(R.id.root_layout);
        ListView rows = ((NavigationFragment) home.getSupportFragmentManager().findFragmentByTag("left_fragment")).getListView();
        // The menu key opens the panel, and each polling step advances a frame until the slide
        // animation has ended.
        press(home, KeyEvent.KEYCODE_MENU);
        waitFor("the panel", () -> { frame(); return layers.isBackActivityVisible() && !layers.isAnimationRunning(); });

        // The profile row: the name, the picture kept in the image cache, the counts of the profile.
        Cache cache = ((TorlarioApplication) app_).getCacheSupport();
        // The check uses ==, so it passes only when the row shows the very bitmap object stored in
        // the memory cache under "u-demo_flist".
        waitFor("the picture", () -> picture(rows.getChildAt(0)) == cache.getBitmapFromMemoryCache("u-demo_flist"));
        // A row bound again shows the picture from memory at once.
        View profile = rows.getAdapter().getView(0, null, rows);
        assertEquals(cache.getBitmapFromMemoryCache("u-demo_flist"), picture(profile));
        assertEquals("Demo User", ((TextView) profile.findViewById(R.id.navigation_list_item_name)).getText().toString());
        // Rows 2 and 3 carry the profile's counts as badge text.
        assertEquals("3", ((TextView) rows.getChildAt(2).findViewById(R.id.navigation_list_item_badge_count)).getText().toString());
        assertEquals("1", ((TextView) rows.getChildAt(3).findViewById(R.id.navigation_list_item_badge_count)).getText().toString());

        // Each row swaps home's main screen; Back brings the stream back, and leaves home from there.
        Class<?>[] screens = {UserProfileFragment.class, StreamFragment.class, CollectionsListFragment.class,
                FollowedCollectionsFragment.class, SettingsFragment.class};
        // Row 1 is skipped because its entry in screens is StreamFragment, the screen already
        // shown, so each listed row leads to a different screen and then back.
        for (int row : new int[] {0, 2, 3, 4}) {
            // The panel closes after a row is chosen, so it is reopened before each later row is
            // clicked.
            if (!layers.isBackActivityVisible()) {
                press(home, KeyEvent.KEYCODE_MENU);
            }
            rows.performItemClick(rows.getChildAt(row), row, row);
            Class<?> screen = screens[row];
            // The wait needs both the new main fragment and a closed panel before Back is pressed.
            waitFor(screen.getSimpleName(), () -> { frame(); return screen.isInstance(home.getMainFragment()) && !layers.isBackActivityVisible(); });
            press(home, KeyEvent.KEYCODE_BACK);
            waitFor("the stream again", () -> { frame(); return home.getMainFragment() instanceof StreamFragment; });
        }
        assertFalse(home.isFinishing());
        // With the stream as the main screen, Back finishes home.
        press(home, KeyEvent.KEYCODE_BACK);
        assertTrue(home.isFinishing());
    }

    @Test
    public void withoutNetworkAnEmptyStreamShowsTheNoConnectivityScreen() {
        signInAsDemo();
        // With the server stopped, the first sync fails and the stream stays empty.
        server_.stop();
        // A disconnected Wi-Fi NetworkInfo becomes the active network, so the app's connectivity
        // check sees no network.
        NetworkInfo offline = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED);
        shadowOf((ConnectivityManager) app_.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(offline);
        HomeActivity home = startHome();
        View stream = stream(home).getView();
        waitFor("the failed sync", () -> stream.findViewById(R.id.empty_screen).getVisibility() == View.VISIBLE);

        // The connectivity broadcast carries the same offline info, and the stream answers it by
        // replacing the empty screen with the no-connectivity screen.
        app_.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, offline));
        waitFor("the no-connectivity screen", () -> stream.findViewById(R.id.no_connectivity_screen).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, stream.findViewById(R.id.empty_screen).getVisibility());
    }

    private HomeActivity home() {
        signInAsDemo();
        return startHome();
    }

    private HomeActivity startHome() {
        // commit() writes synchronously, so the flag is stored before the activity is built on the
        // next line.
        app_.getSharedPreferences("TourActivity", 0).edit().putBoolean("tour_has_been_displayed", true).commit();
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private static StreamFragment stream(HomeActivity home) {
        // The cast holds only while the stream is the fragment in the core content container.
        return (StreamFragment) home.getSupportFragmentManager().findFragmentById(R.id.core_activity_content);
    }

    private static ListView list(HomeActivity home) {
        return stream(home).getListView();
    }

    /** Presses a key; a key down nobody takes is tracked, as the system's fallback handler does, so its key up acts. */
    private static void press(Activity activity, int key) {
        View window = activity.getWindow().getDecorView();
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, key);
        if (!window.dispatchKeyEvent(down)) {
            window.getKeyDispatcherState().startTracking(down, window);
        }
        // The key up is sent whether or not the down was taken, so a key that home handles on up
        // still fires.
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
    }

    /** Opens the search screen, types the query and presses Enter. */
    private static SearchActivity search(Intent intent, String query) {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        EditText field = (EditText) search.findViewById(R.id.search_query);
        field.setText(query);
        // Only an Enter key down is sent, and the search screen submits the query on it.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        return search;
    }

    private static Bitmap picture(View row) {
        Drawable drawable = ((ImageView) row.findViewById(R.id.navigation_list_item_icon)).getDrawable();
        // A drawable that is not a bitmap gives null, so the navigation wait keeps polling until
        // the cached bitmap is set.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    private static String title(ListView list, int position) {
        // getChildAt indexes the visible children, so position is a row's place on screen, not its
        // adapter position.
        TextView title = (TextView) list.getChildAt(position).findViewById(R.id.title);
        return title.getText().toString();
    }

    private static void longPress(ListView list, int position) {
        View row = list.getChildAt(position);
        // The touch lands at x 50, at the row's vertical middle in list coordinates.
        float y = row.getTop() + row.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 50, y, 0));
        // The finger is held for a simulated second, longer than the platform's long-press
        // timeout, so the long press fires before the up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 50, y, 0));
    }

    private static void tap(View view) {
        long time = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up comes 50 ms after the down, short of a long press; the idle afterwards lets the
        // posted tap handling run.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Two fingers on either side of the centre, moved from that distance to the other. */
    private static void pinch(View view, int from, int to) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(fingers(view, time, MotionEvent.ACTION_DOWN, from, 1));
        // The second finger is pointer index 1, which goes into the action's pointer-index bits.
        view.dispatchTouchEvent(fingers(view, time, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), from, 2));
        for (int step = 1; step <= 10; step++) {
            // Ten moves 20 ms apart interpolate the distance with integer maths: from 90 to 150,
            // step 1 gives 90 + 60*1/10 = 96 and step 10 gives 150.
            view.dispatchTouchEvent(fingers(view, time + step * 20, MotionEvent.ACTION_MOVE, from + (to - from) * step / 10, 2));
        }
        // Pointer 1 lifts at the final distance, and then the last finger lifts with a single
        // pointer left.
        view.dispatchTouchEvent(fingers(view, time + 220, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), to, 2));
        view.dispatchTouchEvent(fingers(view, time + 240, MotionEvent.ACTION_UP, to, 1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static MotionEvent fingers(View view, long time, int action, int distance, int count) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Finger 0 sits left of the centre and finger 1 right of it, so the gap between them
            // is twice the distance; both are at mid height.
            coords[i].x = view.getWidth() / 2f + (i == 0 ? -distance : distance);
            coords[i].y = view.getHeight() / 2f;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The event has count pointers, no meta or button state, unit precision, and zero device,
        // edge flags, source and flags.
        return MotionEvent.obtain(time, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static View action(View view, int id) {
        // A depth-first search that matches a view whose tag is an ActionBar.Action with the id;
        // it returns null when no view in the tree matches.
        if (view.getTag() instanceof ActionBar.Action && ((ActionBar.Action) view.getTag()).getId() == id) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = action(((ViewGroup) view).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** An app on the device that takes shared text. */
    private ComponentName mailApp() throws Exception {
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
        // The component is added first, because the intent filter is attached to an activity the
        // package manager already knows.
        shadowOf(app_.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "text/plain");
        // CATEGORY_DEFAULT is needed for the activity to match implicit intents passed to
        // startActivity.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app_.getPackageManager()).addIntentFilterForActivity(mail, filter);
        return mail;
    }

    /** Taps the choice with that text (or the first one) in the dialog shown under that tag. */
    private static void choose(FragmentActivity home, String tag, String text) {
        // One frame lets the pending dialog transaction run before the tag lookup.
        frame();
        DialogFragment dialog = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag(tag);
        ListView choices = (ListView) dialog.getDialog().findViewById(R.id.choice_list);
        for (int i = 0; i < choices.getCount(); i++) {
            // Each row is built fresh from the adapter, so choices that are not laid out as
            // children can still be matched by text.
            View row = choices.getAdapter().getView(i, null, choices);
            if (text == null || text.equals(((TextView) row.findViewById(R.id.choice_item_text)).getText().toString())) {
                choices.performItemClick(row, i, i);
                return;
            }
        }
        // If no row matches, the error names the text that was sought.
        throw new AssertionError("no choice " + text);
    }

    private static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Drags the list down well past its header and lets go. */
    private static void pull(View view) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 50, 10, 0));
        // Thirty moves in 20 px steps from y 30 to 610, with time advancing along with y, and then
        // the finger lifts at 610; the one-second idle lets the refresh start.
        for (int y = 30; y <= 610; y += 20) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 620, MotionEvent.ACTION_UP, 50, 610, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
